/*
 * Describes a mend beam by owner UUID, dimension and two integer endpoints, source and target.
 * Unlike the pulse packet it has no constructor checks, so any int values pass through unchanged.
 * The codec writes the UUID, the resource location, then source and target as var-ints.
 */
package com.cyrivan.network.undeath;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record UndeadMendBeamPacket(UUID owner, ResourceLocation dimension, int source,
                                   int target) implements CustomPacketPayload {
    public static final Type<UndeadMendBeamPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("cyrivan", "undead_mend_beam"));
    public static final StreamCodec<RegistryFriendlyByteBuf, UndeadMendBeamPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> encode(buf, packet), buf -> decode(buf));

    public Type<UndeadMendBeamPacket> type() {
        return TYPE;
    }

    private static UndeadMendBeamPacket decode(RegistryFriendlyByteBuf buf) {
        return new UndeadMendBeamPacket(buf.readUUID(), buf.readResourceLocation(),
                buf.readVarInt(), buf.readVarInt());
    }

    /**
     * This field order is the wire format, and decode reads the same four fields in the same
     * order. Swapping source and target on only one side would reverse the beam.
     */
    private static void encode(RegistryFriendlyByteBuf buf, UndeadMendBeamPacket packet) {
        buf.writeUUID(packet.owner());
        buf.writeResourceLocation(packet.dimension());
        buf.writeVarInt(packet.source());
        buf.writeVarInt(packet.target());
    }
}
