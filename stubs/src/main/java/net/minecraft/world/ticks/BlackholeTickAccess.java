// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

/** Tick lists that keep nothing. */
public final class BlackholeTickAccess {
    private static final LevelTickAccess<Object> EMPTY = new LevelTickAccess<>() {
        @Override public void schedule(ScheduledTick<Object> tick) {}
        @Override public boolean hasScheduledTick(BlockPos pos, Object type) { return false; }
        @Override public int count() { return 0; }
        @Override public boolean willTickThisTick(BlockPos pos, Object type) { return false; }
    };
    private BlackholeTickAccess() {}
    @SuppressWarnings("unchecked")
    public static <T> LevelTickAccess<T> emptyLevelList() { return (LevelTickAccess<T>) EMPTY; }
}
