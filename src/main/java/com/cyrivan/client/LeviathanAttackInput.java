/*
 * Bite happens when attack is held, no menu is open, and the target is not a block.
 */
package com.cyrivan.client;

import net.minecraft.world.phys.HitResult;

final class LeviathanAttackInput {
    private LeviathanAttackInput() {
    }

    static boolean shouldBite(boolean attacking, HitResult.Type target, boolean menuOpen) {
        return attacking && !menuOpen && target != HitResult.Type.BLOCK;
    }
}
