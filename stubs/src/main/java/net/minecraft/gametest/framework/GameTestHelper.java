// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.gametest.framework;

import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** What a test body sees: its level, positions relative to its structure, scheduling and asserts. */
public class GameTestHelper {
    private final GameTestInfo testInfo;
    private ResourceKey<Biome> biome;

    public GameTestHelper(GameTestInfo testInfo) { this.testInfo = testInfo; }

    public ServerLevel getLevel() { return testInfo.getLevel(); }

    /**
     * The offset is added as it stands, so the test's rotation is ignored here and in relativePos
     * and absoluteVec. The game turns these positions by the test's rotation about the structure
     * block, so only unrotated tests get the same positions from both.
     */
    public BlockPos absolutePos(BlockPos relative) { return testInfo.getStructureBlockPos().offset(relative); }

    public BlockPos relativePos(BlockPos absolute) { return absolute.subtract(testInfo.getStructureBlockPos()); }

    public Vec3 absoluteVec(Vec3 relative) { return relative.add(Vec3.atLowerCornerOf(testInfo.getStructureBlockPos())); }

    public AABB getBounds() { return testInfo.getStructureBounds(); }

    public BlockState getBlockState(BlockPos relative) { return getLevel().getBlockState(absolutePos(relative)); }

    public void setBlock(BlockPos relative, Block block) { setBlock(relative, block.defaultBlockState()); }

    public void setBlock(BlockPos relative, BlockState state) { getLevel().setBlock(absolutePos(relative), state, 3); }

    public void setBlock(int x, int y, int z, Block block) { setBlock(new BlockPos(x, y, z), block); }

    public void setBlock(int x, int y, int z, BlockState state) { setBlock(new BlockPos(x, y, z), state); }

    /** Every position of the structure, relative to its corner. */
    public void forEveryBlockInStructure(Consumer<BlockPos> consumer) {
        var size = testInfo.getStructureSize();
        for (int x = 0; x < size.getX(); x++)
            for (int y = 0; y < size.getY(); y++)
                for (int z = 0; z < size.getZ(); z++) consumer.accept(new BlockPos(x, y, z));
    }

    /** Sets the biome over the whole structure (a margin of one block around it included). */
    public void setBiome(ResourceKey<Biome> biome) {
        this.biome = biome;
        AABB bounds = getBounds();
        BlockPos from = BlockPos.containing(bounds.minX - 1, bounds.minY - 1, bounds.minZ - 1);
        BlockPos to = BlockPos.containing(bounds.maxX + 1, bounds.maxY + 1, bounds.maxZ + 1);
        getLevel().setBiome(from, to, net.minecraft.world.level.biome.Biomes.holder(biome));
    }

    public long getTick() { return testInfo.getTick(); }

    public void runAfterDelay(long delay, Runnable runnable) { testInfo.schedule(delay, runnable); }

    public void onEachTick(Runnable runnable) { testInfo.everyTick(runnable); }

    public void succeedWhen(Runnable condition) { testInfo.succeedWhen(condition); }

    public GameTestSequence startSequence() { return testInfo.createSequence(); }

    public void succeed() { testInfo.succeed(); }

    public void fail(String message) { throw new GameTestAssertException(message); }

    public void fail(String message, BlockPos pos) { throw new GameTestAssertException(message + " at " + pos); }

    public void assertTrue(boolean condition, String message) { if (!condition) throw new GameTestAssertException(message); }

    public void assertFalse(boolean condition, String message) { if (condition) throw new GameTestAssertException(message); }

}
