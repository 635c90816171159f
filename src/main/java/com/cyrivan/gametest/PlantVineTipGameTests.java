/*
 * Runs one game test that places a one-segment vine against a stone support in each of the six
 * directions and checks the TIP flag after each step. The steps are growing to three segments,
 * breaking the end, restoring the column, and repairing flags that were all set to true. The vine
 * is registered in the world data, and its column record supplies segment positions to every
 * check. A finally block removes the registry entry and blocks before the next direction, so each
 * direction starts from an empty area.
 */
package com.cyrivan.gametest;

import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.plant.vine.PlantVineLifecycle;
import com.cyrivan.world.block.plant.PlantVineBlock;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("cyrivan")
@PrefixGameTestTemplate(false)
public final class PlantVineTipGameTests {
    private PlantVineTipGameTests() {
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 60, batch = "viper_vine_tips")
    public static void tipsFollowGrowthBreakageLegacyRepairAndRestorationOnEverySurface(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        CyriVanWorldData data = CyriVanWorldData.get(level);
        BlockPos base = helper.absolutePos(new BlockPos(8, 8, 8));
        for (Direction direction : Direction.values()) {
            // The support sits on the opposite side of the growth direction. For UP it is one
            // block below base, so the vine extends away from it.
            BlockPos support = base.relative(direction.getOpposite());
            level.setBlock(support, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            PlantVineLifecycle.place(level, data, UUID.randomUUID(), base, 1, Long.MAX_VALUE, direction);
            // orElseThrow fails the test at once if place did not register a column at base.
            CyriVanWorldData.PlantVineColumn column = data.plantVineAt(level.dimension(), base).orElseThrow();
            try {
                helper.assertTrue(level.getBlockState(base).getValue(PlantVineBlock.TIP),
                        "A single vine needs a tip on " + direction);
                // Growing by 2 from one segment gives indices 0 to 2, so the loop below expects
                // TIP only at index 2.
                helper.assertTrue(PlantVineLifecycle.grow(level, data, column, 2), "Vine must grow in " + direction);
                for (int i = 0; i < 3; i++) {
                    helper.assertTrue(level.getBlockState(column.segment(i)).getValue(PlantVineBlock.TIP) == (i == 2),
                            "Only the exposed end may be a tip on " + direction);
                }

                // UPDATE_ALL sends neighbor updates, and the next assertion relies on them to move
                // the tip onto segment 1.
                level.setBlock(column.segment(2), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                helper.assertTrue(level.getBlockState(column.segment(1)).getValue(PlantVineBlock.TIP),
                        "Breaking the end must expose a new tip on " + direction);
                // restoreColumn is expected to put segment 2 back and to clear TIP on segment 1
                // again.
                PlantVineLifecycle.restoreColumn(level, column);
                helper.assertTrue(!level.getBlockState(column.segment(1)).getValue(PlantVineBlock.TIP)
                                && level.getBlockState(column.segment(2)).getValue(PlantVineBlock.TIP),
                        "Returning an attacking vine must restore the end on " + direction);

                // UPDATE_CLIENTS skips neighbor updates, so all three segments keep TIP true until
                // normalizeStates runs.
                for (int i = 0; i < 3; i++) {
                    BlockPos pos = column.segment(i);
                    level.setBlock(pos, level.getBlockState(pos).setValue(PlantVineBlock.TIP, true), Block.UPDATE_CLIENTS);
                }
                // normalizeStates works from base, length and direction alone, not from the column
                // record.
                PlantVineLifecycle.normalizeStates(level, base, 3, direction);
                for (int i = 0; i < 3; i++) {
                    helper.assertTrue(level.getBlockState(column.segment(i)).getValue(PlantVineBlock.TIP) == (i == 2),
                            "Maintenance must repair existing saved vines on " + direction);
                }
            } finally {
                // Cleanup runs even when an assertion throws. It removes blocks from the far end
                // back toward base, then the support.
                data.removePlantVine(column.id());
                for (int i = 2; i >= 0; i--) {
                    level.setBlock(base.relative(direction, i), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
                level.setBlock(support, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        helper.succeed();
    }
}
