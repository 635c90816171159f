/*
 * Cleans player input floats: NaN or infinite values become 0, axes are clamped to [-1, 1], pitch
 * to [-90, 90], and yaw is wrapped into degrees.
 */
package com.cyrivan.game.player;

import net.minecraft.util.Mth;

public final class ServerPlayerInputSanitizer {
    private ServerPlayerInputSanitizer() {}

    public static float axis(float value) {
        return Float.isFinite(value) ? Mth.clamp(value, -1.0F, 1.0F) : 0.0F;
    }

    public static float yaw(float value) {
        return Float.isFinite(value) ? Mth.wrapDegrees(value) : 0.0F;
    }

    public static float pitch(float value) {
        return Float.isFinite(value) ? Mth.clamp(value, -90.0F, 90.0F) : 0.0F;
    }
}
