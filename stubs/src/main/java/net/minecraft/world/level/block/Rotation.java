// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;

public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

    public Direction rotate(Direction d) {
        if (d.getAxis() == Direction.Axis.Y) return d;
        return switch (this) {
            case CLOCKWISE_90 -> d.getClockWise();
            case CLOCKWISE_180 -> d.getOpposite();
            case COUNTERCLOCKWISE_90 -> d.getCounterClockWise();
            default -> d;
        };
    }
    /**
     * Unlike the game, NONE also wraps (rotation 17, count 16 gives 1), and so do negative
     * results.
     */
    public int rotate(int rotation, int count) { return Math.floorMod(rotation + ordinal() * count / 4, count); }
    public static Rotation getRandom(RandomSource random) { return values()[random.nextInt(4)]; }
}
