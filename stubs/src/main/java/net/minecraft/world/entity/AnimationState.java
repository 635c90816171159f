// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity;

/** A client animation clock: started at a tick, or stopped. */
public class AnimationState {
    private long lastTime = Long.MAX_VALUE;
    private long accumulatedTime;

    public void start(int tickCount) {
        this.lastTime = (long) tickCount * 1000L / 20L;
        this.accumulatedTime = 0L;
    }

    public void startIfStopped(int tickCount) {
        if (!this.isStarted()) this.start(tickCount);
    }

    public void stop() {
        this.lastTime = Long.MAX_VALUE;
    }

    public boolean isStarted() {
        return this.lastTime != Long.MAX_VALUE;
    }

    /** Advances the accumulated time to ageInTicks (scaled by speed) while started. */
    public void updateTime(float ageInTicks, float speed) {
        if (!this.isStarted()) return;
        long now = (long) (ageInTicks * 1000.0F / 20.0F);
        this.accumulatedTime += (long) ((now - this.lastTime) * speed);
        this.lastTime = now;
    }

    public void ifStarted(java.util.function.Consumer<AnimationState> action) {
        if (this.isStarted()) action.accept(this);
    }

    public long getAccumulatedTime() {
        return this.accumulatedTime;
    }
}
