/*
 * Client-side receivers for Water packets: opening the leviathan editor, snake and undertow
 * visuals, and the dolphin and leviathan form sync. The two visual handlers drop packets with no
 * id and treat an inactive packet as removal of that id's state. The form sync follows a capture,
 * update, refresh order. Between the update and the refresh, it trims the leviathan renderer's
 * custom textures down to the keys whose appearance is custom.
 */
package com.cyrivan.client.network;

import com.cyrivan.client.player.ClientPlayerFormRefresh;
import com.cyrivan.client.renderer.water.WaterLeviathanFormRenderer;
import com.cyrivan.client.ui.water.WaterDolphinFormClientState;
import com.cyrivan.client.ui.water.WaterLeviathanEditorScreen;
import com.cyrivan.client.ui.water.WaterSnakeClientState;
import com.cyrivan.client.ui.water.WaterUndertowClientState;
import com.cyrivan.game.player.form.PlayerFormSnapshot;
import com.cyrivan.network.water.OpenWaterLeviathanEditorPacket;
import com.cyrivan.network.water.WaterDolphinFormSyncPacket;
import com.cyrivan.network.water.WaterSnakeVisualPacket;
import com.cyrivan.network.water.WaterUndertowVisualPacket;

import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;

public final class WaterClientPacketHandler {

    private WaterClientPacketHandler() {
    }

    public static void handleOpenLeviathanEditor(OpenWaterLeviathanEditorPacket packet) {
        Minecraft.getInstance().setScreen(new WaterLeviathanEditorScreen(packet));
    }

    public static void handleSnakeVisual(WaterSnakeVisualPacket packet) {
        // A packet without a snake id cannot address any entry, so it is dropped before the active
        // check.
        if (packet.snakeId() == null) {
            return;
        }
        if (!packet.active()) {
            WaterSnakeClientState.clear(packet.snakeId());
            return;
        }
        WaterSnakeClientState.update(packet.snakeId(), packet.ownerId(), packet.age(), packet.points());
    }

    public static void handleUndertowVisual(WaterUndertowVisualPacket packet) {
        if (packet.targetUuid() == null) {
            return;
        }
        // Undertow state is keyed by the target UUID; the entity id, age and owner are passed
        // along only on the update path.
        if (!packet.active()) {
            WaterUndertowClientState.clear(packet.targetUuid());
            return;
        }
        WaterUndertowClientState.update(packet.targetUuid(), packet.targetEntityId(), packet.age(), packet.ownerId());
    }

    public static void handleDolphinFormSync(WaterDolphinFormSyncPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        // The snapshot is taken before the update, so refreshChanged can compare the old forms
        // with the new ones.
        Map<UUID, PlayerFormSnapshot> previousForms = ClientPlayerFormRefresh.capture(minecraft);
        WaterDolphinFormClientState.update(
                packet.dolphinPlayers(),
                packet.leviathanPlayers(),
                packet.leviathanGodPlayers(),
                packet.leviathanVariants(),
                packet.leviathanAppearances());
        // Only keys whose appearance is non-null and custom are kept; for example, A custom, B not
        // custom and C null leave the set {A}.
        WaterLeviathanFormRenderer.retainCustomTextures(packet.leviathanAppearances().entrySet().stream()
                .filter(entry -> entry.getValue() != null && entry.getValue().custom())
                .map(Map.Entry::getKey)
                .collect(Collectors.toUnmodifiableSet()));
        ClientPlayerFormRefresh.refreshChanged(minecraft, previousForms);
    }
}
