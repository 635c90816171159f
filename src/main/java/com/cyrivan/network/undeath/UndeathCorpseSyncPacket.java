/*
 * Sends a dimension id together with a list of corpse UUIDs. On the wire come the dimension
 * string, then an int count, then that many UUIDs of 16 bytes each, and decode reads them back in
 * the same order into a new ArrayList.
 */
package com.cyrivan.network.undeath;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record UndeathCorpseSyncPacket(String dimensionId, List<UUID> corpseIds) implements CustomPacketPayload {
    public static final Type<UndeathCorpseSyncPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "undeath_corpse_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, UndeathCorpseSyncPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> UndeathCorpseSyncPacket.encode(buf, packet),
            buf -> UndeathCorpseSyncPacket.decode(buf)
    );

    public static void encode(RegistryFriendlyByteBuf buf, UndeathCorpseSyncPacket packet) {
        buf.writeUtf(packet.dimensionId());
        buf.writeInt(packet.corpseIds().size());
        for (UUID corpseId : packet.corpseIds()) {
            buf.writeUUID(corpseId);
        }
    }

    public static UndeathCorpseSyncPacket decode(RegistryFriendlyByteBuf buf) {
        String dimensionId = buf.readUtf();
        int size = buf.readInt();
        // The starting capacity is bounded by the bytes still readable, so a huge count does not
        // allocate a huge list up front. With 3 UUIDs and 48 bytes left, the capacity is 3, and
        // reading past the end still fails inside readUUID.
        List<UUID> corpseIds = new ArrayList<>(Math.min(size, buf.readableBytes()));
        for (int i = 0; i < size; i++) {
            corpseIds.add(buf.readUUID());
        }
        return new UndeathCorpseSyncPacket(dimensionId, corpseIds);
    }

    @Override
    public Type<UndeathCorpseSyncPacket> type() {
        return TYPE;
    }
}
