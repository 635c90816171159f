/*
 * Tracks places where growth is blocked by light and walks from each one toward a light source
 * that could be removed. Reports queue in arrival order, each with an expiry, and only one is
 * active at a time. advance is called repeatedly with callbacks for loading, brightness and
 * emitter tests, and climbs the light gradient a few steps per call. Once an emitter is found, job
 * returns the pair, claim extends its deadline, and restoreClaimed can reinstate it later. A
 * failed walk makes request ignore new reports for a short cooldown.
 */
package com.cyrivan.game.fungal;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public final class FungalObstructingLightSearch {
    public static final int STEPS_PER_ADVANCE = 4;
    public static final int MAX_PLATEAU_CELLS = 8;
    public static final int MAX_REPORTS = 16;
    public static final int REPORT_LIFETIME = 12_000;

    /**
     * Queued reports in insertion order, each mapped to its expiry time; the active report lives
     * in blocked, not here.
     */
    private final LinkedHashMap<BlockPos, Long> reports = new LinkedHashMap<>();
    private BlockPos blocked;
    private BlockPos cursor;
    private BlockPos target;
    /**
     * Deadline for the active report, shared by the walking and target phases. start and a found
     * target set it to now plus 200; claim and restoreClaimed set it to now plus 700.
     */
    private long expiresAt;
    private long nextRequest;
    private final ArrayDeque<BlockPos> plateau = new ArrayDeque<>();
    private final Set<BlockPos> plateauSeen = new HashSet<>();
    private int plateauVisits;

    public void request(BlockPos pos, long now) {
        if (pos.equals(blocked) || reports.containsKey(pos) || now < nextRequest) {
            return;
        }
        // With nothing tracked, the walk starts at once. Otherwise the report waits in the queue,
        // or is dropped once MAX_REPORTS positions are tracked, the active one included.
        if (blocked == null && reports.isEmpty()) {
            start(pos, now);
        } else if (reportCount() < MAX_REPORTS) {
            reports.put(pos.immutable(), now + REPORT_LIFETIME);
        }
    }

    public void requestPlacedSource(BlockPos pos, long now) {
        // Lowering the cooldown to now lets a freshly placed source be reported even right after a
        // failed walk.
        nextRequest = Math.min(nextRequest, now);
        request(pos, now);
    }

    private void start(BlockPos pos, long now) {
        clearActive();
        blocked = cursor = pos.immutable();
        target = null;
        expiresAt = now + 200;
    }

    public void advance(long now, Predicate<BlockPos> loaded, ToIntFunction<BlockPos> brightness,
                        Predicate<BlockPos> removableEmitter) {
        advance(now, loaded, brightness, removableEmitter, pos -> true);
    }

    public void advance(
            long now,
            Predicate<BlockPos> loaded,
            ToIntFunction<BlockPos> brightness,
            Predicate<BlockPos> removableEmitter,
            Predicate<BlockPos> stillBlocked) {
        // The active report is dropped once it expires or unloads, falls to light 7 or less, or is
        // no longer blocked.
        if (blocked != null && (now >= expiresAt || !loaded.test(blocked)
                || brightness.applyAsInt(blocked) <= 7 || !stillBlocked.test(blocked))) {
            clearActive();
        }
        // Stale queued reports are discarded in order until one still qualifies and becomes
        // active.
        while (blocked == null && reports.entrySet().iterator().hasNext()) {
            var first = reports.entrySet().iterator().next();
            BlockPos report = first.getKey();
            long expiry = first.getValue();
            reports.remove(report);
            if (now < expiry && loaded.test(report) && brightness.applyAsInt(report) > 7
                    && stillBlocked.test(report)) {
                start(report, now);
                break;
            }
        }
        if (blocked == null) {
            return;
        }
        // Once a target is found the walk stops. The job lasts only while the target stays loaded
        // and removable, and until expiry.
        if (target != null) {
            if (!loaded.test(target) || !removableEmitter.test(target)) {
                clearActive();
            }
            return;
        }
        for (int step = 0; step < STEPS_PER_ADVANCE; step++) {
            if (!loaded.test(cursor)) {
                fail(now);
                return;
            }
            int light = brightness.applyAsInt(cursor);
            if (removableEmitter.test(cursor)) {
                target = cursor;
                expiresAt = now + 200;
                return;
            }
            int currentLight = light;
            plateauSeen.add(cursor);
            BlockPos next = null;
            // Moves to the first neighbour that is strictly brighter than the best seen so far.
            // Example: a cursor at 10 with neighbours 12, 13 and 11 moves to 13. Neighbours equal
            // to the cursor's own light are queued as plateau cells while fewer than
            // MAX_PLATEAU_CELLS have been seen.
            for (Direction face : Direction.values()) {
                BlockPos neighbor = cursor.relative(face);
                if (!loaded.test(neighbor)) {
                    continue;
                }
                int candidate = brightness.applyAsInt(neighbor);
                if (candidate > light) {
                    light = candidate;
                    next = neighbor;
                }
                if (candidate == currentLight && plateauSeen.size() < MAX_PLATEAU_CELLS
                        && plateauSeen.add(neighbor)) {
                    plateau.addLast(neighbor.immutable());
                }
            }
            // With no brighter neighbour, the walk crosses the flat region breadth-first. It fails
            // once that queue is empty or eight plateau cells have been visited; climbing to a
            // brighter cell resets the plateau.
            if (next == null) {
                if (plateau.isEmpty() || plateauVisits >= MAX_PLATEAU_CELLS) {
                    fail(now);
                    return;
                }
                next = plateau.removeFirst();
                plateauVisits++;
            } else {
                plateau.clear();
                plateauSeen.clear();
            }
            cursor = next.immutable();
        }
    }

    private void fail(long now) {
        clearActive();
        nextRequest = now + 100;
    }

    public boolean pending() {
        return blocked != null || !reports.isEmpty();
    }

    public boolean ready() {
        return target != null;
    }

    public BlockPos blockedGrowth() {
        return blocked;
    }

    public Job job() {
        return target == null ? null : new Job(blocked, target);
    }

    public boolean contains(BlockPos pos) {
        return pos != null && (pos.equals(blocked) || reports.containsKey(pos));
    }

    public int reportCount() {
        return reports.size() + (blocked == null ? 0 : 1);
    }

    public void cancel(BlockPos pos) {
        if (pos == null) {
            return;
        }
        reports.remove(pos);
        if (pos.equals(blocked)) {
            clearActive();
        }
    }

    public void claim(BlockPos pos, long now) {
        if (pos.equals(blocked) && target != null) {
            expiresAt = now + 600L + 100;
        }
    }

    public boolean restoreClaimed(Job job, long now) {
        // Refuses only when the job's position is untracked and the tracker is full. A different
        // active report is requeued with a fresh lifetime, so it is not lost when the job takes
        // over.
        if (!contains(job.blockedGrowth()) && reportCount() >= MAX_REPORTS) {
            return false;
        }
        reports.remove(job.blockedGrowth());
        if (blocked != null && !blocked.equals(job.blockedGrowth())) {
            reports.put(blocked, now + REPORT_LIFETIME);
        }
        clearActive();
        blocked = cursor = job.blockedGrowth().immutable();
        target = job.source().immutable();
        expiresAt = now + 600L + 100;
        return true;
    }

    public void clear() {
        reports.clear();
        clearActive();
    }

    private void clearActive() {
        target = null;
        cursor = null;
        blocked = null;
        plateau.clear();
        plateauSeen.clear();
        plateauVisits = 0;
    }

    public record Job(BlockPos blockedGrowth, BlockPos source) {
    }
}
