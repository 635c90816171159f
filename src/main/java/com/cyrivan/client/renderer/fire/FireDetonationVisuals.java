/*
 * Client-side store and world renderer for fire detonation effects received in packets. Packets
 * land in one of two maps keyed by target UUID. Brands are read by the entity brand layer. Pulses
 * are drawn in the world as expanding rings or inward streaks. Each entry records the game time it
 * arrived and expires once its packet's tick count has passed. Expiry, and the emptying of both
 * maps when the client level changes, happen lazily in prepare, which accept, brand and render
 * each call first.
 */
package com.cyrivan.client.renderer.fire;

import com.cyrivan.game.fire.FireDetonatePolicy;
import com.cyrivan.network.fire.FireDetonationPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

public final class FireDetonationVisuals {

    /**
     * born is the level game time when the packet arrived; it drives both expiry and animation
     * progress.
     */
    private record Visual(FireDetonationPacket packet, long born) {
    }

    private static final Map<UUID, Visual> BRANDS = new HashMap<>();
    private static final Map<UUID, Visual> PULSES = new HashMap<>();
    /**
     * The level whose entries the maps hold; seeing any other level empties both maps.
     */
    private static ClientLevel world;
    /**
     * The game time of the last expiry sweep; Long.MIN_VALUE makes the next prepare sweep.
     */
    private static long swept = Long.MIN_VALUE;

    private FireDetonationVisuals() {
    }

    public static void reset() {
        BRANDS.clear();
        PULSES.clear();
        world = null;
        swept = Long.MIN_VALUE;
    }

    /**
     * Runs at most one expiry sweep per game tick; for example, an entry born at tick 100 with 20
     * ticks is removed by the first call at tick 120 or later.
     */
    private static void prepare(ClientLevel level) {
        if (world != level) {
            reset();
            world = level;
        }
        if (level != null && swept != level.getGameTime()) {
            swept = level.getGameTime();
            BRANDS.values().removeIf(v -> level.getGameTime() - v.born >= v.packet.ticks());
            PULSES.values().removeIf(v -> level.getGameTime() - v.born >= v.packet.ticks());
        }
    }

    public static void accept(FireDetonationPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        prepare(level);
        // Packets that arrive with no level loaded, or that belong to another dimension, are
        // ignored.
        if (level == null || !level.dimension().location().equals(packet.dimension())) {
            return;
        }
        // CLEAR removes only the brand; pulses for the same target run out on their own.
        if (packet.kind() == FireDetonationPacket.Kind.CLEAR) {
            BRANDS.remove(packet.target());
            return;
        }
        Map<UUID, Visual> map = packet.kind() == FireDetonationPacket.Kind.BRAND ? BRANDS : PULSES;
        int cap = map == BRANDS ? 256 : 32;
        // A target already in the map is always replaced, but new targets are refused once the map
        // holds 256 brands or 32 pulses.
        if (map.containsKey(packet.target()) || map.size() < cap) {
            map.put(packet.target(), new Visual(packet, level.getGameTime()));
        }
    }

    public static FireDetonationPacket brand(LivingEntity entity) {
        prepare(Minecraft.getInstance().level);
        Visual visual = BRANDS.get(entity.getUUID());
        // Brands win. A pulse stands in only when it is a DRAW_IN, so the layer also marks
        // entities being drawn in; other pulses give no brand.
        if (visual == null) {
            visual = PULSES.get(entity.getUUID());
            if (visual != null && visual.packet.kind() != FireDetonationPacket.Kind.DRAW_IN) {
                return null;
            }
        }
        // The entity id must match as well, so an entity with the same UUID but a different id
        // gets no overlay.
        return visual != null && visual.packet.entityId() == entity.getId() ? visual.packet : null;
    }

