/*
 * Tests WaterMoistureLogic with a fake player: one test checks contact and refill, the other
 * checks that non-contact cases do not count. The first test places waterlogged slabs, stairs, a
 * fence and bars, and expects contact from above, at the real collision top and from the side. It
 * then ticks the player to confirm the reserve climbs above 100 without changing the block. The
 * second test expects no contact for dry blocks, lava, an air gap and distance, and expects a
 * single dry tick to drop 100 to 99. Moisture is tracked by player UUID, so each test clears it
 * before restoring a baseline and again before discarding the player.
 */
package com.cyrivan.gametest;

import com.cyrivan.game.GodTuning;
import com.cyrivan.game.water.moisture.WaterMoistureLogic;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("cyrivan")
@PrefixGameTestTemplate(false)
public final class WaterMoistureGameTests {
    private WaterMoistureGameTests() {
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 60, batch = "waterlogged_moisture")
    public static void waterloggedBlocksRefillMoistureWithoutBeingConsumed(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos pos = helper.absolutePos(new BlockPos(8, 2, 8));
        // A random UUID gives each run its own profile, so moisture state is not shared with other
        // tests.
        FakePlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "water-contact"));

        // A top slab and the default bottom slab give two different heights for the same block.
        // Each state is made wet by setting WATERLOGGED below.
        List<BlockState> states = List.of(
                Blocks.STONE_SLAB.defaultBlockState().setValue(BlockStateProperties.SLAB_TYPE, SlabType.TOP),
                Blocks.STONE_SLAB.defaultBlockState(),
                Blocks.OAK_STAIRS.defaultBlockState(),
                Blocks.OAK_FENCE.defaultBlockState(),
                Blocks.IRON_BARS.defaultBlockState());
        for (BlockState dry : states) {
            BlockState wet = dry.setValue(BlockStateProperties.WATERLOGGED, true);
            // UPDATE_CLIENTS skips neighbor updates, so the placed state is left exactly as set
            // for the equality check later.
            level.setBlock(pos, wet, Block.UPDATE_CLIENTS);
            player.moveTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, 0.0F, 0.0F);
            helper.assertTrue(WaterMoistureLogic.touchesWaterloggedBlock(player),
                    "Standing on " + wet + " must provide water contact");

            // Clearing and then restoring 100 gives a known baseline. The loop then runs as many
            // ticks as one refill point needs.
            WaterMoistureLogic.clear(player.getUUID());
            WaterMoistureLogic.restore(player, 100);
            for (int tick = 0; tick < GodTuning.waterHydrationRefillProgressPerPoint(); tick++) {
                WaterMoistureLogic.tick(player, false, false);
            }
            // A value above 100 shows that the refill outweighed the ordinary dry loss during
            // those ticks.
            helper.assertTrue(WaterMoistureLogic.get(player) > 100,
                    "Waterlogged " + wet + " must refill the reserve at its normal rate");
            helper.assertTrue(level.getBlockState(pos).equals(wet),
                    "Absorption must not remove the block or its water");

            // A fence's collision top is higher than a full cube; the player
            // stands on that shape's actual top.
            double top = wet.getCollisionShape(level, pos).max(Direction.Axis.Y);
            // For a fence the collision top is 1.5, so the player stands at y plus 1.5 rather than
            // y plus 1.
            player.moveTo(pos.getX() + 0.5, pos.getY() + top, pos.getZ() + 0.5, 0.0F, 0.0F);
            helper.assertTrue(WaterMoistureLogic.touchesWaterloggedBlock(player),
                    "Standing on the actual collision top must hydrate, including tall fences");

            // A player standing beside the block must also count as touching it.
            player.moveTo(pos.getX() + 1.3, pos.getY(), pos.getZ() + 0.5, 0.0F, 0.0F);
            helper.assertTrue(WaterMoistureLogic.touchesWaterloggedBlock(player),
                    "Side contact must also absorb contained water");
        }

        // Clearing the UUID entry stops the reserve leaking into later runs that reuse this state.
        WaterMoistureLogic.clear(player.getUUID());
        player.discard();
        helper.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 60, batch = "dry_moisture")
    public static void dryOrDistantBlocksAndLavaDoNotRefillMoisture(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos pos = helper.absolutePos(new BlockPos(8, 2, 8));
        FakePlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "dry-contact"));
        // y plus 1 is the top of a full cube. This one position is reused for all three dry
        // states.
        player.moveTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, 0.0F, 0.0F);

        // Lava is a liquid but carries no WATERLOGGED value, so it must still report no contact.
        for (BlockState state : List.of(
                Blocks.STONE_SLAB.defaultBlockState(),
                Blocks.STONE.defaultBlockState(),
                Blocks.LAVA.defaultBlockState())) {
            level.setBlock(pos, state, Block.UPDATE_CLIENTS);
            helper.assertTrue(!WaterMoistureLogic.touchesWaterloggedBlock(player),
                    "Dry blocks and lava cannot hydrate");
        }

        // A waterlogged bottom slab has its top at y plus 0.5.
        level.setBlock(pos, Blocks.STONE_SLAB.defaultBlockState()
                .setValue(BlockStateProperties.WATERLOGGED, true), Block.UPDATE_CLIENTS);
        // Standing at y plus 1.25 leaves a 0.75 gap above the slab's top.
        player.moveTo(pos.getX() + 0.5, pos.getY() + 1.25, pos.getZ() + 0.5, 0.0F, 0.0F);
        helper.assertTrue(!WaterMoistureLogic.touchesWaterloggedBlock(player),
                "An air gap above a waterlogged slab must not count as contact");

        // At x plus 2.5 the hitbox spans x plus 2.2 to 2.8, which is 1.2 beyond the block face at
        // x plus 1.
        player.moveTo(pos.getX() + 2.5, pos.getY() + 1, pos.getZ() + 0.5, 0.0F, 0.0F);
        helper.assertTrue(!WaterMoistureLogic.touchesWaterloggedBlock(player),
                "Waterlogged blocks outside contact range cannot hydrate");

        WaterMoistureLogic.clear(player.getUUID());
        WaterMoistureLogic.restore(player, 100);
        // With no water contact, one tick should cost exactly one point, taking 100 to 99.
        WaterMoistureLogic.tick(player, false, false);
        helper.assertTrue(WaterMoistureLogic.get(player) == 99,
                "Ordinary dry moisture loss must be unchanged");
        WaterMoistureLogic.clear(player.getUUID());
        player.discard();
        helper.succeed();
    }
}
