/*
 * Divine Step is off while shifting, and otherwise on for a wind god or any height above 1.8001;
 * plant stepping is prevented only when shifting in plant form.
 */
package com.cyrivan.game.player;

/** Shared gameplay rules for Divine Step. */
public final class DivineStepPolicy {
    private DivineStepPolicy() {}

    public static boolean enabled(boolean shifting, double height, boolean windGod) {
        return !shifting && (windGod || height > 1.8001D);
    }

    public static boolean preventPlantStep(boolean shifting, boolean plantForm) {
        return shifting && plantForm;
    }
}
