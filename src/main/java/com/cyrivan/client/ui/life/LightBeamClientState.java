/*
 * Tracks light-beam visuals per player on the client, in two concurrent maps keyed by player UUID.
 * A charge entry lasts from start until fire, and a beam entry then lives for BEAM_LIFETIME_TICKS
 * game ticks. After start or fire, a player is in at most one of the maps. Readers get immutable
 * snapshots, and beamsView also prunes expired beams first.
 */
package com.cyrivan.client.ui.life;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/** 保存光束蓄力与发射的客户端视觉状态。 */
public final class LightBeamClientState {
    private static final Map<UUID, ChargeView> CHARGES = new ConcurrentHashMap<>();
    private static final Map<UUID, BeamView> BEAMS = new ConcurrentHashMap<>();
    private static final int BEAM_LIFETIME_TICKS = 8;

    private LightBeamClientState() {
    }

    public static void start(UUID playerId, int chargeTicks) {
        int now = currentTick();
        // The charge length is raised to at least 1 tick.
        CHARGES.put(playerId, new ChargeView(now, Math.max(1, chargeTicks)));
        BEAMS.remove(playerId);
    }

    public static void fire(UUID playerId, Vec3 origin, Vec3 end) {
        CHARGES.remove(playerId);
        BEAMS.put(playerId, new BeamView(origin, end, currentTick(), BEAM_LIFETIME_TICKS));
    }

    public static void clear(UUID playerId) {
        CHARGES.remove(playerId);
        BEAMS.remove(playerId);
    }

    public static void reset() {
        CHARGES.clear();
        BEAMS.clear();
    }

    public static Map<UUID, ChargeView> chargesView() {
        return Map.copyOf(CHARGES);
    }

    public static Map<UUID, BeamView> beamsView() {
        int now = currentTick();
        // A beam expires once now reaches startTick + durationTicks. Example: a beam started at
        // tick 100 is removed from tick 108 on.
        BEAMS.entrySet().removeIf(entry -> entry.getValue().startTick() + entry.getValue().durationTicks() <= now);
        return Map.copyOf(BEAMS);
    }

    private static int currentTick() {
        Minecraft minecraft = Minecraft.getInstance();
        // With no level loaded, the current tick reads as 0.
        return minecraft.level == null ? 0 : (int) minecraft.level.getGameTime();
    }

    public record ChargeView(int startTick, int chargeTicks) {
    }

    public record BeamView(Vec3 start, Vec3 end, int startTick, int durationTicks) {
    }
}
