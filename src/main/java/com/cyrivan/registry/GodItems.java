/*
 * Declares the mod's items as lazy registry holders. Each static field passes an id and a supplier
 * to ITEMS.register. The supplier runs only after register(IEventBus) has attached ITEMS and the
 * item registry event fires. addToCreativeTab later walks the same entries. Essences share one
 * shape, a one-nutrition, always-edible food per GodType. Block items read GodBlocks holders and
 * the spawn egg reads a GodEntities holder, so those registers must be filled by the time the item
 * suppliers run.
 */
package com.cyrivan.registry;

import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.support.EssenceItem;
import com.cyrivan.world.item.church.ChurchAltarItem;
import com.cyrivan.world.item.plant.TerraBloomlingInsideItem;
import com.cyrivan.world.item.plant.TerraBloomlingSeedItem;

import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Owns every item registered under the "cyrivan" namespace. Nothing here exists in the game until
 * register(IEventBus) attaches ITEMS to the mod bus, so the holders below must not be resolved
 * before registration has run.
 */
public final class GodItems {
    /**
     * This must stay above every holder field. Static fields initialise in textual order, so a
     * holder declared earlier would call register on a null ITEMS and fail class loading.
     */
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("cyrivan");

    private GodItems() {
    }

    /**
     * The registry id is "death_essence", not the field name, and models, recipes and saved stacks
     * refer to that id. Saturation is nutrition × modifier × 2, so 1 × 0.2 × 2 gives 0.4 per
     * serving. alwaysEdible allows eating on a full hunger bar.
     */
    public static final DeferredItem<Item> UNDEATH_ESSENCE = ITEMS.register("death_essence", () -> new EssenceItem(
            GodType.UNDEATH,
            new Item.Properties().food(new FoodProperties.Builder()
                    .nutrition(1)
                    .saturationModifier(0.2F)
                    .alwaysEdible()
                    .build())));

    public static final DeferredItem<Item> LIFE_ESSENCE = ITEMS.register("life_essence", () -> new EssenceItem(
            GodType.LIFE,
            new Item.Properties().food(new FoodProperties.Builder()
                    .nutrition(1)
                    .saturationModifier(0.3F)
                    .alwaysEdible()
                    .build())));

    /**
     * The essences differ only in GodType and modifier. Here 0.25 gives 0.5 saturation, life's 0.3
     * gives 0.6, and wind's and end's 0.15 give 0.3.
     */
    public static final DeferredItem<Item> PLANT_ESSENCE = ITEMS.register("plant_essence", () -> new EssenceItem(
            GodType.PLANT,
            new Item.Properties().food(new FoodProperties.Builder()
                    .nutrition(1)
                    .saturationModifier(0.25F)
                    .alwaysEdible()
                    .build())));

    public static final DeferredItem<Item> WATER_ESSENCE = ITEMS.register("water_essence", () -> new EssenceItem(
            GodType.WATER,
            new Item.Properties().food(new FoodProperties.Builder()
                    .nutrition(1)
                    .saturationModifier(0.2F)
                    .alwaysEdible()
                    .build())));

    public static final DeferredItem<Item> FIRE_ESSENCE = ITEMS.register("fire_essence", () -> new EssenceItem(
            GodType.FIRE,
            new Item.Properties().food(new FoodProperties.Builder()
                    .nutrition(1)
                    .saturationModifier(0.2F)
                    .alwaysEdible()
                    .build())));

    public static final DeferredItem<Item> WIND_ESSENCE = ITEMS.register("wind_essence", () -> new EssenceItem(
            GodType.WIND,
            new Item.Properties().food(new FoodProperties.Builder()
                    .nutrition(1)
                    .saturationModifier(0.15F)
                    .alwaysEdible()
                    .build())));

    public static final DeferredItem<Item> END_ESSENCE = ITEMS.register("end_essence", () -> new EssenceItem(
            GodType.END,
            new Item.Properties().food(new FoodProperties.Builder()
                    .nutrition(1)
                    .saturationModifier(0.15F)
                    .alwaysEdible()
                    .build())));

    public static final DeferredItem<Item> FUNGAL_ESSENCE = ITEMS.register("fungal_essence", () -> new EssenceItem(
            GodType.FUNGAL,
            new Item.Properties().food(new FoodProperties.Builder()
                    .nutrition(1)
                    .saturationModifier(0.2F)
                    .alwaysEdible()
                    .build())));

    public static final DeferredItem<Item> CREATIVE_ALTAR_FUEL = ITEMS.register("creative_altar_fuel",
            () -> new Item(new Item.Properties()));

