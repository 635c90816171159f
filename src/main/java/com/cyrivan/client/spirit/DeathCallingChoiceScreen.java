/*
 * Shows a non-pausing choice screen with one button per faith that the death-calling policy
 * accepts, stacked down the centre. A press sends the server the current state token and the
 * chosen faith, but only while the client is bodyless. The screen closes itself as soon as the
 * bodyless phase ends.
 */
package com.cyrivan.client.spirit;

import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.spirit.DeathCallingPolicy;
import com.cyrivan.network.AcceptDeathCallingPacket;
import com.cyrivan.network.DeathCallingStatePacket;
import com.cyrivan.network.CyriVanNetwork;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class DeathCallingChoiceScreen extends Screen {
    public DeathCallingChoiceScreen() {
        super(Component.translatable("cyrivan.death_calling.choose"));
    }
    @Override
    protected void init() {
        // Button width is the screen width less a 24-pixel margin, clamped to 80..220: a 150-wide
        // screen gives 126, and a 400-wide screen gives 220.
        int width = Math.min(220, Math.max(80, this.width - 24));
        // The first button sits 22 pixels above the vertical centre, but never higher than y = 45.
        int y = Math.max(45, this.height / 2 - 22);
        for (GodType faith : GodType.values()) {
            if (!DeathCallingPolicy.accepts(faith)) continue;
            addRenderableWidget(Button.builder(faith.displayName(), button -> {
                DeathCallingStatePacket state = DeathCallingClient.state();
                // The token is read at click time, so the packet names the state current at that
                // moment. Disabling the button means further clicks on it send nothing.
                if (state != null && DeathCallingClient.bodyless()) {
                    button.active = false;
                    CyriVanNetwork.sendToServer(new AcceptDeathCallingPacket(state.token(), faith));
                }
            }).bounds((this.width - width) / 2, y, width, 20).build());
            y += 26;
        }
    }
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The screen checks the phase before drawing anything, so it closes on the first frame
        // after bodyless ends.
        if (!DeathCallingClient.bodyless()) {
            minecraft.setScreen(null);
            return;
        }
        graphics.fill(0, 0, width, height, 0xb0150c1d);
        graphics.drawCenteredString(font, title, width / 2, Math.max(16, height / 2 - 55), 0xffe5d6ed);
        super.render(graphics, mouseX, mouseY, partialTick);
    }
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
