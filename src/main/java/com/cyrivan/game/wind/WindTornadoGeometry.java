/*
 * Sizes a tornado shape around an entity: a clamped height from its bounding height, and a radius
 * that widens from base to top.
 */
package com.cyrivan.game.wind;

public final class WindTornadoGeometry {
	public static final int MAX_VISIBLE = 16, UPDATE_INTERVAL = 10, LEASE_TICKS = 24;
	public static final int RIBBON_SEGMENTS = 48, SHELL_LEVELS = 8, SHELL_SIDES = 16;

	private WindTornadoGeometry() {}

	public static double height(double boundingHeight) {
		// Example: a bounding height of 1.8 gives 3.52, inside the 2.8 to 6.0 range.
		return Math.clamp(boundingHeight * 1.4D + 1.0D, 2.8D, 6.0D);
	}

	public static double radius(double heightFraction, double boundingWidth) {
		double safeFraction = Math.clamp(heightFraction, 0.0D, 1.0D);
		double safeWidth = Math.clamp(boundingWidth, 0.60D, 2.00D);
		// With width 1, a fraction of 0 gives 0.18 and a fraction of 1 gives 1.48; the 0.8
		// exponent makes the radius widen fastest near the base.
		return (0.18D + 1.30D * Math.pow(safeFraction, 0.80D)) * safeWidth;
	}
}
