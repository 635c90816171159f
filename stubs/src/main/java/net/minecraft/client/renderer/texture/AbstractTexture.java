// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.TextureUtil;

/** A texture with a (stand-in) GL id. */
public abstract class AbstractTexture implements AutoCloseable {
    protected int id = -1;
    protected boolean blur;
    protected boolean mipmap;

    public int getId() {
        if (id == -1) id = TextureUtil.generateTextureId();
        return id;
    }
    public void releaseId() { id = -1; }
    public void setFilter(boolean blur, boolean mipmap) { this.blur = blur; this.mipmap = mipmap; }
    public void bind() { getId(); }
    public void load(net.minecraft.server.packs.resources.ResourceManager manager) throws java.io.IOException {}
    @Override public void close() {}
}
