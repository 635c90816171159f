/*
 * Holds the necromancy mode selected on this client, starting at GRIP. setSelected stores RECALL
 * or RELEASE as STORE and null as GRIP, and selected() applies the same mapping, so reads never
 * return RECALL or RELEASE.
 */
package com.cyrivan.client.ui.undeath;

import com.cyrivan.game.undeath.NecromancyMode;

public final class NecromancyClientState {

    private static NecromancyMode selected = NecromancyMode.GRIP;

    private NecromancyClientState() {
    }

    public static NecromancyMode selected() {
        // RECALL and RELEASE are never kept as the selection; they map to STORE
        if (selected == NecromancyMode.RECALL || selected == NecromancyMode.RELEASE) {
            selected = NecromancyMode.STORE;
        }
        return selected;
    }

    public static void setSelected(NecromancyMode mode) {
        if (mode == NecromancyMode.RECALL || mode == NecromancyMode.RELEASE) {
            selected = NecromancyMode.STORE;
        } else {
            selected = mode == null ? NecromancyMode.GRIP : mode;
        }
    }

    public static void reset() {
        selected = NecromancyMode.GRIP;
    }
}
