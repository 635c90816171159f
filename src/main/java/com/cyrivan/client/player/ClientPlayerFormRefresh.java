/*
 * Refreshes hitbox dimensions for players whose form has changed. capture records a form snapshot
 * for each player in the current level. Later, refreshChanged is called with that map, builds a
 * fresh snapshot for each player and calls refreshDimensions wherever the two snapshots differ.
 */
package com.cyrivan.client.player;

import com.cyrivan.game.player.form.GodPlayerFormResolver;
import com.cyrivan.game.player.form.PlayerFormSnapshot;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

public final class ClientPlayerFormRefresh {
    private ClientPlayerFormRefresh() {
    }

    public static Map<UUID, PlayerFormSnapshot> capture(Minecraft minecraft) {
        if (minecraft == null || minecraft.level == null) {
            // With no level there are no players, so an empty immutable map is returned.
            return Map.of();
        }

        Map<UUID, PlayerFormSnapshot> snapshots = new HashMap<>();
        for (Player player : minecraft.level.players()) {
            snapshots.put(player.getUUID(), GodPlayerFormResolver.snapshot(player));
        }
        return snapshots;
    }

    public static void refreshChanged(Minecraft minecraft, Map<UUID, PlayerFormSnapshot> previousSnapshots) {
        if (minecraft == null || minecraft.level == null) {
            return;
        }

        // A null map is treated as empty, so every player is compared against NONE.
        Map<UUID, PlayerFormSnapshot> previous = previousSnapshots == null ? Map.of() : previousSnapshots;
        for (Player player : minecraft.level.players()) {
            // A player missing from the earlier capture, such as one who joined since, is compared
            // against NONE, so any active form triggers a refresh.
            PlayerFormSnapshot before = previous.getOrDefault(player.getUUID(), PlayerFormSnapshot.NONE);
            PlayerFormSnapshot after = GodPlayerFormResolver.snapshot(player);
            if (!before.equals(after)) {
                player.refreshDimensions();
            }
        }
    }
}
