/*
 * Draws the size crank at the screen centre: a dark disc, the water resource wheel and size-shift
 * icon, and a rail with one tick per stop from 0 to the policy's goliath stop. The rail is filled
 * up to the selected stop, the stop held when the key went down gets a small mark below, and a
 * label names the selected form.
 */
package com.cyrivan.client.ui.water;

import com.cyrivan.client.hud.GodHudRenderer;
import com.cyrivan.game.ability.GodAbility;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.water.form.WaterSizeShiftPolicy;
import com.cyrivan.network.PlayerHudStatePacket;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Draws the held water size crank. */
public final class WaterSizeCrankHud {
    private static final int TRACK = 0xFF526870;
    private static final int FILL = 0xFF90DBE9;
    private static final int SELECTED = 0xFFF2FCFF;
    private static final int TRACK_HALF_WIDTH = 14;
    private static final int BACKDROP_RADIUS = 24;

    private WaterSizeCrankHud() {
    }

    public static void draw(GuiGraphics graphics, Font font, PlayerHudStatePacket state,
            int current, int selected) {
        int x = graphics.guiWidth() / 2;
        int y = graphics.guiHeight() / 2;
        // Skips drawing when the disc and labels would not fit: half-widths under 32 or
        // half-heights under 42.
        if (x < BACKDROP_RADIUS + 8 || y < BACKDROP_RADIUS + 18) return;
        drawBackdrop(graphics, x, y);
        GodHudRenderer.renderWheelResources(graphics, x, y, GodType.WATER, state);
        GodHudRenderer.renderAbilityIcon(graphics, font, x - 8, y - 14, 16,
                GodAbility.SIZE_SHIFT, SELECTED);

        boolean god = !state.follower();
        int highest = WaterSizeShiftPolicy.goliath(god);
        int railY = y + 7;
        int choiceX = stopX(x, selected, highest);
        graphics.hLine(x - TRACK_HALF_WIDTH, x + TRACK_HALF_WIDTH, railY, TRACK);
        graphics.hLine(x - TRACK_HALF_WIDTH, choiceX, railY, FILL);
        // Ticks below the selected stop use the fill colour.
        for (int stop = 0; stop <= highest; stop++) {
            int at = stopX(x, stop, highest);
            graphics.vLine(at, railY - 2, railY + 2, stop < selected ? FILL : TRACK);
            if (stop == current) {
                graphics.hLine(at - 1, at + 1, railY + 5, FILL);
            }
        }
        // The knob is a 7-pixel vertical line with a 3 by 3 block at its centre.
        graphics.vLine(choiceX, railY - 3, railY + 3, SELECTED);
        graphics.hLine(choiceX - 1, choiceX + 1, railY - 1, SELECTED);
        graphics.hLine(choiceX - 1, choiceX + 1, railY, SELECTED);
        graphics.hLine(choiceX - 1, choiceX + 1, railY + 1, SELECTED);

        // The top stop and the leviathan stop have named labels; other stops use a numeric key.
        String form = selected == highest ? "goliath"
                : selected == WaterSizeShiftPolicy.leviathan(god) ? "leviathan" : Integer.toString(selected);
        drawLabel(graphics, font, Component.translatable("cyrivan.water_size_crank.form." + form),
                x, y + 33, SELECTED);
        // The controls hint is drawn only when it ends above a 28-pixel bottom margin.
        if (y + 45 + font.lineHeight < graphics.guiHeight() - 28) {
            drawLabel(graphics, font, Component.translatable("cyrivan.water_size_crank.controls"),
                    x, y + 45, 0xFFC6D8DD);
        }
    }

    private static int stopX(int centerX, int stop, int highest) {
        // Spreads stops evenly over the 28-pixel rail; with highest 4, stop 1 sits round(28 * 1 /
        // 4) = 7 pixels from the left end, at x - 7.
        return centerX - TRACK_HALF_WIDTH + Math.round(TRACK_HALF_WIDTH * 2.0F * stop / highest);
    }

    private static void drawBackdrop(GuiGraphics graphics, int x, int y) {
        for (int row = -BACKDROP_RADIUS; row <= BACKDROP_RADIUS; row++) {
            // Each row's half-width follows the circle of radius 24, so row 0 spans 24 each side
            // and rows ±24 shrink to one pixel.
            int half = (int) Math.sqrt(BACKDROP_RADIUS * BACKDROP_RADIUS - row * row);
            graphics.hLine(x - half, x + half, y + row, 0xD2192329);
        }
    }

    private static void drawLabel(GuiGraphics graphics, Font font, Component value, int x, int y, int color) {
        // Labels wider than the screen less 8 pixels are skipped rather than clipped.
        if (font.width(value) <= graphics.guiWidth() - 8) graphics.drawCenteredString(font, value, x, y, color);
    }
}
