/*
 * Serializes grapple input as three action flags, two movement axes and a cancel flag, and passes
 * the decoded record to GodEvents.updatePlantGrappleControl for a server player. encode and decode
 * share one field order, which both must follow: reelIn, extend, zip, forward, strafe, cancel.
 */
package com.cyrivan.network.plant;

import com.cyrivan.game.GodEvents;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PlantGrappleControlPacket(boolean reelIn, boolean extend, boolean zip, float forward, float strafe,
                                        boolean cancel) implements CustomPacketPayload {
    public static final Type<PlantGrappleControlPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "plant_grapple_control"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PlantGrappleControlPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, packet) -> encode(buf, packet),
                    buf -> decode(buf)
            );

    /**
     * Booleans take one byte each and floats take four, so every packet is 3 + 8 + 1 = 12 bytes.
     * forward and strafe are written as given, with no range check.
     */
    public static void encode(RegistryFriendlyByteBuf buf, PlantGrappleControlPacket packet) {
        buf.writeBoolean(packet.reelIn());
        buf.writeBoolean(packet.extend());
        buf.writeBoolean(packet.zip());
        buf.writeFloat(packet.forward());
        buf.writeFloat(packet.strafe());
        buf.writeBoolean(packet.cancel());
    }

    /**
     * Java evaluates constructor arguments left to right, so these reads line up one for one with
     * the writes in encode.
     */
    public static PlantGrappleControlPacket decode(RegistryFriendlyByteBuf buf) {
        return new PlantGrappleControlPacket(
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readBoolean()
        );
    }

    /**
     * Only a ServerPlayer sender is forwarded, and any other player value, including null, leaves
     * the packet ignored.
     */
    public static void handle(PlantGrappleControlPacket packet, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer sender) {
            GodEvents.updatePlantGrappleControl(sender, packet);
        }
    }

    @Override public Type<PlantGrappleControlPacket> type() { return TYPE; }
}
