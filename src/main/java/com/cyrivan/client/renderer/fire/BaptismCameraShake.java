/*
 * Pure curve math for an impact camera shake. amplitude turns age, squared distance and strength
 * into a roll size. It is zero outside a 30-block range and outside the 16 ticks that follow tick
 * 6. roll then turns that size into an oscillating angle.
 */
package com.cyrivan.client.renderer.fire;

/** Pure camera-impulse curve for the Baptism of Fire's 30-block impact. */
public final class BaptismCameraShake {
	public static final double RANGE = 30D;
	public static final double IMPACT_TICK = 6D;
	public static final double DURATION = 16D;
	public static final double MAX_ROLL = 2.5D;

	private BaptismCameraShake() {}

	public static double amplitude(double age, double distanceSquared, double strength) {
		if (!Double.isFinite(age) || !Double.isFinite(distanceSquared)
				|| !Double.isFinite(strength) || distanceSquared < 0D
				|| distanceSquared >= RANGE * RANGE || strength <= 0D) return 0D;
		double elapsed = age - IMPACT_TICK;
		if (elapsed <= 0D || elapsed >= DURATION) return 0D;
		double proximity = 1D - Math.sqrt(distanceSquared) / RANGE;
		double fade = 1D - elapsed / DURATION;
		// Example: distanceSquared 225 gives proximity 0.5; age 10 gives elapsed 4, a ramp of 1
		// and fade 0.75; strength 1 gives 2.5*0.5*0.5625 = 0.703125.
		return MAX_ROLL * proximity * Math.min(1D, elapsed) * fade * fade
				* Math.min(1D, strength);
	}

	public static float roll(double age, double amplitude) {
		if (!Double.isFinite(age) || !Double.isFinite(amplitude)) return 0F;
		double elapsed = age - IMPACT_TICK;
		// The two sine weights sum to 1, so the roll never exceeds the clamped amplitude, which is
		// at most MAX_ROLL.
		return (float) (Math.min(MAX_ROLL, Math.max(0D, amplitude)) * (
				Math.sin(elapsed * 2.2D) * .75D
						+ Math.sin(elapsed * 3.7D) * .25D));
	}
}
