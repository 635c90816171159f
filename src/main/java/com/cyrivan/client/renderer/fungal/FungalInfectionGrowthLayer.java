/*
 * Renders mushroom growths on an infected entity's model, and a translucent mold tint on
 * non-players. render reads the estimated age from FungalInfectionGrowthClientState, installs a
 * static Context and walks the parent model's cubes twice through onCube. The first pass counts
 * usable cubes. The second deals growth indices to cubes round-robin and draws each one through
 * drawGrowth. Players are walked through the cube lists of their six humanoid parts; other models
 * are rendered into a vertex sink that discards output. Because the context lives in a static
 * field, onCube does nothing when no pass is active.
 */
package com.cyrivan.client.renderer.fungal;

import com.cyrivan.game.fungal.FungalInfectionGrowthPolicy;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Draws mushroom growths on the cubes of an infected entity's model.
 * Parent model cubes provide positions and sizes; each growth is rendered as its own small model.
 */
public final class FungalInfectionGrowthLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    private static final ResourceLocation CAP_TEXTURE = ResourceLocation.withDefaultNamespace("textures/block/brown_mushroom_block.png");
    private static final ResourceLocation RED_TEXTURE = ResourceLocation.withDefaultNamespace("textures/block/red_mushroom_block.png");
    private static final ResourceLocation STEM_TEXTURE = ResourceLocation.withDefaultNamespace("textures/block/mushroom_stem.png");
    /**
     * Growth parts are in pixel units with Y growing downward: the stem rises from the origin to
     * -3, the cap sits on it and the crown on the cap, so the base touches the translated point.
     */
    private static final ModelPart CAP = part(-3F, -4.5F, -3F, 6F, 1.5F, 6F);
    private static final ModelPart CROWN = part(-2F, -5.5F, -2F, 4F, 1F, 4F);
    private static final ModelPart STEM = part(-.7F, -3F, -.7F, 1.4F, 3F, 1.4F);
    /**
     * A thin spur lying along +Z from the stem base; drawGrowth rotates three copies around Y.
     */
    private static final ModelPart ROOT = part(-.12F, -.08F, 0F, .24F, .16F, 4F);
    /**
     * Context of the pass in progress; null outside render and while a growth itself renders.
     */
    private static Context current;

    /** Vertex sink that discards everything; rendering a model into it only walks its cubes. */
    private static final VertexConsumer SURFACE_PASS = new VertexConsumer() {
        @Override public VertexConsumer addVertex(float x, float y, float z) { return this; }
        @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
        @Override public VertexConsumer setUv(float u, float v) { return this; }
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) { return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
    };

    public static boolean isSurfacePass(VertexConsumer consumer) { return consumer == SURFACE_PASS; }

    /**
     * Per-render state: seed is the entity's UUID hash, so placement stays the same frame to
     * frame; remaining is the mushroom budget, ordinal the next cube index of the placing pass,
     * surfaces the count from the counting pass.
     */
    private static final class Context {
        final MultiBufferSource buffers; final int light; final int seed;
        final float progress;
        int remaining, ordinal, surfaces;
        boolean counting = true;
        Context(MultiBufferSource buffers, int light, int age, int seed) {
            this.buffers = buffers; this.light = light; this.progress = FungalInfectionGrowthPolicy.progress(age);
            this.seed = seed; this.remaining = FungalInfectionGrowthPolicy.mushrooms(age);
        }
    }

    public FungalInfectionGrowthLayer(RenderLayerParent<T, M> parent) { super(parent); }

    private static ModelPart part(float x, float y, float z, float w, float h, float d) {
        return new ModelPart(List.of(new ModelPart.Cube(0, 0, x, y, z, w, h, d, 0, 0, 0, false,
                16, 16, Set.of(Direction.values()))), Map.of());
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, T entity, float limb,
            float swing, float partial, float age, float yaw, float pitch) {
        int elapsed = FungalInfectionGrowthClientState.age(entity);
        // A zero age also covers entities with no entry or that the client state hides.
        if (elapsed == 0 || !entity.isAlive() || entity.isInvisible()) return;
        float coverage = FungalInfectionGrowthPolicy.coverage(elapsed);
        if (!(entity instanceof Player)) renderMold(pose, buffers, light, coverage, entity);
        // Saving and restoring the previous context keeps a nested render from leaving an outer
        // pass without its state, even if drawing throws.
        Context previous = current;
        current = new Context(buffers, light, elapsed, entity.getUUID().hashCode());
        try {
            renderSurfaces(pose, light, entity);
            // The placing pass relies on the count from the first pass, so both passes must visit
            // cubes in the same order.
            current.counting = false;
            renderSurfaces(pose, light, entity);
        } finally { current = previous; }
    }

    private void renderMold(PoseStack pose, MultiBufferSource buffers, int light, float coverage, T entity) {
        if (coverage <= 0f) return;
        ResourceLocation mold = FungalMoldTextures.texture(getTextureLocation(entity));
        if (mold == null) return;
        HumanoidModel<?> human = getParentModel() instanceof HumanoidModel<?> model ? model : null;
        boolean hatVisible = human != null && human.hat.visible;
        // The hat overlay is hidden for the tint and restored in finally, so it is never tinted
        // and the model is left as found.
        if (human != null) human.hat.visible = false;
        // Alpha scales with coverage, e.g. coverage 0.5 gives 0.30 over a pale green-grey colour.
        try { getParentModel().renderToBuffer(pose, buffers.getBuffer(RenderType.entityTranslucent(mold)), light,
                OverlayTexture.NO_OVERLAY, FastColor.ARGB32.colorFromFloat(coverage * .60f, .86f, .90f, .83f)); }
        finally { if (human != null) human.hat.visible = hatVisible; }
    }

    private void renderSurfaces(PoseStack pose, int light, T entity) {
        // For players, only parts that are visible, drawn and expose the growth-cube accessor are
        // used; each part's own transform is applied before its cubes are passed on.
        if (entity instanceof Player && getParentModel() instanceof HumanoidModel<?> human) {
            for (ModelPart part : List.of(human.body, human.leftArm, human.rightArm, human.head,
                    human.leftLeg, human.rightLeg)) {
                if (!part.visible || part.skipDraw || !(part instanceof FungalGrowthSurfaceAccess access)) continue;
                pose.pushPose(); part.translateAndRotate(pose);
                for (ModelPart.Cube cube : access.cyrivan$growthCubes()) onCube(pose.last(), cube);
                pose.popPose();
            }
            return;
        }
        HumanoidModel<?> human = getParentModel() instanceof HumanoidModel<?> model ? model : null;
        boolean hatVisible = human != null && human.hat.visible;
        if (human != null) human.hat.visible = false;
        // Other models are walked by rendering them into the discarding sink; the hidden hat keeps
        // its cubes out of both passes.
        try { getParentModel().renderToBuffer(pose, SURFACE_PASS, light, OverlayTexture.NO_OVERLAY, -1); }
        finally { if (human != null) human.hat.visible = hatVisible; }
    }

    /** Called for each model cube while a growth pass is active; counts surfaces first, then places growths. */
    public static void onCube(PoseStack.Pose pose, ModelPart.Cube cube) {
        Context c = current;
        // Nothing to do without an active pass, or once the placing pass has spent the mushroom
        // budget.
        if (c == null || !c.counting && c.remaining == 0) return;
        float w=cube.maxX-cube.minX, h=cube.maxY-cube.minY, d=cube.maxZ-cube.minZ;
        if (Math.min(w, Math.min(h, d)) < 1f) return; // skip cubes thinner than one pixel
        if (c.counting) { c.surfaces = Math.min(256, c.surfaces + 1); return; }
        int surface = c.ordinal++;
        // Cubes past the counted total are ignored, keeping the second pass in step with the
        // first.
        if (surface >= c.surfaces || c.surfaces == 0) return;
        // Indices are dealt round-robin: with 3 surfaces and progress 0.5, visible is 5, so cube 0
        // gets indices 0 and 3, cube 1 gets 1 and 4, cube 2 gets 2.
        int visible = 2 + (int)(c.progress * 6f);
        for (int ordinal = surface; ordinal < visible; ordinal += c.surfaces) drawGrowth(pose, cube, c, ordinal);
    }

    @SuppressWarnings("deprecation")
    private static void drawGrowth(PoseStack.Pose copy, ModelPart.Cube cube, Context c, int ordinal) {
        float w=cube.maxX-cube.minX, h=cube.maxY-cube.minY, d=cube.maxZ-cube.minZ;
        // Example: seed 7 and index 1 give (7 + 31) mod 5 = 3, the +Z side.
        int face = Math.floorMod(c.seed + ordinal * 31, 5); // top or one of the four sides, never the bottom
        float x=(cube.minX+cube.maxX)/2f, y=(cube.minY+cube.maxY)/2f, z=(cube.minZ+cube.maxZ)/2f;
        // Even and odd indices sit on opposite diagonals of the face centre, 18% of the cube's
        // width and depth away, spreading two growths on one cube apart.
        float offset = (ordinal % 2 == 0 ? -.18f : .18f);
        x += w*offset; z -= d*offset;
        // Each growth sits 0.7 pixels beyond its face; face 0 uses minY because model Y points
        // down.
        float lift = .7f;
        if (face == 0) y = cube.minY - lift;
        if (face == 1) x = cube.maxX + lift;
        if (face == 2) x = cube.minX - lift;
        if (face == 3) z = cube.maxZ + lift;
        if (face == 4) z = cube.minZ - lift;
        // A fresh stack seeded with the caller's matrices, so the translations below never leak
        // into the caller's pose.
        PoseStack pose = new PoseStack();
        pose.last().pose().set(copy.pose()); pose.last().normal().set(copy.normal());
        // Dividing by 16 turns pixel coordinates into block units; the rotations then point the
        // stem out of the chosen side.
        pose.translate(x/16f, y/16f, z/16f);
        if (face == 1) pose.mulPose(Axis.ZP.rotationDegrees(90));
        if (face == 2) pose.mulPose(Axis.ZP.rotationDegrees(-90));
        if (face == 3) pose.mulPose(Axis.XP.rotationDegrees(-90));
        if (face == 4) pose.mulPose(Axis.XP.rotationDegrees(90));
        // Indices 0 and 1 start at once and index n at (n-1)/6, e.g. index 4 starts at 0.5 and
        // with progress 0.8 reaches (0.8-0.5)/0.5 = 0.6; the 0.15 floor keeps index 7's divisor
        // above zero.
        float start = ordinal < 2 ? 0f : (ordinal - 1) / 6f;
        float stageProgress = Math.max(0f, Math.min(1f, (c.progress - start) / Math.max(.15f, 1f - start)));
        // Base scale is the thinnest side over 6, held within 0.45..1, times 0.55..1.2 by stage; a
        // 4-pixel cube at stage 0.6 gives 0.667 * 0.94 ≈ 0.63.
        float size = Math.min(1f, Math.max(.45f, Math.min(w, Math.min(h, d)) / 6f)) * (.55f + stageProgress * .65f);
        pose.scale(size, size, size);
        // Clear the context while rendering so the growth's own cubes do not re-enter onCube.
        c.remaining--;
        current = null;
        try {
            STEM.render(pose, c.buffers.getBuffer(RenderType.entityCutoutNoCull(STEM_TEXTURE)), c.light, OverlayTexture.NO_OVERLAY);
            CAP.render(pose, c.buffers.getBuffer(RenderType.entityCutoutNoCull(ordinal % 2 == 0 ? RED_TEXTURE : CAP_TEXTURE)), c.light, OverlayTexture.NO_OVERLAY);
            CROWN.render(pose, c.buffers.getBuffer(RenderType.entityCutoutNoCull(ordinal % 2 == 0 ? RED_TEXTURE : CAP_TEXTURE)), c.light, OverlayTexture.NO_OVERLAY);
            // Three root spurs spread around the stem.
            for (int i = 0; i < 3; i++) {
                pose.pushPose();
                // Spurs are 120 degrees apart with a per-growth twist of 0 to 89 degrees from seed
                // and index.
                pose.mulPose(Axis.YP.rotationDegrees(i * 120 + Math.floorMod(c.seed + ordinal * 17, 90)));
                ROOT.render(pose, c.buffers.getBuffer(RenderType.entityCutoutNoCull(STEM_TEXTURE)), c.light, OverlayTexture.NO_OVERLAY);
                pose.popPose();
            }
        } finally { current = c; }
    }
}
