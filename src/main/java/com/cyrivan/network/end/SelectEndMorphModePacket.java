/*
 * Sends the client's chosen End morph mode id to the server, which resolves it with
 * EndMorphMode.byId and records it for the sender through GodEvents. The id travels as a single
 * UTF string, and the handler runs its work through enqueueWork.
 */
package com.cyrivan.network.end;

import com.cyrivan.game.GodEvents;
import com.cyrivan.game.end.EndMorphMode;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SelectEndMorphModePacket(String modeId) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SelectEndMorphModePacket> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "select_end_morph_mode"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SelectEndMorphModePacket> STREAM_CODEC =
            StreamCodec.of(
                    (buffer, value) -> encode(buffer, value),
                    buffer -> decode(buffer)
            );

    public static void encode(RegistryFriendlyByteBuf buffer, SelectEndMorphModePacket value) {
        buffer.writeUtf(value.modeId());
    }

    public static SelectEndMorphModePacket decode(RegistryFriendlyByteBuf buffer) {
        // Ids longer than 64 characters make decoding fail before the handler runs.
        return new SelectEndMorphModePacket(buffer.readUtf(64));
    }

    public static void handle(SelectEndMorphModePacket packet, IPayloadContext context) {
        // enqueueWork runs the update on the main server thread rather than on the network thread.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer sender) {
                // The string becomes a mode only here, so any id within the 64-character limit
                // reaches byId. No god check is made before the mode is set.
                GodEvents.setSelectedEndMorphMode(sender, EndMorphMode.byId(packet.modeId()));
            }
        });
    }

    @Override
    public CustomPacketPayload.Type<SelectEndMorphModePacket> type() {
        return TYPE;
    }
}
