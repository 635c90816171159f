/*
 * A block drawn through its block entity and holding a WindGuardianDormantBlockEntity. On the
 * server, using it with an empty hand passes the server player and that block entity to
 * GodWindLogic.rideDormantWindGuardian. A true result consumes the interaction; otherwise it
 * passes. On the client it always reports success without calling that logic.
 */
package com.cyrivan.world.block.wind;

import com.cyrivan.game.wind.GodWindLogic;
import com.cyrivan.world.block.entity.wind.WindGuardianDormantBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A wind guardian resting at its altar. Its block entity keeps the guardian; its renderer draws
 * the sleeping guardian. A Wind rider who uses it wakes it and mounts it.
 */
public final class WindGuardianDormantBlock extends BaseEntityBlock {
    public static final MapCodec<WindGuardianDormantBlock> CODEC = simpleCodec(WindGuardianDormantBlock::new);
    /**
     * 12 by 12 pixels wide, inset 2 on each side, and a full 16 pixels tall.
     */
    private static final VoxelShape SHAPE = box(2.0, 0.0, 2.0, 14.0, 16.0, 14.0);

    public WindGuardianDormantBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // ENTITYBLOCK_ANIMATED skips the baked model, so only a block entity renderer draws this
        // block.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new WindGuardianDormantBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(level instanceof ServerLevel serverLevel)) {
            // The client answers SUCCESS at once, and the server decides the real outcome.
            return InteractionResult.SUCCESS;
        }
        // The checks run in order: a server player, then a block entity of the expected type at
        // pos, then the ride call, which is made only if the first two hold.
        if (player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof WindGuardianDormantBlockEntity dormant
                && GodWindLogic.rideDormantWindGuardian(serverLevel, dormant, serverPlayer)) {
            // CONSUME marks the use as handled once the guardian is ridden.
            return InteractionResult.CONSUME;
        }
        // PASS lets other interaction handling go on when any check fails or the ride is refused.
        return InteractionResult.PASS;
    }
}
