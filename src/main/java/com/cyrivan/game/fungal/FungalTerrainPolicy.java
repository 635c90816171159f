/*
 * Stateless predicates on block states shared by the growth and terrain code. They decide whether
 * a state holds fluid, whether a block is protected from infection (immune tag, block entity or
 * menu provider), whether a support may host growth, whether a surface may be infected, and
 * whether a state is vanilla mycelium. The colony core and mycelium are matched by registry id
 * rather than by block object.
 */
package com.cyrivan.game.fungal;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Stateless surface predicates shared by terrain and growth code. */
public final class FungalTerrainPolicy {
    private static final ResourceLocation VANILLA_MYCELIUM =
            ResourceLocation.withDefaultNamespace("mycelium");
    private static final ResourceLocation COLONY_CORE =
            ResourceLocation.fromNamespaceAndPath("cyrivan", "fungal_colony_core");
    /**
     * Tagged blocks are always protected and can never host growth, not even the colony core.
     */
    public static final TagKey<Block> INFECTION_IMMUNE = BlockTags.create(
            ResourceLocation.fromNamespaceAndPath("cyrivan", "fungal_infection_immune"));

    private FungalTerrainPolicy() {}

    /** True when the state holds no fluid. */
    public static boolean isDry(BlockState state) {
        return state.getFluidState().isEmpty();
    }

    /** Protect explicit immunities and functional or occupied block entities. */
    public static boolean isProtected(BlockGetter level, BlockPos pos, BlockState state) {
        // Both the state flag and the actual block entity at pos are checked; the menu-provider
        // test runs only when a full Level is available.
        return state.is(INFECTION_IMMUNE) || state.hasBlockEntity() || level.getBlockEntity(pos) != null
                || (level instanceof Level world && state.getMenuProvider(world, pos) != null);
    }

    /** Protected blocks may host growth only when they are the colony core. */
    public static boolean canHostGrowth(BlockGetter level, BlockPos pos, BlockState state) {
        // A colony core with a block entity counts as protected but can still host growth, unless
        // it carries the immunity tag.
        return !state.is(INFECTION_IMMUNE)
                && (COLONY_CORE.equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()))
                || !isProtected(level, pos, state));
    }

    /** Fluid-separated access is permitted, but fluid-only contact is not. */
    public static boolean canInfectSurface(BlockGetter level, BlockPos pos) {
        // Loading is checked only for a ServerLevel; other getters read the state directly.
        if (level instanceof ServerLevel server && !server.isLoaded(pos)) return false;
        BlockState target = level.getBlockState(pos);
        if (!isDry(target) || isProtected(level, pos, target)) return false;
        boolean touchedWater = false;
        // The first dry neighbour that is air or replaceable returns true at once, even if water
        // touches another side. A fluid neighbour only sets the flag, and unloaded neighbours are
        // skipped. Example: water above with solid stone on every other side gives false, while
        // solid dry blocks on all six sides give true.
        for (Direction direction : Direction.values()) {
            BlockPos near = pos.relative(direction);
            if (level instanceof ServerLevel server && !server.isLoaded(near)) continue;
            BlockState state = level.getBlockState(near);
            if (!isDry(state)) {
                touchedWater = true;
            } else if (state.isAir() || state.canBeReplaced()) {
                return true;
            }
        }
        return !touchedWater;
    }

    /** True only for vanilla mycelium. */
    public static boolean isPassiveVanillaSubstrate(BlockState state) {
        // A null state returns false instead of being looked up.
        return state != null && isPassiveVanillaSubstrate(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
    }

    static boolean isPassiveVanillaSubstrate(ResourceLocation blockId) {
        return VANILLA_MYCELIUM.equals(blockId);
    }
}
