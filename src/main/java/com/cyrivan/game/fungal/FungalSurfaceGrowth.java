/*
 * Grows fungal mushrooms, spore pods, veins and mulch forerunners on surfaces, and every block
 * placement goes through tryPlaceGeneratedSurfaceGrowth. That guard requires a loaded, dry,
 * replaceable, unprotected and non-fungal cell, a support that may host growth, and a state that
 * can survive there. tryGrowMushroom chooses the block and tries all six faces from a random
 * start; tryGrowMushroomAround runs it on the replaceable neighbours of a support. Veins need a
 * sturdy non-fungal floor. Forerunners place outward-facing mulch, or infect the support when the
 * neighbouring cell is already fungal.
 */
package com.cyrivan.game.fungal;

import com.cyrivan.registry.GodBlocks;
import com.cyrivan.world.block.fungal.FungalMulchBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** Small, surface-only mycelial growth in loaded places. */
public final class FungalSurfaceGrowth {
    private FungalSurfaceGrowth() {}

    public static boolean canSupportMushroom(BlockState state) {
        // Accepts vanilla mycelium, the colony core, the three infested blocks, or any state
        // GodFungalLogic treats as an overlay substrate.
        return state.is(Blocks.MYCELIUM)
                || state.is(GodBlocks.FUNGAL_COLONY_CORE.get())
                || state.is(GodBlocks.FUNGAL_INFESTED_EARTH.get())
                || state.is(GodBlocks.FUNGAL_INFESTED_STONE.get())
                || state.is(GodBlocks.FUNGAL_INFESTED_WOOD.get())
                || GodFungalLogic.isMycelialOverlaySubstrate(state);
    }

    public static boolean tryGrowMushroom(ServerLevel level, BlockPos pos, RandomSource random) {
        if (!level.isLoaded(pos)) return false;
        BlockState growth = GodBlocks.FUNGAL_MUSHROOM.get().defaultBlockState();
        // A 1-in-12 roll can turn the mushroom into a spore pod, but only if canGrowAt finds the
        // 3x3x3 area loaded and pod-free. Short-circuiting means that area scan runs only after a
        // successful roll.
        if (growth.is(GodBlocks.FUNGAL_MUSHROOM.get()) && random.nextInt(12) == 0
                && FungalSporeLogic.canGrowAt(level, pos)) {
            growth = GodBlocks.FUNGAL_SPORE_POD.get().defaultBlockState();
        }
        Direction[] faces = Direction.values();
        // The random start keeps any direction from being favoured, and the modulo wraps around so
        // each face is tried once: a start of 4 tries 4, 5, 0, 1, 2, 3.
        int start = random.nextInt(faces.length);
        for (int i = 0; i < faces.length; i++) {
            Direction face = faces[(start + i) % faces.length];
            // Only mushrooms need growing space; a spore pod skips this check.
            if (growth.is(GodBlocks.FUNGAL_MUSHROOM.get())
                    && !FungalMushroomMaturation.spaceForGrowth(level, pos, face, false)) continue;
            // The support sits behind the growth, so the growth faces away from it.
            BlockPos support = pos.relative(face.getOpposite());
            if (!level.isLoaded(support)) continue;
            BlockState supportState = level.getBlockState(support);
            if (!canSupportMushroom(supportState)) continue;
            boolean overlay = GodFungalLogic.isMycelialOverlaySubstrate(supportState);
            // Overlay substrates skip the sturdy-face test that other supports must pass.
            if (!overlay && !supportState.isFaceSturdy(level, support, face)) continue;
            BlockState placement = growth.hasProperty(BlockStateProperties.FACING)
                    ? growth.setValue(BlockStateProperties.FACING, face)
                    : growth;
            // The first face whose placement succeeds ends the search.
            if (tryPlaceGeneratedSurfaceGrowth(level, pos, placement)) return true;
        }
        return false;
    }

    /** Tries each neighbouring replaceable cell, starting from a random direction. */
    public static boolean tryGrowMushroomAround(
            ServerLevel level, BlockPos support, RandomSource random) {
        Direction[] faces = Direction.values();
        int start = random.nextInt(faces.length);
        for (int i = 0; i < faces.length; i++) {
            BlockPos cell = support.relative(faces[(start + i) % faces.length]);
            // Only replaceable neighbours are tried, and tryGrowMushroom then chooses its own
            // support around that cell, which need not be the given support.
            if (level.getBlockState(cell).canBeReplaced() && tryGrowMushroom(level, cell, random)) {
                return true;
            }
        }
        return false;
    }

