/*
 * Describes the three End morph forms, each with a fixed lowercase id used for lookup and a
 * translation key. It can step through the forms in declaration order and resolve free-form text
 * back to a form, using ENDERMAN as the fallback.
 */
package com.cyrivan.game.end;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public enum EndMorphMode {
    ENDERMAN("enderman", "cyrivan.end_morph.enderman"),
    SHULKER("shulker", "cyrivan.end_morph.shulker"),
    ENDERMITE("endermite", "cyrivan.end_morph.endermite");

    /**
     * Copy of values() taken once, so next() and byId() reuse it instead of building a new array
     * on every call.
     */
    private static final EndMorphMode[] VALUES = values();
    private final String id;
    private final String translationKey;

    EndMorphMode(String id, String translationKey) {
        this.id = id;
        this.translationKey = translationKey;
    }

    public String id() {
        return id;
    }

    public String translationKey() {
        return translationKey;
    }

    /**
     * Builds a literal, untranslated English name for each constant; the translation key is not
     * consulted here.
     */
    public Component displayName() {
        MutableComponent component = switch (this) {
            case ENDERMAN -> Component.literal("Enderman");
            case SHULKER -> Component.literal("Shulker");
            case ENDERMITE -> Component.literal("Endermite");
        };
        return component;
    }

    /**
     * Cycles in declaration order and wraps at the end, e.g. ENDERMITE has ordinal 2, so (2 + 1) %
     * 3 = 0 gives ENDERMAN.
     */
    public EndMorphMode next() {
        return VALUES[(ordinal() + 1) % VALUES.length];
    }

    /**
     * Null, blank or unknown text resolves to ENDERMAN; otherwise the text is trimmed and
     * lowercased first, so " Shulker " gives SHULKER.
     */
    public static EndMorphMode byId(String id) {
        if (id == null || id.isBlank()) {
            return ENDERMAN;
        }

        String normalized = id.trim().toLowerCase(Locale.ROOT);

        for (EndMorphMode mode : VALUES) {
            if (mode.id.equals(normalized)) {
                return mode;
            }
        }

        return ENDERMAN;
    }
}
