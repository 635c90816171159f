// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package com.mojang.blaze3d.vertex;

/** Hands out buffer builders. */
public class Tesselator {
    private static Tesselator instance;
    private final ByteBufferBuilder buffer;

    public Tesselator(int capacity) { this.buffer = new ByteBufferBuilder(capacity); }
    public Tesselator() { this(786432); }

    public static void init() { if (instance == null) instance = new Tesselator(); }
    public static Tesselator getInstance() { init(); return instance; }

    public BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format) { return new BufferBuilder(buffer, mode, format); }
    public void clear() { buffer.clear(); }
}
