// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

/** A built mesh: its draw state (format, counts, mode). */
public class MeshData implements AutoCloseable {
    private final DrawState drawState;

    public MeshData(DrawState drawState) { this.drawState = drawState; }

    public DrawState drawState() { return drawState; }
    public ByteBuffer vertexBuffer() { return ByteBuffer.allocate(drawState.vertexCount() * drawState.format().getVertexSize()); }
    @Override public void close() {}

    public record DrawState(VertexFormat format, int vertexCount, int indexCount, VertexFormat.Mode mode, VertexFormat.IndexType indexType) {}
}
