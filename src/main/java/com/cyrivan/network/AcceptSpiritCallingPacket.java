/*
 * Sends the UUID of a spirit encounter, which the server passes with the sending player to
 * SpiritCalling.accept. The stream codec reads and writes only that UUID. The compact constructor
 * rejects a null encounter, so decoding can never yield an empty packet.
 */
package com.cyrivan.network;

import com.cyrivan.game.spirit.SpiritCalling;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record AcceptSpiritCallingPacket(UUID encounter) implements CustomPacketPayload {
    public static final Type<AcceptSpiritCallingPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("cyrivan", "accept_spirit_calling")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, AcceptSpiritCallingPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> buf.writeUUID(packet.encounter),
            buf -> new AcceptSpiritCallingPacket(buf.readUUID())
    );

    public AcceptSpiritCallingPacket {
        if (encounter == null) throw new IllegalArgumentException("Missing encounter");
    }

    public static void handle(AcceptSpiritCallingPacket packet, IPayloadContext context) {
        // The instanceof check means packets from a context without a ServerPlayer are ignored.
        if (context.player() instanceof ServerPlayer player) SpiritCalling.accept(player, packet.encounter);
    }

    @Override public Type<AcceptSpiritCallingPacket> type() { return TYPE; }
}
