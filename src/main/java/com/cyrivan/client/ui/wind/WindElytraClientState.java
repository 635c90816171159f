/*
 * Holds one global elytra wind reading shared by every caller; update overwrites all three values
 * together and reset restores inactive, zero pressure and not stalled.
 */
package com.cyrivan.client.ui.wind;

import net.minecraft.util.Mth;

public final class WindElytraClientState {
    private static boolean active;
    private static float pressure;
    private static boolean stalled;

    private WindElytraClientState() {
    }

    public static void update(boolean newActive, float newPressure, boolean newStalled) {
        active = newActive;
        // Clamped into 0 to 1, so 1.4 becomes 1.0 and -0.2 becomes 0.0.
        pressure = Mth.clamp(newPressure, 0.0F, 1.0F);
        stalled = newStalled;
    }

    public static void reset() {
        active = false;
        pressure = 0.0F;
        stalled = false;
    }

    public static boolean active() {
        return active;
    }

    public static float pressure() {
        return pressure;
    }

    public static boolean stalled() {
        return stalled;
    }
}
