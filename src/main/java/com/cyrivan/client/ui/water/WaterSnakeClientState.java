/*
 * Keeps the latest point list per snake id together with the previous one, each stamped with the
 * client level's game time, and prunes entries not updated within STALE_TICKS whenever snakesView
 * is read.
 */
package com.cyrivan.client.ui.water;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

public final class WaterSnakeClientState {
    private static final Map<UUID, SnakeView> SNAKES = new ConcurrentHashMap<>();
    private static final int STALE_TICKS = 8;

    private WaterSnakeClientState() {
    }

    public static void update(UUID snakeId, UUID ownerId, int age, List<Vec3> points) {
        // Updates with fewer than two points are ignored, leaving any earlier view in place.
        if (snakeId == null || ownerId == null || points == null || points.size() < 2) {
            return;
        }
        int tick = currentTick();
        SnakeView previous = SNAKES.get(snakeId);
        // A first sighting uses its own points and tick as the previous sample, so previous and
        // current match.
        List<Vec3> previousPoints = previous == null ? List.copyOf(points) : previous.points();
        int previousTick = previous == null ? tick : previous.updatedTick();
        SNAKES.put(snakeId, new SnakeView(ownerId, age, previousTick, tick, previousPoints, List.copyOf(points)));
    }

    public static void clear(UUID snakeId) {
        SNAKES.remove(snakeId);
    }

    public static void reset() {
        SNAKES.clear();
    }

    public static Map<UUID, SnakeView> snakesView() {
        int tick = currentTick();
        // An entry updated at tick 100 survives reads through tick 107 and is dropped at 108.
        SNAKES.entrySet().removeIf(entry -> entry.getValue().updatedTick() + STALE_TICKS <= tick);
        return Map.copyOf(SNAKES);
    }

    private static int currentTick() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.level == null ? 0 : (int) minecraft.level.getGameTime();
    }

    public record SnakeView(UUID ownerId, int age, int previousTick, int updatedTick, List<Vec3> previousPoints, List<Vec3> points) {
    }
}
