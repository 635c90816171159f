/*
 * Keeps a client-side table of wind funnels keyed by target UUID. accept fills it from swirl
 * visual packets, and render draws it once per call. Both first call prepare, which clears the
 * table when the client level changes and drops funnels that were not refreshed in time. Each
 * funnel is a translucent shell of 8 rings of 16 quads plus three spiral strands of 48 quads,
 * centred on its entity, fading in over 4 ticks and out over its last 5. The table holds at most
 * 64 funnels, and at most 16 are drawn per frame.
 */
package com.cyrivan.client.renderer.wind;

import com.cyrivan.game.wind.WindTornadoGeometry;
import com.cyrivan.network.wind.WindSwirlVisualPacket;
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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/** Renders wind funnels around the entities reported by swirl visual packets. */
public final class WindTornadoRenderer {
    /**
     * born survives refreshes; updated is the game time of the most recent packet.
     */
    private record Funnel(WindSwirlVisualPacket packet, long born, long updated) {}
    private static final Map<UUID, Funnel> FUNNELS = new HashMap<>();
    private static final RenderType TYPE = RenderType.entityTranslucent(
            ResourceLocation.fromNamespaceAndPath("cyrivan", "textures/block/wind_cloud.png")
    );
    /**
     * The level the table belongs to; a different level clears it.
     */
    private static ClientLevel world;

    private WindTornadoRenderer() {}

    public static void reset() {
        FUNNELS.clear();
        world = null;
    }

    private static void prepare(ClientLevel level) {
        if (world != level) {
            reset();
            world = level;
        }
        // After a switch to no level, the table has already been cleared.
        if (level == null) {
            return;
        }
        // Expire funnels that were not refreshed within their remaining time (at most 24 ticks).
        FUNNELS.values().removeIf(funnel ->
                level.getGameTime() - funnel.updated() >= Math.min(funnel.packet().remaining(), 24)
        );
    }

    /**
     * Packets for another dimension are ignored; a remaining of 0 removes the target's funnel
     * immediately.
     */
    public static void accept(WindSwirlVisualPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        prepare(level);
        if (level == null || !level.dimension().location().equals(packet.dimension())) return;
        if (packet.remaining() == 0) {
            FUNNELS.remove(packet.target());
            return;
        }
        Funnel old = FUNNELS.get(packet.target());

        // New funnels are capped; existing ones may still be refreshed.
        if (old == null && FUNNELS.size() >= 64) return;

        // A refresh keeps the original born time so the fade-in does not restart.
        long now = level.getGameTime();
        FUNNELS.put(packet.target(), new Funnel(packet, old == null ? now : old.born(), now));
    }

