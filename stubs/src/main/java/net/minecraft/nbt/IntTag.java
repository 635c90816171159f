// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    private final int data;
    IntTag(int data) { this.data = data; }
    /**
     * This always allocates a new tag, while the game hands back cached tags for small values, so
     * == between equal tags can differ.
     */
    public static IntTag valueOf(int data) { return new IntTag(data); }
    @Override public byte getId() { return TAG_INT; }
    @Override public IntTag copy() { return this; }
    @Override public void write(DataOutput out) throws IOException { out.writeInt(data); }
    @Override public long getAsLong() { return (long) data; }
    @Override public int getAsInt() { return (int) data; }
    @Override public short getAsShort() { return (short) data; }
    @Override public byte getAsByte() { return (byte) data; }
    @Override public double getAsDouble() { return data; }
    @Override public float getAsFloat() { return (float) data; }
    @Override public Number getAsNumber() { return data; }
    @Override public String getAsString() { return data + ""; }
    @Override public boolean equals(Object o) { return this == o || (o instanceof IntTag t && t.data == data); }
    @Override public int hashCode() { return Integer.hashCode(data); }
}
