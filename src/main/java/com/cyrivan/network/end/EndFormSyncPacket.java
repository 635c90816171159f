/*
 * Synchronises per-player End form settings. Each Entry holds a player UUID, two string
 * identifiers, ten on/off flags and an eye colour. The encoder writes the entry count as a fixed
 * four-byte int, then each entry's fields in declaration order, and the decoder reads them back in
 * that same order. Adding or reordering a field means changing the record, encode and decode
 * together.
 */
package com.cyrivan.network.end;

import com.cyrivan.game.end.EndEyeColor;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record EndFormSyncPacket(List<Entry> entries) implements CustomPacketPayload {

    public record Entry(
            UUID playerId,
            String morphId,
            String shulkerFaceId,
            boolean shulkerOpen,
            boolean modeEnabled,
            boolean bodyEnabled,
            boolean skinEnabled,
            boolean visionEnabled,
            boolean shulkerHeadEnabled,
            boolean endermiteHeadEnabled,
            boolean reactiveTeleportEnabled,
            boolean active,
            boolean follower,
            int eyeColor) {

        /**
         * Every construction path passes eyeColor through EndEyeColor.sanitize, including decoding
         * and the default-colour constructor. The stored value can therefore differ from the
         * argument.
         */
        public Entry {
            eyeColor = EndEyeColor.sanitize(eyeColor);
        }

        // Uses the default eye colour.
        public Entry(UUID playerId, String morphId, String shulkerFaceId, boolean shulkerOpen,
                boolean modeEnabled, boolean bodyEnabled, boolean skinEnabled,
                boolean visionEnabled, boolean shulkerHeadEnabled, boolean endermiteHeadEnabled,
                boolean reactiveTeleportEnabled, boolean active, boolean follower) {
            this(playerId, morphId, shulkerFaceId, shulkerOpen, modeEnabled, bodyEnabled, skinEnabled,
                    visionEnabled, shulkerHeadEnabled, endermiteHeadEnabled, reactiveTeleportEnabled,
                    active, follower, 0xCC55FF);
        }
    }

    public static final Type<EndFormSyncPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("cyrivan", "end_form_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, EndFormSyncPacket> STREAM_CODEC =
            StreamCodec.of(EndFormSyncPacket::encode, EndFormSyncPacket::decode);

    private static void encode(RegistryFriendlyByteBuf buf, EndFormSyncPacket packet) {
        // The count is a plain int, not a varint. Entries have no length prefix, so the reader
        // relies entirely on field order.
        buf.writeInt(packet.entries.size());
        for (Entry entry : packet.entries) {
            buf.writeUUID(entry.playerId);
            buf.writeUtf(entry.morphId);
            buf.writeUtf(entry.shulkerFaceId);
            buf.writeBoolean(entry.shulkerOpen);
            buf.writeBoolean(entry.modeEnabled);
            buf.writeBoolean(entry.bodyEnabled);
            buf.writeBoolean(entry.skinEnabled);
            buf.writeBoolean(entry.visionEnabled);
            buf.writeBoolean(entry.shulkerHeadEnabled);
            buf.writeBoolean(entry.endermiteHeadEnabled);
            buf.writeBoolean(entry.reactiveTeleportEnabled);
            buf.writeBoolean(entry.active);
            buf.writeBoolean(entry.follower);
            // Written after the ten flags. The colour was sanitized when the Entry was built, so
            // the sanitized value is what gets sent.
            buf.writeInt(entry.eyeColor);
        }
    }

    private static EndFormSyncPacket decode(RegistryFriendlyByteBuf buf) {
        int size = buf.readInt();
        // The starting capacity is the smaller of the claimed count and the bytes left, since each
        // entry needs at least a 16-byte UUID. A claim of two million entries with 300 bytes left
        // reserves only 300 slots. A negative size makes the ArrayList constructor throw. A buffer
        // that is too short makes a read throw partway through the loop.
        List<Entry> entries = new ArrayList<>(Math.min(size, buf.readableBytes()));
        for (int index = 0; index < size; index++) {
            entries.add(new Entry(
                    buf.readUUID(),
                    buf.readUtf(),
                    buf.readUtf(),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.readBoolean(),
                    buf.readInt()));
        }
        return new EndFormSyncPacket(entries);
    }

    @Override
    public Type<EndFormSyncPacket> type() {
        return TYPE;
    }
}
