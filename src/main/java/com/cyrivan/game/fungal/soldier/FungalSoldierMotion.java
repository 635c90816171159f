package com.cyrivan.game.fungal.soldier;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/** Derives gait phase and strength from sampled positions, ignoring samples where time runs backwards. */
public final class FungalSoldierMotion {
	private Vec3 lastPosition;
	private double lastAge = Double.NaN;
	private double phase;
	private double strength;

	public FungalSoldierMotion(double initialPhase) {
		this.phase = Double.isFinite(initialPhase) ? initialPhase : 0.0D;
	}

	/**
	 * Non-finite time or position drops the baseline and gait strength but keeps the phase.
	 */
	public Sample sample(double ageTicks, Vec3 position, Direction contactNormal, double scale, boolean movementAllowed) {
		if (!Double.isFinite(ageTicks) || !finite(position)) {
			lastAge = Double.NaN;
			lastPosition = null;
			strength = 0.0D;
			return new Sample(phase, strength);
		}
		double dt = ageTicks - lastAge;
		if (!movementAllowed) {
			// The phase is kept, but gait strength drops at once.
			strength = 0.0D;
		}
		// First sample, time running backwards, or a gap over 5 ticks re-bases without counting
		// motion.
		if (lastPosition == null || dt < 0.0D || dt > 5.0D || !Double.isFinite(dt)) {
			lastAge = ageTicks;
			lastPosition = position;
			strength = 0.0D;
			return new Sample(phase, strength);
		}
		// Only a repeated timestamp gets here; nothing is updated.
		if (dt <= 0.0D) {
			return new Sample(phase, strength);
		}

		Vec3 travel = position.subtract(lastPosition);
		lastAge = ageTicks;
		lastPosition = position;

		// A sudden large translation is treated as a correction rather than gait.
		if (travel.length() > Math.max(0.5D, dt * 1.5D)) {
			strength = 0.0D;
			return new Sample(phase, strength);
		}
		// Only movement along the contact surface counts toward gait.
		Vec3 normal = Vec3.atLowerCornerOf(contactNormal.getNormal());
		double parallel = travel.dot(normal);
		Vec3 lateral = travel.subtract(normal.scale(parallel));
		// Scale is floored at 0.25; non-finite counts as 1.
		double surfaceScale = Double.isFinite(scale) ? Math.max(0.25D, scale) : 1.0D;
		double speed = lateral.length() / dt / surfaceScale;
		// Speed is per tick per scale unit; strength is full at 0.065 and zero below 0.002.
		double target = movementAllowed && speed > 0.002D ? Math.min(1.0D, speed / 0.065D) : 0.0D;
		// Smoothing follows dt rather than sample count; one tick closes about 48% of the gap.
		strength += (target - strength) * (1.0D - Math.exp(-dt * 0.65D));
		if (movementAllowed && target > 0.0D) {
			// Phase advance is capped at 1.1 rad per tick.
			phase += Math.min(lateral.length() / surfaceScale * 10.0D, dt * 1.1D);
		}
		return new Sample(phase, strength);
	}

	private static boolean finite(Vec3 position) {
		return position != null && Double.isFinite(position.x) && Double.isFinite(position.y) && Double.isFinite(position.z);
	}

	public record Sample(double phase, double strength) {
	}
}
