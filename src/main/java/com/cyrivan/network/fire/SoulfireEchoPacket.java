/*
 * Carries a soulfire echo: target UUID, entity id, dimension, a direction vector and a strength.
 * The codec writes the entity id as a VarInt and the direction as three doubles. Decoding goes
 * through the validating constructor, so bad values from the buffer throw there.
 */
package com.cyrivan.network.fire;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record SoulfireEchoPacket(UUID target, int entityId, ResourceLocation dimension, Vec3 direction, float strength)
        implements CustomPacketPayload {
    public static final Type<SoulfireEchoPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "soulfire_echo"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SoulfireEchoPacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> {
                buffer.writeUUID(packet.target());
                buffer.writeVarInt(packet.entityId());
                buffer.writeResourceLocation(packet.dimension());
                buffer.writeDouble(packet.direction().x);
                buffer.writeDouble(packet.direction().y);
                buffer.writeDouble(packet.direction().z);
                buffer.writeFloat(packet.strength());
            },
            buffer -> new SoulfireEchoPacket(
                    buffer.readUUID(),
                    buffer.readVarInt(),
                    buffer.readResourceLocation(),
                    new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                    buffer.readFloat()));

    /**
     * The finiteness test must come first: if the squared length is NaN, both range comparisons
     * are false and a NaN vector would slip through. The direction must be near unit length, with
     * squared length between 0.5 and 1.01 (length roughly 0.707 to 1.005). For example, (1,1,0)
     * has squared length 2 and is rejected. Strength must lie in (0, 1], so 0 throws and 1 passes.
     */
    public SoulfireEchoPacket {
        if (target == null || dimension == null || direction == null || !Double.isFinite(direction.lengthSqr())
                || direction.lengthSqr() < 0.5D || direction.lengthSqr() > 1.01D
                || !Float.isFinite(strength) || strength <= 0.0F || strength > 1.0F) {
            throw new IllegalArgumentException("Invalid soulfire echo");
        }
    }

    @Override public Type<SoulfireEchoPacket> type() { return TYPE; }
}
