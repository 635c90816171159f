/*
 * A spore pod that bursts when ready, then recharges for sixty 20-tick steps before it can burst
 * again, all driven by block ticks it schedules itself. READY sets the pod's height and decides
 * whether tick tries a full burst, while RECHARGE counts down the steps left. Random ticks apply
 * sunlight decay and restart the loop for a ready pod that has lost its scheduled tick.
 * Right-clicking shows ready or recharging on the action bar.
 */
package com.cyrivan.world.block.fungal;

import com.cyrivan.game.fungal.FungalBlockAccess;
import com.cyrivan.game.fungal.FungalSporeLogic;
import com.cyrivan.game.fungal.FungalSporePolicy;
import com.cyrivan.game.fungal.GodFungalLogic;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class FungalSporePodBlock extends FungalMushroomBlock {
    public static final MapCodec<FungalSporePodBlock> CODEC = simpleCodec(FungalSporePodBlock::new);
    public static final BooleanProperty READY = BooleanProperty.create("ready");
    /**
     * Steps left before the pod is ready again: 60 right after a burst, 1 on the last step.
     */
    public static final IntegerProperty RECHARGE = IntegerProperty.create("recharge", 1, 60);

    public FungalSporePodBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(READY, true).setValue(RECHARGE, 60));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
        // Only READY changes the shape: 4 pixels tall when ready and 1.6 when spent, measured out
        // from the attached face.
        double height = state.getValue(READY) ? 4.0 : 1.6;
        return switch (state.getValue(FACE)) {
            case UP -> box(2.0, 0.0, 3.0, 14.0, height, 15.0);
            case DOWN -> box(2.0, 16.0 - height, 1.0, 14.0, 16.0, 13.0);
            case NORTH -> box(2.0, 3.0, 16.0 - height, 14.0, 15.0, 16.0);
            case SOUTH -> box(2.0, 3.0, 0.0, 14.0, 15.0, height);
            case WEST -> box(16.0 - height, 3.0, 2.0, 16.0, 15.0, 14.0);
            case EAST -> box(0.0, 3.0, 2.0, height, 15.0, 14.0);
        };
    }

    @Override
    protected MapCodec<? extends BushBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(READY, RECHARGE);
    }

    @Override
    public void onPlace(BlockState state, Level level, BlockPos position, BlockState previous, boolean moved) {
        // Schedules only when the pod is newly placed, not when tick rewrites its own state, so no
        // second tick loop starts.
        if (level instanceof ServerLevel serverLevel && !previous.is(this)) {
            serverLevel.scheduleTick(position, this, 20 + serverLevel.random.nextInt(20));
        }
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos position, RandomSource random) {
        if (GodFungalLogic.isInDestructiveSunlight(level, position)) {
            GodFungalLogic.tryDecayFungalBlockInSunlight(level, position, state, random, 3);
            return;
        }
        // Restarts the loop for a ready pod whose scheduled tick is missing. A recharging pod is
        // not checked here.
        if (state.getValue(READY) && !level.getBlockTicks().hasScheduledTick(position, this)) {
            level.scheduleTick(position, this, 20 + random.nextInt(20));
        }
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos position, RandomSource random) {
        // A pod that can no longer survive breaks without drops.
        if (!state.canSurvive(level, position)) {
            level.destroyBlock(position, false);
            return;
        }
        if (!state.getValue(READY)) {
            int recharge = state.getValue(RECHARGE);
            // While recharging, FungalSporePolicy decides from the remaining count whether another
            // burst is emitted, called with false.
            if (FungalSporePolicy.cloudActive(recharge)) FungalSporeLogic.burst(level, position, false);
            final BlockState next;
            // Trace: after a burst RECHARGE is 60, and each 20-tick step lowers it from 60 to 59
            // and on down to 1. The step at 1 sets READY and resets the count to 60, so recharging
            // spans 60 steps, or 1200 game ticks.
            if (recharge == 1) {
                next = state.setValue(READY, true).setValue(RECHARGE, 60);
            } else {
                next = state.setValue(RECHARGE, recharge - 1);
            }
            // Count-only steps use flag 0 and send nothing to clients, since the shape reads only
            // READY. The step that restores READY uses UPDATE_CLIENTS.
            level.setBlock(position, next, recharge == 1 ? Block.UPDATE_CLIENTS : 0);
            level.scheduleTick(position, this, 20);
            return;
        }
        // A ready pod bursts only out of sunlight, and turns spent only when burst reports
        // success; otherwise it stays ready and tries again.
        if (!GodFungalLogic.isInDestructiveSunlight(level, position)
                && FungalSporeLogic.burst(level, position, true)) {
            level.setBlock(position, state.setValue(READY, false).setValue(RECHARGE, 60), Block.UPDATE_CLIENTS);
        }
        // Reads the block back from the level because the state may have just changed. A pod that
        // just fired waits exactly 20 ticks, and a pod that is still ready waits 20 to 39.
        level.scheduleTick(position, this, 20 + (level.getBlockState(position).getValue(READY) ? random.nextInt(20) : 0));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos position, Player player, BlockHitResult hit) {
        // Permission is checked on the server only, and the client always returns SUCCESS.
        if (!level.isClientSide && !FungalBlockAccess.mayInteract(player)) {
            return InteractionResult.FAIL;
        }
        if (!level.isClientSide) {
            String key = state.getValue(READY) ? "cyrivan.fungal.spore_pod.ready" : "cyrivan.fungal.spore_pod.recharging";
            // The true flag puts the message on the action bar instead of in chat.
            player.displayClientMessage(Component.translatable(key), true);
        }
        return InteractionResult.SUCCESS;
    }
}
