// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;

/**
 * One running test: where its structure sits, how many ticks have passed, what it scheduled,
 * and whether it has succeeded or failed. The host calls tick() once per server tick.
 */
public class GameTestInfo {
    private final TestFunction testFunction;
    private final ServerLevel level;
    private final BlockPos origin;
    private final Vec3i size;
    private final Map<Long, List<Runnable>> scheduled = new TreeMap<>();
    private final List<Runnable> everyTick = new ArrayList<>();
    private final List<GameTestSequence> sequences = new ArrayList<>();
    private final List<Runnable> successConditions = new ArrayList<>();
    private long tickCount;
    private boolean started;
    private boolean done;
    private Throwable error;

    public GameTestInfo(TestFunction testFunction, ServerLevel level, BlockPos origin, Vec3i size) {
        this.testFunction = testFunction;
        this.level = level;
        this.origin = origin;
        this.size = size;
    }

    public GameTestInfo(TestFunction testFunction, ServerLevel level, BlockPos origin) { this(testFunction, level, origin, new Vec3i(16, 16, 16)); }

    public ServerLevel getLevel() { return level; }
    public BlockPos getStructureBlockPos() { return origin; }
    public Vec3i getStructureSize() { return size; }
    public long getTick() { return tickCount; }
    public boolean isDone() { return done; }

    public AABB getStructureBounds() {
        return new AABB(origin.getX(), origin.getY(), origin.getZ(), origin.getX() + size.getX(), origin.getY() + size.getY(), origin.getZ() + size.getZ());
    }

    /** Runs the test body (after its setup ticks) and then its scheduled work, once per call. */
    public void tick() {
        if (done) return;
        if (!started) {
            if (tickCount++ < testFunction.setupTicks()) return;
            started = true;
            tickCount = 0;
            guard(() -> testFunction.run(new GameTestHelper(this)));
            return;
        }
        tickCount++;
        List<Runnable> due = new ArrayList<>();
        for (Iterator<Map.Entry<Long, List<Runnable>>> it = scheduled.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Long, List<Runnable>> entry = it.next();
            if (entry.getKey() > tickCount) break;
            due.addAll(entry.getValue());
            it.remove();
        }
        for (Runnable runnable : due) if (!done) guard(runnable);
        for (Runnable runnable : new ArrayList<>(everyTick)) if (!done) guard(runnable);
        for (GameTestSequence sequence : new ArrayList<>(sequences)) if (!done) guard(sequence::tick);
        for (Runnable condition : new ArrayList<>(successConditions)) {
            if (done) break;
            try {
                condition.run();
                succeed();
            } catch (GameTestAssertException notYet) {
                // checked again next tick
            } catch (Throwable t) {
                fail(t);
            }
        }
        if (!done && tickCount >= testFunction.maxTicks()) {
            fail(new GameTestAssertException(successConditions.isEmpty() ? "Didn't succeed or fail within " + testFunction.maxTicks() + " ticks"
                    : "Condition not met within " + testFunction.maxTicks() + " ticks"));
        }
    }

    private void guard(Runnable runnable) {
        try {
            runnable.run();
        } catch (Throwable t) {
            fail(t);
        }
    }

    void schedule(long delay, Runnable runnable) { scheduled.computeIfAbsent(tickCount + Math.max(0, delay), k -> new ArrayList<>()).add(runnable); }
    void everyTick(Runnable runnable) { everyTick.add(runnable); }
    void succeedWhen(Runnable condition) { successConditions.add(condition); }

    GameTestSequence createSequence() {
        GameTestSequence sequence = new GameTestSequence(this);
        sequences.add(sequence);
        return sequence;
    }

    public void succeed() {
        if (!done) done = true;
    }

    /**
     * This stub only records the error and ends the test. The game also passes the failure on to
     * its test listeners, which report it.
     */
    public void fail(Throwable error) {
        if (done) return;
        this.error = error;
        this.done = true;
    }
}