    public static boolean tryPlaceVeins(ServerLevel level, BlockPos pos) {
        // Veins need a floor below with a sturdy top face that is not already fungal terrain.
        BlockState support = level.getBlockState(pos.below());
        if (GodFungalLogic.isFungalTerrainBlock(support)
                || !support.isFaceSturdy(level, pos.below(), Direction.UP)) return false;
        return tryPlaceGeneratedSurfaceGrowth(
                level, pos, GodBlocks.FUNGAL_VEINS.get().defaultBlockState());
    }

    /** Checks whether forerunner growth may spread from the given face of the support. */
    public static boolean canPlaceForerunner(ServerLevel level, BlockPos support, Direction face) {
        if (!level.isLoaded(support) || !level.isLoaded(support.relative(face))) return false;
        BlockState host = level.getBlockState(support);
        // The host must not be fungal terrain, and must be either an overlay substrate or sturdy
        // on the given face.
        if (GodFungalLogic.isFungalTerrainBlock(host)
                || (!GodFungalLogic.isMycelialOverlaySubstrate(host)
                        && !host.isFaceSturdy(level, support, face))) return false;
        BlockPos cell = support.relative(face);
        BlockState current = level.getBlockState(cell);
        if (!FungalTerrainPolicy.isDry(host) || !FungalTerrainPolicy.isDry(current)
                || FungalTerrainPolicy.isProtected(level, support, host)
                || FungalTerrainPolicy.isProtected(level, cell, current)
                || GodFungalLogic.isInDestructiveSunlight(level, cell)) return false;
        // For a cell that is already fungal, the answer depends on whether the support can be
        // infected; otherwise the cell must be replaceable.
        return GodFungalLogic.isFungalGrowthOrTerrainBlock(current)
                ? GodFungalLogic.canInfectTerrain(level, support)
                : current.canBeReplaced();
    }

    public static boolean tryPlaceForerunner(ServerLevel level, BlockPos support, Direction face) {
        if (!canPlaceForerunner(level, support, face)) return false;
        BlockPos cell = support.relative(face);
        BlockState current = level.getBlockState(cell);
        // Mirrors the branch in canPlaceForerunner: an already fungal cell makes the support get
        // infected instead of a new block being placed.
        if (GodFungalLogic.isFungalGrowthOrTerrainBlock(current)) {
            return GodFungalLogic.tryInfectTerrain(level, support);
        }
        // Mulch is oriented through FungalMulchBlock.FACE, while the guard below reads only
        // BlockStateProperties.FACING to find a support and otherwise checks the block beneath.
        BlockState forerunner = GodBlocks.FUNGAL_MULCH.get().defaultBlockState()
                .setValue(FungalMulchBlock.FACE, face);
        return tryPlaceGeneratedSurfaceGrowth(level, cell, forerunner);
    }

    /** Shared, non-destructive guard for every spontaneous mycelial surface growth. */
    private static boolean tryPlaceGeneratedSurfaceGrowth(
            ServerLevel level, BlockPos pos, BlockState growth) {
        if (!level.isLoaded(pos)) return false;
        BlockState current = level.getBlockState(pos);
        // A growth without FACING is treated as floor growth, supported from below.
        Direction face = growth.hasProperty(BlockStateProperties.FACING)
                ? growth.getValue(BlockStateProperties.FACING)
                : Direction.UP;
        BlockPos support = pos.relative(face.getOpposite());
        // The support must be loaded and allowed to host growth. The target must be unprotected,
        // dry, out of destructive sunlight, replaceable and not already fungal, and the new state
        // must be able to survive there.
        if (!level.isLoaded(support)
                || FungalTerrainPolicy.isProtected(level, pos, current)
                || !FungalTerrainPolicy.canHostGrowth(
                        level, support, level.getBlockState(support))
                || !FungalTerrainPolicy.isDry(current)
                || GodFungalLogic.isInDestructiveSunlight(level, pos)
                || !current.canBeReplaced()
                || GodFungalLogic.isFungalGrowthOrTerrainBlock(current)
                || !growth.canSurvive(level, pos)) return false;
        // UPDATE_ALL sends the change to neighbours and clients; the result of setBlock is
        // returned unchanged.
        return level.setBlock(pos, growth, Block.UPDATE_ALL);
    }
}
