/*
 * Removes underwater mining penalties for followers of the Water god. A below-one submerged
 * multiplier is raised to 1.0, and a Water follower in water passes the ground check. Faith is
 * read from saved data on the server; on the client, a predicate installed through
 * setClientWaterPlayer decides, and it defaults to false.
 */
package com.cyrivan.game.water;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;

import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.player.Player;

public final class WaterMiningLogic {
	private static volatile Predicate<Player> clientWaterPlayer = player -> false;

	private WaterMiningLogic() {
	}

	public static void setClientWaterPlayer(Predicate<Player> check) {
		clientWaterPlayer = check;
	}

	public static double submergedMultiplier(Player player, double original) {
		return original < 1.0 && isWaterPlayer(player) ? 1.0 : original;
	}

	public static boolean passesGroundCheck(Player player, boolean grounded) {
		return grounded || (player.isInWaterOrBubble() || player.isEyeInFluid(FluidTags.WATER)) && isWaterPlayer(player);
	}

	private static boolean isWaterPlayer(Player player) {
		if (player instanceof ServerPlayer serverPlayer) {
			return CyriVanSavedData.get(serverPlayer.serverLevel()).getGod(player.getUUID()).orElse(null)
					== GodType.WATER;
		}
		return player.level().isClientSide() && clientWaterPlayer.test(player);
	}
}
