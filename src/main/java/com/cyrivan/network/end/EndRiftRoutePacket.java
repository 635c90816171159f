/*
 * Tells the client which rift route is active, as a dimension, a target point and an owner name,
 * or the shared CLEAR value when no route is active. An inactive packet is encoded as a single
 * false boolean, so its other fields are never sent and decoding returns CLEAR itself.
 */
package com.cyrivan.network.end;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record EndRiftRoutePacket(boolean active, String dimension, Vec3 target, String ownerName)
        implements CustomPacketPayload {
    public static final EndRiftRoutePacket CLEAR = new EndRiftRoutePacket(false, "", Vec3.ZERO, "");
    public static final Type<EndRiftRoutePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("cyrivan", "end_rift_route"));
    public static final StreamCodec<RegistryFriendlyByteBuf, EndRiftRoutePacket> STREAM_CODEC =
            StreamCodec.of((buffer, packet) -> {
                buffer.writeBoolean(packet.active());
                if (packet.active()) {
                    buffer.writeUtf(packet.dimension(), 128);
                    // Uses the directory packet's point helper, so the target is written as three
                    // doubles. Each axis must be finite and within ±32,000,000, or encoding
                    // throws.
                    EndRiftDirectoryPacket.point(buffer, packet.target());
                    buffer.writeUtf(packet.ownerName(), 16);
                }
            }, buffer -> {
                if (!buffer.readBoolean()) return CLEAR;
                return new EndRiftRoutePacket(true, buffer.readUtf(128),
                        EndRiftDirectoryPacket.point(buffer), buffer.readUtf(16));
            });
    @Override public Type<EndRiftRoutePacket> type() { return TYPE; }
}
