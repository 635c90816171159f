/*
 * Lets an aligned god flip the follower-attack setting held by the server. The toggle sends a
 * request carrying the flipped value and disables itself until update brings the server's answer
 * or five seconds pass. The label shows the last value the server sent, not the requested one. On
 * each tick the screen returns to its parent once the HUD state says the player is unaligned or a
 * follower.
 */
package com.cyrivan.client.hud;

import com.cyrivan.client.ui.CyriVanHudState;
import com.cyrivan.network.GodCombatSettingsPacket;
import com.cyrivan.network.GodCombatSettingsRequestPacket;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.PlayerHudStatePacket;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class GodCombatSettingsScreen extends Screen {
    private final Screen parent;
    private boolean allowed;
    private boolean pending;
    private long sentAt;
    private Button attacks;

    public GodCombatSettingsScreen(Screen parent, GodCombatSettingsPacket packet) {
        super(Component.translatable("cyrivan.combat_settings.title"));
        this.parent = parent;
        this.allowed = packet.allowFollowerAttacks();
    }

    @Override
    protected void init() {
        int x = width / 2 - 104;
        int y = Math.max(36, height / 2 - 16);
        // Pending is set before refresh so the button disables at once, which blocks a second
        // toggle while the first request is in flight.
        attacks = addRenderableWidget(Button.builder(toggleLabel(), button -> {
            pending = true;
            sentAt = Util.getMillis();
            refresh();
            CyriVanNetwork.sendToServer(new GodCombatSettingsRequestPacket(true, !allowed));
        }).bounds(x, y, 208, 20)
                .tooltip(Tooltip.create(Component.translatable("cyrivan.combat_settings.hint")))
                .build());
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), button -> onClose())
                .bounds(x, y + 30, 208, 20)
                .build());
        refresh();
    }

    /**
     * Receives the server's reply, which can arrive before init has built the button, so refresh
     * runs only once the button exists.
     */
    public void update(GodCombatSettingsPacket packet) {
        allowed = packet.allowFollowerAttacks();
        pending = false;
        if (attacks != null) {
            refresh();
        }
    }

    private Component toggleLabel() {
        return Component.translatable("cyrivan.combat_settings.allow",
                Component.translatable(allowed ? "options.on" : "options.off"));
    }

    private void refresh() {
        attacks.setMessage(toggleLabel());
        attacks.active = !pending;
    }

    @Override
    public void tick() {
        PlayerHudStatePacket state = CyriVanHudState.current();
        // Only an aligned god (not a follower) may stay on this screen.
        if (!state.aligned() || state.follower()) {
            onClose();
        } else if (pending && Util.getMillis() - sentAt > 5_000L) {
            pending = false;
            refresh();
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        graphics.fill(0, 0, width, height, -586477548);
        graphics.drawCenteredString(font, title, width / 2, Math.max(12, height / 2 - 40), -724775);
        super.render(graphics, mouseX, mouseY, partialTicks);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The backdrop is filled in render instead.
    }

    @Override
    public void onClose() {
        // Closing goes back to the parent screen instead of leaving all menus.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
