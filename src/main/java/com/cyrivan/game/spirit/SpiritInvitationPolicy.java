/*
 * Holds the rules for spirit invitations: whether one happens, which faith arrives, and whether a
 * distance is within reach. chance gives a probability that grows with presence and failed nights.
 * choose picks a GodType by a roulette walk over presence strengths, and withinReach tests a
 * squared distance against a roam radius.
 */
package com.cyrivan.game.spirit;

import com.cyrivan.game.alignment.GodType;

/** Presence-weighted rolls for spirit invitations. */
public final class SpiritInvitationPolicy {
    public static final int GUARANTEED_AFTER_FAILURES = 5;
    /**
     * This is 2400 ticks, two minutes at Minecraft's 20 ticks per second.
     */
    public static final int VISIT_TICKS = 20 * 120;
    public static final int CLIENT_LEASE_TICKS = 60;
    public static final double ROAM_RADIUS = 24.0;
    private SpiritInvitationPolicy() {}

    /** Invitation probability, rising with presence and failed nights and guaranteed after enough failures. */
    public static double chance(double presence, int failedNights) {
        if (!Double.isFinite(presence) || presence < 0.35) return 0.0;
        if (failedNights >= GUARANTEED_AFTER_FAILURES) return 1.0;
        // Presence 0.5 with 2 failures gives 0.12 + 0.09 + 0.28 = 0.49; presence 1 with 4 failures
        // gives 0.86, which is capped to 0.85.
        return Math.min(0.85, 0.12 + Math.min(1.0, presence) * 0.18 + Math.max(0, failedNights) * 0.14);
    }

    /** Chooses a faith weighted by its presence strength. */
    public static GodType choose(SpiritPresence presence, double unitInterval) {
        double total = presence.total();
        if (total < 0.35 || !Double.isFinite(unitInterval) || unitInterval < 0 || unitInterval >= 1) return null;
        // With strengths 0.2 and 0.6, a total of 0.8 and unitInterval 0.5, the cursor starts at
        // 0.4, stays at 0.2 after the first type and drops below zero on the second, which is
        // returned.
        double cursor = unitInterval * total;
        GodType last = null;
        for (GodType type : GodType.values()) {
            double value = presence.strength(type);
            if (value <= 0.0) continue;
            last = type;
            cursor -= value;
            if (cursor < 0.0) return type;
        }
        // This falls back to the last positive type if the cursor never drops below zero, and
        // returns null if no type has positive strength.
        return last;
    }

    public static boolean withinReach(double distanceSquared) {
        return withinReach(distanceSquared, ROAM_RADIUS);
    }

    public static boolean withinReach(double distanceSquared, double roamRadius) {
        // A radius outside [24, 104] or one that is not finite rejects every distance rather than
        // being clamped; the default 24 accepts squared distances up to 576.
        return Double.isFinite(roamRadius) && roamRadius >= ROAM_RADIUS && roamRadius <= 104.0
            && Double.isFinite(distanceSquared) && distanceSquared >= 0.0
            && distanceSquared <= roamRadius * roamRadius;
    }
}
