/*
 * Stateless helpers for a ripple over infected blocks. connected walks the infected blocks
 * reachable from an origin. contactFace and contactPoint find where a body touches a patch, and
 * strength rates the movement. opacity gives each block's brightness over time from its step
 * distance. The constants bound the block count, spread distance, lifetime, rates and view range.
 */
package com.cyrivan.game.fungal;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class FungalRipplePolicy {
    public static final int MAX_BLOCKS = 48;
    public static final int MAX_DISTANCE = 4;
    public static final int LIFETIME = 24;
    public static final int SAMPLE_INTERVAL = 8;
    public static final int MAX_PULSES_PER_SECOND = 16;
    public static final int MAX_CLIENT_PULSES = 8;
    public static final double VIEW_RANGE = 32.0;

    private FungalRipplePolicy() {}

    /**
     * Passing no normal lets the walk expand along all six directions.
     */
    public static List<Step> connected(BlockPos origin, Predicate<BlockPos> infected) {
        return connected(origin, null, infected);
    }

    /**
     * Breadth-first, so distance is the step count. The search stops at 48 blocks, and blocks at
     * distance 4 are kept but not expanded. A non-infected origin gives an empty list. With a
     * normal of UP, only the four horizontal directions are followed, so the ripple stays in the
     * surface plane.
     */
    public static List<Step> connected(
            BlockPos origin, Direction surfaceNormal, Predicate<BlockPos> infected) {
        if (!infected.test(origin)) return List.of();
        ArrayDeque<Step> queue = new ArrayDeque<>();
        HashSet<BlockPos> seen = new HashSet<>();
        ArrayList<Step> result = new ArrayList<>();
        queue.add(new Step(origin.immutable(), 0));
        seen.add(origin.immutable());
        while (!queue.isEmpty() && result.size() < MAX_BLOCKS) {
            Step current = queue.removeFirst();
            result.add(current);
            if (current.distance() >= MAX_DISTANCE) continue;
            for (Direction direction : Direction.values()) {
                if (surfaceNormal != null && direction.getAxis() == surfaceNormal.getAxis()) continue;
                BlockPos next = current.pos().relative(direction);
                // seen is filled before the predicate is tested, so each position is tested at
                // most once, even when it is not infected.
                if (seen.add(next) && infected.test(next)) {
                    queue.addLast(new Step(next, current.distance() + 1));
                }
            }
        }
        return List.copyOf(result);
    }

    /**
     * The dominant axis of the vector from point to body center decides the face, and ties favor
     * Y, then X. A center directly above the point gives UP.
     */
    public static Direction contactFace(AABB body, Vec3 point) {
        Vec3 direction = body.getCenter().subtract(point);
        double ax = Math.abs(direction.x);
        double ay = Math.abs(direction.y);
        double az = Math.abs(direction.z);
        if (ay >= ax && ay >= az) return direction.y >= 0.0 ? Direction.UP : Direction.DOWN;
        if (ax >= az) return direction.x >= 0.0 ? Direction.EAST : Direction.WEST;
        return direction.z >= 0.0 ? Direction.SOUTH : Direction.NORTH;
    }

    /**
     * Landing always gives 3 unless the movement is non-finite or above 256. Otherwise, movement
     * below 0.0025 gives 0, sprinting gives 2, and anything else gives 1.
     */
    public static int strength(double movement, boolean landing, boolean sprinting) {
        if (!Double.isFinite(movement) || movement > 256.0) return 0;
        if (landing) return 3;
        if (movement < 0.0025) return 0;
        return sprinting ? 2 : 1;
    }

    /**
     * The body counts as touching within 0.025. The point is the body's center clamped into the
     * patch.
     */
    public static Optional<Vec3> contactPoint(AABB body, AABB patch) {
        if (!patch.intersects(body.inflate(0.025))) return Optional.empty();
        Vec3 center = body.getCenter();
        return Optional.of(new Vec3(
                Mth.clamp(center.x, patch.minX, patch.maxX),
                Mth.clamp(center.y, patch.minY, patch.maxY),
                Mth.clamp(center.z, patch.minZ, patch.maxZ)
        ));
    }

    /**
     * The pulse reaches a block after distance*3 ticks, shifted by partialTick*2, and shows for 6
     * ticks as a half sine. It is scaled by 0.16+0.07*strength and fades linearly over LIFETIME.
     * For distance 1, partialTick 0, strength 1 and t=6: sin(π/2)*0.23*0.75 ≈ 0.17.
     */
    public static float opacity(float ticksSinceBroadcast, int distance, float partialTick, int strength) {
        float wave = distance * 3.0F + partialTick * 2.0F;
        float phase = ticksSinceBroadcast - wave;
        if (phase < 0.0F || phase > 6.0F) return 0.0F;
        return (float) Math.sin(phase / 6.0F * Math.PI)
                * (0.16F + strength * 0.07F)
                * Math.max(0.0F, 1.0F - ticksSinceBroadcast / LIFETIME);
    }

    public record Step(BlockPos pos, int distance) {}
}
