/*
 * One block class serves both the fungal biomass and the fungal colony core, branching on which of
 * the two registered blocks a state belongs to. Each is a thin slab attached to one face of a
 * neighbour, with no collision. Each owns a FungalBiomassBlockEntity that ticks and holds the
 * figures. Right-clicking on the server reports that entity's state: a corpse status for biomass,
 * and a colony summary for the core, where sneaking also toggles its expansion mode.
 */
package com.cyrivan.world.block.fungal;

import com.cyrivan.game.fungal.FungalBlockAccess;
import com.cyrivan.game.fungal.FungalTerrainPolicy;
import com.cyrivan.game.fungal.GodFungalLogic;
import com.cyrivan.registry.GodBlockEntities;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.world.block.entity.fungal.FungalBiomassBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class FungalBiomassBlock extends BaseEntityBlock {
    /**
     * Points away from the supporting block, and the slab sits against the opposite side of its
     * cell.
     */
    public static final DirectionProperty FACE = BlockStateProperties.FACING;
    public static final MapCodec<FungalBiomassBlock> CODEC = simpleCodec(FungalBiomassBlock::new);
    /**
     * Floor slab, 5 pixels high with a 1-pixel inset on each side, used for UP and as the
     * fallback.
     */
    private static final VoxelShape SHAPE = Block.box(1.0, 0.0, 1.0, 15.0, 5.0, 15.0);

    public FungalBiomassBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACE, Direction.UP));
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
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
        // Each case turns the floor slab so it lies against the support. For example, FACE NORTH
        // means the support is to the south, so the slab fills z 11 to 16.
        return switch (state.getValue(FACE)) {
            case DOWN -> Block.box(1.0, 11.0, 1.0, 15.0, 16.0, 15.0);
            case NORTH -> Block.box(1.0, 1.0, 11.0, 15.0, 15.0, 16.0);
            case SOUTH -> Block.box(1.0, 1.0, 0.0, 15.0, 15.0, 5.0);
            case WEST -> Block.box(11.0, 1.0, 1.0, 16.0, 15.0, 15.0);
            case EAST -> Block.box(0.0, 1.0, 1.0, 5.0, 15.0, 15.0);
            default -> SHAPE;
        };
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
        // Entities pass through, while getShape still gives the outline.
        return Shapes.empty();
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos position) {
        // The core takes its support side from FACE. Biomass takes it from its block entity, and
        // uses the block below when no such entity is at the position.
        Direction attachment;
        if (state.is(GodBlocks.FUNGAL_COLONY_CORE.get())) {
            attachment = state.getValue(FACE).getOpposite();
        } else if (level.getBlockEntity(position) instanceof FungalBiomassBlockEntity mass) {
            attachment = mass.getBodyAttachment();
        } else {
            attachment = Direction.DOWN;
        }
        BlockPos support = position.relative(attachment);
        BlockState supportState = level.getBlockState(support);
        // The support must not itself be biomass or a core. It must also either offer a sturdy
        // face toward this block or be fungal terrain.
        return !supportState.is(GodBlocks.FUNGAL_BIOMASS.get())
                && !supportState.is(GodBlocks.FUNGAL_COLONY_CORE.get())
                && (supportState.isFaceSturdy(level, support, attachment.getOpposite())
                || GodFungalLogic.isFungalTerrainBlock(supportState));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACE);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        var clicked = context.getLevel().getBlockState(context.getClickedPos());
        // Placement is refused unless FungalTerrainPolicy.isDry accepts the state already at the
        // placement position.
        if (!FungalTerrainPolicy.isDry(clicked)) return null;
        BlockState state = defaultBlockState().setValue(FACE, context.getClickedFace());
        // Only the core is survival-checked here. Biomass placement skips canSurvive.
        return state.is(GodBlocks.FUNGAL_COLONY_CORE.get()) && !state.canSurvive(context.getLevel(), context.getClickedPos()) ? null : state;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos position, BlockState state) {
        return new FungalBiomassBlockEntity(position, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos position, Player player, BlockHitResult hit) {
        // The permission check runs only on the server. The client answers by block type alone:
        // SUCCESS for either fungal block, PASS for anything else.
        if (!level.isClientSide && !FungalBlockAccess.mayInteract(player)) {
            return InteractionResult.FAIL;
        }
        if (level.isClientSide) {
            return state.is(GodBlocks.FUNGAL_COLONY_CORE.get()) || state.is(GodBlocks.FUNGAL_BIOMASS.get())
                    ? InteractionResult.SUCCESS
                    : InteractionResult.PASS;
        }
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.PASS;
        if (!(level instanceof ServerLevel serverLevel)) return InteractionResult.PASS;
        if (level.getBlockEntity(position) instanceof FungalBiomassBlockEntity mass) {
            if (!state.is(GodBlocks.FUNGAL_COLONY_CORE.get())) {
                // Biomass without a body source gives no message.
                if (!mass.hasBodySource()) return InteractionResult.PASS;
                // Cooldown codes: a positive value is the seconds left, -1 means unlinked, -2
                // means full, and any other value, such as 0, reads as complete.
                int deliveryCooldown = mass.getSecondsUntilNextBiomassDelivery(serverLevel);
                Component deliveryMessage = deliveryCooldown > 0
                        ? Component.translatable("cyrivan.fungal.corpse.delivery.pending", deliveryCooldown)
                        : deliveryCooldown == -1
                        ? Component.translatable("cyrivan.fungal.corpse.delivery.unlinked")
                        : deliveryCooldown == -2
                        ? Component.translatable("cyrivan.fungal.corpse.delivery.full")
                        : Component.translatable("cyrivan.fungal.corpse.delivery.complete");
                // Any block that is not the main corpse body gets only the footprint message.
                if (!mass.isMainCorpseBody()) {
                    serverPlayer.displayClientMessage(Component.translatable("cyrivan.fungal.corpse.status.footprint"), false);
                } else if (mass.isDigestedRemains()) {
                    serverPlayer.displayClientMessage(Component.translatable(
                            "cyrivan.fungal.corpse.status.remains",
                            mass.getBiomass(),
                            mass.getRemainingColonyBiomassYield(),
                            deliveryMessage
                    ), false);
                } else if (mass.isDecomposingBody()) {
                    // Progress is multiplied by 100 and rounded, so 0.456 shows as 46.
                    serverPlayer.displayClientMessage(Component.translatable(
                            "cyrivan.fungal.corpse.status.decomposing",
                            Math.round(mass.getDigestionProgress() * 100.0F),
                            mass.getBiomass(),
                            mass.getRemainingColonyBiomassYield(),
                            deliveryMessage
                    ), false);
                } else {
                    serverPlayer.displayClientMessage(Component.translatable(
                            "cyrivan.fungal.corpse.status.spent",
                            mass.getBiomass()
                    ), false);
                }
                return InteractionResult.SUCCESS;
            }
            // Sneaking toggles the mode before the report is built, so the message already shows
            // the new mode.
            if (serverPlayer.isShiftKeyDown()) mass.toggleExpansionMode();
            serverPlayer.displayClientMessage(Component.translatable("cyrivan.fungal.colony_core.status",
                    mass.getBiomass(), mass.getMilitaryBiomass(), mass.getMilitaryBiomassReserveMax(), mass.getCarrionStockMass(),
                    mass.isExpansionMode()
                            ? Component.translatable("cyrivan.fungal.colony_core.mode.expansion")
                            : Component.translatable("cyrivan.fungal.colony_core.mode.passive"),
                    mass.getLastBiomassGenerated(), mass.getLastBiomassSpent(), GodFungalLogic.colonyHunterMassCost()), false);
            return InteractionResult.SUCCESS;
        }
        // With no fungal block entity at the position, there is nothing to report.
        return InteractionResult.PASS;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // createTickerHelper returns a ticker only when the requested type is the fungal biomass
        // entity type, which is what makes the cast hold.
        return createTickerHelper(type, GodBlockEntities.FUNGAL_BIOMASS.get(),
                (tickLevel, position, tickState, blockEntity) -> FungalBiomassBlockEntity.tick(
                        tickLevel, position, tickState, (FungalBiomassBlockEntity) blockEntity));
    }
}
