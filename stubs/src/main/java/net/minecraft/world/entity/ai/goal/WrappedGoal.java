// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.ai.goal;

/** A goal with its priority and whether it is running. */
public class WrappedGoal extends Goal {
    /**
     * This stub has no equals or hashCode, so two wrappers of the same goal are distinct in a set,
     * while Minecraft's WrappedGoal compares by the wrapped goal.
     */
    private final Goal goal;
    private final int priority;
    private boolean running;

    public WrappedGoal(int priority, Goal goal) {
        this.priority = priority;
        this.goal = goal;
    }

    @Override public boolean canUse() { return this.goal.canUse(); }
    @Override public boolean canContinueToUse() { return this.goal.canContinueToUse(); }
    @Override public boolean isInterruptable() { return this.goal.isInterruptable(); }

    @Override
    public void start() {
        if (!this.running) {
            this.running = true;
            this.goal.start();
        }
    }

    @Override
    public void stop() {
        if (this.running) {
            this.running = false;
            this.goal.stop();
        }
    }

    @Override public boolean requiresUpdateEveryTick() { return this.goal.requiresUpdateEveryTick(); }
    @Override public void tick() { this.goal.tick(); }

    @Override
    public java.util.EnumSet<Flag> getFlags() { return this.goal.getFlags(); }

    public boolean isRunning() { return this.running; }
    public int getPriority() { return this.priority; }
    public Goal getGoal() { return this.goal; }
}
