// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BedBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public static final EnumProperty<BedPart> PART = BlockStateProperties.BED_PART;
    public static final BooleanProperty OCCUPIED = BlockStateProperties.OCCUPIED;
    private final net.minecraft.world.item.DyeColor color;
    public BedBlock(net.minecraft.world.item.DyeColor color, Properties properties) {
        super(properties); this.color = color;
        registerDefaultState(defaultBlockState().setValue(PART, BedPart.FOOT).setValue(OCCUPIED, false));
    }
    public net.minecraft.world.item.DyeColor getColor() { return color; }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING, PART, OCCUPIED); }
    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return box(0, 0, 0, 16, 9, 16); }
    /**
     * Null here, where Minecraft's beds create a bed block entity.
     */
    @Override public net.minecraft.world.level.block.entity.BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return null; }
    /**
     * Sleeping: at night the player lies down in the bed (and stays until it is woken), unless (out of
     * creative) a monster within 8 blocks across and 5 up or down is preventing its rest.
     */
    @Override protected net.minecraft.world.InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            net.minecraft.world.phys.BlockHitResult hit) {
        if (level.isClientSide()) return net.minecraft.world.InteractionResult.CONSUME;
        // Unlike Minecraft, no check of the dimension, the bed part, occupancy or the player's
        // distance is made here; only daytime and nearby monsters stop the sleep.
        if (level.isDay()) {
            player.displayClientMessage(net.minecraft.network.chat.Component.translatableWithFallback("block.minecraft.bed.no_sleep",
                    "You can sleep only at night or during thunderstorms"), true);
        } else if (!player.isCreative() && !level.getEntitiesOfClass(net.minecraft.world.entity.monster.Monster.class,
                new net.minecraft.world.phys.AABB(pos).inflate(8.0D, 5.0D, 8.0D), monster -> monster.isPreventingPlayerRest(player)).isEmpty()) {
            player.displayClientMessage(net.minecraft.network.chat.Component.translatableWithFallback("block.minecraft.bed.not_safe",
                    "You may not rest now; there are monsters nearby"), true);
        } else {
            player.startSleeping(pos);
        }
        return net.minecraft.world.InteractionResult.SUCCESS;
    }
}
