/*
 * Sends the full wing design from client to server in one payload and passes every field to
 * GodEvents.saveWindWingTexture. The payload holds a main pixel array, a particle pixel array,
 * thirteen placement and flight floats, a visibility flag and a list of saved slots. encode and
 * decode walk the same order, and the pixel arrays and slot count go through WindWingPacketLimits
 * with matching limits on both sides: 256 for main and slot textures, 64 for particles, 3 for
 * slots. The components match OpenWindWingEditorPacket's ActiveDesign plus its slot list,
 * flattened into one record.
 */
package com.cyrivan.network.wind;

import com.cyrivan.game.GodEvents;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Record equals and hashCode compare the int arrays by reference, not content, so two packets with
 * identical pixels are not equal.
 */
public record SaveWindWingTexturePacket(
        int[] pixels,
        int[] particlePixels,
        float centerOffset,
        float rotationDegrees,
        float verticalOffset,
        float depthOffset,
        float yawOffsetDegrees,
        float bendDegrees,
        float flightCenterOffset,
        float flightRotationDegrees,
        float flightVerticalOffset,
        float flightDepthOffset,
        float flightYawOffsetDegrees,
        float flightBendDegrees,
        float flapSpeed,
        boolean visible,
        List<SlotEntry> slots
) implements CustomPacketPayload {
    public static final Type<SaveWindWingTexturePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "save_wind_wing_texture"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SaveWindWingTexturePacket> STREAM_CODEC =
            StreamCodec.of(SaveWindWingTexturePacket::encode, SaveWindWingTexturePacket::decode);

    /**
     * Distinct from the SlotEntry types in the other wind packets even though the components are
     * the same.
     */
    public record SlotEntry(int[] pixels, float centerOffset, float rotationDegrees, float verticalOffset, float depthOffset, float yawOffsetDegrees, float bendDegrees, float flightCenterOffset, float flightRotationDegrees, float flightVerticalOffset, float flightDepthOffset, float flightYawOffsetDegrees, float flightBendDegrees, float flapSpeed) {}

    /**
     * Write order: main pixels, particle pixels, the thirteen floats in component order, visible,
     * then the slots.
     */
    public static void encode(RegistryFriendlyByteBuf buf, SaveWindWingTexturePacket msg) {
        WindWingPacketLimits.writePixels(buf, msg.pixels(), 256, "wing texture");
        // The particle texture gets a smaller limit, 64, than the 256 used for the main and slot
        // textures.
        WindWingPacketLimits.writePixels(buf, msg.particlePixels(), 64, "wing particle texture");
        buf.writeFloat(msg.centerOffset);
        buf.writeFloat(msg.rotationDegrees);
        buf.writeFloat(msg.verticalOffset);
        buf.writeFloat(msg.depthOffset);
        buf.writeFloat(msg.yawOffsetDegrees);
        buf.writeFloat(msg.bendDegrees);
        buf.writeFloat(msg.flightCenterOffset);
        buf.writeFloat(msg.flightRotationDegrees);
        buf.writeFloat(msg.flightVerticalOffset);
        buf.writeFloat(msg.flightDepthOffset);
        buf.writeFloat(msg.flightYawOffsetDegrees);
        buf.writeFloat(msg.flightBendDegrees);
        buf.writeFloat(msg.flapSpeed);
        buf.writeBoolean(msg.visible);
        // Limit 3 and this label match the readCount call in decode.
        WindWingPacketLimits.validateCount(msg.slots().size(), 3, "wing preset slots");
        buf.writeVarInt(msg.slots().size());
        for (SlotEntry slot : msg.slots()) {
            WindWingPacketLimits.writePixels(buf, slot.pixels(), 256, "wing preset texture");
            buf.writeFloat(slot.centerOffset());
            buf.writeFloat(slot.rotationDegrees());
            buf.writeFloat(slot.verticalOffset());
            buf.writeFloat(slot.depthOffset());
            buf.writeFloat(slot.yawOffsetDegrees());
            buf.writeFloat(slot.bendDegrees());
            buf.writeFloat(slot.flightCenterOffset());
            buf.writeFloat(slot.flightRotationDegrees());
            buf.writeFloat(slot.flightVerticalOffset());
            buf.writeFloat(slot.flightDepthOffset());
            buf.writeFloat(slot.flightYawOffsetDegrees());
            buf.writeFloat(slot.flightBendDegrees());
            buf.writeFloat(slot.flapSpeed());
        }
    }

    public static SaveWindWingTexturePacket decode(RegistryFriendlyByteBuf buf) {
        // Each field is read into a local in wire order, so the sequence is spelled out and does
        // not depend on argument evaluation in the final constructor call.
        int[] pixels = WindWingPacketLimits.readPixels(buf, 256, "wing texture");
        int[] particlePixels = WindWingPacketLimits.readPixels(buf, 64, "wing particle texture");
        float centerOffset = buf.readFloat();
        float rotationDegrees = buf.readFloat();
        float verticalOffset = buf.readFloat();
        float depthOffset = buf.readFloat();
        float yawOffsetDegrees = buf.readFloat();
        float bendDegrees = buf.readFloat();
        float flightCenterOffset = buf.readFloat();
        float flightRotationDegrees = buf.readFloat();
        float flightVerticalOffset = buf.readFloat();
        float flightDepthOffset = buf.readFloat();
        float flightYawOffsetDegrees = buf.readFloat();
        float flightBendDegrees = buf.readFloat();
        float flapSpeed = buf.readFloat();
        // visible sits between the floats and the slot count; reading it anywhere else would
        // misalign every slot that follows.
        boolean visible = buf.readBoolean();
        int size = WindWingPacketLimits.readCount(buf, 3, "wing preset slots");
        List<SlotEntry> slots = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            int[] entryPixels = WindWingPacketLimits.readPixels(buf, 256, "wing preset texture");
            // Left-to-right argument evaluation puts the thirteen floats into SlotEntry in
            // component order.
            slots.add(new SlotEntry(
                    entryPixels,
                    buf.readFloat(),
                    buf.readFloat(),
                    buf.readFloat(),
                    buf.readFloat(),
                    buf.readFloat(),
                    buf.readFloat(),
                    buf.readFloat(),
                    buf.readFloat(),
                    buf.readFloat(),
                    buf.readFloat(),
                    buf.readFloat(),
                    buf.readFloat(),
                    buf.readFloat()
            ));
        }
        // The locals are passed in the record's declaration order; because all thirteen are
        // floats, passing them in another order would still compile and quietly swap values.
        return new SaveWindWingTexturePacket(pixels, particlePixels, centerOffset, rotationDegrees, verticalOffset, depthOffset, yawOffsetDegrees, bendDegrees, flightCenterOffset, flightRotationDegrees, flightVerticalOffset, flightDepthOffset, flightYawOffsetDegrees, flightBendDegrees, flapSpeed, visible, slots);
    }

    /**
     * Forwards every field separately, plus the slot list, and only for a ServerPlayer sender;
     * other senders are ignored.
     */
    public static void handle(SaveWindWingTexturePacket msg, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            GodEvents.saveWindWingTexture(player, msg.pixels(), msg.particlePixels(), msg.centerOffset(), msg.rotationDegrees(), msg.verticalOffset(), msg.depthOffset(), msg.yawOffsetDegrees(), msg.bendDegrees(), msg.flightCenterOffset(), msg.flightRotationDegrees(), msg.flightVerticalOffset(), msg.flightDepthOffset(), msg.flightYawOffsetDegrees(), msg.flightBendDegrees(), msg.flapSpeed(), msg.visible(), msg.slots());
        }
    }

    @Override
    public Type<SaveWindWingTexturePacket> type() {
        return TYPE;
    }
}
