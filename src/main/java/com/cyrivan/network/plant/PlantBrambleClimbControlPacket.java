/*
 * Carries two flags, crouching and jumping, as a two-byte payload and hands them to
 * GodEvents.updatePlantBrambleClimbControl for a server player. The codec delegates to encode and
 * decode, which must keep the same field order: crouching first, then jumping.
 */
package com.cyrivan.network.plant;

import com.cyrivan.game.GodEvents;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PlantBrambleClimbControlPacket(boolean crouching, boolean jumping) implements CustomPacketPayload {
    public static final Type<PlantBrambleClimbControlPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "plant_bramble_climb_control"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PlantBrambleClimbControlPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> encode(buf, packet), buf -> decode(buf)
    );

    /**
     * Each flag is written as one byte, so swapping these two lines without changing decode would
     * swap their meanings on the receiving side.
     */
    public static void encode(RegistryFriendlyByteBuf buf, PlantBrambleClimbControlPacket packet) {
        buf.writeBoolean(packet.crouching());
        buf.writeBoolean(packet.jumping());
    }

    public static PlantBrambleClimbControlPacket decode(RegistryFriendlyByteBuf buf) {
        return new PlantBrambleClimbControlPacket(buf.readBoolean(), buf.readBoolean());
    }

    /**
     * A packet whose context player is not a ServerPlayer, null included, is dropped with no
     * effect.
     */
    public static void handle(PlantBrambleClimbControlPacket packet, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer sender) {
            GodEvents.updatePlantBrambleClimbControl(sender, packet);
        }
    }

    @Override public Type<PlantBrambleClimbControlPacket> type() { return TYPE; }
}
