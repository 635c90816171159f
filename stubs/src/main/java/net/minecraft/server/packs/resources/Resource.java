// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** One file of a resource pack, opened on demand. */
public class Resource {
    @FunctionalInterface
    public interface IoSupplier<T> {
        T get() throws IOException;
    }

    private final String sourcePackId;
    private final IoSupplier<InputStream> streamSupplier;
    private final IoSupplier<ResourceMetadata> metadataSupplier;

    public Resource(String sourcePackId, IoSupplier<InputStream> streamSupplier, IoSupplier<ResourceMetadata> metadataSupplier) {
        this.sourcePackId = sourcePackId;
        this.streamSupplier = streamSupplier;
        this.metadataSupplier = metadataSupplier;
    }

    public Resource(String sourcePackId, IoSupplier<InputStream> streamSupplier) {
        this(sourcePackId, streamSupplier, () -> ResourceMetadata.EMPTY);
    }

    /**
     * Here the supplier runs again on every call, so the .mcmeta is re-read each time; Minecraft's
     * Resource reads its metadata once and keeps it.
     */
    public ResourceMetadata metadata() throws IOException { return metadataSupplier.get(); }

    public String sourcePackId() { return sourcePackId; }

    public InputStream open() throws IOException { return streamSupplier.get(); }

    public BufferedReader openAsReader() throws IOException {
        return new BufferedReader(new InputStreamReader(open(), StandardCharsets.UTF_8));
    }
}
