/*
 * Lists the plant placement modes, each tying a lowercase id to a translation key and the ability
 * it triggers. byId lowercases its input with the root locale and matches it against the ids.
 */
package com.cyrivan.game.plant;

import com.cyrivan.game.ability.GodAbility;

import java.util.Locale;

public enum PlantPlacementMode {
    VINE("vine", "cyrivan.plant_mode.vine", GodAbility.GROW_VINE),
    SNARE("snare", "cyrivan.plant_mode.snare", GodAbility.PLANT_SNARE),
    BRAMBLE("bramble", "cyrivan.plant_mode.bramble", GodAbility.BRAMBLE_HEDGE),
    WATER("water", "cyrivan.plant_mode.water", GodAbility.WATER_BLOOM);

    private final String id;
    private final String translationKey;
    private final GodAbility ability;

    PlantPlacementMode(String id, String translationKey, GodAbility ability) {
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

    public static PlantPlacementMode byId(String id) {
        // A null id throws here. Matching is case-insensitive, so "SNARE" gives SNARE, and any
        // unmatched id such as "thorns" falls back to VINE.
        String normalized = id.toLowerCase(Locale.ROOT);
        for (PlantPlacementMode mode : values()) {
            if (mode.id.equals(normalized)) {
                return mode;
            }
        }
        return VINE;
    }
}
