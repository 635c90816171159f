/*
 * Converts holding the use key into a tendril on/off signal for the server. On each client tick,
 * it checks whether the surrendered player has both hands empty, no screen open and the window
 * focused. It sends FungalTendrilControlPacket whenever that state changes, and resends it while
 * held. Under the same conditions it cancels vanilla use-item interactions, so right-click does
 * only this. The sent and lastSent fields carry state between ticks, and clear resets them.
 */
package com.cyrivan.client.renderer.fungal;

import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.fungal.FungalTendrilControlPacket;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;

/** Sends right-mouse tendril intent while no screen is open and both hands are empty. */
public final class FungalPlayerTendrilControl {
    /**
     * sent is the state computed on the previous tick and is used for change detection. lastSent
     * is the player tick of the last packet.
     */
    private static boolean sent;
    private static int lastSent;

    private FungalPlayerTendrilControl() {}

    private static boolean canUse(Minecraft mc) {
        return mc.player != null
                && mc.screen == null
                && mc.isWindowActive()
                && !mc.player.isPassenger()
                && !mc.player.isShiftKeyDown()
                && mc.player.getMainHandItem().isEmpty()
                && mc.player.getOffhandItem().isEmpty()
                && FungalInfectionGrowthClientState.surrendered(mc.player);
    }

    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && (FungalInfectionGrowthClientState.surrendered(mc.player)
                || FungalInfectionGrowthClientState.controlled(mc.player))) {
            // Surrendered or controlled hosts cannot sprint.
            mc.player.setSprinting(false);
        }
        boolean active = canUse(mc) && mc.options.keyUse.isDown();
        // Example: while use is held, a packet sent at tick 100 is resent at tick 105.
        int tick = mc.player == null ? 0 : mc.player.tickCount;
        // Send on every change, and resend the held state every 5 ticks while active.
        if (mc.getConnection() != null && (active != sent || (active && tick - lastSent >= 5))) {
            CyriVanNetwork.sendToServer(new FungalTendrilControlPacket(active));
            lastSent = tick;
        }
        // This updates even when no packet went out, so the next tick compares against the latest
        // state.
        sent = active;
    }

    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        // Only use-item triggers are cancelled. setSwingHand(false) also suppresses the arm swing.
        if (!event.isUseItem() || !canUse(Minecraft.getInstance())) return;
        event.setCanceled(true);
        event.setSwingHand(false);
    }

    /**
     * Resets the change tracking, so the next active tick counts as a change.
     */
    public static void clear() { sent = false; lastSent = 0; }
}
