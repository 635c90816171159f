/*
 * Lists the four blessing modes, each pairing a stable string id, a translation key and the
 * GodAbility it triggers. next cycles through the modes in declaration order, and byId maps a
 * stored id back to a mode.
 */
package com.cyrivan.game.life;

import com.cyrivan.game.ability.GodAbility;

import java.util.Locale;

public enum BlessingMode {
    LIGHT_WEAPON("light_weapon", "cyrivan.blessing_mode.light_weapon", GodAbility.LIGHT_WEAPON),
    PURIFY("purify", "cyrivan.blessing_mode.purify", GodAbility.PURIFY),
    HEAL("heal", "cyrivan.blessing_mode.heal", GodAbility.HEAL_BLESSING),
    GUARDIAN("guardian", "cyrivan.blessing_mode.guardian", GodAbility.GUARDIAN_BLESSING);

    private final String id;
    private final String translationKey;
    private final GodAbility ability;

    BlessingMode(String id, String translationKey, GodAbility ability) {
        this.id = id;
        this.translationKey = translationKey;
        this.ability = ability;
    }

    public String id() {
        return id;
    }

    public String translationKey() {
        return translationKey;
    }

    public GodAbility ability() {
        return ability;
    }

    /**
     * Wraps around: GUARDIAN.next() gives (3 + 1) % 4 = 0, which is LIGHT_WEAPON.
     */
    public BlessingMode next() {
        BlessingMode[] values = values();
        return values[(ordinal() + 1) % values.length];
    }

    /**
     * Matching ignores case through Locale.ROOT lowercasing, and an unknown id falls back to
     * PURIFY.
     */
    public static BlessingMode byId(String id) {
        String normalized = id.toLowerCase(Locale.ROOT);
        for (BlessingMode mode : values()) {
            if (mode.id.equals(normalized)) {
                return mode;
            }
        }
        return PURIFY;
    }
}
