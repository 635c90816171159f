/*
 * Handles right-clicks with an item and, on the client, opens the guide screen when the held stack
 * is a guide book.
 */
package com.cyrivan.client.ui.guide;

import com.cyrivan.game.guide.GodGuideBookLogic;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionResult;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Opens the guide screen when a guide book is used on the client. */
public final class GodGuideClientInteraction {
    private GodGuideClientInteraction() {}

    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (!event.getEntity().level().isClientSide) return;
        if (!GodGuideBookLogic.isGuideBook(event.getItemStack())) return;
        Minecraft.getInstance().setScreen(new GodGuideScreen());
        // Cancelling stops further use handling, and the SUCCESS result reports the click as
        // handled.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }
}
