// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** 16x16x16 block states; the array is made when the first non-air block arrives. */
public class LevelChunkSection {
    private BlockState[] states;
    private int nonEmptyBlockCount;
    private int randomTickingCount;

    public BlockState getBlockState(int x, int y, int z) {
        if (states == null) return Blocks.AIR.defaultBlockState();
        BlockState s = states[index(x, y, z)];
        return s == null ? Blocks.AIR.defaultBlockState() : s;
    }
    public BlockState setBlockState(int x, int y, int z, BlockState state) { return setBlockState(x, y, z, state, true); }
    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean useLocks) {
        BlockState previous = getBlockState(x, y, z);
        if (states == null) {
            if (state.isAir()) return previous;
            states = new BlockState[4096];
        }
        states[index(x, y, z)] = state.isAir() && state.is(Blocks.AIR) ? null : state;
        if (!previous.isAir()) nonEmptyBlockCount--;
        if (!state.isAir()) nonEmptyBlockCount++;
        if (previous.isRandomlyTicking()) randomTickingCount--;
        if (state.isRandomlyTicking()) randomTickingCount++;
        return previous;
    }
    private static int index(int x, int y, int z) { return ((y & 15) << 8) | ((z & 15) << 4) | (x & 15); }
    public boolean hasOnlyAir() { return nonEmptyBlockCount == 0; }
    public boolean isRandomlyTicking() { return randomTickingCount > 0; }
    /** True when any state in this section (air included) passes the test. */
    public boolean maybeHas(Predicate<BlockState> test) {
        if (test.test(Blocks.AIR.defaultBlockState())) return true;
        if (states == null) return false;
        for (BlockState s : states) if (s != null && test.test(s)) return true;
        return false;
    }
}
