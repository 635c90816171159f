/*
 * Random ticks drive the spread of infested blocks. Sunlight can decay them; infested wood runs
 * its conversion step and reports its stem; and every non-cap variant may sprout veins above and
 * mushrooms around. Placement, scheduled ticks and removal keep FungalTreeProductionLogic informed
 * about stems and caps. Living entities inside the block are infected on the server.
 */
package com.cyrivan.world.block.fungal;

import com.cyrivan.game.fungal.FungalSurfaceGrowth;
import com.cyrivan.game.fungal.FungalTreeProductionLogic;
import com.cyrivan.game.fungal.GodFungalLogic;
import com.cyrivan.registry.GodBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class FungalInfestedBlock extends Block {
    public FungalInfestedBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos position, RandomSource random) {
        // The tick ends after the decay attempt, so a block in destructive sunlight never spreads
        // on that tick.
        if (GodFungalLogic.isInDestructiveSunlight(level, position)) {
            GodFungalLogic.tryDecayFungalBlockInSunlight(level, position, state, random, 8);
            return;
        }
        // Cap blocks do nothing more on random ticks.
        if (state.is(GodBlocks.FUNGAL_INFESTED_BROWN_CAP.get()) || state.is(GodBlocks.FUNGAL_INFESTED_RED_CAP.get())) {
            return;
        }

        if (state.is(GodBlocks.FUNGAL_INFESTED_WOOD.get())) {
            GodFungalLogic.tickInfestedWoodConversion(level, position, random);
            FungalTreeProductionLogic.observeStem(level, position);
        }
        // Two independent rolls: veins on the block above at 1 in 3, and mushrooms nearby at 1 in
        // 5, so both fire on the same tick 1 time in 15.
        if (random.nextInt(3) == 0) FungalSurfaceGrowth.tryPlaceVeins(level, position.above());
        if (random.nextInt(5) == 0) FungalSurfaceGrowth.tryGrowMushroomAround(level, position, random);
    }

    @Override
    public void onPlace(BlockState state, Level level, BlockPos position, BlockState previous, boolean movedByPiston) {
        super.onPlace(state, level, position, previous, movedByPiston);
        if (level instanceof ServerLevel serverLevel) {
            // Server only: a new wood block is registered as a stem, a new brown or red cap as a
            // cap.
            if (state.is(GodBlocks.FUNGAL_INFESTED_WOOD.get())) {
                FungalTreeProductionLogic.observeStem(serverLevel, position);
            } else if (state.is(GodBlocks.FUNGAL_INFESTED_BROWN_CAP.get())
                    || state.is(GodBlocks.FUNGAL_INFESTED_RED_CAP.get())) {
                FungalTreeProductionLogic.observeCap(serverLevel, position);
            }
        }
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos position, RandomSource random) {
        // Only wood acts on scheduled ticks, and other variants ignore them.
        if (state.is(GodBlocks.FUNGAL_INFESTED_WOOD.get())) {
            FungalTreeProductionLogic.tick(level, position);
        }
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos position, BlockState newState, boolean movedByPiston) {
        // Blocks are compared, not states, so a state change within the same block keeps the stem.
        // Only wood is forgotten on removal; caps are not.
        if (state.getBlock() != newState.getBlock()
                && state.is(GodBlocks.FUNGAL_INFESTED_WOOD.get())
                && level instanceof ServerLevel serverLevel) {
            FungalTreeProductionLogic.forget(serverLevel, position);
        }
        super.onRemove(state, level, position, newState, movedByPiston);
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos position, Entity entity) {
        // Infection runs on the server, and only for living entities.
        if (level instanceof ServerLevel && entity instanceof LivingEntity living) {
            GodFungalLogic.infectFromFungalGround(living);
        }
        super.entityInside(state, level, position, entity);
    }

    @Override
    protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
        return super.getVisualShape(state, level, position, context);
    }
}
