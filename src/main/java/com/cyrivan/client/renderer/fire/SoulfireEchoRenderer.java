/*
 * Keeps short-lived soulfire streaks for target entities, fed by accept from incoming packets and
 * drawn by render during a level render stage. Both entry points first call prepare, which empties
 * the table when the client level changes and drops echoes not refreshed for 14 game ticks. Each
 * echo is drawn as three rotating translucent quads along the packet's direction through the
 * entity's middle, using a soul fire block sprite and fading over the last 6 ticks.
 */
package com.cyrivan.client.renderer.fire;

import com.cyrivan.network.fire.SoulfireEchoPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

public final class SoulfireEchoRenderer {
    /**
     * born stays at the time of the first packet for a target across refreshes, while updated
     * moves to each new packet and drives both expiry and fade.
     */
    private record Echo(SoulfireEchoPacket packet, long born, long updated) {}

    private static final Map<UUID, Echo> ECHOES = new HashMap<>();
    private static ClientLevel world;
    private static final RenderType TYPE = RenderType.entityTranslucent(TextureAtlas.LOCATION_BLOCKS);

    private SoulfireEchoRenderer() {}

    public static void reset() {
        ECHOES.clear();
        world = null;
    }

    private static void prepare(ClientLevel level) {
        if (world != level) {
            reset();
            world = level;
        }
        // An echo last updated at tick 100 is removed from tick 114 on, the same point where
        // render's fade reaches zero.
        if (level != null) ECHOES.values().removeIf(echo -> level.getGameTime() - echo.updated() >= 14);
    }

    public static void accept(SoulfireEchoPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        prepare(level);
        if (level == null || !level.dimension().location().equals(packet.dimension())) return;
        Echo old = ECHOES.get(packet.target());
        // At 64 echoes, packets for new targets are ignored but existing echoes can still be
        // refreshed.
        if (old == null && ECHOES.size() >= 64) return;
        long now = level.getGameTime();
        // Keeping the old born time on refresh stops the flare-in from restarting.
        ECHOES.put(packet.target(), new Echo(packet, old == null ? now : old.born(), now));
    }

    public static void render(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        prepare(mc.level);
        if (world == null || ECHOES.isEmpty()) return;
        TextureAtlasSprite sprite = mc.getTextureAtlas(TextureAtlas.LOCATION_BLOCKS)
                .apply(ResourceLocation.withDefaultNamespace("block/soul_fire_1"));
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer consumer = buffers.getBuffer(TYPE);
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().getPosition();
        PoseStack poses = event.getPoseStack();
        for (Echo echo : ECHOES.values()) {
            Entity entity = world.getEntity(echo.packet().entityId());
            // The UUID check skips echoes whose numeric entity id now resolves to another entity;
            // invisible entities and those over 48 blocks away (compared squared) are also
            // skipped.
            if (entity == null || !entity.getUUID().equals(echo.packet().target()) || entity.isInvisible() || entity.distanceToSqr(camera) > 48D * 48D) continue;
            float age = (float) (world.getGameTime() - echo.born()) + partial;
            // fade stays 1 until 8 ticks after the last update, then falls to 0 at 14; for example
            // 11 ticks gives (14 - 11) / 6 = 0.5.
            float fade = Mth.clamp((14F - ((float) (world.getGameTime() - echo.updated()) + partial)) / 6F, 0F, 1F);
            float flare = Mth.clamp(age / 3F, 0F, 1F);
            // With strength 0.5, full flare and bounding width 1, length is (0.25 + 1.35) * 1 =
            // 1.6 blocks; the width factor is clamped to 0.8..2.
            double length = (0.25D + flare * (0.7D + echo.packet().strength() * 1.3D)) * Math.min(2D, Math.max(0.8D, entity.getBbWidth()));
            double width = 0.08D + echo.packet().strength() * 0.15D;
            Vec3 direction = echo.packet().direction();
            Vec3 side = direction.cross(new Vec3(0, 1, 0));
            // Near-vertical directions would cross the Y axis into an almost zero vector that
            // cannot be normalized, so the X axis is used instead.
            if (side.lengthSqr() < 0.001D) side = direction.cross(new Vec3(1, 0, 0));
            side = side.normalize();
            Vec3 up = direction.cross(side).normalize();
            Vec3 center = entity.getPosition(partial).add(0, entity.getBbHeight() * 0.5D, 0).subtract(camera);
            for (int i = 0; i < 3; i++) {
                // The three quads sit 60 degrees apart and turn together by 0.15 radians per tick.
                double angle = age * 0.15D + i * Math.PI / 3D;
                Vec3 across = side.scale(Math.cos(angle)).add(up.scale(Math.sin(angle))).scale(width);
                Vec3 start = center.subtract(direction.scale(length * 0.5D));
                Vec3 tip = center.add(direction.scale(length * 0.5D));
                vertex(consumer, poses.last(), sprite, start.subtract(across), 0, 1, fade * 0.8F);
                vertex(consumer, poses.last(), sprite, start.add(across), 1, 1, fade * 0.8F);
                // The tip edge is a tenth of the base width, so each quad tapers toward the far
                // end.
                vertex(consumer, poses.last(), sprite, tip.add(across.scale(0.1D)), 1, 0, fade * 0.8F);
                vertex(consumer, poses.last(), sprite, tip.subtract(across.scale(0.1D)), 0, 0, fade * 0.8F);
            }
        }
        buffers.endBatch(TYPE);
    }

    /**
     * Fixed cyan tint at full-bright light; alpha 0..1 is scaled to 0..255.
     */
    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, TextureAtlasSprite sprite, Vec3 point, float u, float v, float alpha) {
        consumer.addVertex(pose, (float) point.x, (float) point.y, (float) point.z)
                .setColor(180, 255, 255, Math.round(alpha * 255F))
                .setUv(sprite.getU(u), sprite.getV(v))
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xf000f0)
                .setNormal(pose, 0F, 1F, 0F);
    }
}
