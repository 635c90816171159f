/*
 * Holds the numeric rules DeathTerritoryLogic applies: recovery delay, heal size, scan limits and
 * pursuit range.
 */
package com.cyrivan.game.undeath;

/** Pure Death ground-support rules shared by recovery and consecrated military. */
public final class DeathTerritoryPolicy {
	public static final int RECOVERY_DELAY = 200;
	public static final int RECOVERY_INTERVAL = 40;
	public static final int MAX_CANDIDATES = 64;
	public static final int SEARCH_RADIUS = 32;
	public static final int PURSUIT_BUFFER = 6;

	private DeathTerritoryPolicy() {
	}

	public static boolean canRecover(long now, long lastCombat, boolean hasTarget) {
		// A negative lastCombat means never fought. A clock earlier than lastCombat blocks
		// recovery.
		return !hasTarget && (lastCombat < 0L || (now >= lastCombat
				&& now - lastCombat >= RECOVERY_DELAY));
	}

	public static float recoveryHealth(float max, int level) {
		if (!Float.isFinite(max) || max <= 0.0f)
			return 0.0f;
		// Each 5 altar levels adds a tier, capped at 4. Level 21 gives 1 + max × 0.02, never above
		// 6.
		int tier = Math.clamp((level - 1) / 5, 0, 4);
		return (float) Math.min(6.0, 1.0 + max * (0.01 + tier * 0.0025));
	}

	public static boolean withinPursuit(int radius, double horizontalDistanceSq, double deltaY) {
		// Radius 10 allows 16 blocks horizontally.
		double maxDistance = Math.max(0, radius) + (double) PURSUIT_BUFFER;
		return horizontalDistanceSq <= maxDistance * maxDistance && Math.abs(deltaY) <= 24.0;
	}
}
