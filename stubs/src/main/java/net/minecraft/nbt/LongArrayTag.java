// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * In the game this type is a list of LongTag, and its sizeInBytes grows with the array; here it is
 * not a List and sizeInBytes keeps the Tag default.
 */
public class LongArrayTag implements Tag {
    private long[] data;
    public LongArrayTag(long[] data) { this.data = data; }
    public LongArrayTag(List<Long> data) { this(data.stream().mapToLong(Long::longValue).toArray()); }
    public long[] getAsLongArray() { return data; }
    public int size() { return data.length; }
    @Override public byte getId() { return TAG_LONG_ARRAY; }
    @Override public LongArrayTag copy() { return new LongArrayTag(data.clone()); }
    @Override public void write(DataOutput out) throws IOException { out.writeInt(data.length); for (long v : data) out.writeLong(v); }
    @Override public String toString() { StringBuilder sb = new StringBuilder("[L;"); for (int i = 0; i < data.length; i++) { if (i > 0) sb.append(','); sb.append(data[i]).append('L'); } return sb.append(']').toString(); }
    @Override public boolean equals(Object o) { return this == o || (o instanceof LongArrayTag t && Arrays.equals(t.data, data)); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
}
