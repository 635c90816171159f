/*
 * Sends the id of a chosen blessing mode as a string. On handling, the id is resolved with
 * BlessingMode.byId and stored for the sending player through GodEvents.setSelectedBlessingMode.
 * Encode and decode are public and also reachable through STREAM_CODEC.
 */
package com.cyrivan.network.life;

import com.cyrivan.game.GodEvents;
import com.cyrivan.game.life.BlessingMode;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SelectBlessingModePacket(String modeId) implements CustomPacketPayload {
    public static final Type<SelectBlessingModePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "select_blessing_mode"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SelectBlessingModePacket> STREAM_CODEC =
            StreamCodec.of(SelectBlessingModePacket::encode, SelectBlessingModePacket::decode);

    @Override
    public Type<SelectBlessingModePacket> type() {
        return TYPE;
    }

    public static void encode(RegistryFriendlyByteBuf buf, SelectBlessingModePacket packet) {
        // No length limit is given here, so the buffer's default maximum applies. Decode, however,
        // accepts at most 64 characters, so an id longer than that encodes but is rejected when
        // read.
        buf.writeUtf(packet.modeId());
    }

    public static SelectBlessingModePacket decode(RegistryFriendlyByteBuf buf) {
        return new SelectBlessingModePacket(buf.readUtf(64));
    }

    public static void handle(SelectBlessingModePacket packet, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            // Runs only for a ServerPlayer. Any decoded string, including an unknown id, goes to
            // BlessingMode.byId, and its result is passed straight to the setter.
            GodEvents.setSelectedBlessingMode(player, BlessingMode.byId(packet.modeId()));
        }
    }
}
