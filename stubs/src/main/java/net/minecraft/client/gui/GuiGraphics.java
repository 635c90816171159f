// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Draws nothing, but records what it is asked to draw: text (with position and colour), filled
 * boxes, textures and items, so the launcher can print what a screen shows. {@link #pose()} is a
 * real PoseStack.
 */
public class GuiGraphics {
    /** One recorded drawing: kind is text, fill, blit, sprite, item or tooltip. */
    public record Drawn(String kind, String text, int x, int y, int width, int height, int color) {
        @Override public String toString() {
            return switch (kind) {
                case "text", "tooltip" -> kind + " \"" + text + "\" at " + x + "," + y;
                case "item" -> "item " + text + " at " + x + "," + y;
                default -> kind + (text == null ? "" : " " + text) + " " + x + "," + y + " " + width + "x" + height
                        + String.format(" #%08X", color);
            };
        }
    }

    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource;
    private final List<Drawn> drawn = new ArrayList<>();
    private final Deque<int[]> scissors = new ArrayDeque<>();
    /**
     * setColor stores values here that no recorded colour uses; in the game they tint later
     * drawing.
     */
    private final float[] color = {1.0F, 1.0F, 1.0F, 1.0F};

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    public List<Drawn> drawn() { return Collections.unmodifiableList(drawn); }
    /** The text drawn, one entry per call, in order. */
    public List<String> drawnText() {
        List<String> out = new ArrayList<>();
        for (Drawn d : drawn) if (d.kind().equals("text") || d.kind().equals("tooltip")) out.add(d.text());
        return out;
    }

    private int tx(int x, int y) { return (int) pose.last().pose().transformPosition(x, y, 0, new org.joml.Vector3f()).x(); }
    private int ty(int x, int y) { return (int) pose.last().pose().transformPosition(x, y, 0, new org.joml.Vector3f()).y(); }
    private void record(String kind, String text, int x, int y, int w, int h, int color) {
        drawn.add(new Drawn(kind, text, tx(x, y), ty(x, y), w, h, color));
    }

    public int guiWidth() { return minecraft.getWindow().getGuiScaledWidth(); }
    public int guiHeight() { return minecraft.getWindow().getGuiScaledHeight(); }
    public PoseStack pose() { return pose; }
    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }
    public void flush() { bufferSource.endBatch(); }
    public void drawManaged(Runnable drawer) { drawer.run(); flush(); }

    public void setColor(float r, float g, float b, float a) {
        color[0] = r; color[1] = g; color[2] = b; color[3] = a;
    }

    /**
     * Regions are only stacked; recordings are not clipped to them, as the game's drawing is.
     */
    public void enableScissor(int minX, int minY, int maxX, int maxY) { scissors.push(new int[] {minX, minY, maxX, maxY}); }
    public void disableScissor() { if (!scissors.isEmpty()) scissors.pop(); }

    // ---- boxes ----
    public void hLine(int minX, int maxX, int y, int color) {
        if (maxX < minX) { int t = minX; minX = maxX; maxX = t; }
        fill(minX, y, maxX + 1, y + 1, color);
    }
    public void hLine(RenderType type, int minX, int maxX, int y, int color) { hLine(minX, maxX, y, color); }
    public void vLine(int x, int minY, int maxY, int color) {
        if (maxY < minY) { int t = minY; minY = maxY; maxY = t; }
        fill(x, minY + 1, x + 1, maxY, color);
    }
    public void vLine(RenderType type, int x, int minY, int maxY, int color) { vLine(x, minY, maxY, color); }
    public void fill(int minX, int minY, int maxX, int maxY, int color) { fill(minX, minY, maxX, maxY, 0, color); }
    public void fill(int minX, int minY, int maxX, int maxY, int z, int color) {
        if (minX > maxX) { int t = minX; minX = maxX; maxX = t; }
        if (minY > maxY) { int t = minY; minY = maxY; maxY = t; }
        record("fill", null, minX, minY, maxX - minX, maxY - minY, color);
    }
    public void fill(RenderType type, int minX, int minY, int maxX, int maxY, int color) { fill(minX, minY, maxX, maxY, color); }
    public void fill(RenderType type, int minX, int minY, int maxX, int maxY, int z, int color) { fill(minX, minY, maxX, maxY, z, color); }
    public void fillGradient(int minX, int minY, int maxX, int maxY, int colorFrom, int colorTo) {
        // Only colorFrom is kept; the game blends from it down to colorTo.
        record("gradient", null, minX, minY, maxX - minX, maxY - minY, colorFrom);
    }
    public void fillGradient(int minX, int minY, int maxX, int maxY, int z, int colorFrom, int colorTo) { fillGradient(minX, minY, maxX, maxY, colorFrom, colorTo); }
    public void fillGradient(RenderType type, int minX, int minY, int maxX, int maxY, int colorFrom, int colorTo, int z) { fillGradient(minX, minY, maxX, maxY, colorFrom, colorTo); }

    // ---- text ----
    public int drawString(Font font, String text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return 0;
        record("text", text, x, y, font.width(text), font.lineHeight, color);
        return x + font.width(text) + (shadow ? 1 : 0);
    }
    public int drawString(Font font, String text, float x, float y, int color, boolean shadow) { return drawString(font, text, (int) x, (int) y, color, shadow); }
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return drawString(font, FormattedCharSequence.plainText(text), x, y, color, shadow);
    }
    public int drawString(Font font, FormattedCharSequence text, float x, float y, int color, boolean shadow) {
        return drawString(font, FormattedCharSequence.plainText(text), (int) x, (int) y, color, shadow);
    }
    public int drawString(Font font, Component text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text == null ? null : text.getString(), x, y, color, shadow);
    }
    /** Text with a dark box behind it (the action bar). */
    public int drawStringWithBackdrop(Font font, Component text, int x, int y, int width, int color) {
        // Always half-transparent black; the game takes the backdrop from the text-background
        // opacity option and skips it when that is zero.
        fill(x - 2, y - 2, x + width + 2, y + font.lineHeight + 2, 0x80000000);
        return drawString(font, text, x, y, color);
    }
    public void drawCenteredString(Font font, String text, int x, int y, int color) { drawString(font, text, x - font.width(text) / 2, y, color); }
    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawString(font, text.getString(), x - font.width(text) / 2, y, color);
    }
    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }
    public void drawWordWrap(Font font, FormattedText text, int x, int y, int lineWidth, int color) {
        for (FormattedCharSequence line : font.split(text, lineWidth)) {
            drawString(font, line, x, y, color, false);
            y += font.lineHeight;
        }
    }

    // ---- tooltips ----
    public void renderTooltip(Font font, Component text, int x, int y) { record("tooltip", text.getString(), x, y, font.width(text), font.lineHeight, 0); }
    /**
     * Lines are recorded from the given point downward, with no box; the game draws a framed
     * tooltip offset from the point and kept on screen.
     */
    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {
        for (FormattedCharSequence line : lines) {
            record("tooltip", FormattedCharSequence.plainText(line), x, y, font.width(line), font.lineHeight, 0);
            y += font.lineHeight;
        }
    }
    public void renderTooltip(Font font, List<Component> lines, Optional<?> image, int x, int y) { renderComponentTooltip(font, lines, x, y); }
    public void renderComponentTooltip(Font font, List<? extends FormattedText> lines, int x, int y) {
        for (FormattedText line : lines) {
            record("tooltip", line.getString(), x, y, font.width(line), font.lineHeight, 0);
            y += font.lineHeight;
        }
    }
    /**
     * Records the stack's own string, not the item's tooltip lines that the game shows.
     */
    public void renderTooltip(Font font, ItemStack stack, int x, int y) { record("tooltip", String.valueOf(stack), x, y, 0, 0, 0); }

    // ---- textures ----
    public void blit(ResourceLocation texture, int x, int y, int uOffset, int vOffset, int width, int height) {
        // UV offsets and texture size are not recorded, so different regions of one texture record
        // alike.
        record("blit", String.valueOf(texture), x, y, width, height, 0);
    }
    public void blit(ResourceLocation texture, int x, int y, int blitOffset, float uOffset, float vOffset, int width, int height, int textureWidth, int textureHeight) {
        record("blit", String.valueOf(texture), x, y, width, height, 0);
    }
    public void blit(ResourceLocation texture, int x, int y, float uOffset, float vOffset, int width, int height, int textureWidth, int textureHeight) {
        record("blit", String.valueOf(texture), x, y, width, height, 0);
    }
    public void blit(ResourceLocation texture, int x, int y, int width, int height, float uOffset, float vOffset, int uWidth, int vHeight, int textureWidth, int textureHeight) {
        record("blit", String.valueOf(texture), x, y, width, height, 0);
    }
    public void blit(ResourceLocation texture, int x1, int x2, int y1, int y2, int blitOffset, int uWidth, int vHeight, float uOffset, float vOffset, int textureWidth, int textureHeight) {
        record("blit", String.valueOf(texture), x1, y1, x2 - x1, y2 - y1, 0);
    }
    public void blit(int x, int y, int blitOffset, int width, int height, TextureAtlasSprite sprite) {
        record("blit", String.valueOf(sprite), x, y, width, height, 0);
    }
    /**
     * The tint is dropped; the game multiplies the sprite by it.
     */
    public void blit(int x, int y, int blitOffset, int width, int height, TextureAtlasSprite sprite, float r, float g, float b, float a) {
        blit(x, y, blitOffset, width, height, sprite);
    }
    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) { record("sprite", String.valueOf(sprite), x, y, width, height, 0); }
    public void blitSprite(ResourceLocation sprite, int x, int y, int blitOffset, int width, int height) { blitSprite(sprite, x, y, width, height); }
    public void blitSprite(ResourceLocation sprite, int textureWidth, int textureHeight, int uPosition, int vPosition, int x, int y, int uWidth, int vHeight) {
        blitSprite(sprite, x, y, uWidth, vHeight);
    }

    // ---- items ----
    /** Records the item with its tint (index 0), as the item colours answer (-1: untinted). */
    public void renderItem(ItemStack stack, int x, int y) {
        if (stack != null && !stack.isEmpty()) record("item", String.valueOf(stack), x, y, 16, 16, minecraft.getItemColors().getColor(stack, 0));
    }
    /**
     * Seed and offset are ignored; the game picks the model variant by seed and raises depth by
     * the offset.
     */
    public void renderItem(ItemStack stack, int x, int y, int seed) { renderItem(stack, x, y); }
    public void renderItem(ItemStack stack, int x, int y, int seed, int guiOffset) { renderItem(stack, x, y); }
    /**
     * Draws nothing; the game shows the count, durability bar and cooldown.
     */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {}
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y, String text) {
        // Recorded at the slot's top-left; the game right-aligns the text near the slot's
        // bottom-right.
        if (text != null) record("text", text, x, y, font.width(text), font.lineHeight, 0xFFFFFFFF);
    }
}
