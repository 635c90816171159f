/*
 * Client-side registry of the block each player is shown carrying, keyed by player UUID; update
 * replaces a player's entry, remove and reset drop entries, and active and get read them back.
 */
package com.cyrivan.client.ui.wind;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public final class WindCarryClientState {
    /**
     * Values are never null, because update only stores newly built views, so active and a
     * non-null get always agree.
     */
    private static final Map<UUID, CarriedBlockView> CARRIED_BLOCKS = new HashMap<UUID, CarriedBlockView>();

    private WindCarryClientState() {
    }

    public static void update(UUID playerId, ResourceLocation blockId, int colorIndex) {
        if (playerId == null || blockId == null) {
            return;
        }
        // Null ids are ignored above; colorIndex is stored unchanged as tintColor.
        CARRIED_BLOCKS.put(playerId, new CarriedBlockView(blockId, colorIndex));
    }

    public static void remove(UUID playerId) {
        if (playerId == null) {
            return;
        }
        CARRIED_BLOCKS.remove(playerId);
    }

    public static void reset() {
        CARRIED_BLOCKS.clear();
    }

    public static boolean active(UUID playerId) {
        return playerId != null && CARRIED_BLOCKS.containsKey(playerId);
    }

    public static CarriedBlockView get(UUID playerId) {
        if (playerId == null) {
            return null;
        }
        return CARRIED_BLOCKS.get(playerId);
    }

    public record CarriedBlockView(ResourceLocation blockId, int tintColor) {
    }
}
