/*
 * Carries a spore mark placed on a target entity, named by UUID, in a given dimension at a
 * position, with a small lifetime value. The codec writes the fields in a fixed order. Decoding
 * builds the record through the validating constructor.
 */
package com.cyrivan.network.fungal;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record FungalSporeMarkPacket(
        UUID target,
        ResourceLocation dimension,
        Vec3 position,
        int ttl
) implements CustomPacketPayload {
    public static final Type<FungalSporeMarkPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("cyrivan", "fungal_spore_mark")
    );
    /**
     * The decoder reads the fields in the same order they are written: UUID, dimension id, x, y, z
     * as raw doubles, then ttl as a VarInt. Changing one side without the other shifts every later
     * field.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FungalSporeMarkPacket> STREAM_CODEC =
            StreamCodec.of((buf, packet) -> {
                buf.writeUUID(packet.target());
                buf.writeResourceLocation(packet.dimension());
                buf.writeDouble(packet.position().x);
                buf.writeDouble(packet.position().y);
                buf.writeDouble(packet.position().z);
                buf.writeVarInt(packet.ttl());
            }, buf -> new FungalSporeMarkPacket(
                    buf.readUUID(),
                    buf.readResourceLocation(),
                    new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                    buf.readVarInt()
            ));

    // Rejects non-finite positions and lifetimes outside 0..25
    public FungalSporeMarkPacket {
        // Decoding also passes through this constructor, so a bad packet fails while being read.
        // Checking the squared length catches NaN or infinite components. It also catches huge
        // finite ones such as x = 1e200, whose square overflows to infinity.
        if (!Double.isFinite(position.lengthSqr()) || ttl < 0 || ttl > 25) {
            throw new IllegalArgumentException("Invalid spore mark");
        }
    }

    @Override
    public Type<FungalSporeMarkPacket> type() {
        return TYPE;
    }
}
