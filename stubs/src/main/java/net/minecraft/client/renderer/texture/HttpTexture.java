// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.renderer.texture;

import java.io.File;
import net.minecraft.resources.ResourceLocation;

/** A skin texture downloaded from a URL (the stand-in downloads nothing). */
public class HttpTexture extends SimpleTexture {
    private final File file;
    private final String urlString;
    private final boolean processLegacySkin;
    private final Runnable onDownloaded;

    public HttpTexture(File file, String urlString, ResourceLocation location, boolean processLegacySkin, Runnable onDownloaded) {
        super(location);
        this.file = file;
        this.urlString = urlString;
        this.processLegacySkin = processLegacySkin;
        this.onDownloaded = onDownloaded;
    }

    private void upload(com.mojang.blaze3d.platform.NativeImage image) {}
}
