/*
 * Shows spore marks, sent by the server, to a player whose HUD god id is "fungal". add keeps one
 * mark per target UUID. Each mark stores where it glides from and to over six ticks, when it was
 * updated and when it expires. A ttl of 0 deletes the mark. render draws each mark as a
 * camera-facing ring of 16 quads whose radius pulses and whose alpha fades over the last five
 * ticks. If the level changed or the god id is not fungal, render drops all marks instead.
 */
package com.cyrivan.client.renderer.fungal;

import com.cyrivan.client.ui.CyriVanHudState;
import com.cyrivan.network.fungal.FungalSporeMarkPacket;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/** Renders server-sent spore marks as fading rings for the fungal god. */
public final class FungalSporeMarkRenderer {
    /**
     * born is the game time of the last update. previous is where the glide toward position
     * starts.
     */
    private record Mark(Vec3 previous, Vec3 position, long born, long expires) {}
    private static final Map<UUID, Mark> MARKS = new HashMap<>();
    private static ClientLevel world;
    /**
     * Translucent position-color quads with no depth test and color-only writes, so rings show
     * through terrain. Culling is off.
     */
    private static final RenderType TYPE = RenderType.create("cyrivan_fungal_spore_mark",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 1536, false, true,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.POSITION_COLOR_SHADER)
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setDepthTestState(RenderStateShard.NO_DEPTH_TEST)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setCullState(RenderStateShard.NO_CULL)
                    .createCompositeState(false));

    private FungalSporeMarkRenderer() {}

    public static void clear() { MARKS.clear(); world = null; }

    public static void add(FungalSporeMarkPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        // Packets for other dimensions are ignored before the level-switch reset.
        if (level == null || !level.dimension().location().equals(packet.dimension())) return;
        if (world != level) { clear(); world = level; }
        long now = level.getGameTime();
        // Expired marks are pruned here as well, so the 64-mark cap counts only live marks.
        MARKS.values().removeIf(mark -> mark.expires() <= now);
        if (packet.ttl() == 0) { MARKS.remove(packet.target()); return; }
        // An updated mark starts from its current interpolated position to avoid jumps.
        Mark old = MARKS.get(packet.target());
        // At most 64 targets are kept. Updates to existing marks are always accepted.
        if (old == null && MARKS.size() >= 64) return;
        MARKS.put(packet.target(), new Mark(old == null ? packet.position() : position(old, now),
                packet.position(), now, now + packet.ttl()));
    }

    private static Vec3 position(Mark mark, double now) {
        // Example: born at 100, so at time 103 the mark is halfway, and from 106 on it sits at
        // position.
        return mark.previous().lerp(mark.position(), Mth.clamp((now - mark.born()) / 6.0, 0.0, 1.0));
    }

    public static void render(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Marks are cleared, not just hidden, when the level changed or the god is not fungal.
        if (world == null || world != mc.level
                || !"fungal".equals(CyriVanHudState.current().godId())) { clear(); return; }
        // Fractional time keeps the glide, pulse and fade smooth between ticks.
        double now = (double) world.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        MARKS.values().removeIf(mark -> mark.expires() <= now);
        if (MARKS.isEmpty()) return;
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer vertices = buffers.getBuffer(TYPE);
        for (Mark mark : MARKS.values()) {
            Vec3 point = position(mark, now);
            // Marks more than 64 blocks from the camera are skipped.
            if (point.distanceToSqr(event.getCamera().getPosition()) > 64.0 * 64.0) continue;
            PoseStack poses = event.getPoseStack();
            poses.pushPose();
            Vec3 offset = point.subtract(event.getCamera().getPosition());
            poses.translate(offset.x, offset.y, offset.z);
            // Applying the camera rotation makes the ring face the viewer.
            poses.mulPose(event.getCamera().rotation());
            // pulse ranges from 0.43 to 0.67. Alpha scales it down linearly over the last five
            // ticks before expiry.
            float pulse = 0.55F + (float) Math.sin(now * 0.22) * 0.12F;
            float alpha = pulse * (float) Mth.clamp((mark.expires() - now) / 5.0, 0.0, 1.0);
            float radius = 0.32F + (float) Math.sin(now * 0.22) * 0.04F;
            // Sixteen segments of pi/8 each close the full circle.
            for (int i = 0; i < 16; i++) {
                double a = Math.PI * i / 8.0;
                double b = Math.PI * (i + 1) / 8.0;
                for (int corner = 0; corner < 4; corner++) {
                    // Corners 0 and 1 lie on the inner radius (0.035 smaller) and corners 2 and 3
                    // on the outer. The angles run a, b, b, a, forming one band segment.
                    double angle = corner == 0 || corner == 3 ? a : b;
                    float r = corner < 2 ? radius - 0.035F : radius;
                    vertices.addVertex(poses.last(), (float) Math.cos(angle) * r,
                            (float) Math.sin(angle) * r, 0.0F)
                            .setColor(165, 220, 105, Math.round(alpha * 255.0F));
                }
            }
            poses.popPose();
        }
        // Flushes the marks so they draw during this render stage.
        buffers.endBatch(TYPE);
    }
}
