/*
 * Tells the server that the sending player switched a wave ability, named by its id, on or off
 * through the active flag. The handler forwards the packet to GodEvents.updateWaterWaveControl.
 */
package com.cyrivan.network.water;

import com.cyrivan.game.GodEvents;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record WaterWaveControlPacket(String abilityId, boolean active) implements CustomPacketPayload {
    public static final Type<WaterWaveControlPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "water_wave_control"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WaterWaveControlPacket> STREAM_CODEC =
            StreamCodec.of(WaterWaveControlPacket::encode, WaterWaveControlPacket::decode);

    public static void encode(RegistryFriendlyByteBuf buf, WaterWaveControlPacket packet) {
        buf.writeUtf(packet.abilityId());
        buf.writeBoolean(packet.active());
    }

    public static WaterWaveControlPacket decode(RegistryFriendlyByteBuf buf) {
        // The ability id is read first, with at most 64 characters, then the flag, matching the
        // write order in encode.
        return new WaterWaveControlPacket(buf.readUtf(64), buf.readBoolean());
    }

    public static void handle(WaterWaveControlPacket packet, IPayloadContext context) {
        // Packets without a server player are dropped, and the update runs directly in handle with
        // no enqueueWork.
        if (!(context.player() instanceof ServerPlayer sender)) {
            return;
        }
        GodEvents.updateWaterWaveControl(sender, packet);
    }

    @Override
    public Type<WaterWaveControlPacket> type() {
        return TYPE;
    }
}
