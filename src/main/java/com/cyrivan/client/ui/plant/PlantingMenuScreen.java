/*
 * Main planting menu: a column of four placement-mode buttons plus a heart core button, all drawn
 * with flat custom styling. Choosing a mode updates PlantPlacementClientState and sends the mode
 * id to the server. The BRAMBLE row gets a small extra button that previews the current mask block
 * and opens PlantBrambleMaskScreen. The heart core button opens PlantHeartCoreScreen, and both
 * child screens get this screen as the parent to return to. The two static candidate checks are
 * shared with those screens and delegate to the game-side selection logic and policy classes.
 */
package com.cyrivan.client.ui.plant;

import com.cyrivan.client.ui.CyriVanHudState;
import com.cyrivan.game.plant.PlantPlacementMode;
import com.cyrivan.game.plant.bramble.PlantBrambleMaskSelectionLogic;
import com.cyrivan.game.plant.root.PlantHeartCorePolicy;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.plant.SelectPlantPlacementModePacket;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public final class PlantingMenuScreen extends Screen {
    /**
     * List order fixes the rows: the entry at index i is drawn at startY + 24 * i.
     */
    private static final List<PlantPlacementMode> MODES = List.of(
            PlantPlacementMode.VINE,
            PlantPlacementMode.SNARE,
            PlantPlacementMode.BRAMBLE,
            PlantPlacementMode.WATER
    );

    public PlantingMenuScreen() {
        super(Component.translatable("cyrivan.plant_menu.title"));
    }

    @Override
    protected void init() {
        int buttonWidth = 156;
        int buttonHeight = 20;
        // Example with height 240: startY = 90, so the mode rows sit at y 90, 114, 138 and 162,
        // and coreY = 90 + 4 * 24 + 18 = 204.
        int startY = this.height / 2 - 30;
        for (int i = 0; i < MODES.size(); i++) {
            PlantPlacementMode mode = MODES.get(i);
            int y = startY + i * 24;
            addRenderableWidget(new FlatMenuButton(
                    this.width / 2 - buttonWidth / 2,
                    y,
                    buttonWidth,
                    buttonHeight,
                    Component.translatable(mode.translationKey()),
                    button -> {
                        // Local state changes at once, before anything comes back from the server.
                        PlantPlacementClientState.setSelected(mode);
                        CyriVanNetwork.sendToServer(new SelectPlantPlacementModePacket(mode.id()));
                    }
            ));
            if (mode == PlantPlacementMode.BRAMBLE) {
                // The mask button sits 6 pixels right of the bramble row's button, at the same y.
                addRenderableWidget(new BrambleMaskButton(
                        this.width / 2 + buttonWidth / 2 + 6,
                        y,
                        20,
                        buttonHeight,
                        button -> this.minecraft.setScreen(new PlantBrambleMaskScreen(this))
                ));
            }
        }
        int coreY = startY + MODES.size() * 24 + 18;
        addRenderableWidget(new FlatMenuButton(
                this.width / 2 - buttonWidth / 2,
                coreY,
                buttonWidth,
                buttonHeight,
                Component.translatable("cyrivan.heart_core.open"),
                button -> this.minecraft.setScreen(new PlantHeartCoreScreen(this))
        ));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // A translucent backdrop comes first, then super.render draws the widgets, and the labels
        // are drawn last so nothing covers them.
        graphics.fill(0, 0, this.width, this.height, 0xE0101614);
        // With height 240, panelY = 42, so the title sits at y 53 and the subtitle at 62.
        int panelY = this.height / 2 - 78;

        super.render(graphics, mouseX, mouseY, partialTick);

        drawCenteredLabel(graphics, this.title, this.width / 2, panelY + 11, 0xF1FFE7);
        drawCenteredLabel(graphics, Component.translatable("cyrivan.plant_menu.subtitle"), this.width / 2, panelY + 20, 0xD4E7D0);
    }

    private void drawCenteredLabel(GuiGraphics graphics, Component text, int centerX, int y, int color) {
        int x = centerX - this.font.width(text) / 2;
        graphics.drawString(this.font, text, x, y, color, false);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    static boolean isLikelyHeartCoreCandidate(ItemStack stack) {
        return PlantHeartCorePolicy.isValid(stack);
    }

    static boolean isLikelyBrambleMaskCandidate(ItemStack stack) {
        return PlantBrambleMaskSelectionLogic.isValid(stack);
    }

    private static final class FlatMenuButton extends Button {
        private FlatMenuButton(int x, int y, int width, int height, Component message, OnPress onPress) {
            super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Hover or keyboard focus both switch to the brighter frame and fill.
            int frame = this.isHoveredOrFocused() ? 0xFFBEDA8F : 0xFF6D8E47;
            int fill = this.isHoveredOrFocused() ? 0xFF304325 : 0xFF1F2A19;
            int textColor = this.active ? 0xFFF1FFE7 : 0xFF9BA58D;
            graphics.fill(this.getX(), this.getY(), this.getX() + this.width, this.getY() + this.height, frame);
            graphics.fill(this.getX() + 1, this.getY() + 1, this.getX() + this.width - 1, this.getY() + this.height - 1, fill);
            // Text is centred on its measured width, and (height - 8) / 2 places an 8-pixel-tall
            // line vertically, so a 20-pixel button starts its text 6 pixels down.
            int textX = this.getX() + (this.width - Minecraft.getInstance().font.width(this.getMessage())) / 2;
            int textY = this.getY() + (this.height - 8) / 2;
            graphics.drawString(Minecraft.getInstance().font, this.getMessage(), textX, textY, textColor, false);
        }

        @Override
        public void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
            this.defaultButtonNarrationText(narrationElementOutput);
        }
    }

    private static final class BrambleMaskButton extends Button {
        private BrambleMaskButton(int x, int y, int width, int height, OnPress onPress) {
            super(x, y, width, height, Component.empty(), onPress, DEFAULT_NARRATION);
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int frame = this.isHoveredOrFocused() ? 0xFFBEDA8F : 0xFF6D8E47;
            int fill = this.isHoveredOrFocused() ? 0xFF304325 : 0xFF1F2A19;
            graphics.fill(this.getX(), this.getY(), this.getX() + this.width, this.getY() + this.height, frame);
            graphics.fill(this.getX() + 1, this.getY() + 1, this.getX() + this.width - 1, this.getY() + this.height - 1, fill);

            // The preview is reread from HUD state every frame, so it follows mask changes without
            // rebuilding the menu.
            ItemStack preview = currentMaskPreview();
            if (!preview.isEmpty()) {
                // Drawn 2 pixels inside, so the 16x16 item fits within the 20x20 button.
                graphics.renderItem(preview, this.getX() + 2, this.getY() + 2);
            }
        }

        @Override
        public void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
            this.defaultButtonNarrationText(narrationElementOutput);
        }

        /**
         * Parses the same way as PlantBrambleMaskScreen.currentMask: a blank, unparseable or
         * unregistered id gives EMPTY.
         */
        private static ItemStack currentMaskPreview() {
            String blockId = CyriVanHudState.current().plantBrambleMaskBlockId();
            if (blockId == null || blockId.isBlank()) {
                return ItemStack.EMPTY;
            }
            ResourceLocation key = ResourceLocation.tryParse(blockId);
            if (key == null) {
                return ItemStack.EMPTY;
            }
            Block block = BuiltInRegistries.BLOCK.getOptional(key).orElse(null);
            if (block == null) {
                return ItemStack.EMPTY;
            }
            return new ItemStack(block.asItem());
        }
    }
}
