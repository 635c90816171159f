// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.LightChunkGetter;

/** Stored light levels by block position (every section stores light here). */
public abstract class LayerLightSectionStorage<M> {
    protected final LightLayer layer;
    protected final LightChunkGetter chunkSource;
    private final Long2IntOpenHashMap levels = new Long2IntOpenHashMap();

    protected LayerLightSectionStorage(LightLayer layer, LightChunkGetter chunkSource) { this.layer = layer; this.chunkSource = chunkSource; }

    protected boolean storingLightForSection(long sectionPos) { return true; }
    protected boolean lightOnInSection(long sectionPos) { return true; }
    protected int getStoredLevel(long blockPos) { synchronized (levels) { return levels.getOrDefault(blockPos, 0); } }
    protected void setStoredLevel(long blockPos, int level) { synchronized (levels) { if (level == 0) levels.remove(blockPos); else levels.put(blockPos, level); } }
}