    public static void render(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        prepare(mc.level);
        if (world == null || PULSES.isEmpty()) {
            return;
        }
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        RenderType type = RenderType.lightning();
        VertexConsumer vertices = buffers.getBuffer(type);
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().getPosition();
        for (Visual visual : PULSES.values()) {
            FireDetonationPacket packet = visual.packet;
            // Pulses more than 48 blocks from the camera are skipped, since 2304 is 48 squared.
            if (packet.position().distanceToSqr(camera) > 2304) {
                continue;
            }
            // t is the progress from 0 to 1 and includes the partial tick; for example, 5.5 ticks
            // into a 22-tick packet gives 0.25.
            double t = Math.clamp((world.getGameTime() - visual.born + partial) / packet.ticks(), 0, 1);
            Vec3 center = packet.position();
            if (packet.kind() == FireDetonationPacket.Kind.DRAW_IN) {
                Entity entity = world.getEntity(packet.entityId());
                // Follow the target entity when it is still loaded, otherwise stay at the packet position
                if (entity != null && entity.getUUID().equals(packet.target())) {
                    if (entity.isInvisible()) {
                        continue;
                    }
                    center = entity.getPosition(partial).add(0, entity.getBbHeight() * 0.5, 0);
                }
            }
            // From here on, every vertex is emitted relative to the camera position.
            center = center.subtract(camera);
            int color = packet.soul() ? 0x60E8FF : 0xFFA025;
            if (packet.kind() == FireDetonationPacket.Kind.DRAW_IN) {
                // Ten streaks sit around the target with a small vertical wobble. They start 1.75
                // blocks out and close in to 0.15 as t reaches 1, while alpha rises from 0.35 to
                // 0.8.
                for (int i = 0; i < 10; i++) {
                    double angle = i * Math.PI * 2 / 10;
                    Vec3 direction = new Vec3(Math.cos(angle), Math.sin(angle * 3) * 0.4, Math.sin(angle));
                    Vec3 start = center.add(direction.scale(0.15 + (1 - t) * 1.6));
                    strip(vertices, event.getPoseStack().last(), start, start.add(direction.scale(0.25)),
                            0.025, color, (float) (0.35 + t * 0.45));
                }
            } else {
                // The radius eases out from zero to the policy radius for the stack count, quickly
                // at first and slowing near the end.
                double radius = FireDetonatePolicy.radius(packet.stacks()) * Math.sin(t * Math.PI / 2);
                // Ring 0 lies flat just below the centre, and ring 1 stands upright as an ellipse
                // in the x-y plane at 0.6 of the height. Each ring has 24 segments that thin and
                // fade as t grows.
                for (int ring = 0; ring < 2; ring++) {
                    for (int i = 0; i < 24; i++) {
                        double a = i * Math.PI * 2 / 24;
                        double b = (i + 1) * Math.PI * 2 / 24;
                        Vec3 p = center.add(Math.cos(a) * radius,
                                ring == 0 ? -0.2 : Math.sin(a) * radius * 0.6,
                                ring == 0 ? Math.sin(a) * radius : 0);
                        Vec3 q = center.add(Math.cos(b) * radius,
                                ring == 0 ? -0.2 : Math.sin(b) * radius * 0.6,
                                ring == 0 ? Math.sin(b) * radius : 0);
                        strip(vertices, event.getPoseStack().last(), p, q,
                                0.04 * (1 - t) + 0.005, color, (float) ((1 - t) * 0.8));
                    }
                }
            }
        }
        // Only this render type's batch is flushed, drawing all the strips together.
        buffers.endBatch(type);
    }

    /**
     * Draws segment a-b as a quad of half-width width, turned across the camera's line of sight.
     * It is written twice with opposite winding so that it shows from both sides.
     */
    private static void strip(VertexConsumer vertices, PoseStack.Pose pose, Vec3 a, Vec3 b, double width,
                              int color, float alpha) {
        Vec3 side = b.subtract(a).cross(a.add(b)).normalize().scale(width);
        // When the segment points along the view direction, the cross product is near zero and
        // normalises to zero, so a fixed x offset is used instead.
        if (side.lengthSqr() < 1e-10) {
            side = new Vec3(width, 0, 0);
        }
        vertex(vertices, pose, a.x - side.x, a.y - side.y, a.z - side.z, color, alpha);
        vertex(vertices, pose, a.x + side.x, a.y + side.y, a.z + side.z, color, alpha);
        vertex(vertices, pose, b.x + side.x, b.y + side.y, b.z + side.z, color, alpha);
        vertex(vertices, pose, b.x - side.x, b.y - side.y, b.z - side.z, color, alpha);
        vertex(vertices, pose, b.x - side.x, b.y - side.y, b.z - side.z, color, alpha);
        vertex(vertices, pose, b.x + side.x, b.y + side.y, b.z + side.z, color, alpha);
        vertex(vertices, pose, a.x + side.x, a.y + side.y, a.z + side.z, color, alpha);
        vertex(vertices, pose, a.x - side.x, a.y - side.y, a.z - side.z, color, alpha);
    }

    private static void vertex(VertexConsumer v, PoseStack.Pose pose, double x, double y, double z, int color,
                               float alpha) {
        // Alpha from 0 to 1 is scaled to the 0 to 255 range that setColor takes.
        v.addVertex(pose, (float) x, (float) y, (float) z)
                .setColor(color >> 16 & 0xFF, color >> 8 & 0xFF, color & 0xFF, (int) (alpha * 255));
    }
}
