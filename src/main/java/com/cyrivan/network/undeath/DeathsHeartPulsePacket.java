/*
 * Carries one pulse update for a minion: its UUID, its dimension, a remaining count and a phase,
 * written as a UUID, a resource location and two var-ints in that order. The compact constructor
 * normalizes both integers, so sender and receiver see values in fixed ranges.
 */
package com.cyrivan.network.undeath;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record DeathsHeartPulsePacket(UUID minion, ResourceLocation dimension, int remaining,
                                     int phase) implements CustomPacketPayload {
    public static final Type<DeathsHeartPulsePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("cyrivan", "deaths_heart_pulse"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DeathsHeartPulsePacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> encode(buf, packet), buf -> decode(buf));

    /**
     * Runs on every construction, including decode, so received values are normalized too. For
     * example, remaining 500 becomes 400 and -3 becomes 0, while floorMod turns phase -1 into 35
     * and phase 37 into 1.
     */
    public DeathsHeartPulsePacket {
        remaining = Math.clamp(remaining, 0, 400);
        phase = Math.floorMod(phase, 36);
    }

    public Type<DeathsHeartPulsePacket> type() {
        return TYPE;
    }

    private static DeathsHeartPulsePacket decode(RegistryFriendlyByteBuf buf) {
        return new DeathsHeartPulsePacket(buf.readUUID(), buf.readResourceLocation(),
                buf.readVarInt(), buf.readVarInt());
    }

    private static void encode(RegistryFriendlyByteBuf buf, DeathsHeartPulsePacket packet) {
        buf.writeUUID(packet.minion());
        buf.writeResourceLocation(packet.dimension());
        buf.writeVarInt(packet.remaining());
        buf.writeVarInt(packet.phase());
    }
}
