/*
 * Carries a server snapshot of altar intelligence for one observing faith to the client, stamped
 * with the server game time. Each Entry is built from a CyriVanSavedData.AltarIntel via
 * Entry.from. STREAM_CODEC routes the packet through encode and decode, which must keep the same
 * field order and string limits. Both directions cap the entry count at MAX_ENTRIES, and the
 * compact constructors replace null strings and lists with empty ones before encoding.
 */
package com.cyrivan.network;

import com.cyrivan.data.CyriVanSavedData;

import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server-authored altar map snapshot built from the altar intelligence held by
 * {@link com.cyrivan.data.CyriVanSavedData} for the observing faith.
 */
public record OpenAltarWarMapPacket(String observingFaithId, long serverGameTime, List<Entry> entries) implements CustomPacketPayload {
    /**
     * Shared ceiling on the entry count: encode refuses to write more, and decode rejects a larger
     * or negative count before it sizes the list.
     */
    public static final int MAX_ENTRIES = 4096;
    public static final Type<OpenAltarWarMapPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "open_altar_war_map"));
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenAltarWarMapPacket> STREAM_CODEC =
            StreamCodec.of(OpenAltarWarMapPacket::encode, OpenAltarWarMapPacket::decode);

    /**
     * Normalizing here means encode never sees a null faith id or entry list. List.copyOf also
     * makes the stored list unmodifiable and throws on a null element.
     */
    public OpenAltarWarMapPacket {
        observingFaithId = observingFaithId == null ? "" : observingFaithId;
        entries = entries == null ? List.of() : List.copyOf(entries);
    }

    public static void encode(RegistryFriendlyByteBuf buffer, OpenAltarWarMapPacket packet) {
        // The check runs before anything is written, so an oversized snapshot fails without
        // leaving a partial packet in the buffer.
        if (packet.entries.size() > MAX_ENTRIES) {
            throw new EncoderException("Too many altar map entries: " + packet.entries.size());
        }
        // Faith ids are limited to 32 characters here and in decode, and writeUtf throws if the id
        // is longer.
        buffer.writeUtf(packet.observingFaithId, 32);
        buffer.writeLong(packet.serverGameTime);
        buffer.writeVarInt(packet.entries.size());
        for (Entry entry : packet.entries) {
            entry.encode(buffer);
        }
    }

    public static OpenAltarWarMapPacket decode(RegistryFriendlyByteBuf buffer) {
        String observingFaithId = buffer.readUtf(32);
        long serverGameTime = buffer.readLong();
        int size = buffer.readVarInt();
        // A malformed varint could hold any int, so the count is bounded first. A count of 5000,
        // for example, fails here instead of allocating and reading entries.
        if (size < 0 || size > MAX_ENTRIES) {
            throw new DecoderException("Invalid altar map entry count: " + size);
        }
        List<Entry> entries = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            entries.add(Entry.decode(buffer));
        }
        return new OpenAltarWarMapPacket(observingFaithId, serverGameTime, entries);
    }

    @Override
    public Type<OpenAltarWarMapPacket> type() {
        return TYPE;
    }

    public record Entry(
            UUID altarId,
            String dimensionId,
            BlockPos pos,
            String controllingFaithId,
            int level,
            int radius,
            boolean active,
            int faithBand,
            boolean contested,
            long lastObservedGameTime
    ) {
        public Entry {
            dimensionId = dimensionId == null ? "" : dimensionId;
            controllingFaithId = controllingFaithId == null ? "" : controllingFaithId;
        }

        /**
         * Flattens saved intel into wire fields; an altar with no controlling faith gets the empty
         * faith id.
         */
        public static Entry from(CyriVanSavedData.AltarIntel intel) {
            return new Entry(
                    intel.altarId(),
                    intel.dimension(),
                    intel.pos(),
                    intel.controllingFaith() == null ? "" : intel.controllingFaith().id(),
                    intel.level(),
                    intel.radius(),
                    intel.active(),
                    intel.faithBand(),
                    intel.contested(),
                    intel.lastObservedGameTime()
            );
        }

        /**
         * The field order here is the wire format and must stay in step with decode. Dimension ids
         * allow 128 characters and faith ids allow 32.
         */
        private void encode(RegistryFriendlyByteBuf buffer) {
            buffer.writeUUID(altarId);
            buffer.writeUtf(dimensionId, 128);
            buffer.writeBlockPos(pos);
            buffer.writeUtf(controllingFaithId, 32);
            buffer.writeVarInt(level);
            buffer.writeVarInt(radius);
            buffer.writeBoolean(active);
            // writeByte sends only the low 8 bits of faithBand, and decode reads them back with
            // readByte.
            buffer.writeByte(faithBand);
            buffer.writeBoolean(contested);
            buffer.writeLong(lastObservedGameTime);
        }

        /**
         * Java evaluates constructor arguments left to right, so this argument order is what keeps
         * each field aligned with what encode wrote.
         */
        private static Entry decode(RegistryFriendlyByteBuf buffer) {
            return new Entry(
                    buffer.readUUID(),
                    buffer.readUtf(128),
                    buffer.readBlockPos(),
                    buffer.readUtf(32),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readBoolean(),
                    buffer.readByte(),
                    buffer.readBoolean(),
                    buffer.readLong()
            );
        }
    }
}
