/*
 * Paints a guide book entirely from flat filled rectangles: a shadowed cover with a gold border,
 * two pages meeting at a spine, gold corner ornaments and a chapter progress bar down the spine.
 * drawBook builds the picture from drawPage, ornament and chapterFillHeight, while rule and
 * BookButton reuse the same palette for dividers and buttons. Nothing is stored between calls, so
 * each call draws only from its arguments.
 */
package com.cyrivan.client.ui.guide;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

final class GuideBookTheme {
    static final int INK = 0xFF30291F;
    static final int MUTED_INK = 0xFF74634B;
    static final int GOLD = 0xFFCBA85D;
    static final int PALE_GOLD = 0xFFF0D899;
    static final ResourceLocation COVER = ResourceLocation.fromNamespaceAndPath("cyrivan", "textures/item/faith_guidebook.png");

    private GuideBookTheme() {
    }

    /**
     * Fills go in paint order, and each one covers the last. The translucent shadow offset by
     * (3,5) goes first, then the border rings, each one inset further. The pages run from top+43
     * to top+height-22 on either side of spineX, so spineX has to fall inside the book for both
     * pages to have width.
     */
    static void drawBook(GuiGraphics graphics, int left, int top, int width, int height, int spineX, int progressColor, int completedChapters, int totalChapters) {
        graphics.fill(left + 3, top + 5, left + width + 3, top + height + 5, 0x66000000);
        graphics.fill(left, top, left + width, top + height, 0xFF352A22);
        graphics.fill(left + 1, top + 1, left + width - 1, top + height - 1, GOLD);
        graphics.fill(left + 2, top + 2, left + width - 2, top + height - 2, 0xFF69543A);
        graphics.fill(left + 4, top + 4, left + width - 4, top + height - 4, 0xFF292920);

        // 书底的页边与横纹
        graphics.fill(left + 8, top + height - 23, left + width - 8, top + height - 7, 0xFFBCA981);
        // Three one-pixel lines spaced 3 pixels apart, working upward from top+height-9.
        for (int row = 0; row < 3; row++) {
            graphics.fill(left + 9, top + height - 9 - row * 3, left + width - 9, top + height - 8 - row * 3, 0xFF8D7958);
        }

        drawPage(graphics, left + 8, top + 43, spineX - 5, top + height - 22, 0xFFD5C9A7);
        drawPage(graphics, spineX + 5, top + 43, left + width - 8, top + height - 22, 0xFFE7DEC5);
        graphics.fill(spineX - 5, top + 43, spineX + 5, top + height - 21, 0xFF746044);
        graphics.fill(spineX - 2, top + 43, spineX + 2, top + height - 21, 0xFF40392C);
        // Binding knots sit every 16 pixels starting at top+51 and stop above top+height-25 so
        // they stay on the spine strip.
        for (int knot = top + 51; knot < top + height - 25; knot += 16) {
            graphics.fill(spineX - 4, knot, spineX + 4, knot + 1, 0xFFC3AA79);
            graphics.fill(spineX - 1, knot + 1, spineX + 1, knot + 3, 0xFF927B55);
        }

        graphics.fill(left + 43, top + 34, left + width - 64, top + 35, 0xFF6D6545);

        ornament(graphics, left + 10, top + 10, GOLD);
        ornament(graphics, left + width - 11, top + 10, GOLD);
        ornament(graphics, left + 10, top + height - 11, GOLD);
        ornament(graphics, left + width - 11, top + height - 11, GOLD);

        // 书脊上的章节进度条
        int progressLeft = spineX - 3;
        int progressTop = top + 46;
        int progressBottom = top + height - 28;
        // The track frame is 7 wide and reaches one pixel past progressTop and progressBottom. The
        // dark inner well is 5 wide, and the fill is drawn into that well.
        graphics.fill(progressLeft, progressTop - 1, progressLeft + 7, progressBottom + 1, GOLD);
        graphics.fill(progressLeft + 1, progressTop, progressLeft + 6, progressBottom, 0xFF292920);
        int filled = chapterFillHeight(progressBottom - progressTop, completedChapters, totalChapters);
        if (filled > 0) {
            graphics.fill(progressLeft + 1, progressTop, progressLeft + 6, progressTop + filled, progressColor);
        }
    }

