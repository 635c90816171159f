/*
 * Carries a sequence number and an inside flag, written as a variable-length long followed by a
 * boolean. The constructor requires a positive sequence, and that check also runs on decode, so a
 * zero or negative value on the wire throws IllegalArgumentException.
 */
package com.cyrivan.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SpiritRefractionStatePacket(
        long sequence,
        boolean inside) implements CustomPacketPayload {

    public static final Type<SpiritRefractionStatePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("cyrivan", "spirit_refraction_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SpiritRefractionStatePacket>
            STREAM_CODEC = StreamCodec.of(
                    (buffer, packet) -> {
                        buffer.writeVarLong(packet.sequence);
                        buffer.writeBoolean(packet.inside);
                    },
                    buffer -> new SpiritRefractionStatePacket(
                            buffer.readVarLong(), buffer.readBoolean()));

    public SpiritRefractionStatePacket {
        if (sequence <= 0L) {
            throw new IllegalArgumentException("Invalid refraction correction");
        }
    }

    @Override
    public Type<SpiritRefractionStatePacket> type() {
        return TYPE;
    }
}
