/*
 * Picks the ability list the HUD shows for a god type. The packet's follower flag selects the
 * alignment list unless compact god form is active. For the End god in Shulker form the list's
 * void_anchor entry becomes the shulker bullet.
 */
package com.cyrivan.client.hud;

import com.cyrivan.client.ui.end.EndFormClientState;
import com.cyrivan.client.ui.end.EndMorphClientState;
import com.cyrivan.game.ability.GodAbility;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.end.EndMorphMode;
import com.cyrivan.network.PlayerHudStatePacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

public final class GodHudAbilityResolver {
    private GodHudAbilityResolver() {
    }

    public static List<GodAbility> abilities(GodType godType, PlayerHudStatePacket state) {
        // Only the key's presence counts; its duration value is ignored.
        boolean compactGodForm = state.activeDurations().containsKey("compact_god_form");
        return abilities(godType, state.follower() && !compactGodForm);
    }

    private static List<GodAbility> abilities(GodType godType, boolean follower) {
        List<GodAbility> abilities = GodAbility.forAlignment(godType, follower);
        if (godType != GodType.END) {
            return abilities;
        }
        Player player = Minecraft.getInstance().player;
        // With a player, the morph comes from EndFormClientState for that player's UUID; without
        // one, from the locally selected morph.
        EndMorphMode morph = player != null
                ? EndMorphMode.byId(EndFormClientState.morphId(player.getUUID()))
                : EndMorphClientState.selected();
        if (morph != EndMorphMode.SHULKER) {
            return abilities;
        }
        // In Shulker form the shulker bullet takes the place of void_anchor, keeping the order.
        List<GodAbility> swapped = new ArrayList<>(abilities);
        for (int i = 0; i < swapped.size(); i++) {
            if ("void_anchor".equals(swapped.get(i).id())) {
                swapped.set(i, GodAbility.SHULKER_BULLET);
                break;
            }
        }
        return swapped;
    }
}
