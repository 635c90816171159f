/*
 * Runs queued background work for each server in small slices per tick, keyed so each key is
 * pending at most once. enqueueUnique checks the admission policy and key uniqueness, then appends
 * the unit. tick takes units from the front, runs them, and puts unfinished ones back at the end.
 * Each server owns its queue, key set and counters in a weakly keyed map; snapshot reports them,
 * and clear drops the whole state.
 */
package com.cyrivan.game.performance;

import com.cyrivan.CyriVan;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

/**
 * Spreads non-urgent god work across server ticks. Callers supply stable keys
 * so that each key is queued at most once at a time.
 */
public final class GodServerWorkScheduler {
    /**
     * Per-tick limits are at most 24 units and about 2 ms of wall time, though the first unit of a
     * tick always runs regardless of time.
     */
    private static final int MAX_WORK_UNITS_PER_TICK = 24;
    private static final long MAX_WORK_NANOS_PER_TICK = 2_000_000L;
    /**
     * Units taking 50 ms or more are logged, and after the first warning at most once per 10
     * seconds.
     */
    private static final long SLOW_UNIT_NANOS = 50_000_000L;
    private static final long SLOW_WARNING_INTERVAL_NANOS = 10_000_000_000L;

    private static final Map<MinecraftServer, SchedulerState> STATES = new WeakHashMap<>();

    @FunctionalInterface
    public interface WorkUnit {
        /** Returns true when this unit is complete; false queues it again. */
        boolean run(MinecraftServer server);
    }

    private record ScheduledWork(String key, String category, WorkUnit unit) {
    }

    private static final class SchedulerState {
        private final ArrayDeque<ScheduledWork> queue = new ArrayDeque<>();
        private final Set<String> queuedKeys = new HashSet<>();
        /**
         * Figures for the latest tick plus running totals, exposed through snapshot.
         */
        private int lastExecuted;
        private long lastDurationNanos;
        private long longestDurationNanos;
        private long totalExecuted;
        private long totalFailures;
        private long lastSlowWarningAt;
        private boolean slowWarningEmitted;
    }

    public record Snapshot(int queued, Map<String, Integer> queuedByCategory, int lastExecuted,
            long lastDurationNanos, long longestDurationNanos, long totalExecuted,
            long totalFailures) {
    }

    private GodServerWorkScheduler() {
    }

    /**
     * Queues a unit of work under a unique key. A unit that requests
     * continuation is moved to the back of the queue after each run.
     */
    public static boolean enqueueUnique(MinecraftServer server, String key, String category, WorkUnit unit) {
        // Returns false for missing inputs, a key the admission policy rejects, or a key already
        // pending; the policy sees the queue size before this unit is added.
        if (server == null || key == null || key.isBlank() || unit == null) {
            return false;
        }
        SchedulerState state = STATES.computeIfAbsent(server, ignored -> new SchedulerState());
        if (!GodWorkAdmissionPolicy.accepts(key, state.queue.size())) {
            return false;
        }
        // The uniqueness check runs after admission, so a rejected key is never recorded in
        // queuedKeys.
        if (!state.queuedKeys.add(key)) {
            return false;
        }
        String resolvedCategory = category == null || category.isBlank() ? "uncategorized" : category;
        state.queue.addLast(new ScheduledWork(key, resolvedCategory, unit));
        return true;
    }

    /** Executes a bounded slice of queued work. */
    public static void tick(MinecraftServer server) {
        SchedulerState state = STATES.get(server);
        if (state == null || state.queue.isEmpty()) {
            return;
        }
        long started = System.nanoTime();
        int executed = 0;
        // The allowance is fixed from the queue size at tick start and never exceeds it. Units
        // re-queued during this tick land behind the ones not yet run, so they are never reached
        // again in the same tick.
        int allowance = Math.min(MAX_WORK_UNITS_PER_TICK, state.queue.size());
        while (executed < allowance
                && !state.queue.isEmpty() && (executed <= 0
                || System.nanoTime() - started < MAX_WORK_NANOS_PER_TICK)) {
            ScheduledWork work = state.queue.removeFirst();
            // The key is released before the unit runs, so the unit or other code may enqueue the
            // same key during the run.
            state.queuedKeys.remove(work.key());
            boolean complete = true;
            long unitStarted = System.nanoTime();
            try {
                // A unit that throws is counted as a failure but stays marked complete, so it is
                // not queued again.
                complete = work.unit().run(server);
            } catch (RuntimeException exception) {
                state.totalFailures++;
                CyriVan.LOGGER.error("God Games background work '{}' failed", work.key(), exception);
            }
            long unitFinished = System.nanoTime();
            long unitDuration = unitFinished - unitStarted;
            if (unitDuration >= SLOW_UNIT_NANOS
                    && (!state.slowWarningEmitted
                    || unitFinished - state.lastSlowWarningAt >= SLOW_WARNING_INTERVAL_NANOS)) {
                state.slowWarningEmitted = true;
                state.lastSlowWarningAt = unitFinished;
                CyriVan.LOGGER.warn("Slow God Games background task '{}' ({}): {} ms; {} tasks waiting",
                        work.key(), work.category(), unitDuration / 1_000_000L, state.queue.size());
            }
            executed++;
            state.totalExecuted++;
            // An unfinished unit is re-queued only if its key is still free; if the same key was
            // enqueued during the run, the newer entry stays and this one is dropped. The
            // admission policy is not consulted here.
            if (!complete && state.queuedKeys.add(work.key())) {
                state.queue.addLast(work);
            }
        }
        state.lastExecuted = executed;
        // The measured duration covers the whole slice, including any logging.
        state.lastDurationNanos = System.nanoTime() - started;
        state.longestDurationNanos = Math.max(state.longestDurationNanos, state.lastDurationNanos);
    }

    /**
     * Category counts are taken from the current queue; a server that never queued work reports
     * all zeros.
     */
    public static Snapshot snapshot(MinecraftServer server) {
        SchedulerState state = STATES.get(server);
        if (state == null) {
            return new Snapshot(0, Map.of(), 0, 0L, 0L, 0L, 0L);
        }
        Map<String, Integer> categories = new HashMap<>();
        for (ScheduledWork work : state.queue) {
            categories.merge(work.category(), 1, Integer::sum);
        }
        return new Snapshot(state.queue.size(), Map.copyOf(categories), state.lastExecuted,
                state.lastDurationNanos, state.longestDurationNanos, state.totalExecuted,
                state.totalFailures);
    }

    /**
     * Removes the server's state, discarding pending work and statistics.
     */
    public static void clear(MinecraftServer server) {
        STATES.remove(server);
    }
}
