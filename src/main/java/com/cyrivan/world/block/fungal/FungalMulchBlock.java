/*
 * A one-pixel fungal mat lying on one face of a host block, with that face stored in `FACE`. It
 * stays only while the host behind it passes the fungal growth policy and is fungal terrain, an
 * overlay substrate or sturdy on that face. `updateShape` rechecks this when the host changes and
 * turns the mat into air otherwise. Random ticks hand it to the shared sunlight decay, and on the
 * server any living entity inside it is infected.
 */
package com.cyrivan.world.block.fungal;

import com.cyrivan.game.fungal.FungalTerrainPolicy;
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
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Mulch is the forerunner of a colony's spread and what spent biomass leaves behind: a thin mat on
 * any face of its host. It infects what walks through it and rots away in destructive sunlight.
 */
public final class FungalMulchBlock extends Block {
    public static final MapCodec<FungalMulchBlock> CODEC = simpleCodec(FungalMulchBlock::new);
    /** The face of the host the mat lies on; the host lies behind it. */
    public static final DirectionProperty FACE = BlockStateProperties.FACING;

    public FungalMulchBlock(Properties properties) {
        super(properties);
        // Face UP means the mat rests on top of the block below it.
        registerDefaultState(stateDefinition.any().setValue(FACE, Direction.UP));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACE);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
        // A one-pixel mat pressed against the host.
        return switch (state.getValue(FACE)) {
            // Face UP puts the slab at y 0 to 1, on the floor of the cell; face DOWN puts it at y
            // 15 to 16, under a host above.
            case UP -> box(0.0, 0.0, 0.0, 16.0, 1.0, 16.0);
            case DOWN -> box(0.0, 15.0, 0.0, 16.0, 16.0, 16.0);
            case NORTH -> box(0.0, 0.0, 15.0, 16.0, 16.0, 16.0);
            case SOUTH -> box(0.0, 0.0, 0.0, 16.0, 16.0, 1.0);
            case WEST -> box(15.0, 0.0, 0.0, 16.0, 16.0, 16.0);
            case EAST -> box(0.0, 0.0, 0.0, 1.0, 16.0, 16.0);
        };
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos position) {
        Direction face = state.getValue(FACE);
        // The host is behind the face: for face UP, `position` moved DOWN, the block underneath.
        BlockPos host = position.relative(face.getOpposite());
        BlockState hostState = level.getBlockState(host);
        // The growth policy must pass first; then any one of fungal terrain, an overlay substrate
        // or a sturdy face on the mat's side is enough.
        return FungalTerrainPolicy.canHostGrowth(level, host, hostState)
                && (GodFungalLogic.isFungalTerrainBlock(hostState)
                || GodFungalLogic.isMycelialOverlaySubstrate(hostState)
                || hostState.isFaceSturdy(level, host, face));
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor, LevelAccessor level,
                                     BlockPos position, BlockPos neighborPosition) {
        // Only an update from the host's direction triggers the check; changes on the other five
        // sides leave the mat as it is.
        if (direction == state.getValue(FACE).getOpposite() && !state.canSurvive(level, position)) {
            return Blocks.AIR.defaultBlockState();
        }
        return state;
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos position, RandomSource random) {
        // Passes 4 as the last argument, where the mushroom block passes 3.
        GodFungalLogic.tryDecayFungalBlockInSunlight(level, position, state, random, 4);
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos position, Entity entity) {
        // Client levels are skipped so the infection is applied only by the server; the `super`
        // call still runs on both sides.
        if (level instanceof ServerLevel && entity instanceof LivingEntity living) {
            GodFungalLogic.infectFromFungalGround(living);
        }
        super.entityInside(state, level, position, entity);
    }
}
