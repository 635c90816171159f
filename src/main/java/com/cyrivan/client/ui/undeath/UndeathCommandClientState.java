/*
 * Holds the undead command mode chosen on this client. It starts as WANDER, and both reset and a
 * null passed to setSelected return it to WANDER.
 */
package com.cyrivan.client.ui.undeath;

import com.cyrivan.game.undeath.UndeathCommandMode;

public final class UndeathCommandClientState {

    private static UndeathCommandMode selected = UndeathCommandMode.WANDER;

    private UndeathCommandClientState() {
    }

    public static UndeathCommandMode selected() {
        return selected;
    }

    public static void setSelected(UndeathCommandMode mode) {
        selected = mode == null ? UndeathCommandMode.WANDER : mode;
    }

    public static void reset() {
        selected = UndeathCommandMode.WANDER;
    }
}
