// Stand-in of the host (NeoForge): a plain replacement, written from the mod's calls.
package net.neoforged.neoforge.network;

import java.util.function.Consumer;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Sends payloads. To a player: through that player's connection as a custom payload packet.
 * To the server: through the client's connection, which the launcher installs with
 * {@link #setServerSender} when it attaches the client.
 */
public final class PacketDistributor {
    /** Blocks beyond which an entity is not "tracked" by a player in the stand-in. */
    private static final double TRACKING_RANGE = 128.0D;
    private static Consumer<CustomPacketPayload> serverSender = payload -> {
        throw new IllegalStateException("No client connection to send " + payload.type().id() + " to the server");
    };

    private PacketDistributor() {
    }

    /** The launcher installs the local client's connection here. */
    public static void setServerSender(Consumer<CustomPacketPayload> sender) {
        serverSender = sender;
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        serverSender.accept(payload);
        for (CustomPacketPayload more : payloads) {
            serverSender.accept(more);
        }
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (player.connection == null) {
            return;
        }
        player.connection.send(new ClientboundCustomPayloadPacket(payload));
        for (CustomPacketPayload more : payloads) {
            player.connection.send(new ClientboundCustomPayloadPacket(more));
        }
    }

    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        for (ServerPlayer player : level.players()) {
            if (player != entity && player.distanceToSqr(entity) <= TRACKING_RANGE * TRACKING_RANGE) {
                sendToPlayer(player, payload, payloads);
            }
        }
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (entity instanceof ServerPlayer self) {
            sendToPlayer(self, payload, payloads);
        }
        sendToPlayersTrackingEntity(entity, payload, payloads);
    }
}
