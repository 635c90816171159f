/*
 * Handles three fungal packets on the client. Ripple and biomass-carrier packets go unchanged to
 * their visual stores, while a mantle sync updates one player's mantle state and then refreshes
 * any player whose form changed.
 */
package com.cyrivan.client.network;

import com.cyrivan.client.CyriVanClient;
import com.cyrivan.client.player.ClientPlayerFormRefresh;
import com.cyrivan.client.renderer.fungal.FungalContactRippleRenderer;
import com.cyrivan.client.ui.fungal.FungalMantleClientState;
import com.cyrivan.game.player.form.PlayerFormSnapshot;
import com.cyrivan.network.fungal.FungalBiomassCarrierVisualPacket;
import com.cyrivan.network.fungal.FungalContactRipplePacket;
import com.cyrivan.network.fungal.FungalMantleSyncPacket;

import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;

public final class FungalClientPacketHandler {
    private FungalClientPacketHandler() {
    }

    public static void handleContactRipple(FungalContactRipplePacket packet) {
        FungalContactRippleRenderer.add(packet);
    }

    public static void handleBiomassCarrierVisual(FungalBiomassCarrierVisualPacket packet) {
        CyriVanClient.addFungalBiomassCarrierVisual(packet);
    }

    public static void handleMantleSync(FungalMantleSyncPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        // The snapshot is taken before the update so that refreshChanged can compare the old forms
        // with the new ones; taken afterwards, it would find no change.
        Map<UUID, PlayerFormSnapshot> previousForms = ClientPlayerFormRefresh.capture(minecraft);
        FungalMantleClientState.update(
                packet.playerId(),
                packet.active(),
                packet.mass(),
                packet.chargeTicks(),
                packet.charging(),
                packet.seed());
        ClientPlayerFormRefresh.refreshChanged(minecraft, previousForms);
    }
}
