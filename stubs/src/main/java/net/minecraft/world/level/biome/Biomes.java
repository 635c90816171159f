// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level.biome;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;

/** The biome keys the mod names; each has a plain Biome in the biome registry. */
public final class Biomes {
    private static final MappedRegistry<Biome> REGISTRY = MappedRegistry.getOrCreate(Registries.BIOME);

    public static final ResourceKey<Biome> THE_VOID = register("the_void", 0.5F, 0.5F, false);
    public static final ResourceKey<Biome> PLAINS = register("plains", 0.8F, 0.4F, true);
    public static final ResourceKey<Biome> FOREST = register("forest", 0.7F, 0.8F, true);
    public static final ResourceKey<Biome> DESERT = register("desert", 2.0F, 0.0F, false);
    public static final ResourceKey<Biome> JUNGLE = register("jungle", 0.95F, 0.9F, true);
    public static final ResourceKey<Biome> TAIGA = register("taiga", 0.25F, 0.8F, true);
    public static final ResourceKey<Biome> SWAMP = register("swamp", 0.8F, 0.9F, true);
    public static final ResourceKey<Biome> OCEAN = register("ocean", 0.5F, 0.5F, true);
    public static final ResourceKey<Biome> DEEP_OCEAN = register("deep_ocean", 0.5F, 0.5F, true);
    public static final ResourceKey<Biome> RIVER = register("river", 0.5F, 0.5F, true);
    public static final ResourceKey<Biome> BEACH = register("beach", 0.8F, 0.4F, true);
    public static final ResourceKey<Biome> SNOWY_PLAINS = register("snowy_plains", 0.0F, 0.5F, true);
    public static final ResourceKey<Biome> JAGGED_PEAKS = register("jagged_peaks", -0.7F, 0.9F, true);
    public static final ResourceKey<Biome> MUSHROOM_FIELDS = register("mushroom_fields", 0.9F, 1.0F, true);
    public static final ResourceKey<Biome> LUSH_CAVES = register("lush_caves", 0.5F, 0.5F, true);
    public static final ResourceKey<Biome> DRIPSTONE_CAVES = register("dripstone_caves", 0.8F, 0.4F, true);
    public static final ResourceKey<Biome> DEEP_DARK = register("deep_dark", 0.8F, 0.4F, true);
    public static final ResourceKey<Biome> NETHER_WASTES = register("nether_wastes", 2.0F, 0.0F, false);
    public static final ResourceKey<Biome> SOUL_SAND_VALLEY = register("soul_sand_valley", 2.0F, 0.0F, false);
    public static final ResourceKey<Biome> CRIMSON_FOREST = register("crimson_forest", 2.0F, 0.0F, false);
    public static final ResourceKey<Biome> WARPED_FOREST = register("warped_forest", 2.0F, 0.0F, false);
    public static final ResourceKey<Biome> BASALT_DELTAS = register("basalt_deltas", 2.0F, 0.0F, false);
    public static final ResourceKey<Biome> THE_END = register("the_end", 0.5F, 0.5F, false);

    static {
        // Only these eight tags get values, and each holds only biomes registered here; every
        // other biome tag stays empty, unlike Minecraft, whose tags come from data and hold many
        // more biomes.
        tag(BiomeTags.IS_OCEAN, OCEAN, DEEP_OCEAN);
        tag(BiomeTags.IS_DEEP_OCEAN, DEEP_OCEAN);
        tag(BiomeTags.IS_RIVER, RIVER);
        tag(BiomeTags.IS_BEACH, BEACH);
        tag(BiomeTags.IS_FOREST, FOREST);
        tag(BiomeTags.IS_JUNGLE, JUNGLE);
        tag(BiomeTags.IS_TAIGA, TAIGA);
        tag(BiomeTags.IS_MOUNTAIN, JAGGED_PEAKS);
    }

    private Biomes() {}

    private static ResourceKey<Biome> register(String name, float temperature, float downfall, boolean precipitation) {
        ResourceKey<Biome> key = ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(name));
        Registry.register(REGISTRY, key, new Biome(temperature, downfall, precipitation));
        return key;
    }
    @SafeVarargs
    private static void tag(TagKey<Biome> tag, ResourceKey<Biome>... keys) {
        List<Biome> values = new java.util.ArrayList<>(REGISTRY.getTagValues(tag));
        for (ResourceKey<Biome> k : keys) values.add(REGISTRY.get(k));
        REGISTRY.bindTag(tag, values);
    }
    /** The registry holder of a biome key. */
    public static Holder<Biome> holder(ResourceKey<Biome> key) { return REGISTRY.getHolderOrThrow(key); }
}
