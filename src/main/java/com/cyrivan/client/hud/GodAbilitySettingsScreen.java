/*
 * Settings screen for one faith's ability bar: it toggles bar visibility, assigns abilities to
 * slots 2 to 5, rebinds the five slot keys, and links to layout, energy and faith-specific menus.
 * Slot assignments and visibility are read from and written to GodAbilityUiPreferences. choices is
 * built once in the constructor, and cycle steps through it with an extra empty position. Extra
 * rows depend on the faith, and the bottom row depends on fungal infection and on whether the
 * player is this faith's god; contentHeight keeps vertical centring in step with those rows.
 */
package com.cyrivan.client.hud;

import com.cyrivan.client.GodClientInputHandler;
import com.cyrivan.client.renderer.fungal.FungalInfectionScreen;
import com.cyrivan.client.spirit.SpiritCultivationClient;
import com.cyrivan.client.ui.CyriVanHudState;
import com.cyrivan.client.ui.plant.PlantBrambleMaskScreen;
import com.cyrivan.client.ui.plant.PlantHeartCoreScreen;
import com.cyrivan.game.ability.GodAbility;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.network.GodCombatSettingsRequestPacket;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.PlayerHudStatePacket;
import com.cyrivan.network.RequestFaithEditorPacket;
import com.cyrivan.network.undeath.UndeathMinionRosterActionPacket;
import com.cyrivan.registry.GodEffects;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Per-faith ability-bar settings menu. */
public final class GodAbilitySettingsScreen extends Screen {
    private final GodType godType;
    private final List<GodAbility> visible;
    private final List<GodAbility> choices;
    /**
     * Holds the label buttons of slots 1 to 4; index 0 stays null because slot 0 is never cycled.
     */
    private final Button[] slotButtons = new Button[5];

    public GodAbilitySettingsScreen(GodType godType, List<GodAbility> visible) {
        super(Component.translatable("cyrivan.ability_settings.title"));
        this.godType = godType;
        this.visible = List.copyOf(visible);
        // Computed once, so the choices stay the same while this screen is open.
        this.choices = GodAbilityUiPreferences.available(godType, visible);
    }

