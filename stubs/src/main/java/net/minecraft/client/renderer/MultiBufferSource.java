// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.HashMap;
import java.util.Map;

/** Hands out a vertex consumer per render type. */
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    static BufferSource immediate(ByteBufferBuilder buffer) { return new BufferSource(buffer, new java.util.LinkedHashMap<>()); }

    /** Keeps one builder per render type until the batch ends; nothing is drawn. */
    class BufferSource implements MultiBufferSource {
        protected final ByteBufferBuilder sharedBuffer;
        protected final Map<RenderType, ByteBufferBuilder> fixedBuffers;
        protected final Map<RenderType, BufferBuilder> startedBuilders = new HashMap<>();

        protected BufferSource(ByteBufferBuilder sharedBuffer, java.util.SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers) {
            this.sharedBuffer = sharedBuffer;
            this.fixedBuffers = fixedBuffers;
        }

        @Override public VertexConsumer getBuffer(RenderType type) {
            return startedBuilders.computeIfAbsent(type, t -> new BufferBuilder(sharedBuffer, t.mode(), t.format()));
        }
        public void endBatch() { startedBuilders.clear(); }
        public void endBatch(RenderType type) { startedBuilders.remove(type); }
    }
}
