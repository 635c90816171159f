// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** A level's chunks (the level keeps the blocks) and its light engine. */
public class ChunkSource implements LightChunkGetter {
    private final Level level;
    private final LevelLightEngine lightEngine = new LevelLightEngine();
    public ChunkSource(Level level) { this.level = level; }
    public LevelChunk getChunkNow(int x, int z) { return level.getChunk(x, z); }
    public LevelChunk getChunk(int x, int z, boolean load) { return level.getChunk(x, z); }
    public boolean hasChunk(int x, int z) { return level.hasChunk(x, z); }
    @Override public Object getChunkForLighting(int x, int z) { return level.getChunk(x, z); }
    @Override public BlockGetter getLevel() { return level; }
    public LevelLightEngine getLightEngine() { return lightEngine; }
}