    @Override
    protected void init() {
        int centerX = width / 2;
        // Centres the content vertically but keeps it at least 20 pixels from the top.
        int top = Math.max(20, (height - contentHeight()) / 2);
        Button barToggle = Button.builder(barLabel(), button -> {
            GodAbilityUiPreferences.setBarVisible(godType, !GodAbilityUiPreferences.barVisible(godType));
            button.setMessage(barLabel());
        }).bounds(centerX - 104, top, 208, 20).build();
        addRenderableWidget(barToggle);

        for (int slot = 0; slot < 5; slot++) {
            final int index = slot;
            // Rows sit 23 pixels apart below the toggle; the last slot row ends at top+138, and
            // the layout row follows at top+146.
            int y = top + 26 + slot * 23;
            // Every slot, slot 0 included, gets a key button on the right.
            addRenderableWidget(Button.builder(Component.literal(GodClientInputHandler.barSlotKeyName(slot)),
                    button -> GodClientInputHandler.openBarSlotKeySettings(this, index))
                    .bounds(centerX + 76, y, 64, 20)
                    .tooltip(Tooltip.create(Component.translatable("cyrivan.ability_settings.change_key", slot + 1)))
                    .build());

            // Slot 0 shows its assigned ability in a disabled button and has no cycle arrows.
            if (slot == 0) {
                Button wheel = Button.builder(slotLabel(slot), button -> {})
                        .bounds(centerX - 140, y, 208, 20).build();
                wheel.active = false;
                addRenderableWidget(wheel);
                continue;
            }

            addRenderableWidget(Button.builder(Component.literal("<"), button -> cycle(index, -1))
                    .bounds(centerX - 140, y, 20, 20).build());
            // Clicking the label advances like the right arrow.
            Button selected = Button.builder(slotLabel(slot), button -> cycle(index, 1))
                    .bounds(centerX - 116, y, 160, 20).build();
            slotButtons[slot] = selected;
            addRenderableWidget(selected);
            addRenderableWidget(Button.builder(Component.literal(">"), button -> cycle(index, 1))
                    .bounds(centerX + 48, y, 20, 20).build());
        }

        int y = top + 146;
        addRenderableWidget(Button.builder(Component.translatable("cyrivan.ability_settings.layout"),
                button -> minecraft.setScreen(new GodAbilityBarPositionScreen(this, godType, visible)))
                .bounds(centerX - 104, y, 100, 20).build());
        addRenderableWidget(Button.builder(energyLabel(), button -> {
            SpiritCultivationClient.cyclePreferred();
            button.setMessage(energyLabel());
        }).bounds(centerX + 4, y, 100, 20)
                .tooltip(Tooltip.create(Component.translatable("cyrivan.cultivation.foreign_warning"))).build());

        y += 24;
        // Undeath and plant each add one row of two buttons; wind, End and water add one
        // appearance row, which End splits to fit portal rules.
        if (godType == GodType.UNDEATH) {
            addRenderableWidget(Button.builder(Component.translatable("cyrivan.necromancy_menu.roster"),
                    button -> {
                        // Close this menu before asking the server to open the roster.
                        minecraft.setScreen(null);
                        CyriVanNetwork.sendToServer(new UndeathMinionRosterActionPacket("open", null));
                    }).bounds(centerX - 104, y, 100, 20).build());
            addRenderableWidget(Button.builder(Component.translatable("cyrivan.undeath_settings.title"),
                    button -> CyriVanNetwork.sendToServer(new RequestFaithEditorPacket()))
                    .bounds(centerX + 4, y, 100, 20).build());
            y += 24;
        }
        if (godType == GodType.PLANT) {
            addRenderableWidget(Button.builder(Component.translatable("cyrivan.heart_core.open"),
                    button -> minecraft.setScreen(new PlantHeartCoreScreen(this)))
                    .bounds(centerX - 104, y, 100, 20).build());
            addRenderableWidget(Button.builder(Component.translatable("cyrivan.bramble_mask.screen.title"),
                    button -> minecraft.setScreen(new PlantBrambleMaskScreen(this)))
                    .bounds(centerX + 4, y, 100, 20).build());
            y += 24;
        }
        if (godType == GodType.WIND || godType == GodType.END || godType == GodType.WATER) {
            addRenderableWidget(Button.builder(Component.translatable(
                            godType == GodType.END ? "cyrivan.ability_settings.appearance_short"
                                    : "cyrivan.ability_settings.appearance"),
                    button -> {
                        // Closes this menu before requesting the faith editor, as the roster
                        // button does.
                        minecraft.setScreen(null);
                        CyriVanNetwork.sendToServer(new RequestFaithEditorPacket());
                    }).bounds(centerX - 104, y, godType == GodType.END ? 100 : 208, 20).build());
            if (godType == GodType.END) {
                addRenderableWidget(Button.builder(Component.translatable("cyrivan.ability_settings.portal_rules"),
                        button -> CyriVanNetwork.sendToServer(new RequestFaithEditorPacket(true)))
                        .bounds(centerX + 4, y, 100, 20).build());
            }
            y += 24;
        }

        // The bottom row holds fungal choice, combat settings and Done as present: with all three,
        // widths of 100, 100 and 72 at -140, -36 and +68 span 280 pixels; with two, each is 100
        // wide at -104 and +4; with Done alone, it spans 208.
        boolean fungalInfected = minecraft.player != null
                && minecraft.player.hasEffect(GodEffects.FUNGAL_INFECTION);
        boolean currentGod = isGod();
        if (fungalInfected) {
            addRenderableWidget(Button.builder(Component.translatable("cyrivan.fungal.choice.title"),
                    b -> minecraft.setScreen(new FungalInfectionScreen(this)))
                    .bounds(fungalInfected && currentGod ? centerX - 140 : centerX - 104,
                            y, 100, 20).build());
        }
        if (currentGod) {
            addRenderableWidget(Button.builder(Component.translatable("cyrivan.combat_settings.title"),
                    button -> CyriVanNetwork.sendToServer(new GodCombatSettingsRequestPacket(false, false)))
                    .bounds(fungalInfected ? centerX - 36 : centerX - 104, y, 100, 20).build());
        }
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(fungalInfected && currentGod ? centerX + 68 : (!fungalInfected && !currentGod)
                        ? centerX - 104 : centerX + 4, y, fungalInfected && currentGod ? 72 : (!fungalInfected && !currentGod)
                        ? 208 : 100, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The dim fill goes under the widgets, and the title is drawn after them so it sits on
        // top.
        graphics.fill(0, 0, width, height, 0x990B1014);
        super.render(graphics, mouseX, mouseY, partialTick);
        // The title sits 14 pixels above the content top, but never above 6.
        graphics.drawCenteredString(font, title, width / 2,
                Math.max(6, (height - contentHeight()) / 2 - 14), 0xFFF4F0D9);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private boolean isGod() {
        PlayerHudStatePacket state = CyriVanHudState.current();
        // The player counts as this faith's god only when aligned, not a follower, and the god id
        // matches.
        return state.aligned() && !state.follower() && state.godId().equals(godType.id());
    }

    private int contentHeight() {
        // 190 pixels cover the toggle, five slot rows, the layout row and the bottom row, which
        // ends at top+190; faiths with an extra row add its 24 pixels.
        return 190 + ((godType == GodType.UNDEATH || godType == GodType.PLANT
                || godType == GodType.WIND || godType == GodType.END
                || godType == GodType.WATER) ? 24 : 0);
    }

    private void cycle(int slot, int delta) {
        GodAbility current = GodAbilityUiPreferences.barAbility(godType, slot, visible);
        int currentIndex = current == null ? -1 : choices.indexOf(current);
        // Positions run from -1 (empty) to choices.size()-1 in a ring of size+1. With 3 choices,
        // stepping +1 from index 2 gives floorMod(4, 4) - 1 = -1, empty, and stepping -1 from
        // empty gives floorMod(-1, 4) - 1 = 2. An ability missing from choices gets -1 from
        // indexOf and steps as if the slot were empty.
        int next = Math.floorMod(currentIndex + delta + 1, choices.size() + 1) - 1;
        GodAbilityUiPreferences.setBarAbility(godType, slot, next < 0 ? null : choices.get(next));
        slotButtons[slot].setMessage(slotLabel(slot));
    }

    public GodType godType() {
        return godType;
    }

    private Component energyLabel() {
        // Any preferred id that GodType.byId does not resolve is shown with the automatic label.
        GodType selected = GodType.byId(SpiritCultivationClient.preferred()).orElse(null);
        return Component.translatable("cyrivan.cultivation.energy",
                selected == null ? Component.translatable("cyrivan.cultivation.auto") : selected.displayName());
    }

    private Component barLabel() {
        return Component.translatable(GodAbilityUiPreferences.barVisible(godType)
                ? "cyrivan.ability_settings.bar_on" : "cyrivan.ability_settings.bar_off");
    }

    private Component slotLabel(int slot) {
        GodAbility ability = GodAbilityUiPreferences.barAbility(godType, slot, visible);
        Component name = ability == null ? Component.translatable("cyrivan.ability_settings.empty")
                : Component.translatable("cyrivan.guide.ability_title." + ability.id());
        // Slot 0 uses the wheel wording with its key name; the others show their one-based slot
        // number.
        if (slot == 0) return Component.translatable("cyrivan.ability_settings.wheel_slot",
                GodClientInputHandler.barSlotKeyName(0), name);
        return Component.translatable("cyrivan.ability_settings.slot", slot + 1, name);
    }
}
