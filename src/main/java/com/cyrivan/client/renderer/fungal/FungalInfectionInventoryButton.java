/*
 * Adds a button to the inventory screen, only while the local player has the fungal infection
 * effect, that opens FungalInfectionScreen with the inventory as its parent.
 */
package com.cyrivan.client.renderer.fungal;

import com.cyrivan.registry.GodEffects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ScreenEvent;

/** Adds a button beside the inventory that opens the fungal infection screen. */
public final class FungalInfectionInventoryButton {
    private FungalInfectionInventoryButton() {}

    public static void onInit(ScreenEvent.Init.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (!(event.getScreen() instanceof InventoryScreen screen)
                || mc.player == null || !mc.player.hasEffect(GodEffects.FUNGAL_INFECTION)) return;
        // Right of the centre, but at least 4 pixels from the right edge (82 width + 4); at width
        // 400, min(314, 292) = 292. The top likewise stays at least 4 pixels down.
        int x = Math.min(screen.width - 86, screen.width / 2 + 92);
        int y = Math.max(4, screen.height / 2 - 104);
        event.addListener(Button.builder(Component.translatable("cyrivan.fungal.choice.title"),
                ignored -> mc.setScreen(new FungalInfectionScreen(screen))).bounds(x, y, 82, 20).build());
    }
}
