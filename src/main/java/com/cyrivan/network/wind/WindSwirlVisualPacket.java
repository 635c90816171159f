/*
 * Describes a swirl visual for one target: its UUID, an entity id sent as a VarInt, a dimension id
 * and a remaining count. The codec is written inline, and the compact constructor validates every
 * instance, whether built locally or produced by decoding.
 */
package com.cyrivan.network.wind;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record WindSwirlVisualPacket(
        UUID target,
        int entityId,
        ResourceLocation dimension,
        int remaining
) implements CustomPacketPayload {
    public static final Type<WindSwirlVisualPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "wind_swirl_visual"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WindSwirlVisualPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> {
                buf.writeUUID(packet.target());
                buf.writeVarInt(packet.entityId());
                buf.writeResourceLocation(packet.dimension());
                buf.writeVarInt(packet.remaining());
            },
            buf -> new WindSwirlVisualPacket(
                    buf.readUUID(),
                    buf.readVarInt(),
                    buf.readResourceLocation(),
                    buf.readVarInt()
            )
    );

    /**
     * Because decoding also goes through this constructor, a received remaining of 101 or -1
     * throws IllegalArgumentException while the packet is being read; 0 and 100 are both accepted.
     */
    public WindSwirlVisualPacket {
        if (target == null || dimension == null || remaining < 0 || remaining > 100) {
            throw new IllegalArgumentException("Invalid wind swirl visual");
        }
    }

    @Override
    public Type<WindSwirlVisualPacket> type() {
        return TYPE;
    }
}
