/*
 * Sends a dimension id with a list of site views, each holding a god id, a center, a strength and
 * a radius. Encode writes the dimension, an int count, and then each site's four fields. Decode
 * reads them back in exactly that sequence, so the two methods must change together.
 */
package com.cyrivan.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ConsecratedGroundSyncPacket(String dimensionId, List<ConsecratedSiteView> sites) implements CustomPacketPayload {
    public static final Type<ConsecratedGroundSyncPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "consecrated_ground_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ConsecratedGroundSyncPacket> STREAM_CODEC = StreamCodec.of(ConsecratedGroundSyncPacket::encode, ConsecratedGroundSyncPacket::decode);

    public record ConsecratedSiteView(String godId, BlockPos center, int strength, int radius) {
    }

    public static void encode(RegistryFriendlyByteBuf buffer, ConsecratedGroundSyncPacket packet) {
        buffer.writeUtf(packet.dimensionId());
        // The count is written as a fixed four-byte int, and decode uses it directly as its loop
        // bound.
        buffer.writeInt(packet.sites().size());
        for (ConsecratedSiteView site : packet.sites()) {
            buffer.writeUtf(site.godId());
            buffer.writeBlockPos(site.center());
            buffer.writeInt(site.strength());
            buffer.writeInt(site.radius());
        }
    }

    public static ConsecratedGroundSyncPacket decode(RegistryFriendlyByteBuf buffer) {
        // This string and each god id use readUtf's default length cap, not the explicit 64 used
        // by the ability packet.
        String dimension = buffer.readUtf();
        int size = buffer.readInt();
        // Capping the initial capacity by readableBytes stops a corrupt count from preallocating a
        // huge list: a count of 1,000,000 with 200 bytes left gives a capacity of 200. A negative
        // count makes the ArrayList constructor throw.
        List<ConsecratedSiteView> sites = new ArrayList<>(Math.min(size, buffer.readableBytes()));
        // Each pass reads the god id, center, strength and radius in encode's order, and reading
        // past the buffer's end fails the decode.
        for (int i = 0; i < size; i++) {
            sites.add(new ConsecratedSiteView(
                    buffer.readUtf(),
                    buffer.readBlockPos(),
                    buffer.readInt(),
                    buffer.readInt()
            ));
        }
        return new ConsecratedGroundSyncPacket(dimension, sites);
    }

    @Override
    public Type<ConsecratedGroundSyncPacket> type() {
        return TYPE;
    }
}
