/*
 * Carries a pantheon selection id from the client to the server and passes it to GodEvents along
 * with the sending player. The codec writes the id as one UTF string and reads it back with a
 * 64-character limit, and the handler acts only when the context's player is a ServerPlayer.
 */
package com.cyrivan.network;

import com.cyrivan.game.GodEvents;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SelectPantheonDivinityPacket(String selectionId) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SelectPantheonDivinityPacket> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "select_pantheon_divinity"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SelectPantheonDivinityPacket> STREAM_CODEC = StreamCodec.of(
            (buffer, value) -> encode(buffer, value),
            buffer -> decode(buffer)
    );

    public static void encode(RegistryFriendlyByteBuf buffer, SelectPantheonDivinityPacket value) {
        buffer.writeUtf(value.selectionId());
    }

    public static SelectPantheonDivinityPacket decode(RegistryFriendlyByteBuf buffer) {
        // readUtf(64) makes decoding fail for any id longer than 64 characters, whereas encode
        // uses the buffer's default limit, so longer ids can be written but not read.
        return new SelectPantheonDivinityPacket(buffer.readUtf(64));
    }

    public static void handle(SelectPantheonDivinityPacket packet, IPayloadContext context) {
        // A context whose player is not a ServerPlayer drops the packet silently.
        if (context.player() instanceof ServerPlayer sender) {
            GodEvents.handlePantheonSelectionChoice(sender, packet.selectionId());
        }
    }

    @Override
    public CustomPacketPayload.Type<SelectPantheonDivinityPacket> type() {
        return TYPE;
    }
}
