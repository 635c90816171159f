// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;

/** Renders the level; the stand-in keeps the cull frustum and the tints of the section mesh it builds, and draws nothing. */
public class LevelRenderer implements AutoCloseable {
    private final Minecraft minecraft;
    private Frustum cullingFrustum;
    private int ticks;
    /** The tinted blocks of the mesh last built (the camera's section): what the block colours answered, by position. */
    private final java.util.Map<BlockPos, Integer> sectionTints = new java.util.HashMap<>();

    public LevelRenderer(Minecraft minecraft) { this.minecraft = minecraft; }

    /**
     * The stub ignores the block's own light emission and emissive rendering, both of which
     * Minecraft's version takes into account before packing.
     */
    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
        int sky = level.getBrightness(LightLayer.SKY, pos);
        int block = level.getBrightness(LightLayer.BLOCK, pos);
        return sky << 20 | block << 4;
    }

    public void prepareCullFrustum(Vec3 cameraPosition, Matrix4f frustumMatrix, Matrix4f projectionMatrix) {
        cullingFrustum = new Frustum(frustumMatrix, projectionMatrix);
        cullingFrustum.prepare(cameraPosition.x, cameraPosition.y, cameraPosition.z);
    }
    public Frustum getFrustum() { return cullingFrustum; }

    public void renderLevel(DeltaTracker deltaTracker, boolean renderBlockOutline, Camera camera, GameRenderer gameRenderer,
            LightTexture lightTexture, Matrix4f frustumMatrix, Matrix4f projectionMatrix) {
        if (minecraft.level == null) return;
        Vec3 cam = camera.getPosition();
        prepareCullFrustum(cam, frustumMatrix, projectionMatrix);
        // Only the section holding the camera is built, and only for its tints, while Minecraft
        // builds every visible section within render distance.
        compileSection(BlockPos.containing(cam));
        renderSky(frustumMatrix, projectionMatrix, deltaTracker.getGameTimeDeltaPartialTick(false), camera, false, () -> {});
        renderSectionLayer(net.minecraft.client.renderer.RenderType.solid(), cam.x, cam.y, cam.z, frustumMatrix, projectionMatrix);
        renderSectionLayer(net.minecraft.client.renderer.RenderType.translucent(), cam.x, cam.y, cam.z, frustumMatrix, projectionMatrix);
        if (renderBlockOutline) renderHitOutline(new com.mojang.blaze3d.vertex.PoseStack(), null, camera.getEntity(), cam.x, cam.y, cam.z, BlockPos.ZERO, null);
        // The block entities near the camera, through their renderers.
        var buffers = minecraft.renderBuffers().bufferSource();
        for (var blockEntity : minecraft.level.blockEntitiesForStandIn()) {
            BlockPos pos = blockEntity.getBlockPos();
            if (!pos.closerToCenterThan(cam, 64.0D)) continue;
            var pose = new com.mojang.blaze3d.vertex.PoseStack();
            pose.translate(pos.getX() - cam.x, pos.getY() - cam.y, pos.getZ() - cam.z);
            minecraft.getBlockEntityRenderDispatcher().render(blockEntity, deltaTracker.getGameTimeDeltaPartialTick(false), pose, buffers);
        }
        renderSnowAndRain(lightTexture, deltaTracker.getGameTimeDeltaPartialTick(false), cam.x, cam.y, cam.z);
        renderClouds(new com.mojang.blaze3d.vertex.PoseStack(), frustumMatrix, projectionMatrix, deltaTracker.getGameTimeDeltaPartialTick(false), cam.x, cam.y, cam.z);
    }

    /** Builds the mesh of the camera's section: each block's tint (index 0) is asked of the block colours. */
    private void compileSection(BlockPos camera) {
        sectionTints.clear();
        int x = camera.getX() & ~15, y = camera.getY() & ~15, z = camera.getZ() & ~15;
        for (BlockPos pos : BlockPos.betweenClosed(x, y, z, x + 15, y + 15, z + 15)) {
            var state = minecraft.level.getBlockState(pos);
            if (state.isAir()) continue;
            int tint = minecraft.getBlockColors().getColor(state, minecraft.level, pos, 0);
            if (tint != -1) sectionTints.put(pos.immutable(), tint);
        }
    }

    /**
     * These bodies are empty in the stub, so nothing is drawn, whereas Minecraft draws chunk
     * layers, sky, clouds, weather and the hit outline here.
     */
    private void renderSectionLayer(net.minecraft.client.renderer.RenderType type, double x, double y, double z, Matrix4f frustumMatrix, Matrix4f projectionMatrix) {}
    public void renderSky(Matrix4f frustumMatrix, Matrix4f projectionMatrix, float partialTick, Camera camera, boolean isFoggy, Runnable skyFogSetup) {}
    public void renderClouds(com.mojang.blaze3d.vertex.PoseStack poseStack, Matrix4f frustumMatrix, Matrix4f projectionMatrix, float partialTick,
            double camX, double camY, double camZ) {}
    private void renderSnowAndRain(LightTexture lightTexture, float partialTick, double camX, double camY, double camZ) {}
    private void renderHitOutline(com.mojang.blaze3d.vertex.PoseStack poseStack, com.mojang.blaze3d.vertex.VertexConsumer consumer,
            net.minecraft.world.entity.Entity entity, double camX, double camY, double camZ, BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {}

    public void tick() { ticks++; }
    public int getTicks() { return ticks; }
    @Override public void close() {}
}
