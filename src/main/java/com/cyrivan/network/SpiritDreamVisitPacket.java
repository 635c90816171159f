/*
 * Tells a client about a spirit dream visit: whether it is active, a dimension id, an anchor
 * point, a GodType presence and a remaining count. The writer and reader handle the fields in the
 * same order. Decoding runs the compact constructor, so received values face the same bounds as
 * locally built ones.
 */
package com.cyrivan.network;

import com.cyrivan.game.alignment.GodType;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record SpiritDreamVisitPacket(
        boolean active,
        ResourceLocation dimension,
        Vec3 anchor,
        GodType presence,
        int remaining)
        implements CustomPacketPayload
{
    public static final CustomPacketPayload.Type<SpiritDreamVisitPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("cyrivan", "spirit_visit"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SpiritDreamVisitPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) ->
            {
                buf.writeBoolean(packet.active());
                buf.writeResourceLocation(packet.dimension());
                buf.writeDouble(packet.anchor().x);
                buf.writeDouble(packet.anchor().y);
                buf.writeDouble(packet.anchor().z);
                // writeEnum sends the ordinal, so the order of the GodType constants is part of
                // the wire format.
                buf.writeEnum(packet.presence());
                buf.writeVarInt(packet.remaining());
            },
            buf -> new SpiritDreamVisitPacket(
                    buf.readBoolean(),
                    buf.readResourceLocation(),
                    new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                    buf.readEnum(GodType.class),
                    buf.readVarInt()));

    /**
     * The anchor must be finite, within 30,000,000 on x and z and within 20,000,000 on y, and
     * remaining must lie in 0 to 2400. The active flag is not constrained. Example: an anchor x of
     * NaN, or remaining of 2401, throws.
     */
    public SpiritDreamVisitPacket
    {
        if (dimension == null || anchor == null || !Double.isFinite(anchor.x)
                || !Double.isFinite(anchor.y) || !Double.isFinite(anchor.z)
                || Math.abs(anchor.x) > 30_000_000D || Math.abs(anchor.z) > 30_000_000D
                || Math.abs(anchor.y) > 20_000_000D || presence == null || remaining < 0
                || remaining > 2400)
            throw new IllegalArgumentException("Invalid spirit visit");
    }

    @Override
    public CustomPacketPayload.Type<SpiritDreamVisitPacket> type()
    {
        return TYPE;
    }
}
