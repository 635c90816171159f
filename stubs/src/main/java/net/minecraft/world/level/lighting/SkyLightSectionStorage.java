// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level.lighting;

import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.LightChunkGetter;

public class SkyLightSectionStorage extends LayerLightSectionStorage<SkyLightSectionStorage.SkyDataLayerStorageMap> {
    protected SkyLightSectionStorage(LightChunkGetter chunkSource) { super(LightLayer.SKY, chunkSource); }
    @Override protected int getStoredLevel(long blockPos) { return super.getStoredLevel(blockPos); }
    public static final class SkyDataLayerStorageMap {}
}
