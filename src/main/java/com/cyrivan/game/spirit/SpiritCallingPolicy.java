/*
 * Constants and pure functions for the flora calling. `candidates` lays a grid of points around
 * the anchor, `score` ranks a sampled point, `fresh` judges meditation recency and `near` tests
 * the approach radius.
 */
package com.cyrivan.game.spirit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Deterministic bounds used by the player-local flora calling. */
public final class SpiritCallingPolicy {
    public static final int RECOGNITION_POINTS = 30;
    public static final int SAMPLE_INTERVAL = 5;
    public static final int SOURCE_REFRESH = 100;
    public static final double APPROACH_RADIUS = 3.0D;

    private SpiritCallingPolicy() {
    }

    /**
     * Uses 8-block cells centred at cell*8+4 over a 7x7 cell area, at the centre of the anchor's
     * 8-block layer. For example, anchor x=10, y=70 gives x from -12 to 36 and y=68. Points are
     * kept at 6 to 20 blocks, sorted nearest first and capped at 32.
     */
    public static List<BlockPos> candidates(Vec3 anchor) {
        int cx = Math.floorDiv((int) Math.floor(anchor.x), 8);
        int cz = Math.floorDiv((int) Math.floor(anchor.z), 8);
        int y = Math.floorDiv((int) Math.floor(anchor.y), 8) * 8 + 4;
        List<BlockPos> result = new ArrayList<>();
        for (int x = cx - 3; x <= cx + 3; x++) {
            for (int z = cz - 3; z <= cz + 3; z++) {
                BlockPos point = new BlockPos(x * 8 + 4, y, z * 8 + 4);
                if (Math.abs((long) point.getX()) <= 30_000_000L && Math.abs((long) point.getZ()) <= 30_000_000L) {
                    double distance = point.getCenter().distanceToSqr(anchor);
                    if (distance >= 36.0D && distance <= 400.0D) result.add(point);
                }
            }
        }
        result.sort(Comparator.comparingDouble(
                candidate -> candidate.getCenter().distanceToSqr(anchor)));
        return result.stream().limit(32).toList();
    }

    public static boolean near(Vec3 soul, BlockPos site) {
        return soul != null && site != null
                && soul.distanceToSqr(site.getCenter()) <= APPROACH_RADIUS * APPROACH_RADIUS;
    }

    public static boolean fresh(long now, long previous) {
        // Fresh means within 40 ticks inclusive: previous 100 is fresh at 140 but not at 141. A
        // backwards clock or the `Long.MIN_VALUE` sentinel counts as stale.
        return previous != Long.MIN_VALUE && now >= previous && now - previous <= SAMPLE_INTERVAL * 8L;
    }

    public static double score(BlockPos point, Vec3 anchor, double strength, long seed) {
        if (!Double.isFinite(strength) || strength < 0.2D) return Double.NEGATIVE_INFINITY;
        // Capped strength times 6, minus 0.04 per block of distance, plus a seeded tie-break below
        // 0.25. For example, strength 0.5 at 10 blocks scores 2.6 plus that jitter.
        return Math.min(1.0D, strength) * 6.0D - point.getCenter().distanceTo(anchor) * 0.04D
                + Math.floorMod(SpiritPresence.detailSeed(
                        point.getX(), point.getY(), point.getZ(), seed), 1000) * 0.00025D;
    }
}
