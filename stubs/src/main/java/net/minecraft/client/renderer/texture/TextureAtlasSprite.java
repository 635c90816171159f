// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** A sprite in an atlas: its name and UV rectangle. */
public class TextureAtlasSprite {
    private final ResourceLocation atlasLocation;
    private final ResourceLocation name;
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;

    /**
     * The game's sprite takes its name and size from a SpriteContents and offers contents(); this
     * stub takes name, width and height as plain arguments instead.
     */
    public TextureAtlasSprite(ResourceLocation atlasLocation, ResourceLocation name, int atlasWidth, int atlasHeight, int x, int y, int width, int height) {
        this.atlasLocation = atlasLocation;
        this.name = name;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.u0 = (float) x / atlasWidth;
        this.u1 = (float) (x + width) / atlasWidth;
        this.v0 = (float) y / atlasHeight;
        this.v1 = (float) (y + height) / atlasHeight;
    }

    public ResourceLocation atlasLocation() { return atlasLocation; }
    public ResourceLocation name() { return name; }
    public int getX() { return x; }
    public int getY() { return y; }
    public float getU0() { return u0; }
    public float getU1() { return u1; }
    public float getV0() { return v0; }
    public float getV1() { return v1; }
    public float getU(float offset) { return u0 + (u1 - u0) * offset; }
    public float getV(float offset) { return v0 + (v1 - v0) * offset; }
    @Override public String toString() { return "TextureAtlasSprite{name='" + name + "', atlas='" + atlasLocation + "'}"; }
}
