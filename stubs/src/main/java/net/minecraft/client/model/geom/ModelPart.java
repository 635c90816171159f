// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** A baked model part: its pose (position, rotation, scale), its cubes and its named children. */
public class ModelPart {
    public static final float DEFAULT_SCALE = 1.0F;
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    public boolean skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public PartPose storePose() { return PartPose.offsetAndRotation(x, y, z, xRot, yRot, zRot); }
    public PartPose getInitialPose() { return initialPose; }
    public void setInitialPose(PartPose pose) { this.initialPose = pose; }
    public void resetPose() { loadPose(initialPose); }
    public void loadPose(PartPose pose) {
        x = pose.x; y = pose.y; z = pose.z;
        xRot = pose.xRot; yRot = pose.yRot; zRot = pose.zRot;
        xScale = 1.0F; yScale = 1.0F; zScale = 1.0F;
    }
    public void copyFrom(ModelPart other) {
        xScale = other.xScale; yScale = other.yScale; zScale = other.zScale;
        xRot = other.xRot; yRot = other.yRot; zRot = other.zRot;
        x = other.x; y = other.y; z = other.z;
    }

    public boolean hasChild(String name) { return children.containsKey(name); }
    public ModelPart getChild(String name) {
        ModelPart part = children.get(name);
        if (part == null) throw new NoSuchElementException("Can't find part " + name);
        return part;
    }

    public void setPos(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }
    public void setRotation(float xRot, float yRot, float zRot) { this.xRot = xRot; this.yRot = yRot; this.zRot = zRot; }
    public void offsetPos(Vector3f offset) { x += offset.x(); y += offset.y(); z += offset.z(); }
    public void offsetRotation(Vector3f offset) { xRot += offset.x(); yRot += offset.y(); zRot += offset.z(); }
    public void offsetScale(Vector3f offset) { xScale += offset.x(); yScale += offset.y(); zScale += offset.z(); }

    public void render(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay) { render(poseStack, buffer, packedLight, packedOverlay, -1); }
    public void render(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        if (!visible || (cubes.isEmpty() && children.isEmpty())) return;
        poseStack.pushPose();
        translateAndRotate(poseStack);
        if (!skipDraw) compile(poseStack.last(), buffer, packedLight, packedOverlay, color);
        for (ModelPart child : children.values()) child.render(poseStack, buffer, packedLight, packedOverlay, color);
        poseStack.popPose();
    }

    public void visit(PoseStack poseStack, Visitor visitor) { visit(poseStack, visitor, ""); }
    private void visit(PoseStack poseStack, Visitor visitor, String path) {
        if (cubes.isEmpty() && children.isEmpty()) return;
        poseStack.pushPose();
        translateAndRotate(poseStack);
        PoseStack.Pose pose = poseStack.last();
        for (int i = 0; i < cubes.size(); i++) visitor.visit(pose, path, i, cubes.get(i));
        String prefix = path + "/";
        children.forEach((name, child) -> child.visit(poseStack, visitor, prefix + name));
        poseStack.popPose();
    }

