// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.server.packs.metadata;

import com.google.gson.JsonObject;

/** Reads one named section of a resource's .mcmeta file. */
public interface MetadataSectionSerializer<T> {
    String getMetadataSectionName();

    T fromJson(JsonObject json);
}
