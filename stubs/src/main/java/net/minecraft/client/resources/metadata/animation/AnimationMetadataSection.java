// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.resources.metadata.animation;

import com.google.gson.JsonObject;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;

/** The "animation" section of a texture's .mcmeta (frame time only in the stand-in). */
public class AnimationMetadataSection {
    public static final MetadataSectionSerializer<AnimationMetadataSection> SERIALIZER = new MetadataSectionSerializer<>() {
        @Override public String getMetadataSectionName() { return "animation"; }
        @Override public AnimationMetadataSection fromJson(JsonObject json) {
            return new AnimationMetadataSection(json.has("frametime") ? json.get("frametime").getAsInt() : 1);
        }
    };
    private final int defaultFrameTime;

    public AnimationMetadataSection(int defaultFrameTime) { this.defaultFrameTime = defaultFrameTime; }
}
