package com.cyrivan.game.water;

import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.water.moisture.WaterMoistureLogic;
import com.cyrivan.game.world.FaithAgeLogic;
import com.cyrivan.game.world.GodConsecrationLogic;

import net.minecraft.server.level.ServerPlayer;

/**
 * Decides when a water god has water to work with. The environment empowers a player standing in
 * water, rain or a bubble column. Stored moisture carries that access onto dry land until it runs
 * out, and the powers also answer on consecrated water ground or during a water faith age.
 */
public final class WaterPowerAccessLogic {
    private WaterPowerAccessLogic() {
    }

    /**
     * Only the surroundings count here; stored moisture and holy ground do not. A soaked entity
     * reads as in water through the vanilla water checks.
     */
    public static boolean isEnvironmentallyEmpowered(ServerPlayer player) {
        return player != null && player.isInWaterRainOrBubble();
    }

    public static boolean hasMoistureAccess(ServerPlayer player) {
        return isEnvironmentallyEmpowered(player) || WaterMoistureLogic.hasStored(player);
    }

    /**
     * Abilities that shape water need either moisture access or a water-aligned place or age.
     */
    public static boolean canUsePowers(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        return hasMoistureAccess(player)
                || GodConsecrationLogic.isOnConsecratedGround(player, GodType.WATER)
                || FaithAgeLogic.isActive(player.serverLevel(), GodType.WATER);
    }
}
