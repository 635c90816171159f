package com.cyrivan.game.fire;

/** Pure Fire detonation constants and geometry-free decisions. */
public final class FireDetonatePolicy {
    public static final int MAX_BLASTS = 6;
    public static final int MAX_CHAINS = 32;
    public static final int MAX_BRANDS = 256;
    public static final int MAX_CANDIDATES = 64;
    public static final int MAX_VICTIMS = 128;
    public static final int DRAW_IN_TICKS = 6;
    public static final int CHAIN_TICKS = 4;
    private FireDetonatePolicy() {}

    public static double radius(int stacks) {
        // Zero or one stack gives 1.75 blocks, two give 3, three and more give 4.
        return stacks <= 1 ? 1.75D : stacks == 2 ? 3.0D : 4.0D;
    }

    /** Self-detonation always leaves at least four points of health. Overdrive halves this loss. */
    public static float selfCost(float health, boolean overdrive) {
        // At 20 health the loss is min(6, 16) = 6; at 14 with overdrive it is 10 / 2 = 5; at 4 or
        // less it is 0.
        return Math.min(6.0F, Math.max(0.0F, health - 4.0F) / (overdrive ? 2 : 1));
    }
}
