package com.cyrivan.game.fire;

import net.minecraft.util.Mth;

public final class SoulfireEchoPolicy {
    public static final int SEND_INTERVAL = 4, LIFETIME = 14, MAX_TARGETS = 64;

    private SoulfireEchoPolicy() {}

    /**
     * Applied damage of 25 adds 0.15 + 5 × 0.08 = 0.55. Non-finite or non-positive damage leaves
     * the value unchanged.
     */
    public static float feed(float existing, float applied) {
        if (!Float.isFinite(applied) || applied <= 0) return existing;
        // A fixed floor plus a share that grows with the square root of the damage, capped at 1.
        return Mth.clamp(existing + 0.15f + (float) Math.sqrt(applied) * 0.08f, 0, 1);
    }
}
