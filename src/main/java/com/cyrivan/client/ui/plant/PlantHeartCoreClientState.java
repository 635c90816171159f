/*
 * Client-side cache of each player's heart core, keyed by player UUID. update replaces the whole
 * map with a new snapshot, and reset empties it. Each lookup returns null, or -1 for growth, when
 * the player id is null or has no entry.
 */
package com.cyrivan.client.ui.plant;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class PlantHeartCoreClientState {
    private static final Map<UUID, HeartCoreView> heartCores = new HashMap<>();

    private PlantHeartCoreClientState() {
    }

    public static void update(Map<UUID, HeartCoreView> entries) {
        // Clearing before putAll means a player absent from the new snapshot is dropped rather
        // than kept from the previous one.
        heartCores.clear();
        heartCores.putAll(entries);
    }

    public static void reset() {
        heartCores.clear();
    }

    public static ResourceLocation heartCoreItemId(UUID playerId) {
        HeartCoreView view = playerId == null ? null : heartCores.get(playerId);
        return view == null ? null : view.itemId();
    }

    public static BlockState heartCoreBlockState(UUID playerId) {
        HeartCoreView view = playerId == null ? null : heartCores.get(playerId);
        if (view == null) {
            return null;
        }
        // Block.stateById turns the numeric state id back into a BlockState. An air result is
        // treated the same as having no entry.
        BlockState state = Block.stateById(view.blockStateId());
        return state == null || state.isAir() ? null : state;
    }

    public static int growthPercent(UUID playerId) {
        HeartCoreView view = playerId == null ? null : heartCores.get(playerId);
        // -1 means no data, which keeps it distinct from a real 0 percent.
        return view == null ? -1 : view.growthPercent();
    }

    public record HeartCoreView(ResourceLocation itemId, int blockStateId, int growthPercent) {
    }
}
