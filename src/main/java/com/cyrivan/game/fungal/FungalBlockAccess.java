/*
 * Lets only server-side, non-spectator players whose saved alignment has the Fungal type, god or
 * follower, interact; client-side players and unaligned players are refused.
 */
package com.cyrivan.game.fungal;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class FungalBlockAccess {
    private FungalBlockAccess() {
    }

    public static boolean mayInteract(Player player) {
        return player instanceof ServerPlayer serverPlayer
                && !player.isSpectator()
                && CyriVanSavedData.get(serverPlayer.serverLevel())
                .getAlignment(player.getUUID())
                .map(alignment -> alignment.godType() == GodType.FUNGAL)
                .orElse(false);
    }
}
