/*
 * Stores each player's latest grapple input by UUID, stamped with the player's tick count when it
 * arrived, and returns it only while fresh. update sanitizes the analog axes and deletes the entry
 * when nothing is pressed. get returns null for a missing or stale entry and prunes stale ones.
 * BloomlingCrawlLogic reads this every tick to decide on ceiling searches and crawling.
 */
package com.cyrivan.game.plant.grapple;

import com.cyrivan.game.player.ServerPlayerInputSanitizer;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/** Latest movement intent for the Plant grapple. */
public final class PlantGrappleControlLogic {
    /** Input older than this many ticks is treated as stale. */
    private static final int INPUT_GRACE_TICKS = 12;

    /**
     * forward and strafe hold axis values already passed through ServerPlayerInputSanitizer.axis.
     */
    public record Control(boolean reelIn, boolean extend, boolean zip,
                          float forward, float strafe) {}

    /**
     * updatedTick is the player's own tickCount, so freshness is measured on that same counter.
     */
    private record TimedControl(Control control, int updatedTick) {}

    private static final Map<UUID, TimedControl> INPUTS = new ConcurrentHashMap<>();

    private PlantGrappleControlLogic() {}

    public static void update(ServerPlayer player, boolean reelIn, boolean extend,
                              boolean zip, float forward, float strafe) {
        if (player == null) return;
        forward = ServerPlayerInputSanitizer.axis(forward);
        strafe = ServerPlayerInputSanitizer.axis(strafe);
        // All-idle input removes the entry, so get returns null rather than an empty Control.
        if (!hasInput(reelIn, extend, zip, forward, strafe)) {
            clear(player.getUUID());
            return;
        }
        INPUTS.put(player.getUUID(),
                new TimedControl(new Control(reelIn, extend, zip, forward, strafe),
                        player.tickCount));
    }

    /** Returns active input, or null when no recent input is stored. */
    public static Control get(ServerPlayer player) {
        if (player == null) return null;
        TimedControl timed = INPUTS.get(player.getUUID());
        if (timed == null) return null;
        if (!isInputFresh(player.tickCount, timed.updatedTick())) {
            // The two-argument remove skips deletion if newer input replaced this entry meanwhile.
            INPUTS.remove(player.getUUID(), timed);
            return null;
        }
        return timed.control();
    }

    public static boolean clear(UUID playerId) {
        return playerId != null && INPUTS.remove(playerId) != null;
    }

    /**
     * Ages 0 to 12 are fresh: input stored at tick 100 stays valid through tick 112 and is stale
     * at 113. A negative age, seen when tickCount is lower than the stored tick, also counts as
     * stale.
     */
    static boolean isInputFresh(int currentTick, int updatedTick) {
        int age = currentTick - updatedTick;
        return age >= 0 && age <= INPUT_GRACE_TICKS;
    }

    static boolean hasInput(boolean reelIn, boolean extend, boolean zip,
                            float forward, float strafe) {
        // An axis counts as input only above 0.001 in magnitude, so near-zero values are treated
        // as idle.
        return reelIn || extend || zip
                || Math.abs(forward) > 0.001F
                || Math.abs(strafe) > 0.001F;
    }
}
