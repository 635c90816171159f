/*
 * Shows one themed button per undead command mode inside a centred panel. Pressing a button stores
 * the mode in UndeathCommandClientState, sends it to the server and closes the screen. init places
 * the buttons and render recomputes the panel from the same size formulas, so the two stay aligned
 * without shared fields.
 */
package com.cyrivan.client.ui.undeath;

import com.cyrivan.game.undeath.UndeathCommandMode;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.undeath.SelectUndeathCommandModePacket;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class UndeathCommandMenuScreen extends Screen {

    private static final List<UndeathCommandMode> MODES = List.of(
            UndeathCommandMode.WANDER,
            UndeathCommandMode.DEFEND,
            UndeathCommandMode.ASSAULT,
            UndeathCommandMode.SIEGE
    );
    private static final int PANEL_WIDTH = 264;
    private static final int PANEL_HEIGHT = 207;

    public UndeathCommandMenuScreen() {
        super(Component.translatable("cyrivan.undeath_command_menu.title"));
    }

    @Override
    protected void init() {
        // Buttons are 32 pixels narrower than the panel: at width 400 the panel is 264 wide and
        // each button 232.
        int buttonWidth = Math.min(PANEL_WIDTH, width - 8) - 32;
        int top = Math.max(3, (height - PANEL_HEIGHT) / 2);
        for (int i = 0; i < MODES.size(); i++) {
            UndeathCommandMode mode = MODES.get(i);
            // Rows are 31 pixels apart and buttons are 25 high, leaving 6-pixel gaps. The first
            // row sits 64 below the panel top, and the fourth ends at 64 + 93 + 25 = 182, above
            // the divider at 192.
            int y = top + 64 + i * 31;
            Button button = new UndeathMenuTheme.CommandButton(width / 2 - buttonWidth / 2, y,
                    buttonWidth, Component.translatable(mode.translationKey()), String.valueOf(i + 1),
                    mode == UndeathCommandClientState.selected(), pressed -> {
                        UndeathCommandClientState.setSelected(mode);
                        CyriVanNetwork.sendToServer(new SelectUndeathCommandModePacket(mode.id()));
                        onClose();
                    });
            button.setTooltip(Tooltip.create(Component.translatable(mode.translationKey() + ".description")));
            addRenderableWidget(button);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        UndeathMenuTheme.drawBackdrop(graphics, width, height);
        int panelY = Math.max(3, (height - PANEL_HEIGHT) / 2);
        int panelWidth = Math.min(PANEL_WIDTH, width - 8);
        int panelX = (width - panelWidth) / 2;
        UndeathMenuTheme.drawPanel(graphics, panelX, panelY, panelWidth, PANEL_HEIGHT);
        drawCenteredLabel(graphics, title, width / 2, panelY + 13, UndeathMenuTheme.BONE);
        drawCenteredLabel(graphics, Component.translatable("cyrivan.undeath_command_menu.subtitle"),
                width / 2, panelY + 28, UndeathMenuTheme.MUTED);
        UndeathMenuTheme.drawDivider(graphics, panelX + 17, panelX + panelWidth - 18, panelY + 46);
        // The buttons are drawn after the panel so they appear on top of it, between the two
        // dividers.
        super.render(graphics, mouseX, mouseY, partialTick);
        UndeathMenuTheme.drawDivider(graphics, panelX + 17, panelX + panelWidth - 18, panelY + 192);
    }

    /**
     * Left empty so the backdrop drawn at the start of render is the only background on this
     * screen.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    private void drawCenteredLabel(GuiGraphics graphics, Component text, int centerX, int y, int color) {
        int x = centerX - font.width(text) / 2;
        graphics.drawString(font, text, x, y, color, true);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
