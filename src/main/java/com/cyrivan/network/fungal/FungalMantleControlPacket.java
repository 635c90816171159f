/*
 * Carries one attacking flag for the fungal mantle, written and read as a single boolean through
 * encode and decode. handle passes the packet and its sender to
 * GodEvents.updateFungalMantleControl only when the context's player is a ServerPlayer.
 */
package com.cyrivan.network.fungal;

import com.cyrivan.game.GodEvents;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record FungalMantleControlPacket(boolean attacking) implements CustomPacketPayload {
    public static final Type<FungalMantleControlPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "fungal_mantle_control"));

    /**
     * The codec just delegates to the public static encode and decode, so those two methods define
     * the one-boolean wire format.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FungalMantleControlPacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> encode(buffer, packet), buffer -> decode(buffer));

    public static void encode(RegistryFriendlyByteBuf buf, FungalMantleControlPacket packet) {
        buf.writeBoolean(packet.attacking());
    }

    public static FungalMantleControlPacket decode(RegistryFriendlyByteBuf buf) {
        return new FungalMantleControlPacket(buf.readBoolean());
    }

    /**
     * If the context's player is not a ServerPlayer, the packet is ignored with no error.
     */
    public static void handle(FungalMantleControlPacket packet, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            GodEvents.updateFungalMantleControl(player, packet);
        }
    }

    @Override
    public Type<FungalMantleControlPacket> type() {
        return TYPE;
    }
}
