/*
 * Carries an ability id and a shift flag to the server side. Encode writes the id as a UTF string
 * and then the boolean, and decode reads them in the same order. Handle passes both values to
 * GodEvents.activateAbility.
 */
package com.cyrivan.network;

import com.cyrivan.game.GodEvents;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ActivateAbilityPacket(String abilityId, boolean shiftDown) implements CustomPacketPayload {
    public static final Type<ActivateAbilityPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "activate_ability"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ActivateAbilityPacket> STREAM_CODEC = StreamCodec.of(ActivateAbilityPacket::encode, ActivateAbilityPacket::decode);

    /**
     * Convenience form for the unshifted case, with shiftDown set to false.
     */
    public ActivateAbilityPacket(String abilityId) {
        this(abilityId, false);
    }

    public static void encode(RegistryFriendlyByteBuf buffer, ActivateAbilityPacket packet) {
        buffer.writeUtf(packet.abilityId());
        buffer.writeBoolean(packet.shiftDown());
    }

    public static ActivateAbilityPacket decode(RegistryFriendlyByteBuf buffer) {
        // readUtf(64) fails decoding on ids longer than 64 characters, and the field order must
        // match encode.
        return new ActivateAbilityPacket(buffer.readUtf(64), buffer.readBoolean());
    }

    public static void handle(ActivateAbilityPacket packet, IPayloadContext context) {
        // Any context whose player is not a ServerPlayer, such as a client receiving this packet,
        // does nothing.
        if (context.player() instanceof ServerPlayer serverPlayer) {
            GodEvents.activateAbility(serverPlayer, packet.abilityId(), packet.shiftDown());
        }
    }

    @Override
    public Type<ActivateAbilityPacket> type() {
        return TYPE;
    }
}
