/*
 * Sends a water size stop index from client to server as a single byte, and the handler passes it
 * to GodAbilityLogic.selectWaterSize for the sending player. No range checking happens here beyond
 * what the byte encoding imposes.
 */
package com.cyrivan.network.water;

import com.cyrivan.game.ability.GodAbilityLogic;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SelectWaterSizePacket(int stop) implements CustomPacketPayload {
    public static final Type<SelectWaterSizePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("cyrivan", "select_water_size"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SelectWaterSizePacket> STREAM_CODEC = StreamCodec.of(
            (b, p) -> b.writeByte(p.stop()),
            b -> new SelectWaterSizePacket(b.readUnsignedByte()));

    public static void handle(SelectWaterSizePacket packet, IPayloadContext context) {
        // The payload is dropped unless the context's player is a ServerPlayer, so only
        // server-side handling reaches the ability logic.
        if (!(context.player() instanceof ServerPlayer player)) return;
        GodAbilityLogic.selectWaterSize(player, packet.stop());
    }

    @Override
    public Type<SelectWaterSizePacket> type() {
        return TYPE;
    }
}
