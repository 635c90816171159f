/*
 * A single boolean switches the fungal tendril on or off. On arrival, handle forwards it with the
 * sending player to FungalPlayerTendrilLogic.input, but only when that player is a server-side
 * ServerPlayer.
 */
package com.cyrivan.network.fungal;

import com.cyrivan.game.fungal.FungalPlayerTendrilLogic;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record FungalTendrilControlPacket(boolean active) implements CustomPacketPayload {
    public static final Type<FungalTendrilControlPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "fungal_tendril_control"));
    /**
     * The whole payload is one boolean byte, so the same codec serves both directions.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FungalTendrilControlPacket> STREAM_CODEC =
            StreamCodec.of((buf, packet) -> buf.writeBoolean(packet.active()), buf -> new FungalTendrilControlPacket(buf.readBoolean()));

    @Override
    public Type<FungalTendrilControlPacket> type() {
        return TYPE;
    }

    public static void handle(FungalTendrilControlPacket packet, IPayloadContext context) {
        // The pattern match both checks and casts. If context.player() is not a ServerPlayer, the
        // packet is dropped without effect and no tendril state changes.
        if (context.player() instanceof ServerPlayer serverPlayer) {
            FungalPlayerTendrilLogic.input(serverPlayer, packet.active());
        }
    }
}
