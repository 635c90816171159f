// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A shape kept plainly as a union of boxes (block-local coordinates). */
public class VoxelShape {
    final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = Collections.unmodifiableList(new ArrayList<>(boxes)); }

    public boolean isEmpty() { return boxes.isEmpty(); }
    public List<AABB> toAabbs() { return boxes; }
    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB r = boxes.get(0);
        for (AABB b : boxes) r = r.minmax(b);
        return r;
    }
    public double min(Direction.Axis axis) { return boxes.isEmpty() ? Double.POSITIVE_INFINITY : bounds().min(axis); }
    public double max(Direction.Axis axis) { return boxes.isEmpty() ? Double.NEGATIVE_INFINITY : bounds().max(axis); }
    public VoxelShape move(double x, double y, double z) {
        List<AABB> moved = new ArrayList<>();
        for (AABB b : boxes) moved.add(b.move(x, y, z));
        return new VoxelShape(moved);
    }
    /** Each of the 12 edges of each box, as a line (x1, y1, z1) to (x2, y2, z2). */
    public void forAllEdges(Shapes.DoubleLineConsumer consumer) {
        // Edges come out per box, so shared and inner edges repeat, unlike Minecraft, which walks
        // the merged shape's outline.
        for (AABB b : boxes) {
            double[] xs = {b.minX, b.maxX}, ys = {b.minY, b.maxY}, zs = {b.minZ, b.maxZ};
            for (double y : ys) for (double z : zs) consumer.consume(b.minX, y, z, b.maxX, y, z);
            for (double x : xs) for (double z : zs) consumer.consume(x, b.minY, z, x, b.maxY, z);
            for (double x : xs) for (double y : ys) consumer.consume(x, y, b.minZ, x, y, b.maxZ);
        }
    }
    public Optional<Vec3> closestPointTo(Vec3 point) {
        Vec3 best = null; double bestD = Double.MAX_VALUE;
        for (AABB b : boxes) {
            Vec3 p = new Vec3(Math.max(b.minX, Math.min(point.x, b.maxX)), Math.max(b.minY, Math.min(point.y, b.maxY)), Math.max(b.minZ, Math.min(point.z, b.maxZ)));
            double d = p.distanceToSqr(point);
            if (d < bestD) { bestD = d; best = p; }
        }
        return Optional.ofNullable(best);
    }
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        if (boxes.isEmpty()) return null;
        Vec3 local = from.subtract(pos.getX(), pos.getY(), pos.getZ());
        for (AABB b : boxes) {
            // An inside hit here always reports UP at from itself, while Minecraft nudges the
            // point along the ray and faces against it.
            if (b.contains(local)) return new BlockHitResult(from, Direction.UP, pos, true);
        }
        return AABB.clip(boxes, from, to, pos);
    }
    /** The 2-D face of this shape on the given side (boxes touching that side). */
    public VoxelShape getFaceShape(Direction side) {
        // Touching boxes are kept whole, not flattened to a face slice as in Minecraft.
        List<AABB> face = new ArrayList<>();
        for (AABB b : boxes) {
            boolean touches = switch (side) {
                case DOWN -> b.minY <= 1.0E-7; case UP -> b.maxY >= 1 - 1.0E-7;
                case NORTH -> b.minZ <= 1.0E-7; case SOUTH -> b.maxZ >= 1 - 1.0E-7;
                case WEST -> b.minX <= 1.0E-7; case EAST -> b.maxX >= 1 - 1.0E-7;
            };
            if (touches) face.add(b);
        }
        return new VoxelShape(face);
    }
    @Override public String toString() { return "VoxelShape" + boxes; }
}
