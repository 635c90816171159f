/*
 * Routes beam visual packets to per-player beam state by action: start charging, fire between two
 * points, or clear.
 */
package com.cyrivan.client.network;

import com.cyrivan.client.ui.life.LightBeamClientState;
import com.cyrivan.network.life.LightBeamVisualPacket;

public final class LightClientPacketHandler {
    private LightClientPacketHandler() {
    }

    public static void handleBeamVisual(LightBeamVisualPacket packet) {
        // Every action keys state by player, so a packet without an id is dropped.
        if (packet.playerId() == null) {
            return;
        }
        switch (packet.action()) {
            case START -> LightBeamClientState.start(packet.playerId(), packet.chargeTicks());
            case FIRE -> LightBeamClientState.fire(packet.playerId(), packet.start(), packet.end());
            case CLEAR -> LightBeamClientState.clear(packet.playerId());
        }
    }
}
