/*
 * Carries one sample of leviathan movement input from a player to the server: forward and strafe
 * axes plus rising, diving, sprinting and attacking flags. The layout is fixed at two floats then
 * four booleans, ten bytes in all. The handler passes the decoded sample to
 * GodEvents.updateWaterLeviathanControl for the sender.
 */
package com.cyrivan.network.water;

import com.cyrivan.game.GodEvents;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record WaterLeviathanControlPacket(float forward, float strafe, boolean rising, boolean diving,
                                          boolean sprinting, boolean attacking) implements CustomPacketPayload {
    public static final Type<WaterLeviathanControlPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "water_leviathan_control"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WaterLeviathanControlPacket> STREAM_CODEC =
            StreamCodec.of(WaterLeviathanControlPacket::encode, WaterLeviathanControlPacket::decode);

    private static void encode(RegistryFriendlyByteBuf buf, WaterLeviathanControlPacket packet) {
        // The write order here must match the argument order of the constructor call in decode,
        // which reads its arguments left to right.
        buf.writeFloat(packet.forward());
        buf.writeFloat(packet.strafe());
        buf.writeBoolean(packet.rising());
        buf.writeBoolean(packet.diving());
        buf.writeBoolean(packet.sprinting());
        buf.writeBoolean(packet.attacking());
    }

    private static WaterLeviathanControlPacket decode(RegistryFriendlyByteBuf buf) {
        // No range check is made on forward or strafe here, so they reach GodEvents exactly as
        // sent.
        return new WaterLeviathanControlPacket(buf.readFloat(), buf.readFloat(), buf.readBoolean(),
                buf.readBoolean(), buf.readBoolean(), buf.readBoolean());
    }

    public static void handle(WaterLeviathanControlPacket packet, IPayloadContext context) {
        // Packets without a server player are ignored, and the update runs directly in handle with
        // no enqueueWork.
        if (!(context.player() instanceof ServerPlayer sender)) {
            return;
        }
        GodEvents.updateWaterLeviathanControl(sender, packet);
    }

    @Override
    public Type<WaterLeviathanControlPacket> type() {
        return TYPE;
    }
}
