package com.cyrivan.game.fungal;

import com.cyrivan.game.alignment.FaithAlignment;

import java.util.function.IntPredicate;

import net.minecraft.world.phys.Vec3;

public final class TorchBreakerPolicy {
    public static final int CROUCH_STEPS = 8;
    public static final int STARE_TICKS = 60;
    public static final int DIG_TICKS = 64;
    public static final int EMERGE_TICKS = 80;
    public static final int STAND_TICKS = 180;
    public static final int DIG_BRACE_TICKS = 12;
    public static final int DIG_HAND_RELEASE_TICKS = 24;
    public static final int DARK_LIMIT = 7;
    public static final int SPAWN_COST = 8;
    public static final int TORCH_REACH_TICKS = 80;
    public static final int TORCH_EXTEND_TICKS = 30;

    private TorchBreakerPolicy() {}

    /** Movement tolerates more light while the breaker is removing a light source. */
    public static int movementLightLimit(boolean removingLight) {
        return removingLight
                ? 12 : DARK_LIMIT;
    }

    /** Only non-allied players outside the Evil alignment get stared at. */
    public static boolean shouldStareAtPlayer(boolean fungalAlly, FaithAlignment alignment) {
        return !fungalAlly && alignment != FaithAlignment.EVIL;
    }

    public static float width(int crouch) {
        return TorchBreakerGeometry.frame(fraction(crouch)).width();
    }

    /** Collision width is the frame width, capped at 0.95 blocks. */
    public static float collisionWidth(int crouch) {
        return Math.min(0.95F, width(crouch));
    }

    public static float height(int crouch) {
        return TorchBreakerGeometry.frame(fraction(crouch)).height();
    }

    public static float fraction(int crouch) {
        // The crouch is clamped to 0..CROUCH_STEPS before dividing, so 4 gives 0.5, -3 gives 0 and
        // 12 gives 1.
        return Math.max(0, Math.min(CROUCH_STEPS, crouch)) / (float) CROUCH_STEPS;
    }

    /** Least crouch step that fits; full crouch if none does. */
    public static int leastCrouch(IntPredicate fits) {
        for (int crouch = 0; crouch <= CROUCH_STEPS; crouch++)
            if (fits.test(crouch)) return crouch;
        return CROUCH_STEPS;
    }

    /**
     * The crouch a traveling breaker should hold when the step ahead is not blocked.
     *
     * @param currentFits footprint at the current position
     * @param stepFits    footprint at the step ahead
     */
    public static int travelCrouch(IntPredicate currentFits, IntPredicate stepFits) {
        return travelCrouch(currentFits, stepFits, false);
    }

    /**
     * The crouch a traveling breaker should hold. At a blocked step the least crouch that fits both
     * the current position and the step is preferred; otherwise, or if none fits both, the least
     * crouch that fits the current position.
     */
    public static int travelCrouch(IntPredicate currentFits, IntPredicate stepFits, boolean climbingStep) {
        if (climbingStep) {
            // spawnCrouch returns -1 when no step fits both positions. leastCrouch never returns a
            // negative value, so the result is always a valid step.
            int step = spawnCrouch(crouch -> currentFits.test(crouch) && stepFits.test(crouch));
            if (step >= 0) return step;
        }
        return leastCrouch(currentFits);
    }

    /**
     * The short horizontal vector a traveling breaker should look along: the direction to the next
     * node, flattened and shortened to at most 0.75 blocks.
     */
    public static Vec3 postureLookAhead(Vec3 horizontalLookAhead) {
        double distance = horizontalLookAhead.horizontalDistance();
        // This guards the division below. A look with almost no horizontal part yields no
        // look-ahead.
        if (distance < 0.01D) return Vec3.ZERO;
        // For example, (3, 1, 4) has distance 5. The y part is dropped and the rest is scaled by
        // 0.75/5, giving (0.45, 0, 0.6).
        return horizontalLookAhead.multiply(1, 0, 1).scale(Math.min(0.75D, distance) / distance);
    }

    /** First crouch step that fits, or -1 if none does. */
    public static int spawnCrouch(IntPredicate fits) {
        for (int crouch = 0; crouch <= CROUCH_STEPS; crouch++)
            if (fits.test(crouch)) return crouch;
        return -1;
    }

    /** One crouch step toward the target if that step fits; otherwise remain put. */
    public static int nextCrouch(int current, int target, IntPredicate fits) {
        current = Math.max(0, Math.min(CROUCH_STEPS, current));
        target = Math.max(0, Math.min(CROUCH_STEPS, target));
        // signum moves at most one step. When current equals target, next is current and the
        // predicate is tested on it.
        int next = current + Integer.signum(target - current);
        return fits.test(next) ? next : current;
    }

    /** Cubic smoothstep of the value clamped to [0, 1]. */
    public static float smooth(float v) {
        float t = Math.max(0, Math.min(1, v));
        // For example, 0.5 maps to 0.5 and 0.25 maps to 0.15625.
        return t * t * (3 - 2 * t);
    }

    /** Pulse strength during a stare; both strength and beat rate grow as the stare progresses. */
    public static float pulse(float stareTicks) {
        // Progress reaches 1 at STARE_TICKS (60) and stays there.
        float progress = smooth(stareTicks / STARE_TICKS);
        double phase = stareTicks * (0.2D + progress * 0.12D);
        // Clipping the sine at zero and raising it to the 8th power gives short beats separated by
        // flat gaps.
        double beat = Math.pow(Math.max(0D, Math.sin(phase)), 8D);
        // Strength runs from 0.0432 at the start of a stare to 0.34 on a beat once the stare is
        // complete.
        return (float) ((0.06D + progress * 0.28D) * (0.72D + beat * 0.28D));
    }

}
