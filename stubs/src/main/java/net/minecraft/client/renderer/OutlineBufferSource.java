// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

/** Buffers for glowing outlines (delegates; draws nothing). */
public class OutlineBufferSource implements MultiBufferSource {
    private final MultiBufferSource.BufferSource bufferSource;
    private int teamR = 255, teamG = 255, teamB = 255, teamA = 255;

    public OutlineBufferSource(MultiBufferSource.BufferSource bufferSource) { this.bufferSource = bufferSource; }

    @Override public VertexConsumer getBuffer(RenderType type) { return bufferSource.getBuffer(type); }
    public void setColor(int r, int g, int b, int a) { teamR = r; teamG = g; teamB = b; teamA = a; }
}
