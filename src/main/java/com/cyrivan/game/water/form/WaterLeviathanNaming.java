/*
 * Moves a water god's custom player name into the saved leviathan appearance and then clears the
 * custom name. Players whose god is not water keep their custom name. If the appearance already
 * has a name, that name is kept and the custom name is still cleared.
 */
package com.cyrivan.game.water.form;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;

import net.minecraft.server.level.ServerPlayer;

public final class WaterLeviathanNaming {
    private WaterLeviathanNaming() {
    }

    public static void migrateLegacyName(ServerPlayer player) {
        if (!player.hasCustomName()) {
            return;
        }

        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        if (data.getGod(player.getUUID()).orElse(null) != GodType.WATER) {
            return;
        }

        WaterLeviathanAppearance appearance = data.getWaterLeviathanAppearance(player.getUUID());
        if (appearance.name().isEmpty()) {
            data.setWaterLeviathanAppearance(
                    player.getUUID(),
                    appearance.withName(player.getCustomName().getString())
            );
        }
        player.setCustomName(null);
    }
}
