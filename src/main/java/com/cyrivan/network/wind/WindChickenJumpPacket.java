/*
 * Sends a held flag for the wind chicken jump to the server, where the whole packet goes to
 * GodEvents.updateWindChickenJump for a ServerPlayer sender. On the wire it is a single boolean.
 */
package com.cyrivan.network.wind;

import com.cyrivan.game.GodEvents;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record WindChickenJumpPacket(boolean held) implements CustomPacketPayload {
    public static final Type<WindChickenJumpPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "wind_chicken_jump"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WindChickenJumpPacket> STREAM_CODEC =
            StreamCodec.of(WindChickenJumpPacket::encode, WindChickenJumpPacket::decode);

    /**
     * One boolean is the entire payload; decode reads it back into a new record.
     */
    public static void encode(RegistryFriendlyByteBuf buf, WindChickenJumpPacket msg) {
        buf.writeBoolean(msg.held());
    }

    public static WindChickenJumpPacket decode(RegistryFriendlyByteBuf buf) {
        return new WindChickenJumpPacket(buf.readBoolean());
    }

    /**
     * Only ServerPlayer senders are forwarded. The packet is passed whole rather than just its
     * flag, so the receiving method reads held itself.
     */
    public static void handle(WindChickenJumpPacket msg, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer sender) {
            GodEvents.updateWindChickenJump(sender, msg);
        }
    }

    @Override
    public Type<WindChickenJumpPacket> type() {
        return TYPE;
    }
}
