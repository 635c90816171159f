/*
 * Keeps the latest HUD packet from the server and, when it is read, ages its countdowns by the
 * client ticks passed since it arrived, so timers keep moving between packets. update records the
 * packet together with the local player's tick count at that moment. current subtracts the
 * difference and builds a fresh packet, leaving the stored one untouched. reset restores the blank
 * packet, which current recognises by identity.
 */
package com.cyrivan.client.ui;

import com.cyrivan.game.player.HudValuePolicy;
import com.cyrivan.network.PlayerHudStatePacket;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;

public final class CyriVanHudState {
    private static final PlayerHudStatePacket EMPTY = new PlayerHudStatePacket(
            false,
            false,
            "",
            0,
            100,
            Map.of(),
            Map.of(),
            "",
            "",
            false,
            false,
            false,
            0,
            0,
            0
    );

    /**
     * Compared by reference in current, so only the EMPTY constant itself counts as having no data
     * yet.
     */
    private static PlayerHudStatePacket current = EMPTY;
    /**
     * The player's tickCount when the stored packet arrived, or 0 if there was no player at that
     * moment.
     */
    private static int lastClientTickAtUpdate;

    private CyriVanHudState() {
    }

    public static void update(PlayerHudStatePacket packet) {
        current = packet;
        Minecraft minecraft = Minecraft.getInstance();
        lastClientTickAtUpdate = minecraft.player == null ? 0 : minecraft.player.tickCount;
    }

    public static PlayerHudStatePacket current() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || current == EMPTY || !HudValuePolicy.hasCountdown(current)) {
            return current;
        }
        // For example, a cooldown of 40 received at tick 100 and read at tick 115 shows as 25.
        // Read at tick 150, it floors at 0.
        int elapsedTicks = Math.max(0, minecraft.player.tickCount - lastClientTickAtUpdate);
        if (elapsedTicks <= 0) {
            return current;
        }
        return new PlayerHudStatePacket(
                current.aligned(),
                current.follower(),
                current.godId(),
                current.faith(),
                current.maxFaith(),
                tickDown(current.cooldowns(), elapsedTicks),
                adjustActiveDurations(current.activeDurations(), elapsedTicks),
                current.plantHeartCoreItemId(),
                current.plantBrambleMaskBlockId(),
                current.onUndeathGround(),
                current.onLifeGround(),
                current.hasUndeathsHeart(),
                current.undeathsHeartX(),
                current.undeathsHeartY(),
                current.undeathsHeartZ()
        );
    }

    public static void reset() {
        current = EMPTY;
        lastClientTickAtUpdate = 0;
    }

    /**
     * Reads the stored packet rather than the aged copy, so an entry that has counted down to 0
     * still enables this while its key is present.
     */
    public static boolean darkAdaptationEnabled() {
        return current.aligned() && current.activeDurations().containsKey("dark_adaptation");
    }

    private static Map<String, Integer> tickDown(Map<String, Integer> values, int elapsedTicks) {
        if (values.isEmpty()) {
            return values;
        }
        Map<String, Integer> adjusted = new HashMap<>(values.size());
        for (Map.Entry<String, Integer> entry : values.entrySet()) {
            adjusted.put(entry.getKey(), Math.max(0, entry.getValue() - elapsedTicks));
        }
        return adjusted;
    }

    /**
     * Works like tickDown, but keys that HudValuePolicy.persistent accepts keep their received
     * value. An empty map is returned as it is; otherwise a new map is built.
     */
    static Map<String, Integer> adjustActiveDurations(Map<String, Integer> values, int elapsedTicks) {
        if (values.isEmpty()) {
            return values;
        }
        Map<String, Integer> adjusted = new HashMap<>(values.size());
        for (Map.Entry<String, Integer> entry : values.entrySet()) {
            if (HudValuePolicy.persistent(entry.getKey())) {
                adjusted.put(entry.getKey(), entry.getValue());
            } else {
                adjusted.put(entry.getKey(), Math.max(0, entry.getValue() - elapsedTicks));
            }
        }
        return adjusted;
    }
}
