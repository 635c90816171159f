/*
 * Describes a tendril link between an owner entity and a target entity in a dimension. Each entity
 * is given both as a UUID and as an int id. The codec writes owner UUID, owner id, target UUID,
 * target id and dimension, with the ints as VarInts.
 */
package com.cyrivan.network.fungal;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record FungalTendrilVisualPacket(UUID owner, int ownerId, UUID target, int targetId, ResourceLocation dimension) implements CustomPacketPayload {
    public static final Type<FungalTendrilVisualPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "fungal_tendril_visual"));
    public static final StreamCodec<RegistryFriendlyByteBuf, FungalTendrilVisualPacket> STREAM_CODEC =
            StreamCodec.of((buf, packet) -> {
                buf.writeUUID(packet.owner());
                buf.writeVarInt(packet.ownerId());
                buf.writeUUID(packet.target());
                buf.writeVarInt(packet.targetId());
                buf.writeResourceLocation(packet.dimension());
            }, buf -> new FungalTendrilVisualPacket(buf.readUUID(), buf.readVarInt(), buf.readUUID(), buf.readVarInt(), buf.readResourceLocation()));

    @Override
    public Type<FungalTendrilVisualPacket> type() {
        return TYPE;
    }
}
