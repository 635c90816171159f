/*
 * Classifies items and block states for rooted Plant heart cores. Decisions rest on three cyrivan
 * block tags, vanilla plant tags and block classes. stateFromItem maps an item stack to the block
 * state it would plant, with isHeartCore as the gate. growthFamily sorts states into column, tree
 * or general growth. isAquatic and growthPercent report water affinity and age progress.
 */
package com.cyrivan.game.plant.root;

import com.cyrivan.registry.GodBlocks;
import com.cyrivan.registry.GodItems;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

/** Decides which items and blocks may become rooted Plant heart cores or groundcover. */
public final class PlantHeartCorePolicy {
    /**
     * Data-pack tags defining column-style cores, tree-style cores and extra groundcover.
     */
    private static final TagKey<Block> COLUMN_HEART_CORES = BlockTags.create(
        ResourceLocation.fromNamespaceAndPath("cyrivan", "rooted_column_heart_cores"));
    private static final TagKey<Block> TREE_HEART_CORES = BlockTags.create(
        ResourceLocation.fromNamespaceAndPath("cyrivan", "rooted_tree_heart_cores"));
    private static final TagKey<Block> GROUNDCOVER = BlockTags.create(
        ResourceLocation.fromNamespaceAndPath(
            "cyrivan", "plant_heart_core_groundcover"));

    public enum GrowthFamily {
        COLUMN,
        TREE,
        GENERAL
    }

    private PlantHeartCorePolicy() { }

    /**
     * The bloomling seed is mapped to its flower before the BlockItem test, whatever its item
     * class. Null stacks, non-block items and blocks that fail isHeartCore give null.
     */
    public static BlockState stateFromItem(ItemStack stack) {
        if (stack != null && stack.is(GodItems.TERRA_BLOOMLING_SEED.get())) {
            return GodBlocks.TERRA_BLOOMLING_FLOWER.get().defaultBlockState();
        }
        if (stack == null || !(stack.getItem() instanceof BlockItem blockItem)) {
            return null;
        }
        BlockState state = blockItem.getBlock().defaultBlockState();
        return isHeartCore(state) ? state : null;
    }

    public static boolean isValid(ItemStack stack) {
        return stateFromItem(stack) != null;
    }

    /**
     * Accepts procedural plants, tree-core and column-core tags, cactus and anything counted as
     * groundcover; null and air are rejected.
     */
    public static boolean isHeartCore(BlockState state) {
        return state != null && !state.isAir() && (isProcedural(state)
            || state.is(TREE_HEART_CORES)
            || state.is(net.minecraft.world.level.block.Blocks.CACTUS)
            || state.is(COLUMN_HEART_CORES)
                || isGroundcover(state));
    }

    public static boolean isGroundcover(BlockState state) {
        return state != null && !state.isAir()
            && (state.is(GROUNDCOVER) || isProceduralGroundcover(state));
    }

    public static boolean isFoliage(BlockState state) {
        return isProcedural(state) || isGroundcover(state);
    }

    /** Natural plant blocks: bushes, double plants, bonemealables, leaves and the plant tags. */
    public static boolean isProcedural(BlockState state) {
        if (state == null || state.isAir()) return false;
        Block block = state.getBlock();
        return block instanceof BushBlock || block instanceof DoublePlantBlock
            || block instanceof BonemealableBlock || block instanceof LeavesBlock
            || state.is(BlockTags.FLOWERS) || state.is(BlockTags.SAPLINGS)
            || state.is(BlockTags.LEAVES) || state.is(BlockTags.CROPS);
    }

    /**
     * Column checks come first, so a block in both the column and tree tags is COLUMN.
     * Growing-plant stems, cactus, bamboo and sugar cane are also COLUMN; null and air fall to
     * GENERAL.
     */
    public static GrowthFamily growthFamily(BlockState state) {
        if (state == null || state.isAir()) return GrowthFamily.GENERAL;
        if (state.getBlock() instanceof net.minecraft.world.level.block.GrowingPlantBlock
                || state.is(COLUMN_HEART_CORES)
                || state.is(net.minecraft.world.level.block.Blocks.CACTUS)
                || state.is(net.minecraft.world.level.block.Blocks.BAMBOO)
                || state.is(net.minecraft.world.level.block.Blocks.SUGAR_CANE)) {
            return GrowthFamily.COLUMN;
        }
        return state.is(TREE_HEART_CORES) ? GrowthFamily.TREE : GrowthFamily.GENERAL;
    }

    /**
     * A block counts as aquatic if its fluid is water. A waterloggable block also counts even when
     * dry, because the check tests a copy of the state with WATERLOGGED set to true.
     */
    public static boolean isAquatic(BlockState state) {
        if (state == null || state.isAir()) return false;
        if (state.getFluidState().is(net.minecraft.tags.FluidTags.WATER)) return true;

        return state.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.WATERLOGGED)
            && state.setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.WATERLOGGED, true)
                .getFluidState().is(net.minecraft.tags.FluidTags.WATER);
    }

    /** Age as a percentage of its maximum; -1 if the block has no age property. */
    public static int growthPercent(BlockState state) {
        // Uses the largest possible value of the "age" property as the maximum. For example, with
        // ages 0 to 7 and current age 3, round(300 / 7) gives 43. A property whose maximum is 0
        // reports 100.
        IntegerProperty age = propertyNamed(state, "age");
        if (age == null) return -1;
        int current = state.getValue(age);
        int maximum = age.getPossibleValues().stream()
            .mapToInt(Integer::intValue).max().orElse(0);
        return maximum <= 0 ? 100 : net.minecraft.util.Mth.clamp(
            Math.round(current * 100f / maximum), 0, 100);
    }

    /** Does not match full cubes such as stone, ores, planks, terracotta, or wool. */
    private static boolean isProceduralGroundcover(BlockState state) {
        Block block = state.getBlock();
        return !state.isCollisionShapeFullBlock(
                net.minecraft.world.level.EmptyBlockGetter.INSTANCE, BlockPos.ZERO)
            && (block instanceof BushBlock || block instanceof BonemealableBlock
                || state.is(BlockTags.FLOWERS) || state.is(BlockTags.CROPS)
                || state.is(BlockTags.SAPLINGS) || state.is(BlockTags.LEAVES));
    }

    /**
     * Returns the first integer property whose name matches exactly; null, air or no match gives
     * null.
     */
    private static IntegerProperty propertyNamed(BlockState state, String name) {
        if (state == null || state.isAir()) return null;

        for (Property<?> property : state.getProperties()) {
            if (property instanceof IntegerProperty integer && name.equals(property.getName())) {
                return integer;
            }
        }

        return null;
    }
}
