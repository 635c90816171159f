// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface ResourceProvider {
    Optional<Resource> getResource(ResourceLocation location);

    default Resource getResourceOrThrow(ResourceLocation location) throws FileNotFoundException {
        return getResource(location).orElseThrow(() -> new FileNotFoundException(location.toString()));
    }

    default InputStream open(ResourceLocation location) throws IOException { return getResourceOrThrow(location).open(); }

    default BufferedReader openAsReader(ResourceLocation location) throws IOException { return getResourceOrThrow(location).openAsReader(); }

    /** Files under assets/&lt;namespace&gt;/&lt;path&gt; on the classpath. */
    static ResourceProvider classpath() {
        // Minecraft's ResourceProvider has no such method: here files come from the classpath, not
        // resource packs, and every resource reports the pack id "classpath".
        return location -> {
            String path = "assets/" + location.getNamespace() + "/" + location.getPath();
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) loader = ResourceProvider.class.getClassLoader();
            ClassLoader used = loader;
            return used.getResource(path) == null ? Optional.empty() : Optional.of(new Resource("classpath", () -> {
                InputStream in = used.getResourceAsStream(path);
                if (in == null) throw new FileNotFoundException(path);
                return in;
            }, () -> {
                InputStream meta = used.getResourceAsStream(path + ".mcmeta");
                if (meta == null) return ResourceMetadata.EMPTY;
                try (java.io.Reader reader = new java.io.InputStreamReader(meta, java.nio.charset.StandardCharsets.UTF_8)) {
                    // A .mcmeta whose top level is not a JSON object makes getAsJsonObject throw,
                    // so metadata() fails rather than giving EMPTY.
                    return ResourceMetadata.of(com.google.gson.JsonParser.parseReader(reader).getAsJsonObject());
                }
            }));
        };
    }
}
