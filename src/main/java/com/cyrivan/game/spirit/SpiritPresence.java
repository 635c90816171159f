/*
 * Sums spirit strength per faith at a point, capped at 1 each, and supplies the distance falloff
 * curves and a repeatable seed for scattered details.
 */
package com.cyrivan.game.spirit;

import com.cyrivan.game.alignment.GodType;

public final class SpiritPresence {
	/**
	 * Indexed by GodType ordinal.
	 */
	private final double[] strengths = new double[GodType.values().length];

	/**
	 * NaN, infinite, zero and negative strengths are ignored; 0.7 then 0.5 sums to the cap of 1.0.
	 */
	public void add(GodType faith, double strength) {
		if (Double.isFinite(strength) && strength > 0.0D) {
			strengths[faith.ordinal()] = Math.min(1.0D, strengths[faith.ordinal()] + strength);
		}
	}

	public double strength(GodType faith) {
		return strengths[faith.ordinal()];
	}

	public double total() {
		double total = 0.0D;
		for (double strength : strengths) {
			total += strength;
		}
		return total;
	}

	/**
	 * Example: distance 5, radius 10, 2 territories gives fade 0.5 and overlap 0.4, so 0.25 × 0.4
	 * = 0.1; overlap stops at 0.9 from 22 territories on.
	 */
	public static double churchInfluence(double distance, double radius, int territories) {
		if (!Double.isFinite(distance) || radius <= 0.0D || distance < 0.0D || distance >= radius) {
			return 0.0D;
		}
		double fade = 1.0D - distance / radius;
		double overlap = Math.min(0.9D, 0.35D + Math.max(0, territories) * 0.025D);
		return fade * fade * overlap;
	}

	public static double territoryEnergy(double distance, double radius, int territories) {
		if (!Double.isFinite(distance) || distance < 0.0D || radius <= 0.0D || distance > radius) {
			return 0.0D;
		}
		// Anywhere inside the radius, edge included, energy is at least 0.2, the same minimum
		// SpiritOrbField.choose accepts.
		return Math.max(0.2D, churchInfluence(distance, radius, territories));
	}

	/**
	 * The long constants widen each int before multiplying, and the same four inputs always give
	 * the same seed.
	 */
	public static long detailSeed(int event, int fragment, int variant, long time) {
		// Hash the coordinates together, then scramble the bits
		long seed = event * 73428767L ^ fragment * 912931L ^ variant * 43828949L
				^ time * 1099511628211L;
		seed = (seed ^ (seed >>> 30)) * -4658895280553007687L;
		return seed ^ (seed >>> 27);
	}
}
