/*
 * Carries one item id string and hands it to GodEvents.setSelectedPlantHeartCore for a server
 * player; the string is written and read as the packet's only field.
 */
package com.cyrivan.network.plant;

import com.cyrivan.game.GodEvents;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SelectPlantHeartCorePacket(String itemId) implements CustomPacketPayload {
    public static final Type<SelectPlantHeartCorePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "select_plant_heart_core"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SelectPlantHeartCorePacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, packet) -> encode(buf, packet),
                    buf -> decode(buf)
            );

    public static void encode(RegistryFriendlyByteBuf buf, SelectPlantHeartCorePacket packet) {
        buf.writeUtf(packet.itemId());
    }

    public static SelectPlantHeartCorePacket decode(RegistryFriendlyByteBuf buf) {
        // With the 64-character cap, a longer string throws on read instead of reaching
        // setSelectedPlantHeartCore. writeUtf in encode checks only its own, much larger default
        // limit.
        return new SelectPlantHeartCorePacket(buf.readUtf(64));
    }

    public static void handle(SelectPlantHeartCorePacket packet, IPayloadContext context) {
        // The string is passed on exactly as received, and this packet does no lookup or
        // validation of the item id.
        if (context.player() instanceof ServerPlayer sender) {
            GodEvents.setSelectedPlantHeartCore(sender, packet.itemId());
        }
    }

    @Override
    public Type<SelectPlantHeartCorePacket> type() {
        return TYPE;
    }
}
