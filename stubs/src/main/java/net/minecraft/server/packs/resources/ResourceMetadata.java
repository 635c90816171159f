// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.server.packs.resources;

import com.google.gson.JsonObject;
import java.util.Optional;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;

/** A resource's .mcmeta sections. */
public interface ResourceMetadata {
    ResourceMetadata EMPTY = new ResourceMetadata() {
        @Override public <T> Optional<T> getSection(MetadataSectionSerializer<T> serializer) { return Optional.empty(); }
    };

    <T> Optional<T> getSection(MetadataSectionSerializer<T> serializer);

    static ResourceMetadata of(JsonObject json) {
        return new ResourceMetadata() {
            @Override
            public <T> Optional<T> getSection(MetadataSectionSerializer<T> serializer) {
                String name = serializer.getMetadataSectionName();
                // A section that is present but is not a JSON object gives empty here; Minecraft's
                // version reads it with GsonHelper, which throws instead.
                return json != null && json.has(name) && json.get(name).isJsonObject()
                        ? Optional.ofNullable(serializer.fromJson(json.getAsJsonObject(name))) : Optional.empty();
            }
        };
    }
}
