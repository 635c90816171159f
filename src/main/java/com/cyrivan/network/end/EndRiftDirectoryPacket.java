/*
 * Sends the client up to 128 rift directory entries for one dimension and altar. Each entry has a
 * pair UUID, a second flag, an owner name, an entrance point, a destination dimension and a
 * destination point. Strings are length-capped on both sides, 128 for dimensions and 16 for owner
 * names. Every point is range-checked on write and on read, and the package-visible point helpers
 * let EndRiftRoutePacket reuse the same layout and checks.
 */
package com.cyrivan.network.end;

import com.cyrivan.game.end.rift.EndSpatialRiftLogic;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record EndRiftDirectoryPacket(
        String dimension,
        BlockPos altar,
        List<EndSpatialRiftLogic.DirectoryEntry> entries) implements CustomPacketPayload {

    public static final int MAX_ENTRIES = 128;
    public EndRiftDirectoryPacket {
        // Copying first means the size check sees a fixed snapshot and the record holds an
        // unmodifiable list. List.copyOf also throws on a null list or null entries.
        entries = List.copyOf(entries);
        if (entries.size() > MAX_ENTRIES) {
            throw new IllegalArgumentException("Too many rift entries");
        }
    }
    public static final Type<EndRiftDirectoryPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("cyrivan", "end_rift_directory"));
    public static final StreamCodec<RegistryFriendlyByteBuf, EndRiftDirectoryPacket> STREAM_CODEC =
            StreamCodec.of(EndRiftDirectoryPacket::encode, EndRiftDirectoryPacket::decode);

    public static void encode(RegistryFriendlyByteBuf buffer, EndRiftDirectoryPacket packet) {
        buffer.writeUtf(packet.dimension(), 128);
        buffer.writeBlockPos(packet.altar());
        buffer.writeVarInt(packet.entries().size());
        for (EndSpatialRiftLogic.DirectoryEntry entry : packet.entries()) {
            buffer.writeUUID(entry.pairId());
            buffer.writeBoolean(entry.second());
            buffer.writeUtf(entry.ownerName(), 16);
            point(buffer, entry.entrance());
            buffer.writeUtf(entry.destinationDimension(), 128);
            point(buffer, entry.destination());
        }
    }

    public static EndRiftDirectoryPacket decode(RegistryFriendlyByteBuf buffer) {
        String dimension = buffer.readUtf(128);
        BlockPos altar = buffer.readBlockPos();
        int size = buffer.readVarInt();
        // Rejected before allocation. The decoder throws DecoderException here, whereas the
        // constructor's own check would throw IllegalArgumentException.
        if (size < 0 || size > MAX_ENTRIES) {
            throw new DecoderException("Invalid rift entry count");
        }
        List<EndSpatialRiftLogic.DirectoryEntry> entries = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            // Java evaluates arguments left to right, which matches the encoder's order: UUID,
            // flag, owner name, entrance, destination dimension, destination.
            entries.add(new EndSpatialRiftLogic.DirectoryEntry(buffer.readUUID(),
                    buffer.readBoolean(), buffer.readUtf(16), point(buffer),
                    buffer.readUtf(128), point(buffer)));
        }
        return new EndRiftDirectoryPacket(dimension, altar, entries);
    }

    static void point(RegistryFriendlyByteBuf buffer, Vec3 position) {
        validate(position);
        buffer.writeDouble(position.x);
        buffer.writeDouble(position.y);
        buffer.writeDouble(position.z);
    }

    static Vec3 point(RegistryFriendlyByteBuf buffer) {
        Vec3 position = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        validate(position);
        return position;
    }

    /**
     * Each axis must be finite and within ±32,000,000. The same check runs when writing, so an
     * out-of-range point makes encoding throw DecoderException as well.
     */
    private static void validate(Vec3 position) {
        if (!Double.isFinite(position.x) || !Double.isFinite(position.y)
                || !Double.isFinite(position.z) || Math.abs(position.x) > 32_000_000D
                || Math.abs(position.y) > 32_000_000D || Math.abs(position.z) > 32_000_000D) {
            throw new DecoderException("Invalid rift position");
        }
    }

    @Override public Type<EndRiftDirectoryPacket> type() { return TYPE; }
}
