package com.cyrivan.client.renderer.blockentity.wind;

import com.cyrivan.world.block.entity.wind.WindCloudBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

/**
 * Draws a few soft puffs drifting through a wind cloud block, in the cloud's tint. The block model
 * itself is tinted by ClientBlockColors; these puffs make the cloud look alive and loose at the
 * edges. Each block gets its own drift from its position, so neighbouring clouds do not move in
 * step.
 */
public final class WindCloudBlockEntityRenderer implements BlockEntityRenderer<WindCloudBlockEntity> {
    private static final RenderType TYPE = RenderType.entityTranslucent(
            ResourceLocation.fromNamespaceAndPath("cyrivan", "textures/block/wind_cloud.png"));
    private static final int PUFFS = 3;
    /** Half the light of the block face: the puffs are thin mist over it. */
    private static final int PUFF_ALPHA = 0x70;

    public WindCloudBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(WindCloudBlockEntity cloud, float partialTick, PoseStack poseStack, MultiBufferSource buffer,
                       int packedLight, int packedOverlay) {
        // Without a level the drift runs on partialTick alone, like the dormant guardian.
        double time = cloud.getLevel() == null ? partialTick : (double) cloud.getLevel().getGameTime() + partialTick;
        long seed = cloud.getBlockPos().asLong();
        int tint = cloud.getTintColor();
        VertexConsumer consumer = buffer.getBuffer(TYPE);
        PoseStack.Pose pose = poseStack.last();
        for (int index = 0; index < PUFFS; index++) {
            // Eight bits of the packed position per puff give each a phase between 0 and 2 pi.
            double phase = ((seed >>> (index * 8)) & 0xFF) / 255.0D * Math.PI * 2.0D;
            float x = 0.5F + 0.26F * (float) Math.sin(time * 0.021D + phase);
            float y = 0.5F + 0.10F * (float) Math.sin(time * 0.033D + phase * 0.7D);
            float z = 0.5F + 0.26F * (float) Math.cos(time * 0.017D + phase * 1.3D);
            float half = 0.16F + 0.04F * index;
            cube(pose, consumer, x, y, z, half, tint, packedLight);
        }
    }

    @Override
    public AABB getRenderBoundingBox(WindCloudBlockEntity cloud) {
        // The puffs stay within a quarter block of the block, so a small margin is enough.
        return new AABB(cloud.getBlockPos()).inflate(0.5D);
    }

    private static void cube(PoseStack.Pose pose, VertexConsumer consumer, float cx, float cy, float cz, float half,
                             int tint, int light) {
        float x0 = cx - half, x1 = cx + half, y0 = cy - half, y1 = cy + half, z0 = cz - half, z1 = cz + half;
        face(pose, consumer, tint, light, 0, 1, 0, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0);
        face(pose, consumer, tint, light, 0, -1, 0, x0, y0, z1, x0, y0, z0, x1, y0, z0, x1, y0, z1);
        face(pose, consumer, tint, light, 0, 0, -1, x1, y1, z0, x1, y0, z0, x0, y0, z0, x0, y1, z0);
        face(pose, consumer, tint, light, 0, 0, 1, x0, y1, z1, x0, y0, z1, x1, y0, z1, x1, y1, z1);
        face(pose, consumer, tint, light, -1, 0, 0, x0, y1, z0, x0, y0, z0, x0, y0, z1, x0, y1, z1);
        face(pose, consumer, tint, light, 1, 0, 0, x1, y1, z1, x1, y0, z1, x1, y0, z0, x1, y1, z0);
    }

    private static void face(PoseStack.Pose pose, VertexConsumer consumer, int tint, int light,
                             float nx, float ny, float nz,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz) {
        vertex(pose, consumer, tint, light, nx, ny, nz, ax, ay, az, 0.0F, 0.0F);
        vertex(pose, consumer, tint, light, nx, ny, nz, bx, by, bz, 0.0F, 1.0F);
        vertex(pose, consumer, tint, light, nx, ny, nz, cx, cy, cz, 1.0F, 1.0F);
        vertex(pose, consumer, tint, light, nx, ny, nz, dx, dy, dz, 1.0F, 0.0F);
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer consumer, int tint, int light,
                               float nx, float ny, float nz, float x, float y, float z, float u, float v) {
        consumer.addVertex(pose, x, y, z)
                .setColor(tint >> 16 & 0xFF, tint >> 8 & 0xFF, tint & 0xFF, PUFF_ALPHA)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, nx, ny, nz);
    }
}
