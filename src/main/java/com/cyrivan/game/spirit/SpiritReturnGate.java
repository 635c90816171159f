/*
 * Models an upright elliptical gate set 1.12 above a body position and facing along the given yaw.
 * Callers pass eye positions to observe, which arms the gate once the eye has been more than 2
 * blocks from its centre. Until then crosses and immersion report nothing. crosses finds where a
 * movement segment meets the gate plane and tests that point against a slightly shrunk ellipse,
 * and point traces a wobbly outline around the same centre.
 */
package com.cyrivan.game.spirit;

import net.minecraft.world.phys.Vec3;

/** Elliptical gate in front of the body; crossing its plane inside the ellipse after departing counts as a return. */
public final class SpiritReturnGate {
	public static final double WIDTH = 0.58;
	public static final double HEIGHT = 0.95;
	private final Vec3 center;
	private final Vec3 normal;
	private final Vec3 right;
	private boolean departed;

	public SpiritReturnGate(Vec3 body, float yaw) {
		center = body.add(0, 1.12D, 0);
		double angle = Math.toRadians(yaw);
		// Horizontal unit vector along the yaw that the gate faces; depth is measured along it.
		normal = new Vec3(-Math.sin(angle), 0, Math.cos(angle));
		// Horizontal unit vector perpendicular to normal, used as the ellipse's width axis.
		right = new Vec3(Math.cos(angle), 0, Math.sin(angle));
	}
	public Vec3 center() { return center; }
	public Vec3 point(double angle, double depthScale) {
		double irregular = 1D + 0.035D * Math.sin(angle * 3D + 0.7D)
				+ 0.015D * Math.sin(angle * 7D);
		return center.add(right.scale(Math.cos(angle) * WIDTH * depthScale * irregular))
				.add(0, Math.sin(angle) * HEIGHT * depthScale * irregular, 0);
	}
	public void observe(Vec3 eye) {
		// Squared distance above 4 means more than 2 blocks away; nothing resets departed once
		// set.
		if (eye.distanceToSqr(center) > 4D) departed = true;
	}
	public boolean departed() { return departed; }
	private double depth(Vec3 point) { return point.subtract(center).dot(normal); }
	private boolean inside(Vec3 point) {
		Vec3 relative = point.subtract(center);
		// Uses 90% of each radius, so the test stays within the outline from point, whose wobble
		// is at most about ±5%; depth is ignored here.
		return Math.pow(relative.dot(right) / (WIDTH * 0.90D), 2D)
				+ Math.pow(relative.y / (HEIGHT * 0.90D), 2D) < 1D;
	}
	public boolean crosses(Vec3 before, Vec3 after) {
		if (!departed) return false;
		double oldDepth = depth(before), newDepth = depth(after);
		if (!Double.isFinite(oldDepth) || !Double.isFinite(newDepth)
				|| Math.abs(oldDepth - newDepth) < 1.0E-8D
				|| oldDepth * newDepth > 0D) return false;
		// Fraction where depth reaches zero, e.g. old 0.3 and new -0.1 give 0.3 / 0.4 = 0.75 along
		// the segment.
		return inside(before.lerp(after, oldDepth / (oldDepth - newDepth)));
	}
	public float immersion(Vec3 eye) {
		if (!departed || !inside(eye)) return 0F;
		// Full immersion within 0.10 of the plane, none from 0.40 on, e.g. depth 0.25 gives (0.40
		// - 0.25) / 0.30 = 0.5.
		return (float) Math.clamp((0.40D - Math.abs(depth(eye))) / 0.30D, 0D, 1D);
	}
}
