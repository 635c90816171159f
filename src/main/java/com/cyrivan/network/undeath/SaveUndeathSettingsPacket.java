/*
 * Carries three preference flags from a client and, on arrival, stores them for the sending player
 * through GodUndeathLogic.saveUndeathPreferences. Encode writes the booleans in record order and
 * decode reads them back in the same order, so reordering only one side would silently swap
 * settings.
 */
package com.cyrivan.network.undeath;

import com.cyrivan.game.undeath.GodUndeathLogic;
import com.cyrivan.game.undeath.UndeathPlayerPreferences;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SaveUndeathSettingsPacket(boolean hostileMobs, boolean nightVision, boolean leaveCorpses) implements CustomPacketPayload {
    public static final Type<SaveUndeathSettingsPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("cyrivan", "save_undeath_settings"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SaveUndeathSettingsPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> encode(buf, packet), buf -> decode(buf)
    );

    /**
     * The save is deferred through enqueueWork instead of running in the receive callback. If the
     * context player is not a ServerPlayer, the work does nothing, so the packet has no effect
     * when it arrives client-side.
     */
    public static void handle(SaveUndeathSettingsPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer serverPlayer) {
                GodUndeathLogic.saveUndeathPreferences(serverPlayer,
                        new UndeathPlayerPreferences(packet.hostileMobs(), packet.nightVision(), packet.leaveCorpses()));
            }
        });
    }

    @Override
    public Type<SaveUndeathSettingsPacket> type() {
        return TYPE;
    }

    /**
     * Reads hostileMobs, nightVision and leaveCorpses in that order, matching encode.
     */
    private static SaveUndeathSettingsPacket decode(RegistryFriendlyByteBuf buf) {
        return new SaveUndeathSettingsPacket(buf.readBoolean(), buf.readBoolean(), buf.readBoolean());
    }

    private static void encode(RegistryFriendlyByteBuf buf, SaveUndeathSettingsPacket packet) {
        buf.writeBoolean(packet.hostileMobs());
        buf.writeBoolean(packet.nightVision());
        buf.writeBoolean(packet.leaveCorpses());
    }
}
