// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * In the game this type is a list of IntTag, and its sizeInBytes grows with the array; here it is
 * not a List and sizeInBytes keeps the Tag default.
 */
public class IntArrayTag implements Tag {
    private int[] data;
    public IntArrayTag(int[] data) { this.data = data; }
    public IntArrayTag(List<Integer> data) { this(data.stream().mapToInt(Integer::intValue).toArray()); }
    public int[] getAsIntArray() { return data; }
    public int size() { return data.length; }
    @Override public byte getId() { return TAG_INT_ARRAY; }
    @Override public IntArrayTag copy() { return new IntArrayTag(data.clone()); }
    @Override public void write(DataOutput out) throws IOException { out.writeInt(data.length); for (int v : data) out.writeInt(v); }
    @Override public String toString() { StringBuilder sb = new StringBuilder("[I;"); for (int i = 0; i < data.length; i++) { if (i > 0) sb.append(','); sb.append(data[i]); } return sb.append(']').toString(); }
    @Override public boolean equals(Object o) { return this == o || (o instanceof IntArrayTag t && Arrays.equals(t.data, data)); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
}
