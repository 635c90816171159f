// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.GlStateManager;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** A frame buffer: its size and texture ids; nothing is drawn. */
public abstract class RenderTarget {
    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;
    public final boolean useDepth;
    public int frameBufferId = -1;
    protected int colorTextureId = -1;
    protected int depthBufferId = -1;
    public int filterMode;
    private final float[] clearChannels = {1.0F, 1.0F, 1.0F, 0.0F};

    public RenderTarget(boolean useDepth) { this.useDepth = useDepth; }

    public void resize(int width, int height, boolean clearError) { createBuffers(width, height, clearError); }
    public void createBuffers(int width, int height, boolean clearError) {
        this.width = this.viewWidth = width;
        this.height = this.viewHeight = height;
        this.frameBufferId = GlStateManager.glGenFramebuffers();
        this.colorTextureId = GlStateManager._genTexture();
        if (useDepth) this.depthBufferId = GlStateManager._genTexture();
    }
    /**
     * Only forgets the ids in this stub; Minecraft also deletes the framebuffer and its textures.
     */
    public void destroyBuffers() {
        frameBufferId = -1;
        colorTextureId = -1;
        depthBufferId = -1;
    }
    public void setFilterMode(int mode) { this.filterMode = mode; }
    /**
     * Does nothing here; Minecraft binds the target and clears it.
     */
    public void clear(boolean clearError) {}
    public void bindWrite(boolean setViewport) {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, frameBufferId);
        if (setViewport) GL11.glViewport(0, 0, viewWidth, viewHeight);
    }
    public int getColorTextureId() { return colorTextureId; }
    public int getDepthTextureId() { return depthBufferId; }
}
