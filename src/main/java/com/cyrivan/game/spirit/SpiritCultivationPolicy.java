package com.cyrivan.game.spirit;

import com.cyrivan.data.DivineRole;
import com.cyrivan.game.ability.GodAbility;
import com.cyrivan.game.alignment.GodType;

/// Derives cultivation level, range and unlocks from a faith and its cultivation points.
public final class SpiritCultivationPolicy {
    public static final int MAX_LEVEL = 20;
    public static final int MAX_POINTS = 12_000;
    public static final double MIN_PRESENCE = 0.2;
    public static final double STRONG_PRESENCE = 0.75;

    /// An immutable snapshot; points are clamped and cleared when there is no faith.
    public record State(GodType faith, int points) {
        public State {
            points = Math.clamp(points, 0, MAX_POINTS);
            if (faith == null) points = 0;
        }

        public int level() {
            // Level is floor(sqrt(points / 30)), so 270 points gives level 3, and 12000 points
            // reaches level 20 exactly.
            return Math.min(MAX_LEVEL, (int) Math.sqrt(points / 30.0));
        }

        public double range() {
            return 24.0 + level() * 4.0;
        }

        public double progress() {
            int level = level();
            // Level L spans 30L² to 30(L+1)² points, a width of 30(2L+1); 300 points at level 3
            // gives (300 - 270) / 210 ≈ 0.14.
            return level == MAX_LEVEL ? 1.0 : (points - 30.0 * level * level) / (30.0 * (2 * level + 1));
        }
    }

    /// The next follower ability to unlock, the level it needs, and the progress towards it.
    public record Unlock(GodAbility ability, int level, double progress) {}

    private SpiritCultivationPolicy() {}

    /// Returns null without a faith or once no follower unlock remains above the current level.
    public static Unlock nextUnlock(GodType faith, State state) {
        if (faith == null) return null;
        // Points held for a different faith count as zero towards this faith's unlocks.
        int points = state.faith() == faith ? state.points() : 0;
        int level = state.faith() == faith ? state.level() : 0;
        int previous = 0;
        int next = MAX_LEVEL + 1;
        GodAbility upcoming = null;
        for (var ability : GodAbility.forAlignment(faith, DivineRole.FOLLOWER)) {
            int required = requiredLevel(faith, ability);
            // previous ends as the highest unlock level already reached, and next as the lowest
            // one still ahead.
            if (required <= level) {
                previous = Math.max(previous, required);
            } else if (required < next) {
                next = required;
                upcoming = ability;
            }
        }
        if (upcoming == null) return null;
        int start = SoulSpacePolicy.threshold(previous);
        return new Unlock(upcoming, next, (double) (points - start) / (SoulSpacePolicy.threshold(next) - start));
    }

    /// Adds a plant-faith tending award of 1 to 36 points; anything else leaves the state unchanged.
    public static State finishFloraTending(State state, int award) {
        if (state.faith() != GodType.PLANT || award <= 0 || award > 36) return state;
        return new State(state.faith(), Math.min(MAX_POINTS, state.points() + award));
    }

    /// The points needed to reach the highest follower unlock level of a faith.
    public static int legacyFollowerPoints(GodType faith) {
        int level = 0;
        for (var ability : GodAbility.forAlignment(faith, DivineRole.FOLLOWER)) {
            level = Math.max(level, requiredLevel(faith, ability));
        }
        // 30 * level² is the fewest points whose level() equals that level; level 9 needs 2430.
        return Math.min(MAX_POINTS, 30 * level * level);
    }

    /// Advances the matching faith, otherwise first weakens a different foundation.
    public static State advance(State state, GodType alignment, GodType energy, int amount) {
        if (energy == null || amount <= 0) return state;
        var current = state.faith() == null ? alignment : state.faith();
        // Without a conflicting foundation, or once it is empty, the energy becomes the faith and
        // gains at most 4 points per call.
        if (current == null || current == energy || state.points() <= 0) {
            return new State(energy, Math.min(MAX_POINTS, state.points() + Math.min(amount, 4)));
        }
        // A different faith loses at most 4 points but is kept even at zero; the next call then
        // switches to the energy.
        return new State(current, Math.max(0, state.points() - Math.min(amount, 4)));
    }

    /// Minion helpers need level zero, as do abilities outside the faith's follower list.
    public static int requiredLevel(GodType faith, GodAbility ability) {
        String id = ability.id();
        if (id.equals("heart_core") || id.equals("store_minions")
                || id.equals("recall_minions") || id.equals("release_minion")) return 0;
        // These abilities share the unlock level of their base ability.
        if (id.equals("shulker_bullet")) return requiredLevel(faith, GodAbility.VOID_ANCHOR);
        if (id.equals("wind_carry")) return requiredLevel(faith, GodAbility.WIND_BLAST);
        int index = 0;
        // Unlocks are two levels apart in follower list order, skipping the minion helpers.
        for (var candidate : GodAbility.forAlignment(faith, DivineRole.FOLLOWER)) {
            // The first counted ability needs level 1, the second 3, the third 5.
            if (candidate == ability) return 1 + index * 2;
            if (!candidate.id().equals("heart_core") && !candidate.id().equals("store_minions")
                    && !candidate.id().equals("recall_minions") && !candidate.id().equals("release_minion")) index++;
        }
        // Abilities missing from the faith's follower list need level zero.
        return 0;
    }
}
