/*
 * Declares the mod's custom blocks under the "cyrivan" namespace through one deferred block
 * register. Each public field holds a lazy handle whose supplier builds the block, usually by
 * copying a vanilla block's properties and then overriding selected ones. The suppliers run only
 * when the game fires its block registry event, so a handle's get() works only after that.
 * register must be called with the mod event bus during mod construction so the event reaches this
 * register. Several handles share one block class and differ only in their properties.
 */
package com.cyrivan.registry;

import com.cyrivan.world.block.PrayerMatBlock;
import com.cyrivan.world.block.church.ChurchAltarBlock;
import com.cyrivan.world.block.fungal.FungalBiomassBlock;
import com.cyrivan.world.block.fungal.FungalElderMushroomBlock;
import com.cyrivan.world.block.fungal.FungalGiantMushroomBlock;
import com.cyrivan.world.block.fungal.FungalInfestedBlock;
import com.cyrivan.world.block.fungal.FungalMulchBlock;
import com.cyrivan.world.block.fungal.FungalMushroomBlock;
import com.cyrivan.world.block.fungal.FungalSporePodBlock;
import com.cyrivan.world.block.fungal.FungalVeinsBlock;
import com.cyrivan.world.block.plant.PlantBrambleBlock;
import com.cyrivan.world.block.plant.PlantMaskedBrambleBlock;
import com.cyrivan.world.block.plant.PlantSnareBlock;
import com.cyrivan.world.block.plant.PlantTentacleBlock;
import com.cyrivan.world.block.plant.PlantVineBlock;
import com.cyrivan.world.block.plant.PlantWaterBloomBlock;
import com.cyrivan.world.block.plant.TerraBloomlingFlowerBlock;
import com.cyrivan.world.block.water.WaterSurfaceColliderBlock;
import com.cyrivan.world.block.wind.WindCloudBlock;
import com.cyrivan.world.block.wind.WindGuardianDormantBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Static holder with no instances; the first time any member is touched, every field initializer
 * below runs and queues its entry with BLOCKS.
 */
