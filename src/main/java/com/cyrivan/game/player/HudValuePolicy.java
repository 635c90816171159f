/*
 * Classifies HUD duration keys as persistent readouts or real countdowns, and reports whether a
 * packet has any running countdown. PlayerHudSyncPolicy uses that to keep resending while timers
 * tick.
 */
package com.cyrivan.game.player;

import com.cyrivan.network.PlayerHudStatePacket;

import java.util.Map;
import java.util.Set;

public final class HudValuePolicy {
   /**
    * Active-duration keys for charges, reserves, forms and similar ongoing values; a positive
    * value under one of these keys never counts as a countdown.
    */
   private static final Set<String> PERSISTENT = Set.of(
      "fire_breath_charge",
      "tidal_wave_charge",
      "wave_control_charge",
      "water_hydration",
      "light_reserve",
      "dark_reserve",
      "size_shift",
      "compact_god_form",
      "water_dolphin_form",
      "water_leviathan_form",
      "undead_mend",
      "fire_overdrive",
      "blood_sea",
      "dark_adaptation",
      "water_size_stop"
   );

   private HudValuePolicy() {
   }

   public static boolean persistent(final String key) {
      return key != null && PERSISTENT.contains(key);
   }

   /**
    * Any positive cooldown returns true. Otherwise a positive active duration counts only under a
    * non-persistent key, so a packet whose only positive value is fire_overdrive returns false.
    * Empty maps return false.
    */
   public static boolean hasCountdown(final PlayerHudStatePacket state) {
      for (int value : state.cooldowns().values()) {
         if (value > 0) {
            return true;
         }
      }

      for (Map.Entry<String, Integer> entry : state.activeDurations().entrySet()) {
         if (entry.getValue() > 0 && !persistent(entry.getKey())) {
            return true;
         }
      }

      return false;
   }
}
