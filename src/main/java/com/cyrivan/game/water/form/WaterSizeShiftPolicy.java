/*
 * Stops run as body sizes 0..largestBody, then leviathan, then goliath: followers get 0–4 with
 * Leviathan at 3, and true gods get 0–6 with Leviathan at 5.
 */
package com.cyrivan.game.water.form;

public final class WaterSizeShiftPolicy {
    public static final String HUD_KEY = "water_size_stop";

    private WaterSizeShiftPolicy() {
    }

    public static int largestBody(boolean trueGod) {
        return trueGod ? 4 : 2;
    }

    public static int leviathan(boolean trueGod) {
        return largestBody(trueGod) + 1;
    }

    public static int goliath(boolean trueGod) { return leviathan(trueGod) + 1; }

    public static boolean valid(boolean trueGod, int stop) {
        return stop >= 0 && stop <= goliath(trueGod);
    }

    public static int step(boolean trueGod, int current, int direction) {
        // Out-of-range steps clamp, so stepping below 0 or past goliath stays at that end.
        return Math.clamp(current + direction, 0, goliath(trueGod));
    }
}
