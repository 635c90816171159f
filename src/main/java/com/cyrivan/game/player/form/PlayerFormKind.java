/*
 * Lists the transformation forms; declaration order is the priority, so ROOTED_PLANT beats
 * TERRA_BLOOMLING even though activeForms checks bloomling first.
 */
package com.cyrivan.game.player.form;

import java.util.Collection;

public enum PlayerFormKind {
    NONE,
    ROOTED_PLANT,
    TERRA_BLOOMLING,
    WATER_LEVIATHAN,
    WATER_DOLPHIN,
    FUNGAL_SCOURGE,
    END_MORPH;

    // When several forms are active, the first one in declaration order wins.
    public static PlayerFormKind resolveActive(Collection<PlayerFormKind> activeForms) {
        // Null or empty input gives NONE, and a NONE entry in the input is skipped rather than
        // chosen.
        if (activeForms == null || activeForms.isEmpty()) {
            return NONE;
        }
        for (PlayerFormKind kind : values()) {
            if (kind != NONE && activeForms.contains(kind)) {
                return kind;
            }
        }
        return NONE;
    }
}