    /**
     * stacksTo(1) caps each stack at one guidebook, so extra copies take separate slots.
     */
    public static final DeferredItem<Item> FAITH_GUIDEBOOK = ITEMS.register("faith_guidebook",
            () -> new Item(new Item.Properties()
                    .stacksTo(1)));

    /**
     * get() is called inside the supplier, so the block holder is only read when items are
     * registered. NeoForge registers blocks before items, which keeps this call from failing.
     */
    public static final DeferredItem<Item> WIND_CLOUD = ITEMS.register("wind_cloud",
            () -> new BlockItem(GodBlocks.WIND_CLOUD.get(), new Item.Properties()));

    public static final DeferredItem<Item> TERRA_BLOOMLING_FLOWER = ITEMS.register("terra_bloomling_flower",
            () -> new BlockItem(GodBlocks.TERRA_BLOOMLING_FLOWER.get(), new Item.Properties()));
    public static final DeferredItem<Item> TERRA_BLOOMLING_SEED = ITEMS.register("terra_bloomling_seed",
            () -> new TerraBloomlingSeedItem(new Item.Properties()));
    /**
     * Three nutrition at modifier 0.1 gives 3 × 0.1 × 2 = 0.6 saturation: more hunger restored
     * than an essence, but similar saturation.
     */
    public static final DeferredItem<Item> TERRA_BLOOMLING_INSIDE = ITEMS.register("terra_bloomling_inside",
            () -> new TerraBloomlingInsideItem(new Item.Properties().food(new FoodProperties.Builder()
                    .nutrition(3)
                    .saturationModifier(0.1F)
                    .alwaysEdible()
                    .build())));
    public static final DeferredItem<Item> PRAYER_MAT = ITEMS.register("prayer_mat",
            () -> new BlockItem(GodBlocks.PRAYER_MAT.get(), new Item.Properties()));
    /**
     * Built as a ChurchAltarItem rather than a plain BlockItem, so the item's behaviour comes from
     * that class.
     */
    public static final DeferredItem<Item> CHURCH_ALTAR = ITEMS.register("church_altar",
            () -> new ChurchAltarItem(GodBlocks.CHURCH_ALTAR.get(), new Item.Properties()));
    public static final DeferredItem<Item> FUNGAL_MULCH = ITEMS.register("fungal_mulch",
            () -> new BlockItem(GodBlocks.FUNGAL_MULCH.get(), new Item.Properties()));
    public static final DeferredItem<Item> FUNGAL_COLONY_CORE = ITEMS.register("fungal_colony_core",
            () -> new BlockItem(GodBlocks.FUNGAL_COLONY_CORE.get(), new Item.Properties()));
    public static final DeferredItem<Item> FUNGAL_MUSHROOM = ITEMS.register("fungal_mushroom",
            () -> new BlockItem(GodBlocks.FUNGAL_MUSHROOM.get(), new Item.Properties()));
    public static final DeferredItem<Item> FUNGAL_SPORE_POD = ITEMS.register("fungal_spore_pod",
            () -> new BlockItem(GodBlocks.FUNGAL_SPORE_POD.get(), new Item.Properties()));
    public static final DeferredItem<Item> FUNGAL_GIANT_MUSHROOM = ITEMS.register("fungal_giant_mushroom",
            () -> new BlockItem(GodBlocks.FUNGAL_GIANT_MUSHROOM.get(), new Item.Properties()));
    public static final DeferredItem<Item> RED_FUNGAL_GIANT_MUSHROOM = ITEMS.register("red_fungal_giant_mushroom",
            () -> new BlockItem(GodBlocks.RED_FUNGAL_GIANT_MUSHROOM.get(), new Item.Properties()));

    /**
     * Passes the GodEntities holder itself rather than get(), so the egg resolves the entity type
     * later. The two ints are the egg's base and spot colours in RGB.
     */
    public static final DeferredItem<Item> TORCH_BREAKER_SPAWN_EGG = ITEMS.register("torch_breaker_spawn_egg",
            () -> new DeferredSpawnEggItem(GodEntities.TORCH_BREAKER, 0x24291F, 0x9C171A, new Item.Properties()));

    /**
     * Call this once with the mod bus. Until registration has run, get() on any holder above fails
     * because the item does not exist yet.
     */
    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
    }

    /**
     * Calls get() on every entry, so it must only run after registration. Any item added to ITEMS
     * appears here without further changes.
     */
    public static void addToCreativeTab(CreativeModeTab.Output output) {
        ITEMS.getEntries().forEach(item -> output.accept(item.get()));
    }
}
