/*
 * Carries one player's swim input (two float axes plus crouch and jump flags) from client to
 * server. STREAM_CODEC routes through encode and decode, which share a fixed field order. handle
 * then passes the decoded packet to GodEvents.updateWindHolySwimControl for the sending server
 * player.
 */
package com.cyrivan.network.wind;

import com.cyrivan.game.GodEvents;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record WindHolySwimControlPacket(float forward, float strafe, boolean crouching, boolean jumping) implements CustomPacketPayload {
    public static final Type<WindHolySwimControlPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "wind_holy_swim_control"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WindHolySwimControlPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> encode(buf, packet),
            buf -> decode(buf)
    );

    /**
     * The wire format is forward, strafe, crouching, jumping with no prefixes; decode must read it
     * back in exactly this order.
     */
    public static void encode(RegistryFriendlyByteBuf buf, WindHolySwimControlPacket packet) {
        buf.writeFloat(packet.forward());
        buf.writeFloat(packet.strafe());
        buf.writeBoolean(packet.crouching());
        buf.writeBoolean(packet.jumping());
    }

    public static WindHolySwimControlPacket decode(RegistryFriendlyByteBuf buf) {
        return new WindHolySwimControlPacket(
                buf.readFloat(),
                buf.readFloat(),
                buf.readBoolean(),
                buf.readBoolean()
        );
    }

    /**
     * Acts only when the context's player is a ServerPlayer; for any other player the packet is
     * dropped without effect. The float axes pass through unchanged, since no range check happens
     * here.
     */
    public static void handle(WindHolySwimControlPacket packet, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer sender) {
            GodEvents.updateWindHolySwimControl(sender, packet);
        }
    }

    @Override
    public Type<WindHolySwimControlPacket> type() {
        return TYPE;
    }
}
