// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.tags;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Internal helper of the stand-in: the content of the vanilla tags the mod reads, as the game's own data pack
 * gives it, matched by id over whatever the registries hold. A tag the launcher already filled from data files
 * is left alone.
 */
public final class VanillaTagDefaults {
    private VanillaTagDefaults() {}

    private static Predicate<String> ids(String... names) { Set<String> s = Set.of(names); return s::contains; }
    private static Predicate<String> suffix(String... ends) { return id -> { for (String e : ends) if (id.endsWith(e)) return true; return false; }; }

    private static final Predicate<String> SMALL_FLOWERS = ids("dandelion", "poppy", "blue_orchid", "allium", "azure_bluet", "red_tulip", "orange_tulip",
        "white_tulip", "pink_tulip", "oxeye_daisy", "cornflower", "lily_of_the_valley", "wither_rose", "torchflower");
    private static final Predicate<String> TALL_FLOWERS = ids("sunflower", "lilac", "rose_bush", "peony", "pitcher_plant");
    private static final Predicate<String> UNDEAD = ids("zombie", "husk", "drowned", "zombie_villager", "zombified_piglin", "skeleton", "stray",
        "wither_skeleton", "bogged", "phantom", "wither", "zoglin", "skeleton_horse", "zombie_horse");

    public static void bindAll() {
        bind(BuiltInRegistries.FLUID, FluidTags.WATER, ids("water", "flowing_water"));
        bind(BuiltInRegistries.FLUID, FluidTags.LAVA, ids("lava", "flowing_lava"));

        var b = BuiltInRegistries.BLOCK;
        bind(b, BlockTags.LEAVES, suffix("_leaves"));
        bind(b, BlockTags.LOGS, suffix("_log", "_wood", "_stem", "_hyphae").and(id -> !id.endsWith("mushroom_stem") && !id.equals("melon_stem") && !id.equals("pumpkin_stem")));
        bind(b, BlockTags.LOGS_THAT_BURN, suffix("_log", "_wood").and(id -> !id.startsWith("crimson") && !id.startsWith("warped")));
        bind(b, BlockTags.PLANKS, suffix("_planks"));
        bind(b, BlockTags.SAPLINGS, suffix("_sapling").or(ids("azalea", "flowering_azalea", "mangrove_propagule")));
        bind(b, BlockTags.SMALL_FLOWERS, SMALL_FLOWERS);
        bind(b, BlockTags.TALL_FLOWERS, TALL_FLOWERS);
        bind(b, BlockTags.FLOWERS, SMALL_FLOWERS.or(TALL_FLOWERS).or(ids("flowering_azalea_leaves", "flowering_azalea", "mangrove_propagule", "cherry_leaves", "pink_petals", "chorus_flower", "spore_blossom")));
        bind(b, BlockTags.CROPS, ids("wheat", "carrots", "potatoes", "beetroots", "melon_stem", "pumpkin_stem", "torchflower_crop", "pitcher_crop"));
        bind(b, BlockTags.FIRE, ids("fire", "soul_fire"));
        bind(b, BlockTags.CAMPFIRES, ids("campfire", "soul_campfire"));
        bind(b, BlockTags.SOUL_FIRE_BASE_BLOCKS, ids("soul_sand", "soul_soil"));
        bind(b, BlockTags.DIRT, ids("dirt", "grass_block", "podzol", "coarse_dirt", "mycelium", "rooted_dirt", "moss_block", "mud", "muddy_mangrove_roots"));
        bind(b, BlockTags.SAND, ids("sand", "red_sand", "suspicious_sand"));
        bind(b, BlockTags.WOOL, suffix("_wool"));
        bind(b, BlockTags.WOOL_CARPETS, suffix("_carpet").and(id -> !id.equals("moss_carpet")));
        bind(b, BlockTags.STONE_BRICKS, ids("stone_bricks", "mossy_stone_bricks", "cracked_stone_bricks", "chiseled_stone_bricks"));
        bind(b, BlockTags.NYLIUM, ids("crimson_nylium", "warped_nylium"));
        bind(b, BlockTags.ICE, ids("ice", "packed_ice", "blue_ice", "frosted_ice"));
        bind(b, BlockTags.CORALS, suffix("_coral", "_coral_fan").and(id -> !id.startsWith("dead_")));
        bind(b, BlockTags.CANDLES, suffix("candle").and(id -> !id.endsWith("_cake")));
        bind(b, BlockTags.BANNERS, suffix("_banner"));
        bind(b, BlockTags.BEDS, suffix("_bed"));
        bind(b, BlockTags.DOORS, suffix("_door"));
        bind(b, BlockTags.TRAPDOORS, suffix("_trapdoor"));
        bind(b, BlockTags.SLABS, suffix("_slab"));
        bind(b, BlockTags.STAIRS, suffix("_stairs"));
        bind(b, BlockTags.WALLS, suffix("_wall"));
        bind(b, BlockTags.FENCES, suffix("_fence"));
        bind(b, BlockTags.FENCE_GATES, suffix("_fence_gate"));
        bind(b, BlockTags.BUTTONS, suffix("_button"));
        bind(b, BlockTags.PRESSURE_PLATES, suffix("_pressure_plate"));
        bind(b, BlockTags.SIGNS, suffix("_sign").and(id -> !id.contains("hanging")));
        bind(b, BlockTags.CLIMBABLE, ids("ladder", "vine", "scaffolding", "weeping_vines", "weeping_vines_plant", "twisting_vines", "twisting_vines_plant", "cave_vines", "cave_vines_plant"));
        bind(b, BlockTags.BASE_STONE_OVERWORLD, ids("stone", "granite", "diorite", "andesite", "tuff", "deepslate"));
        bind(b, BlockTags.BASE_STONE_NETHER, ids("netherrack", "basalt", "blackstone"));
        bind(b, BlockTags.WITHER_SUMMON_BASE_BLOCKS, ids("soul_sand", "soul_soil"));
        Predicate<String> unbreakable = ids("bedrock", "barrier", "end_portal", "end_portal_frame", "end_gateway", "command_block", "repeating_command_block",
            "chain_command_block", "structure_block", "jigsaw", "moving_piston", "light", "reinforced_deepslate");
        bind(b, BlockTags.WITHER_IMMUNE, unbreakable);
        bind(b, BlockTags.DRAGON_IMMUNE, unbreakable.or(ids("obsidian", "crying_obsidian", "respawn_anchor", "iron_bars", "end_stone")));
        bind(b, BlockTags.FEATURES_CANNOT_REPLACE, ids("bedrock", "spawner", "chest", "end_portal_frame", "reinforced_deepslate", "trial_spawner", "vault"));
        bind(b, BlockTags.REPLACEABLE, ids("air", "cave_air", "void_air", "water", "lava", "short_grass", "fern", "dead_bush", "seagrass", "tall_seagrass",
            "fire", "soul_fire", "snow", "vine", "glow_lichen", "light", "tall_grass", "large_fern", "structure_void", "hanging_roots", "crimson_roots", "warped_roots", "nether_sprouts"));
        // Suffix matching also puts iron_door, iron_trapdoor and nether_brick_fence in this tag,
        // though the game's data lists them under mineable/pickaxe and not here.
        bind(b, BlockTags.MINEABLE_WITH_AXE, suffix("_log", "_wood", "_planks", "_stem", "_hyphae", "_door", "_trapdoor", "_fence", "_fence_gate", "_sign").or(ids("chest", "crafting_table", "bookshelf", "barrel", "campfire", "soul_campfire", "ladder", "bamboo", "cocoa", "pumpkin", "melon")));
        bind(b, BlockTags.MINEABLE_WITH_SHOVEL, ids("dirt", "grass_block", "podzol", "coarse_dirt", "mycelium", "rooted_dirt", "mud", "sand", "red_sand", "gravel",
            "clay", "farmland", "dirt_path", "snow", "snow_block", "soul_sand", "soul_soil", "suspicious_sand", "suspicious_gravel"));
        bind(b, BlockTags.MINEABLE_WITH_PICKAXE, suffix("_ore", "stone", "_bricks", "cobblestone", "deepslate", "_terracotta", "_concrete", "obsidian", "andesite", "diorite", "granite", "basalt")
            .or(ids("netherrack", "end_stone", "magma_block", "prismarine", "dark_prismarine", "respawn_anchor", "iron_block", "gold_block", "diamond_block", "lantern", "soul_lantern",
                "furnace", "anvil", "beacon", "ice", "packed_ice", "blue_ice", "spawner", "tuff", "calcite", "amethyst_block")));
        bind(b, BlockTags.MINEABLE_WITH_HOE, suffix("_leaves").or(ids("hay_block", "sponge", "wet_sponge", "sculk", "moss_block", "nether_wart_block", "warped_wart_block", "shroomlight", "target")));
        // These tier lists are shorter than the game's: copper_block and raw_copper_block, for
        // example, need a stone tool in the game but are not listed, so none of the incorrect-for
        // tags below holds them.
        Predicate<String> needsStone = ids("iron_ore", "deepslate_iron_ore", "iron_block", "raw_iron_block", "copper_ore", "deepslate_copper_ore", "lapis_ore", "deepslate_lapis_ore", "lapis_block");
        Predicate<String> needsIron = ids("diamond_ore", "deepslate_diamond_ore", "diamond_block", "gold_ore", "deepslate_gold_ore", "gold_block", "emerald_ore", "deepslate_emerald_ore", "emerald_block", "redstone_ore", "deepslate_redstone_ore");
        Predicate<String> needsDiamond = ids("obsidian", "crying_obsidian", "netherite_block", "respawn_anchor", "ancient_debris");
        bind(b, BlockTags.INCORRECT_FOR_WOODEN_TOOL, needsStone.or(needsIron).or(needsDiamond));
        bind(b, BlockTags.INCORRECT_FOR_GOLD_TOOL, needsStone.or(needsIron).or(needsDiamond));
        bind(b, BlockTags.INCORRECT_FOR_STONE_TOOL, needsIron.or(needsDiamond));
        bind(b, BlockTags.INCORRECT_FOR_IRON_TOOL, needsDiamond);
        bind(b, BlockTags.INCORRECT_FOR_DIAMOND_TOOL, id -> false);
        bind(b, BlockTags.INCORRECT_FOR_NETHERITE_TOOL, id -> false);

        var i = BuiltInRegistries.ITEM;
        // Unlike the block rule above, mushroom_stem is not excluded, so that item ends up in this
        // tag, though the game's logs tag leaves it out.
        bind(i, ItemTags.LOGS, suffix("_log", "_wood", "_stem", "_hyphae").and(id -> !id.equals("melon_stem") && !id.equals("pumpkin_stem")));
        bind(i, ItemTags.PLANKS, suffix("_planks"));
        bind(i, ItemTags.SAPLINGS, suffix("_sapling").or(ids("azalea", "flowering_azalea", "mangrove_propagule")));
        bind(i, ItemTags.LEAVES, suffix("_leaves"));
        bind(i, ItemTags.FLOWERS, SMALL_FLOWERS.or(TALL_FLOWERS));
        bind(i, ItemTags.WOOL, suffix("_wool"));
        bind(i, ItemTags.SAND, ids("sand", "red_sand", "suspicious_sand"));
        bind(i, ItemTags.SWORDS, suffix("_sword"));
        bind(i, ItemTags.AXES, suffix("_axe").and(id -> !id.endsWith("pickaxe")));
        bind(i, ItemTags.PICKAXES, suffix("_pickaxe"));
        bind(i, ItemTags.SHOVELS, suffix("_shovel"));
        bind(i, ItemTags.HOES, suffix("_hoe"));
        bind(i, ItemTags.ARROWS, ids("arrow", "tipped_arrow", "spectral_arrow"));
        bind(i, ItemTags.FISHES, ids("cod", "cooked_cod", "salmon", "cooked_salmon", "pufferfish", "tropical_fish"));
        bind(i, ItemTags.BOATS, suffix("_boat"));
        bind(i, ItemTags.VILLAGER_PLANTABLE_SEEDS, ids("wheat_seeds", "potato", "carrot", "beetroot_seeds", "torchflower_seeds", "pitcher_pod"));

        var e = BuiltInRegistries.ENTITY_TYPE;
        bind(e, EntityTypeTags.UNDEAD, UNDEAD);
        bind(e, EntityTypeTags.SENSITIVE_TO_SMITE, UNDEAD);
        bind(e, EntityTypeTags.SKELETONS, ids("skeleton", "stray", "wither_skeleton", "skeleton_horse", "bogged"));
        bind(e, EntityTypeTags.AQUATIC, ids("turtle", "axolotl", "guardian", "elder_guardian", "cod", "pufferfish", "salmon", "tropical_fish", "dolphin", "squid", "glow_squid", "tadpole"));
        bind(e, EntityTypeTags.AXOLOTL_ALWAYS_HOSTILES, ids("drowned", "guardian", "elder_guardian"));
        bind(e, EntityTypeTags.ARTHROPOD, ids("bee", "endermite", "silverfish", "spider", "cave_spider"));
        bind(e, EntityTypeTags.RAIDERS, ids("evoker", "pillager", "ravager", "vindicator", "illusioner", "witch"));
        bind(e, EntityTypeTags.ILLAGER, ids("evoker", "illusioner", "pillager", "vindicator"));

        Registry<net.minecraft.world.damagesource.DamageType> d = MappedRegistry.getOrCreate(Registries.DAMAGE_TYPE);
        bind(d, DamageTypeTags.IS_FIRE, ids("in_fire", "campfire", "on_fire", "lava", "hot_floor", "unattributed_fireball", "fireball"));
        bind(d, DamageTypeTags.IS_PROJECTILE, ids("arrow", "trident", "mob_projectile", "unattributed_fireball", "fireball", "wither_skull", "thrown", "wind_charge"));
        bind(d, DamageTypeTags.IS_EXPLOSION, ids("fireworks", "explosion", "player_explosion", "bad_respawn_point"));
        bind(d, DamageTypeTags.IS_FALL, ids("fall", "stalagmite"));
        bind(d, DamageTypeTags.IS_DROWNING, ids("drown"));
        bind(d, DamageTypeTags.IS_FREEZING, ids("freeze"));
        bind(d, DamageTypeTags.IS_LIGHTNING, ids("lightning_bolt"));
        Predicate<String> bypassesArmor = ids("on_fire", "in_wall", "cramming", "drown", "fly_into_wall", "generic", "wither", "dragon_breath", "starve", "fall",
            "stalagmite", "freeze", "magic", "indirect_magic", "out_of_world", "generic_kill", "sonic_boom", "outside_border");
        bind(d, DamageTypeTags.BYPASSES_ARMOR, bypassesArmor);
        bind(d, DamageTypeTags.BYPASSES_INVULNERABILITY, ids("out_of_world", "generic_kill"));
        bind(d, DamageTypeTags.BYPASSES_RESISTANCE, ids("out_of_world", "generic_kill"));
        bind(d, DamageTypeTags.BYPASSES_EFFECTS, ids("starve"));
        bind(d, DamageTypeTags.NO_KNOCKBACK, ids("explosion", "player_explosion", "bad_respawn_point", "in_fire", "lightning_bolt", "on_fire", "lava", "hot_floor",
            "in_wall", "cramming", "drown", "starve", "cactus", "fall", "stalagmite", "fly_into_wall", "out_of_world", "generic", "magic", "wither", "dragon_breath",
            "dry_out", "sweet_berry_bush", "freeze", "outside_border", "generic_kill", "campfire"));
    }

    private static <T> void bind(Registry<T> registry, TagKey<T> tag, Predicate<String> vanillaIds) {
        if (!(registry instanceof MappedRegistry<T> mapped) || mapped.getTag(tag).isPresent()) return;
        List<T> values = new ArrayList<>();
        for (ResourceKey<T> key : registry.registryKeySet()) {
            ResourceLocation id = key.location();
            if (id.getNamespace().equals(ResourceLocation.DEFAULT_NAMESPACE) && vanillaIds.test(id.getPath())) values.add(registry.get(key));
        }
        mapped.bindTag(tag, values);
    }
}
