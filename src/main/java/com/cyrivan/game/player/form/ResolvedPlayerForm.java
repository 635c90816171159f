/*
 * Pairs a chosen form with its dimensions and eye height; the constructor rejects a null kind or
 * null dimensions.
 */
package com.cyrivan.game.player.form;

import java.util.Objects;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityDimensions;

public record ResolvedPlayerForm(PlayerFormKind kind,
                                 EntityDimensions dimensions,
                                 float eyeHeight) {
    public ResolvedPlayerForm {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(dimensions, "dimensions");
        // Clamps the eye height into [0, height]; for example, an eye height of 2.5 on a 1.8-tall
        // form becomes 1.8.
        eyeHeight = Mth.clamp(eyeHeight, 0.0F, dimensions.height());
    }

    /**
     * Copies the dimensions with the clamped eye height attached.
     */
    public EntityDimensions dimensionsWithEyeHeight() {
        return dimensions.withEyeHeight(eyeHeight);
    }
}
