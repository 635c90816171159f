// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

/** A biome: plainly its temperature and downfall. */
public final class Biome {
    public static final Holder<Biome> PLAINS_HOLDER = Biomes.holder(Biomes.PLAINS);
    private final float temperature;
    private final float downfall;
    private final boolean hasPrecipitation;

    public Biome(float temperature, float downfall, boolean hasPrecipitation) {
        this.temperature = temperature; this.downfall = downfall; this.hasPrecipitation = hasPrecipitation;
    }
    public float getBaseTemperature() { return temperature; }
    public float getTemperature(BlockPos pos) { return pos.getY() > 80 ? temperature - (pos.getY() - 80) * 0.00125F : temperature; }
    /**
     * The same water and sky colours for every biome here, where Minecraft reads each biome's own
     * effects.
     */
    public int getWaterColor() { return 4159204; }
    public int getSkyColor() { return 7907327; }
    public boolean hasPrecipitation() { return hasPrecipitation; }
    public boolean coldEnoughToSnow(BlockPos pos) { return getTemperature(pos) < 0.15F; }
    public Precipitation getPrecipitationAt(BlockPos pos) {
        if (!hasPrecipitation) return Precipitation.NONE;
        return coldEnoughToSnow(pos) ? Precipitation.SNOW : Precipitation.RAIN;
    }
    public enum Precipitation { NONE, RAIN, SNOW }
}