    public static void render(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        prepare(mc.level);
        // Returns early if there is no level or nothing to draw.
        if (world == null || FUNNELS.isEmpty()) return;
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer consumer = buffers.getBuffer(TYPE);
        PoseStack poses = event.getPoseStack();
        int drawn = 0;
        for (Funnel funnel : FUNNELS.values()) {
            // Entity ids can be reused, so the UUID must also match the packet's target. Dead,
            // invisible and far entities (beyond 48 blocks) are skipped.
            Entity entity = world.getEntity(funnel.packet().entityId());
            if (entity == null || !entity.isAlive()
                    || !entity.getUUID().equals(funnel.packet().target())
                    || entity.isInvisible()
                    || entity.distanceToSqr(camera) > 48.0D * 48.0D) continue;
            // Only funnels that pass the checks count; the first 16 are drawn and the 17th stops
            // the loop.
            if (drawn++ >= 16) break;
            double age = world.getGameTime() - funnel.born() + partial;
            double remaining = funnel.packet().remaining()
                    - (world.getGameTime() - funnel.updated() + partial);
            // For example, at age 2 with 10 ticks remaining, fade is min(0.5, 1) = 0.5.
            float fade = (float) Math.min(Math.clamp(age / 4.0D, 0.0D, 1.0D)
                    , Math.clamp(remaining / 5.0D, 0.0D, 1.0D));
            double height = WindTornadoGeometry.height(entity.getBbHeight());
            double width = entity.getBbWidth();
            // Spins 0.30 rad per tick, offset per entity by up to 6.375 rad taken from the UUID's
            // low byte.
            double rotation = age * 0.30D + (entity.getUUID().getLeastSignificantBits() & 255) * 0.025D;
            Vec3 position = entity.getPosition(partial).subtract(camera);
            poses.pushPose();
            // The funnel base is lowered 0.30 blocks below the entity's feet.
            poses.translate(position.x, position.y - 0.30D, position.z);
            shell(consumer, poses.last(), height, width, rotation, fade);
            for (int strand = 0; strand < 3; strand++) {
                // The three strands are spaced 120 degrees apart.
                double phase = rotation + strand * Math.PI * 2.0D / 3.0D;
                for (int segment = 0; segment < 48; segment++) {
                    double t0 = segment / 48.0D;
                    double t1 = (segment + 1.0D) / 48.0D;
                    // Each strand winds 2.5 turns (5π) from bottom to top, with its angle
                    // decreasing as it rises.
                    double a0 = phase - t0 * Math.PI * 5.0D;
                    double a1 = phase - t1 * Math.PI * 5.0D;
                    double r0 = WindTornadoGeometry.radius(t0, width);
                    double r1 = WindTornadoGeometry.radius(t1, width);
                    // Ribbon thickness grows from 0.09 at the bottom to 0.28 at the top.
                    double thickness = 0.09D + t0 * 0.19D;
                    // Strand alpha is 0.25 at both ends and peaks at 0.45 halfway up, before fade
                    // is applied.
                    float alpha = fade * (float) (0.25D + Math.sin(t0 * Math.PI) * 0.20D);
                    vertex(consumer, poses.last(), a0, r0, t0 * height, 0.0F, 0.0F, alpha);
                    vertex(consumer, poses.last(), a1, r1, t1 * height, 1.0F, 0.0F, alpha);
                    vertex(consumer, poses.last(), a1, r1, t1 * height + thickness, 1.0F, 1.0F, alpha);
                    vertex(consumer, poses.last(), a0, r0, t0 * height + thickness, 0.0F, 1.0F, alpha);
                }
            }
            poses.popPose();
        }
        // Flushes the translucent batch so the funnels are drawn in this stage.
        buffers.endBatch(TYPE);
    }

    /**
     * The height factor sin((t0+t1)π/2) is about 0.20 for the bottom and top rings and near 1 in
     * the middle. The swirl term varies between 0.04 and 0.11.
     */
    private static void shell(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            double height,
            double width,
            double rotation,
            float fade
    ) {
        for (int level = 0; level < 8; level++) {
            double t0 = level / 8.0D;
            double t1 = (level + 1.0D) / 8.0D;
            double r0 = WindTornadoGeometry.radius(t0, width);
            double r1 = WindTornadoGeometry.radius(t1, width);
            for (int side = 0; side < 16; side++) {
                // Adding rotation makes the shell turn together with the strands.
                double a0 = rotation + side * Math.PI * 2.0D / 16.0D;
                double a1 = rotation + (side + 1.0D) * Math.PI * 2.0D / 16.0D;
                float alpha = fade * (float) (
                        0.04D + 0.035D * (1.0D + Math.sin(a0 * 3.0D - t0 * 12.0D))
                ) * (float) Math.sin((t0 + t1) * Math.PI * 0.5D);
                vertex(consumer, pose, a0, r0, t0 * height, 0.0F, 0.0F, alpha);
                vertex(consumer, pose, a1, r0, t0 * height, 1.0F, 0.0F, alpha);
                vertex(consumer, pose, a1, r1, t1 * height, 1.0F, 1.0F, alpha);
                vertex(consumer, pose, a0, r1, t1 * height, 0.0F, 1.0F, alpha);
            }
        }
    }

    /**
     * Converts polar coordinates to a point around the funnel axis. It uses a fixed pale blue
     * tint, full-bright lighting (0x00F000F0), and a horizontal normal pointing outward.
     */
    private static void vertex(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            double angle,
            double radius,
            double y,
            float u,
            float v,
            float alpha
    ) {
        float x = (float) Math.cos(angle);
        float z = (float) Math.sin(angle);
        consumer.addVertex(pose, x * (float) radius, (float) y, z * (float) radius)
                .setColor(205, 225, 230, Mth.clamp(Math.round(alpha * 255.0F), 0, 255))
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0x00F000F0)
                .setNormal(pose, x, 0.0F, z);
    }
}
