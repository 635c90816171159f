/*
 * Scores villager well-being from a Signals snapshot. target sums weighted signals into a 0–100
 * score, and approach steps a current score toward a target by a capped amount. tier maps a score
 * to four tiers, while settledTier adds hysteresis around the previous tier. reasons returns the
 * two heaviest explanation ids and reports positives only when there are no concerns.
 * lingeringFear decays a capped intensity over elapsed time.
 */
package com.cyrivan.game.world;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.util.Mth;

/** Appraisal and drift model for villager well-being. */
public final class VillagerHappinessPolicy {
    public enum Tier {
        MISERABLE("miserable"),
        UNSETTLED("unsettled"),
        CONTENT("content"),
        JOYFUL("joyful");

        private final String id;

        Tier(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }
    }

    /**
     * healthRatio is clamped in target, but reasons only floors it at 0.
     */
    public record Signals(
            double healthRatio,
            boolean hasHome,
            boolean hasJobSite,
            boolean hasMeetingPlace,
            boolean recentlyHurt,
            boolean raidActive,
            int nearbyVillagers) {
    }

    public record Reason(String id, double weight) {
    }

    private VillagerHappinessPolicy() {
    }

    public static int target(Signals signals) {
        // The baseline is 35; a healthy villager with a home, job site and meeting place and 5
        // neighbours scores 35+15+20+10+8+10=98.
        double value = 35.0;
        value += Mth.clamp(signals.healthRatio(), 0.0, 1.0) * 15.0;
        value += signals.hasHome() ? 20.0 : -10.0;
        value += signals.hasJobSite() ? 10.0 : 0.0;
        value += signals.hasMeetingPlace() ? 8.0 : 0.0;
        value += signals.nearbyVillagers() <= 0 ? -5.0 : Math.min(10.0, signals.nearbyVillagers() * 2.0);
        // Each neighbour past 12 costs 2.5, capped at 25, so 22 neighbours lose 25 while the
        // companionship bonus stays at its cap of 10.
        if (signals.nearbyVillagers() > 12) {
            value -= Math.min(25.0, (signals.nearbyVillagers() - 12) * 2.5);
        }
        if (signals.recentlyHurt()) {
            value -= 25.0;
        }
        if (signals.raidActive()) {
            value -= 35.0;
        }
        return Mth.clamp((int) Math.round(value), 0, 100);
    }

    public static Tier settledTier(int happiness, Tier previous) {
        if (previous == null) {
            return tier(happiness);
        }
        int value = Mth.clamp(happiness, 0, 100);
        int tier = previous.ordinal();
        // Entry i is the lower bound of tier i+1. From UNSETTLED, rising needs 53 and falling
        // needs a value below 22, and either loop can move several tiers in one call.
        int[] upperThresholds = {25, 50, 75};
        // A margin of 3 around each threshold keeps the tier from flickering.
        while (tier < 3 && value >= upperThresholds[tier] + 3) {
            tier++;
        }
        while (tier > 0 && value < upperThresholds[tier - 1] - 3) {
            tier--;
        }
        return Tier.values()[tier];
    }

    public static boolean contributesWorship(int happiness) {
        // Uses the same cutoff as CONTENT in tier, but the Tier overload can differ near 50 when
        // fed a settled tier.
        return happiness >= 50;
    }

    public static boolean contributesWorship(Tier tier) {
        return tier == Tier.CONTENT || tier == Tier.JOYFUL;
    }

    public static int approach(int current, int target, int maxChange) {
        int safeCurrent = Mth.clamp(current, 0, 100);
        int safeTarget = Mth.clamp(target, 0, 100);
        // A negative step counts as zero, and the result never overshoots the clamped target.
        int delta = Math.max(0, maxChange);
        if (safeCurrent < safeTarget) {
            return Math.min(safeTarget, safeCurrent + delta);
        }
        return Math.max(safeTarget, safeCurrent - delta);
    }

    public static Tier tier(int happiness) {
        int value = Mth.clamp(happiness, 0, 100);
        if (value < 25) {
            return Tier.MISERABLE;
        }
        if (value < 50) {
            return Tier.UNSETTLED;
        }
        if (value < 75) {
            return Tier.CONTENT;
        }
        return Tier.JOYFUL;
    }

    public static int lingeringFear(int intensity, long recordedAt, long now) {
        if (now < recordedAt || recordedAt < 0L) {
            return 0;
        }
        // Loses one point per 2400 elapsed units from at most 4: intensity 6 after 5000 units
        // gives 4-2=2.
        long faded = (now - recordedAt) / 2400L;
        return (int) Math.max(0L, Math.min(4, intensity) - faded);
    }

    public static List<String> reasons(Signals s) {
        List<Reason> concerns = new ArrayList<>();
        if (s.raidActive() || s.recentlyHurt()) {
            concerns.add(new Reason("frightened", (s.raidActive() ? 35 : 0) + (s.recentlyHurt() ? 25 : 0)));
        }
        if (!s.hasHome()) {
            concerns.add(new Reason("no_home", 30.0));
        }
        if (s.nearbyVillagers() > 12) {
            concerns.add(new Reason("crowded", Math.min(25.0, (s.nearbyVillagers() - 12) * 2.5)));
        }
        if (s.healthRatio() < 0.75) {
            // Weight is 15 times the missing health fraction, so a ratio of 0.5 gives 7.5.
            concerns.add(new Reason("injured", (1.0 - Math.max(0.0, s.healthRatio())) * 15.0));
        }
        if (s.nearbyVillagers() <= 0) {
            concerns.add(new Reason("lonely", 5.0));
        }
        // Positive reasons are only reported when nothing is wrong.
        if (concerns.isEmpty()) {
            if (s.hasHome()) {
                concerns.add(new Reason("sheltered", 20.0));
            }
            if (s.hasJobSite()) {
                concerns.add(new Reason("working", 10.0));
            }
            if (s.nearbyVillagers() > 0) {
                concerns.add(new Reason("companionship", Math.min(10, s.nearbyVillagers() * 2)));
            }
            if (s.hasMeetingPlace()) {
                concerns.add(new Reason("gathering", 8.0));
            }
            if (concerns.isEmpty()) {
                concerns.add(new Reason("secure", 1.0));
            }
        }
        Comparator<Reason> strongest = Comparator.comparingDouble(Reason::weight).reversed();
        // Sorting is stable, so equal weights keep insertion order; at most two ids are returned.
        return concerns.stream().sorted(strongest).limit(2L).map(Reason::id).toList();
    }
}
