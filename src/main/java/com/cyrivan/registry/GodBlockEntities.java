/*
 * Declares the block entity types for the cyrivan namespace through a NeoForge DeferredRegister.
 * Each holder pairs a block entity constructor with the blocks allowed to host it. register
 * attaches the deferred register to the mod event bus, so the types are created only when registry
 * events fire and the holders cannot be resolved before then.
 */
package com.cyrivan.registry;

import com.cyrivan.world.block.entity.church.ChurchAltarBlockEntity;
import com.cyrivan.world.block.entity.fungal.FungalBiomassBlockEntity;
import com.cyrivan.world.block.entity.fungal.FungalMushroomProductionBlockEntity;
import com.cyrivan.world.block.entity.plant.PlantBrambleBlockEntity;
import com.cyrivan.world.block.entity.plant.TerraBloomlingFlowerBlockEntity;
import com.cyrivan.world.block.entity.wind.WindCloudBlockEntity;
import com.cyrivan.world.block.entity.wind.WindGuardianDormantBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class GodBlockEntities {
    private GodBlockEntities() {
    }

    /**
     * Every holder below is added to this register during class initialization, but nothing is
     * built until register(modEventBus) has attached it to the bus and the registry event runs.
     */
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "cyrivan");

    /**
     * These suppliers run lazily during registration, so the GodBlocks get calls require those
     * blocks to be registered by then. Both bramble blocks share this one type, and build(null)
     * supplies no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PlantBrambleBlockEntity>> PLANT_BRAMBLE =
            BLOCK_ENTITY_TYPES.register("plant_bramble", () -> BlockEntityType.Builder.of(
                    PlantBrambleBlockEntity::new,
                    GodBlocks.PLANT_BRAMBLE.get(),
                    GodBlocks.PLANT_MASKED_BRAMBLE.get()
            ).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WindCloudBlockEntity>> WIND_CLOUD =
            BLOCK_ENTITY_TYPES.register("wind_cloud", () -> BlockEntityType.Builder.of(
                    WindCloudBlockEntity::new,
                    GodBlocks.WIND_CLOUD.get()
            ).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WindGuardianDormantBlockEntity>> WIND_GUARDIAN_DORMANT =
            BLOCK_ENTITY_TYPES.register("wind_guardian_dormant", () -> BlockEntityType.Builder.of(
                    WindGuardianDormantBlockEntity::new,
                    GodBlocks.WIND_GUARDIAN_DORMANT.get()
            ).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ChurchAltarBlockEntity>> CHURCH_ALTAR =
            BLOCK_ENTITY_TYPES.register("church_altar", () -> BlockEntityType.Builder.of(
                    ChurchAltarBlockEntity::new,
                    GodBlocks.CHURCH_ALTAR.get()
            ).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TerraBloomlingFlowerBlockEntity>> TERRA_BLOOMLING_FLOWER =
            BLOCK_ENTITY_TYPES.register("terra_bloomling_flower", () -> BlockEntityType.Builder.of(
                    TerraBloomlingFlowerBlockEntity::new,
                    GodBlocks.TERRA_BLOOMLING_FLOWER.get()
            ).build(null));

    /**
     * Biomass and colony core share one type; only the blocks listed in a builder are valid hosts
     * for that type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FungalBiomassBlockEntity>> FUNGAL_BIOMASS =
            BLOCK_ENTITY_TYPES.register("fungal_biomass", () -> BlockEntityType.Builder.of(
                    FungalBiomassBlockEntity::new,
                    GodBlocks.FUNGAL_BIOMASS.get(),
                    GodBlocks.FUNGAL_COLONY_CORE.get()
            ).build(null));

    /**
     * All three giant mushroom variants share one production type, so each of them gets the same
     * block entity class.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FungalMushroomProductionBlockEntity>> FUNGAL_MUSHROOM_PRODUCTION =
            BLOCK_ENTITY_TYPES.register("fungal_mushroom_production", () -> BlockEntityType.Builder.of(
                    FungalMushroomProductionBlockEntity::new,
                    GodBlocks.FUNGAL_GIANT_MUSHROOM.get(),
                    GodBlocks.RED_FUNGAL_GIANT_MUSHROOM.get(),
                    GodBlocks.FUNGAL_ELDER_MUSHROOM.get()
            ).build(null));

    /**
     * Must be called with the mod event bus before registry events fire; otherwise the suppliers
     * never run and the holders above stay unbound.
     */
    public static void register(IEventBus modEventBus) {
        BLOCK_ENTITY_TYPES.register(modEventBus);
    }
}
