/*
 * Runs Goliath upkeep for Leviathan players. tryStart checks for room, then charges the Blood Sea
 * upkeep cost up front for 20 ticks. tick, called with whether the player is still a Leviathan,
 * renews that payment whenever the overworld clock reaches the paid-until tick. The paid-until
 * tick lives on the player through LeviathanMultipartPlayer; clear zeroes it and drops any bite
 * target, and a failed payment reverts the form through GodPlayerFormController.
 */
package com.cyrivan.game.water.form;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.player.GodPlayerStateLogic;
import com.cyrivan.game.player.form.GodPlayerFormController;
import com.cyrivan.game.player.form.PlayerFormSnapshot;
import com.cyrivan.game.support.GodSupportLogic;
import com.cyrivan.game.water.WaterBloodSeaLogic;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.player.Player;

public final class WaterGoliathLogic {
    static final float SCALE = 3F;

    private WaterGoliathLogic() {
    }

    public static boolean active(Player player) {
        return player instanceof LeviathanMultipartPlayer state && state.cyrivan$isGoliath();
    }

    /**
     * Two thirds of the Leviathan height, so a 3.0-block body gives 2.0 extra; returns 0 when
     * Goliath is inactive or no dimensions are known.
     */
    public static double extraBodyHeight(ServerPlayer player) {
        if (!active(player)) {
            return 0.0D;
        }

        EntityDimensions dimensions = WaterFormLogic.getLeviathanDimensions(player);
        return dimensions == null ? 0.0D : dimensions.height() * 0.6666666666666667;
    }

    public static boolean tryStart(ServerPlayer player, CyriVanSavedData data) {
        if (!(player instanceof LeviathanMultipartPlayer state)) {
            return false;
        }

        // Room is checked before faith is taken, so an obstructed start costs nothing.
        if (!WaterFormLogic.canGrowGoliath(player)) {
            GodSupportLogic.showTransientPlayerMessage(
                    player, Component.translatable("cyrivan.water.goliath.no_room")
            );
            return false;
        }

        int cost = WaterBloodSeaLogic.upkeepFaithCost();
        if (!data.consumeFaith(player.getUUID(), cost)) {
            GodSupportLogic.showTransientPlayerMessage(
                    player, Component.translatable("cyrivan.ability.faith_low", cost)
            );
            return false;
        }

        // The first second is prepaid; tick charges next when the overworld clock reaches this
        // value.
        state.cyrivan$setGoliathPaidUntil(clock(player) + 20L);
        return true;
    }

    public static void clear(ServerPlayer player) {
        // Does nothing unless Goliath is active, so a second call returns at once.
        if (!(player instanceof LeviathanMultipartPlayer state) || !state.cyrivan$isGoliath()) {
            return;
        }

        state.cyrivan$setGoliathPaidUntil(0L);
        WaterLeviathanBiteLogic.clear(player.getUUID());
    }

    public static void tick(ServerPlayer player, boolean leviathan) {
        if (!(player instanceof LeviathanMultipartPlayer state) || !state.cyrivan$isGoliath()) {
            return;
        }

        // Losing Leviathan, death or spectator mode drops Goliath at once without charging;
        // refreshDimensions recomputes the hitbox because no form transition runs on this path.
        if (!leviathan || !player.isAlive() || player.isSpectator()) {
            clear(player);
            player.refreshDimensions();
            return;
        }

        long now = clock(player);
        // Still inside the paid window, so there is nothing to charge.
        if (now < state.cyrivan$goliathPaidUntil()) {
            return;
        }

        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        if (data.consumeFaith(player.getUUID(), WaterBloodSeaLogic.upkeepFaithCost())) {
            state.cyrivan$setGoliathPaidUntil(now + 20L);
        } else {
            // The snapshot is taken before clear, so completeTransition can compare the Goliath
            // form with the reverted one.
            PlayerFormSnapshot before = GodPlayerFormController.capture(player);
            clear(player);
            GodPlayerFormController.completeTransition(
                    player, before, "water-goliath-upkeep-ended", null
            );
            GodSupportLogic.showTransientPlayerMessage(
                    player, Component.translatable("cyrivan.water.goliath.faith_ended")
            );
        }
        // The HUD is resynced here only for players who are not gods.
        if (!data.isGod(player.getUUID())) {
            GodPlayerStateLogic.syncHud(player, data);
        }
    }

    /**
     * Overworld game time serves as one clock for players in every dimension.
     */
    private static long clock(ServerPlayer player) {
        return player.serverLevel().getServer().overworld().getGameTime();
    }
}
