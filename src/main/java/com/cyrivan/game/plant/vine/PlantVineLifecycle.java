/*
 * Manages plant vine columns: it places a line of vine blocks along a growth direction and
 * registers it in CyriVanWorldData, grows it segment by segment, cuts it at a hit block, and
 * repairs or re-measures it from the blocks actually in the world. Each column record holds a
 * height and a next growth tick, and every change here updates them and then calls
 * markPlantVinesDirty so the saved data is rewritten. Growth is driven from randomTick on the tip
 * block, which first corrects the stored height to the measured one. Every vine state comes from
 * stateFor, which sets FACING and a position-derived AGE.
 */
package com.cyrivan.game.plant.vine;

import com.cyrivan.data.DivineRole;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.plant.bramble.PlantBrambleLifecycle;
import com.cyrivan.game.world.GodConsecrationLogic;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.world.block.plant.PlantVineBlock;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class PlantVineLifecycle {
    private PlantVineLifecycle() {
    }

    /**
     * Only the GOD role gets the god limit; every other role gets the follower limit.
     */
    public static int limit(CyriVanSavedData.DivineAlignment alignment) {
        return alignment.role() == DivineRole.GOD ? GodTuning.plantVineGodLimit() : GodTuning.plantVineFollowerLimit();
    }

    public static int growthInterval() {
        return GodTuning.plantVineGrowthTicks();
    }

    /**
     * Regrowth after an enemy break waits the growth interval times a multiplier; for example, 100
     * growth ticks and a multiplier of 3 give 300 ticks.
     */
    public static int enemyBreakRegrowthInterval() {
        return GodTuning.plantVineGrowthTicks() * GodTuning.plantEnemyBreakRegrowthMultiplier();
    }

    public static boolean isValidSupport(BlockState state) {
        // Judges the state alone: it tests the upward face against an empty getter at the origin,
        // so no world context is used, and bramble states always count.
        return PlantBrambleLifecycle.isState(state) || state.isFaceSturdy(EmptyBlockGetter.INSTANCE, BlockPos.ZERO, Direction.UP);
    }

    public static boolean canPlaceBase(ServerLevel level, BlockPos supportPos, BlockPos basePos) {
        // getNearest picks the axis closest to the support-to-base vector; a base directly east of
        // its support gives EAST, and that face of the support must be sturdy.
        Direction direction = Direction.getNearest(
                basePos.getX() - supportPos.getX(),
                basePos.getY() - supportPos.getY(),
                basePos.getZ() - supportPos.getZ()
        );
        return level.isLoaded(supportPos) && level.isLoaded(basePos) && level.getBlockState(basePos).canBeReplaced() && validSupport(level, supportPos, direction);
    }

    public static boolean validSupport(ServerLevel level, BlockPos supportPos, Direction direction) {
        if (!level.isLoaded(supportPos)) {
            return false;
        }
        BlockState state = level.getBlockState(supportPos);
        return PlantBrambleLifecycle.isState(state) || state.isFaceSturdy(level, supportPos, direction);
    }

    public static void place(ServerLevel level, CyriVanWorldData worldData, UUID ownerId, BlockPos basePos, int height, long nextGrowthTick) {
        place(level, worldData, ownerId, basePos, height, nextGrowthTick, Direction.UP);
    }

    public static void place(
            ServerLevel level,
            CyriVanWorldData worldData,
            UUID ownerId,
            BlockPos basePos,
            int height,
            long nextGrowthTick,
            Direction direction
    ) {
        // Places height blocks starting at basePos and stepping along direction; with height 0
        // nothing is placed, but the column is still registered.
        for (int offset = 0; offset < height; offset++) {
            BlockPos placePos = basePos.relative(direction, offset);
            level.setBlock(placePos, stateFor(placePos, direction), Block.UPDATE_ALL);
        }
        worldData.addPlantVine(ownerId, GodType.PLANT, level.dimension(), basePos, height, nextGrowthTick, direction);
    }

    public static boolean grow(ServerLevel level, CyriVanWorldData worldData, CyriVanWorldData.PlantVineColumn column, int amount) {
        // Stored heights below 1 count as 1, so growth begins at segment 1 and never re-places the
        // base.
        int currentHeight = Math.max(1, column.height());
        // Capped at the max height; with max 8, current 7 and amount 3, the target is 8. At the
        // max, target equals current and it returns false without rescheduling.
        int targetHeight = Math.min(GodTuning.plantVineMaxHeight(), currentHeight + amount);
        if (targetHeight <= currentHeight) {
            return false;
        }
        // Every new segment is checked before any is placed, so growth is all or nothing; a
        // blocked segment only pushes back the next attempt.
        for (int y = currentHeight; y < targetHeight; y++) {
            if (!canGrowAt(level, column, column.segment(y))) {
                column.setNextGrowthTick(level.getGameTime() + growthInterval());
                worldData.markPlantVinesDirty();
                return false;
            }
        }
        for (int y = currentHeight; y < targetHeight; y++) {
            BlockPos placePos = column.segment(y);
            level.setBlock(placePos, stateFor(placePos, column.growthDirection()), Block.UPDATE_ALL);
        }
        column.setHeight(targetHeight);
        column.setNextGrowthTick(level.getGameTime() + growthInterval());
        worldData.markPlantVinesDirty();
        return true;
    }

    /**
     * Removes the hit segment and everything after it; returns false when no column is registered
     * at hitPos.
     */
    public static boolean breakAt(ServerLevel level, BlockPos hitPos, boolean allowRegrow) {
        CyriVanWorldData worldData = CyriVanWorldData.get(level);
        CyriVanWorldData.PlantVineColumn column = worldData.plantVineAt(level.dimension(), hitPos).orElse(null);
        if (column == null) {
            return false;
        }
        PlantVineLashRuntime.clearColumn(level, column.id(), hitPos, true);
        // offsetOf gives the hit block's index, and negative results clamp to 0; hitting segment 3
        // of a 6-high column removes segments 3 to 5 and leaves height 3.
        int remainingHeight = Math.max(0, column.offsetOf(hitPos));
        BlockState hitState = level.getBlockState(hitPos);
        if (hitState.is(GodBlocks.PLANT_VINE.get())) {
            // Event 2001 is the vanilla block-destroy effect, shown only when the hit block is
            // still a vine.
            level.levelEvent(2001, hitPos, Block.getId(hitState));
        }
        for (int y = remainingHeight; y < column.height(); y++) {
            BlockPos removePos = column.segment(y);
            // Only vine blocks in loaded chunks are cleared; other blocks sitting in segment
            // positions are left alone.
            if (level.isLoaded(removePos) && level.getBlockState(removePos).is(GodBlocks.PLANT_VINE.get())) {
                level.setBlock(removePos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        // Without regrow the record is dropped entirely after the blocks are cleared.
        if (!allowRegrow) {
            worldData.removePlantVine(column.id());
            return true;
        }
        // A cut at the base keeps height 1 rather than 0, so the record survives and regrows from
        // the base after the longer enemy-break delay.
        column.setHeight(remainingHeight <= 0 ? 1 : remainingHeight);
        column.setNextGrowthTick(level.getGameTime() + enemyBreakRegrowthInterval());
        worldData.markPlantVinesDirty();
        return true;
    }

    public static void randomTick(ServerLevel level, BlockPos pos, RandomSource random) {
        BlockState state = level.getBlockState(pos);
        if (!state.is(GodBlocks.PLANT_VINE.get())) {
            return;
        }
        CyriVanWorldData worldData = CyriVanWorldData.get(level);
        CyriVanWorldData.PlantVineColumn column = worldData.plantVineAt(level.dimension(), pos).orElse(null);
        // Columns whose lash is active do not resync or grow.
        if (column == null || PlantVineLashRuntime.isActive(column.id())) {
            return;
        }
        // Needs every chunk from the base to the stored tip loaded before measuring.
        if (!level.hasChunksAt(column.base(), column.segment(column.height() - 1))) {
            return;
        }
        int actualHeight = measureHeight(level, column.base(), column.growthDirection());
        // Only the block at the measured tip proceeds; lower segments ignore their random ticks.
        if (!pos.equals(column.segment(actualHeight - 1)) || actualHeight <= 0) {
            return;
        }
        if (actualHeight != column.height()) {
            column.setHeight(actualHeight);
            worldData.markPlantVinesDirty();
        }
        // Each qualifying tip tick has a 1 in 10 chance to try one more segment.
        if (column.height() < GodTuning.plantVineMaxHeight() && random.nextInt(10) == 0) {
            grow(level, worldData, column, 1);
        }
    }

    public static int measureHeight(ServerLevel level, BlockPos basePos) {
        return measureHeight(level, basePos, Direction.UP);
    }

    private static boolean canGrowAt(ServerLevel level, CyriVanWorldData.PlantVineColumn column, BlockPos pos) {
        // A segment needs an in-bounds, loaded, replaceable position.
        if (!level.isInWorldBounds(pos) || !level.isLoaded(pos) || !level.getBlockState(pos).canBeReplaced()) {
            return false;
        }
        CyriVanWorldData.ConsecratedGroundNode territory = GodConsecrationLogic.getConsecratedGroundNode(level, pos);
        // Unconsecrated ground, or ground consecrated to the column's own allegiance, allows
        // growth.
        return territory == null || territory.godType() == column.allegiance();
    }

    /**
     * Counts consecutive vine blocks from the base, stopping at an unloaded position, a non-vine
     * block, a vine facing elsewhere, or the max height.
     */
    public static int measureHeight(ServerLevel level, BlockPos basePos, Direction direction) {
        int height = 0;
        while (height < GodTuning.plantVineMaxHeight()
                && level.isLoaded(basePos.relative(direction, height))
                && level.getBlockState(basePos.relative(direction, height)).is(GodBlocks.PLANT_VINE.get())
                && level.getBlockState(basePos.relative(direction, height)).getValue(PlantVineBlock.FACING) == direction) {
            height++;
        }
        return height;
    }

    public static void normalizeStates(ServerLevel level, BlockPos basePos, int height) {
        normalizeStates(level, basePos, height, Direction.UP);
    }

    /**
     * Only vines whose state differs are rewritten, TIP is set only on the last index, and
     * UPDATE_CLIENTS sends the change without neighbour updates.
     */
    public static void normalizeStates(ServerLevel level, BlockPos basePos, int height, Direction direction) {
        for (int y = 0; y < height; y++) {
            BlockPos pos = basePos.relative(direction, y);
            if (!level.isLoaded(pos)) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            BlockState expected = stateFor(pos, direction).setValue(PlantVineBlock.TIP, y == height - 1);
            if (state.is(GodBlocks.PLANT_VINE.get()) && !state.equals(expected)) {
                level.setBlock(pos, expected, Block.UPDATE_CLIENTS);
            }
        }
    }

    /**
     * Works outward from the base, filling air or tentacle positions and skipping matching vines;
     * it stops at the first segment it cannot restore.
     */
    public static void restoreColumn(ServerLevel level, CyriVanWorldData.PlantVineColumn column) {
        for (int y = 0; y < Math.max(1, column.height()); y++) {
            BlockPos pos = column.segment(y);
            // Also needs the previous position loaded; for index 0 that is one step behind the
            // base.
            if (!level.isLoaded(pos) || !level.isLoaded(column.segment(y - 1))) {
                return;
            }
            BlockState state = level.getBlockState(pos);
            BlockState restored = stateFor(pos, column.growthDirection());
            if (!restored.canSurvive(level, pos)) {
                return;
            }
            // Any other solid block, or a vine facing another way, ends the restore.
            if (state.is(GodBlocks.PLANT_VINE.get()) || (!state.isAir() && !state.is(GodBlocks.PLANT_TENTACLE.get()))) {
                if (!state.is(GodBlocks.PLANT_VINE.get()) || state.getValue(PlantVineBlock.FACING) != column.growthDirection()) {
                    return;
                }
                continue;
            }
            level.setBlock(pos, restored, Block.UPDATE_ALL);
        }
    }

    public static BlockState stateFor(BlockPos pos) {
        return stateFor(pos, Direction.UP);
    }

    /**
     * AGE depends on position and direction through ageFor, so the same position always yields the
     * same state.
     */
    public static BlockState stateFor(BlockPos pos, Direction direction) {
        return GodBlocks.PLANT_VINE.get().defaultBlockState()
                .setValue(PlantVineBlock.FACING, direction)
                .setValue(PlantVineBlock.AGE, PlantVineBlock.ageFor(pos, direction));
    }
}
