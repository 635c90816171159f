/*
 * Passes the player's two sprint-control booleans, held and starting, from the payload to
 * FireSprintLogic.control on the server. The codec writes held before starting and reads them back
 * in that order. The handler runs on the main thread and only acts for a ServerPlayer.
 */
package com.cyrivan.network.fire;

import com.cyrivan.game.fire.FireSprintLogic;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record FireSprintControlPacket(boolean held, boolean starting) implements CustomPacketPayload {
    public static final Type<FireSprintControlPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "fire_sprint_control"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FireSprintControlPacket> STREAM_CODEC = StreamCodec.of(
            (buf, value) -> {
                buf.writeBoolean(value.held());
                buf.writeBoolean(value.starting());
            },
            buf -> new FireSprintControlPacket(buf.readBoolean(), buf.readBoolean())
    );

    /**
     * enqueueWork moves the call onto the main game thread. A context whose player is not a
     * ServerPlayer is skipped without effect.
     */
    public static void handle(FireSprintControlPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                FireSprintLogic.control(player, packet.held(), packet.starting());
            }
        });
    }

    @Override
    public Type<FireSprintControlPacket> type() {
        return TYPE;
    }
}
