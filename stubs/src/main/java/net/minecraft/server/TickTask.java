// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.server;

/** A task queued on the server with the tick it was queued at. */
public class TickTask implements Runnable {
    private final int tick;
    private final Runnable runnable;

    public TickTask(int tick, Runnable runnable) {
        this.tick = tick;
        this.runnable = runnable;
    }

    public int getTick() { return tick; }

    @Override public void run() { runnable.run(); }
}
