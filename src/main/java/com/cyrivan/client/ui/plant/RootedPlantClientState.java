/*
 * Keeps a client-side snapshot of rooted-plant appearance keyed by player UUID, together with the
 * dimension it was received for. update replaces the whole snapshot in one step and reset empties
 * it. Every query reads the same static map and falls back to a neutral answer (not rooted, no
 * state, height 1, no parts, 100 percent growth, not potted) when the id is null or absent.
 */
package com.cyrivan.client.ui.plant;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class RootedPlantClientState {

    public record RootedPlantView(
            int visualGrowthPercent,
            boolean potted,
            List<RootedPlantPart> parts
    ) {
        /**
         * Clamps growth into 0..100, so 150 becomes 100 and -5 becomes 0, and stores parts as an
         * immutable copy, with null treated as no parts.
         */
        public RootedPlantView {
            visualGrowthPercent = Math.max(0, Math.min(100, visualGrowthPercent));
            parts = parts == null ? List.of() : List.copyOf(parts);
        }
    }

    public record RootedPlantPart(int x, int y, int z, int blockStateId) {
        /**
         * Resolves the numeric state id through the block registry; air is reported as null, the
         * same as an unresolved id, so callers need only one check.
         */
        public BlockState blockState() {
            BlockState state = Block.stateById(blockStateId);
            return state == null || state.isAir() ? null : state;
        }
    }

    private static final Map<UUID, RootedPlantView> rootedPlants = new HashMap<>();
    private static ResourceLocation dimensionId;

    private RootedPlantClientState() {
    }

    public static void update(
            ResourceLocation newDimensionId,
            Map<UUID, RootedPlantView> entries
    ) {
        // Both fields are replaced together, and the map is cleared before copying, so entries
        // from an earlier update never survive an update that omits them.
        dimensionId = newDimensionId;
        rootedPlants.clear();
        rootedPlants.putAll(entries);
    }

    public static void reset() {
        dimensionId = null;
        rootedPlants.clear();
    }

    public static boolean isRooted(UUID playerId) {
        return playerId != null && rootedPlants.containsKey(playerId);
    }

    public static BlockState rootedBlockState(UUID playerId) {
        RootedPlantView view = playerId == null ? null : rootedPlants.get(playerId);
        if (view == null || view.parts().isEmpty()) {
            return null;
        }

        // Prefer the part at the origin, otherwise fall back to the first part
        RootedPlantPart root = view.parts().stream()
                .filter(part -> part.x() == 0 && part.y() == 0 && part.z() == 0)
                .findFirst()
                .orElse(view.parts().getFirst());
        BlockState state = root.blockState();
        return state == null || state.isAir() ? null : state;
    }

    /**
     * Height counts from y = 0 up to the highest part, so parts at y 0, 1 and 2 give 3. maxY
     * starts at 0, so parts only below zero, an empty view or an unknown player all give 1.
     */
    public static int rootedHeight(UUID playerId) {
        RootedPlantView view = playerId == null ? null : rootedPlants.get(playerId);
        if (view == null || view.parts().isEmpty()) {
            return 1;
        }

        int maxY = 0;
        for (RootedPlantPart part : view.parts()) {
            maxY = Math.max(maxY, part.y());
        }
        return Math.max(1, maxY + 1);
    }

    public static List<RootedPlantPart> rootedParts(UUID playerId) {
        RootedPlantView view = playerId == null ? null : rootedPlants.get(playerId);
        return view == null ? List.of() : view.parts();
    }

    /**
     * Players without a view report full growth, 100.
     */
    public static int visualGrowthPercent(UUID playerId) {
        RootedPlantView view = playerId == null ? null : rootedPlants.get(playerId);
        return view == null ? 100 : view.visualGrowthPercent();
    }

    public static boolean isPotted(UUID playerId) {
        RootedPlantView view = playerId == null ? null : rootedPlants.get(playerId);
        return view != null && view.potted();
    }

    public static ResourceLocation dimensionId() {
        return dimensionId;
    }
}
