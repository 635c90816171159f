/*
 * Non-pausing screen where one faith's ability bar is moved by dragging with the left mouse button
 * or with the arrow keys, and where its orientation is toggled or reset. The bar's rectangle is
 * recomputed through GodHudRenderer on every use from the current preferences, so drawing,
 * hit-testing and moving agree after each change. Positions set during a drag are stored without
 * persisting, while release, arrow keys and closing mid-drag store them with persist set. Closing
 * returns to the parent screen.
 */
package com.cyrivan.client.hud;

import com.cyrivan.client.ui.CyriVanHudState;
import com.cyrivan.game.ability.GodAbility;
import com.cyrivan.game.alignment.GodType;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Mouse and arrow-key positioning screen for the grouped god ability bar. */
final class GodAbilityBarPositionScreen extends Screen {
    private final Screen parent;
    private final GodType godType;
    /**
     * List.copyOf keeps later changes to the caller's list from affecting this screen.
     */
    private final List<GodAbility> abilities;
    private boolean dragging;
    /**
     * Offset of the cursor from the bar's top-left at grab time, so the bar keeps that offset
     * instead of jumping to the cursor.
     */
    private double grabX;
    private double grabY;

    GodAbilityBarPositionScreen(Screen parent, GodType godType, List<GodAbility> abilities) {
        super(Component.translatable("cyrivan.ability_settings.layout"));
        this.parent = parent;
        this.godType = godType;
        this.abilities = List.copyOf(abilities);
    }

    @Override
    protected void init() {
        // Buttons of 94, 70 and 62 pixels with 4-pixel gaps are 234 wide in all, so starting at
        // centre minus 117 centres the row.
        int centered = width / 2 - 117;
        int y = height - 28;
        addRenderableWidget(Button.builder(orientationLabel(), button -> {
            GodAbilityUiPreferences.setBarVertical(godType, !GodAbilityUiPreferences.barVertical(godType));
            button.setMessage(orientationLabel());
        }).bounds(centered, y, 94, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("controls.reset"), button -> {
            GodAbilityUiPreferences.resetBarLayout(godType);
            // Rebuilding the widgets refreshes the orientation label after a reset.
            rebuildWidgets();
        }).bounds(centered + 98, y, 70, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(centered + 172, y, 62, 20).build());
    }

    private Component orientationLabel() {
        return Component.translatable(GodAbilityUiPreferences.barVertical(godType)
                ? "cyrivan.ability_settings.vertical" : "cyrivan.ability_settings.horizontal");
    }

    private GodAbilityBarLayout layout() {
        // The count comes from the stored bar entries, not from the raw ability list, so the
        // layout matches what is drawn.
        int count = GodAbilityUiPreferences.barEntries(godType, abilities).size();
        return GodHudRenderer.abilityBarLayout(width, height, CyriVanHudState.current(), godType, count);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0x660B1014);
        graphics.drawCenteredString(font, title, width / 2, 10, 0xFFF4F0D9);
        int y = 25;
        for (FormattedCharSequence line : font.split(Component.translatable("cyrivan.ability_settings.drag_hint"), width - 24)) {
            graphics.drawString(font, line, (width - font.width(line)) / 2, y, 0xFFCDD9DA, false);
            y += 11;
        }

        GodAbilityBarLayout layout = layout();
        // The outline brightens while dragging or hovering.
        int outline = dragging || layout.contains(mouseX, mouseY) ? 0xBBE0F0EC : 0x885C797D;
        // Four 1-pixel strips, one per side, drawn 2 to 3 pixels outside the bar, frame it without
        // covering the tiles.
        graphics.fill(layout.left() - 3, layout.top() - 3, layout.left() + layout.width() + 3, layout.top() - 2, outline);
        graphics.fill(layout.left() - 3, layout.top() + layout.height() + 2,
                layout.left() + layout.width() + 3, layout.top() + layout.height() + 3, outline);
        graphics.fill(layout.left() - 3, layout.top() - 2, layout.left() - 2, layout.top() + layout.height() + 2, outline);
        graphics.fill(layout.left() + layout.width() + 2, layout.top() - 2,
                layout.left() + layout.width() + 3, layout.top() + layout.height() + 2, outline);
        GodHudRenderer.renderAbilityTiles(graphics, font, width, height, CyriVanHudState.current(),
                abilities, godType);
        // Buttons are drawn last, above the bar preview.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Left empty so the default background does not cover the translucent fill and the live bar
     * preview drawn in render.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Buttons get the click first; only an unconsumed left click inside the bar starts a drag.
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        GodAbilityBarLayout layout = layout();
        if (button == 0 && layout.contains(mouseX, mouseY)) {
            dragging = true;
            grabX = mouseX - layout.left();
            grabY = mouseY - layout.top();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (dragging && button == 0) {
            // Intermediate drag positions are stored with persist false; the release below stores
            // the final one with persist true.
            moveTo(mouseX - grabX, mouseY - grabY, false);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (dragging && button == 0) {
            dragging = false;
            moveTo(mouseX - grabX, mouseY - grabY, true);
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // GLFW key codes 263 and 262 are left and right, and 265 and 264 are up and down; any
        // other key goes to the default handling, so Escape still closes.
        int dx = keyCode == 263 ? -1 : keyCode == 262 ? 1 : 0;
        int dy = keyCode == 265 ? -1 : keyCode == 264 ? 1 : 0;
        if (dx == 0 && dy == 0) return super.keyPressed(keyCode, scanCode, modifiers);
        GodAbilityBarLayout layout = layout();
        // Shift makes each press move 5 pixels instead of 1.
        int step = hasShiftDown() ? 5 : 1;
        moveTo(layout.left() + dx * step, layout.top() + dy * step, true);
        return true;
    }

    /**
     * Turns a pixel top-left into the stored position form through GodAbilityBarLayout.position,
     * using the screen size and the bar's current size on each axis.
     */
    private void moveTo(double left, double top, boolean persist) {
        GodAbilityBarLayout layout = layout();
        GodAbilityUiPreferences.setBarPosition(godType,
                GodAbilityBarLayout.position(left, width, layout.width()),
                GodAbilityBarLayout.position(top, height, layout.height()), persist);
    }

    @Override
    public void onClose() {
        // Closing mid-drag still stores the last dragged position, this time with persist.
        if (dragging) {
            GodAbilityBarLayout layout = layout();
            moveTo(layout.left(), layout.top(), true);
            dragging = false;
        }
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Not pausing keeps the game and HUD state running behind the editor.
        return false;
    }
}
