/*
 * Carries a placement mode id as a plain string. For a server player, handle converts it with
 * PlantPlacementMode.byId and passes the result to GodEvents.setSelectedPlantPlacementMode.
 */
package com.cyrivan.network.plant;

import com.cyrivan.game.GodEvents;
import com.cyrivan.game.plant.PlantPlacementMode;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SelectPlantPlacementModePacket(String modeId) implements CustomPacketPayload {
    public static final Type<SelectPlantPlacementModePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "select_plant_placement_mode"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SelectPlantPlacementModePacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, packet) -> encode(buf, packet),
                    buf -> decode(buf)
            );

    public static void encode(RegistryFriendlyByteBuf buf, SelectPlantPlacementModePacket packet) {
        buf.writeUtf(packet.modeId());
    }

    public static SelectPlantPlacementModePacket decode(RegistryFriendlyByteBuf buf) {
        // Ids longer than 64 characters throw during decode, so byId only ever sees strings of at
        // most 64 characters.
        return new SelectPlantPlacementModePacket(buf.readUtf(64));
    }

    public static void handle(SelectPlantPlacementModePacket packet, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer sender) {
            // Conversion happens here, after decoding, so the wire format stays a plain string,
            // and what an unknown id maps to is decided by byId. Non-ServerPlayer contexts skip
            // the call entirely.
            GodEvents.setSelectedPlantPlacementMode(sender, PlantPlacementMode.byId(packet.modeId()));
        }
    }

    @Override
    public Type<SelectPlantPlacementModePacket> type() {
        return TYPE;
    }
}
