/*
 * Shared palette and drawing helpers for the two undeath menus, plus the numbered button used by
 * the command screen. Colours are packed ARGB ints, as GuiGraphics fill and drawString take them.
 */
package com.cyrivan.client.ui.undeath;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

final class UndeathMenuTheme {

    static final int BONE = 0xFFF0E7D5;
    static final int MUTED = 0xFFB9B6A8;
    static final int PALE_GREEN = 0xFF9DBDAA;
    static final int RED = 0xFFB86C64;
    static final int IRON = 0xFF697579;

    private UndeathMenuTheme() {
    }

    static void drawBackdrop(GuiGraphics graphics, int width, int height) {
        graphics.fillGradient(0, 0, width, height, 0xF0101819, 0xF0191217);
    }

    /**
     * Draws four nested rectangles inset by 0, 1, 3 and 4 pixels, so each earlier fill shows as a
     * frame around the next. A BONE strip runs along the top edge and a RED strip along the
     * bottom, both stopping 14 pixels short of each side, and a mark sits 9 pixels in from each
     * corner.
     */
    static void drawPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, 0xFF697579);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF11191B);
        graphics.fill(x + 3, y + 3, x + width - 3, y + height - 3, 0xFF26302D);
        graphics.fill(x + 4, y + 4, x + width - 4, y + height - 4, 0xFF151C1D);
        graphics.fill(x + 14, y + 1, x + width - 14, y + 2, BONE);
        graphics.fill(x + 14, y + height - 2, x + width - 14, y + height - 1, RED);
        corner(graphics, x + 9, y + 9);
        corner(graphics, x + width - 10, y + 9);
        corner(graphics, x + 9, y + height - 10);
        corner(graphics, x + width - 10, y + height - 10);
    }

    static void drawDivider(GuiGraphics graphics, int left, int right, int y) {
        graphics.hLine(left, right, y, 0xFF4A5956);
        // Adds a 4-by-5 RED marker centred on the line at the midpoint between left and right.
        graphics.fill((left + right) / 2 - 2, y - 2, (left + right) / 2 + 2, y + 3, RED);
    }

    private static void corner(GuiGraphics graphics, int x, int y) {
        // Draws a small cross centred on (x, y), with arms reaching 2 pixels in each direction.
        graphics.fill(x - 2, y, x + 3, y + 1, BONE);
        graphics.fill(x, y - 2, x + 1, y + 3, BONE);
    }

    static final class CommandButton extends Button {

        private final String numeral;
        private final boolean selected;

        CommandButton(int x, int y, int width, Component label, String numeral,
                      boolean selected, Button.OnPress onPress) {
            // Height is fixed at 25 pixels, which matches the row spacing the command screen lays
            // out.
            super(x, y, width, 25, label, onPress, DEFAULT_NARRATION);
            this.numeral = numeral;
            this.selected = selected;
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY,
                                    float partialTick) {
            // Selection outranks hover or keyboard focus for the border and fill, the same
            // ordering the necromancy tiles use.
            boolean lit = isHoveredOrFocused();
            int x = getX();
            int y = getY();
            graphics.fill(x, y, x + width, y + height,
                    selected ? UndeathMenuTheme.PALE_GREEN : lit ? UndeathMenuTheme.BONE : UndeathMenuTheme.IRON);
            graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1,
                    selected ? 0xFF2C3B37 : lit ? 0xFF29312E : 0xFF1B2425);
            // The numeral box runs from x + 4 to x + 25. The numeral is centred at x + 14 and the
            // label starts at x + 34, clear of the box.
            graphics.fill(x + 4, y + 4, x + 25, y + height - 4,
                    selected ? 0xFF567367 : 0xFF313C3B);
            graphics.drawCenteredString(Minecraft.getInstance().font, numeral, x + 14, y + 8, UndeathMenuTheme.BONE);
            graphics.drawString(Minecraft.getInstance().font, getMessage(), x + 34, y + 8,
                    selected || lit ? UndeathMenuTheme.BONE : UndeathMenuTheme.MUTED, false);
        }

        @Override
        public void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }
}
