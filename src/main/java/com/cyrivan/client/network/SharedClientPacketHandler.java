/*
 * Client-side receivers for packets shared across the gods: HUD state, the pantheon choice screen,
 * the church altar and altar war map screens, and consecrated ground and altar sync. Each handler
 * turns packet data into static client state or a new screen. Dimension ids arrive as strings and
 * are parsed with tryParse. In both sync handlers, a string that does not parse resets the
 * matching client state instead of storing anything. Altar entries reach ChurchAltarClientState
 * through one helper, from both the sync packet and the altar screen packet.
 */
package com.cyrivan.client.network;

import com.cyrivan.client.ui.ConsecratedGroundClientState;
import com.cyrivan.client.ui.CyriVanHudState;
import com.cyrivan.client.ui.PantheonSelectionScreen;
import com.cyrivan.client.ui.church.AltarWarMapScreen;
import com.cyrivan.client.ui.church.ChurchAltarClientState;
import com.cyrivan.client.ui.church.ChurchAltarScreen;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.network.ChurchAltarSyncPacket;
import com.cyrivan.network.ConsecratedGroundSyncPacket;
import com.cyrivan.network.OpenAltarWarMapPacket;
import com.cyrivan.network.OpenChurchAltarScreenPacket;
import com.cyrivan.network.OpenPantheonSelectionPacket;
import com.cyrivan.network.PlayerHudStatePacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;

public final class SharedClientPacketHandler {

    private SharedClientPacketHandler() {
    }

    public static void handlePlayerHudState(PlayerHudStatePacket packet) {
        CyriVanHudState.update(packet);
    }

    public static void handleOpenPantheonSelection(OpenPantheonSelectionPacket packet) {
        // God ids that GodType.byId does not recognise are dropped without notice, so the screen
        // can list fewer gods than the packet sent; for example, three ids with one unknown yield
        // two choices.
        List<GodType> available = packet.availableGodIds().stream()
                .map(GodType::byId)
                .flatMap(Optional::stream)
                .toList();
        Minecraft.getInstance().setScreen(new PantheonSelectionScreen(available, packet.chooseFollower()));
    }

    public static void handleOpenChurchAltarScreen(OpenChurchAltarScreenPacket packet) {
        // Only an active altar is written into client state. An inactive altar is still shown on
        // the screen but leaves stored entries untouched.
        if (packet.altar().active()) {
            updateAltar(ResourceLocation.tryParse(packet.dimensionId()), packet.altar());
        }
        Minecraft.getInstance().setScreen(new ChurchAltarScreen(packet.dimensionId(), packet.altar()));
    }

    public static void handleOpenAltarWarMap(OpenAltarWarMapPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        // The war map keeps the altar screen as its parent only when it is opened from that
        // screen; opened from anywhere else, it gets a null parent.
        Screen parent = minecraft.screen instanceof ChurchAltarScreen ? minecraft.screen : null;
        minecraft.setScreen(new AltarWarMapScreen(packet, parent));
    }

    public static void handleConsecratedGroundSync(ConsecratedGroundSyncPacket packet) {
        ResourceLocation dimensionId = ResourceLocation.tryParse(packet.dimensionId());
        if (dimensionId == null) {
            ConsecratedGroundClientState.reset();
            return;
        }
        // The list is sized to the packet's site count, but sites with an unknown god id are
        // skipped, so the finished list can be shorter.
        List<ConsecratedGroundClientState.ConsecratedSiteView> sites = new ArrayList<>(packet.sites().size());
        for (ConsecratedGroundSyncPacket.ConsecratedSiteView site : packet.sites()) {
            GodType godType = GodType.byId(site.godId()).orElse(null);
            if (godType != null) {
                sites.add(new ConsecratedGroundClientState.ConsecratedSiteView(
                        godType,
                        site.center(),
                        site.strength(),
                        site.radius()));
            }
        }
        // The whole list for the dimension is handed over in one call, including an empty list
        // when no site had a usable god.
        ConsecratedGroundClientState.update(dimensionId, sites);
    }

    public static void handleChurchAltarSync(ChurchAltarSyncPacket packet) {
        ResourceLocation dimensionId = ResourceLocation.tryParse(packet.dimensionId());
        if (dimensionId == null) {
            ChurchAltarClientState.reset();
            return;
        }
        // Each entry goes to updateEntry on its own; this loop clears nothing before applying
        // them.
        for (ChurchAltarSyncPacket.Entry entry : packet.entries()) {
            updateAltar(dimensionId, entry);
        }
    }

    /**
     * The single route into ChurchAltarClientState, shared by the altar screen handler and the
     * sync handler.
     */
    private static void updateAltar(ResourceLocation dimensionId, ChurchAltarSyncPacket.Entry entry) {
        ChurchAltarClientState.updateEntry(dimensionId, entry);
    }
}
