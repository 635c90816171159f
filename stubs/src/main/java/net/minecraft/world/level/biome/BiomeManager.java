// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level.biome;

import com.google.common.hash.Hashing;

public class BiomeManager {
    private final long biomeZoomSeed;
    public BiomeManager() { this(0L); }
    public BiomeManager(long biomeZoomSeed) { this.biomeZoomSeed = biomeZoomSeed; }
    public static long obfuscateSeed(long seed) { return Hashing.sha256().hashLong(seed).asLong(); }
}
