/*
 * Carries a whole wing editor state in one payload: an active design and a list of saved slot
 * designs, serialized by a hand-written codec in a fixed field order. encode writes the active
 * design first (two length-prefixed int arrays, thirteen floats and a visibility flag), then a
 * slot count and each slot's length-prefixed pixels and thirteen floats. decode reads the same
 * sequence back into fresh records. The record itself declares no handler method, so what happens
 * on arrival is left to whatever registers it.
 */
package com.cyrivan.network.wind;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenWindWingEditorPacket(ActiveDesign activeDesign, List<SlotEntry> slots) implements CustomPacketPayload {
    /**
     * Registry id in the cyrivan namespace that identifies this payload and ties it to
     * STREAM_CODEC.
     */
    public static final Type<OpenWindWingEditorPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "open_wind_wing_editor"));
    /**
     * Both halves of the codec are the static methods below, so any component added to either
     * nested record has to be written in encode and read in decode at the same position.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenWindWingEditorPacket> STREAM_CODEC =
            StreamCodec.of(OpenWindWingEditorPacket::encode, OpenWindWingEditorPacket::decode);

    /**
     * On the wire a slot is a varint pixel count, that many 4-byte ints, then the thirteen floats
     * in component order; a slot with an empty pixel array takes 1 + 13 × 4 = 53 bytes.
     */
    public record SlotEntry(int[] pixels, float centerOffset, float rotationDegrees, float verticalOffset, float depthOffset, float yawOffsetDegrees, float bendDegrees, float flightCenterOffset, float flightRotationDegrees, float flightVerticalOffset, float flightDepthOffset, float flightYawOffsetDegrees, float flightBendDegrees, float flapSpeed) {}

    /**
     * Same components as SlotEntry plus particlePixels, which goes on the wire right after pixels,
     * and a trailing visible flag.
     */
    public record ActiveDesign(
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
            boolean visible
    ) {}

    public static void encode(RegistryFriendlyByteBuf buf, OpenWindWingEditorPacket msg) {
        // Lengths go out as varints, so a 256-entry array costs a 2-byte prefix (256 is above the
        // 127 a one-byte varint holds) plus 1024 bytes of ints.
        buf.writeVarInt(msg.activeDesign.pixels().length);
        for (int pixel : msg.activeDesign.pixels()) buf.writeInt(pixel);
        buf.writeVarInt(msg.activeDesign.particlePixels().length);
        for (int pixel : msg.activeDesign.particlePixels()) buf.writeInt(pixel);
        buf.writeFloat(msg.activeDesign.centerOffset());
        buf.writeFloat(msg.activeDesign.rotationDegrees());
        buf.writeFloat(msg.activeDesign.verticalOffset());
        buf.writeFloat(msg.activeDesign.depthOffset());
        buf.writeFloat(msg.activeDesign.yawOffsetDegrees());
        buf.writeFloat(msg.activeDesign.bendDegrees());
        buf.writeFloat(msg.activeDesign.flightCenterOffset());
        buf.writeFloat(msg.activeDesign.flightRotationDegrees());
        buf.writeFloat(msg.activeDesign.flightVerticalOffset());
        buf.writeFloat(msg.activeDesign.flightDepthOffset());
        buf.writeFloat(msg.activeDesign.flightYawOffsetDegrees());
        buf.writeFloat(msg.activeDesign.flightBendDegrees());
        buf.writeFloat(msg.activeDesign.flapSpeed());
        // visible closes the active design and the slot count follows at once, so decode must read
        // this boolean before the varint.
        buf.writeBoolean(msg.activeDesign.visible());
        buf.writeVarInt(msg.slots.size());
        for (SlotEntry slot : msg.slots()) {
            buf.writeVarInt(slot.pixels().length);
            for (int pixel : slot.pixels()) buf.writeInt(pixel);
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

    /**
     * Reads fields in exactly the order encode wrote them; reading one value out of place would
     * shift every value after it.
     */
    public static OpenWindWingEditorPacket decode(RegistryFriendlyByteBuf buf) {
        int activePixelCount = buf.readVarInt();
        int[] activePixels = new int[activePixelCount];
        for (int i = 0; i < activePixelCount; i++) activePixels[i] = buf.readInt();
        int activeParticlePixelCount = buf.readVarInt();
        int[] activeParticlePixels = new int[activeParticlePixelCount];
        for (int i = 0; i < activeParticlePixelCount; i++) activeParticlePixels[i] = buf.readInt();
        // Java evaluates constructor arguments left to right, so the thirteen readFloat calls fill
        // centerOffset through flapSpeed in declaration order and readBoolean fills visible;
        // reordering the record's components would swap values without a compile error.
        ActiveDesign activeDesign = new ActiveDesign(
                activePixels,
                activeParticlePixels,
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
                buf.readFloat(),
                buf.readBoolean()
        );
        int size = buf.readVarInt();
        // Initial capacity is capped by the bytes still unread, so a large declared count does not
        // reserve a huge list up front; the list still grows as entries are added. For size 1000
        // with 60 readable bytes it starts at 60.
        List<SlotEntry> slots = new ArrayList<>(Math.min(size, buf.readableBytes()));
        for (int i = 0; i < size; i++) {
            int pixelCount = buf.readVarInt();
            int[] pixels = new int[pixelCount];
            for (int j = 0; j < pixelCount; j++) pixels[j] = buf.readInt();
            // The same left-to-right argument evaluation maps the thirteen floats onto SlotEntry's
            // components in order.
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
        return new OpenWindWingEditorPacket(activeDesign, slots);
    }

    @Override
    public Type<OpenWindWingEditorPacket> type() {
        return TYPE;
    }
}
