/*
 * Shared bounds and helpers for wing texture packets: 16x16 textures hold 256 pixels and 8x8
 * particle textures hold 64. The read helpers throw DecoderException and the write helpers throw
 * EncoderException on the same limits, so both ends reject the same out-of-range lengths and
 * counts.
 */
package com.cyrivan.network.wind;

import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import net.minecraft.network.RegistryFriendlyByteBuf;

public final class WindWingPacketLimits {
    public static final int TEXTURE_SIZE = 16;
    public static final int PARTICLE_TEXTURE_SIZE = 8;
    public static final int MAX_TEXTURE_PIXELS = TEXTURE_SIZE * TEXTURE_SIZE;
    public static final int MAX_PARTICLE_PIXELS = PARTICLE_TEXTURE_SIZE * PARTICLE_TEXTURE_SIZE;
    public static final int MAX_PRESET_SLOTS = 3;

    private WindWingPacketLimits() {
    }

    /**
     * Reads a VarInt length, then that many ints. The length is checked before the array is
     * allocated, so a claimed length of 1,000,000 against a maximum of 256 fails without
     * allocating; a length of 0 yields an empty array.
     */
    public static int[] readPixels(RegistryFriendlyByteBuf buf, int maximum, String fieldName) {
        int length = buf.readVarInt();
        if (length < 0 || length > maximum) {
            throw new DecoderException(fieldName + " length " + length + " exceeds limit " + maximum);
        }

        int[] pixels = new int[length];
        for (int i = 0; i < length; i++) {
            pixels[i] = buf.readInt();
        }
        return pixels;
    }

    public static int readCount(RegistryFriendlyByteBuf buf, int maximum, String fieldName) {
        int count = buf.readVarInt();
        if (count < 0 || count > maximum) {
            throw new DecoderException(fieldName + " count " + count + " exceeds limit " + maximum);
        }
        return count;
    }

    /**
     * A null array is written as length 0, so the reader receives an empty array rather than null.
     * Passing 300 values against a maximum of 256 throws before any byte is written.
     */
    public static void writePixels(RegistryFriendlyByteBuf buf, int[] pixels, int maximum, String fieldName) {
        int[] values = pixels == null ? new int[0] : pixels;
        if (values.length > maximum) {
            throw new EncoderException(fieldName + " length " + values.length + " exceeds limit " + maximum);
        }

        buf.writeVarInt(values.length);
        for (int pixel : values) {
            buf.writeInt(pixel);
        }
    }

    /**
     * Encode-side counterpart of readCount; it only checks the count and writes nothing to the
     * buffer.
     */
    public static void validateCount(int count, int maximum, String fieldName) {
        if (count < 0 || count > maximum) {
            throw new EncoderException(fieldName + " count " + count + " exceeds limit " + maximum);
        }
    }
}
