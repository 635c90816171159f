/*
 * Tracks, per minion UUID, the pulse announced by pulse packets and turns it into a vertex colour
 * tint. accept() records or clears a view, strength() feeds elapsed ticks plus the packet's phase
 * to DeathsHeartPolicy.pulse, and tint() wraps a consumer only when the pulse is visible. All
 * state is static and dropped whenever the client's level changes.
 */
package com.cyrivan.client.renderer.undeath;

import com.cyrivan.game.undeath.DeathsHeartPolicy;
import com.cyrivan.network.undeath.DeathsHeartPulsePacket;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;

public final class DeathsHeartVisuals {
    /**
     * updated is the arrival game time, until the expiry time, phase the packet's offset into the
     * pulse.
     */
    private record View(long updated, long until, int phase) {}

    private static final Map<UUID, View> VIEWS = new HashMap<>();
    private static ClientLevel level;
    /**
     * Game time of the last prune, so expired views are swept at most once per tick.
     */
    private static long pruned = Long.MIN_VALUE;

    private DeathsHeartVisuals() {
    }

    public static void reset() {
        VIEWS.clear();
        level = null;
        pruned = Long.MIN_VALUE;
    }

    private static void prepare() {
        ClientLevel current = Minecraft.getInstance().level;
        if (current != level) {
            reset();
            level = current;
        }
        if (level == null || level.getGameTime() == pruned) {
            return;
        }
        long now = level.getGameTime();
        VIEWS.values().removeIf(view -> now >= view.until());
        pruned = now;
    }

    public static void accept(DeathsHeartPulsePacket packet) {
        prepare();
        if (level == null || !level.dimension().location().equals(packet.dimension())) {
            return;
        }
        // A zero remaining count cancels that minion's pulse.
        if (packet.remaining() == 0) {
            VIEWS.remove(packet.minion());
            return;
        }
        // New minions are ignored once 512 are tracked; tracked ones are still refreshed.
        if (!VIEWS.containsKey(packet.minion()) && VIEWS.size() >= 512) {
            return;
        }
        long now = level.getGameTime();
        VIEWS.put(packet.minion(), new View(now, now + packet.remaining(), packet.phase()));
    }

    public static float strength(UUID entity, float partial) {
        prepare();
        View view = VIEWS.get(entity);
        return view == null || level == null ? 0.0F
                : DeathsHeartPolicy.pulse(level.getGameTime() - view.updated() + partial + view.phase());
    }

    public static VertexConsumer tint(VertexConsumer original, LivingEntity entity, float partial) {
        float pulse = strength(entity.getUUID(), partial);
        // Below 0.01 the original consumer is returned, skipping per-vertex tinting.
        return pulse < 0.01F ? original : new PulseConsumer(original, pulse);
    }

    private record PulseConsumer(VertexConsumer delegate, float strength) implements VertexConsumer {
        @Override public VertexConsumer addVertex(float x, float y, float z) { delegate.addVertex(x, y, z); return this; }
        @Override public VertexConsumer setColor(int r, int g, int b, int alpha) {
            // Packed as ARGB for the policy, e.g. opaque pure red is 0xFFFF0000; only the returned
            // RGB is used and the original alpha kept.
            int color = DeathsHeartPolicy.tint((alpha << 24) | (r << 16) | (g << 8) | b, strength);
            delegate.setColor((color >>> 16) & 255, (color >>> 8) & 255, color & 255, alpha);
            return this;
        }
        @Override public VertexConsumer setUv(float u, float v) { delegate.setUv(u, v); return this; }
        @Override public VertexConsumer setUv1(int u, int v) { delegate.setUv1(u, v); return this; }
        @Override public VertexConsumer setUv2(int u, int v) { delegate.setUv2(u, v); return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { delegate.setNormal(x, y, z); return this; }
        @Override public VertexConsumer misc(VertexFormatElement element, int... data) { delegate.misc(element, data); return this; }
    }
}
