/*
 * Client-side receivers for Undeath packets: settings, possession, corpse set, minion visuals and
 * minion roster. Packets meant for a screen either update the matching screen that is already open
 * or open a new one. State packets are written straight into static client state holders. The
 * settings packet opens its screen only when it asks to and only when the Undeath god ability
 * settings screen is showing; that screen then becomes the parent.
 */
package com.cyrivan.client.network;

import com.cyrivan.client.hud.GodAbilitySettingsScreen;
import com.cyrivan.client.ui.undeath.UndeathCorpseClientState;
import com.cyrivan.client.ui.undeath.UndeathMinionRosterScreen;
import com.cyrivan.client.ui.undeath.UndeathMinionStatsScreen;
import com.cyrivan.client.ui.undeath.UndeathMinionVisualClientState;
import com.cyrivan.client.ui.undeath.UndeathPartyScreen;
import com.cyrivan.client.ui.undeath.UndeathPossessionClientState;
import com.cyrivan.client.ui.undeath.UndeathSettingsScreen;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.network.undeath.UndeathCorpseSyncPacket;
import com.cyrivan.network.undeath.UndeathMinionRosterPacket;
import com.cyrivan.network.undeath.UndeathMinionVisualPacket;
import com.cyrivan.network.undeath.UndeathPossessionSyncPacket;
import com.cyrivan.network.undeath.UndeathSettingsPacket;

import java.util.HashSet;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

public final class UndeathClientPacketHandler {

    public static void handleSettings(UndeathSettingsPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        // An open settings screen is always refreshed in place, whatever open() says. Otherwise
        // nothing opens unless open() is true and the current ability settings screen belongs to
        // GodType.UNDEATH.
        if (mc.screen instanceof UndeathSettingsScreen settings) {
            settings.update(packet);
        } else if (packet.open()
                && mc.screen instanceof GodAbilitySettingsScreen parent
                && parent.godType() == GodType.UNDEATH) {
            mc.setScreen(new UndeathSettingsScreen(parent, packet));
        }
    }

    private UndeathClientPacketHandler() {
    }

    public static void handlePossessionSync(UndeathPossessionSyncPacket packet) {
        UndeathPossessionClientState.update(packet.active(), packet.hostEntityId());
    }

    public static void handleCorpseSync(UndeathCorpseSyncPacket packet) {
        ResourceLocation dimensionId = ResourceLocation.tryParse(packet.dimensionId());
        // A dimension string that does not parse clears all corpse state instead of keeping stale
        // ids.
        if (dimensionId == null) {
            UndeathCorpseClientState.reset();
            return;
        }

        // Copying into a HashSet merges duplicate ids and gives the state a set of its own instead
        // of the packet's list.
        UndeathCorpseClientState.update(dimensionId, new HashSet<>(packet.corpseIds()));
    }

    public static void handleMinionVisual(UndeathMinionVisualPacket packet) {
        UndeathMinionVisualClientState.update(packet.minionId(), packet.active(), packet.ascended());
    }

    public static void handleMinionRoster(UndeathMinionRosterPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        // The three screens that take the roster are checked in this order, and the first match is
        // updated in place. From any other screen, or from no screen, the packet opens a new
        // roster screen.
        if (minecraft.screen instanceof UndeathPartyScreen parties) {
            parties.update(packet);
        } else if (minecraft.screen instanceof UndeathMinionStatsScreen stats) {
            stats.update(packet);
        } else if (minecraft.screen instanceof UndeathMinionRosterScreen roster) {
            roster.update(packet);
        } else {
            minecraft.setScreen(new UndeathMinionRosterScreen(packet));
        }
    }
}
