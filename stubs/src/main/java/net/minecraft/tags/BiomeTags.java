// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;

/** Vanilla BIOME tags; their content comes from the registry's tag sets. */
public final class BiomeTags {
    /**
     * Only a few of the game's biome tags are declared here; the game's class defines many more,
     * so any other one has to be built with the public create.
     */
    public static final TagKey<net.minecraft.world.level.biome.Biome> IS_OCEAN = create("is_ocean");
    public static final TagKey<net.minecraft.world.level.biome.Biome> IS_RIVER = create("is_river");
    public static final TagKey<net.minecraft.world.level.biome.Biome> IS_MOUNTAIN = create("is_mountain");
    public static final TagKey<net.minecraft.world.level.biome.Biome> IS_JUNGLE = create("is_jungle");
    public static final TagKey<net.minecraft.world.level.biome.Biome> IS_FOREST = create("is_forest");
    public static final TagKey<net.minecraft.world.level.biome.Biome> IS_BEACH = create("is_beach");
    public static final TagKey<net.minecraft.world.level.biome.Biome> IS_DEEP_OCEAN = create("is_deep_ocean");
    public static final TagKey<net.minecraft.world.level.biome.Biome> IS_HILL = create("is_hill");
    public static final TagKey<net.minecraft.world.level.biome.Biome> IS_TAIGA = create("is_taiga");
    public static final TagKey<net.minecraft.world.level.biome.Biome> IS_BADLANDS = create("is_badlands");
    public static final TagKey<net.minecraft.world.level.biome.Biome> IS_SAVANNA = create("is_savanna");
    public static final TagKey<net.minecraft.world.level.biome.Biome> IS_NETHER = create("is_nether");
    public static final TagKey<net.minecraft.world.level.biome.Biome> IS_END = create("is_end");
    public static final TagKey<net.minecraft.world.level.biome.Biome> IS_OVERWORLD = create("is_overworld");

    private BiomeTags() {}
    private static TagKey<net.minecraft.world.level.biome.Biome> create(String name) { return TagKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(name)); }
    public static TagKey<net.minecraft.world.level.biome.Biome> create(ResourceLocation name) { return TagKey.create(Registries.BIOME, name); }
}
