/*
 * Lists rooted plants for one dimension. Each entry has a player UUID, a growth value for display,
 * a potted flag and a list of parts, and each part is a block position plus a block state id.
 * encode writes the dimension string, a four-byte entry count, then each entry with its nested
 * part list. decode reads the same layout into one outer ArrayList and a fresh parts list per
 * entry.
 */
package com.cyrivan.network.plant;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RootedPlantSyncPacket(String dimensionId, List<Entry> entries) implements CustomPacketPayload {
    public static final Type<RootedPlantSyncPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "rooted_plant_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RootedPlantSyncPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, packet) -> encode(buf, packet),
                    buf -> decode(buf)
            );

    public static void encode(RegistryFriendlyByteBuf buf, RootedPlantSyncPacket packet) {
        buf.writeUtf(packet.dimensionId());
        buf.writeInt(packet.entries().size());
        for (Entry entry : packet.entries()) {
            buf.writeUUID(entry.playerId());
            // Growth is clamped to 0..100 so it fits in one unsigned byte.
            buf.writeByte(Math.max(0, Math.min(100, entry.visualGrowthPercent())));
            buf.writeBoolean(entry.potted());
            // Parts use a VarInt count while entries use a fixed int count, so decode must read
            // them with readVarInt and readInt respectively.
            buf.writeVarInt(entry.parts().size());
            for (Part part : entry.parts()) {
                // Coordinates are VarInts, so a negative x, y or z always takes five bytes, while
                // small positive values take one or two.
                buf.writeVarInt(part.x());
                buf.writeVarInt(part.y());
                buf.writeVarInt(part.z());
                buf.writeInt(part.blockStateId());
            }
        }
    }

    public static RootedPlantSyncPacket decode(RegistryFriendlyByteBuf buf) {
        String dimensionId = buf.readUtf();
        // This count and partCount set list capacities before reading, at most the bytes left, so
        // a negative value makes the constructor throw.
        int size = buf.readInt();
        List<Entry> entries = new ArrayList<>(Math.min(size, buf.readableBytes()));
        for (int i = 0; i < size; i++) {
            UUID playerId = buf.readUUID();
            // readUnsignedByte yields 0..255, and the clamp in encode keeps the value within
            // 0..100. For example, 150 is sent as 100 and -5 is sent as 0.
            int visualGrowthPercent = buf.readUnsignedByte();
            boolean potted = buf.readBoolean();
            int partCount = buf.readVarInt();
            List<Part> parts = new ArrayList<>(Math.min(partCount, buf.readableBytes()));
            for (int partIndex = 0; partIndex < partCount; partIndex++) {
                parts.add(new Part(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readInt()));
            }
            // Each Entry gets the parts list built in this iteration, so no two entries share a
            // list.
            entries.add(new Entry(playerId, visualGrowthPercent, potted, parts));
        }
        return new RootedPlantSyncPacket(dimensionId, entries);
    }

    @Override
    public Type<RootedPlantSyncPacket> type() {
        return TYPE;
    }

    /**
     * After decode, visualGrowthPercent holds the clamped value, so it can differ from the value
     * in the sender's Entry.
     */
    public record Entry(UUID playerId, int visualGrowthPercent, boolean potted, List<Part> parts) {
    }

    public record Part(int x, int y, int z, int blockStateId) {
    }
}
