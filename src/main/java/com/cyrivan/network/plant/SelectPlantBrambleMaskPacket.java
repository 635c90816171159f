/*
 * Carries one block id string and hands it to PlantBrambleMaskSelectionLogic.select for a server
 * player. The string is the only field, so encode and decode are a single writeUtf and a single
 * readUtf.
 */
package com.cyrivan.network.plant;

import com.cyrivan.game.plant.bramble.PlantBrambleMaskSelectionLogic;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SelectPlantBrambleMaskPacket(String blockId) implements CustomPacketPayload {
    public static final Type<SelectPlantBrambleMaskPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "select_plant_bramble_mask"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SelectPlantBrambleMaskPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, packet) -> encode(buf, packet),
                    buf -> decode(buf)
            );

    public static void encode(RegistryFriendlyByteBuf buf, SelectPlantBrambleMaskPacket packet) {
        buf.writeUtf(packet.blockId());
    }

    public static SelectPlantBrambleMaskPacket decode(RegistryFriendlyByteBuf buf) {
        // readUtf(64) throws on any string longer than 64 characters, so select never receives a
        // longer id. encode applies no such cap, so ids must be kept within 64 characters when the
        // packet is built.
        return new SelectPlantBrambleMaskPacket(buf.readUtf(64));
    }

    public static void handle(SelectPlantBrambleMaskPacket packet, IPayloadContext context) {
        // Contexts whose player is not a ServerPlayer, null included, are ignored.
        if (context.player() instanceof ServerPlayer sender) {
            PlantBrambleMaskSelectionLogic.select(sender, packet.blockId());
        }
    }

    @Override
    public Type<SelectPlantBrambleMaskPacket> type() {
        return TYPE;
    }
}
