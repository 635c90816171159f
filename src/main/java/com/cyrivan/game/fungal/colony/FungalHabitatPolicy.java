package com.cyrivan.game.fungal.colony;

/**
 * Pure light and depth rules for fungal shelter, biomass yield, digestion and hunting, without
 * side effects.
 */
public final class FungalHabitatPolicy {
    private static final int DARK_LIGHT_LIMIT = 7;
    private static final int SHELTERED_LIGHT_LIMIT = 10;
    private static final int DEEP_CAVE_DEPTH = 16;
    private static final int DARKNESS_SURGE_RANGE_BONUS = 16;

    private FungalHabitatPolicy() {}

    /** 0 when too bright, 2 for dark and deep shelter, otherwise 1. */
    public static int shelterTier(int blockLightLevel, int depthBelowSeaLevel) {
        // Light from 8 to 10 always gives tier 1, whatever the depth.
        if (blockLightLevel > SHELTERED_LIGHT_LIMIT) return 0;
        if (blockLightLevel <= DARK_LIGHT_LIMIT && depthBelowSeaLevel >= DEEP_CAVE_DEPTH) return 2;
        return 1;
    }

    public static int mushroomBiomassYield(int shelterTier) {
        // Any shelter doubles yield, while digestion doubles only at tier 2.
        return shelterTier > 0 ? 2 : 1;
    }

    public static int digestionProgressMultiplier(int shelterTier) {
        return shelterTier >= 2 ? 2 : 1;
    }

    public static int hunterSearchRange(int territoryRange, boolean darknessSurge) {
        // The range is at least 1. For example, territory 0 with a surge gives 17.
        return Math.max(1, territoryRange)
                + (darknessSurge ? DARKNESS_SURGE_RANGE_BONUS : 0);
    }

    public static boolean mayHuntTarget(boolean targetHasDarkness) {
        return targetHasDarkness;
    }
}
