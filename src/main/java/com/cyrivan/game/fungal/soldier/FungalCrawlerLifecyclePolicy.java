package com.cyrivan.game.fungal.soldier;

/** Small lifecycle decisions for crawlers. */
public final class FungalCrawlerLifecyclePolicy {
    private FungalCrawlerLifecyclePolicy() {}

    /** Counts consecutive idle ticks up to the limit; activity resets the count. */
    public static int idleTicks(int previous, boolean active, int limit) {
        // Long arithmetic keeps previous + 1 from wrapping at the int limit. The limit is at least
        // 1.
        return active ? 0 : (int) Math.min(Math.max(1, limit), Math.max(0L, previous) + 1L);
    }

    /** Founding a colony sacrifices part of the base form, never all of it. */
    public static int foundingCost(int available) {
        // E.g. 2 costs 1, 12 costs 4, 30 costs 10; below 2 nothing can be spent.
        return available < 2 ? 0 : Math.min(available - 1, Math.max(4, available / 3));
    }
}
