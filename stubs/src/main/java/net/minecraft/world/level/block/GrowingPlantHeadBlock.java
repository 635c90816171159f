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

public class GrowingPlantHeadBlock extends GrowingPlantBlock implements BonemealableBlock {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_25;
    public static final int MAX_AGE = 25;
    private final double growPerTickProbability;
    private java.util.function.Supplier<Block> body = () -> this;
    public GrowingPlantHeadBlock(Properties properties, Direction growthDirection, VoxelShape shape, boolean scheduleFluidTicks, double growPerTickProbability) {
        super(properties, growthDirection, shape, scheduleFluidTicks);
        this.growPerTickProbability = growPerTickProbability;
        registerDefaultState(defaultBlockState().setValue(AGE, 0));
    }
    public GrowingPlantHeadBlock withBody(java.util.function.Supplier<Block> body) { this.body = body; return this; }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(AGE); }
    @Override protected GrowingPlantHeadBlock getHeadBlock() { return this; }
    @Override protected Block getBodyBlock() { return body.get(); }
    public BlockState getStateForPlacement(LevelAccessor level) { return defaultBlockState().setValue(AGE, level.getRandom().nextInt(MAX_AGE)); }
    public boolean isMaxAge(BlockState state) { return state.getValue(AGE) == MAX_AGE; }
    protected BlockState getGrowIntoState(BlockState state, RandomSource random) { return state.cycle(AGE); }
    /**
     * Minecraft leaves this check to each plant; this stub accepts air only.
     */
    protected boolean canGrowInto(BlockState state) { return state.isAir(); }
    @Override protected boolean isRandomlyTicking(BlockState state) { return state.getValue(AGE) < MAX_AGE; }
    @Override protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (state.getValue(AGE) < MAX_AGE && random.nextDouble() < growPerTickProbability) {
            BlockPos next = pos.relative(growthDirection);
            if (canGrowInto(level.getBlockState(next))) level.setBlockAndUpdate(next, getGrowIntoState(state, level.random));
        }
    }
    @Override public boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state) { return canGrowInto(level.getBlockState(pos.relative(growthDirection))); }
    @Override public boolean isBonemealSuccess(Level level, RandomSource random, BlockPos pos, BlockState state) { return true; }
    /**
     * One block is placed per use, its AGE cycled by one, and at MAX_AGE cycle wraps it to 0;
     * Minecraft's head grows a random number of blocks per bone meal, capping AGE at MAX_AGE.
     */
    @Override public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
        BlockPos next = pos.relative(growthDirection);
        if (canGrowInto(level.getBlockState(next))) level.setBlockAndUpdate(next, getGrowIntoState(state, random));
    }
}
