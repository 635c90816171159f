// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;

/** Vanilla ITEM tags; their content comes from the registry's tag sets. */
public final class ItemTags {
    /**
     * Only a subset of the game's item tags is declared here; any other item tag has to be built
     * with the public create.
     */
    public static final TagKey<net.minecraft.world.item.Item> VILLAGER_PLANTABLE_SEEDS = create("villager_plantable_seeds");
    public static final TagKey<net.minecraft.world.item.Item> LOGS = create("logs");
    public static final TagKey<net.minecraft.world.item.Item> PLANKS = create("planks");
    public static final TagKey<net.minecraft.world.item.Item> SAPLINGS = create("saplings");
    public static final TagKey<net.minecraft.world.item.Item> LEAVES = create("leaves");
    public static final TagKey<net.minecraft.world.item.Item> FLOWERS = create("flowers");
    public static final TagKey<net.minecraft.world.item.Item> WOOL = create("wool");
    public static final TagKey<net.minecraft.world.item.Item> SAND = create("sand");
    public static final TagKey<net.minecraft.world.item.Item> SWORDS = create("swords");
    public static final TagKey<net.minecraft.world.item.Item> AXES = create("axes");
    public static final TagKey<net.minecraft.world.item.Item> PICKAXES = create("pickaxes");
    public static final TagKey<net.minecraft.world.item.Item> SHOVELS = create("shovels");
    public static final TagKey<net.minecraft.world.item.Item> HOES = create("hoes");
    public static final TagKey<net.minecraft.world.item.Item> ARROWS = create("arrows");
    public static final TagKey<net.minecraft.world.item.Item> FISHES = create("fishes");
    public static final TagKey<net.minecraft.world.item.Item> BOATS = create("boats");

    private ItemTags() {}
    private static TagKey<net.minecraft.world.item.Item> create(String name) { return TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace(name)); }
    public static TagKey<net.minecraft.world.item.Item> create(ResourceLocation name) { return TagKey.create(Registries.ITEM, name); }
}
