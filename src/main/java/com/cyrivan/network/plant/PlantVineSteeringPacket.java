/*
 * Carries one held flag and passes it to PlantVineLashRuntime.updateSteering for a server player.
 */
package com.cyrivan.network.plant;

import com.cyrivan.game.plant.vine.PlantVineLashRuntime;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PlantVineSteeringPacket(boolean held) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<PlantVineSteeringPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("cyrivan", "plant_vine_steering"));

    /**
     * Inline lambdas take the place of separate encode and decode methods; the payload is exactly
     * one boolean byte each way.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlantVineSteeringPacket> STREAM_CODEC =
            StreamCodec.of((buf, packet) -> buf.writeBoolean(packet.held()),
                    buf -> new PlantVineSteeringPacket(buf.readBoolean()));

    /**
     * When the context player is not a ServerPlayer, including null, updateSteering is never
     * called and the packet has no effect.
     */
    public static void handle(PlantVineSteeringPacket packet, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            PlantVineLashRuntime.updateSteering(player, packet.held());
        }
    }

    @Override
    public CustomPacketPayload.Type<PlantVineSteeringPacket> type() {
        return TYPE;
    }
}
