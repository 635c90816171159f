/*
 * Turns a threat score into a rank of 1 to 4, and rank into a responder count and pursuit radius.
 * Memory holds one score in [1, 100] that rises with hostile actions and decays after quiet
 * periods. All times are game ticks.
 */
package com.cyrivan.game.world;

/**
 * Scoring for Flora defence. Scores are attached to the defended node and
 * target, not to a single bloomling.
 */
final class FloraThreatPolicy {
    static final int SCAN_TICKS = 20;
    static final int MAX_CANDIDATES = 24;
    static final int MAX_MEMORIES = 2048;
    /**
     * Ticks without an action before decay starts.
     */
    static final int QUIET_TICKS = 400;
    /**
     * Ticks unseen before a memory expires.
     */
    static final int EXPIRE_TICKS = 2400;

    private FloraThreatPolicy() {}

    /**
     * Example: 30 gives rank 3, while 9.9 gives rank 1.
     */
    static int rank(double score) {
        return score >= 60.0D ? 4 : score >= 30.0D ? 3 : score >= 10.0D ? 2 : 1;
    }

    static int responders(double score) {
        return switch (rank(score)) {
            case 4 -> 6;
            case 3 -> 4;
            case 2 -> 2;
            default -> 1;
        };
    }

    static int radius(double score) {
        return switch (rank(score)) {
            case 4 -> 36;
            case 3 -> 28;
            case 2 -> 20;
            default -> 12;
        };
    }

    /** Compact decaying score that never grows without bound. */
    static final class Memory {
        private double score = 1.0D;
        private long lastSeen;
        private long lastAction;
        private long decayAt;
        private long damageWindow;
        private double damageCredit;
        private long breakAt;
        private long survivalAt;
        private long intrusionAt;
        private boolean inside = true;

        Memory(long now) {
            this.lastAction = now;
            this.lastSeen = now;
            this.decayAt = now + QUIET_TICKS;
            this.survivalAt = now + 100L;
            this.intrusionAt = now + 200L;
        }

        /**
         * Mutates state: after decayAt, each 100-tick step costs 2 points, at most 50 steps, with
         * a floor of 1. Example: score 20, decayAt 1000, now 1250 gives 3 steps, score 14 and
         * decayAt 1300.
         */
        double score(long now) {
            if (now >= decayAt) {
                long steps = 1L + (now - decayAt) / 100L;
                score = Math.max(1.0D, score - Math.min(50L, steps) * 2.0D);
                decayAt += steps * 100L;
            }
            return score;
        }

        boolean expired(long now) {
            // A clock that has gone backwards also counts as expired.
            return now < lastSeen || now - lastSeen > EXPIRE_TICKS;
        }

        void observe(long now, boolean isInside, boolean engaged) {
            score(now);
            // +3 on entering or reappearing after 100 unseen ticks, at most every 200 ticks.
            if (isInside && (!inside || now - lastSeen >= 100L) && now >= intrusionAt) {
                add(now, 3.0D);
                intrusionAt = now + 200L;
            }
            lastSeen = now;
            inside = isInside;
            // +1 per 100 ticks while inside and engaged.
            if (isInside && engaged && now >= survivalAt) {
                add(now, 1.0D);
                survivalAt = now + 100L;
            }
        }

        void damage(long now, double amount) {
            if (!Double.isFinite(amount) || amount <= 0.0D) return;
            if (now >= damageWindow) {
                damageWindow = now + 20L;
                damageCredit = 0.0D;
            }
            // Half the damage, at most 4 per hit and 8 per 20-tick window. Example: three
            // 10-damage hits give 4, 4, then 0.
            double credit = Math.min(8.0D - damageCredit, Math.min(4.0D, amount * 0.5D));
            if (credit > 0.0D) {
                damageCredit += credit;
                add(now, credit);
            }
        }

        void defenseBroken(long now) {
            if (now < breakAt) return;
            breakAt = now + 20L;
            add(now, 4.0D);
        }

        void guardianKilled(long now) { add(now, 20.0D); }

        /**
         * Caps the score at 100 and restarts the quiet period.
         */
        private void add(long now, double amount) {
            score(now);
            score = Math.min(100.0D, score + amount);
            lastAction = now;
            lastSeen = now;
            decayAt = lastAction + QUIET_TICKS;
        }
    }
}
