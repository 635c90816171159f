/*
 * Fire trait tuning. shouldHeal allows a heal for a living, burning, non-spectator entity below
 * max health, only on ticks where its age is a multiple of 20, so once per second.
 */
package com.cyrivan.game.fire;

final class FireTraitPolicy {
    static final float IGNITION_SECONDS = 2f;
    static final float HEAL_AMOUNT = 1f;
    static final int HEAL_INTERVAL_TICKS = 20;

    private FireTraitPolicy() {}

    static boolean shouldHeal(int ageTicks, boolean alive, boolean burning, boolean spectator,
                              float health, float maxHealth) {
        return alive && burning && !spectator && health < maxHealth
                && ageTicks % HEAL_INTERVAL_TICKS == 0;
    }
}
