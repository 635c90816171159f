/*
 * Computes velocities for a wind lunge. launch builds the starting jump vector from a flattened
 * look direction. steer later bends the horizontal part of an in-flight velocity toward
 * camera-relative movement input and keeps the vertical part unchanged. The two methods share no
 * state, and steer only rotates or caps existing horizontal motion; it never adds speed.
 */
package com.cyrivan.game.wind;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

final class WindLungeMovementLogic {
	/**
	 * Threshold used both for squared horizontal lengths and for the input confidence value in
	 * steer.
	 */
	private static final double INPUT_EPSILON = 0.0001D;
	private WindLungeMovementLogic() {}

	static Vec3 launch(Vec3 look, Vec3 fallback, double angleDegrees, double launchSpeed) {
		Vec3 forward = new Vec3(look.x, 0.0D, look.z);
		// Fallback chain: a look straight up or down has no horizontal part, so the fallback
		// direction is tried next and then +Z, which keeps normalize from dividing by zero.
		if (forward.lengthSqr() < 1.0E-7D) {
			forward = new Vec3(fallback.x, 0.0D, fallback.z);
		}
		if (forward.lengthSqr() < 1.0E-7D) {
			forward = new Vec3(0.0D, 0.0D, 1.0D);
		}
		double radians = Math.toRadians(angleDegrees);
		// Example: 30 degrees at speed 1.0 gives 0.866 horizontal and 0.5 vertical.
		double horizontal = Math.cos(radians) * launchSpeed;
		double vertical = Math.sin(radians) * launchSpeed;
		return forward.normalize().scale(horizontal).add(0.0D, vertical, 0.0D);
	}

	static Vec3 steer(
			Vec3 current,
			Vec3 cameraForward,
			double forwardInput,
			double sidewaysInput,
			double maximumTurnRadians,
			double maximumHorizontalSpeed
	) {
		Vec3 existing = new Vec3(current.x, 0.0D, current.z);
		// With almost no horizontal motion there is no heading to rotate, so the velocity is
		// returned unchanged, including y.
		if (existing.lengthSqr() <= INPUT_EPSILON) {
			return current;
		}

		// A negative maximum becomes 0, and 0 turns the cap off rather than stopping the entity.
		double speedLimit = Math.max(0.0D, maximumHorizontalSpeed);
		if (speedLimit > 0.0D && existing.length() > speedLimit) {
			existing = existing.normalize().scale(speedLimit);
		}

		Vec3 forward = new Vec3(cameraForward.x, 0.0D, cameraForward.z);
		if (forward.lengthSqr() <= INPUT_EPSILON) {
			return new Vec3(existing.x, current.y, existing.z);
		}

		forward = forward.normalize();
		// Forward rotated 90 degrees in the XZ plane; forward (0,0,1) gives sideways (-1,0,0).
		Vec3 sideways = new Vec3(-forward.z, 0.0D, forward.x);
		double safeForwardInput = Mth.clamp(forwardInput, -1.0D, 1.0D);
		double safeSidewaysInput = Mth.clamp(sidewaysInput, -1.0D, 1.0D);
		Vec3 requestedDirection = forward.scale(safeForwardInput).add(sideways.scale(safeSidewaysInput));
		// Diagonal input has length about 1.41 and is capped to 1; half input of 0.5 halves the
		// allowed turn this tick.
		double confidence = Math.min(1.0D, requestedDirection.length());
		if (confidence <= INPUT_EPSILON || maximumTurnRadians <= 0.0D) {
			return new Vec3(existing.x, current.y, existing.z);
		}

		requestedDirection = requestedDirection.normalize();
		double currentAngle = Math.atan2(existing.z, existing.x);
		double requestedAngle = Math.atan2(requestedDirection.z, requestedDirection.x);
		// Wrapping keeps the turn on the short side: a current heading of 170 degrees and a
		// requested heading of -170 degrees give a delta of 20 degrees, not -340.
		double deltaDegrees = Mth.wrapDegrees(Math.toDegrees(requestedAngle - currentAngle));
		double appliedTurn = Mth.clamp(
				Math.toRadians(deltaDegrees),
				-maximumTurnRadians * confidence,
				maximumTurnRadians * confidence
		);
		double nextAngle = currentAngle + appliedTurn;
		// Only the heading changes; the possibly capped horizontal speed is kept.
		double horizontalSpeed = existing.length();
		return new Vec3(
				Math.cos(nextAngle) * horizontalSpeed,
				current.y,
				Math.sin(nextAngle) * horizontalSpeed
		);
	}
}
