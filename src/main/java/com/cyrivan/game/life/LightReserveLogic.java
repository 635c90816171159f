/*
 * Keeps each player's light reserve in a shared concurrent cache keyed by UUID. Values load lazily
 * from the world's CyriVanSavedData and are written back only by persist. tick moves the reserve
 * through advance with a cap of 150. clear and clearAll drop cached values without saving, so
 * persist must run first for a change to survive.
 */
package com.cyrivan.game.life;

import com.cyrivan.data.CyriVanSavedData;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;

public final class LightReserveLogic {
    private static final Map<UUID, Integer> RESERVE = new ConcurrentHashMap<>();

    private LightReserveLogic() {
    }

    /**
     * A null player reads as 0; otherwise the first read loads the saved value and caches it for
     * later calls.
     */
    public static int get(ServerPlayer player) {
        if (player == null) {
            return 0;
        }
        return RESERVE.computeIfAbsent(player.getUUID(), id ->
                CyriVanSavedData.get(player.serverLevel()).getLightReserve(id)
        );
    }

    public static void tick(ServerPlayer player, boolean oathActive, boolean darknessNearby) {
        if (player == null) {
            return;
        }
        int current = get(player);
        // An oath raises the reserve by 2 per call, up to 150; without one, nearby darkness drains
        // 1, down to 0. For example, 149 becomes 150 under an oath.
        int next = advance(current, oathActive, darknessNearby, 150);
        if (next != current) {
            RESERVE.put(player.getUUID(), next);
        }
    }

    /** Reads the reserve from the current world's persistent store if none is cached. */
    public static void restorePersisted(ServerPlayer player) {
        if (player == null) {
            return;
        }
        // putIfAbsent keeps any value already cached, so restoring never overwrites an unsaved
        // in-memory reserve.
        RESERVE.putIfAbsent(player.getUUID(), CyriVanSavedData.get(player.serverLevel())
                .getLightReserve(player.getUUID()));
    }

    /** Writes the current reserve to the world's persistent store. */
    public static void persist(ServerPlayer player) {
        if (player == null) {
            return;
        }
        CyriVanSavedData.get(player.serverLevel()).setLightReserve(player.getUUID(), get(player));
    }

    /**
     * Removes only the cached value; a later get reloads it from saved data.
     */
    public static void clear(UUID playerId) {
        if (playerId != null) {
            RESERVE.remove(playerId);
        }
    }

    public static void clearAll() {
        RESERVE.clear();
    }

    /**
     * The maximum is raised to at least 1, and current is clamped into [0, cap] before the step,
     * so out-of-range values are corrected. The oath takes precedence over darkness.
     */
    static int advance(int current, boolean oathActive, boolean darknessNearby, int maximum) {
        int cap = Math.max(1, maximum);
        int stored = Mth.clamp(current, 0, cap);
        if (oathActive) {
            return Math.min(cap, stored + 2);
        }
        return darknessNearby ? Math.max(0, stored - 1) : stored;
    }
}
