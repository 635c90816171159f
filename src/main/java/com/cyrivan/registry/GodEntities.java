/*
 * Declares seven entity types under the "cyrivan" namespace through a deferred register and
 * supplies default attributes for the living ones. Each builder sets the spawn category, hitbox,
 * eye height and network sync settings, and it is built only when the entity type registry event
 * fires. register attaches the register to the mod event bus. registerAttributes takes the
 * attribute creation event, which the game posts after the entity types are registered, so the
 * get() calls inside it resolve.
 */
package com.cyrivan.registry;

import com.cyrivan.world.entity.end.SpatialRiftEntity;
import com.cyrivan.world.entity.fungal.FungalCrawlerEntity;
import com.cyrivan.world.entity.fungal.TorchBreakerEntity;
import com.cyrivan.world.entity.plant.FloraWispEntity;
import com.cyrivan.world.entity.plant.TerraBloomlingEntity;
import com.cyrivan.world.entity.undeath.DeathSoulGuardianEntity;
import com.cyrivan.world.entity.wind.WindGuardianEntity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class GodEntities {
    private static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(BuiltInRegistries.ENTITY_TYPE, "cyrivan");

    /**
     * sized(0.8F, 1.8F) gives hitbox width then height in blocks. clientTrackingRange(8) is in
     * chunks, so 8 × 16 = 128 blocks. updateInterval(3) sends position updates at most every third
     * tick, and fireImmune means it takes no fire damage.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DeathSoulGuardianEntity>> DEATH_SOUL_GUARDIAN =
            ENTITY_TYPES.register(
                    "death_soul_guardian",
                    () -> EntityType.Builder.of(DeathSoulGuardianEntity::new, MobCategory.CREATURE)
                            .sized(0.8F, 1.8F)
                            .clientTrackingRange(8)
                            .updateInterval(3)
                            .fireImmune()
                            .build("cyrivan:death_soul_guardian")
            );

    /**
     * An eye height of 0.22 sits about halfway up the 0.45-tall hitbox. updateInterval(2) syncs
     * more often than the types set to 3.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FloraWispEntity>> FLORA_WISP =
            ENTITY_TYPES.register(
                    "flora_wisp",
                    () -> EntityType.Builder.of(FloraWispEntity::new, MobCategory.MISC)
                            .sized(0.35F, 0.45F)
                            .eyeHeight(0.22F)
                            .clientTrackingRange(8)
                            .updateInterval(2)
                            .build("cyrivan:flora_wisp")
            );

    /**
     * noSave keeps instances out of chunk saves, so they are gone after the chunk unloads, and
     * noSummon stops the summon command from creating it. Its 0.1 cube hitbox and 10-tick sync
     * interval make it the smallest and least often updated type here.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SpatialRiftEntity>> SPATIAL_RIFT =
            ENTITY_TYPES.register(
                    "spatial_rift",
                    () -> EntityType.Builder.of(SpatialRiftEntity::new, MobCategory.MISC)
                            .sized(0.1F, 0.1F)
                            .clientTrackingRange(8)
                            .updateInterval(10)
                            .noSave()
                            .noSummon()
                            .build("cyrivan:spatial_rift")
            );

    /**
     * No updateInterval call, so the builder's default interval applies.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TerraBloomlingEntity>> TERRA_BLOOMLING =
            ENTITY_TYPES.register(
                    "terra_bloomling",
                    () -> EntityType.Builder.of(TerraBloomlingEntity::new, MobCategory.CREATURE)
                            .sized(0.62F, 0.8F)
                            .eyeHeight(0.4F)
                            .clientTrackingRange(8)
                            .build("cyrivan:terra_bloomling")
            );

    /**
     * Registered as MONSTER, like WIND_GUARDIAN; the other five types use CREATURE or MISC.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FungalCrawlerEntity>> FUNGAL_CRAWLER =
            ENTITY_TYPES.register(
                    "fungal_crawler",
                    () -> EntityType.Builder.of(FungalCrawlerEntity::new, MobCategory.MONSTER)
                            .sized(0.6F, 0.8F)
                            .eyeHeight(0.35F)
                            .clientTrackingRange(8)
                            .build("cyrivan:fungal_crawler")
            );

    /**
     * A tracking range of 10 chunks (10 × 16 = 160 blocks) is the widest in this class.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WindGuardianEntity>> WIND_GUARDIAN =
            ENTITY_TYPES.register(
                    "wind_guardian",
                    () -> EntityType.Builder.of(WindGuardianEntity::new, MobCategory.MONSTER)
                            .sized(1.25F, 1.4F)
                            .eyeHeight(0.85F)
                            .clientTrackingRange(10)
                            .build("cyrivan:wind_guardian")
            );

    /**
     * An eye height of 1.45 in a 1.8-tall hitbox, with the same width and height as a player-sized
     * mob.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TorchBreakerEntity>> TORCH_BREAKER =
            ENTITY_TYPES.register(
                    "torch_breaker",
                    () -> EntityType.Builder.of(TorchBreakerEntity::new, MobCategory.CREATURE)
                            .sized(0.6F, 1.8F)
                            .eyeHeight(1.45F)
                            .clientTrackingRange(8)
                            .updateInterval(3)
                            .build("cyrivan:torch_breaker")
            );

    private GodEntities() {
    }

    public static void register(IEventBus modEventBus) {
        ENTITY_TYPES.register(modEventBus);
    }

    /**
     * event.put accepts only living entity types, so the six listed here are living; SPATIAL_RIFT
     * gets no entry. Each call pairs a registered type, resolved through get(), with the attribute
     * set built from its class's createAttributes builder.
     */
    public static void registerAttributes(EntityAttributeCreationEvent event) {
        event.put(DEATH_SOUL_GUARDIAN.get(), DeathSoulGuardianEntity.createAttributes().build());
        event.put(FLORA_WISP.get(), FloraWispEntity.createAttributes().build());
        event.put(TORCH_BREAKER.get(), TorchBreakerEntity.createAttributes().build());
        event.put(TERRA_BLOOMLING.get(), TerraBloomlingEntity.createAttributes().build());
        event.put(FUNGAL_CRAWLER.get(), FungalCrawlerEntity.createAttributes().build());
        event.put(WIND_GUARDIAN.get(), WindGuardianEntity.createAttributes().build());
    }
}
