// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.function.IntUnaryOperator;
import javax.imageio.ImageIO;

/** An image in memory: ABGR pixels (as the game keeps them) in an int array. PNG via javax.imageio. */
public final class NativeImage implements AutoCloseable {
    private final Format format;
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) { this(Format.RGBA, width, height, useCalloc); }
    public NativeImage(Format format, int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream stream) throws IOException { return read(Format.RGBA, stream); }
    public static NativeImage read(Format format, InputStream stream) throws IOException {
        BufferedImage image = ImageIO.read(stream);
        if (image == null) throw new IOException("Could not load image: not a PNG");
        NativeImage result = new NativeImage(format == null ? Format.RGBA : format, image.getWidth(), image.getHeight(), false);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int argb = image.getRGB(x, y);
                result.pixels[x + y * result.width] = argbToAbgr(argb);
            }
        }
        return result;
    }
    public static NativeImage read(byte[] bytes) throws IOException { return read(new java.io.ByteArrayInputStream(bytes)); }

    private static int argbToAbgr(int argb) {
        return (argb & 0xFF00FF00) | (argb & 0x00FF0000) >>> 16 | (argb & 0x000000FF) << 16;
    }

    public Format format() { return format; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }

    private void check(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException(String.format("(%s, %s) outside of image bounds (%s, %s)", x, y, width, height));
    }

    /** The pixel as ABGR (alpha in the high byte, red in the low byte). */
    public int getPixelRGBA(int x, int y) { check(x, y); return pixels[x + y * width]; }
    public void setPixelRGBA(int x, int y, int abgr) { check(x, y); pixels[x + y * width] = abgr; }

    public void copyFrom(NativeImage other) {
        if (other.width != width || other.height != height) throw new IllegalArgumentException("Image size mismatch");
        System.arraycopy(other.pixels, 0, pixels, 0, pixels.length);
    }

    public NativeImage mappedCopy(IntUnaryOperator function) {
        NativeImage copy = new NativeImage(format, width, height, false);
        for (int i = 0; i < pixels.length; i++) copy.pixels[i] = function.applyAsInt(pixels[i]);
        return copy;
    }

    /**
     * Uploading does nothing in this stub; Minecraft copies the pixels into the bound GL texture.
     */
    public void upload(int level, int x, int y, boolean mipmap) {}
    public void upload(int level, int x, int y, int sx, int sy, int w, int h, boolean mipmap, boolean autoClose) {}

    public void writeToFile(Path path) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, argbToAbgr(pixels[x + y * width]));
        java.nio.file.Files.createDirectories(path.toAbsolutePath().getParent());
        ImageIO.write(image, "png", path.toFile());
    }
    public void writeToFile(java.io.File file) throws IOException { writeToFile(file.toPath()); }

    /**
     * Frees nothing here, so the pixels stay usable after close; Minecraft releases the native
     * memory, and later pixel calls then fail with "Image is not allocated."
     */
    @Override public void close() { }

    public enum Format {
        RGBA(4), RGB(3), LUMINANCE_ALPHA(2), LUMINANCE(1);
        private final int components;
        Format(int components) { this.components = components; }
        public int components() { return components; }
    }

    public enum InternalGlFormat { RGBA, RGB, RG, RED }
}
