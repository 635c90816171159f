/*
 * Lists the light vows with their string ids and derives translation keys from the id; lookups
 * fall back to UNSWORN.
 */
package com.cyrivan.game.life;

import com.cyrivan.game.alignment.GodType;

public enum LightVow {
    UNSWORN("unsworn"),
    MERCY("mercy"),
    PROTECTION("protection"),
    PURIFICATION("purification");

    private final String id;

    LightVow(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public String translationKey() {
        return "cyrivan.light_vow." + id;
    }

    /**
     * Matches exactly and with case; a null or unknown id gives UNSWORN.
     */
    public static LightVow byId(String id) {
        for (LightVow vow : values()) {
            if (vow.id.equals(id)) {
                return vow;
            }
        }
        return UNSWORN;
    }

    /**
     * Only LIFE faith may hold a vow; any other faith reads as UNSWORN whatever was saved.
     */
    public static LightVow forFaith(GodType faith, String savedId) {
        return faith == GodType.LIFE ? byId(savedId) : UNSWORN;
    }
}
