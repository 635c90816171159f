package com.cyrivan.game.fungal;

/**
 * Keeps fungal costs and terrain trickle on Minecraft's visible hunger axis.
 */
public final class FungalHungerPolicy {
    private static final int FAITH_PER_HUNGER_POINT = 5;

    private FungalHungerPolicy() {
    }

    public static int hungerCostForFaith(int faithCost) {
        if (faithCost <= 0) {
            return 0;
        }
        // Rounds up, so any positive cost takes at least one hunger point. A faith cost of 1 to 5
        // costs 1 point, and 6 costs 2.
        return Math.max(1, (faithCost + FAITH_PER_HUNGER_POINT - 1) / FAITH_PER_HUNGER_POINT);
    }

    /**
     * A non-positive cost leaves the level unchanged, but a negative level is still raised to 0.
     */
    public static int amountAfterConsumption(int foodLevel, int hungerCost) {
        if (hungerCost <= 0) {
            return Math.max(0, foodLevel);
        }
        return Math.max(0, foodLevel - hungerCost);
    }

    public static int amountAfterFeeding(int foodLevel, int amount) {
        // Negative amounts feed nothing, and the result stays within 0 to 20, the full food bar.
        return Math.max(0, Math.min(20, foodLevel + Math.max(0, amount)));
    }

    /**
     * Hunger amplifier from fungal terrain: none (-1) when nourished, stronger when the food
     * level is empty.
     */
    public static int terrainHungerAmplifier(boolean nourished, int foodLevel) {
        return nourished ? -1 : foodLevel <= 0 ? 4 : 2;
    }

    /**
     * Only this mechanic's own hidden effect may be removed, and only when its amplifier is no
     * longer the wanted one.
     */
    public static boolean shouldClearTerrainHunger(boolean ownHiddenEffect, int currentAmplifier,
                                                   int wantedAmplifier) {
        return ownHiddenEffect && currentAmplifier != wantedAmplifier;
    }
}
