/*
 * Holds the fixed tuning numbers and pure calculations behind the flora wisp. These cover the
 * search order of water columns, appearance chance and omen stages, appearance gating, drift
 * smoothing, contemplation checks and sparkle scaling. Nothing here touches the world, so results
 * depend only on the arguments.
 */
package com.cyrivan.game.spirit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Pure tuning rules for the flora spirit-guide wisp.
 *
 * <p>Attention comes from care such as planting, and an appearance requires
 * a neutral morality score.</p>
 */
public final class FloraWispPolicy {
	public static final int SEARCH_RADIUS = 20;
	public static final int SEARCH_COLUMNS_PER_TICK = 24;
	public static final int ATTENTION_REQUIRED = 4;
	public static final int ATTENTION_MAX = 12;
	public static final int RETRY_TICKS = 600;
	public static final int ENCOUNTER_COOLDOWN = 12_000;
	public static final int LIFETIME = 2_400;
	public static final int DIVE_TICKS = 20;
	public static final int INVITATION_TICKS = 2_400;
	public static final int CONTEMPLATE_TICKS = 60;
	public static final double DRIFT_SPEED = 0.11;
	public static final double DRIFT_RESPONSE = 0.18;
	public static final double ROUTE_CLEARANCE = 0.12;
	public static final int MAX_SPARKLING_WISPS = 8;
	public static final int SPARKLE_INTERVAL = 6;
	public static final int SPARKLE_LIFETIME = 24;
	public static final int BLINK_SPARKLES = 4;
	public static final int WATER_SPARKLES = 10;

	public record Offset(int x, int z) {
	}

	private static final List<Offset> SEARCH = makeOffsets();

	private FloraWispPolicy() {
	}

	/**
	 * Collects every column within radius 20 and sorts them by squared distance, so the nearest
	 * water is tried first. The list is immutable and shared by all searches.
	 */
	private static List<Offset> makeOffsets() {
		ArrayList<Offset> offsets = new ArrayList<>();
		for (int x = -SEARCH_RADIUS; x <= SEARCH_RADIUS; x++) {
			for (int z = -SEARCH_RADIUS; z <= SEARCH_RADIUS; z++) {
				if (x * x + z * z <= SEARCH_RADIUS * SEARCH_RADIUS) {
					offsets.add(new Offset(x, z));
				}
			}
		}
		offsets.sort(Comparator.comparingInt(p -> p.x() * p.x() + p.z() * p.z()));
		return List.copyOf(offsets);
	}

	public static List<Offset> searchOffsets() {
		return SEARCH;
	}

	/**
	 * Attention 4 gives 0.12 + 0.08 = 0.20 and attention 12 gives 0.36. Below 4 the chance is
	 * zero.
	 */
	public static double chance(int attention) {
		if (attention < ATTENTION_REQUIRED) return 0.0;
		return Math.min(0.45, 0.12 + Math.clamp(attention, 0, ATTENTION_MAX) * 0.02);
	}

	public static int careOmenStage(int attention) {
		// Attention 0–1 gives no omen, 2–3 gives stage 1, and 4 or more gives stage 2.
		return attention >= 4 ? 2 : attention >= 2 ? 1 : 0;
	}

	public static boolean canAppear(boolean unaffiliated, int morality, long now, long nextAttempt) {
		// Morality must lie within -100 to 100 inclusive, and the cooldown must have passed.
		return unaffiliated && morality >= -100 && morality <= 100 && now >= nextAttempt;
	}

	/** Exponential smoothing that still has a finite speed limit in extreme leads. */
	public static Vec3 driftVelocity(Vec3 current, Vec3 delta) {
		// Non-finite inputs give zero velocity instead of spreading NaN into movement.
		if (!Double.isFinite(delta.lengthSqr()) || !Double.isFinite(current.lengthSqr())) return Vec3.ZERO;
		double distance = delta.length();
		// Target speed is 0.2 times the distance, capped at 0.11. At distance 0.3 that is 0.06,
		// and at 5 it is 0.11. The result keeps 82% of the current velocity.
		Vec3 desired = distance < 1.0e-6 ? Vec3.ZERO
				: delta.scale(Math.min(DRIFT_SPEED, distance * 0.20) / distance);
		return current.scale(1.0 - DRIFT_RESPONSE).add(desired.scale(DRIFT_RESPONSE));
	}

	public static boolean canContemplate(boolean crouching, boolean grounded, boolean dry,
										 double distanceSqr, double gazeDot, double movementSqr) {
		// Requires being within 5 blocks, a gaze dot of at least 0.97 with slack above 1 for
		// rounding, and under 0.05 blocks of movement.
		return crouching && grounded && dry
				&& Double.isFinite(distanceSqr) && distanceSqr >= 0.0 && distanceSqr <= 25.0
				&& Double.isFinite(gazeDot) && gazeDot >= 0.97 && gazeDot <= 1.000001
				&& Double.isFinite(movementSqr) && movementSqr >= 0.0 && movementSqr <= 0.0025;
	}

	/** Scales sparkle counts down for the reduced and minimal particle settings. */
	public static int sparkleCount(int normal, boolean reduced, boolean minimal) {
		if (normal <= 0) return 0;
		if (minimal) return Math.min(2, normal);
		// For 10 sparkles: minimal gives 2, reduced gives 5 and normal gives 10. Reduced never
		// drops below 1.
		return reduced ? Math.max(1, normal / 2) : normal;
	}
}
