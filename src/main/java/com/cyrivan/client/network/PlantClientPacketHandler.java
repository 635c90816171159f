/*
 * Applies plant sync packets to client state. Rooted-plant and heart-core syncs each build a full
 * per-player map from the packet entries, replace the stored state, and surround the change with a
 * form snapshot and refresh. Grapple packets pass straight through, and vine lash packets update
 * or clear one vine by id.
 */
package com.cyrivan.client.network;

import com.cyrivan.client.CyriVanClient;
import com.cyrivan.client.player.ClientPlayerFormRefresh;
import com.cyrivan.client.ui.plant.PlantHeartCoreClientState;
import com.cyrivan.client.ui.plant.PlantVineLashClientState;
import com.cyrivan.client.ui.plant.RootedPlantClientState;
import com.cyrivan.game.player.form.PlayerFormSnapshot;
import com.cyrivan.network.plant.PlantGrappleSyncPacket;
import com.cyrivan.network.plant.PlantHeartCoreSyncPacket;
import com.cyrivan.network.plant.PlantVineLashVisualPacket;
import com.cyrivan.network.plant.RootedPlantSyncPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

public final class PlantClientPacketHandler {
    private PlantClientPacketHandler() {
    }

    public static void handleRootedPlantSync(RootedPlantSyncPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        Map<UUID, PlayerFormSnapshot> previousForms = ClientPlayerFormRefresh.capture(minecraft);
        ResourceLocation dimensionId = ResourceLocation.tryParse(packet.dimensionId());
        // An unparseable dimension clears all rooted state rather than keeping stale entries, and
        // forms are still refreshed because the reset may change them.
        if (dimensionId == null) {
            RootedPlantClientState.reset();
            ClientPlayerFormRefresh.refreshChanged(minecraft, previousForms);
            return;
        }
        // Built fresh for each packet and handed over whole, so players left out of the packet
        // drop out of the state; if a player id appears twice, the later entry wins.
        Map<UUID, RootedPlantClientState.RootedPlantView> rooted = new HashMap<>();
        for (RootedPlantSyncPacket.Entry entry : packet.entries()) {
            List<RootedPlantClientState.RootedPlantPart> parts = new ArrayList<>(entry.parts().size());
            for (RootedPlantSyncPacket.Part part : entry.parts()) {
                parts.add(new RootedPlantClientState.RootedPlantPart(part.x(), part.y(), part.z(), part.blockStateId()));
            }
            // List.copyOf gives the view an unmodifiable list, so the parts list built here cannot
            // change it later.
            rooted.put(entry.playerId(), new RootedPlantClientState.RootedPlantView(
                    entry.visualGrowthPercent(),
                    entry.potted(),
                    List.copyOf(parts)));
        }
        RootedPlantClientState.update(dimensionId, rooted);
        ClientPlayerFormRefresh.refreshChanged(minecraft, previousForms);
    }

    public static void handlePlantHeartCoreSync(PlantHeartCoreSyncPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        Map<UUID, PlayerFormSnapshot> previousForms = ClientPlayerFormRefresh.capture(minecraft);
        Map<UUID, PlantHeartCoreClientState.HeartCoreView> heartCores = new HashMap<>();
        for (PlantHeartCoreSyncPacket.Entry entry : packet.entries()) {
            ResourceLocation itemId = ResourceLocation.tryParse(entry.itemId());
            // An entry with an unparseable item id is skipped, which leaves that player without a
            // heart core in the new map.
            if (itemId != null) {
                heartCores.put(entry.playerId(), new PlantHeartCoreClientState.HeartCoreView(
                        itemId,
                        entry.blockStateId(),
                        entry.growthPercent()));
            }
        }
        PlantHeartCoreClientState.update(heartCores);
        ClientPlayerFormRefresh.refreshChanged(minecraft, previousForms);
    }

    public static void handlePlantGrappleSync(PlantGrappleSyncPacket packet) {
        CyriVanClient.updatePlantGrappleVisual(packet);
    }

    public static void handlePlantVineLashVisual(PlantVineLashVisualPacket packet) {
        // An inactive packet ignores age and points and only removes the vine with that id.
        if (packet.active()) {
            PlantVineLashClientState.update(packet.vineId(), packet.age(), packet.points());
        } else {
            PlantVineLashClientState.clear(packet.vineId());
        }
    }
}
