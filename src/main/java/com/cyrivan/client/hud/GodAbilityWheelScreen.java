/*
 * Draws a radial wheel of a god's abilities with a settings slot first, tracks the slot the mouse
 * or scroll wheel points at, and acts when the bound selection key or mouse button is released.
 * Slot 0 is settings and slot n is ability n - 1, which is why list lookups subtract one
 * throughout. Releasing the bound input commits through finish, which either selects the ability
 * or opens the settings screen, while other close requests leave without selecting. A closing flag
 * lets only the first finish call take effect, and removed tells the input handler the wheel is
 * gone.
 */
package com.cyrivan.client.hud;

import com.cyrivan.client.GodClientInputHandler;
import com.cyrivan.client.spirit.SpiritCultivationClient;
import com.cyrivan.client.ui.CyriVanHudState;
import com.cyrivan.game.ability.GodAbility;
import com.cyrivan.game.alignment.FaithColors;
import com.cyrivan.game.alignment.GodType;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

public final class GodAbilityWheelScreen extends Screen {
    private static final int TILE_SIZE = 32;
    private static final int RADIUS = 70;
    private static final int DEAD_ZONE = 12;

    private final GodType godType;
    private final List<GodAbility> abilities;
    private int hoveredIndex;
    private boolean closing;

    public GodAbilityWheelScreen(GodType godType, List<GodAbility> abilities, int selectedIndex) {
        super(Component.translatable("cyrivan.ability_wheel.title"));
        this.godType = godType;
        this.abilities = List.copyOf(abilities);
        // Converts the list index to a slot and clamps it to an ability slot, so the wheel never
        // opens on settings: with five abilities, 2 gives slot 3, 9 gives slot 5 and -1 gives slot
        // 1.
        this.hoveredIndex = Math.max(1, Math.min(selectedIndex + 1, abilities.size()));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int centerX = width / 2;
        int centerY = height / 2;
        // Tiles scale with the smaller screen side within 20 to 32 pixels, and the radius is
        // capped at 70 but shrunk so tiles stay on screen, with extra room below for the labels;
        // an 854 by 480 screen gives 32 and 70 before AbilityWheelGeometry adjusts the tile for
        // the entry count.
        int tileSize = Math.min(TILE_SIZE, Math.max(20, Math.min(width, height) / 6));
        int radius = Math.min(RADIUS, Math.max(24, Math.min(width / 2 - tileSize / 2 - 8,
                height / 2 - tileSize / 2 - 26)));
        tileSize = AbilityWheelGeometry.tileSize(tileSize, radius, abilities.size() + 1);

        // The title is skipped when it would land within 2 pixels of the top edge.
        int titleY = centerY - radius - tileSize / 2 - 16;
        if (titleY >= 2) {
            graphics.drawCenteredString(font, title, centerX, titleY, -1512215);
        }
        // Slot 0 is the settings entry; the abilities follow clockwise from the top.
        int entryCount = abilities.size() + 1;
        for (int index = 0; index < entryCount; index++) {
            // Angles start straight up, and because screen y grows downward, rising angles run
            // clockwise, so with four entries slot 1 sits at the right.
            double angle = -Math.PI / 2.0 + Math.PI * 2.0 * index / entryCount;
            int tileX = centerX + (int) Math.round(Math.cos(angle) * radius) - tileSize / 2;
            int tileY = centerY + (int) Math.round(Math.sin(angle) * radius) - tileSize / 2;
            boolean selected = index == hoveredIndex;
            int frame = selected ? FaithColors.argb(godType) : -864976758;
            // A locked ability's frame color replaces the hover highlight, so the lock still shows
            // while hovered.
            if (index > 0 && !SpiritCultivationClient.unlocked(godType, abilities.get(index - 1))) {
                frame = -866493862;
            }
            graphics.fill(tileX, tileY, tileX + tileSize, tileY + tileSize, frame);
            graphics.fill(tileX + 2, tileY + 2, tileX + tileSize - 2,
                    tileY + tileSize - 2, selected ? -266919899 : -586082019);
            if (index == 0) {
                graphics.drawCenteredString(font, "S", tileX + tileSize / 2,
                        tileY + (tileSize - font.lineHeight) / 2, -1512215);
            } else {
                GodHudRenderer.renderAbilityIcon(graphics, font, tileX, tileY, tileSize,
                        abilities.get(index - 1), -724775);
            }
        }
        // With the ability bar visible only a center dot is drawn; otherwise the center panel
        // shows the hovered ability, or the currently selected one while settings is hovered.
        if (GodAbilityUiPreferences.barVisible(godType)) {
            graphics.fill(centerX - 1, centerY - 1, centerX + 2, centerY + 2, -857150231);
        } else {
            GodHudRenderer.renderWheelCenter(graphics, font, centerX, centerY, godType,
                    CyriVanHudState.current(),
                    abilities.get(hoveredIndex == 0 ? GodAbilitySelection.selectedIndex(godType, abilities) : hoveredIndex - 1));
        }
        Component selectedName = hoveredIndex == 0
                ? Component.translatable("cyrivan.ability_settings.title")
                : abilityName(abilities.get(hoveredIndex - 1));
        if (hoveredIndex > 0 && !SpiritCultivationClient.unlocked(godType, abilities.get(hoveredIndex - 1))) {
            selectedName = Component.translatable("cyrivan.cultivation.lock_label", selectedName,
                    SpiritCultivationClient.required(godType, abilities.get(hoveredIndex - 1)));
        }
        int labelY = centerY + radius + tileSize / 2 + 7;
        // The name and hint are drawn only if they end at least 2 pixels above the bottom edge,
        // and the hint needs a second line plus a 4-pixel gap.
        if (labelY + font.lineHeight <= height - 2) {
            graphics.drawCenteredString(font, selectedName, centerX, labelY, -724775);
        }
        if (labelY + font.lineHeight + 4 + font.lineHeight <= height - 2) {
            graphics.drawCenteredString(font, Component.translatable("cyrivan.ability_wheel.hint"),
                    centerX, labelY + font.lineHeight + 4, -4668733);
        }
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        int hovered = AbilityWheelGeometry.hoveredIndex(mouseX - width / 2.0, mouseY - height / 2.0,
                abilities.size() + 1, DEAD_ZONE);
        // Only a non-negative slot replaces the hover, so a position the helper rejects, given the
        // 12-pixel dead zone, keeps the previous choice.
        if (hovered >= 0) {
            hoveredIndex = hovered;
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        if (deltaY != 0.0) {
            // Scrolling cycles only through ability slots and never reaches settings; scrolling up
            // steps back and wraps, so with five abilities slot 1 goes to slot 5.
            hoveredIndex = 1 + Math.floorMod(hoveredIndex - 1 + (deltaY > 0.0 ? -1 : 1), abilities.size());
        }
        return true;
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        if (GodClientInputHandler.matchesAbilitySelectionKey(keyCode, scanCode)) {
            finish(true);
            return true;
        }
        return super.keyReleased(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (GodClientInputHandler.matchesAbilitySelectionMouse(button)) {
            finish(true);
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public void onClose() {
        // Escape and other close requests end the wheel without selecting.
        finish(false);
    }

    @Override
    public void removed() {
        GodClientInputHandler.onAbilityWheelClosed();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void finish(boolean commit) {
        // After a committed release switches screens, a later release or close request does
        // nothing.
        if (closing) {
            return;
        }
        closing = true;
        if (commit) {
            if (hoveredIndex == 0) {
                // The settings screen gets a freshly resolved ability list, and the early return
                // skips clearing the screen.
                minecraft.setScreen(new GodAbilitySettingsScreen(godType, GodHudAbilityResolver.abilities(godType, CyriVanHudState.current())));
                return;
            }
            GodAbilitySelection.select(godType, abilities, hoveredIndex - 1);
        }
        minecraft.setScreen(null);
    }

    private static Component abilityName(GodAbility ability) {
        String key = "cyrivan.guide.ability_title." + ability.id();
        // Uses the guide title translation if one exists; otherwise it shows the id with
        // underscores turned into spaces.
        return Language.getInstance().has(key)
                ? Component.translatable(key)
                : Component.literal(ability.id().replace('_', ' '));
    }
}
