package com.cyrivan.game.fungal;

/** Constants and rules for resisting or surrendering to the fungal infection. */
public final class FungalPlayerInfectionPolicy {
	public static final int HOLD_TICKS = 60;
	public static final int HEARTBEAT_LEASE = 15;
	public static final int COOLDOWN = 600;

	private FungalPlayerInfectionPolicy() {
	}

	/** Resistance lasts 100 ticks whether or not the host is colonized. */
	public static int resistanceDuration(boolean parasiteAlreadyInfected) {
		return 100;
	}

	public static int decay(int ticks) {
		// Clamps to COOLDOWN before counting down: decay(0) is 0 and decay(1000) is 599.
		return Math.max(0, Math.min(COOLDOWN, ticks) - 1);
	}

	public static boolean advances(int infectionAge, int resistanceTicks, int parasiteLevel) {
		// A mature infection always advances; otherwise only while no resistance is active.
		return FungalInfectionGrowthPolicy.mature(infectionAge) || resistanceTicks <= 0;
	}

	public static boolean canResist(boolean infected, boolean surrendered, int cooldown) {
		return infected && !surrendered && cooldown <= 0;
	}

	/** The infection age clamped to 0..6000. */
	public static int estimatedAge(int infectionAge, int resistanceTicks, long elapsedTicks) {
		return Math.clamp(infectionAge, 0, 6000);
	}

	/** Progress rises by one per tick up to HOLD_TICKS; losing eligibility or a recent heartbeat resets it to zero. */
	public static int holdProgress(int current, int ticksSincePress, boolean eligible) {
		// A fresh heartbeat is 0..15 ticks old. For example, current 59 goes to 60 and then stays
		// at 60.
		return !eligible || ticksSincePress < 0 || ticksSincePress > HEARTBEAT_LEASE
				? 0
				: Math.min(HOLD_TICKS, Math.max(0, current) + 1);
	}
}
