/*
 * Shows the player's three undeath preferences as on/off buttons and sends changes to the server.
 * A click sends the whole preference set with one value flipped, then disables the three toggles
 * until the server answers through update or five seconds pass; labels keep showing the last
 * server values until then. The screen does not pause the game and returns to the screen it was
 * opened from when closed.
 */
package com.cyrivan.client.ui.undeath;

import com.cyrivan.game.undeath.UndeathPlayerPreferences;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.undeath.SaveUndeathSettingsPacket;
import com.cyrivan.network.undeath.UndeathSettingsPacket;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class UndeathSettingsScreen extends Screen {
    private final Screen parent;
    private UndeathPlayerPreferences preferences;
    private Button hostility;
    private Button vision;
    private Button corpses;
    private boolean pending;
    /**
     * Client time in milliseconds of the last save, read by tick for the five-second timeout.
     */
    private long sentAt;

    public UndeathSettingsScreen(Screen parent, UndeathSettingsPacket packet) {
        super(label("title"));
        this.parent = parent;
        this.preferences = new UndeathPlayerPreferences(packet.hostileMobs(), packet.nightVision(),
                packet.leaveCorpses());
    }

    @Override
    protected void init() {
        // Centres a 208-pixel column and keeps y at least 30 from the top on short windows;
        // toggles sit 26 apart and the back button follows after a larger gap.
        int x = this.width / 2 - 104;
        int y = Math.max(30, this.height / 2 - 48);
        // Each toggle flips its value against the last confirmed preferences, not a pending
        // request; disabling the buttons while pending keeps two clicks from flipping from the
        // same base.
        this.hostility = addRenderableWidget(Button.builder(
                        toggle("hostility", this.preferences.hostileMobs()),
                        button -> save(new UndeathPlayerPreferences(!this.preferences.hostileMobs(),
                                this.preferences.nightVision(), this.preferences.leaveCorpses())))
                .bounds(x, y, 208, 20)
                .tooltip(Tooltip.create(label("hostility_hint"))).build());
        this.vision = addRenderableWidget(Button.builder(
                        toggle("night_vision", this.preferences.nightVision()),
                        button -> save(new UndeathPlayerPreferences(this.preferences.hostileMobs(),
                                !this.preferences.nightVision(), this.preferences.leaveCorpses())))
                .bounds(x, y + 26, 208, 20)
                .tooltip(Tooltip.create(label("night_vision_hint"))).build());
        this.corpses = addRenderableWidget(Button.builder(
                        toggle("corpses", this.preferences.leaveCorpses()),
                        button -> save(new UndeathPlayerPreferences(this.preferences.hostileMobs(),
                                this.preferences.nightVision(), !this.preferences.leaveCorpses())))
                .bounds(x, y + 52, 208, 20)
                .tooltip(Tooltip.create(label("corpses_hint"))).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), button -> onClose())
                .bounds(x, y + 84, 208, 20).build());
        // init runs again after a resize, so refresh reapplies labels and the pending state to the
        // rebuilt buttons.
        refresh();
    }

    private void save(UndeathPlayerPreferences requested) {
        this.pending = true;
        this.sentAt = Util.getMillis();
        refresh();
        CyriVanNetwork.sendToServer(new SaveUndeathSettingsPacket(requested.hostileMobs(),
                requested.nightVision(), requested.leaveCorpses()));
    }

    public void update(UndeathSettingsPacket packet) {
        this.preferences = new UndeathPlayerPreferences(packet.hostileMobs(), packet.nightVision(),
                packet.leaveCorpses());
        this.pending = false;
        // A reply can arrive before init has built the buttons, which refresh needs, so only the
        // preferences are stored then.
        if (this.hostility != null) refresh();
    }

    private void refresh() {
        this.hostility.setMessage(toggle("hostility", this.preferences.hostileMobs()));
        this.vision.setMessage(toggle("night_vision", this.preferences.nightVision()));
        this.corpses.setMessage(toggle("corpses", this.preferences.leaveCorpses()));
        this.hostility.active = !this.pending;
        this.vision.active = !this.pending;
        this.corpses.active = !this.pending;
    }

    @Override
    public void tick() {
        // With no reply after 5000 ms the toggles are enabled again, still showing the last
        // confirmed values.
        if (this.pending && Util.getMillis() - this.sentAt > 5_000L) {
            this.pending = false;
            refresh();
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The theme backdrop stands in for the default background, which renderBackground leaves
        // empty, and is drawn before super.render puts the widgets on top.
        UndeathMenuTheme.drawBackdrop(graphics, this.width, this.height);
        graphics.drawCenteredString(this.font, this.title, this.width / 2,
                Math.max(12, this.height / 2 - 68), 0xFFF0E7D5);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    @Override
    public void onClose() {
        this.minecraft.setScreen(this.parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while open, and UndeathSenseClientState.tick ends
        // a viewed sense only for pause screens.
        return false;
    }

    private static Component label(String key) {
        return Component.translatable("cyrivan.undeath_settings." + key);
    }

    private static Component toggle(String key, boolean value) {
        // The on or off word is passed as the translation argument.
        return Component.translatable("cyrivan.undeath_settings." + key,
                Component.translatable(value ? "options.on" : "options.off"));
    }
}
