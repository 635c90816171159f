/*
 * Sends the souls in one dimension as a list of player UUIDs, each with an optional GodType faith,
 * capped at 32 entries. Faith is coded as a varint offset by one, so 0 means none. The decoder
 * checks the count and the faith range before it builds entries, and the constructor checks the
 * size again and keeps an unmodifiable copy.
 */
package com.cyrivan.network;

import com.cyrivan.game.alignment.GodType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SpiritSoulSnapshotPacket(
        ResourceLocation dimension, List<Soul> souls) implements CustomPacketPayload {

    private static final int MAX_SOULS = 32;
    public static final Type<SpiritSoulSnapshotPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("cyrivan", "spirit_souls"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SpiritSoulSnapshotPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buffer, packet) -> {
                        buffer.writeResourceLocation(packet.dimension);
                        buffer.writeVarInt(packet.souls.size());
                        for (Soul soul : packet.souls) {
                            buffer.writeUUID(soul.player);
                            // No faith writes 0. A GodType whose ordinal is 2 writes 3, which the
                            // decoder maps back through faiths[3 - 1].
                            buffer.writeVarInt(soul.faith == null ? 0 : soul.faith.ordinal() + 1);
                        }
                    },
                    buffer -> {
                        ResourceLocation dimension = buffer.readResourceLocation();
                        int count = buffer.readVarInt();
                        // The count is checked before the list is allocated, so an out-of-range
                        // value never sizes it. A negative value or more than 32 entries throws.
                        if (count < 0 || count > MAX_SOULS) {
                            throw new IllegalArgumentException("Invalid spirit soul count");
                        }
                        List<Soul> souls = new ArrayList<>(count);
                        GodType[] faiths = GodType.values();
                        for (int index = 0; index < count; index++) {
                            UUID player = buffer.readUUID();
                            int faith = buffer.readVarInt();
                            // Valid codes run from 0 to the number of GodType constants, because
                            // each constant's ordinal is shifted up by one.
                            if (faith < 0 || faith > faiths.length) {
                                throw new IllegalArgumentException("Invalid spirit soul faith");
                            }
                            souls.add(new Soul(player, faith == 0 ? null : faiths[faith - 1]));
                        }
                        return new SpiritSoulSnapshotPacket(dimension, souls);
                    });

    public SpiritSoulSnapshotPacket {
        Objects.requireNonNull(dimension);
        if (souls.size() > MAX_SOULS) {
            throw new IllegalArgumentException("Too many spirit souls");
        }
        // List.copyOf makes the stored list unmodifiable and throws on null elements, so callers
        // cannot change souls after construction.
        souls = List.copyOf(souls);
    }

    @Override
    public Type<SpiritSoulSnapshotPacket> type() {
        return TYPE;
    }

    public record Soul(UUID player, GodType faith) {

        public Soul {
            Objects.requireNonNull(player);
        }
    }
}
