/*
 * Holds fixed spacing thresholds for fungal growth: a count of 4 or more allows consolidation (3
 * does not), the cluster radius is 4 for large growth and 2 otherwise, and the suppression radius
 * is 6 for elders and 1 otherwise.
 */
package com.cyrivan.game.fungal;

public final class FungalGrowthSpacingPolicy {
    private FungalGrowthSpacingPolicy() {}

    public static boolean canConsolidate(int count) {
        return count >= 4;
    }

    public static int clusterRadius(boolean large) {
        return large ? 4 : 2;
    }

    public static int suppressionRadius(boolean elder) {
        return elder ? 6 : 1;
    }
}
