/*
 * Pure arithmetic on an infection age kept in 0..MAX_AGE. Each step adds the dose, or subtracts a
 * recovery amount when recovering with no dose, then clamps the result. From the age it derives
 * the stage, progress, mushroom count and coverage, and decides whether mob control holds.
 */
package com.cyrivan.game.fungal;

/**
 * Pure infection growth math; exposure raises the level much faster than passive recovery lowers it.
 */
public final class FungalInfectionGrowthPolicy {
    public static final int MAX_AGE = 6_000;
    public static final int EFFECT_DURATION = 20 * 20;
    public static final int GROUND_DOSE = 1;
    public static final int BREATH_DOSE = 150;
    public static final int POD_DOSE = 600;
    public static final int MOB_CONTROL_RELEASE_LEVEL = MAX_AGE / 2;
    public static final int MOB_RECOVERY_GRACE = 10 * 20;
    public static final int MOB_TERRITORY_REFILL = 20;

    /**
     * Control is gained only at maturity. Once held, it lasts while the age stays above 3000, so
     * small dips do not release it.
     */
    public static boolean mobControlRemains(boolean previouslyControlled, int level) {
        return mature(level)
            || previouslyControlled && level > MOB_CONTROL_RELEASE_LEVEL;
    }

    public static int controlledMobExposureLevel(int level, int dose,
                                                 boolean recovering) {
        // The sum is done in long so a huge dose cannot overflow before clamping. Controlled mobs
        // recover 1 per tick where others recover 5.
        return Math.clamp((long) Math.clamp(level, 0, MAX_AGE) + Math.max(0, dose)
            - (recovering && dose == 0 ? 1 : 0), 0, MAX_AGE);
    }

    public static int exposureLevel(int level, int dose, boolean recovering) {
        return Math.clamp((long) Math.clamp(level, 0, MAX_AGE) + Math.max(0, dose)
            - (recovering && dose == 0 ? 5 : 0), 0, MAX_AGE);
    }

    private FungalInfectionGrowthPolicy() {
    }

    /**
     * Each stage spans 1200 ages, capped at 6. For example, 1199 gives 1, 1200 gives 2, and 6000
     * gives 6.
     */
    public static int stage(int age) {
        return age <= 0 ? 0 : Math.min(6, 1 + age / 1_200);
    }

    public static float progress(int age) {
        return Math.max(0, Math.min(MAX_AGE, age)) / (float) MAX_AGE;
    }

    /**
     * For example, age 3000 gives progress 0.5, so 2 + 3 = 5 mushrooms; a mature age gives 8.
     */
    public static int mushrooms(int age) {
        return age <= 0 ? 0 : 2 + (int) (progress(age) * 6.0F);
    }

    public static boolean mature(int age) {
        return age >= MAX_AGE;
    }

    public static int effectDuration(int requested) {
        return Math.clamp(requested, 1, EFFECT_DURATION);
    }

    /**
     * Cubic growth keeps coverage low early on; half progress gives only 0.125.
     */
    public static float coverage(int age) {
        float p = progress(age);
        return p * p * p;
    }
}
