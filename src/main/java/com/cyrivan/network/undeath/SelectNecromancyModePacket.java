/*
 * Carries the necromancy mode a player picked as one string id. The static encode and decode pair
 * writes and reads it, and the server-side handler maps the id through NecromancyMode.byId and
 * passes it, with the sender, to GodEvents.
 */
package com.cyrivan.network.undeath;

import com.cyrivan.game.GodEvents;
import com.cyrivan.game.undeath.NecromancyMode;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SelectNecromancyModePacket(String modeId) implements CustomPacketPayload {
    public static final Type<SelectNecromancyModePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "select_necromancy_mode"));

    /**
     * StreamCodec.of takes the writer first and the reader second, and both delegate to the static
     * methods, so the wire layout is defined in one place.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SelectNecromancyModePacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> SelectNecromancyModePacket.encode(buf, pkt),
            buf -> SelectNecromancyModePacket.decode(buf)
    );

    public static void encode(RegistryFriendlyByteBuf buf, SelectNecromancyModePacket pkt) {
        buf.writeUtf(pkt.modeId());
    }

    public static SelectNecromancyModePacket decode(RegistryFriendlyByteBuf buf) {
        // The 64 given to readUtf is the longest string accepted when reading, so a longer id
        // fails decoding and never reaches the handler.
        return new SelectNecromancyModePacket(buf.readUtf(64));
    }

    public static void handle(SelectNecromancyModePacket pkt, IPayloadContext ctx) {
        if (ctx.player() instanceof ServerPlayer sp) {
            GodEvents.setSelectedNecromancyMode(sp, NecromancyMode.byId(pkt.modeId()));
        }
    }

    @Override
    public Type<SelectNecromancyModePacket> type() {
        return TYPE;
    }
}
