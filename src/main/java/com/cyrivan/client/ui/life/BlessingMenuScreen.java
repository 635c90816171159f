/*
 * A menu that does not pause the game and lists four blessing modes as icon buttons. Pressing one
 * stores the mode locally, sends its id to the server and closes the screen. init places the
 * buttons and render draws the panel around them, and both work out the panel position from the
 * same width and height formula. If that layout changes, both methods have to change together.
 */
package com.cyrivan.client.ui.life;

import com.cyrivan.game.life.BlessingMode;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.life.SelectBlessingModePacket;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** 祝福模式选择菜单；打开时不暂停游戏。 */
public final class BlessingMenuScreen extends Screen {
    /**
     * MODES and BLESSING_ICONS are paired by index, so they must keep the same order and length.
     */
    private static final List<BlessingMode> MODES = List.of(
            BlessingMode.LIGHT_WEAPON, BlessingMode.PURIFY, BlessingMode.HEAL, BlessingMode.GUARDIAN);
    private static final ResourceLocation LIGHT_ESSENCE = ResourceLocation.fromNamespaceAndPath(
            "cyrivan", "textures/item/life_essence.png");
    private static final ResourceLocation[] BLESSING_ICONS = {
            ResourceLocation.fromNamespaceAndPath("cyrivan", "textures/gui/abilities/light_weapon.png"),
            ResourceLocation.fromNamespaceAndPath("cyrivan", "textures/gui/abilities/purify.png"),
            ResourceLocation.fromNamespaceAndPath("cyrivan", "textures/gui/abilities/heal_blessing.png"),
            ResourceLocation.fromNamespaceAndPath("cyrivan", "textures/gui/abilities/guardian_blessing.png")
    };

    public BlessingMenuScreen() {
        super(Component.translatable("cyrivan.blessing_menu.title"));
    }

    @Override
    protected void init() {
        // The panel is at most 280 wide and keeps 8-pixel side margins. It centres a 220-tall
        // panel but never starts above y=7. Example: on a 400x300 screen, optionWidth is 254, x is
        // 73, menuTop is 40, and the buttons sit at y 90, 115, 140 and 165, clear of the lower
        // divider at 196.
        int menuWidth = Math.min(280, width - 16);
        int optionWidth = menuWidth - 26;
        int centerX = (width - optionWidth) / 2;
        int menuTop = Math.max(7, (height - 220) / 2);
        for (int index = 0; index < MODES.size(); index++) {
            BlessingMode mode = MODES.get(index);
            int y = menuTop + 50 + index * 25;
            Button button = new LightMenuTheme.FramedButton(centerX, y, optionWidth, 22,
                    Component.translatable(mode.translationKey()), BLESSING_ICONS[index], press -> {
                // The local selection is set before the packet is sent, and the screen closes
                // last.
                BlessingClientState.setSelected(mode);
                CyriVanNetwork.sendToServer(new SelectBlessingModePacket(mode.id()));
                onClose();
            });
            // The tooltip key is the mode's translation key with ".description" appended.
            button.setTooltip(Tooltip.create(Component.translatable(mode.translationKey() + ".description")));
            addRenderableWidget(button);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        LightMenuTheme.drawBackdrop(graphics, width, height);
        int menuWidth = Math.min(280, width - 16);
        int menuLeft = (width - menuWidth) / 2;
        int menuTop = Math.max(7, (height - 220) / 2);
        LightMenuTheme.drawPanel(graphics, menuLeft, menuTop, menuWidth, 220);
        graphics.blit(LIGHT_ESSENCE, menuLeft + 13, menuTop + 12, 0.0F, 0.0F, 16, 16, 16, 16);
        drawCenteredLabel(graphics, title, width / 2, menuTop + 11, LightMenuTheme.IVORY);
        drawCenteredLabel(graphics, Component.translatable("cyrivan.blessing_menu.subtitle"), width / 2,
                menuTop + 26, LightMenuTheme.MUTED);
        LightMenuTheme.drawDivider(graphics, menuLeft + 14, menuTop + 43, menuWidth - 28);
        LightMenuTheme.drawDivider(graphics, menuLeft + 14, menuTop + 156, menuWidth - 28);
        // The buttons are drawn after the panel and labels so they appear on top.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * render already paints drawBackdrop, so this stays empty to keep the default background from
     * drawing over it.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // 不绘制默认的模糊背景。
    }

    private void drawCenteredLabel(GuiGraphics graphics, Component text, int centerX, int y, int color) {
        // Shifts left by half the text width so the label is centred on centerX.
        int x = centerX - font.width(text) / 2;
        graphics.drawString(font, text, x, y, color, true);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
