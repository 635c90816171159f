/*
 * Turns a creature's health and combat attributes into a difficulty score, then maps it onto a
 * piecewise-linear chance curve with separate values for death age. The result never falls below
 * 0.004. Non-finite inputs fall back to defaults, and each input is clamped before use.
 */
package com.cyrivan.game.undeath;

public final class UndeathResurrectionPolicy {
    private static final double REFERENCE_HEALTH = 20.0;
    private static final float MINIMUM_CHANCE = 0.004F;
    /**
     * Points must rise in difficulty for the interpolation loop to work, and their chances fall as
     * difficulty rises.
     */
    private static final ChancePoint[] CURVE = {
            new ChancePoint(0.12, 0.80F, 0.96F),
            new ChancePoint(0.50, 0.56F, 0.72F),
            new ChancePoint(1.00, 0.352F, 0.512F),
            new ChancePoint(2.10, 0.16F, 0.256F),
            new ChancePoint(4.00, 0.0016F, 0.008F)
    };

    private record ChancePoint(double difficulty, float normalChance,
            float ageChance) {
        float chance(boolean deathAge) {
            return deathAge ? ageChance : normalChance;
        }
    }

    private UndeathResurrectionPolicy() {
    }

    public static float successChance(boolean deathAge, double maxHealth, double attackDamage,
            double armor, double armorToughness, double knockbackResistance) {
        // A NaN or infinite health counts as 20, and health is then held within 1 to 10000.
        double health = clamp(finite(maxHealth, REFERENCE_HEALTH), 1.0, 10_000.0);
        double healthScale = Math.pow(health / REFERENCE_HEALTH, 0.65);
        // For 20 health, 3 attack and 2 armor: healthScale is 1 and combatPower is 0.33 + 0.12 +
        // 0.04 = 0.49.
        double combatPower = 0.33
                + 0.04 * clamp(finite(attackDamage, 0.0), 0.0, 1_000.0)
                + 0.02 * clamp(finite(armor, 0.0), 0.0, 1_000.0)
                + 0.02 * clamp(finite(armorToughness, 0.0), 0.0, 1_000.0)
                + 0.18 * clamp(finite(knockbackResistance, 0.0), 0.0, 1.0);
        // The health/50 floor makes high-health, weak-hitting creatures count as hard. For
        // example, 200 health gives a difficulty of at least 4.0, the last curve point. In the
        // earlier example it is max(0.49, 0.4) = 0.49.
        double difficulty = Math.max(healthScale * combatPower, health / 50.0);
        // At the hardest point the normal chance of 0.0016 is raised to 0.004 by this floor.
        return Math.max(MINIMUM_CHANCE, chanceForDifficulty(deathAge, difficulty));
    }

    // Linear interpolation between the neighbouring curve points
    private static float chanceForDifficulty(boolean deathAge, double difficulty) {
        // Difficulties at or below 0.12 return the first point's chance, and those at or above 4.0
        // fall through the loop to the last point.
        ChancePoint lower = CURVE[0];
        if (difficulty <= lower.difficulty()) {
            return lower.chance(deathAge);
        }
        for (int i = 1; i < CURVE.length; i++) {
            ChancePoint upper = CURVE[i];
            if (difficulty < upper.difficulty()) {
                // For 0.49 the fraction is 0.37 / 0.38 ≈ 0.974, so the normal chance is 0.80 −
                // 0.974 × 0.24 ≈ 0.566.
                double fraction = (difficulty - lower.difficulty())
                        / (upper.difficulty() - lower.difficulty());
                double start = lower.chance(deathAge);
                return (float) (start + fraction * (upper.chance(deathAge) - start));
            }
            // A difficulty exactly equal to a point moves on to the next segment, where a fraction
            // of 0 yields that same point's chance.
            lower = upper;
        }
        return lower.chance(deathAge);
    }

    private static double finite(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
