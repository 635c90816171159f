/*
 * Palette and fill-based drawing for the light-themed menus: a gradient backdrop, a framed panel
 * with corner marks, a divider with a centre mark, and FramedButton. The screens call
 * drawBackdrop, then drawPanel, then the dividers, and then let super.render draw the buttons over
 * them.
 */
package com.cyrivan.client.ui.life;

import com.cyrivan.client.hud.AbilityIconRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

final class LightMenuTheme {
    static final int GOLD = 0xFFE8C980;
    static final int IVORY = 0xFFF4F1DF;
    static final int MUTED = 0xFFC4CFBD;
    static final int MERCY = 0xFF8DD8B5;
    static final int PROTECTION = 0xFF97C4D2;
    static final int PURIFICATION = 0xFFEAA28B;

    private LightMenuTheme() {
    }

    static void drawBackdrop(GuiGraphics graphics, int width, int height) {
        // A vertical gradient from the top colour to the bottom colour. Both colours are slightly
        // translucent (alpha ED and F0).
        graphics.fillGradient(0, 0, width, height, 0xED142321, 0xF020101A);
    }

    /**
     * The nested fills each shrink inward: a 1-pixel tan border, a dark band, a lighter ring at
     * inset 3, and a dark interior from inset 4. Highlight and shadow strips run along the top and
     * bottom edges, 11 pixels in from each side, and the corner marks sit 7 pixels in.
     */
    static void drawPanel(GuiGraphics graphics, int left, int top, int width, int height) {
        graphics.fill(left, top, left + width, top + height, 0xFFBCA671);
        graphics.fill(left + 1, top + 1, left + width - 1, top + height - 1, 0xF71A2523);
        graphics.fill(left + 3, top + 3, left + width - 3, top + height - 3, 0xFF38413A);
        graphics.fill(left + 4, top + 4, left + width - 4, top + height - 4, 0xF71A2523);
        graphics.fill(left + 11, top + 1, left + width - 11, top + 2, 0xFFFFE9AF);
        graphics.fill(left + 11, top + height - 2, left + width - 11, top + height - 1, 0xFF8B6853);
        drawCorner(graphics, left + 7, top + 7);
        drawCorner(graphics, left + width - 8, top + 7);
        drawCorner(graphics, left + 7, top + height - 8);
        drawCorner(graphics, left + width - 8, top + height - 8);
    }

    /**
     * A one-pixel line with a 4x5 gold block centred on its midpoint, reaching 2 pixels above and
     * below the line.
     */
    static void drawDivider(GuiGraphics graphics, int left, int y, int width) {
        graphics.fill(left, y, left + width, y + 1, 0xFF765F4B);
        graphics.fill(left + width / 2 - 2, y - 2, left + width / 2 + 2, y + 3, GOLD);
    }

    /**
     * Draws a 5x5 plus sign centred on (x, y).
     */
    private static void drawCorner(GuiGraphics graphics, int x, int y) {
        graphics.fill(x - 2, y, x + 3, y + 1, GOLD);
        graphics.fill(x, y - 2, x + 1, y + 3, GOLD);
    }

    /**
     * With an icon, the button draws it at left+8 and left-aligns the text at left+32. Without
     * one, the text is centred. The highlight follows hover or focus only, whatever the active
     * state.
     */
    static final class FramedButton extends Button {
        private final ResourceLocation icon;

        /**
         * Builds an icon-free button, which takes the centred-text layout.
         */
        FramedButton(int x, int y, int width, int height, Component message, OnPress onPress) {
            this(x, y, width, height, message, null, onPress);
        }

        FramedButton(int x, int y, int width, int height, Component message, ResourceLocation icon, OnPress onPress) {
            super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
            this.icon = icon;
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            boolean lit = isHoveredOrFocused();
            int left = getX();
            int top = getY();
            graphics.fill(left, top, left + width, top + height, lit ? GOLD : 0xFF857E64);
            graphics.fill(left + 1, top + 1, left + width - 1, top + height - 1, lit ? 0xFF3C3930 : 0xFF26312D);
            graphics.fill(left + 4, top + 3, left + 6, top + height - 3, lit ? 0xFFFFDEA3 : 0xFFB18B66);
            if (icon != null) {
                AbilityIconRenderer.render(graphics, icon, left + 8, top + (height - 16) / 2, 16);
            }
            int textX = icon == null
                    ? left + (width - Minecraft.getInstance().font.width(getMessage())) / 2
                    : left + 32;
            graphics.drawString(Minecraft.getInstance().font, getMessage(), textX,
                    top + (height - 8) / 2, lit ? IVORY : MUTED, false);
        }

        /**
         * Narrates only the default button text.
         */
        @Override
        public void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }
}
