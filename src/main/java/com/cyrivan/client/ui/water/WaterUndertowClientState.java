/*
 * Remembers, per target UUID, the undertow visual last reported for that target, stamped with the
 * client game tick when it arrived. Readers get an immutable copy from undertowsView, which first
 * removes entries not refreshed in the last 8 ticks.
 */
package com.cyrivan.client.ui.water;

import com.cyrivan.network.water.WaterUndertowVisualPacket;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;

public final class WaterUndertowClientState {
    private static final Map<UUID, UndertowView> UNDERTOWS = new ConcurrentHashMap<>();
    private static final int STALE_TICKS = 8;

    private WaterUndertowClientState() {
    }

    public static void update(UUID targetUuid, int targetEntityId, int age) {
        update(targetUuid, targetEntityId, age, WaterUndertowVisualPacket.NO_OWNER);
    }

    public static void update(UUID targetUuid, int targetEntityId, int age, UUID ownerId) {
        // Updates without a target UUID or with a negative entity id are ignored.
        if (targetUuid == null || targetEntityId < 0) return;
        UNDERTOWS.put(targetUuid, new UndertowView(targetEntityId, age, currentTick(), ownerId));
    }

    public static void clear(UUID targetUuid) {
        UNDERTOWS.remove(targetUuid);
    }

    public static void reset() {
        UNDERTOWS.clear();
    }

    public static Map<UUID, UndertowView> undertowsView() {
        int tick = currentTick();
        // An entry updated at tick 100 is removed from tick 108 on.
        UNDERTOWS.entrySet().removeIf(entry -> entry.getValue().updatedTick() + STALE_TICKS <= tick);
        return Map.copyOf(UNDERTOWS);
    }

    private static int currentTick() {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a level the tick is 0, and the game time is cast down to int.
        return minecraft.level == null ? 0 : (int) minecraft.level.getGameTime();
    }

    public record UndertowView(int targetEntityId, int age, int updatedTick, UUID ownerId) {
    }
}
