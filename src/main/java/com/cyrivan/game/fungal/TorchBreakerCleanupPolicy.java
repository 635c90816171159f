/*
 * Holds the tuning rules for a torch breaker's light cleanup: tick intervals and limits, reach and
 * facing tests, candidate standing positions around a target, and the light test that decides
 * whether cleanup is needed. IdleReads paces report reads and signals retreat after repeated empty
 * reads. Rejections remembers a few refused positions until they expire.
 */
package com.cyrivan.game.fungal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;

public final class TorchBreakerCleanupPolicy {
    public static final int ROUTE_RETRY_INTERVAL = 20;
    public static final int APPROACH_CHECKS_PER_ATTEMPT = 16;
    public static final int CLEANUP_TIMEOUT = 600;
    public static final int REPORT_READ_INTERVAL = 60;
    public static final int EMPTY_READS_BEFORE_RETREAT = 3;
    private static final int MAX_APPROACH_RADIUS = 7;
    private static final int EXTRA_APPROACH_COLUMNS = 16;

    public static double reach() {
        return 6.5d;
    }

    public static boolean mayPlanReach(double horizontalDistanceSq) {
        return horizontalDistanceSq <= reach() * reach();
    }

    public static boolean facing(double x, double z, float yaw, double tx, double tz) {
        double dx = tx - x;
        double dz = tz - z;
        double length = Math.hypot(dx, dz);
        double radians = Math.toRadians(yaw);
        // The dot product of the unit forward vector (-sin yaw, cos yaw) with the offset must be
        // at least 0.35 of its length, a cone of roughly 69.5 degrees to each side. A target under
        // 0.01 away always counts as faced.
        return length < 0.01d
                || -Math.sin(radians) * dx + Math.cos(radians) * dz >= length * 0.35d;
    }

    public static boolean aligned(double x, double z, float yaw, double tx, double tz) {
        double dx = tx - x;
        double dz = tz - z;
        return dx * dx + dz * dz < 0.0001d
                || Math.abs(Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(-dx, dz)) - yaw)) <= 15f;
    }

    /** Schedules periodic report reads and counts consecutive empty ones. */
    public static final class IdleReads {
        private int nextRead = REPORT_READ_INTERVAL;
        private int emptyReads;

        public void reset(int startTick) {
            nextRead = startTick + REPORT_READ_INTERVAL;
            emptyReads = 0;
        }

        public boolean due(int tick) {
            return tick >= nextRead;
        }

        public int emptyReads() {
            return emptyReads;
        }

        /** Advances the schedule; returns true once three consecutive reads came back empty. */
        public boolean read(int tick, boolean hasReports) {
            if (!due(tick)) {
                return false;
            }
            nextRead = tick + REPORT_READ_INTERVAL;
            // The empty count caps at three, and any read that has reports clears it. For example,
            // empty reads at ticks 60, 120 and 180 make the call at 180 return true. A call before
            // a read is due changes nothing.
            emptyReads = hasReports ? 0 : Math.min(EMPTY_READS_BEFORE_RETREAT, emptyReads + 1);
            return emptyReads >= EMPTY_READS_BEFORE_RETREAT;
        }
    }

    public static List<BlockPos> approaches(BlockPos target, BlockPos feet) {
        LinkedHashSet<BlockPos> columns = new LinkedHashSet<>();
        // Ring columns run along the four axis and four diagonal directions at radii 1 to 7,
        // giving 56 columns at feet height.
        for (int radius = 1; radius <= MAX_APPROACH_RADIUS; radius++) {
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    if (x == 0 && z == 0) {
                        continue;
                    }
                    columns.add(new BlockPos(target.getX() + x * radius, feet.getY(), target.getZ() + z * radius));
                }
            }
        }

        List<BlockPos> extraColumns = new ArrayList<>();
        for (int dx = -MAX_APPROACH_RADIUS; dx <= MAX_APPROACH_RADIUS; dx++) {
            for (int dz = -MAX_APPROACH_RADIUS; dz <= MAX_APPROACH_RADIUS; dz++) {
                // Extra columns are offsets that are neither on an axis nor on a diagonal and lie
                // inside a radius-7 circle; only the 16 nearest the feet are kept.
                if (dx == 0 || dz == 0 || Math.abs(dx) == Math.abs(dz) || dx * dx + dz * dz > 49) {
                    continue;
                }
                extraColumns.add(new BlockPos(target.getX() + dx, feet.getY(), target.getZ() + dz));
            }
        }
        Comparator<BlockPos> nearestToFeet = Comparator.comparingDouble(pos -> pos.distSqr(feet));
        extraColumns.sort(nearestToFeet);
        columns.addAll(extraColumns.subList(0, Math.min(EXTRA_APPROACH_COLUMNS, extraColumns.size())));

        int downward = target.getY() - feet.getY();
        // Vertical offsets are measured from feet height. They widen to three blocks only on the
        // side where the target lies at least 3 blocks away, so a target 4 above gives dy -1 to 3.
        int minVertical = downward <= -3 ? -3 : -1;
        int maxVertical = downward >= 3 ? 3 : 1;
        List<BlockPos> positions = new ArrayList<>(columns.size() * (maxVertical - minVertical + 1));
        for (BlockPos column : columns) {
            for (int dy = minVertical; dy <= maxVertical; dy++) {
                positions.add(column.offset(0, dy, 0));
            }
        }
        positions.sort(nearestToFeet);
        return List.copyOf(positions);
    }

    public static boolean needsLightCleanup(int actualBlockLight, int skyLight, int skyDarken,
            boolean inspectionBlockedByTime) {
        return !inspectionBlockedByTime
                && actualBlockLight > 7
                && Math.max(0, skyLight - skyDarken) <= 7;
    }

    public static final class Rejections {
        private final Map<BlockPos, Long> blocked = new LinkedHashMap<>();

        public void reject(BlockPos pos, long now) {
            // Each rejection expires 200 ticks later. Rejecting a position that is already listed
            // refreshes its expiry but keeps its original insertion order, and past eight entries
            // the earliest inserted is evicted.
            blocked.put(pos.immutable(), now + 200L);
            while (blocked.size() > 8) {
                blocked.remove(blocked.keySet().iterator().next());
            }
        }

        public boolean contains(BlockPos pos, long now) {
            Long expiresAt = blocked.get(pos);
            if (expiresAt == null) {
                return false;
            }
            if (expiresAt <= now) {
                // Expired entries are removed only when queried here, so size can still count
                // stale ones.
                blocked.remove(pos);
                return false;
            }
            return true;
        }

        public int size() {
            return blocked.size();
        }
    }

    private TorchBreakerCleanupPolicy() {
    }
}
