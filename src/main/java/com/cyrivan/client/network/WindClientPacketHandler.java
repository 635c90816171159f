/*
 * Applies wind packets received on the client. Each static handler either opens the wing editor
 * screen or copies packet fields into one of the wind client-state holders. The class has no
 * instances, so the handlers are called directly.
 */
package com.cyrivan.client.network;

import com.cyrivan.client.ui.wind.WindCarryClientState;
import com.cyrivan.client.ui.wind.WindElytraClientState;
import com.cyrivan.client.ui.wind.WindWingClientState;
import com.cyrivan.client.ui.wind.WindWingEditorScreen;
import com.cyrivan.network.wind.OpenWindWingEditorPacket;
import com.cyrivan.network.wind.WindCarrySyncPacket;
import com.cyrivan.network.wind.WindElytraStatePacket;
import com.cyrivan.network.wind.WindWingTextureSyncPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

public final class WindClientPacketHandler {
    private WindClientPacketHandler() {
    }

    public static void handleOpenWingEditor(OpenWindWingEditorPacket packet) {
        Minecraft.getInstance().setScreen(new WindWingEditorScreen(packet));
    }

    public static void handleCarrySync(WindCarrySyncPacket packet) {
        // A packet without a player id can't be keyed into the carry state, so it is dropped.
        if (packet.playerId() == null) {
            return;
        }
        // An inactive packet clears this player's carry entry, and its block id and tint are
        // ignored.
        if (!packet.active()) {
            WindCarryClientState.remove(packet.playerId());
            return;
        }
        // tryParse returns null for a malformed id instead of throwing, so update may receive a
        // null block id.
        ResourceLocation blockId = ResourceLocation.tryParse(packet.blockId());
        WindCarryClientState.update(packet.playerId(), blockId, packet.tintColor());
    }

    public static void handleElytraState(WindElytraStatePacket packet) {
        // The packet carries no player id, so its three values go to a single elytra state rather
        // than a per-player entry.
        WindElytraClientState.update(packet.active(), packet.pressure(), packet.stalled());
    }

    public static void handleWingTextureSync(WindWingTextureSyncPacket packet) {
        // The two maps are keyed by player id. If an id repeats in the packet, the later entry
        // overwrites the earlier one in both maps.
        java.util.Map<java.util.UUID, WindWingClientState.WingDesign> wings = new java.util.HashMap<>();
        java.util.Map<java.util.UUID, Boolean> activeStates = new java.util.HashMap<>();
        for (WindWingTextureSyncPacket.Entry entry : packet.entries()) {
            wings.put(entry.playerId(), new WindWingClientState.WingDesign(
                entry.pixels(),
                entry.particlePixels(),
                entry.centerOffset(),
                entry.rotationDegrees(),
                entry.verticalOffset(),
                entry.depthOffset(),
                entry.yawOffsetDegrees(),
                entry.bendDegrees(),
                entry.flightCenterOffset(),
                entry.flightRotationDegrees(),
                entry.flightVerticalOffset(),
                entry.flightDepthOffset(),
                entry.flightYawOffsetDegrees(),
                entry.flightBendDegrees(),
                entry.flapSpeed(),
                entry.visible()
            ));
            activeStates.put(entry.playerId(), entry.active());
        }
        // Both maps are handed over in one call, after every entry has been read.
        WindWingClientState.update(wings, activeStates);
    }
}
