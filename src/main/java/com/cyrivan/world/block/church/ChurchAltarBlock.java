package com.cyrivan.world.block.church;

import com.cyrivan.game.support.EssenceItem;
import com.cyrivan.game.support.GodSupportLogic;
import com.cyrivan.game.world.GodChurchLogic;
import com.cyrivan.registry.GodBlockEntities;
import com.cyrivan.registry.GodItems;
import com.cyrivan.world.block.entity.church.ChurchAltarBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The church altar. An essence claims it, sieges it or, for its own faith, only shows it; the
 * creative fuel raises its level; a themed item is offered to it. Anything else, and an empty
 * hand, opens its screen. Stored faith slows mining, and only faiths the altar allows may break
 * it. Its fallen levels travel with the dropped altar.
 */
public final class ChurchAltarBlock extends BaseEntityBlock {
    public static final MapCodec<ChurchAltarBlock> CODEC = simpleCodec(ChurchAltarBlock::new);

    public ChurchAltarBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ChurchAltarBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the server simulates altars.
        return level.isClientSide ? null : createTickerHelper(type, GodBlockEntities.CHURCH_ALTAR.get(),
                ChurchAltarBlockEntity::tick);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                              InteractionHand hand, BlockHitResult hit) {
        if (stack.isEmpty()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (level.isClientSide) {
            return ItemInteractionResult.SUCCESS;
        }
        if (!(player instanceof ServerPlayer serverPlayer)
                || !(level.getBlockEntity(pos) instanceof ChurchAltarBlockEntity altar)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (stack.getItem() instanceof EssenceItem essence) {
            // An essence of the altar's own faith only inspects it: it is neither spent nor used
            // to drain the altar.
            if (altar.isClaimed() && essence.godType() == altar.godType()) {
                GodChurchLogic.openAltarScreen(serverPlayer, altar);
                return ItemInteractionResult.SUCCESS;
            }
            return GodChurchLogic.claimWithEssence(serverPlayer, altar, stack)
                    ? ItemInteractionResult.SUCCESS : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (stack.is(GodItems.CREATIVE_ALTAR_FUEL.get())) {
            return GodChurchLogic.useCreativeAltarFuel(serverPlayer, altar, stack)
                    ? ItemInteractionResult.SUCCESS : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (altar.isClaimed() && altar.isDrained()) {
            // A drained altar takes no offerings; the click is consumed so the menu does not open
            // over the explanation.
            GodSupportLogic.showTransientPlayerMessage(serverPlayer, Component.translatable("cyrivan.church.offering_drained"));
            return ItemInteractionResult.SUCCESS;
        }
        // An unclaimed altar takes no offerings and falls back to its screen.
        return GodChurchLogic.offerQuestItem(serverPlayer, altar, stack)
                ? ItemInteractionResult.SUCCESS : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        if (!(player instanceof ServerPlayer serverPlayer)
                || !(level.getBlockEntity(pos) instanceof ChurchAltarBlockEntity altar)) {
            return InteractionResult.PASS;
        }
        // Sneaking prays at the altar; a plain click opens it.
        if (serverPlayer.isShiftKeyDown() && GodChurchLogic.donateFaith(serverPlayer, altar)) {
            return InteractionResult.CONSUME;
        }
        GodChurchLogic.openAltarScreen(serverPlayer, altar);
        return InteractionResult.CONSUME;
    }

    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof ChurchAltarBlockEntity altar) {
            // Faiths the altar refuses make no progress; stored faith slows everyone else.
            if (!altar.canBeBrokenBy(player)) {
                return 0.0F;
            }
            return (float) (super.getDestroyProgress(state, player, level, pos) / Math.max(1.0D, altar.miningTimeMultiplier()));
        }
        return super.getDestroyProgress(state, player, level, pos);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // A survival break drops the altar with the levels it had reached, so placing it again
        // can recover them.
        if (level instanceof ServerLevel && !player.isCreative()
                && level.getBlockEntity(pos) instanceof ChurchAltarBlockEntity altar) {
            ItemStack drop = new ItemStack(GodItems.CHURCH_ALTAR.get());
            CompoundTag data = new CompoundTag();
            data.put(ChurchAltarBlockEntity.PORTABLE_HISTORY_KEY, altar.portableHistory());
            drop.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
            popResource(level, pos, drop);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The territory goes with the altar block, not with a change of its state.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof ChurchAltarBlockEntity altar) {
            altar.removeTerritory();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
