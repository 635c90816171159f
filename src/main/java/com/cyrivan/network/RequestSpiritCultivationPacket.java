/*
 * Empty request asking the server to handle spirit cultivation for the sender. The codec writes
 * and reads nothing because the packet type alone carries the request. handle passes any
 * server-player sender to SpiritCultivation.request and ignores a context without one.
 */
package com.cyrivan.network;

import com.cyrivan.game.spirit.SpiritCultivation;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RequestSpiritCultivationPacket() implements CustomPacketPayload {
    public static final Type<RequestSpiritCultivationPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "spirit_cultivation_request"));
    /**
     * Decode always yields a new empty record; there are no fields to read.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestSpiritCultivationPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> {},
            buf -> new RequestSpiritCultivationPacket()
    );

    public static void handle(RequestSpiritCultivationPacket packet, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            SpiritCultivation.request(player);
        }
    }

    @Override
    public Type<RequestSpiritCultivationPacket> type() {
        return TYPE;
    }
}
