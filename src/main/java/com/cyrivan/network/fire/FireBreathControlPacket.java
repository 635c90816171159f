/*
 * Carries one active flag that switches fire breath control for the sending player. The codec
 * writes and reads that single boolean through encode and decode. handle forwards the packet to
 * GodEvents.updateFireBreathControl only when the context's player is a ServerPlayer, and does
 * nothing otherwise.
 */
package com.cyrivan.network.fire;

import com.cyrivan.game.GodEvents;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record FireBreathControlPacket(boolean active) implements CustomPacketPayload {
    public static final Type<FireBreathControlPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "fire_breath_control"));

    /**
     * The codec just delegates to the public static encode and decode, so those two methods define
     * the wire format.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FireBreathControlPacket> STREAM_CODEC = StreamCodec.of(
        (buffer, packet) -> encode(buffer, packet), buffer -> decode(buffer));

    public static void encode(RegistryFriendlyByteBuf buf, FireBreathControlPacket packet) {
        buf.writeBoolean(packet.active());
    }

    public static FireBreathControlPacket decode(RegistryFriendlyByteBuf buf) {
        return new FireBreathControlPacket(buf.readBoolean());
    }

    /**
     * A context whose player is not a ServerPlayer is ignored silently, with no error raised.
     */
    public static void handle(FireBreathControlPacket packet, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            GodEvents.updateFireBreathControl(player, packet);
        }
    }

    @Override
    public Type<FireBreathControlPacket> type() {
        return TYPE;
    }
}
