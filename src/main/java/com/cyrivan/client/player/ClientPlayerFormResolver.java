/*
 * Works out a player's form kind on the client. It collects every form flag that holds for the
 * player: one bloomling check made on the player itself and five lookups in client-side state
 * keyed by UUID. PlayerFormKind.resolveActive then picks the result from that set.
 */
package com.cyrivan.client.player;

import com.cyrivan.client.ui.end.EndFormClientState;
import com.cyrivan.client.ui.fungal.FungalMantleClientState;
import com.cyrivan.client.ui.plant.RootedPlantClientState;
import com.cyrivan.client.ui.water.WaterDolphinFormClientState;
import com.cyrivan.game.plant.BloomlingFormLogic;
import com.cyrivan.game.player.form.PlayerFormKind;

import java.util.EnumSet;

import net.minecraft.world.entity.player.Player;

public final class ClientPlayerFormResolver {
    private ClientPlayerFormResolver() {
    }

    public static PlayerFormKind resolveKind(Player player) {
        // A null player gets NONE before any state lookups run.
        if (player == null) {
            return PlayerFormKind.NONE;
        }

        // Flags are collected instead of returning at the first match, so several forms can be
        // active at once and resolveActive decides which one wins.
        EnumSet<PlayerFormKind> active = EnumSet.noneOf(PlayerFormKind.class);
        if (BloomlingFormLogic.isActive(player)) {
            active.add(PlayerFormKind.TERRA_BLOOMLING);
        }
        if (RootedPlantClientState.isRooted(player.getUUID())) {
            active.add(PlayerFormKind.ROOTED_PLANT);
        }
        if (WaterDolphinFormClientState.isLeviathan(player.getUUID())) {
            active.add(PlayerFormKind.WATER_LEVIATHAN);
        }
        if (WaterDolphinFormClientState.isDolphin(player.getUUID())) {
            active.add(PlayerFormKind.WATER_DOLPHIN);
        }
        // The fungal mantle state has no boolean query; any non-null entry counts as active.
        if (FungalMantleClientState.get(player.getUUID()) != null) {
            active.add(PlayerFormKind.FUNGAL_SCOURGE);
        }
        if (EndFormClientState.isBodyActive(player.getUUID())) {
            active.add(PlayerFormKind.END_MORPH);
        }

        return PlayerFormKind.resolveActive(active);
    }
}
