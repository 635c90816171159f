/*
 * Tracks a per-target soulfire echo built from recent hits: a strength fed by
 * SoulfireEchoPolicy.feed and a direction from the attacker's eyes to the target. hit records each
 * impact and calls tick at once. tick drops entries that are removed or 40 ticks past their last
 * hit, and otherwise sends changed state to players within 48 blocks. A target gets at most one
 * packet every SEND_INTERVAL ticks, and at most 64 targets are tracked.
 */
package com.cyrivan.game.fire;

import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.fire.SoulfireEchoPacket;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class SoulfireEchoLogic {
    /**
     * sent and hit are game times of the last packet and last impact. dirty marks state not yet
     * sent.
     */
    private static final class Echo {
        long sent, hit;
        float strength;
        boolean dirty;
        Vec3 direction;
    }
    private static final Map<LivingEntity, Echo> ECHOES = new WeakHashMap<>();

    private SoulfireEchoLogic() {}

    public static void hit(ServerPlayer attacker, LivingEntity target, float applied) {
        if (!Float.isFinite(applied) || applied <= 0 || target.level() != attacker.level()) return;
        long now = attacker.serverLevel().getGameTime();
        Echo echo = ECHOES.get(target);
        if (echo == null) {
            // Pruning runs only when a new target needs a slot.
            ECHOES.entrySet().removeIf(value -> value.getKey().isRemoved()
                    || value.getKey().level().getGameTime() - value.getValue().hit > 40L);
            // If the map is still full, this hit goes untracked.
            if (ECHOES.size() >= SoulfireEchoPolicy.MAX_TARGETS) return;
            echo = new Echo();
            // Backdating by SEND_INTERVAL lets the first tick send at once, since now − sent
            // equals 4.
            echo.sent = now - SoulfireEchoPolicy.SEND_INTERVAL;
            ECHOES.put(target, echo);
        }
        // Rapid crits still build. A pause between fights makes the next impact start fresh.
        if (now - echo.hit > SoulfireEchoPolicy.LIFETIME) echo.strength = 0;
        echo.hit = now;
        echo.direction = target.getBoundingBox().getCenter().subtract(attacker.getEyePosition()).normalize();
        // If the eye sits at the target centre, normalising gives a zero vector, so the look
        // direction is used instead.
        if (echo.direction.lengthSqr() < 0.001) echo.direction = attacker.getLookAngle().normalize();
        echo.strength = SoulfireEchoPolicy.feed(echo.strength, applied);
        echo.dirty = true;
        // Send the fresh state right away instead of waiting for the next tick.
        tick(target);
    }

    public static void tick(LivingEntity target) {
        Echo echo = ECHOES.get(target);
        if (!(target.level() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        if (echo == null || target.isRemoved() || now - echo.hit > 40L) {
            ECHOES.remove(target);
            return;
        }
        // Throttles sends. If a packet went out at tick 200 and a hit comes at 202, it stays dirty
        // until a tick call at or after 204.
        if (!echo.dirty || now - echo.sent < SoulfireEchoPolicy.SEND_INTERVAL) return;
        var packet = new SoulfireEchoPacket(target.getUUID(), target.getId(),
                level.dimension().location(), echo.direction, echo.strength);
        for (ServerPlayer viewer : level.players())
            if (viewer.distanceToSqr(target) <= 48.0 * 48.0) CyriVanNetwork.sendToPlayer(viewer, packet);
        echo.sent = now;
        echo.dirty = false;
    }
}
