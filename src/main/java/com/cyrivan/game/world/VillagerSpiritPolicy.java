package com.cyrivan.game.world;

/**
 * Steady, bounded exchange between a faithful altar and its adopted worshippers.
 *
 * <p>A reserve is capped, the church gathers only a modest slice at any one
 * visit, and the reward budget is limited by a bounded rate.
 */
public final class VillagerSpiritPolicy {
    /** Most energy a single villager reserve can hold. */
    public static final double RESERVE_CAPACITY = 5.0;

    /** Most energy gathered from a villager in one visit. */
    public static final double MAX_GATHER_PER_VISIT = 0.05;

    /**
     * Also caps how much conversion progress one call to advance can add.
     */
    public static final int GATHER_INTERVAL = 200;

    public static final int NEUTRAL_ADOPTION_TICKS = 24000;
    public static final int FOREIGN_CONVERSION_TICKS = 48000;

    private VillagerSpiritPolicy() {
    }

    /**
     * Matching faith converts at once, and an established foreign faith takes twice as long (48000
     * against 24000 ticks).
     */
    public static int conversionTicks(boolean officiallyEstablished, boolean matchingFaith) {
        if (matchingFaith) {
            return 0;
        }
        return officiallyEstablished ? FOREIGN_CONVERSION_TICKS : NEUTRAL_ADOPTION_TICKS;
    }

    /**
     * Progress is always clamped to 0..48000. Gaps over 400 ticks, backward time or a negative
     * start add nothing. Otherwise gain is capped at 200, so progress 100 with 300 elapsed gives
     * 300.
     */
    public static int advance(int progress, long previousGametime, long currentGametime) {
        int safeProgress = Math.clamp(progress, 0, FOREIGN_CONVERSION_TICKS);
        long elapsed = currentGametime - previousGametime;
        if (previousGametime < 0L || currentGametime < previousGametime || elapsed > 20L * 20L) {
            return safeProgress;
        }
        return Math.min(FOREIGN_CONVERSION_TICKS, safeProgress + (int) Math.min(GATHER_INTERVAL, elapsed));
    }

    public static double reserve(double storedEnergy) {
        return Double.isFinite(storedEnergy) ? Math.clamp(storedEnergy, 0.0, RESERVE_CAPACITY) : 0.0;
    }

    /**
     * Takes at most 0.05 and never more than the room left, so stored 4.98 and deposit 1 gives
     * 0.02.
     */
    public static double collect(double storedEnergy, double availableDeposit) {
        if (!Double.isFinite(availableDeposit) || availableDeposit <= 0.0) {
            return 0.0;
        }

        return Math.min(RESERVE_CAPACITY - reserve(storedEnergy),
                Math.min(MAX_GATHER_PER_VISIT, availableDeposit));
    }

    /**
     * Adds one second of rate, capped at ten seconds of rate, so rate 2 and stored 19 gives
     * min(20, 21) = 20.
     */
    public static double budget(double storedBudget, double ratePerSecond) {
        double rate = NaturalAltarGrowthPolicy.boundedRate(ratePerSecond);
        double safeBudget = Double.isFinite(storedBudget) ? Math.max(0.0, storedBudget) : 0.0;
        return Math.min(rate * 10.0, safeBudget + rate);
    }
}
