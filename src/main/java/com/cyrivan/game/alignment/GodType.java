/*
 * Lists the god types and routes each per-type property to its FaithProfiles entry, so id, display
 * name and faith alignment all come from that profile. byId parses ids leniently, and random picks
 * any constant with equal chance.
 */
package com.cyrivan.game.alignment;

import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.network.chat.Component;

public enum GodType {
    LIFE,
    UNDEATH,
    PLANT,
    WATER,
    WIND,
    FIRE,
    END,
    FUNGAL;

    public String id() {
        return FaithProfiles.get(this).id();
    }

    public Component displayName() {
        return FaithProfiles.get(this).displayNameComponent();
    }

    public FaithAlignment faithAlignment() {
        return FaithProfiles.get(this).alignment();
    }

    /**
     * A null opponent is never hostile; otherwise hostility is decided by comparing the two types'
     * faith alignments.
     */
    public boolean isHostileTo(GodType other) {
        return other != null && faithAlignment().isHostileTo(other.faithAlignment());
    }

    /**
     * Lower-cases the input and rewrites a few alias spellings before the profile lookup, so Flora
     * becomes plant. A null id, or one the profiles do not know, gives an empty result.
     */
    public static Optional<GodType> byId(String id) {
        if (id == null) {
            return Optional.empty();
        }
        String normalized = id.toLowerCase(Locale.ROOT);
        if ("undeath".equals(normalized)) {
            normalized = "death";
        } else if ("flora".equals(normalized)) {
            normalized = "plant";
        } else if ("light".equals(normalized)) {
            normalized = "life";
        }
        return Optional.ofNullable(FaithProfiles.byId(normalized));
    }

    public static GodType random() {
        GodType[] values = values();
        return values[ThreadLocalRandom.current().nextInt(values.length)];
    }
}
