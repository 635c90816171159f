/*
 * Client-side receivers for End packets. One handler opens either the portal rules screen or the
 * form editor. The other rebuilds the full table of End form views from a sync packet. It captures
 * the current player forms before storing the new table, then refreshes vision and player models,
 * so that refreshChanged can compare the old forms with the new ones.
 */
package com.cyrivan.client.network;

import com.cyrivan.client.CyriVanClient;
import com.cyrivan.client.player.ClientPlayerFormRefresh;
import com.cyrivan.client.ui.end.EndFormClientState;
import com.cyrivan.client.ui.end.EndFormEditorScreen;
import com.cyrivan.client.ui.end.EndPortalRulesScreen;
import com.cyrivan.game.player.form.PlayerFormSnapshot;
import com.cyrivan.network.end.EndFormSyncPacket;
import com.cyrivan.network.end.OpenEndFormEditorPacket;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;

public final class EndClientPacketHandler {

    private EndClientPacketHandler() {
    }

    public static void handleOpenFormEditor(OpenEndFormEditorPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        // The rules screen is given the currently open screen as its parent, while the editor
        // screen is built from the packet alone.
        minecraft.setScreen(packet.openPortalRules()
                ? new EndPortalRulesScreen(minecraft.screen, packet.portalRules())
                : new EndFormEditorScreen(packet));
    }

    public static void handleFormSync(EndFormSyncPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        Map<UUID, PlayerFormSnapshot> previousForms = ClientPlayerFormRefresh.capture(minecraft);
        Map<UUID, EndFormClientState.EndFormView> forms = new HashMap<>();
        // The map is rebuilt from scratch for each packet: players missing from the packet get no
        // entry here, and if a player id appears twice, the later entry wins.
        for (EndFormSyncPacket.Entry entry : packet.entries()) {
            forms.put(entry.playerId(), new EndFormClientState.EndFormView(
                    entry.morphId(),
                    entry.shulkerFaceId(),
                    entry.shulkerOpen(),
                    entry.modeEnabled(),
                    entry.bodyEnabled(),
                    entry.skinEnabled(),
                    entry.visionEnabled(),
                    entry.shulkerHeadEnabled(),
                    entry.endermiteHeadEnabled(),
                    entry.reactiveTeleportEnabled(),
                    entry.active(),
                    entry.follower(),
                    entry.eyeColor()
            ));
        }
        // The update must come after the capture and before both refreshes, so that the refreshes
        // read the new forms and the capture still holds the old ones.
        EndFormClientState.update(forms);
        CyriVanClient.refreshEndermanVision();
        ClientPlayerFormRefresh.refreshChanged(minecraft, previousForms);
    }
}
