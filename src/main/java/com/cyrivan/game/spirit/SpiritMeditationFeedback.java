/*
 * Lists meditation status states, maps each to a lowercase translation key, marks the five states
 * in which energy is moving, and finds the ability that unlocks next.
 */
package com.cyrivan.game.spirit;

import com.cyrivan.game.ability.GodAbility;

import java.util.Locale;

public enum SpiritMeditationFeedback {
    IDLE, SETTLING, SEEKING, DRAWING, DRAINING, NEED_CALLING, READY, FULL,
    INTERRUPTED, GUIDING, TENDING, BLOOMED;

    public String key() {
        return "cyrivan.cultivation.status." + name().toLowerCase(Locale.ROOT);
    }

    public boolean flowing() {
        return this == DRAWING || this == DRAINING || this == GUIDING || this == TENDING
            || this == BLOOMED;
    }

    /**
     * Returns the ability with the lowest required level strictly above the current level. Ties
     * keep the first ability in iteration order, and the result is null when there is no faith or
     * nothing remains above the current level.
     */
    public static GodAbility nextUnlock(SpiritCultivationPolicy.State state) {
        if (state.faith() == null) {
            return null;
        }
        GodAbility result = null;
        int nearest = Integer.MAX_VALUE;
        for (var ability : GodAbility.forAlignment(state.faith(), true)) {
            int required = SpiritCultivationPolicy.requiredLevel(state.faith(), ability);
            if (required > state.level() && required < nearest) {
                nearest = required;
                result = ability;
            }
        }
        return result;
    }
}
