/*
 * Shows a modal screen that lists the offered gods as buttons, followed by a final mortal option,
 * and reports the pick to the server. The constructor picks one of two prompts as the title,
 * depending on whether a follower choice is being made. init lays the buttons out in one centered
 * column, and render recomputes the same top edge so the title and subtitle sit above them.
 * Clicking any button sends a SelectPantheonDivinityPacket with the god's id or "mortal" and
 * closes the screen.
 */
package com.cyrivan.client.ui;

import com.cyrivan.game.alignment.GodType;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.SelectPantheonDivinityPacket;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class PantheonSelectionScreen extends Screen {
    private static final int BUTTON_WIDTH = 188;
    private static final int BUTTON_HEIGHT = 20;
    private static final int BUTTON_SPACING = 24;

    /**
     * Copied in the constructor, so later changes to the caller's list do not alter the buttons.
     */
    private final List<GodType> available;
    private final boolean chooseFollower;

    public PantheonSelectionScreen(List<GodType> available, boolean chooseFollower) {
        super(Component.translatable(chooseFollower
                ? "cyrivan.assignment.choose_follower_prompt"
                : "cyrivan.assignment.choose_prompt"));
        this.available = List.copyOf(available);
        this.chooseFollower = chooseFollower;
    }

    @Override
    protected void init() {
        // The extra slot is for the mortal button. The block is at least 112 tall. With two gods
        // it is 54 + 3 * 24 = 126, so on a 240-high screen top is 57 and the first button sits at
        // 101.
        int totalButtons = this.available.size() + 1;
        int contentHeight = Math.max(112, 54 + totalButtons * BUTTON_SPACING);
        int top = (this.height - contentHeight) / 2;
        int startY = top + 44;
        int left = this.width / 2 - BUTTON_WIDTH / 2;

        for (int index = 0; index < this.available.size(); index++) {
            GodType godType = this.available.get(index);
            int y = startY + index * BUTTON_SPACING;
            addRenderableWidget(Button.builder(godType.displayName(), button -> choose(godType.id()))
                    .bounds(left, y, BUTTON_WIDTH, BUTTON_HEIGHT)
                    .build());
        }

        int mortalY = startY + this.available.size() * BUTTON_SPACING;
        addRenderableWidget(Button.builder(Component.translatable("cyrivan.assignment.choose_mortal")
                        .withStyle(ChatFormatting.GRAY), button -> choose("mortal"))
                .bounds(left, mortalY, BUTTON_WIDTH, BUTTON_HEIGHT)
                .build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fillGradient(0, 0, this.width, this.height, 0xD012111A, 0xE016121F);

        // This must match the arithmetic in init, or the labels drift away from the buttons.
        int totalButtons = this.available.size() + 1;
        int contentHeight = Math.max(112, 54 + totalButtons * BUTTON_SPACING);
        int top = (this.height - contentHeight) / 2;

        // Widgets draw over the gradient, and the labels are drawn afterwards on top of them.
        super.render(graphics, mouseX, mouseY, partialTick);
        drawCenteredLabel(graphics, this.title, this.width / 2, top + 12, 0xFFF3EEF8);
        // When no gods are offered, the empty subtitle replaces both prompts and only the mortal
        // button remains.
        Component subtitle = this.available.isEmpty()
                ? Component.translatable("cyrivan.assignment.choose_empty_subtitle")
                : Component.translatable(this.chooseFollower
                ? "cyrivan.assignment.choose_follower_subtitle"
                : "cyrivan.assignment.choose_subtitle");
        drawCenteredLabel(graphics, subtitle, this.width / 2, top + 25, 0xFFCFC8DD);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void choose(String selectionId) {
        CyriVanNetwork.sendToServer(new SelectPantheonDivinityPacket(selectionId));
        onClose();
    }

    /**
     * Centers the text by subtracting half its font width; the final true draws it with a drop
     * shadow.
     */
    private void drawCenteredLabel(GuiGraphics graphics, Component text, int centerX, int y, int color) {
        int x = centerX - this.font.width(text) / 2;
        graphics.drawString(this.font, text, x, y, color, true);
    }
}
