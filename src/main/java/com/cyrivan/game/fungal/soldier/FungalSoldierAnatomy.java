/*
 * Turns a soldier's part counts into a Profile holding an archetype and stat multipliers, then
 * scales movement and sensing by wounds and derives archetype-specific moves. profile weighs the
 * parts by mass, and woundsRequired maps lost health to 0 to 3 wounds, which the wound-aware
 * methods apply to a Profile. severCategory picks which part class a new wound removes.
 */
package com.cyrivan.game.fungal.soldier;

/**
 * Pure biomass-to-body policy for soldiers. The parts a form carries
 * determine whether it scouts, hunts, or holds a position.
 */
public final class FungalSoldierAnatomy {
    public enum Archetype { SKITTERER, STALKER, BULWARK }

    public record Profile(
        Archetype archetype,
        int mass,
        double movementMultiplier,
        double healthMultiplier,
        double damageMultiplier,
        double directSensingRange,
        double colonySignalRange
    ) {}

    private FungalSoldierAnatomy() {}

    public static Profile profile(int tiny, int small, int medium, int large, int heavy) {
        int safeTiny = Math.max(0, tiny);
        int safeSmall = Math.max(0, small);
        int safeMedium = Math.max(0, medium);
        int safeLarge = Math.max(0, large);
        int safeHeavy = Math.max(0, heavy);
        // Parts weigh 1, 2, 4, 8 and 16, grouped as light, middle and dense mass.
        int lightweightMass = safeTiny + safeSmall * 2;
        int middleMass = safeMedium * 4;
        int denseMass = safeLarge * 8 + safeHeavy * 16;
        int mass = lightweightMass + middleMass + denseMass;

        if (mass <= 0) {
            // A body with no mass gets a neutral stalker profile.
            return new Profile(Archetype.STALKER, 0, 1.0, 1.0, 1.0, 10.0, 18.0);
        }

        double lightShare = (double) lightweightMass / mass;
        double middleShare = (double) middleMass / mass;
        double denseShare = (double) denseMass / mass;
        // Dense beats light: 52% or more dense mass makes a bulwark before the light share is
        // checked. For example, 5 tiny, 3 small and 2 medium give mass 19 with a light share near
        // 0.58, so the body is a skitterer with movement near 1.23 and colony signal near 21.9.
        Archetype archetype = denseShare >= 0.52
            ? Archetype.BULWARK
            : lightShare >= 0.50 ? Archetype.SKITTERER : Archetype.STALKER;

        double movement = clamp(1.03 + lightShare * 0.34 - denseShare * 0.24, 0.82, 1.34);
        double health = clamp(0.88 + denseShare * 0.48 + middleShare * 0.12, 0.88, 1.40);
        double damage = clamp(0.92 + denseShare * 0.30 + middleShare * 0.10, 0.92, 1.27);
        double directSense = clamp(7.0 + lightShare * 8.0 + middleShare * 2.0, 7.0, 16.0);
        double colonySignal = clamp(18.0 + Math.sqrt(mass) * 0.9, 18.0, 28.0);

        return new Profile(archetype, mass, movement, health, damage, directSense, colonySignal);
    }

    public static double movementMultiplier(Profile profile, int wounds) {
        // Wounds are clamped to 0..3, and each further wound cuts speed harder.
        double woundFactor = switch (Math.max(0, Math.min(3, wounds))) {
            case 1 -> 0.86;
            case 2 -> 0.63;
            case 3 -> 0.38;
            default -> 1.0;
        };
        return profile.movementMultiplier() * woundFactor;
    }

    public static double directSensingRange(Profile profile, int wounds) {
        double woundFactor = switch (Math.max(0, Math.min(3, wounds))) {
            case 1 -> 0.82;
            case 2 -> 0.58;
            case 3 -> 0.32;
            default -> 1.0;
        };
        return Math.max(3.0, profile.directSensingRange() * woundFactor);
    }

    public static boolean requiresVineLocomotion(Profile profile, int wounds) {
        // Two or more wounds force vine travel, and so does a wound-adjusted speed below 0.62.
        return wounds >= 2 || movementMultiplier(profile, wounds) < 0.62;
    }

    /** Guardians and assembled sources have limbs; mycelium travel is only an impairment. */
    public static boolean usesOwnLimbs(boolean guardian, boolean assembled, Profile profile, int wounds) {
        // Only guardians or assembled forms use their own limbs, and a missing profile does not
        // stop them.
        return (guardian || assembled) && (profile == null || !requiresVineLocomotion(profile, wounds));
    }

    public static boolean becomesBarricade(Profile profile, int wounds) {
        return profile.archetype() == Archetype.BULWARK && wounds >= 3;
    }

    public static double lungeStrength(Profile profile, int wounds) {
        if (profile.archetype() != Archetype.SKITTERER) return 0.0;
        // Skitterers lose 0.09 of lunge per wound, down to 0.18; other archetypes get 0, and the
        // flank and drag methods follow the same pattern.
        return Math.max(0.18, 0.52 - Math.max(0, wounds) * 0.09);
    }

    public static double flankDistance(Profile profile, int wounds) {
        if (profile.archetype() != Archetype.STALKER) return 0.0;
        return Math.max(1.2, 3.2 - Math.max(0, wounds) * 0.55);
    }

    public static double dragStrength(Profile profile, int wounds) {
        if (profile.archetype() != Archetype.BULWARK) return 0.0;
        return Math.max(0.025, 0.075 - Math.max(0, wounds) * 0.012);
    }

    /**
     * Converts the share of lost health into zero to three wounds.
     */
    public static int woundsRequired(double health, double maximumHealth) {
        if (maximumHealth <= 0.0) return 0;
        double lostShare = 1.0 - clamp(health / maximumHealth, 0.0, 1.0);
        // Every quarter of health lost counts as one wound, capped at 3, so half health gives 2.
        return Math.max(0, Math.min(3, (int) Math.floor(lostShare * 4.0)));
    }

    public static int severCategory(
        int tiny,
        int small,
        int medium,
        int large,
        int heavy,
        long assemblySeed,
        int existingWounds
    ) {
        int[] counts = {
            Math.max(0, tiny),
            Math.max(0, small),
            Math.max(0, medium),
            Math.max(0, large),
            Math.max(0, heavy)
        };
        int totalPieces = counts[0] + counts[1] + counts[2] + counts[3] + counts[4];
        // A body with one piece or none has nothing to sever and returns -1.
        if (totalPieces <= 1) return -1;

        // Folding the wound count into the seed makes each successive cut repeatable for the
        // assembly yet different from the previous one.
        long seed = assemblySeed ^ (Math.max(0, existingWounds) + 1) * -7046029254386353131L;
        int selected = Math.floorMod((int) (seed ^ (seed >>> 32)), totalPieces);
        // Walks the cumulative counts so that every piece is equally likely, returning the class
        // index from 0 for tiny to 4 for heavy.
        for (int category = 0; category < counts.length; category++) {
            if (selected < counts[category]) return category;
            selected -= counts[category];
        }
        return -1;
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
