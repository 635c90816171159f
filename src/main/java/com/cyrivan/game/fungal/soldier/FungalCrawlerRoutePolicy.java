/*
 * Picks a crawler's goal, preferring an ordered destination over the target's position, and
 * decides arrival, stalling and when to route again. Arrival means within 0.4 horizontally and
 * 0.65 vertically. A route is rebuilt when the goal shifts over 1.5 blocks or the crawler has
 * finished or stalled, where stalling is moving under 0.1 without arriving.
 */
package com.cyrivan.game.fungal.soldier;

import net.minecraft.world.phys.Vec3;

/**
 * Keeps autonomous crawlers aimed at a stable world point.
 */
public final class FungalCrawlerRoutePolicy {
    public static final int ROUTE_INTERVAL = 30;
    public static final int FAILED_ROUTE_INTERVAL = 80;

    private FungalCrawlerRoutePolicy() {}

    public static Vec3 goal(Vec3 orderedDestination, Vec3 targetPosition) {
        return orderedDestination != null ? orderedDestination : targetPosition;
    }

    public static boolean arrived(Vec3 position, Vec3 goal) {
        if (goal == null) return false;
        Vec3 delta = goal.subtract(position);
        return delta.horizontalDistanceSqr() <= 0.16 && Math.abs(delta.y) <= 0.65;
    }

    public static boolean needsRoute(Vec3 previousGoal, Vec3 goal, boolean finished, boolean stalled) {
        return previousGoal == null || previousGoal.distanceToSqr(goal) > 1.5 * 1.5 || finished || stalled;
    }

    public static boolean stalled(Vec3 previousPosition, Vec3 position, Vec3 goal) {
        return previousPosition != null && !arrived(position, goal)
                && position.distanceToSqr(previousPosition) < 0.01;
    }
}
