/*
 * Shows one button per End morph mode in a fixed order. A click records the mode locally in
 * EndMorphClientState, sends its id to the server in a SelectEndMorphModePacket, and closes the
 * screen. render lays a dark translucent backdrop under the widgets and labels, and the game
 * doesn't pause.
 */
package com.cyrivan.client.ui.end;

import com.cyrivan.game.end.EndMorphMode;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.end.SelectEndMorphModePacket;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class EndMorphMenuScreen extends Screen {
    /**
     * List order sets the buttons' top-to-bottom order.
     */
    private static final List<EndMorphMode> MODES = List.of(
            EndMorphMode.ENDERMAN, EndMorphMode.SHULKER, EndMorphMode.ENDERMITE);

    public EndMorphMenuScreen() {
        super(Component.translatable("cyrivan.end_morph_menu.title"));
    }

    @Override
    protected void init() {
        int buttonWidth = 156;
        int buttonHeight = 20;
        // Buttons sit 24 px apart starting 30 px above center. For example, height 200 gives y =
        // 70, 94 and 118.
        int startY = this.height / 2 - 30;
        for (int index = 0; index < MODES.size(); index++) {
            EndMorphMode mode = MODES.get(index);
            int y = startY + index * 24;
            // mode is a fresh local in each pass of the loop, so each lambda sends its own mode.
            addRenderableWidget(Button.builder(mode.displayName(), button -> {
                EndMorphClientState.setSelected(mode);
                CyriVanNetwork.sendToServer(new SelectEndMorphModePacket(mode.id()));
                this.onClose();
            }).bounds(this.width / 2 - buttonWidth / 2, y, buttonWidth, buttonHeight).build());
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Filled before super.render so the widgets and labels drawn afterwards appear on top of
        // it.
        graphics.fill(0, 0, this.width, this.height, 0xE0101614);
        // cardTop only places the title and subtitle. For example, height 200 puts them at 49 and
        // 58, above the first button at 70.
        int cardTop = this.height / 2 - 62;
        super.render(graphics, mouseX, mouseY, partialTick);
        drawCenteredLabel(graphics, this.title, this.width / 2, cardTop + 11, 0xFFF3C8);
        drawCenteredLabel(graphics, Component.translatable("cyrivan.end_morph_menu.subtitle"), this.width / 2,
                cardTop + 20, 0xE3D7A7);
    }

    private void drawCenteredLabel(GuiGraphics graphics, Component text, int centerX, int y, int color) {
        graphics.drawString(this.font, text, centerX - this.font.width(text) / 2, y, color, true);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
