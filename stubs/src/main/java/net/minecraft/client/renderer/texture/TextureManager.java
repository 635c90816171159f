// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/** Textures by location. Unknown locations are read from the resources on first use. */
public class TextureManager implements AutoCloseable {
    public static final ResourceLocation INTENTIONAL_MISSING_TEXTURE = ResourceLocation.withDefaultNamespace("");
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
    private final Map<String, Integer> prefixRegister = new HashMap<>();
    private final ResourceManager resourceManager;

    public TextureManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
        register(TextureAtlas.LOCATION_BLOCKS, new TextureAtlas(TextureAtlas.LOCATION_BLOCKS));
        register(TextureAtlas.LOCATION_PARTICLES, new TextureAtlas(TextureAtlas.LOCATION_PARTICLES));
    }

    /**
     * Only stores the texture; Minecraft's register also calls the texture's load with the
     * resource manager, so a texture registered here keeps whatever image it already had.
     */
    public void register(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture old = byPath.put(location, texture);
        if (old != null && old != texture) old.close();
    }

    public ResourceLocation register(String name, DynamicTexture texture) {
        int n = prefixRegister.merge(name, 1, Integer::sum);
        ResourceLocation location = ResourceLocation.withDefaultNamespace(String.format(java.util.Locale.ROOT, "dynamic/%s_%d", name, n));
        register(location, texture);
        return location;
    }

    public AbstractTexture getTexture(ResourceLocation location) {
        AbstractTexture texture = byPath.get(location);
        if (texture == null) {
            SimpleTexture simple = new SimpleTexture(location);
            try {
                simple.load(resourceManager);
            } catch (java.io.IOException ignored) {
                // A missing texture stays registered without an image, as the game's missing-texture does.
            }
            register(location, simple);
            texture = simple;
        }
        return texture;
    }

    public AbstractTexture getTexture(ResourceLocation location, AbstractTexture fallback) { return byPath.getOrDefault(location, fallback); }

    public void release(ResourceLocation location) {
        AbstractTexture texture = byPath.remove(location);
        if (texture != null) texture.close();
    }

    @Override public void close() {
        byPath.values().forEach(AbstractTexture::close);
        byPath.clear();
    }
}
