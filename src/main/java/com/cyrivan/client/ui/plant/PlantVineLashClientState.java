/*
 * Client cache of vine lash shapes keyed by vine UUID. Each entry keeps the latest and previous
 * point lists together with the game ticks they arrived on. lashesView first prunes entries not
 * updated within STALE_TICKS, then returns an immutable copy of what is left.
 */
package com.cyrivan.client.ui.plant;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

public final class PlantVineLashClientState {
    private static final int STALE_TICKS = 10;
    private static final Map<UUID, LashView> LASHES = new ConcurrentHashMap<>();

    private PlantVineLashClientState() {
    }

    public static void update(UUID vineId, int age, List<Vec3> points) {
        // Fewer than two points cannot form a segment, so such updates are ignored.
        if (vineId == null || points == null || points.size() < 2) {
            return;
        }
        int tick = currentTick();
        LashView previous = LASHES.get(vineId);
        // On a vine's first update, the new points serve as both previous and current and both
        // ticks are equal. Later updates shift the old current shape into the previous slot.
        List<Vec3> previousPoints = previous == null ? List.copyOf(points) : previous.points();
        int previousTick = previous == null ? tick : previous.updatedTick();
        LASHES.put(vineId, new LashView(age, previousTick, tick, previousPoints, List.copyOf(points)));
    }

    public static void clear(UUID vineId) {
        LASHES.remove(vineId);
    }

    public static void reset() {
        LASHES.clear();
    }

    public static Map<UUID, LashView> lashesView() {
        int tick = currentTick();
        // Example: an entry updated at tick 100 is removed once the tick reaches 110. With no
        // level loaded the tick reads as 0.
        LASHES.entrySet().removeIf(entry -> entry.getValue().updatedTick() + STALE_TICKS <= tick);
        return Map.copyOf(LASHES);
    }

    private static int currentTick() {
        Minecraft minecraft = Minecraft.getInstance();
        // Game time is narrowed to int, and it reads as 0 when no level is loaded.
        return minecraft.level == null ? 0 : (int) minecraft.level.getGameTime();
    }

    public record LashView(int age, int previousTick, int updatedTick, List<Vec3> previousPoints, List<Vec3> points) {
    }
}
