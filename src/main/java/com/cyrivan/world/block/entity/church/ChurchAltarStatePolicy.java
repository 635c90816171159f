/*
 * Pure static rules for church altar state, with no state of their own. Clamps that turn NaN,
 * infinite and negative inputs into safe numbers feed every other method. Break protection,
 * dismantle rights and a mining time that grows with stored faith are decided here. Experience
 * awards get a bonus while a god's level is below the highest it has reached, and the caller owns
 * that highest-level map, which these methods update, merge from a save and write back as a tag
 * keyed by god id.
 */
package com.cyrivan.world.block.entity.church;

import com.cyrivan.game.alignment.GodType;

import java.util.Map;
import java.util.function.IntUnaryOperator;

import net.minecraft.nbt.CompoundTag;

final class ChurchAltarStatePolicy {
	private ChurchAltarStatePolicy() {}

	/**
	 * Positive infinity, NaN and negatives all give 0.0, for example -3 gives 0.0.
	 */
	static double nonNegative(double amount) {
		return Double.isFinite(amount) && amount > 0.0 ? amount : 0.0;
	}

	/**
	 * Non-finite values or values below minimum return the minimum itself.
	 */
	static double atLeast(double value, double minimum) {
		return Double.isFinite(value) && value >= minimum ? value : minimum;
	}

	static double addNonNegative(double current, double gain) {
		double safeCurrent = nonNegative(current);
		double safeGain = nonNegative(gain);
		// The check runs before the addition, so the sum stops at Double.MAX_VALUE and never
		// becomes infinity.
		return safeGain > Double.MAX_VALUE - safeCurrent ? Double.MAX_VALUE : safeCurrent + safeGain;
	}

	static int addNonNegative(int current, int gain) {
		int safeCurrent = Math.max(0, current);
		int safeGain = Math.max(0, gain);
		// For example Integer.MAX_VALUE - 5 plus 10 gives Integer.MAX_VALUE instead of wrapping to
		// a negative.
		return safeGain > Integer.MAX_VALUE - safeCurrent ? Integer.MAX_VALUE : safeCurrent + safeGain;
	}

	/** A claimed altar is protected while it holds faith or is contested. */
	static boolean isBreakProtected(boolean claimed, double storedFaith, boolean contested) {
		return claimed && (nonNegative(storedFaith) > 0.0 || contested);
	}

	static boolean canDismantle(GodType allegiance, GodType playerFaith) {
		// A null allegiance never matches, even when playerFaith is also null.
		return allegiance != null && allegiance == playerFaith;
	}

	/** Grows with log2(1 + faith / 25): empty 1x, 25 faith 2x, capped at 10x. */
	static double miningTimeMultiplier(double storedFaith) {
		// Example: 75 faith gives 1 + log2(4) = 3x; the 10x cap is reached at 25 * 511 = 12775
		// faith.
		return Math.min(10.0, 1.0 + Math.log1p(nonNegative(storedFaith) / 25.0) / Math.log(2.0));
	}

	/** Adds a tenth per level below the former highest level, up to 4x in total. */
	static double recoveryExperienceMultiplier(int currentLevel, int formerHighestLevel) {
		// Example: level 5 with a former 30 gives a debt of 25, so 2.5x; a debt of 30 or more
		// stays at 4x.
		int debt = Math.max(0, formerHighestLevel - Math.max(0, currentLevel));
		return 1.0 + Math.min(3.0, debt / 10.0);
	}

	record LevelProgress(int level, double points) {}

	/** Awards experience level by level, applying the recovery multiplier of each level reached. */
	static LevelProgress awardExperience(int level, double points, double delegatedPoints,
			int formerHighestLevel, IntUnaryOperator xpToNext) {
		int safeLevel = Math.max(0, level);
		double remaining = nonNegative(points);
		double incoming = nonNegative(delegatedPoints);
		// Each pass tries to complete one level; at most 100 levels are gained per call.
		for (int iterations = 0; incoming > 0.0 && iterations < 100; iterations++) {
			int cost = xpToNext.applyAsInt(safeLevel);
			// Zero when the stored points already cover the cost, so that level-up uses no
			// delegated points.
			double needed = Math.max(0.0, cost - remaining);
			double multiplier = recoveryExperienceMultiplier(safeLevel, formerHighestLevel);
			// Each delegated point is worth multiplier points. Example: cost 100, remaining 50 at
			// 2.5x needs 20 delegated; with 30 incoming, 10 is left for level 6, where the
			// multiplier drops to 3.4x.
			double delegatedToLevel = needed / multiplier;
			if (incoming < delegatedToLevel) {
				remaining = addNonNegative(remaining, incoming * multiplier);
				incoming = 0.0;
				break;
			}
			incoming -= delegatedToLevel;
			// The delegated points fill exactly the gap, so only any surplus the stored points had
			// over the cost carries over.
			remaining = Math.max(0.0, remaining - cost);
			safeLevel = addNonNegative(safeLevel, 1);
		}
		// Reached only when the 100-level cap ends the loop; the leftover is added at the current
		// multiplier with no further level-ups.
		if (incoming > 0.0) {
			remaining = addNonNegative(remaining,
					incoming * recoveryExperienceMultiplier(safeLevel, formerHighestLevel));
		}
		return new LevelProgress(safeLevel, remaining);
	}

	static CompoundTag writeHighestLevels(Map<GodType, Integer> levels) {
		CompoundTag result = new CompoundTag();
		for (Map.Entry<GodType, Integer> entry : levels.entrySet()) {
			// Levels of zero or below are left out of the tag.
			if (entry.getValue() > 0) result.putInt(entry.getKey().id(), entry.getValue());
		}
		return result;
	}

	static void rememberHighestLevel(Map<GodType, Integer> levels, GodType allegiance, int level) {
		if (allegiance != null && level > 0) levels.merge(allegiance, level, Math::max);
	}

	static void mergeHighestLevels(Map<GodType, Integer> levels, CompoundTag saved) {
		if (saved == null) return;
		for (GodType god : GodType.values()) {
			// A missing key reads as 0 and is skipped, and the max merge means a load never lowers
			// a level already held.
			int level = Math.max(0, saved.getInt(god.id()));
			if (level > 0) levels.merge(god, level, Math::max);
		}
	}
}
