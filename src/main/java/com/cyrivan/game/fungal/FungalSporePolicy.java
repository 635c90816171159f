package com.cyrivan.game.fungal;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/** Stateless timing and geometry policy for surface spore mechanics. */
public final class FungalSporePolicy {
    /**
     * 1200 ticks, which is 60 seconds at 20 ticks per second.
     */
    public static final int COOLDOWN = 20 * 60;
    public static final int NATURAL_GROWTH_GAP = 1;
    public static final double RANGE = 3.0D;
    public static final double VIEW_RANGE = 64.0D;
    public static final int MAX_CANDIDATES = 24;
    public static final int MAX_QUERIES_PER_TICK = 16;
    /**
     * In ticks, a little over the 20-tick resend interval in tickInfected, so a mark that is not
     * refreshed lapses soon after.
     */
    public static final int MARK_TTL = 25;
    public static final int MAX_MARKS = 64;

    private FungalSporePolicy() {}

    /** Point just past the pod's outer surface, measured from its supporting side. */
    public static Vec3 burstOrigin(BlockPos pod, Direction face, boolean ready) {
        // Half a block back from the centre is the support side; add the pod depth of 0.25 when
        // ready or 0.1 when not, plus 0.02. A ready pod facing up at y 10 bursts from y 10.27.
        double outward = (ready ? 0.25D : 0.1D) - 0.5D + 0.02D;
        return Vec3.atCenterOf(pod).add(
                face.getStepX() * outward, face.getStepY() * outward, face.getStepZ() * outward);
    }

    /** True while 58 to 60 seconds remain. */
    public static boolean cloudActive(int secondsRemaining) {
        return secondsRemaining >= 58 && secondsRemaining <= 60;
    }

    public static boolean detectable(boolean infected, boolean alive, boolean sameDimension) {
        return infected && alive && sameDimension;
    }
}
