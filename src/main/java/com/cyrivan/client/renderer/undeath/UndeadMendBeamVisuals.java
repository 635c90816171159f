/*
 * Holds one beam per owner UUID between two entity ids and draws each live one as a wavy two-layer
 * ribbon in the lightning render type. accept() adds, refreshes or removes beams from packets;
 * render() resolves the ids in the current level, builds 20 camera-facing segments per beam and
 * flushes the batch itself. A beam lasts 12 ticks past its latest packet, and all state is dropped
 * when the client's level changes.
 */
package com.cyrivan.client.renderer.undeath;

import com.cyrivan.network.undeath.UndeadMendBeamPacket;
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

/** Client-side mend beams between two entities, redrawn every frame until they expire. */
public final class UndeadMendBeamVisuals {
    /**
     * source and target are entity ids in the client level; until is the expiry game time.
     */
    private record Beam(int source, int target, long until) {}

    private static final Map<UUID, Beam> BEAMS = new HashMap<>();
    private static ClientLevel currentLevel;

    private UndeadMendBeamVisuals() {
    }

    public static void reset() {
        BEAMS.clear();
        currentLevel = null;
    }

    private static void prepare(ClientLevel level) {
        if (currentLevel != level) {
            reset();
            currentLevel = level;
        }
        if (level != null) {
            BEAMS.values().removeIf(beam -> level.getGameTime() >= beam.until());
        }
    }

    public static void accept(UndeadMendBeamPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        prepare(level);
        if (level == null || !level.dimension().location().equals(packet.dimension())) {
            return;
        }
        // A negative target clears the owner's beam; a new owner is accepted only while fewer than
        // 128 beams exist.
        if (packet.target() < 0) {
            BEAMS.remove(packet.owner());
        } else if (BEAMS.containsKey(packet.owner()) || BEAMS.size() < 128) {
            BEAMS.put(packet.owner(), new Beam(packet.source(), packet.target(), level.getGameTime() + 12L));
        }
    }

    public static void render(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        prepare(mc.level);
        if (currentLevel == null || BEAMS.isEmpty()) return;

        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer vertices = buffers.getBuffer(RenderType.lightning());
        PoseStack.Pose pose = event.getPoseStack().last();

        double time = (double) currentLevel.getGameTime() + partial;
        for (Beam beam : BEAMS.values()) {
            Entity source = currentLevel.getEntity(beam.source());
            Entity target = currentLevel.getEntity(beam.target());
            if (!(source instanceof LivingEntity caster) || !(target instanceof LivingEntity patient)
                    || !caster.isAlive() || !patient.isAlive()
                    || caster.distanceToSqr(camera) > 64.0 * 64.0) {
                continue;
            }
            Vec3 forward = caster.getViewVector(partial);
            Vec3 right = forward.cross(new Vec3(0, 1, 0)).normalize();
            // Starts 0.30 below the caster's eyes, 0.25 to the right and 0.35 forward; ends at 55%
            // of the patient's height.
            Vec3 start = caster.getPosition(partial)
                    .add(0, caster.getEyeHeight() - 0.30, 0)
                    .add(right.scale(0.25))
                    .add(forward.scale(0.35));
            Vec3 end = patient.getPosition(partial).add(0, patient.getBbHeight() * 0.55, 0);
            Vec3 axis = end.subtract(start).normalize();
            // Perpendicular to both the beam and the line to the camera, so the flat strips face
            // the viewer; if that collapses, a fixed x axis is used.
            Vec3 side = axis.cross(camera.subtract(start)).normalize();
            if (side.lengthSqr() < 0.01) side = new Vec3(1, 0, 0);
            Vec3 up = axis.cross(side).normalize();

            final int SEGMENTS = 20;
            final double WIDTH = 0.065;
            Vec3 last = start;
            for (int i = 1; i <= SEGMENTS; i++) {
                double t = i / (double) SEGMENTS;
                // The wobble is 0 at both ends and 0.07 at t = 0.5; the phase t * 18 - time * 0.30
                // makes the spiral crawl along the beam.
                double envelope = Math.sin(Math.PI * t) * 0.07;
                Vec3 next = start.lerp(end, t)
                        .add(side.scale(Math.sin(t * 18.0 - time * 0.30) * envelope))
                        .add(up.scale(Math.cos(t * 18.0 - time * 0.30) * envelope));
                // A faint outer strip (half-width 0.065, alpha 65) and a bright core (0.018, alpha
                // 200) per segment, with positions made relative to the camera.
                strip(vertices, pose, last.subtract(camera), next.subtract(camera), side.scale(WIDTH),
                        123, 58, 185, 65);
                strip(vertices, pose, last.subtract(camera), next.subtract(camera), side.scale(0.018),
                        225, 207, 245, 200);
                last = next;
            }
        }
        // Flushes the lightning batch here so the beams draw at this stage.
        buffers.endBatch(RenderType.lightning());
    }

    /**
     * One quad from a to b offset by side both ways, so its full width is twice side's length.
     */
    private static void strip(VertexConsumer vertices, PoseStack.Pose pose, Vec3 a, Vec3 b, Vec3 side,
            int r, int g, int blue, int alpha) {
        vertex(vertices, pose, a.add(side), r, g, blue, alpha);
        vertex(vertices, pose, b.add(side), r, g, blue, alpha);
        vertex(vertices, pose, b.subtract(side), r, g, blue, alpha);
        vertex(vertices, pose, a.subtract(side), r, g, blue, alpha);
    }

    private static void vertex(VertexConsumer vertices, PoseStack.Pose pose, Vec3 p, int r, int g, int b, int a) {
        vertices.addVertex(pose.pose(), (float) p.x, (float) p.y, (float) p.z).setColor(r, g, b, a);
    }
}
