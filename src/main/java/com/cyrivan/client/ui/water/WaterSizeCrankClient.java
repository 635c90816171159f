/*
 * Lets a water-aligned player hold a key and scroll the wheel to pick a size stop, sending the
 * choice to the server on release. press records the starting stop, consumeScroll moves selected
 * through WaterSizeShiftPolicy, and tick and release drop the choice once the player can no longer
 * use it. The render handlers draw the crank and hide the crosshair while it is shown. All state
 * is static and belongs to a single hold.
 */
package com.cyrivan.client.ui.water;

import com.cyrivan.client.spirit.SpiritDreamVisitClient;
import com.cyrivan.client.ui.CyriVanHudState;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.water.form.WaterSizeShiftPolicy;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.water.SelectWaterSizePacket;

import java.util.function.Predicate;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

public final class WaterSizeCrankClient {
    private static KeyMapping heldKey;
    /**
     * current is the stop when the key went down and selected the stop being chosen; release sends
     * only when they differ.
     */
    private static int current;
    private static int selected;
    /**
     * Whether the hold began as a god rather than a follower; usable ends the hold if that
     * changes.
     */
    private static boolean god;
    /**
     * Unused fraction of wheel movement carried between scroll events.
     */
    private static double scroll;

    private WaterSizeCrankClient() {
    }

    public static void press(KeyMapping key) {
        // A second press while a key is already held is ignored.
        if (heldKey != null || !canUse(Minecraft.getInstance())) return;
        var state = CyriVanHudState.current();
        if (!state.aligned() || !GodType.WATER.id().equals(state.godId())) return;
        god = !state.follower();
        // The duration is read minus one, so a missing entry gives -1, which falls back to the
        // largest body stop unless the policy accepts it.
        int stop = state.activeDurations().getOrDefault("water_size_stop", 0) - 1;
        current = selected = WaterSizeShiftPolicy.valid(god, stop) ? stop : WaterSizeShiftPolicy.largestBody(god);
        heldKey = key;
    }

    public static void release(Predicate<KeyMapping> matches) {
        if (heldKey == null || !matches.test(heldKey)) return;
        Minecraft mc = Minecraft.getInstance();
        // Checked before cancel clears heldKey, which usable needs.
        boolean changed = selected != current && usable(mc);
        cancel();
        if (changed) CyriVanNetwork.sendToServer(new SelectWaterSizePacket(selected));
    }

    public static void tick() {
        if (heldKey != null && !usable(Minecraft.getInstance())) cancel();
    }

    public static void cancel() {
        heldKey = null;
        scroll = 0.0D;
    }

    private static boolean usable(Minecraft mc) {
        if (heldKey == null || !canUse(mc)) return false;
        var state = CyriVanHudState.current();
        return state.aligned() && GodType.WATER.id().equals(state.godId()) && god != state.follower();
    }

    private static boolean canUse(Minecraft mc) {
        return mc.player != null && mc.player.isAlive() && !mc.player.isSpectator()
                && mc.screen == null && mc.getOverlay() == null && mc.isWindowActive()
                && !SpiritDreamVisitClient.active();
    }

    public static boolean consumeScroll(double vertical) {
        Minecraft mc = Minecraft.getInstance();
        if (!usable(mc)) return false;
        // While the crank is held every scroll is consumed, even a zero or non-finite one, so it
        // never reaches other handlers.
        if (!Double.isFinite(vertical) || vertical == 0.0D) return true;
        double delta = mc.options.discreteMouseScroll().get() ? Math.signum(vertical)
                : vertical * mc.options.mouseWheelSensitivity().get();
        // A change of wheel direction discards the partial click from the
        // previous direction.
        if (Math.signum(delta) != Math.signum(scroll)) scroll = 0.0D;
        scroll += Math.clamp(delta, -6.0D, 6.0D);
        // The cast truncates toward zero and the fraction stays; with sensitivity 0.5 one event
        // adds 0.5 and gives no step, a second makes 1.0, steps once and leaves 0.
        int step = (int) scroll;
        if (step == 0) return true;
        scroll -= step;
        int next = WaterSizeShiftPolicy.step(god, selected, step);
        if (next != selected) {
            selected = next;
            // Pitch rises 0.068 per stop from 0.84, so stop 3 plays at 1.044.
            mc.player.playSound(SoundEvents.UI_BUTTON_CLICK.value(), 0.34F, 0.84F + selected * 0.068F);
        }
        return true;
    }

    @SubscribeEvent
    public static void hideCrosshair(RenderGuiLayerEvent.Pre event) {
        if (event.getName().equals(VanillaGuiLayers.CROSSHAIR)
                && visible(Minecraft.getInstance())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (visible(mc)) {
            WaterSizeCrankHud.draw(event.getGuiGraphics(), mc.font, CyriVanHudState.current(),
                    current, selected);
        }
    }

    private static boolean visible(Minecraft mc) {
        // The size limits match the ones draw checks before drawing.
        return !mc.options.hideGui
                && usable(mc)
                && mc.getWindow().getGuiScaledWidth() >= 64
                && mc.getWindow().getGuiScaledHeight() >= 84;
    }
}
