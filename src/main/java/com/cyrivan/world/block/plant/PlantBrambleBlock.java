package com.cyrivan.world.block.plant;

import com.cyrivan.game.plant.defense.PlantDefensePolicy;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A cell of a Flora bramble hedge. It fills its cell for targeting but has no collision: Flora
 * climbs through it, while anyone else is caught in the thorns and slowed. It holds source water
 * when placed in it.
 */
public class PlantBrambleBlock extends Block implements SimpleWaterloggedBlock {
    public static final MapCodec<PlantBrambleBlock> CODEC = simpleCodec(PlantBrambleBlock::new);
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    /** How strongly the thorns hold an entity that is not of Flora. */
    private static final Vec3 THORN_SLOWDOWN = new Vec3(0.6D, 0.5D, 0.6D);

    public PlantBrambleBlock(final BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(WATERLOGGED, false));
    }

    @Override
    protected MapCodec<? extends PlantBrambleBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(WATERLOGGED);
    }

    @Override
    public BlockState getStateForPlacement(final BlockPlaceContext context) {
        return defaultBlockState().setValue(WATERLOGGED,
                context.getLevel().getFluidState(context.getClickedPos()).getType() == Fluids.WATER);
    }

    @Override
    protected FluidState getFluidState(final BlockState state) {
        return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }

    @Override
    protected BlockState updateShape(final BlockState state, final Direction direction, final BlockState neighbor,
                                     final LevelAccessor level, final BlockPos pos, final BlockPos neighborPos) {
        if (state.getValue(WATERLOGGED)) {
            level.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
        }
        return state;
    }

    @Override
    protected VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos,
                                  final CollisionContext context) {
        return Shapes.block();
    }

    @Override
    protected VoxelShape getCollisionShape(final BlockState state, final BlockGetter level, final BlockPos pos,
                                           final CollisionContext context) {
        // Brambles are found by outline traces only; climbing is driven by the climb logic.
        return Shapes.empty();
    }

    @Override
    protected boolean propagatesSkylightDown(final BlockState state, final BlockGetter level, final BlockPos pos) {
        return !state.getValue(WATERLOGGED);
    }

    @Override
    protected void entityInside(final BlockState state, final Level level, final BlockPos pos, final Entity entity) {
        // Only the server judges allegiance. Flora and its allies pass freely; anything else the
        // plant defenses would target is held back by the thorns.
        if (!level.isClientSide && entity instanceof LivingEntity && !PlantDefensePolicy.shouldIgnore(entity)) {
            entity.makeStuckInBlock(state, THORN_SLOWDOWN);
        }
        super.entityInside(state, level, pos, entity);
    }
}
