// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class FloatTag extends NumericTag {
    private final float data;
    FloatTag(float data) { this.data = data; }
    public static FloatTag valueOf(float data) { return new FloatTag(data); }
    @Override public byte getId() { return TAG_FLOAT; }
    @Override public FloatTag copy() { return this; }
    @Override public void write(DataOutput out) throws IOException { out.writeFloat(data); }
    @Override public long getAsLong() { return (long) data; }
    /**
     * These casts truncate toward zero, so -1.5f gives -1 for int, short and byte; the game's
     * FloatTag floors it to -2.
     */
    @Override public int getAsInt() { return (int) data; }
    @Override public short getAsShort() { return (short) data; }
    @Override public byte getAsByte() { return (byte) data; }
    @Override public double getAsDouble() { return data; }
    @Override public float getAsFloat() { return (float) data; }
    @Override public Number getAsNumber() { return data; }
    @Override public String getAsString() { return data + "f"; }
    @Override public boolean equals(Object o) { return this == o || (o instanceof FloatTag t && t.data == data); }
    @Override public int hashCode() { return Float.hashCode(data); }
}
