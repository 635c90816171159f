/*
 * Describes a fungal biomass carrier visual that runs from a start point to an end point, with an
 * amount and a seed. encode writes both endpoints as six doubles, then the amount as a VarInt and
 * the seed as a full eight-byte long. decode reads them back in exactly that order.
 */
package com.cyrivan.network.fungal;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record FungalBiomassCarrierVisualPacket(Vec3 start, Vec3 end, int amount, long seed)
        implements CustomPacketPayload {
    public static final Type<FungalBiomassCarrierVisualPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "fungal_biomass_carrier_visual"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FungalBiomassCarrierVisualPacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> encode(buffer, packet), buffer -> decode(buffer));

    public static void encode(RegistryFriendlyByteBuf buf, FungalBiomassCarrierVisualPacket packet) {
        buf.writeDouble(packet.start().x());
        buf.writeDouble(packet.start().y());
        buf.writeDouble(packet.start().z());
        buf.writeDouble(packet.end().x());
        buf.writeDouble(packet.end().y());
        buf.writeDouble(packet.end().z());
        // A VarInt takes one byte for amounts up to 127, but a negative amount takes five bytes.
        buf.writeVarInt(packet.amount());
        buf.writeLong(packet.seed());
    }

    public static FungalBiomassCarrierVisualPacket decode(RegistryFriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so the three reads fill x, y, z in
        // the order encode wrote them. Start must be read before end.
        Vec3 start = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        Vec3 end = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        int amount = buf.readVarInt();
        long seed = buf.readLong();
        return new FungalBiomassCarrierVisualPacket(start, end, amount, seed);
    }

    @Override
    public Type<FungalBiomassCarrierVisualPacket> type() { return TYPE; }
}
