/*
 * Works like the necromancy mode selector but for the undeath command mode: one string id crosses
 * the wire, is mapped through UndeathCommandMode.byId and goes with the sender to
 * GodEvents.selectUndeathCommandMode.
 */
package com.cyrivan.network.undeath;

import com.cyrivan.game.GodEvents;
import com.cyrivan.game.undeath.UndeathCommandMode;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SelectUndeathCommandModePacket(String modeId) implements CustomPacketPayload {
    public static final Type<SelectUndeathCommandModePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "select_undeath_command_mode"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SelectUndeathCommandModePacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> SelectUndeathCommandModePacket.encode(buf, pkt),
            buf -> SelectUndeathCommandModePacket.decode(buf)
    );

    public static void encode(RegistryFriendlyByteBuf buf, SelectUndeathCommandModePacket pkt) {
        buf.writeUtf(pkt.modeId());
    }

    public static SelectUndeathCommandModePacket decode(RegistryFriendlyByteBuf buf) {
        // Decoding caps the id at 64 characters, while encode writes whatever string the record
        // holds.
        return new SelectUndeathCommandModePacket(buf.readUtf(64));
    }

    public static void handle(SelectUndeathCommandModePacket pkt, IPayloadContext ctx) {
        // Only a ServerPlayer sender reaches GodEvents, so if the context's player is of any other
        // type the packet has no effect.
        if (ctx.player() instanceof ServerPlayer sp) {
            GodEvents.selectUndeathCommandMode(sp, UndeathCommandMode.byId(pkt.modeId()));
        }
    }

    @Override
    public Type<SelectUndeathCommandModePacket> type() {
        return TYPE;
    }
}
