/*
 * Sends a list of per-player entries, each with an item id, a block state id and a growth
 * percentage. encode writes the count as a fixed four-byte int, then each entry as UUID, string,
 * int and int. decode mirrors this order and builds a mutable ArrayList of Entry records.
 */
package com.cyrivan.network.plant;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PlantHeartCoreSyncPacket(List<Entry> entries) implements CustomPacketPayload {
    public static final Type<PlantHeartCoreSyncPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "plant_heart_core_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PlantHeartCoreSyncPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, packet) -> encode(buf, packet),
                    buf -> decode(buf)
            );

    public static void encode(RegistryFriendlyByteBuf buf, PlantHeartCoreSyncPacket packet) {
        // writeInt always takes four bytes, so decode has to read the count with readInt, not
        // readVarInt.
        buf.writeInt(packet.entries().size());
        for (Entry entry : packet.entries()) {
            buf.writeUUID(entry.playerId());
            buf.writeUtf(entry.itemId());
            buf.writeInt(entry.blockStateId());
            buf.writeInt(entry.growthPercent());
        }
    }

    public static PlantHeartCoreSyncPacket decode(RegistryFriendlyByteBuf buf) {
        // The count, at most the bytes left, becomes the list capacity before any entry is read,
        // so a negative value makes the ArrayList constructor throw.
        int size = buf.readInt();
        List<Entry> entries = new ArrayList<>(Math.min(size, buf.readableBytes()));
        for (int i = 0; i < size; i++) {
            // Argument order fixes the read order as UUID, itemId, blockStateId, growthPercent,
            // which matches the write order in encode.
            entries.add(new Entry(buf.readUUID(), buf.readUtf(), buf.readInt(), buf.readInt()));
        }
        return new PlantHeartCoreSyncPacket(entries);
    }

    @Override
    public Type<PlantHeartCoreSyncPacket> type() {
        return TYPE;
    }

    /**
     * growthPercent is written as a full four-byte int, and encode applies no range limit to it.
     */
    public record Entry(UUID playerId, String itemId, int blockStateId, int growthPercent) {
    }
}
