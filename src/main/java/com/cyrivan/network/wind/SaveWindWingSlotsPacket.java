/*
 * Sends a client's saved wing slot designs to the server and hands them to
 * GodEvents.saveWindWingSlots. Each slot is a pixel array followed by thirteen floats. The slot
 * count and each pixel array pass through WindWingPacketLimits, called with the same limits (3
 * slots, 256 pixels) and labels on the encode and decode side, so the two sides stay in step.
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

public record SaveWindWingSlotsPacket(List<SlotEntry> slots) implements CustomPacketPayload {
    public static final Type<SaveWindWingSlotsPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "save_wind_wing_slots"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SaveWindWingSlotsPacket> STREAM_CODEC =
            StreamCodec.of(SaveWindWingSlotsPacket::encode, SaveWindWingSlotsPacket::decode);

    /**
     * A separate nested type from the other packets' SlotEntry records with the same components,
     * so moving values between them means building a new record.
     */
    public record SlotEntry(int[] pixels, float centerOffset, float rotationDegrees, float verticalOffset, float depthOffset, float yawOffsetDegrees, float bendDegrees, float flightCenterOffset, float flightRotationDegrees, float flightVerticalOffset, float flightDepthOffset, float flightYawOffsetDegrees, float flightBendDegrees, float flapSpeed) {}

    public static void encode(RegistryFriendlyByteBuf buf, SaveWindWingSlotsPacket msg) {
        // The count goes to validateCount with limit 3 before any byte of this packet is written.
        WindWingPacketLimits.validateCount(msg.slots().size(), 3, "wing preset slots");
        buf.writeVarInt(msg.slots.size());
        for (SlotEntry slot : msg.slots()) {
            // The 256 here has to match the 256 passed to readPixels in decode.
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

    public static SaveWindWingSlotsPacket decode(RegistryFriendlyByteBuf buf) {
        // Same limit and label as in encode; the returned count sizes the list directly.
        int size = WindWingPacketLimits.readCount(buf, 3, "wing preset slots");
        List<SlotEntry> slots = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            int[] pixels = WindWingPacketLimits.readPixels(buf, 256, "wing preset texture");
            // Arguments are evaluated left to right, so the floats land in component order,
            // matching the write order in encode.
            slots.add(new SlotEntry(
                    pixels,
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
        return new SaveWindWingSlotsPacket(slots);
    }

    /**
     * Only a ServerPlayer sender is forwarded; for any other context player nothing is saved.
     */
    public static void handle(SaveWindWingSlotsPacket msg, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            GodEvents.saveWindWingSlots(player, msg.slots());
        }
    }

    @Override
    public Type<SaveWindWingSlotsPacket> type() {
        return TYPE;
    }
}
