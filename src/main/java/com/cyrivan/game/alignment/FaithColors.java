/*
 * Turns the RGB stored in a god type's FaithProfiles entry into the forms callers need: packed
 * integers, float channels for rendering, and chat styling. Every color here starts from rgb() or
 * the profile itself.
 */
package com.cyrivan.game.alignment;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

import org.joml.Vector3f;

public final class FaithColors {
    private FaithColors() {
    }

    public static int rgb(GodType godType) {
        return FaithProfiles.get(godType).rgb();
    }

    public static int argb(GodType godType) {
        return FaithProfiles.get(godType).argb();
    }

    public static int translucentFrame(GodType godType) {
        // Scales each channel to 58% and sets alpha to 0xAA (170 of 255). For example, 0xFF8040
        // becomes 0xAA944A25.
        return 0xAA000000 | darkenedRgb(godType, 0.58f);
    }

    public static float[] normalizedRgb(GodType godType) {
        int rgb = rgb(godType);
        // Each 8-bit channel is shifted out and divided by 255, so 0xFF8040 gives about {1.0,
        // 0.502, 0.251}.
        return new float[] { ((rgb >> 16) & 255) / 255.0f, ((rgb >> 8) & 255) / 255.0f, (rgb & 255) / 255.0f };
    }

    public static Vector3f vector(GodType godType) {
        float[] channels = normalizedRgb(godType);
        return new Vector3f(channels[0], channels[1], channels[2]);
    }

    public static ChatFormatting scoreboardColor(GodType godType) {
        return FaithProfiles.get(godType).scoreboardColor();
    }

    public static Component coloredName(GodType godType, String displayName) {
        return Component.literal(displayName).withStyle(style -> style.withColor(rgb(godType)));
    }

    private static int darkenedRgb(GodType godType, float multiplier) {
        int rgb = rgb(godType);
        // Clamping to 0..255 keeps each channel within one byte even for multipliers above 1, and
        // the packed result carries no alpha bits.
        int r = Math.min(255, Math.max(0, Math.round(((rgb >> 16) & 255) * multiplier)));
        int g = Math.min(255, Math.max(0, Math.round(((rgb >> 8) & 255) * multiplier)));
        int b = Math.min(255, Math.max(0, Math.round((rgb & 255) * multiplier)));
        return (r << 16) | (g << 8) | b;
    }
}
