// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client;

/** The partial tick between two game ticks. */
public interface DeltaTracker {
    DeltaTracker ZERO = new DefaultValue(0.0F);
    DeltaTracker ONE = new DefaultValue(1.0F);

    float getGameTimeDeltaTicks();
    float getGameTimeDeltaPartialTick(boolean runsNormally);
    float getRealtimeDeltaTicks();

    record DefaultValue(float value) implements DeltaTracker {
        @Override public float getGameTimeDeltaTicks() { return value; }
        @Override public float getGameTimeDeltaPartialTick(boolean runsNormally) { return value; }
        @Override public float getRealtimeDeltaTicks() { return value; }
    }

    /** The client's timer: the launcher sets the partial tick before each frame. */
    class Timer implements DeltaTracker {
        private float partialTick;
        private float deltaTicks = 1.0F;
        private boolean paused;

        public void setPartialTick(float partialTick) { this.partialTick = partialTick; }
        public void updatePauseState(boolean paused) { this.paused = paused; }
        @Override public float getGameTimeDeltaTicks() { return deltaTicks; }
        @Override public float getGameTimeDeltaPartialTick(boolean runsNormally) { return !runsNormally && paused ? 1.0F : partialTick; }
        @Override public float getRealtimeDeltaTicks() { return deltaTicks; }
    }
}
