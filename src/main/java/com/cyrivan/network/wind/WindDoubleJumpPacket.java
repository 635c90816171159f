/*
 * Asks the server to try a wind follower double jump for the sending player through
 * GodEvents.tryWindFollowerDoubleJump. The payload has no fields, so the packet's arrival is the
 * whole request.
 */
package com.cyrivan.network.wind;

import com.cyrivan.game.GodEvents;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record WindDoubleJumpPacket() implements CustomPacketPayload {
    public static final Type<WindDoubleJumpPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "wind_double_jump"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WindDoubleJumpPacket> STREAM_CODEC =
            StreamCodec.of(WindDoubleJumpPacket::encode, WindDoubleJumpPacket::decode);

    /**
     * Writes zero bytes; decode reads none and builds a new instance, which keeps the pair
     * symmetric.
     */
    public static void encode(RegistryFriendlyByteBuf buf, WindDoubleJumpPacket msg) {
    }

    public static WindDoubleJumpPacket decode(RegistryFriendlyByteBuf buf) {
        return new WindDoubleJumpPacket();
    }

    /**
     * Whether the jump happens is left to GodEvents; this handler only checks that the sender is a
     * ServerPlayer and discards nothing else because there is nothing else to read.
     */
    public static void handle(WindDoubleJumpPacket msg, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer sender) {
            GodEvents.tryWindFollowerDoubleJump(sender);
        }
    }

    @Override
    public Type<WindDoubleJumpPacket> type() {
        return TYPE;
    }
}
