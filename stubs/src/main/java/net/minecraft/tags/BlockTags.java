// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;

/** Vanilla BLOCK tags; their content comes from the registry's tag sets. */
public final class BlockTags {
    /**
     * Only a subset of the game's block tags is declared here; any other block tag has to be built
     * with the public create.
     */
    public static final TagKey<net.minecraft.world.level.block.Block> LEAVES = create("leaves");
    public static final TagKey<net.minecraft.world.level.block.Block> LOGS = create("logs");
    public static final TagKey<net.minecraft.world.level.block.Block> FIRE = create("fire");
    public static final TagKey<net.minecraft.world.level.block.Block> CROPS = create("crops");
    public static final TagKey<net.minecraft.world.level.block.Block> SAPLINGS = create("saplings");
    public static final TagKey<net.minecraft.world.level.block.Block> FLOWERS = create("flowers");
    public static final TagKey<net.minecraft.world.level.block.Block> CAMPFIRES = create("campfires");
    public static final TagKey<net.minecraft.world.level.block.Block> SOUL_FIRE_BASE_BLOCKS = create("soul_fire_base_blocks");
    public static final TagKey<net.minecraft.world.level.block.Block> DIRT = create("dirt");
    public static final TagKey<net.minecraft.world.level.block.Block> WOOL_CARPETS = create("wool_carpets");
    public static final TagKey<net.minecraft.world.level.block.Block> WOOL = create("wool");
    public static final TagKey<net.minecraft.world.level.block.Block> WITHER_SUMMON_BASE_BLOCKS = create("wither_summon_base_blocks");
    public static final TagKey<net.minecraft.world.level.block.Block> WITHER_IMMUNE = create("wither_immune");
    public static final TagKey<net.minecraft.world.level.block.Block> STONE_BRICKS = create("stone_bricks");
    public static final TagKey<net.minecraft.world.level.block.Block> SAND = create("sand");
    public static final TagKey<net.minecraft.world.level.block.Block> PLANKS = create("planks");
    public static final TagKey<net.minecraft.world.level.block.Block> NYLIUM = create("nylium");
    public static final TagKey<net.minecraft.world.level.block.Block> MINEABLE_WITH_PICKAXE = create("mineable/pickaxe");
    public static final TagKey<net.minecraft.world.level.block.Block> MINEABLE_WITH_AXE = create("mineable/axe");
    public static final TagKey<net.minecraft.world.level.block.Block> MINEABLE_WITH_SHOVEL = create("mineable/shovel");
    public static final TagKey<net.minecraft.world.level.block.Block> MINEABLE_WITH_HOE = create("mineable/hoe");
    public static final TagKey<net.minecraft.world.level.block.Block> ICE = create("ice");
    public static final TagKey<net.minecraft.world.level.block.Block> FEATURES_CANNOT_REPLACE = create("features_cannot_replace");
    public static final TagKey<net.minecraft.world.level.block.Block> DRAGON_IMMUNE = create("dragon_immune");
    public static final TagKey<net.minecraft.world.level.block.Block> CORALS = create("corals");
    public static final TagKey<net.minecraft.world.level.block.Block> CLIMBABLE = create("climbable");
    public static final TagKey<net.minecraft.world.level.block.Block> CANDLES = create("candles");
    public static final TagKey<net.minecraft.world.level.block.Block> BASE_STONE_OVERWORLD = create("base_stone_overworld");
    public static final TagKey<net.minecraft.world.level.block.Block> BASE_STONE_NETHER = create("base_stone_nether");
    public static final TagKey<net.minecraft.world.level.block.Block> BANNERS = create("banners");
    public static final TagKey<net.minecraft.world.level.block.Block> LOGS_THAT_BURN = create("logs_that_burn");
    public static final TagKey<net.minecraft.world.level.block.Block> SMALL_FLOWERS = create("small_flowers");
    public static final TagKey<net.minecraft.world.level.block.Block> TALL_FLOWERS = create("tall_flowers");
    public static final TagKey<net.minecraft.world.level.block.Block> REPLACEABLE = create("replaceable");
    public static final TagKey<net.minecraft.world.level.block.Block> REPLACEABLE_BY_TREES = create("replaceable_by_trees");
    public static final TagKey<net.minecraft.world.level.block.Block> DOORS = create("doors");
    public static final TagKey<net.minecraft.world.level.block.Block> TRAPDOORS = create("trapdoors");
    public static final TagKey<net.minecraft.world.level.block.Block> BEDS = create("beds");
    public static final TagKey<net.minecraft.world.level.block.Block> SLABS = create("slabs");
    public static final TagKey<net.minecraft.world.level.block.Block> STAIRS = create("stairs");
    public static final TagKey<net.minecraft.world.level.block.Block> WALLS = create("walls");
    public static final TagKey<net.minecraft.world.level.block.Block> FENCES = create("fences");
    public static final TagKey<net.minecraft.world.level.block.Block> FENCE_GATES = create("fence_gates");
    public static final TagKey<net.minecraft.world.level.block.Block> BUTTONS = create("buttons");
    public static final TagKey<net.minecraft.world.level.block.Block> PRESSURE_PLATES = create("pressure_plates");
    public static final TagKey<net.minecraft.world.level.block.Block> SIGNS = create("signs");
    public static final TagKey<net.minecraft.world.level.block.Block> INCORRECT_FOR_WOODEN_TOOL = create("incorrect_for_wooden_tool");
    public static final TagKey<net.minecraft.world.level.block.Block> INCORRECT_FOR_STONE_TOOL = create("incorrect_for_stone_tool");
    public static final TagKey<net.minecraft.world.level.block.Block> INCORRECT_FOR_IRON_TOOL = create("incorrect_for_iron_tool");
    public static final TagKey<net.minecraft.world.level.block.Block> INCORRECT_FOR_DIAMOND_TOOL = create("incorrect_for_diamond_tool");
    public static final TagKey<net.minecraft.world.level.block.Block> INCORRECT_FOR_GOLD_TOOL = create("incorrect_for_gold_tool");
    public static final TagKey<net.minecraft.world.level.block.Block> INCORRECT_FOR_NETHERITE_TOOL = create("incorrect_for_netherite_tool");

    private BlockTags() {}
    private static TagKey<net.minecraft.world.level.block.Block> create(String name) { return TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(name)); }
    public static TagKey<net.minecraft.world.level.block.Block> create(ResourceLocation name) { return TagKey.create(Registries.BLOCK, name); }
}
