/*
 * Holds a player's three undeath toggles; DEFAULT turns hostile mobs off and night vision on, and
 * both DEFAULT and the two-argument constructor set leaveCorpses to true.
 */
package com.cyrivan.game.undeath;

public record UndeathPlayerPreferences(boolean hostileMobs, boolean nightVision,
        boolean leaveCorpses) {
    public static final UndeathPlayerPreferences DEFAULT =
            new UndeathPlayerPreferences(false, true, true);

    public UndeathPlayerPreferences(boolean hostileMobs, boolean nightVision) {
        this(hostileMobs, nightVision, true);
    }
}
