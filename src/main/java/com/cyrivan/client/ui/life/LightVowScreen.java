/*
 * Lets the player pick one of three light vows. Each VowButton shows the vow's icon, name and
 * motto, and pressing it sends the vow id to the server and returns to the parent screen.
 * vowButtons holds those buttons in VOWS order, so render can find the one that is hovered or
 * focused and show its motto and wrapped description below the lower divider, or a hint when none
 * is. A Back button also returns to the parent, and the game is not paused.
 */
package com.cyrivan.client.ui.life;

import com.cyrivan.client.hud.AbilityIconRenderer;
import com.cyrivan.game.life.LightVow;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.life.SelectLightVowPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** 光之誓约选择界面；悬停或聚焦时显示誓言的格言与说明。 */
public final class LightVowScreen extends Screen {
    /**
     * VOWS, VOW_ICONS and VOW_COLORS are parallel arrays read by the same index, so their order
     * and length must match.
     */
    private static final List<LightVow> VOWS = List.of(LightVow.MERCY, LightVow.PROTECTION, LightVow.PURIFICATION);
    private static final ResourceLocation LIGHT_ESSENCE = ResourceLocation.fromNamespaceAndPath(
            "cyrivan", "textures/item/life_essence.png");
    private static final ResourceLocation[] VOW_ICONS = {
            ResourceLocation.fromNamespaceAndPath("cyrivan", "textures/gui/abilities/heal_blessing.png"),
            ResourceLocation.fromNamespaceAndPath("cyrivan", "textures/gui/abilities/life_aura.png"),
            ResourceLocation.fromNamespaceAndPath("cyrivan", "textures/gui/abilities/light_beam.png")
    };
    private static final int[] VOW_COLORS = {0xFF8DD8B5, 0xFF97C4D2, 0xFFEAA28B};
    /**
     * Cleared at the start of each init so repeated init calls leave no stale buttons. Entry i
     * must stay the button for VOWS entry i, because render maps positions back through VOWS.
     */
    private final List<Button> vowButtons = new ArrayList<>();
    /**
     * May be null from the no-argument constructor, in which case onClose sets the screen to null
     * and closes the menu.
     */
    private final Screen parent;

    public LightVowScreen() {
        this(null);
    }

    public LightVowScreen(Screen parent) {
        super(Component.translatable("cyrivan.light_vow.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        vowButtons.clear();
        // The panel is at most 310 wide with 8-pixel side margins. Example: on a 400x300 screen,
        // menuLeft is 45, menuTop is 40, and the 28-tall buttons sit at y 90, 122 and 154, ending
        // above the divider at 189.
        int menuWidth = Math.min(310, width - 16);
        int menuLeft = (width - menuWidth) / 2;
        int menuTop = Math.max(7, (height - 220) / 2);
        for (int index = 0; index < VOWS.size(); index++) {
            LightVow vow = VOWS.get(index);
            Button button = new VowButton(menuLeft + 13, menuTop + 50 + index * 32, menuWidth - 26,
                    vow, VOW_ICONS[index], VOW_COLORS[index], press -> {
                // Only the vow id is sent. No client-side state is updated before the screen
                // closes.
                CyriVanNetwork.sendToServer(new SelectLightVowPacket(vow.id()));
                onClose();
            });
            vowButtons.add(button);
            addRenderableWidget(button);
        }
        // The Back button is 48x18 and sits in the panel's top-right corner, 13 pixels in from the
        // right edge.
        addRenderableWidget(new LightMenuTheme.FramedButton(menuLeft + menuWidth - 61, menuTop + 11, 48, 18,
                Component.translatable("gui.back"), press -> onClose()));
    }

    @Override
    public void onClose() {
        // Returns to the parent screen instead of simply closing, for both a vow press and Back.
        minecraft.setScreen(parent);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        LightMenuTheme.drawBackdrop(graphics, width, height);
        int menuWidth = Math.min(310, width - 16);
        int menuLeft = (width - menuWidth) / 2;
        int menuTop = Math.max(7, (height - 220) / 2);
        int centerX = width / 2;
        LightMenuTheme.drawPanel(graphics, menuLeft, menuTop, menuWidth, 220);
        graphics.blit(LIGHT_ESSENCE, menuLeft + 13, menuTop + 12, 0.0F, 0.0F, 16, 16, 16, 16);
        graphics.drawCenteredString(font, title, centerX, menuTop + 11, LightMenuTheme.IVORY);
        graphics.drawCenteredString(font, Component.translatable("cyrivan.light_vow.menu_hint"), centerX,
                menuTop + 26, LightMenuTheme.MUTED);
        LightMenuTheme.drawDivider(graphics, menuLeft + 14, menuTop + 43, menuWidth - 28);

        // The first button in list order that is under the mouse or focused wins. If button 0 has
        // focus while the mouse is over button 2, vow 0's text is shown.
        LightVow hoveredVow = null;
        for (int index = 0; index < vowButtons.size(); index++) {
            Button button = vowButtons.get(index);
            if (button.isMouseOver(mouseX, mouseY) || button.isFocused()) {
                hoveredVow = VOWS.get(index);
                break;
            }
        }

        LightMenuTheme.drawDivider(graphics, menuLeft + 14, menuTop + 149, menuWidth - 28);
        if (hoveredVow != null) {
            // Recovers the vow's index to pick its accent colour.
            int index = VOWS.indexOf(hoveredVow);
            graphics.drawString(font, Component.translatable(hoveredVow.translationKey() + ".motto"),
                    menuLeft + 17, menuTop + 157, VOW_COLORS[index], false);
            // A wrap width of menuWidth-34 keeps the description 17 pixels in from both panel
            // edges.
            graphics.drawWordWrap(font, Component.translatable(hoveredVow.translationKey() + ".description"),
                    menuLeft + 17, menuTop + 172, menuWidth - 34, LightMenuTheme.IVORY);
        } else {
            graphics.drawCenteredString(font, Component.translatable("cyrivan.light_vow.hover_hint"), centerX,
                    menuTop + 177, LightMenuTheme.MUTED);
        }

        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // 不绘制默认的模糊背景。
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * A fixed-height (28) button with a 3-pixel accent stripe on the left, the icon at (10, 6),
     * the vow name at y+4 and the motto in the accent colour at y+15.
     */
    private static final class VowButton extends Button {
        private final LightVow vow;
        private final ResourceLocation icon;
        private final int accent;

        private VowButton(int x, int y, int width, LightVow vow, ResourceLocation icon, int accent,
                          OnPress onPress) {
            super(x, y, width, 28, Component.translatable(vow.translationKey()), onPress, DEFAULT_NARRATION);
            this.vow = vow;
            this.icon = icon;
            this.accent = accent;
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            boolean lit = isHoveredOrFocused();
            int left = getX();
            int top = getY();
            graphics.fill(left, top, left + width, top + height, lit ? LightMenuTheme.GOLD : 0xFF756E59);
            graphics.fill(left + 1, top + 1, left + width - 1, top + height - 1, lit ? 0xFF303B34 : 0xFF202C29);
            graphics.fill(left + 2, top + 2, left + 5, top + height - 2, accent);
            AbilityIconRenderer.render(graphics, icon, left + 10, top + 6, 16);
            Font font = Minecraft.getInstance().font;
            graphics.drawString(font, getMessage(), left + 33, top + 4, LightMenuTheme.IVORY, false);
            graphics.drawString(font, Component.translatable(vow.translationKey() + ".motto"),
                    left + 33, top + 15, accent, false);
        }

        /**
         * Narrates only the default button text, not the motto.
         */
        @Override
        public void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }
}
