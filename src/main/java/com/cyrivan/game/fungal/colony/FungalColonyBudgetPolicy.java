package com.cyrivan.game.fungal.colony;

/**
 * Pure biomass-budget invariant for the physical split between ordinary and military mycelium.
 * Military mass is accepted first when both capacities exist; ordinary mass uses only remaining
 * body capacity. If resized capacities leave military mass over budget, the excess re-enters the
 * ordinary body bounded by its own capacity; ordinary mass fills spare military headroom only after
 * that correction.
 */
public final class FungalColonyBudgetPolicy {
    public record Budget(int biomass, int militaryBiomass, int accepted) {}

    private FungalColonyBudgetPolicy() {}

    public static Budget add(int biomass, int military, int maxMilitary,
            int requested, int maxBiomass) {
        // Biomass is clamped, but military is only floored. Military over its cap stays until
        // rebalance.
        biomass = clamp(biomass, 0, maxBiomass);
        maxMilitary = Math.max(0, maxMilitary);
        military = Math.max(0, military);
        requested = Math.max(0, requested);

        // Military is filled first. With military 3 of 5, biomass 15 of 20 and 10 requested, 2 go
        // to military and 5 to biomass, so 7 are accepted.
        int acceptedMilitary = Math.min(requested, Math.max(0, maxMilitary - military));
        military += acceptedMilitary;
        requested -= acceptedMilitary;

        int acceptedBiomass = Math.min(requested, Math.max(0, maxBiomass - biomass));
        biomass += acceptedBiomass;
        return new Budget(biomass, military, acceptedMilitary + acceptedBiomass);
    }

    public static Budget rebalance(int biomass, int military, int maxMilitary, int maxBiomass) {
        maxMilitary = Math.max(0, maxMilitary);
        biomass = clamp(biomass, 0, maxBiomass);
        military = Math.max(0, military);

        // Overflow beyond the biomass capacity is dropped.
        int overflow = Math.max(0, military - maxMilitary);
        if (overflow > 0) {
            military = maxMilitary;
            biomass = Math.min(maxBiomass, biomass + overflow);
        }

        // Ordinary mass fills spare military headroom only after the overflow correction, so both
        // steps never move mass in the same call.
        int transferred = Math.min(biomass, Math.max(0, maxMilitary - military));
        return new Budget(biomass - transferred, military + transferred, 0);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
