// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

/** Steps run one after another across ticks: wait-until conditions, actions, idles, success. */
public class GameTestSequence {
    private interface Step {
        /** True when the step is complete this tick. */
        boolean tick(int ticksInStep);
    }

    private final GameTestInfo parent;
    private final List<Step> steps = new ArrayList<>();
    private int index;
    private int ticksInStep;

    GameTestSequence(GameTestInfo parent) { this.parent = parent; }

    public GameTestSequence thenExecute(Runnable action) { steps.add(t -> { action.run(); return true; }); return this; }

    public GameTestSequence thenWaitUntil(Runnable condition) {
        steps.add(t -> {
            try {
                condition.run();
                return true;
            } catch (GameTestAssertException notYet) {
                return false;
            }
        });
        return this;
    }

    public GameTestSequence thenWaitUntil(long ticks, Runnable condition) {
        steps.add(t -> {
            if (t < ticks) return false;
            try {
                condition.run();
                return true;
            } catch (GameTestAssertException notYet) {
                return false;
            }
        });
        return this;
    }

    public void thenSucceed() { steps.add(t -> { parent.succeed(); return true; }); }

    void tick() {
        while (index < steps.size()) {
            if (!steps.get(index).tick(ticksInStep++)) return;
            index++;
            ticksInStep = 0;
        }
    }
}
