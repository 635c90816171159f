package com.cyrivan.world.block.fungal;

import com.cyrivan.game.fungal.FungalBlockAccess;
import com.cyrivan.game.fungal.FungalMushroomMaturation;
import com.cyrivan.game.fungal.GodFungalLogic;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A colony mushroom. It grows on any face of fungal terrain, facing away from its support, and
 * delivers biomass to the nearest colony core once per cycle on a scheduled tick. Random ticks
 * decay it in destructive sunlight or ask for it to mature into a giant.
 */
public class FungalMushroomBlock extends BushBlock {
    public static final MapCodec<FungalMushroomBlock> CODEC = simpleCodec(FungalMushroomBlock::new);
    /**
     * The direction the growth faces; its support lies behind it. Shared with the generic FACING
     * property so placement code that only knows FACING finds the same value.
     */
    public static final DirectionProperty FACE = BlockStateProperties.FACING;

    public FungalMushroomBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACE, Direction.UP));
    }

    @Override
    protected MapCodec<? extends BushBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACE);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
        // A 6×6×6 pixel mushroom standing out from the face it grows on.
        return switch (state.getValue(FACE)) {
            case UP -> box(5.0, 0.0, 5.0, 11.0, 6.0, 11.0);
            case DOWN -> box(5.0, 10.0, 5.0, 11.0, 16.0, 11.0);
            case NORTH -> box(5.0, 5.0, 10.0, 11.0, 11.0, 16.0);
            case SOUTH -> box(5.0, 5.0, 0.0, 11.0, 11.0, 6.0);
            case WEST -> box(10.0, 5.0, 5.0, 16.0, 11.0, 11.0);
            case EAST -> box(0.0, 5.0, 5.0, 6.0, 11.0, 11.0);
        };
    }

    @Override
    protected boolean mayPlaceOn(BlockState state, BlockGetter level, BlockPos position) {
        return GodFungalLogic.canSupportFungalMushroom(state);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos position) {
        Direction face = state.getValue(FACE);
        BlockPos support = position.relative(face.getOpposite());
        BlockState supportState = level.getBlockState(support);
        // Overlay substrates carry growth without a sturdy face; anything else must present one.
        return mayPlaceOn(supportState, level, support)
                && (GodFungalLogic.isMycelialOverlaySubstrate(supportState)
                || supportState.isFaceSturdy(level, support, face));
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor, LevelAccessor level,
                                     BlockPos position, BlockPos neighborPosition) {
        // Only a change of the support can unseat the growth.
        if (direction == state.getValue(FACE).getOpposite() && !state.canSurvive(level, position)) {
            return Blocks.AIR.defaultBlockState();
        }
        return state;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = defaultBlockState().setValue(FACE, context.getClickedFace());
        return state.canSurvive(context.getLevel(), context.getClickedPos()) ? state : null;
    }

    /** Giants and elders deliver on the giant cycle, plain mushrooms on the lesser one. */
    protected boolean giant() {
        return false;
    }

    @Override
    public void onPlace(BlockState state, Level level, BlockPos position, BlockState previous, boolean moved) {
        super.onPlace(state, level, position, previous, moved);
        // A state change of the same block keeps the delivery already scheduled.
        if (level instanceof ServerLevel serverLevel && !previous.is(this)) {
            scheduleDelivery(serverLevel, position);
        }
    }

    private void scheduleDelivery(ServerLevel level, BlockPos position) {
        level.scheduleTick(position, this, GodFungalLogic.mushroomBiomassDeliveryDelayTicks(level, position, giant()));
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos position, RandomSource random) {
        if (!state.canSurvive(level, position)) {
            level.destroyBlock(position, false);
            return;
        }
        if (giant()) {
            GodFungalLogic.deliverGiantMushroomBiomass(level, position, random);
        } else {
            GodFungalLogic.deliverLesserMushroomBiomass(level, position, random);
        }
        // The delivery may have replaced the block, so only a mushroom still here reschedules.
        if (level.getBlockState(position).is(this)) {
            scheduleDelivery(level, position);
        }
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos position, RandomSource random) {
        if (GodFungalLogic.isInDestructiveSunlight(level, position)) {
            GodFungalLogic.tryDecayFungalBlockInSunlight(level, position, state, random, 3);
            return;
        }
        // A delivery whose scheduled tick was lost gets one again here.
        if (!level.getBlockTicks().hasScheduledTick(position, this)) {
            scheduleDelivery(level, position);
        }
        // Maturation checks darkness, spacing and donors itself; the request is queued and runs
        // only if this state is unchanged by then.
        FungalMushroomMaturation.request(level, position, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos position, Player player, BlockHitResult hit) {
        if (!level.isClientSide && !FungalBlockAccess.mayInteract(player)) {
            return InteractionResult.PASS;
        }
        if (level instanceof ServerLevel serverLevel) {
            // Fungal players read the time until this mushroom's next biomass delivery.
            player.displayClientMessage(Component.translatable("cyrivan.fungal.mushroom.delivery",
                    GodFungalLogic.secondsUntilMushroomBiomassDelivery(serverLevel, position, giant())), true);
        }
        return InteractionResult.SUCCESS;
    }
}
