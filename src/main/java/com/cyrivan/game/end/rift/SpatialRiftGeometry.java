/*
 * Geometry and timing rules for spatial rift openings and the passage halls behind them. Basis
 * vectors derived from a facing feed bounds, entryBounds and touchesEntrance. laneX and hallBounds
 * give each of the eight journey slots its own lane. The rest are small pure rules for load
 * timeouts, choosing which hall end to load, easing the hall length and exit yaw.
 */
package com.cyrivan.game.end.rift;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SpatialRiftGeometry {
	public static final double WIDTH = 3.0D;
	public static final double HEIGHT = 4.5D;
	public static final int MAX_JOURNEYS = 8;
	public static final int LOAD_TIMEOUT = 30 * 20;
	public static final double HALL_ENTRY = 3.0D;
	public static final double HALL_EXIT = 12.0D;
	public static final double HALL_VISUAL_HEIGHT = 6.0D;
	public static final double HALL_VISUAL_HALF_WIDTH = 3.55D;
	public static final double ENDPOINT_SWITCH_BUFFER = 1.0D;
	public static final int ENDPOINT_SWITCH_DELAY = 40;

	private SpatialRiftGeometry() {}

	public static Vec3 normal(Direction direction) { return Vec3.atLowerCornerOf(direction.getNormal()); }

	/**
	 * A vertical facing cannot use +Y as up, so +Z is used.
	 */
	public static Vec3 up(Direction direction) {
		return direction.getAxis() == Direction.Axis.Y ? new Vec3(0D, 0D, 1D) : new Vec3(0D, 1D, 0D);
	}

	/**
	 * For NORTH, up (0,1,0) crossed with normal (0,0,-1) gives right (-1,0,0).
	 */
	public static Vec3 right(Direction direction) { return up(direction).cross(normal(direction)); }

	public static AABB bounds(Vec3 center, Direction direction) {
		// Half extents sum the absolute components of the scaled axes; for NORTH that is 1.5, 2.25
		// and 0.4, a 3 by 4.5 by 0.8 box.
		Vec3 r = right(direction).scale(WIDTH / 2D), u = up(direction).scale(HEIGHT / 2D), n = normal(direction).scale(0.4D);
		Vec3 extents = new Vec3(Math.abs(r.x) + Math.abs(u.x) + Math.abs(n.x), Math.abs(r.y) + Math.abs(u.y) + Math.abs(n.y),
				Math.abs(r.z) + Math.abs(u.z) + Math.abs(n.z));
		return new AABB(center.subtract(extents), center.add(extents));
	}

	public static boolean fits(double width, double height) {
		// With the 0.2 margin, a body up to 2.8 wide and 4.3 tall fits.
		return width > 0D && height > 0D && width <= WIDTH - 0.2D && height <= HEIGHT - 0.2D;
	}

	public static AABB entryBounds(Vec3 center, Direction direction) {
		AABB opening = bounds(center, direction);
		// Vertical openings reach a further 0.6 along their normal.
		return direction.getAxis() == Direction.Axis.Y ? opening.expandTowards(normal(direction).scale(0.6D)) : opening;
	}

	/**
	 * Horizontal openings only need an overlap with the entry bounds. Vertical openings also require
	 * the body's near face to lie within a short distance of the opening plane on its open side.
	 */
	public static boolean touchesEntrance(Vec3 center, Direction direction, AABB body) {
		if (!entryBounds(center, direction).intersects(body)) return false;
		if (direction == Direction.UP) return body.minY >= center.y - 0.2D && body.minY <= center.y + 1.0D;
		if (direction == Direction.DOWN) return body.maxY <= center.y + 0.2D && body.maxY >= center.y - 1.0D;
		return true;
	}

	public static int laneX(int slot) {
		if (slot < 0 || slot >= MAX_JOURNEYS) throw new IllegalArgumentException("Invalid passage slot");
		// Lanes sit 32 blocks apart, so slot 7 starts at x 224.
		return slot * 32;
	}

	public static AABB hallBounds(int slot) {
		int center = laneX(slot) + 8;
		// Slot 1 gives centre 40 and an x span of 36 to 45.
		return new AABB(center - 4, 62D, 0D, center + 5, 71D, 17D);
	}

	public static boolean timedOut(long started, long now) { return now - started >= LOAD_TIMEOUT; }

	public static boolean loadDestination(boolean current, double hallwayZ, long lastSwitch, long now) {
		// A non-finite position, or a switch fewer than 40 ticks ago, keeps the current choice.
		if (!Double.isFinite(hallwayZ) || now - lastSwitch < ENDPOINT_SWITCH_DELAY) return current;
		// With midpoint 7.5 and buffer 1, z ≥ 8.5 picks true and z ≤ 6.5 false; in between the
		// choice holds, so it cannot flicker near the middle.
		double midpoint = (HALL_ENTRY + HALL_EXIT) / 2D;
		if (hallwayZ >= midpoint + ENDPOINT_SWITCH_BUFFER) return true;
		if (hallwayZ <= midpoint - ENDPOINT_SWITCH_BUFFER) return false;
		return current;
	}

	public static double visualLength(double current, boolean ready) {
		double target = ready ? 10D : 16D * 12D;
		// Eases 18% toward 10 when ready, else 192; from 192 a ready call gives 159.24.
		return current + (target - current) * 0.18D;
	}

	public static float exitYaw(Direction normal, float previous) {
		// SOUTH gives 0 degrees, WEST 90 and EAST -90.
		return normal.getAxis() == Direction.Axis.Y
				? previous
				: (float)Math.toDegrees(Math.atan2(-normal.getStepX(), normal.getStepZ()));
	}
}
