package com.cyrivan.game.spirit;

/** Pure limits and colour transforms for soul-only world sight. */
public final class SpiritSoulPolicy {
	public static final int MAX_SOULS = 32, SYNC_INTERVAL = 10;
	public static final int LEASE_TICKS = 40;
	public static final int HEARTBEAT_TICKS = 20;
	public static final double VIEW_RANGE = 16D, INFLUENCE_RADIUS = 3.5D, MAX_TINT = 0.35D;

	private SpiritSoulPolicy() {
	}

	/** Smoothstep visibility that grows as the eye moves away from the body. */
	public static double selfVisibility(double distanceSqFromBody) {
		// Zero within 0.5 blocks (0.25 squared) and full from 2 blocks; at 1.25 blocks the factor
		// is 0.5, giving 0.5.
		if (!Double.isFinite(distanceSqFromBody) || distanceSqFromBody <= 0.25D) return 0D;
		double factor = Math.min(1D, (Math.sqrt(distanceSqFromBody) - 0.5D) / 1.5D);
		return factor * factor * (3D - 2D * factor);
	}

	/** Quadratic falloff of tint strength inside the influence radius. */
	public static double influence(double distanceSq) {
		double radiusSq = INFLUENCE_RADIUS * INFLUENCE_RADIUS;
		if (!Double.isFinite(distanceSq) || distanceSq < 0D || distanceSq >= radiusSq) return 0D;
		// At half the radius (1.75), the factor is 0.75 and the tint is 0.35 × 0.5625 ≈ 0.197.
		double factor = 1D - distanceSq / radiusSq;
		return MAX_TINT * factor * factor;
	}

	/** Blending against normalized weight keeps the result bounded and deterministic. */
	public static int tint(int color, double red, double green, double blue, double weight) {
		if (!Double.isFinite(weight) || weight <= 0D) return color;
		// The colour arguments are weight-scaled sums, so dividing by weight yields the target
		// colour. The mix is capped at MAX_TINT, and only the low 24 bits come back.
		double mix = Math.min(MAX_TINT, weight);
		int r = channel(color >> 16, red / weight, mix);
		int g = channel(color >> 8, green / weight, mix);
		int b = channel(color, blue / weight, mix);
		return r << 16 | g << 8 | b;
	}

	private static int channel(int current, double target, double mix) {
		return (int)Math.max(0D, Math.min(255D, (current & 255) * (1D - mix) + target * mix));
	}
}
