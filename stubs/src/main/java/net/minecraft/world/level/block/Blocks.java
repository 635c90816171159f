// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/** The game's blocks that the mod names; each registers itself under minecraft:<name>. */
public final class Blocks {
    public static final Block AIR = register("air", new AirBlock(Properties.of().replaceable().noCollission().noLootTable().air()));
    public static final Block CAVE_AIR = register("cave_air", new AirBlock(Properties.of().replaceable().noCollission().noLootTable().air()));
    public static final Block VOID_AIR = register("void_air", new AirBlock(Properties.of().replaceable().noCollission().noLootTable().air()));
    public static final Block STONE = register("stone", new Block(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(1.5F, 6.0F)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(2.0F, 6.0F)));
    /**
     * From here on, many entries are plain or anonymous Block instances where Minecraft uses
     * dedicated classes, so none of those classes' behaviour comes with them, such as spreading
     * grass and mycelium, falling sand and gravel, burning magma, slowing cobweb, edible cake, or
     * the menus, block entities and facing properties of the crafting table, furnace, barrel,
     * hopper, anvil and similar blocks.
     */
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of().mapColor(MapColor.GRASS).randomTicks().strength(0.6F).sound(SoundType.GRASS)));
    public static final Block DIRT = register("dirt", new Block(Properties.of().mapColor(MapColor.DIRT).strength(0.5F).sound(SoundType.GRAVEL)));
    public static final Block COARSE_DIRT = register("coarse_dirt", new Block(Properties.of().mapColor(MapColor.DIRT).strength(0.5F).sound(SoundType.GRAVEL)));
    public static final Block PODZOL = register("podzol", new Block(Properties.of().mapColor(MapColor.PODZOL).strength(0.5F).sound(SoundType.GRAVEL)));
    public static final Block ROOTED_DIRT = register("rooted_dirt", new Block(Properties.of().mapColor(MapColor.DIRT).strength(0.5F).sound(SoundType.ROOTED_DIRT)));
    public static final Block MUD = register("mud", new Block(Properties.of().mapColor(MapColor.COLOR_CYAN).strength(0.5F).sound(SoundType.MUD)));
    public static final Block PACKED_MUD = register("packed_mud", new Block(Properties.of().mapColor(MapColor.DIRT).strength(1.0F, 3.0F).sound(SoundType.PACKED_MUD)));
    /**
     * Minecraft's dirt path also always blocks view and suffocates, and turns to dirt when
     * covered; here only its 15/16 high shape is kept.
     */
    public static final Block DIRT_PATH = register("dirt_path", new Block(Properties.of().mapColor(MapColor.DIRT).strength(0.65F).sound(SoundType.GRASS)) { @Override protected net.minecraft.world.phys.shapes.VoxelShape getShape(BlockState s, net.minecraft.world.level.BlockGetter l, net.minecraft.core.BlockPos p, net.minecraft.world.phys.shapes.CollisionContext c) { return box(0, 0, 0, 16, 15, 16); } });
    /**
     * Minecraft's farmland also sets isViewBlocking and isSuffocating to always true; the stub
     * leaves both at their defaults.
     */
    public static final Block FARMLAND = register("farmland", new FarmBlock(Properties.of().mapColor(MapColor.DIRT).randomTicks().strength(0.6F).sound(SoundType.GRAVEL)));
    public static final Block MYCELIUM = register("mycelium", new Block(Properties.of().mapColor(MapColor.COLOR_PURPLE).randomTicks().strength(0.6F).sound(SoundType.GRASS)));
    public static final Block MOSS_BLOCK = register("moss_block", new Block(Properties.of().mapColor(MapColor.COLOR_GREEN).strength(0.1F).sound(SoundType.MOSS)));
    public static final Block MOSS_CARPET = register("moss_carpet", new CarpetBlock(Properties.of().mapColor(MapColor.COLOR_GREEN).strength(0.1F).sound(SoundType.MOSS_CARPET)));
    public static final Block GRAVEL = register("gravel", new Block(Properties.of().mapColor(MapColor.STONE).strength(0.6F).sound(SoundType.GRAVEL)));
    public static final Block SAND = register("sand", new Block(Properties.of().mapColor(MapColor.SAND).strength(0.5F).sound(SoundType.SAND)));
    public static final Block CLAY = register("clay", new Block(Properties.of().mapColor(MapColor.CLAY).strength(0.6F).sound(SoundType.GRAVEL)));
    /**
     * Minecraft's soul sand has a lower collision box and feeds bubble columns; here it is a plain
     * block with only the 0.4 speed factor.
     */
    public static final Block SOUL_SAND = register("soul_sand", new Block(Properties.of().mapColor(MapColor.COLOR_BROWN).strength(0.5F).speedFactor(0.4F).sound(SoundType.SOUL_SAND)));
    public static final Block SOUL_SOIL = register("soul_soil", new Block(Properties.of().mapColor(MapColor.COLOR_BROWN).strength(0.5F).sound(SoundType.SOUL_SOIL)));
    public static final Block END_STONE = register("end_stone", new Block(Properties.of().mapColor(MapColor.SAND).requiresCorrectToolForDrops().strength(3.0F, 9.0F)));
    public static final Block END_STONE_BRICKS = register("end_stone_bricks", new Block(Properties.of().mapColor(MapColor.SAND).requiresCorrectToolForDrops().strength(3.0F, 9.0F)));
    public static final Block CRYING_OBSIDIAN = register("crying_obsidian", new Block(Properties.of().mapColor(MapColor.COLOR_BLACK).requiresCorrectToolForDrops().strength(50.0F, 1200.0F).lightLevel(s -> 10)));
    public static final Block OBSIDIAN = register("obsidian", new Block(Properties.of().mapColor(MapColor.COLOR_BLACK).requiresCorrectToolForDrops().strength(50.0F, 1200.0F)));
    public static final Block BEDROCK = register("bedrock", new Block(Properties.of().mapColor(MapColor.STONE).strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block BARRIER = register("barrier", new Block(Properties.of().strength(-1.0F, 3600000.8F).noLootTable().noOcclusion()) { @Override protected RenderShape getRenderShape(BlockState s) { return RenderShape.INVISIBLE; } });
    public static final Block GLASS = register("glass", new Block(Properties.of().strength(0.3F).sound(SoundType.GLASS).noOcclusion().isValidSpawn((s, l, p, t) -> false).isRedstoneConductor((s, l, p) -> false).isSuffocating((s, l, p) -> false).isViewBlocking((s, l, p) -> false)));
    public static final Block GLOWSTONE = register("glowstone", new Block(Properties.of().mapColor(MapColor.SAND).strength(0.3F).sound(SoundType.GLASS).lightLevel(s -> 15)));
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(Properties.of().mapColor(MapColor.NETHER).requiresCorrectToolForDrops().lightLevel(s -> 3).strength(0.5F)));
    public static final Block NETHER_WART_BLOCK = register("nether_wart_block", new Block(Properties.of().mapColor(MapColor.COLOR_RED).strength(1.0F).sound(SoundType.NETHER_WART)));
    public static final Block WHITE_WOOL = register("white_wool", new Block(Properties.of().mapColor(MapColor.SNOW).strength(0.8F).sound(SoundType.WOOL).ignitedByLava()));
    public static final Block WHITE_CARPET = register("white_carpet", new CarpetBlock(Properties.of().mapColor(MapColor.SNOW).strength(0.1F).sound(SoundType.WOOL).ignitedByLava()));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(Properties.of().mapColor(MapColor.WOOD).strength(2.0F, 3.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block OAK_LOG = register("oak_log", new RotatedPillarBlock(Properties.of().mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block OAK_LEAVES = register("oak_leaves", leaves());
    public static final Block BIRCH_LEAVES = register("birch_leaves", leaves());
    public static final Block SPRUCE_LEAVES = register("spruce_leaves", leaves());
    /**
     * Minecraft uses a sapling class with a growth stage here; this is an anonymous bush with no
     * stage property or tree growth of its own.
     */
    public static final Block OAK_SAPLING = register("oak_sapling", new BushBlock(plant()) { });
    public static final Block OAK_SLAB = register("oak_slab", new SlabBlock(Properties.of().mapColor(MapColor.WOOD).strength(2.0F, 3.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block OAK_STAIRS = register("oak_stairs", new StairBlock(OAK_PLANKS.defaultBlockState(), Properties.ofFullCopy(OAK_PLANKS)));
    public static final Block OAK_FENCE = register("oak_fence", new FenceBlock(Properties.of().mapColor(MapColor.WOOD).forceSolidOn().strength(2.0F, 3.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(Properties.of().mapColor(MapColor.WOOD).strength(3.0F).noOcclusion().ignitedByLava().pushReaction(PushReaction.DESTROY)));
    public static final Block IRON_DOOR = register("iron_door", new DoorBlock(Properties.of().mapColor(MapColor.METAL).requiresCorrectToolForDrops().strength(5.0F).noOcclusion().pushReaction(PushReaction.DESTROY)));
    public static final Block STONE_SLAB = register("stone_slab", new SlabBlock(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(2.0F, 6.0F)));
    public static final Block IRON_BARS = register("iron_bars", new IronBarsBlock(Properties.of().requiresCorrectToolForDrops().strength(5.0F, 6.0F).sound(SoundType.METAL).noOcclusion()));
    public static final Block COBWEB = register("cobweb", new Block(Properties.of().mapColor(MapColor.WOOL).forceSolidOn().noCollission().requiresCorrectToolForDrops().strength(4.0F)));
    public static final Block SNOW = register("snow", new SnowLayerBlock(Properties.of().mapColor(MapColor.SNOW).replaceable().forceSolidOff().randomTicks().strength(0.1F).requiresCorrectToolForDrops().sound(SoundType.SNOW)));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, Properties.of().mapColor(MapColor.WATER).replaceable().noCollission().strength(100.0F).pushReaction(PushReaction.DESTROY).noLootTable().liquid()));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, Properties.of().mapColor(MapColor.FIRE).replaceable().noCollission().randomTicks().strength(100.0F).lightLevel(s -> 15).pushReaction(PushReaction.DESTROY).noLootTable().liquid()));
    public static final Block FIRE = register("fire", new FireBlock(Properties.of().mapColor(MapColor.FIRE).replaceable().noCollission().instabreak().lightLevel(s -> 15).sound(SoundType.WOOL).pushReaction(PushReaction.DESTROY)));
    public static final Block SOUL_FIRE = register("soul_fire", new SoulFireBlock(Properties.of().mapColor(MapColor.COLOR_LIGHT_BLUE).replaceable().noCollission().instabreak().lightLevel(s -> 10).sound(SoundType.WOOL).pushReaction(PushReaction.DESTROY)));
    public static final Block TORCH = register("torch", new TorchBlock(Properties.of().noCollission().instabreak().lightLevel(s -> 14).sound(SoundType.WOOD).pushReaction(PushReaction.DESTROY)));
    public static final Block WALL_TORCH = register("wall_torch", new WallTorchBlock(Properties.of().noCollission().instabreak().lightLevel(s -> 14).sound(SoundType.WOOD).pushReaction(PushReaction.DESTROY)));
    public static final Block SOUL_TORCH = register("soul_torch", new TorchBlock(Properties.of().noCollission().instabreak().lightLevel(s -> 10).sound(SoundType.WOOD).pushReaction(PushReaction.DESTROY)));
    public static final Block SOUL_WALL_TORCH = register("soul_wall_torch", new WallTorchBlock(Properties.of().noCollission().instabreak().lightLevel(s -> 10).sound(SoundType.WOOD).pushReaction(PushReaction.DESTROY)));
    public static final Block REDSTONE_TORCH = register("redstone_torch", new TorchBlock(Properties.of().noCollission().instabreak().lightLevel(s -> 7).sound(SoundType.WOOD).pushReaction(PushReaction.DESTROY)));
    public static final Block REDSTONE_WALL_TORCH = register("redstone_wall_torch", new WallTorchBlock(Properties.of().noCollission().instabreak().lightLevel(s -> 7).sound(SoundType.WOOD).pushReaction(PushReaction.DESTROY)));
    public static final Block LANTERN = register("lantern", new LanternBlock(Properties.of().mapColor(MapColor.METAL).forceSolidOn().requiresCorrectToolForDrops().strength(3.5F).sound(SoundType.LANTERN).lightLevel(s -> 15).noOcclusion().pushReaction(PushReaction.DESTROY)));
    public static final Block SOUL_LANTERN = register("soul_lantern", new LanternBlock(Properties.of().mapColor(MapColor.METAL).forceSolidOn().requiresCorrectToolForDrops().strength(3.5F).sound(SoundType.LANTERN).lightLevel(s -> 10).noOcclusion().pushReaction(PushReaction.DESTROY)));
    public static final Block CAMPFIRE = register("campfire", new CampfireBlock(true, 1, Properties.of().mapColor(MapColor.PODZOL).strength(2.0F).sound(SoundType.WOOD).lightLevel(s -> s.getValue(CampfireBlock.LIT) ? 15 : 0).noOcclusion().ignitedByLava()));
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", new CampfireBlock(false, 2, Properties.of().mapColor(MapColor.PODZOL).strength(2.0F).sound(SoundType.WOOD).lightLevel(s -> s.getValue(CampfireBlock.LIT) ? 10 : 0).noOcclusion().ignitedByLava()));
    public static final Block LIGHT = register("light", new LightBlock(Properties.of().replaceable().strength(-1.0F, 3600000.8F).mapColor(s -> MapColor.NONE).noLootTable().noOcclusion().lightLevel(LightBlock.LIGHT_EMISSION)));
    public static final Block CANDLE = register("candle", new CandleBlock(Properties.of().mapColor(MapColor.SAND).noOcclusion().strength(0.1F).sound(SoundType.CANDLE).lightLevel(s -> s.getValue(CandleBlock.LIT) ? 3 * s.getValue(CandleBlock.CANDLES) : 0).pushReaction(PushReaction.DESTROY)));
    public static final Block CAKE = register("cake", new Block(Properties.of().forceSolidOn().strength(0.5F).sound(SoundType.WOOL).pushReaction(PushReaction.DESTROY)));
    public static final Block CANDLE_CAKE = register("candle_cake", new CandleCakeBlock(CANDLE, Properties.ofLegacyCopy(CAKE).lightLevel(s -> s.getValue(CandleCakeBlock.LIT) ? 3 : 0)));
    public static final Block CHEST = register("chest", new ChestBlock(Properties.of().mapColor(MapColor.WOOD).strength(2.5F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block RED_BED = register("red_bed", new BedBlock(net.minecraft.world.item.DyeColor.RED, Properties.of().mapColor(MapColor.COLOR_RED).sound(SoundType.WOOD).strength(0.2F).noOcclusion().ignitedByLava().pushReaction(PushReaction.DESTROY)));
    public static final Block CRAFTING_TABLE = register("crafting_table", new Block(Properties.of().mapColor(MapColor.WOOD).strength(2.5F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block FURNACE = register("furnace", new Block(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(3.5F)));
    public static final Block BARREL = register("barrel", new Block(Properties.of().mapColor(MapColor.WOOD).strength(2.5F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block COMPOSTER = register("composter", new Block(Properties.of().mapColor(MapColor.WOOD).strength(0.6F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block LECTERN = register("lectern", new Block(Properties.of().mapColor(MapColor.WOOD).strength(2.5F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block LOOM = register("loom", new Block(Properties.of().mapColor(MapColor.WOOD).strength(2.5F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block CARTOGRAPHY_TABLE = register("cartography_table", new Block(Properties.of().mapColor(MapColor.WOOD).strength(2.5F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block FLETCHING_TABLE = register("fletching_table", new Block(Properties.of().mapColor(MapColor.WOOD).strength(2.5F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block SMITHING_TABLE = register("smithing_table", new Block(Properties.of().mapColor(MapColor.WOOD).strength(2.5F).sound(SoundType.WOOD)));
    public static final Block STONECUTTER = register("stonecutter", new Block(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(3.5F)));
    public static final Block GRINDSTONE = register("grindstone", new Block(Properties.of().mapColor(MapColor.METAL).requiresCorrectToolForDrops().strength(2.0F, 6.0F).pushReaction(PushReaction.BLOCK)));
    public static final Block ANVIL = register("anvil", new Block(Properties.of().mapColor(MapColor.METAL).requiresCorrectToolForDrops().strength(5.0F, 1200.0F).sound(SoundType.ANVIL).pushReaction(PushReaction.BLOCK)));
    public static final Block HOPPER = register("hopper", new Block(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(3.0F, 4.8F).sound(SoundType.METAL).noOcclusion()));
    public static final Block ENCHANTING_TABLE = register("enchanting_table", new Block(Properties.of().mapColor(MapColor.COLOR_RED).requiresCorrectToolForDrops().lightLevel(s -> 7).strength(5.0F, 1200.0F)));
    public static final Block DECORATED_POT = register("decorated_pot", new Block(Properties.of().mapColor(MapColor.COLOR_RED).strength(0.0F, 0.0F).pushReaction(PushReaction.DESTROY).noOcclusion()));
    public static final Block CHISELED_BOOKSHELF = register("chiseled_bookshelf", new Block(Properties.of().mapColor(MapColor.WOOD).strength(1.5F).sound(SoundType.CHISELED_BOOKSHELF).ignitedByLava()));
    /**
     * Minecraft's nether portal is drawn as a model, has an axis property with a thin shape and
     * random ticks, and all three portals move entities through their own classes; here the three
     * are the same anonymous invisible Block, differing only in light level.
     */
    public static final Block NETHER_PORTAL = register("nether_portal", portal(11));
    public static final Block END_PORTAL = register("end_portal", portal(15));
    public static final Block END_GATEWAY = register("end_gateway", portal(15));
    public static final Block MOVING_PISTON = register("moving_piston", new Block(Properties.of().forceSolidOn().strength(-1.0F).dynamicShape().noLootTable().noOcclusion().isRedstoneConductor((s, l, p) -> false).isSuffocating((s, l, p) -> false).isViewBlocking((s, l, p) -> false).pushReaction(PushReaction.BLOCK)));
    public static final Block STRUCTURE_VOID = register("structure_void", new Block(Properties.of().replaceable().noCollission().noLootTable().noTerrainParticles().pushReaction(PushReaction.DESTROY)) { @Override protected net.minecraft.world.phys.shapes.VoxelShape getShape(BlockState s, net.minecraft.world.level.BlockGetter l, net.minecraft.core.BlockPos p, net.minecraft.world.phys.shapes.CollisionContext c) { return box(5, 5, 5, 11, 11, 11); } @Override protected RenderShape getRenderShape(BlockState s) { return RenderShape.INVISIBLE; } });
    public static final Block STRUCTURE_BLOCK = register("structure_block", new Block(Properties.of().mapColor(MapColor.COLOR_LIGHT_GRAY).requiresCorrectToolForDrops().strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block DANDELION = register("dandelion", new FlowerBlock(plant()));
    public static final Block POPPY = register("poppy", new FlowerBlock(plant()));
    /**
     * Minecraft's short grass is its own bonemealable class that grows into tall grass; here it is
     * an anonymous bush.
     */
    public static final Block SHORT_GRASS = register("short_grass", new BushBlock(plant().replaceable()) {});
    public static final Block TALL_GRASS = register("tall_grass", new DoublePlantBlock(plant().replaceable().ignitedByLava()));
    public static final Block SEAGRASS = register("seagrass", new SeagrassBlock(Properties.of().mapColor(MapColor.WATER).replaceable().noCollission().instabreak().sound(SoundType.WET_GRASS).pushReaction(PushReaction.DESTROY)));
    public static final Block LILY_PAD = register("lily_pad", new WaterlilyBlock(Properties.of().mapColor(MapColor.PLANT).instabreak().sound(SoundType.LILY_PAD).noOcclusion().pushReaction(PushReaction.DESTROY)));
    public static final Block PINK_PETALS = register("pink_petals", new PinkPetalsBlock(Properties.of().mapColor(MapColor.PLANT).noCollission().sound(SoundType.PINK_PETALS).pushReaction(PushReaction.DESTROY)));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new SweetBerryBushBlock(Properties.of().mapColor(MapColor.PLANT).randomTicks().noCollission().sound(SoundType.SWEET_BERRY_BUSH).pushReaction(PushReaction.DESTROY)));
    public static final Block WHEAT = register("wheat", new CropBlock(Properties.of().mapColor(MapColor.PLANT).noCollission().randomTicks().instabreak().sound(SoundType.CROP).pushReaction(PushReaction.DESTROY)));
    public static final Block SUGAR_CANE = register("sugar_cane", new SugarCaneBlock(Properties.of().mapColor(MapColor.PLANT).noCollission().randomTicks().instabreak().sound(SoundType.GRASS).ignitedByLava().pushReaction(PushReaction.DESTROY)));
    /**
     * Minecraft's bamboo stalk keys its outline on leaf size, offsets it per position and uses
     * this thin box only for collision; here every state returns the thin box as its shape, with
     * no age or leaves property.
     */
    public static final Block BAMBOO = register("bamboo", new Block(Properties.of().mapColor(MapColor.PLANT).forceSolidOn().randomTicks().instabreak().strength(1.0F).sound(SoundType.BAMBOO).noOcclusion().dynamicShape().ignitedByLava().pushReaction(PushReaction.DESTROY)) { @Override protected net.minecraft.world.phys.shapes.VoxelShape getShape(BlockState s, net.minecraft.world.level.BlockGetter l, net.minecraft.core.BlockPos p, net.minecraft.world.phys.shapes.CollisionContext c) { return box(6.5, 0, 6.5, 9.5, 16, 9.5); } });
    public static final Block CACTUS = register("cactus", new CactusBlock(Properties.of().mapColor(MapColor.PLANT).randomTicks().strength(0.4F).sound(SoundType.WOOL).pushReaction(PushReaction.DESTROY)));
    public static final Block BROWN_MUSHROOM = register("brown_mushroom", new MushroomBlock(Properties.of().mapColor(MapColor.COLOR_BROWN).noCollission().randomTicks().instabreak().sound(SoundType.GRASS).lightLevel(s -> 1).pushReaction(PushReaction.DESTROY)));
    public static final Block RED_MUSHROOM = register("red_mushroom", new MushroomBlock(Properties.of().mapColor(MapColor.COLOR_RED).noCollission().randomTicks().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final Block BROWN_MUSHROOM_BLOCK = register("brown_mushroom_block", new HugeMushroomBlock(Properties.of().mapColor(MapColor.DIRT).strength(0.2F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block RED_MUSHROOM_BLOCK = register("red_mushroom_block", new HugeMushroomBlock(Properties.of().mapColor(MapColor.COLOR_RED).strength(0.2F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block MUSHROOM_STEM = register("mushroom_stem", new HugeMushroomBlock(Properties.of().mapColor(MapColor.WOOL).strength(0.2F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block CRIMSON_FUNGUS = register("crimson_fungus", new FungusBlock(Properties.of().mapColor(MapColor.NETHER).instabreak().noCollission().sound(SoundType.FUNGUS).pushReaction(PushReaction.DESTROY)));
    public static final Block WARPED_FUNGUS = register("warped_fungus", new FungusBlock(Properties.of().mapColor(MapColor.COLOR_CYAN).instabreak().noCollission().sound(SoundType.FUNGUS).pushReaction(PushReaction.DESTROY)));
    public static final Block TWISTING_VINES = register("twisting_vines", new GrowingPlantHeadBlock(Properties.of().mapColor(MapColor.COLOR_CYAN).randomTicks().noCollission().instabreak().sound(SoundType.WEEPING_VINES).pushReaction(PushReaction.DESTROY), net.minecraft.core.Direction.UP, Block.box(4, 0, 4, 12, 15, 12), false, 0.1D));
    public static final Block TWISTING_VINES_PLANT = register("twisting_vines_plant", new GrowingPlantBodyBlock(Properties.of().mapColor(MapColor.COLOR_CYAN).noCollission().instabreak().sound(SoundType.WEEPING_VINES).pushReaction(PushReaction.DESTROY), net.minecraft.core.Direction.UP, Block.box(4, 0, 4, 12, 16, 12), false, () -> (GrowingPlantHeadBlock) TWISTING_VINES));

    static {
        ((GrowingPlantHeadBlock) TWISTING_VINES).withBody(() -> TWISTING_VINES_PLANT);
        // Minecraft loads these tags from data packs with far more members; here each tag holds
        // only the blocks listed, so a check on any other block, such as other leaves or logs, is
        // false.
        tag(BlockTags.LEAVES, OAK_LEAVES, BIRCH_LEAVES, SPRUCE_LEAVES);
        tag(BlockTags.LOGS, OAK_LOG);
        tag(BlockTags.PLANKS, OAK_PLANKS);
        tag(BlockTags.FIRE, FIRE, SOUL_FIRE);
        tag(BlockTags.CAMPFIRES, CAMPFIRE, SOUL_CAMPFIRE);
        tag(BlockTags.CROPS, WHEAT);
        tag(BlockTags.FLOWERS, DANDELION, POPPY, PINK_PETALS);
        tag(BlockTags.SOUL_FIRE_BASE_BLOCKS, SOUL_SAND, SOUL_SOIL);
        tag(BlockTags.DIRT, DIRT, GRASS_BLOCK, PODZOL, COARSE_DIRT, MYCELIUM, ROOTED_DIRT, MOSS_BLOCK, MUD);
        tag(BlockTags.WOOL, WHITE_WOOL);
        tag(BlockTags.WOOL_CARPETS, WHITE_CARPET);
        tag(BlockTags.SAND, SAND);
        tag(BlockTags.CANDLES, CANDLE);
        tag(BlockTags.CLIMBABLE, TWISTING_VINES, TWISTING_VINES_PLANT);
        tag(BlockTags.BASE_STONE_OVERWORLD, STONE);
        // NYLIUM is bound empty, while Minecraft's holds crimson and warped nylium, so checks
        // against it fail unless another caller adds blocks through tag.
        tag(BlockTags.NYLIUM);
        tag(BlockTags.DRAGON_IMMUNE, BARRIER, BEDROCK, END_PORTAL, END_GATEWAY, MOVING_PISTON, OBSIDIAN, CRYING_OBSIDIAN, STRUCTURE_BLOCK);
        tag(BlockTags.WITHER_IMMUNE, BARRIER, BEDROCK, END_PORTAL, END_GATEWAY, MOVING_PISTON, STRUCTURE_BLOCK);
        tag(BlockTags.WITHER_SUMMON_BASE_BLOCKS, SOUL_SAND, SOUL_SOIL);
        tag(BlockTags.FEATURES_CANNOT_REPLACE, BEDROCK, CHEST, END_PORTAL, END_GATEWAY);
        tag(BlockTags.MINEABLE_WITH_PICKAXE, STONE, COBBLESTONE, END_STONE, END_STONE_BRICKS, OBSIDIAN, CRYING_OBSIDIAN, MAGMA_BLOCK, STONE_SLAB, IRON_BARS,
                IRON_DOOR, LANTERN, SOUL_LANTERN, FURNACE, STONECUTTER, GRINDSTONE, ANVIL, HOPPER, ENCHANTING_TABLE);
        tagFluid(FluidTags.WATER, Fluids.WATER, Fluids.FLOWING_WATER);
        tagFluid(FluidTags.LAVA, Fluids.LAVA, Fluids.FLOWING_LAVA);
    }

    private Blocks() {}

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }
    private static Block leaves() {
        // Minecraft's leaves let ocelots and parrots spawn on them and are never redstone
        // conductors; the stub refuses every spawn and sets no conductor rule.
        return new LeavesBlock(Properties.of().mapColor(MapColor.PLANT).strength(0.2F).randomTicks().sound(SoundType.GRASS).noOcclusion()
                .isValidSpawn((s, l, p, t) -> false).isSuffocating((s, l, p) -> false).isViewBlocking((s, l, p) -> false).ignitedByLava().pushReaction(PushReaction.DESTROY));
    }
    private static Properties plant() {
        return Properties.of().mapColor(MapColor.PLANT).noCollission().instabreak().sound(SoundType.GRASS).offsetType(net.minecraft.world.level.block.state.BlockBehaviour.OffsetType.XZ).pushReaction(PushReaction.DESTROY);
    }
    private static Block portal(int light) {
        return new Block(Properties.of().noCollission().strength(-1.0F, 3600000.0F).noLootTable().lightLevel(s -> light).pushReaction(PushReaction.BLOCK)) {
            @Override protected RenderShape getRenderShape(BlockState s) { return RenderShape.INVISIBLE; }
        };
    }
    /** Fills a vanilla block tag (there is no datapack here). */
    public static void tag(TagKey<Block> tag, Block... blocks) {
        ((MappedRegistry<Block>) BuiltInRegistries.BLOCK).bindTag(tag, addAll(((MappedRegistry<Block>) BuiltInRegistries.BLOCK).getTagValues(tag), blocks));
    }
    private static void tagFluid(TagKey<Fluid> tag, Fluid... fluids) {
        ((MappedRegistry<Fluid>) BuiltInRegistries.FLUID).bindTag(tag, addAll(((MappedRegistry<Fluid>) BuiltInRegistries.FLUID).getTagValues(tag), fluids));
    }
    @SafeVarargs
    private static <T> List<T> addAll(java.util.Collection<T> existing, T... more) {
        List<T> all = new java.util.ArrayList<>(existing);
        all.addAll(List.of(more));
        return all;
    }
}
