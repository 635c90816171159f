// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level.storage;

/** The saved facts of a server level (time, spawn, weather). */
public interface ServerLevelData {
    long getGameTime();
    long getDayTime();
    void setGameTime(long time);
    void setDayTime(long time);
    boolean isRaining();
    void setRaining(boolean raining);
    boolean isThundering();
    void setThundering(boolean thundering);
    String getLevelName();
}
