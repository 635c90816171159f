/*
 * Keeps one static selected morph mode shared by all callers, starting at and resettable to
 * ENDERMAN.
 */
package com.cyrivan.client.ui.end;

import com.cyrivan.game.end.EndMorphMode;

public final class EndMorphClientState {
    private static EndMorphMode selected = EndMorphMode.ENDERMAN;

    private EndMorphClientState() {
    }

    public static EndMorphMode selected() {
        return selected;
    }

    public static void setSelected(EndMorphMode mode) {
        // Null maps to ENDERMAN, so selected() never returns null.
        selected = mode == null ? EndMorphMode.ENDERMAN : mode;
    }

    public static void reset() {
        selected = EndMorphMode.ENDERMAN;
    }
}
