/*
 * Sends an edited leviathan appearance for the server to store. It reuses the appearance wire
 * format from OpenWaterLeviathanEditorPacket, so both payloads read and write the same fields in
 * the same order. The handler passes the decoded appearance to
 * GodWaterLogic.saveLeviathanAppearance for the player who sent it.
 */
package com.cyrivan.network.water;

import com.cyrivan.game.water.GodWaterLogic;
import com.cyrivan.game.water.form.WaterLeviathanAppearance;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SaveWaterLeviathanAppearancePacket(WaterLeviathanAppearance appearance) implements CustomPacketPayload {
    public static final Type<SaveWaterLeviathanAppearancePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "save_water_leviathan_appearance"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SaveWaterLeviathanAppearancePacket> STREAM_CODEC =
            StreamCodec.of(SaveWaterLeviathanAppearancePacket::encode, SaveWaterLeviathanAppearancePacket::decode);

    private static void encode(RegistryFriendlyByteBuf buf, SaveWaterLeviathanAppearancePacket packet) {
        OpenWaterLeviathanEditorPacket.writeAppearance(buf, packet.appearance());
    }

    private static SaveWaterLeviathanAppearancePacket decode(RegistryFriendlyByteBuf buf) {
        return new SaveWaterLeviathanAppearancePacket(OpenWaterLeviathanEditorPacket.readAppearance(buf));
    }

    public static void handle(SaveWaterLeviathanAppearancePacket packet, IPayloadContext context) {
        // The packet only acts when the context player is a ServerPlayer; a null or client-side
        // player fails the instanceof check and the packet is dropped. The save call then runs on
        // the thread that invoked handle, with no enqueueWork.
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        GodWaterLogic.saveLeviathanAppearance(player, packet.appearance());
    }

    @Override
    public Type<SaveWaterLeviathanAppearancePacket> type() {
        return TYPE;
    }
}
