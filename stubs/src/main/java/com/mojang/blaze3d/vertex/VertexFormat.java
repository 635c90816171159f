// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package com.mojang.blaze3d.vertex;

import java.util.List;

/** A list of named vertex elements. */
public class VertexFormat {
    private final List<VertexFormatElement> elements;
    private final List<String> names;

    public VertexFormat(List<VertexFormatElement> elements, List<String> names) {
        this.elements = List.copyOf(elements);
        this.names = List.copyOf(names);
    }

    public boolean contains(VertexFormatElement element) { return elements.contains(element); }
    /** The byte offset of an element in a vertex, or -1 when the format lacks it. */
    public int getOffset(VertexFormatElement element) {
        int offset = 0;
        for (VertexFormatElement e : elements) {
            if (e.equals(element)) return offset;
            offset += e.byteSize();
        }
        return -1;
    }
    public int getVertexSize() {
        int size = 0;
        for (VertexFormatElement e : elements) size += e.byteSize();
        return size;
    }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private final java.util.ArrayList<VertexFormatElement> elements = new java.util.ArrayList<>();
        private final java.util.ArrayList<String> names = new java.util.ArrayList<>();
        public Builder add(String name, VertexFormatElement element) { names.add(name); elements.add(element); return this; }
        /**
         * The byte count is ignored, so getVertexSize leaves padding out; the game's builder adds
         * it to the vertex size.
         */
        public Builder padding(int bytes) { return this; }
        public VertexFormat build() { return new VertexFormat(elements, names); }
    }

    public enum Mode {
        LINES(2, 2, 2), LINE_STRIP(2, 1, 1), DEBUG_LINES(2, 2, 2), DEBUG_LINE_STRIP(2, 1, 1),
        TRIANGLES(3, 3, 3), TRIANGLE_STRIP(3, 1, 1), TRIANGLE_FAN(3, 1, 1), QUADS(4, 4, 4);

        public final int primitiveLength;
        public final int primitiveStride;
        public final int connectedPrimitives;

        Mode(int primitiveLength, int primitiveStride, int connectedPrimitives) {
            this.primitiveLength = primitiveLength;
            this.primitiveStride = primitiveStride;
            this.connectedPrimitives = connectedPrimitives;
        }

        public int indexCount(int vertices) {
            // The game's Mode also turns LINES into 6 indices per 4 vertices; here LINES gives one
            // index per vertex.
            return this == QUADS ? vertices / 4 * 6 : vertices;
        }
    }

    public enum IndexType { SHORT, INT }
}
