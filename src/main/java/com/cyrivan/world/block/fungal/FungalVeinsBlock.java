/*
 * A one-pixel-thin floor layer that stays only where the block below has a sturdy top face or is
 * judged fungal terrain by GodFungalLogic. When its floor changes it turns to air if that support
 * no longer holds. Random ticks go to GodFungalLogic's sunlight decay check, and living entities
 * inside it on the server are handed to GodFungalLogic for infection.
 */
package com.cyrivan.world.block.fungal;

import com.cyrivan.game.fungal.GodFungalLogic;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Thin veins that infested ground pushes up onto the floor above it. They lie on a sturdy top face,
 * infect what walks through them and wither in destructive sunlight.
 */
public final class FungalVeinsBlock extends Block {
    public static final MapCodec<FungalVeinsBlock> CODEC = simpleCodec(FungalVeinsBlock::new);
    /**
     * The full 16 by 16 footprint, but only 1 of 16 pixels high, so the outline is a flat layer on
     * the floor.
     */
    private static final VoxelShape SHAPE = box(0.0, 0.0, 0.0, 16.0, 1.0, 16.0);

    public FungalVeinsBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos position) {
        BlockPos floor = position.below();
        BlockState floorState = level.getBlockState(floor);
        // Either test is enough, so fungal terrain holds the veins even where its top face is not
        // sturdy.
        return floorState.isFaceSturdy(level, floor, Direction.UP) || GodFungalLogic.isFungalTerrainBlock(floorState);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor, LevelAccessor level,
                                     BlockPos position, BlockPos neighborPosition) {
        // Only a change from below (DOWN) is checked, because canSurvive reads just the floor;
        // changes on other sides return the state unchanged.
        return direction == Direction.DOWN && !state.canSurvive(level, position) ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos position, RandomSource random) {
        GodFungalLogic.tryDecayFungalBlockInSunlight(level, position, state, random, 3);
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos position, Entity entity) {
        // Infection runs only on a server level and only for living entities; any other entity
        // passes through with no effect.
        if (level instanceof ServerLevel && entity instanceof LivingEntity living) {
            GodFungalLogic.infectFromFungalGround(living);
        }
        // The default entityInside handling still runs after the infection step.
        super.entityInside(state, level, position, entity);
    }
}