public final class GodBlocks {
    /**
     * Declared before every handle because static initializers run top to bottom, so the register
     * calls below would hit a null field if this line moved after them. Each name passed to it
     * becomes an id of the form cyrivan:name.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("cyrivan");

    /**
     * LightBlock carries its brightness in a per-state level property rather than in these
     * properties. noLootTable makes breaking it drop nothing.
     */
    public static final DeferredBlock<Block> CONSECRATED_LIGHT = BLOCKS.register(
            "consecrated_light",
            () -> new LightBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.LIGHT).noLootTable())
    );

    /**
     * Takes every white carpet property as-is and adds only noOcclusion, so the mat does not hide
     * the faces of neighbouring blocks.
     */
    public static final DeferredBlock<Block> PRAYER_MAT = BLOCKS.register(
            "prayer_mat",
            () -> new PrayerMatBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.WHITE_CARPET).noOcclusion())
    );

    /**
     * Hardness and blast resistance are both overridden to 0.4, and the fungus sound replaces the
     * stem's. randomTicks is what makes the game call the block's random tick logic, and
     * noLootTable leaves it dropping nothing.
     */
    public static final DeferredBlock<Block> FUNGAL_ELDER_MUSHROOM = BLOCKS.register(
            "fungal_elder_mushroom",
            () -> new FungalElderMushroomBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.MUSHROOM_STEM)
                    .noLootTable()
                    .randomTicks()
                    .strength(0.4F)
                    .sound(SoundType.FUNGUS))
    );

    /**
     * Calls after ofFullCopy override the copied values. instabreak sets hardness and resistance
     * to zero, noCollission lets entities pass through, and randomTicks enables random tick
     * updates.
     */
    public static final DeferredBlock<Block> PLANT_VINE = BLOCKS.register(
            "plant_vine",
            () -> new PlantVineBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.TWISTING_VINES)
                    .instabreak()
                    .randomTicks()
                    .noCollission()
                    .noOcclusion())
    );

    /**
     * Same twisting-vine base as the vine above but without random ticks. replaceable lets placing
     * another block overwrite it, as with grass.
     */
    public static final DeferredBlock<Block> PLANT_TENTACLE = BLOCKS.register(
            "plant_tentacle",
            () -> new PlantTentacleBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.TWISTING_VINES)
                    .instabreak()
                    .noCollission()
                    .noOcclusion()
                    .replaceable())
    );

    /**
     * strength(1.5F) sets hardness and blast resistance both to 1.5. This replaces the instant
     * break copied from tall grass, so the snare takes longer to break than the grass it copies.
     */
    public static final DeferredBlock<Block> PLANT_SNARE = BLOCKS.register(
            "plant_snare",
            () -> new PlantSnareBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.TALL_GRASS)
                    .strength(1.5F)
                    .noCollission()
                    .noOcclusion())
    );

    /**
     * Built from default properties rather than a copy, with hardness and resistance both 0.2. The
     * three always-false predicates stop entities inside from taking suffocation damage and stop
     * the block from blocking the view of a camera inside it. They also stop any mob from spawning
     * on it.
     */
    public static final DeferredBlock<Block> PLANT_BRAMBLE = BLOCKS.register(
            "plant_bramble",
            () -> new PlantBrambleBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.PLANT)
                    .strength(0.2F)
                    .sound(SoundType.GRASS)
                    .noOcclusion()
                    .isSuffocating((s, l, p) -> false)
                    .isViewBlocking((s, l, p) -> false)
                    .isValidSpawn((s, l, p, t) -> false))
    );

    /**
     * Exactly the same property set as PLANT_BRAMBLE; only the block class differs, so any
     * difference in behaviour lives in that class.
     */
    public static final DeferredBlock<Block> PLANT_MASKED_BRAMBLE = BLOCKS.register(
            "plant_masked_bramble",
            () -> new PlantMaskedBrambleBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.PLANT)
                    .strength(0.2F)
                    .sound(SoundType.GRASS)
                    .noOcclusion()
                    .isSuffocating((s, l, p) -> false)
                    .isViewBlocking((s, l, p) -> false)
                    .isValidSpawn((s, l, p, t) -> false))
    );

    /**
     * Copies seagrass, then forces no collision, instant breaking and replaceability whatever the
     * copy held.
     */
    public static final DeferredBlock<Block> PLANT_WATER_BLOOM = BLOCKS.register(
            "plant_water_bloom",
            () -> new PlantWaterBloomBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.SEAGRASS)
                    .noCollission()
                    .noOcclusion()
                    .instabreak()
                    .replaceable())
    );

    /**
     * Pink petals base with hardness and resistance set to 0.2 instead of the copied value. No
     * collision, and random ticks are enabled so the block's tick logic runs.
     */
    public static final DeferredBlock<Block> TERRA_BLOOMLING_FLOWER = BLOCKS.register(
            "terra_bloomling_flower",
            () -> new TerraBloomlingFlowerBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.PINK_PETALS)
                    .strength(0.2F)
                    .sound(SoundType.PINK_PETALS)
                    .noCollission()
                    .noOcclusion()
                    .randomTicks())
    );

    /**
     * Lily pad base, but it breaks instantly, can be replaced by placement and receives random
     * ticks.
     */
    public static final DeferredBlock<Block> WATER_SURFACE_COLLIDER = BLOCKS.register(
            "water_surface_collider",
            () -> new WaterSurfaceColliderBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.LILY_PAD)
                    .instabreak()
                    .noOcclusion()
                    .randomTicks()
                    .replaceable())
    );

    /**
     * lightLevel(s -> 0) makes every state emit no light, whatever function was copied from wool.
     * With noCollission the block can be walked through.
     */
    public static final DeferredBlock<Block> WIND_CLOUD = BLOCKS.register(
            "wind_cloud",
            () -> new WindCloudBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.WHITE_WOOL)
                    .strength(0.2F)
                    .lightLevel(s -> 0)
                    .noCollission()
                    .noOcclusion())
    );

    /** Unbreakable (negative hardness) and blast-proof. */
    public static final DeferredBlock<Block> WIND_GUARDIAN_DORMANT = BLOCKS.register(
            "wind_guardian_dormant",
            () -> new WindGuardianDormantBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_LIGHT_BLUE)
                    .strength(-1.0F, 3_600_000.0F)
                    .noCollission()
                    .noOcclusion()
                    .isSuffocating((st, l, p) -> false)
                    .isViewBlocking((st, l, p) -> false)
                    .isValidSpawn((s, l, p, t) -> false))
    );

    /**
     * Default properties with hardness 3 and blast resistance 6. No map colour is set, so it keeps
     * the one from Properties.of().
     */
    public static final DeferredBlock<Block> CHURCH_ALTAR = BLOCKS.register(
            "church_altar",
            () -> new ChurchAltarBlock(BlockBehaviour.Properties.of()
                    .strength(3.0f, 6.0f)
                    .noOcclusion()
                    .sound(SoundType.STONE))
    );

    /**
     * Moss carpet copy retinted purple, with hardness 0.15 and random ticks. It has no collision
     * and is replaceable. The two always-false predicates mean an entity standing in it neither
     * suffocates nor has its view blocked.
     */
    public static final DeferredBlock<Block> FUNGAL_MULCH = BLOCKS.register(
            "fungal_mulch",
            () -> new FungalMulchBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.MOSS_CARPET)
                    .noLootTable()
                    .mapColor(MapColor.COLOR_PURPLE)
                    .strength(0.15F)
                    .sound(SoundType.FUNGUS)
                    .randomTicks()
                    .noCollission()
                    .noOcclusion()
                    .replaceable()
                    .isSuffocating((s, l, p) -> false)
                    .isViewBlocking((s, l, p) -> false))
    );

    /**
     * Shares its block class with FUNGAL_COLONY_CORE below. This variant starts from the brown
     * mushroom block and has hardness 0.25.
     */
    public static final DeferredBlock<Block> FUNGAL_BIOMASS = BLOCKS.register(
            "fungal_biomass",
            () -> new FungalBiomassBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.BROWN_MUSHROOM_BLOCK)
                    .noLootTable()
                    .mapColor(MapColor.COLOR_BROWN)
                    .strength(0.25F)
                    .sound(SoundType.FUNGUS)
                    .noCollission()
                    .noOcclusion()
                    .isSuffocating((s, l, p) -> false)
                    .isViewBlocking((s, l, p) -> false))
    );

    /**
     * Same FungalBiomassBlock class as FUNGAL_BIOMASS, but copied from the mushroom stem with
     * hardness and resistance 2.0. That is eight times the biomass value of 0.25, so it takes far
     * longer to break.
     */
    public static final DeferredBlock<Block> FUNGAL_COLONY_CORE = BLOCKS.register(
            "fungal_colony_core",
            () -> new FungalBiomassBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.MUSHROOM_STEM)
                    .noLootTable()
                    .mapColor(MapColor.TERRACOTTA_BROWN)
                    .strength(2.0F)
                    .sound(SoundType.FUNGUS)
                    .noCollission()
                    .noOcclusion()
                    .isSuffocating((s, l, p) -> false)
                    .isViewBlocking((s, l, p) -> false))
    );

    /**
     * First of five FungalInfestedBlock handles. Each copies a different vanilla block (mycelium,
     * stone, oak log, brown and red mushroom blocks) and then forces the fungus sound, no drops
     * and random ticks. This one has hardness 0.55.
     */
    public static final DeferredBlock<Block> FUNGAL_INFESTED_EARTH = BLOCKS.register(
            "fungal_infested_earth",
            () -> new FungalInfestedBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.MYCELIUM)
                    .noLootTable()
                    .mapColor(MapColor.TERRACOTTA_BROWN)
                    .randomTicks()
                    .strength(0.55F)
                    .sound(SoundType.FUNGUS))
    );

    /**
     * The only infested variant with a separate blast resistance: hardness 1.5 against resistance
     * 6.0.
     */
    public static final DeferredBlock<Block> FUNGAL_INFESTED_STONE = BLOCKS.register(
            "fungal_infested_stone",
            () -> new FungalInfestedBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.STONE)
                    .noLootTable()
                    .mapColor(MapColor.COLOR_GRAY)
                    .randomTicks()
                    .strength(1.5F, 6.0F)
                    .sound(SoundType.FUNGUS))
    );

    /**
     * Hardness 1.0, between the earth at 0.55 and the stone at 1.5.
     */
    public static final DeferredBlock<Block> FUNGAL_INFESTED_WOOD = BLOCKS.register(
            "fungal_infested_wood",
            () -> new FungalInfestedBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_LOG)
                    .noLootTable()
                    .mapColor(MapColor.TERRACOTTA_BROWN)
                    .randomTicks()
                    .strength(1.0F)
                    .sound(SoundType.FUNGUS))
    );

    /**
     * The brown and red cap handles differ only in their base block, and both keep the copied map
     * colour.
     */
    public static final DeferredBlock<Block> FUNGAL_INFESTED_BROWN_CAP = BLOCKS.register(
            "fungal_infested_brown_cap",
            () -> new FungalInfestedBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.BROWN_MUSHROOM_BLOCK)
                    .noLootTable()
                    .randomTicks()
                    .strength(0.2F)
                    .sound(SoundType.FUNGUS))
    );

    public static final DeferredBlock<Block> FUNGAL_INFESTED_RED_CAP = BLOCKS.register(
            "fungal_infested_red_cap",
            () -> new FungalInfestedBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.RED_MUSHROOM_BLOCK)
                    .noLootTable()
                    .randomTicks()
                    .strength(0.2F)
                    .sound(SoundType.FUNGUS))
    );

    /**
     * Same carpet-style property set as FUNGAL_MULCH, but tinted light green with hardness 0.08.
     * That is the lowest nonzero hardness in this class.
     */
    public static final DeferredBlock<Block> FUNGAL_VEINS = BLOCKS.register(
            "fungal_veins",
            () -> new FungalVeinsBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.MOSS_CARPET)
                    .noLootTable()
                    .mapColor(MapColor.TERRACOTTA_LIGHT_GREEN)
                    .strength(0.08F)
                    .sound(SoundType.FUNGUS)
                    .randomTicks()
                    .noCollission()
                    .noOcclusion()
                    .replaceable()
                    .isSuffocating((s, l, p) -> false)
                    .isViewBlocking((s, l, p) -> false))
    );

    /**
     * strength(0.0F) makes it break instantly. It is the only fungal handle here without
     * noLootTable.
     */
    public static final DeferredBlock<Block> FUNGAL_MUSHROOM = BLOCKS.register(
            "fungal_mushroom",
            () -> new FungalMushroomBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.BROWN_MUSHROOM)
                    .mapColor(MapColor.TERRACOTTA_LIGHT_GREEN)
                    .randomTicks()
                    .strength(0.0F)
                    .sound(SoundType.FUNGUS)
                    .noCollission()
                    .noOcclusion())
    );

    /**
     * Red mushroom base that breaks instantly, drops nothing and receives random ticks.
     */
    public static final DeferredBlock<Block> FUNGAL_SPORE_POD = BLOCKS.register(
            "fungal_spore_pod",
            () -> new FungalSporePodBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.RED_MUSHROOM)
                    .noLootTable()
                    .randomTicks()
                    .strength(0.0F)
                    .sound(SoundType.FUNGUS)
                    .noCollission()
                    .noOcclusion())
    );

    /**
     * FungalGiantMushroomBlock is registered twice. This brown variant and
     * RED_FUNGAL_GIANT_MUSHROOM differ only in base block and map colour.
     */
    public static final DeferredBlock<Block> FUNGAL_GIANT_MUSHROOM = BLOCKS.register(
            "fungal_giant_mushroom",
            () -> new FungalGiantMushroomBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.BROWN_MUSHROOM)
                    .noLootTable()
                    .mapColor(MapColor.TERRACOTTA_BROWN)
                    .randomTicks()
                    .strength(0.0F)
                    .sound(SoundType.FUNGUS)
                    .noCollission()
                    .noOcclusion())
    );

    public static final DeferredBlock<Block> RED_FUNGAL_GIANT_MUSHROOM = BLOCKS.register(
            "red_fungal_giant_mushroom",
            () -> new FungalGiantMushroomBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.RED_MUSHROOM)
                    .noLootTable()
                    .mapColor(MapColor.COLOR_RED)
                    .randomTicks()
                    .strength(0.0F)
                    .sound(SoundType.FUNGUS)
                    .noCollission()
                    .noOcclusion())
    );

    /**
     * The private constructor blocks instantiation, so the class is used only through its static
     * members.
     */
    private GodBlocks() {
    }

    /**
     * Call once during mod construction with the mod event bus. The register then builds every
     * queued block when the block registry event fires.
     */
    public static void register(IEventBus modEventBus) {
        // Calling this static method initializes the class first, so every handle above is queued
        // before the register attaches to the bus.
        BLOCKS.register(modEventBus);
    }
}
