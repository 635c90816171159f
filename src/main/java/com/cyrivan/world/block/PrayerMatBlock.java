package com.cyrivan.world.block;

import com.cyrivan.game.spirit.SpiritDreamInvitations;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A carpet to kneel on. Using it while standing on it enters a long spirit visit for the player's
 * own faith; the visit itself decides who may enter.
 */
public final class PrayerMatBlock extends CarpetBlock {
    public static final MapCodec<PrayerMatBlock> CODEC = simpleCodec(PrayerMatBlock::new);

    public PrayerMatBlock(Properties properties) {
        super(properties);
    }

    @Override
    public MapCodec<? extends CarpetBlock> codec() {
        return CODEC;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (player instanceof ServerPlayer serverPlayer) {
            // A refusal has already told the player why, so the click is consumed either way.
            SpiritDreamInvitations.enterFromMat(serverPlayer, pos);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.SUCCESS;
    }
}
