/*
 * Keeps each player's dark reserve State in a concurrent in-memory map. A missing entry is seeded
 * from saved data on first access and is written back only when persist is called. tick applies
 * DarkReservePolicy.advance, stores the result only when it differs, and reports whether the
 * depleted flag flipped so callers can react once per transition. restorePersisted seeds the map
 * for Undeath followers and drops the entry for everyone else, while clear and clearAll discard
 * memory without saving.
 */
package com.cyrivan.game.undeath;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * Server authority for Undeath's dark reserve: keeps each player's state in memory, loading it
 * lazily from and persisting it to saved data.
 */
public final class DarkReserveLogic {
    private static final Map<UUID, DarkReservePolicy.State> RESERVE = new ConcurrentHashMap<>();

    private DarkReserveLogic() {
    }

    public static DarkReservePolicy.State state(ServerPlayer player) {
        return RESERVE.computeIfAbsent(player.getUUID(),
                id -> CyriVanSavedData.get(player.serverLevel()).getDarkReserve(id));
    }

    public static int get(ServerPlayer player) {
        return state(player).amount();
    }

    public static boolean isDepleted(ServerPlayer player) {
        return state(player).depleted();
    }

    /** @return whether the depleted state changed during this tick. */
    public static boolean tick(ServerPlayer player, boolean charging, boolean draining, boolean sanctuary) {
        DarkReservePolicy.State before = state(player);
        DarkReservePolicy.State after = DarkReservePolicy.advance(before, charging, draining, sanctuary);
        if (!after.equals(before)) {
            RESERVE.put(player.getUUID(), after);
        }

        return before.depleted() != after.depleted();
    }

    public static void restorePersisted(ServerPlayer player) {
        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        if (data.getAlignment(player.getUUID()).map(a -> a.godType() == GodType.UNDEATH).orElse(false)) {
            // putIfAbsent keeps a value already in memory instead of replacing it with the saved
            // one.
            RESERVE.putIfAbsent(player.getUUID(), data.getDarkReserve(player.getUUID()));
        } else {
            clear(player.getUUID());
        }
    }

    /**
     * Does nothing for a player with no loaded entry, so saved data is written only after state,
     * tick or restorePersisted has filled the map.
     */
    public static void persist(ServerPlayer player) {
        DarkReservePolicy.State state = RESERVE.get(player.getUUID());
        if (state != null) {
            CyriVanSavedData.get(player.serverLevel()).setDarkReserve(player.getUUID(), state);
        }
    }

    public static void clear(UUID playerId) {
        RESERVE.remove(playerId);
    }

    public static void clearAll() {
        RESERVE.clear();
    }
}
