// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package com.mojang.blaze3d.vertex;

/** Backing storage for vertex data; the stand-in keeps none. */
public class ByteBufferBuilder implements AutoCloseable {
    private final int capacity;
    public ByteBufferBuilder(int capacity) { this.capacity = capacity; }
    public int capacity() { return capacity; }
    public void clear() {}
    public void discard() {}
    @Override public void close() {}
}
