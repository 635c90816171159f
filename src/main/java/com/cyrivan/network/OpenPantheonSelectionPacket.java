/*
 * Sends the client the god ids it may pick from, plus the chooseFollower flag. encode writes and
 * decode reads the same layout, in order: the boolean, then the count, then the strings.
 */
package com.cyrivan.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server-authored pantheon list.
 */
public record OpenPantheonSelectionPacket(List<String> availableGodIds, boolean chooseFollower) implements CustomPacketPayload {
    public static final Type<OpenPantheonSelectionPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "open_pantheon_selection"));
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenPantheonSelectionPacket> STREAM_CODEC =
            StreamCodec.of(OpenPantheonSelectionPacket::encode, OpenPantheonSelectionPacket::decode);

    /**
     * The count is a fixed four-byte int rather than a varint, and each id uses writeUtf's default
     * length limit, so decode must use readInt and the no-argument readUtf.
     */
    public static void encode(RegistryFriendlyByteBuf buffer, OpenPantheonSelectionPacket packet) {
        buffer.writeBoolean(packet.chooseFollower);
        buffer.writeInt(packet.availableGodIds.size());
        for (String godId : packet.availableGodIds) {
            buffer.writeUtf(godId);
        }
    }

    public static OpenPantheonSelectionPacket decode(RegistryFriendlyByteBuf buffer) {
        boolean chooseFollower = buffer.readBoolean();
        int size = buffer.readInt();
        // The list's initial capacity is the count read from the buffer, at most the bytes left.
        List<String> ids = new ArrayList<>(Math.min(size, buffer.readableBytes()));
        for (int i = 0; i < size; i++) {
            ids.add(buffer.readUtf());
        }
        // The record's constructor takes the list first, even though the flag comes first on the
        // wire.
        return new OpenPantheonSelectionPacket(ids, chooseFollower);
    }

    @Override
    public Type<OpenPantheonSelectionPacket> type() {
        return TYPE;
    }
}
