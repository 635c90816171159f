package com.cyrivan.game.ability;

import net.minecraft.network.chat.Component;

/**
 * The God Games modes. The game rule stores a mode by its ordinal, so the order of the constants
 * must not change; DICTATOR comes first as the default.
 */
public enum GodGameMode {
    DICTATOR("dictator", "Dictator", "gods are appointed by command and keep their title on death."),
    MORTAL("mortal", "Mortal", "players get a random divinity on login, and a god slain by another god falls."),
    PANTHEON("pantheon", "Pantheon", "each new player chooses a divinity or mortality from the pantheon screen."),
    RANDOMIZED_PANTHEON("randomized_pantheon", "Randomized Pantheon", "each new player gets a random free divinity."),
    ASSIMILATION("assimilation", "Assimilation", "a god slain by another god becomes that god's follower.");

    private static final GodGameMode[] VALUES = values();
    private final String id;
    private final String displayName;
    private final String description;

    GodGameMode(String id, String displayName, String description) {
        this.id = id;
        this.displayName = displayName;
        this.description = description;
    }

    public String id() {
        return id;
    }

    public Component displayName() {
        return Component.literal(displayName);
    }

    public Component description() {
        return Component.literal(displayName + ": " + description);
    }

    /**
     * An ordinal out of range, e.g. a game rule set by hand to 9, falls back to DICTATOR.
     */
    public static GodGameMode byOrdinal(int ordinal) {
        return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : DICTATOR;
    }
}
