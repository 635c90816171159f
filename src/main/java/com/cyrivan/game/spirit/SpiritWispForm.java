package com.cyrivan.game.spirit;

import com.cyrivan.game.alignment.GodType;

/**
 * Wisp shape families, chosen by faith alignment.
 */
public enum SpiritWispForm {
    /** Neutral alignment or no faith. */
    NEUTRAL,
    /** Good alignment. */
    WINGED,
    /** Evil alignment. */
    HORNED;

    /**
     * A null faith yields NEUTRAL.
     */
    public static SpiritWispForm fromFaith(GodType faith) {
        if (faith == null) {
            return NEUTRAL;
        }
        return switch (faith.faithAlignment()) {
            case GOOD -> WINGED;
            case NEUTRAL -> NEUTRAL;
            case EVIL -> HORNED;
        };
    }

    /**
     * The id is the enum ordinal. Out-of-range ids fall back to NEUTRAL, so reordering the
     * constants changes how stored ids are read.
     */
    public static SpiritWispForm fromId(int id) {
        return id >= 0 && id < values().length ? values()[id] : NEUTRAL;
    }
}
