/*
 * Decides whether a new HUD snapshot must go to a client, given the record of the last one sent.
 */
package com.cyrivan.game.player;

import com.cyrivan.network.PlayerHudStatePacket;

import java.util.Objects;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class PlayerHudSyncPolicy {
   /**
    * Matches the 100L literal used in shouldSend.
    */
   public static final int HEARTBEAT_TICKS = 100;

   private PlayerHudSyncPolicy() {
   }

   /**
    * Sends if there is no prior snapshot, the dimension changed, the clock went backward, 100 or
    * more ticks have passed, or the state differs. Running countdowns also force a send once the
    * clock has advanced. For example, with previous.at = 50 and an unchanged state with a
    * countdown, now = 50 does not send and now = 51 does; without a countdown it waits until 150.
    */
   public static boolean shouldSend(final PlayerHudSyncPolicy.Sent previous, final PlayerHudStatePacket next, final ResourceKey<Level> dimension, final long now) {
      return previous == null
         || previous.snapshot() == null
         || !Objects.equals(previous.dimension(), dimension)
         || now < previous.at()
         || now - previous.at() >= 100L
         || !previous.snapshot().sameState(next)
         || now > previous.at() && HudValuePolicy.hasCountdown(next);
   }

   /**
    * Records what was last sent, in which dimension and at which tick.
    */
   public static record Sent(PlayerHudStatePacket snapshot, ResourceKey<Level> dimension, long at) {
   }
}
