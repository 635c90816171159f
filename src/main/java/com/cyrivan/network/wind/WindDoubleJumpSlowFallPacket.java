/*
 * Sends a held flag for the wind double jump slow fall to the server and passes it to
 * GodEvents.setWindDoubleJumpSlowFallHeld for a ServerPlayer sender. The payload is a single
 * boolean, written and read through the codec below.
 */
package com.cyrivan.network.wind;

import com.cyrivan.game.GodEvents;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record WindDoubleJumpSlowFallPacket(boolean held) implements CustomPacketPayload {
    public static final Type<WindDoubleJumpSlowFallPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "wind_double_jump_slow_fall"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WindDoubleJumpSlowFallPacket> STREAM_CODEC =
            StreamCodec.of(WindDoubleJumpSlowFallPacket::encode, WindDoubleJumpSlowFallPacket::decode);

    /**
     * One boolean is the entire payload; decode reads that byte back into a new record.
     */
    public static void encode(RegistryFriendlyByteBuf buf, WindDoubleJumpSlowFallPacket msg) {
        buf.writeBoolean(msg.held);
    }

    public static WindDoubleJumpSlowFallPacket decode(RegistryFriendlyByteBuf buf) {
        return new WindDoubleJumpSlowFallPacket(buf.readBoolean());
    }

    /**
     * The flag is passed straight through as the new held value rather than toggled, so receiving
     * the same value twice sets the same value twice. Senders that are not a ServerPlayer are
     * ignored.
     */
    public static void handle(WindDoubleJumpSlowFallPacket msg, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer sender) {
            GodEvents.setWindDoubleJumpSlowFallHeld(sender, msg.held);
        }
    }

    @Override
    public Type<WindDoubleJumpSlowFallPacket> type() {
        return TYPE;
    }
}
