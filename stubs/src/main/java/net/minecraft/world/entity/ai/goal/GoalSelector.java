// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Goals by priority, ticked plainly: running goals that can no longer continue stop; then goals
 * that can be used start, unless a running goal with an equal or better priority holds one of
 * their flags; then running goals tick.
 */
public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
    private final EnumSet<Goal.Flag> disabledFlags = EnumSet.noneOf(Goal.Flag.class);

    public void addGoal(int priority, Goal goal) {
        this.availableGoals.add(new WrappedGoal(priority, goal));
    }

    public void removeAllGoals(Predicate<Goal> filter) {
        this.availableGoals.removeIf(wrapped -> {
            if (!filter.test(wrapped.getGoal())) return false;
            wrapped.stop();
            return true;
        });
    }

    public Set<WrappedGoal> getAvailableGoals() { return this.availableGoals; }

    public void tick() {
        List<WrappedGoal> goals = List.copyOf(this.availableGoals);
        goals = goals.stream().sorted(java.util.Comparator.comparingInt(WrappedGoal::getPriority)).toList();
        for (WrappedGoal wrapped : goals) {
            if (wrapped.isRunning() && (!wrapped.canContinueToUse() || this.disabled(wrapped))) wrapped.stop();
        }
        for (WrappedGoal wrapped : goals) {
            if (wrapped.isRunning() || this.disabled(wrapped)) continue;
            if (this.blocked(goals, wrapped)) continue;
            if (!wrapped.canUse()) continue;
            for (WrappedGoal other : goals) {
                if (other != wrapped && other.isRunning() && other.getPriority() > wrapped.getPriority()
                        && other.isInterruptable() && overlaps(other, wrapped)) other.stop();
            }
            wrapped.start();
        }
        for (WrappedGoal wrapped : goals) {
            if (wrapped.isRunning()) wrapped.tick();
        }
    }

    private boolean disabled(WrappedGoal goal) {
        for (Goal.Flag flag : goal.getFlags()) if (this.disabledFlags.contains(flag)) return true;
        return false;
    }

    private boolean blocked(List<WrappedGoal> goals, WrappedGoal goal) {
        for (WrappedGoal other : goals) {
            if (other == goal || !other.isRunning() || !overlaps(other, goal)) continue;
            if (other.getPriority() <= goal.getPriority() || !other.isInterruptable()) return true;
        }
        return false;
    }

    private static boolean overlaps(WrappedGoal a, WrappedGoal b) {
        for (Goal.Flag flag : a.getFlags()) if (b.getFlags().contains(flag)) return true;
        return false;
    }
}
