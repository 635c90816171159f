// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.core.BlockPos;

/** Scheduled ticks of a level, run in trigger order when their time comes. */
public class LevelTicks<T> implements LevelTickAccess<T> {
    private final List<ScheduledTick<T>> pending = new ArrayList<>();
    private final List<ScheduledTick<T>> running = new ArrayList<>();

    @Override public synchronized void schedule(ScheduledTick<T> tick) {
        for (ScheduledTick<T> t : pending) if (t.pos().equals(tick.pos()) && t.type() == tick.type()) return;
        pending.add(tick);
    }
    @Override public synchronized boolean hasScheduledTick(BlockPos pos, T type) {
        for (ScheduledTick<T> t : pending) if (t.pos().equals(pos) && t.type() == type) return true;
        return false;
    }
    @Override public synchronized boolean willTickThisTick(BlockPos pos, T type) {
        for (ScheduledTick<T> t : running) if (t.pos().equals(pos) && t.type() == type) return true;
        return false;
    }
    @Override public synchronized int count() { return pending.size(); }

    /** Runs every tick due at or before the given game time. */
    public void tick(long gameTime, int max, BiConsumer<BlockPos, T> runner) {
        List<ScheduledTick<T>> due;
        synchronized (this) {
            due = new ArrayList<>();
            // Every pending tick is a candidate here, whereas Minecraft drains only chunks its
            // tick-check predicate accepts.
            for (ScheduledTick<T> t : pending) if (t.triggerTick() <= gameTime) due.add(t);
            due.sort(Comparator.comparingLong(ScheduledTick<T>::triggerTick).thenComparing(t -> t.priority().getValue()).thenComparingLong(ScheduledTick::subTickOrder));
            if (due.size() > max) due = new ArrayList<>(due.subList(0, max));
            pending.removeAll(due);
            running.clear();
            running.addAll(due);
        }
        for (ScheduledTick<T> t : due) runner.accept(t.pos(), t.type());
        synchronized (this) { running.clear(); }
    }
}
