/*
 * Carries one player's wind carry state (the player's UUID, an active flag, a block id string and
 * an integer tint colour) with a fixed four-field codec. The record declares no handler method.
 */
package com.cyrivan.network.wind;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record WindCarrySyncPacket(UUID playerId, boolean active, String blockId, int tintColor) implements CustomPacketPayload {
    public static final Type<WindCarrySyncPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "wind_carry_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WindCarrySyncPacket> STREAM_CODEC =
            StreamCodec.of(WindCarrySyncPacket::encode, WindCarrySyncPacket::decode);

    /**
     * Wire order is UUID, boolean, UTF-8 string, then int; decode reads the same order because
     * constructor arguments are evaluated left to right.
     */
    public static void encode(RegistryFriendlyByteBuf buf, WindCarrySyncPacket msg) {
        buf.writeUUID(msg.playerId());
        buf.writeBoolean(msg.active());
        buf.writeUtf(msg.blockId());
        buf.writeInt(msg.tintColor());
    }

    public static WindCarrySyncPacket decode(RegistryFriendlyByteBuf buf) {
        return new WindCarrySyncPacket(buf.readUUID(), buf.readBoolean(), buf.readUtf(), buf.readInt());
    }

    @Override
    public Type<WindCarrySyncPacket> type() {
        return TYPE;
    }
}
