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
    public int getScreenWidth() { return width; }
    public int getScreenHeight() { return height; }
    public double getGuiScale() { return guiScale; }
    public void setGuiScale(double scale) { this.guiScale = scale; }
    public int getGuiScaledWidth() { return (int) Math.ceil(width / guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(height / guiScale); }
    public void setSize(int width, int height) { this.width = width; this.height = height; }
    public long getWindow() { return 0L; }
    public boolean isFullscreen() { return false; }
}
