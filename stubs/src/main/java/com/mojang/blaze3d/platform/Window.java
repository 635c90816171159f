// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package com.mojang.blaze3d.platform;

/** The game window: a size and a GUI scale, nothing on screen. */
public class Window {
    private int width;
    private int height;
    private double guiScale;

    public Window(int width, int height, double guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getGuiScaledWidth() { return (int) Math.ceil(width / guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(height / guiScale); }
    public long getWindow() { return 0L; }
}
