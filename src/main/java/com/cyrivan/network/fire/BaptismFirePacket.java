/*
 * Describes a baptism fire visual for one target: its UUID, dimension, position, width and height,
 * and whether it was killed. The codec writes the fields in record order, with the position as
 * three doubles. The reader rebuilds them in that order through the canonical constructor, so
 * decoded packets pass the same validation as packets built locally.
 */
package com.cyrivan.network.fire;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record BaptismFirePacket(UUID target, ResourceLocation dimension, Vec3 position, float width, float height,
        boolean killed) implements CustomPacketPayload {
    public static final Type<BaptismFirePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "baptism_fire"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BaptismFirePacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> {
                buffer.writeUUID(packet.target());
                buffer.writeResourceLocation(packet.dimension());
                // The position goes out as x, y, z, and the reader fills the new Vec3 from three
                // reads in that order.
                buffer.writeDouble(packet.position().x);
                buffer.writeDouble(packet.position().y);
                buffer.writeDouble(packet.position().z);
                buffer.writeFloat(packet.width());
                buffer.writeFloat(packet.height());
                buffer.writeBoolean(packet.killed());
            },
            buffer -> new BaptismFirePacket(
                    buffer.readUUID(),
                    buffer.readResourceLocation(),
                    new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                    buffer.readFloat(),
                    buffer.readFloat(),
                    buffer.readBoolean()));

    /**
     * This check rejects null references and a position whose squared length is not finite. That
     * covers NaN or infinite components, and components so large that squaring them overflows.
     * Width must be within 0.1 to 16 and height within 0.1 to 32. For example, width 0.05 or
     * height 40 throws IllegalArgumentException.
     */
    public BaptismFirePacket {
        if (target == null || dimension == null || position == null || !Double.isFinite(position.lengthSqr())
                || !Float.isFinite(width) || width < 0.1F || width > 16.0F
                || !Float.isFinite(height) || height < 0.1F || height > 32.0F) {
            throw new IllegalArgumentException("Invalid baptism visual");
        }
    }

    @Override
    public Type<BaptismFirePacket> type() {
        return TYPE;
    }
}
