/*
 * A fixed cycle of five undead command modes, each holding a string id and translation key, with a
 * wrapping step to the next mode and a lookup by id that ignores case and falls back to WANDER.
 */
package com.cyrivan.game.undeath;

import java.util.Locale;

public enum UndeathCommandMode {
    WANDER("wander", "cyrivan.undeath_command.wander"),
    ASSAULT("assault", "cyrivan.undeath_command.assault"),
    DEFEND("defend", "cyrivan.undeath_command.defend"),
    SIEGE("siege", "cyrivan.undeath_command.siege"),
    STAY("stay", "cyrivan.undeath_command.stay");

    private final String id;
    private final String translationKey;

    UndeathCommandMode(final String id, final String translationKey) {
        this.id = id;
        this.translationKey = translationKey;
    }

    public String id() {
        return id;
    }

    public String translationKey() {
        return translationKey;
    }

    public UndeathCommandMode next() {
        final UndeathCommandMode[] values = values();
        // The cycle follows declaration order and wraps: STAY has ordinal 4, and (4 + 1) % 5 = 0
        // gives WANDER.
        return values[(ordinal() + 1) % values.length];
    }

    public static UndeathCommandMode byId(final String id) {
        if (id == null) {
            return WANDER;
        }
        // Locale.ROOT makes lowercasing independent of the server locale, so "SIEGE" matches
        // "siege"; null or unknown ids give WANDER.
        final String normalized = id.toLowerCase(Locale.ROOT);
        for (final UndeathCommandMode mode : values()) {
            if (mode.id.equals(normalized)) {
                return mode;
            }
        }
        return WANDER;
    }
}
