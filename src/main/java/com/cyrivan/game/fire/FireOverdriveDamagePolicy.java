/*
 * Doubles positive damage in overdrive unless the damage is self-inflicted or from an arrow, so 10
 * becomes 20.
 */
package com.cyrivan.game.fire;

final class FireOverdriveDamagePolicy {
    private FireOverdriveDamagePolicy() {}

    static float outgoingDamage(float damage, boolean fireOverdrive, boolean selfDamage, boolean arrow) {
        return fireOverdrive && !selfDamage && !arrow && damage > 0 ? damage * 2 : damage;
    }
}
