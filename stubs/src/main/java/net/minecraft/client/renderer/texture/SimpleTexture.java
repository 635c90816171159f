// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.io.IOException;
import java.io.InputStream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/** A texture read from a resource (a PNG under assets/). */
public class SimpleTexture extends AbstractTexture {
    protected final ResourceLocation location;
    private NativeImage image;

    public SimpleTexture(ResourceLocation location) { this.location = location; }

    @Override public void load(ResourceManager manager) throws IOException {
        try (InputStream in = manager.open(location)) {
            image = NativeImage.read(in);
        }
    }

    /** The image read by {@link #load}, or null. */
    public NativeImage image() { return image; }
}
