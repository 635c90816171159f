/*
 * Carries a client's acceptance of a death calling to the server: a UUID token plus the chosen
 * GodType. The server passes both, with the sending player, to DeathCalling.accept. The codec
 * writes the UUID and then the enum, and reads them back in that order. The compact constructor
 * throws on a null token or faith, so a malformed decode fails instead of building a partial
 * record.
 */
package com.cyrivan.network;

import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.spirit.DeathCalling;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record AcceptDeathCallingPacket(UUID token, GodType faith) implements CustomPacketPayload {
    public static final Type<AcceptDeathCallingPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "accept_death_calling"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AcceptDeathCallingPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> { buf.writeUUID(packet.token); buf.writeEnum(packet.faith); },
            buf -> new AcceptDeathCallingPacket(buf.readUUID(), buf.readEnum(GodType.class))
    );

    public AcceptDeathCallingPacket {
        if (token == null || faith == null) throw new IllegalArgumentException("Invalid calling choice");
    }

    @Override public Type<AcceptDeathCallingPacket> type() { return TYPE; }

    public static void handle(AcceptDeathCallingPacket packet, IPayloadContext context) {
        // Only a ServerPlayer context triggers acceptance. Any other context, or one with no
        // player, does nothing.
        if (context.player() instanceof ServerPlayer player) DeathCalling.accept(player, packet.token, packet.faith);
    }
}
