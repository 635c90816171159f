/*
 * Tracks a per-player hold-to-charge on the server, keyed by UUID in a concurrent map. A charge
 * completes once `REQUIRED_TICKS` have passed without the anchor drifting. Completion does not
 * remove the entry, so `clear` must be called to start over at the same spot.
 */
package com.cyrivan.game.plant.root;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.phys.Vec3;

/**
 * Server-side charge tracking for plant root input.
 *
 * <p>A charge completes after {@link #REQUIRED_TICKS} ticks and restarts when the
 * anchor moves too far or the tick counter goes backwards.</p>
 */
public final class PlantRootChargeLogic {
    static final int REQUIRED_TICKS = 40;
    /**
     * Squared form of a 0.35-block radius, compared with `distanceToSqr` so no square root is
     * needed.
     */
    static final double BREAK_DISTANCE_SQ = 0.35 * 0.35;

    private static final Map<UUID, Charge> CHARGES = new ConcurrentHashMap<>();

    public enum Progress {
        STARTED,
        CHARGING,
        COMPLETE
    }

    private record Charge(Vec3 anchor, int startedTick) {
    }

    private PlantRootChargeLogic() {
    }

    /**
     * A null id or anchor reports STARTED without storing anything. A first call stores the anchor
     * and tick.
     */
    public static Progress advance(UUID playerId, Vec3 anchor, int currentTick) {
        if (playerId == null || anchor == null) {
            return Progress.STARTED;
        }

        Charge charge = CHARGES.get(playerId);
        if (charge == null || shouldRestart(charge.anchor(), anchor, charge.startedTick(), currentTick)) {
            CHARGES.put(playerId, new Charge(anchor, currentTick));
            return Progress.STARTED;
        }

        // Started at tick 100: tick 139 gives CHARGING, and tick 140 onward gives COMPLETE.
        return currentTick - charge.startedTick() >= REQUIRED_TICKS
                ? Progress.COMPLETE
                : Progress.CHARGING;
    }

    public static void clear(UUID playerId) {
        if (playerId != null) {
            CHARGES.remove(playerId);
        }
    }

    static boolean shouldRestart(Vec3 originalAnchor, Vec3 currentAnchor, int startedTick, int currentTick) {
        return currentTick < startedTick || originalAnchor.distanceToSqr(currentAnchor) > BREAK_DISTANCE_SQ;
    }
}