    /**
     * Returns the filled height in pixels, counting the chapter after the completed ones so the
     * current chapter is lit. The count is clamped to [0, totalChapters]. Example: track 100,
     * completed 1, total 4 gives 2 highlighted chapters, and round(100*2/4) = 50. With 4 of 4
     * completed, 5 clamps to 4 and the result is 100. A zero track or zero total returns 0.
     */
    static int chapterFillHeight(int trackHeight, int completedChapters, int totalChapters) {
        if (trackHeight <= 0 || totalChapters <= 0) {
            return 0;
        }
        // The long arithmetic keeps completedChapters + 1 from overflowing at Integer.MAX_VALUE.
        long highlightedChapter = Math.clamp((long) completedChapters + 1L, 0L, totalChapters);
        return (int) Math.round((double) trackHeight * highlightedChapter / totalChapters);
    }

    /**
     * Draws a paper fill with a light top edge, a dark bottom edge and 2-pixel side margins, then
     * a faint speck pattern on top.
     */
    private static void drawPage(GuiGraphics graphics, int left, int top, int right, int bottom, int paper) {
        graphics.fill(left, top, right, bottom, paper);
        graphics.fill(left, top, right, top + 1, 0xFFF2E7CA);
        graphics.fill(left, bottom - 1, right, bottom, 0xFFAD9770);
        graphics.fill(left, top + 1, left + 2, bottom - 1, 0xFFC3B28D);
        graphics.fill(right - 2, top + 1, right, bottom - 1, 0xFFC3B28D);
        // Speck rows fall every 23 pixels and columns every 31. Each speck drops by floorMod(x*7 +
        // line*3, 9), a value from 0 to 8, so the same coordinates always give the same pattern.
        // Example: x=16, line=52 gives 268 mod 9 = 7.
        for (int line = top + 9; line < bottom - 6; line += 23) {
            for (int x = left + 7; x < right - 6; x += 31) {
                int offset = Math.floorMod(x * 7 + line * 3, 9);
                graphics.fill(x, line + offset, x + 2, line + offset + 1, 0x0D675131);
            }
        }
    }

    /**
     * Draws a plus sign with 7-pixel arms and a 3x3 centre block, centred on (x, y).
     */
    static void ornament(GuiGraphics graphics, int x, int y, int color) {
        graphics.fill(x - 3, y, x + 4, y + 1, color);
        graphics.fill(x, y - 3, x + 1, y + 4, color);
        graphics.fill(x - 1, y - 1, x + 2, y + 2, color);
    }

    /**
     * A one-pixel line from left to right, with an ornament at its midpoint.
     */
    static void rule(GuiGraphics graphics, int left, int right, int y) {
        graphics.fill(left, y, right, y + 1, 0xFFAB9269);
        ornament(graphics, (left + right) / 2, y, 0xFF96784B);
    }

    /**
     * When inactive, the button draws a grey border and muted text. The hover highlight shows only
     * while the button is active.
     */
    static final class BookButton extends Button {
        BookButton(int x, int y, int width, int height, Component message, OnPress onPress) {
            super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            boolean lit = isHoveredOrFocused() && active;
            int left = getX();
            int top = getY();
            graphics.fill(left, top, left + width, top + height, active ? GOLD : 0xFF827659);
            graphics.fill(left + 1, top + 1, left + width - 1, top + height - 1, lit ? 0xFF63583A : 0xFF34372A);
            Font font = Minecraft.getInstance().font;
            // The label is cut to width-4 (at least 1) so it stays inside the frame, then centred
            // horizontally. The y value centres an 8-pixel line vertically.
            String text = font.plainSubstrByWidth(getMessage().getString(), Math.max(1, width - 4));
            graphics.drawString(font, text, left + (width - font.width(text)) / 2,
                    top + (height - 8) / 2, active ? PALE_GOLD : 0xFF938A70, false);
        }
    }
}
