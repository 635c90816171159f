/*
 * Sends whether possession is active and the network id of the host entity, as a boolean followed
 * by a VarInt.
 */
package com.cyrivan.network.undeath;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record UndeathPossessionSyncPacket(boolean active, int hostEntityId) implements CustomPacketPayload {
    public static final Type<UndeathPossessionSyncPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "undeath_possession_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, UndeathPossessionSyncPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> UndeathPossessionSyncPacket.encode(buf, packet),
            buf -> UndeathPossessionSyncPacket.decode(buf)
    );

    public static void encode(RegistryFriendlyByteBuf buf, UndeathPossessionSyncPacket packet) {
        buf.writeBoolean(packet.active());
        // A VarInt takes one to five bytes depending on the value: an id of 300, for example,
        // takes two, while a negative id takes five.
        buf.writeVarInt(packet.hostEntityId());
    }

    public static UndeathPossessionSyncPacket decode(RegistryFriendlyByteBuf buf) {
        // The arguments are read left to right, so the flag is read before the VarInt, just as
        // encode writes them.
        return new UndeathPossessionSyncPacket(buf.readBoolean(), buf.readVarInt());
    }

    @Override
    public Type<UndeathPossessionSyncPacket> type() {
        return TYPE;
    }
}
