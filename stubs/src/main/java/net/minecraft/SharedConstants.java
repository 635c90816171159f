// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft;

public final class SharedConstants {
    public static final int TICKS_PER_SECOND = 20;
    public static final int TICKS_PER_MINUTE = 1200;
    public static final int TICKS_PER_GAME_DAY = 24000;
    public static final int WORLD_RESOLUTION = 16;
    public static final boolean IS_RUNNING_IN_IDE = false;

    private SharedConstants() {
    }
}