    public void translateAndRotate(PoseStack poseStack) {
        poseStack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) poseStack.mulPose(new org.joml.Quaternionf().rotationZYX(zRot, yRot, xRot));
        if (xScale != 1.0F || yScale != 1.0F || zScale != 1.0F) poseStack.scale(xScale, yScale, zScale);
    }

    private void compile(PoseStack.Pose pose, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        for (Cube cube : cubes) cube.compile(pose, buffer, packedLight, packedOverlay, color);
    }

    public boolean isEmpty() { return cubes.isEmpty(); }
    public Stream<ModelPart> getAllParts() { return Stream.concat(Stream.of(this), children.values().stream().flatMap(ModelPart::getAllParts)); }

    @FunctionalInterface
    public interface Visitor {
        void visit(PoseStack.Pose pose, String path, int index, Cube cube);
    }

    /** A box with its six (or fewer) textured faces. */
    public static class Cube {
        public final Polygon[] polygons;
        public final float minX;
        public final float minY;
        public final float minZ;
        public final float maxX;
        public final float maxY;
        public final float maxZ;

        public Cube(int texCoordU, int texCoordV, float originX, float originY, float originZ, float dimensionX, float dimensionY, float dimensionZ,
                float growX, float growY, float growZ, boolean mirror, float texScaleU, float texScaleV, Set<Direction> visibleFaces) {
            this.minX = originX;
            this.minY = originY;
            this.minZ = originZ;
            this.maxX = originX + dimensionX;
            this.maxY = originY + dimensionY;
            this.maxZ = originZ + dimensionZ;
            float x0 = originX - growX, y0 = originY - growY, z0 = originZ - growZ;
            float x1 = maxX + growX, y1 = maxY + growY, z1 = maxZ + growZ;
            if (mirror) { float t = x1; x1 = x0; x0 = t; }
            Vertex a = new Vertex(x0, y0, z0, 0, 0), b = new Vertex(x1, y0, z0, 0, 8), c = new Vertex(x1, y1, z0, 8, 8), d = new Vertex(x0, y1, z0, 8, 0);
            Vertex e = new Vertex(x0, y0, z1, 0, 0), f = new Vertex(x1, y0, z1, 0, 8), g = new Vertex(x1, y1, z1, 8, 8), h = new Vertex(x0, y1, z1, 8, 0);
            float u0 = texCoordU, u1 = texCoordU + dimensionZ, u2 = u1 + dimensionX, u3 = u2 + dimensionZ, u4 = u3 + dimensionX;
            float v0 = texCoordV, v1 = texCoordV + dimensionZ, v2 = v1 + dimensionY;
            List<Polygon> faces = new ArrayList<>();
            if (visibleFaces.contains(Direction.DOWN)) faces.add(new Polygon(new Vertex[] {f, e, a, b}, u1, v0, u2, v1, texScaleU, texScaleV, mirror, Direction.DOWN));
            if (visibleFaces.contains(Direction.UP)) faces.add(new Polygon(new Vertex[] {c, d, h, g}, u2, v1, u2 + dimensionX, v0, texScaleU, texScaleV, mirror, Direction.UP));
            if (visibleFaces.contains(Direction.WEST)) faces.add(new Polygon(new Vertex[] {a, e, h, d}, u0, v1, u1, v2, texScaleU, texScaleV, mirror, Direction.WEST));
            if (visibleFaces.contains(Direction.NORTH)) faces.add(new Polygon(new Vertex[] {b, a, d, c}, u1, v1, u2, v2, texScaleU, texScaleV, mirror, Direction.NORTH));
            if (visibleFaces.contains(Direction.EAST)) faces.add(new Polygon(new Vertex[] {f, b, c, g}, u2, v1, u3, v2, texScaleU, texScaleV, mirror, Direction.EAST));
            if (visibleFaces.contains(Direction.SOUTH)) faces.add(new Polygon(new Vertex[] {e, f, g, h}, u3, v1, u4, v2, texScaleU, texScaleV, mirror, Direction.SOUTH));
            this.polygons = faces.toArray(new Polygon[0]);
        }

        public void compile(PoseStack.Pose pose, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
            Matrix4f matrix = pose.pose();
            Vector3f scratch = new Vector3f();
            for (Polygon polygon : polygons) {
                Vector3f normal = pose.transformNormal(polygon.normal(), scratch);
                float nx = normal.x(), ny = normal.y(), nz = normal.z();
                for (Vertex vertex : polygon.vertices()) {
                    Vector3f p = matrix.transformPosition(vertex.pos().x() / 16.0F, vertex.pos().y() / 16.0F, vertex.pos().z() / 16.0F, new Vector3f());
                    buffer.addVertex(p.x(), p.y(), p.z(), color, vertex.u(), vertex.v(), packedOverlay, packedLight, nx, ny, nz);
                }
            }
        }
    }

    /** A face of a cube. */
    public record Polygon(Vertex[] vertices, Vector3f normal) {
        public Polygon(Vertex[] vertices, float u1, float v1, float u2, float v2, float texWidth, float texHeight, boolean mirror, Direction direction) {
            // When mirror is set, Minecraft also reverses the order of the four vertices. This
            // stub keeps their order and only negates the normal's x on X-axis faces.
            this(remap(vertices, u1, v1, u2, v2, texWidth, texHeight), direction.step().mul(mirror && direction.getAxis() == Direction.Axis.X ? -1.0F : 1.0F, 1.0F, 1.0F));
        }

        private static Vertex[] remap(Vertex[] v, float u1, float v1, float u2, float v2, float texWidth, float texHeight) {
            float du = 0.0F / texWidth, dv = 0.0F / texHeight;
            return new Vertex[] {v[0].remap(u2 / texWidth - du, v1 / texHeight + dv), v[1].remap(u1 / texWidth + du, v1 / texHeight + dv),
                    v[2].remap(u1 / texWidth + du, v2 / texHeight - dv), v[3].remap(u2 / texWidth - du, v2 / texHeight - dv)};
        }
    }

    /** A corner of a face, with its texture coordinate. */
    public record Vertex(Vector3f pos, float u, float v) {
        public Vertex(float x, float y, float z, float u, float v) { this(new Vector3f(x, y, z), u, v); }
        public Vertex remap(float u, float v) { return new Vertex(pos, u, v); }
    }
}
