/*
 * Carries one action number, chosen by a player about their fungal infection, to
 * FungalPlayerInfectionChoices.action on the server. The action travels as a single byte read back
 * unsigned, so decoded values fall in 0 to 255.
 */
package com.cyrivan.network.fungal;

import com.cyrivan.game.fungal.FungalPlayerInfectionChoices;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record FungalInfectionChoicePacket(int action) implements CustomPacketPayload {
    public static final Type<FungalInfectionChoicePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "fungal_infection_choice"));
    public static final StreamCodec<RegistryFriendlyByteBuf, FungalInfectionChoicePacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> buffer.writeByte(packet.action()), buffer -> new FungalInfectionChoicePacket(buffer.readUnsignedByte()));

    public static void handle(FungalInfectionChoicePacket packet, IPayloadContext context) {
        // Only actions 0 to 3 from a ServerPlayer are passed on. A decoded 5, or a locally built
        // -1, is dropped silently.
        if (context.player() instanceof ServerPlayer player && packet.action() >= 0 && packet.action() <= 3) {
            FungalPlayerInfectionChoices.action(player, packet.action());
        }
    }
    @Override public Type<FungalInfectionChoicePacket> type() { return TYPE; }
}
