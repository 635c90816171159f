/*
 * Holds the hitbox and eye-height numbers for each End morph form and picks them by form, pose and
 * follower flag. A null form is treated as ENDERMAN throughout. expandsFrom compares two forms'
 * standing boxes to tell whether switching forms grows the hitbox.
 */
package com.cyrivan.game.end;

import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;

public final class EndMorphProfile {
    public static final float SHULKER_SIZE = 0.8F;

    public static final float ENDERMITE_WIDTH = 0.35F;
    public static final float ENDERMITE_HEIGHT = 0.25F;
    public static final float ENDERMITE_EYE_HEIGHT = 0.20F;
    public static final double ENDERMITE_STEP_HEIGHT = 1.0;

    public static final float ENDERMAN_WIDTH = 0.6F;

    public static final float ENDERMAN_FOLLOWER_HEIGHT = 2.90F;
    public static final float ENDERMAN_GOD_HEIGHT = 2.90F;

    public static final float ENDERMAN_FOLLOWER_EYE_HEIGHT = 2.55F;
    public static final float ENDERMAN_GOD_EYE_HEIGHT = 2.55F;

    public static final float ENDERMAN_CROUCH_HEIGHT = 1.80F;
    public static final float ENDERMAN_CROUCH_EYE_HEIGHT = 1.45F;

    private EndMorphProfile() {
    }

    /**
     * && binds tighter than ||, so the result is true for any non-null form other than ENDERMAN,
     * and otherwise only when the flag is set; a null form depends only on the flag.
     */
    public static boolean isBodyEnabled(EndMorphMode mode, boolean endermanBodyEnabled) {
        return mode != null && mode != EndMorphMode.ENDERMAN || endermanBodyEnabled;
    }

    public static EntityDimensions dimensions(EndMorphMode mode, boolean follower) {
        return dimensions(mode, follower, Pose.STANDING);
    }

    /**
     * Crouching is checked before the follower flag and applies only to ENDERMAN; both standing
     * heights are 2.90, so with the present constants the follower flag changes nothing.
     */
    public static EntityDimensions dimensions(EndMorphMode mode, boolean follower, Pose pose) {
        EndMorphMode resolved = mode == null ? EndMorphMode.ENDERMAN : mode;

        return switch (resolved) {
            case SHULKER -> EntityDimensions.fixed(SHULKER_SIZE, SHULKER_SIZE);
            case ENDERMITE -> EntityDimensions.fixed(ENDERMITE_WIDTH, ENDERMITE_HEIGHT);
            case ENDERMAN -> {
                float height = pose == Pose.CROUCHING
                        ? ENDERMAN_CROUCH_HEIGHT
                        : follower ? ENDERMAN_FOLLOWER_HEIGHT : ENDERMAN_GOD_HEIGHT;

                yield EntityDimensions.fixed(ENDERMAN_WIDTH, height);
            }
        };
    }

    public static float eyeHeight(EndMorphMode mode, boolean follower) {
        return eyeHeight(mode, follower, Pose.STANDING);
    }

    /**
     * A shulker's eye sits at half its size, 0.8 * 0.5 = 0.4; the crouch and follower choices
     * mirror dimensions().
     */
    public static float eyeHeight(EndMorphMode mode, boolean follower, Pose pose) {
        EndMorphMode resolved = mode == null ? EndMorphMode.ENDERMAN : mode;

        return switch (resolved) {
            case SHULKER -> SHULKER_SIZE * 0.5F;
            case ENDERMITE -> ENDERMITE_EYE_HEIGHT;
            case ENDERMAN -> pose == Pose.CROUCHING
                    ? ENDERMAN_CROUCH_EYE_HEIGHT
                    : follower ? ENDERMAN_FOLLOWER_EYE_HEIGHT : ENDERMAN_GOD_EYE_HEIGHT;
        };
    }

    /**
     * Uses standing boxes only and reports growth on either axis: ENDERMAN to SHULKER is true
     * because width 0.8 > 0.6 even though height drops, while SHULKER to ENDERMITE is false.
     */
    public static boolean expandsFrom(EndMorphMode current, EndMorphMode target, boolean follower) {
        EntityDimensions currentDimensions = dimensions(current, follower);
        EntityDimensions targetDimensions = dimensions(target, follower);

        return targetDimensions.width() > currentDimensions.width()
                || targetDimensions.height() > currentDimensions.height();
    }
}
