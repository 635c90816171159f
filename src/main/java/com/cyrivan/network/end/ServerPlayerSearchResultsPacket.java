/*
 * Carries up to eight visitor profiles (UUID, name, texture, signature), tagged with a request
 * number and a flag that says more results exist. One stream codec writes and reads all of it.
 * Both the compact constructor and the decoder reject more than eight entries, so an oversized
 * list fails on either side of the wire.
 */
package com.cyrivan.network.end;

import com.cyrivan.data.ServerVisitorSavedData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ServerPlayerSearchResultsPacket(int request, List<ServerVisitorSavedData.Visitor> visitors, boolean more)
    implements CustomPacketPayload {
    public static final Type<ServerPlayerSearchResultsPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "server_player_search_results"));
    /**
     * The writer's order on the wire is request, more, count, then each visitor's four fields, and
     * the reader follows that same order. Each string gets the same length cap when written and
     * when read: 16, 8192 and 4096.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerPlayerSearchResultsPacket> STREAM_CODEC = StreamCodec.of(
        (b, p) -> { b.writeInt(p.request()); b.writeBoolean(p.more()); b.writeVarInt(p.visitors().size()); for (ServerVisitorSavedData.Visitor v : p.visitors()) { b.writeUUID(v.id()); b.writeUtf(v.name(), 16); b.writeUtf(v.texture(), 8192); b.writeUtf(v.signature(), 4096); } },
        b -> { int request = b.readInt(); boolean more = b.readBoolean(); int size = b.readVarInt(); if (size < 0 || size > 8) throw new IllegalArgumentException("Too many visitors"); List<ServerVisitorSavedData.Visitor> values = new ArrayList<>(); for (int i = 0; i < size; i++) values.add(new ServerVisitorSavedData.Visitor(b.readUUID(), b.readUtf(16), b.readUtf(8192), b.readUtf(4096))); return new ServerPlayerSearchResultsPacket(request, values, more); });
    /**
     * The list is copied into an unmodifiable list before the size check, so later changes to the
     * caller's list cannot alter the packet.
     */
    public ServerPlayerSearchResultsPacket { visitors = List.copyOf(visitors); if (visitors.size() > 8) throw new IllegalArgumentException("Too many visitors"); }
    @Override public Type<ServerPlayerSearchResultsPacket> type() { return TYPE; }
}
