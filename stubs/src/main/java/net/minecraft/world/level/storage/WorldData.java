// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level.storage;

import java.util.function.Supplier;
import net.minecraft.server.level.ServerLevel;

/** The world's saved data; here its overworld data reads and writes the overworld level itself. */
public interface WorldData {
    ServerLevelData overworldData();
    default String getLevelName() { return overworldData().getLevelName(); }

    /** A WorldData whose overworld data is the given level's own time and weather. */
    static WorldData forLevel(Supplier<ServerLevel> overworld) {
        ServerLevelData data = new ServerLevelData() {
            @Override public long getGameTime() { return overworld.get().getGameTime(); }
            @Override public long getDayTime() { return overworld.get().getDayTime(); }
            @Override public void setGameTime(long time) { overworld.get().setGameTime(time); }
            @Override public void setDayTime(long time) { overworld.get().setDayTime(time); }
            @Override public boolean isRaining() { return overworld.get().isRaining(); }
            @Override public void setRaining(boolean raining) { overworld.get().setRainLevel(raining ? 1.0F : 0.0F); }
            @Override public boolean isThundering() { return overworld.get().isThundering(); }
            @Override public void setThundering(boolean thundering) { overworld.get().setThunderLevel(thundering ? 1.0F : 0.0F); }
            @Override public String getLevelName() { return "world"; }
        };
        return () -> data;
    }
}
