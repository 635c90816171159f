/*
 * Three alignments in which only GOOD and EVIL are hostile to each other; null is never hostile.
 */
package com.cyrivan.game.alignment;

public enum FaithAlignment {
    GOOD,
    NEUTRAL,
    EVIL;

    public boolean isHostileTo(FaithAlignment other) {
        if (other == null) {
            return false;
        }
        return this == GOOD && other == EVIL || this == EVIL && other == GOOD;
    }
}
