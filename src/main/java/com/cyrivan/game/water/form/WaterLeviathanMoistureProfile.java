package com.cyrivan.game.water.form;

/** Shared moisture-to-size mapping for the leviathan form. */
public final class WaterLeviathanMoistureProfile {
    private static final float DRY_LENGTH = 1.8F;

    private WaterLeviathanMoistureProfile() {}

    /** Clamps to [0, 1] and rounds up to whole hundredths; non-finite input becomes zero. */
    public static float synchronizedFraction(double fraction) {
        double safe = Double.isFinite(fraction) ? Math.clamp(fraction, 0.0, 1.0) : 0.0;
        // Rounding up means any positive moisture syncs as at least 0.01. For example, 0.341
        // becomes 0.35.
        return (float) (Math.ceil(safe * 100.0) / 100.0);
    }

    /** Length multiplier relative to the full body, growing from the dry length to full length with moisture. */
    public static float scale(boolean godForm, float moisture) {
        float fullLength = WaterLeviathanMultipartLayout.bodyLength(godForm);
        float fraction = Float.isFinite(moisture) ? Math.clamp(moisture, 0.0F, 1.0F) : 0.0F;
        // Zero moisture gives DRY_LENGTH / fullLength, and full moisture gives 1. For example,
        // with fullLength 9, moisture 0.5 gives (1.8 + 3.6) / 9 = 0.6.
        return (DRY_LENGTH + (fullLength - DRY_LENGTH) * fraction) / fullLength;
    }

    /** Biting only needs a finite moisture value. */
    public static boolean canBite(float moisture) { return Float.isFinite(moisture); }

    /** Carrying requires more than half moisture. */
    public static boolean canCarry(float moisture) { return Float.isFinite(moisture) && moisture > 0.5F; }
}
