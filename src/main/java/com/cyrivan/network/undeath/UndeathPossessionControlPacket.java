/*
 * Carries one snapshot of a player's inputs for possession: two movement axes, view yaw and pitch,
 * and four key states. It is written as four floats and four booleans, 20 bytes in all, and the
 * handler gives the whole record to GodEvents.updateUndeathPossessionControl for the sending
 * server player.
 */
package com.cyrivan.network.undeath;

import com.cyrivan.game.GodEvents;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record UndeathPossessionControlPacket(
        float forward,
        float strafe,
        float yaw,
        float pitch,
        boolean crouching,
        boolean jumping,
        boolean sprinting,
        boolean attacking
) implements CustomPacketPayload {
    public static final Type<UndeathPossessionControlPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "undeath_possession_control"));

    public static final StreamCodec<RegistryFriendlyByteBuf, UndeathPossessionControlPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> UndeathPossessionControlPacket.encode(buf, packet),
            buf -> UndeathPossessionControlPacket.decode(buf)
    );

    public static void encode(RegistryFriendlyByteBuf buf, UndeathPossessionControlPacket packet) {
        buf.writeFloat(packet.forward());
        buf.writeFloat(packet.strafe());
        buf.writeFloat(packet.yaw());
        buf.writeFloat(packet.pitch());
        // The booleans follow all the floats, and decode must keep this exact order because
        // nothing on the wire names a field.
        buf.writeBoolean(packet.crouching());
        buf.writeBoolean(packet.jumping());
        buf.writeBoolean(packet.sprinting());
        buf.writeBoolean(packet.attacking());
    }

    public static UndeathPossessionControlPacket decode(RegistryFriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so each read fills the component at
        // the same position as in the write order: forward, strafe, yaw, pitch, then crouching,
        // jumping, sprinting, attacking.
        return new UndeathPossessionControlPacket(
                buf.readFloat(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean()
        );
    }

    public static void handle(UndeathPossessionControlPacket packet, IPayloadContext ctx) {
        if (ctx.player() instanceof ServerPlayer sp) {
            GodEvents.updateUndeathPossessionControl(sp, packet);
        }
    }

    @Override
    public Type<UndeathPossessionControlPacket> type() {
        return TYPE;
    }
}
