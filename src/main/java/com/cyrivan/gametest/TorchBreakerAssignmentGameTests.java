/*
 * Runs five game tests in which a torch breaker is given a torch cleanup job against a fungal
 * colony core and must either finish it or drop it. assignedJob builds a walled room with an
 * infested floor, a core with expansion toggled, a torch and a growth report at the block west of
 * the torch. It then schedules callbacks: a light report at tick 10, the job assigned and the
 * worker spawned at 80, a per-scenario change at 110, a job-still-held check at 175 and a final
 * torch and job check at 600. hasJob reads the job straight from the worker's save data.
 */
package com.cyrivan.gametest;

import com.cyrivan.game.fungal.TorchBreakerColonyLogic;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.registry.GodEntities;
import com.cyrivan.world.block.entity.fungal.FungalBiomassBlockEntity;
import com.cyrivan.world.entity.fungal.TorchBreakerEntity;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("cyrivan_torch_recovery_test")
@PrefixGameTestTemplate(false)
public final class TorchBreakerAssignmentGameTests {
    private TorchBreakerAssignmentGameTests() {
    }

    /**
     * Each value selects one change at tick 110 and the outcome the final check expects.
     */
    private enum Scenario {
        ASSIGN_BEFORE_RISE,
        REPORT_RESET,
        TORCH_REMOVED,
        EXPANSION_STOPPED,
        GROWTH_UNBLOCKED
    }

    @GameTest(
            template = "test/torch_breaker_empty",
            timeoutTicks = 650,
            batch = "assigned_before_rise")
    public static void emergenceKeepsAnAlreadyAssignedTorch(GameTestHelper helper) {
        assignedJob(helper, Scenario.ASSIGN_BEFORE_RISE);
    }

    @GameTest(
            template = "test/torch_breaker_empty",
            timeoutTicks = 650,
            batch = "assigned_report_reset")
    public static void missingReportDuringEmergenceDoesNotEraseAValidJob(GameTestHelper helper) {
        assignedJob(helper, Scenario.REPORT_RESET);
    }

    @GameTest(
            template = "test/torch_breaker_empty",
            timeoutTicks = 650,
            batch = "assigned_torch_removed")
    public static void removedTorchStillCancelsTheAssignedJob(GameTestHelper helper) {
        assignedJob(helper, Scenario.TORCH_REMOVED);
    }

    @GameTest(
            template = "test/torch_breaker_empty",
            timeoutTicks = 650,
            batch = "assigned_expansion_stopped")
    public static void stoppedExpansionStillCancelsWithoutBreakingTheTorch(GameTestHelper helper) {
        assignedJob(helper, Scenario.EXPANSION_STOPPED);
    }

    @GameTest(
            template = "test/torch_breaker_empty",
            timeoutTicks = 650,
            batch = "assigned_growth_unblocked")
    public static void restoredDarknessStillCancelsWithoutBreakingTheTorch(GameTestHelper helper) {
        assignedJob(helper, Scenario.GROWTH_UNBLOCKED);
    }

    /**
     * Serializes the worker into a fresh tag and tests only for the TorchCleanupJob key.
     */
    private static boolean hasJob(TorchBreakerEntity worker) {
        CompoundTag tag = new CompoundTag();
        worker.addAdditionalSaveData(tag);
        return tag.contains("TorchCleanupJob");
    }

    /**
     * Takes the observer out of the server player list before discarding it, since it was added to
     * the level as a player.
     */
    private static void removeObserver(ServerLevel level, FakePlayer observer) {
        level.getServer().getPlayerList().remove(observer);
        observer.discard();
    }

    private static void assignedJob(GameTestHelper helper, Scenario scenario) {
        // Fills the 16-wide structure: infested stone at y 1, stone at y 11 and along the x and z
        // edges 0 and 15, air everywhere else.
        helper.forEveryBlockInStructure(pos -> {
            boolean edge = pos.getX() == 0 || pos.getX() == 15
                    || pos.getZ() == 0 || pos.getZ() == 15;
            helper.setBlock(pos, pos.getY() == 1
                    ? GodBlocks.FUNGAL_INFESTED_STONE.get()
                    : pos.getY() == 11 || edge
                    ? Blocks.STONE
                    : Blocks.AIR);
        });
        ServerLevel level = helper.getLevel();
        // A creative player placed near the corner and added to the level for the test's duration;
        // it is removed in each failing callback that catches and at the end.
        FakePlayer observer = FakePlayerFactory.get(level,
                new GameProfile(UUID.randomUUID(), "assignment-observer"));
        observer.setGameMode(GameType.CREATIVE);
        Vec3 obs = helper.absoluteVec(new Vec3(2.5D, 2.0D, 2.5D));
        observer.moveTo(obs.x, obs.y, obs.z, 0.0F, 0.0F);
        level.addNewPlayer(observer);

        BlockPos corePos = helper.absolutePos(new BlockPos(3, 2, 4));
        BlockPos torch = helper.absolutePos(new BlockPos(8, 2, 11));
        // The growth report sits directly west of the torch, so the torch's light falls on it.
        BlockPos growth = torch.west();
        level.setBlockAndUpdate(corePos, GodBlocks.FUNGAL_COLONY_CORE.get().defaultBlockState());
        level.setBlockAndUpdate(torch, Blocks.TORCH.defaultBlockState());
        FungalBiomassBlockEntity core = (FungalBiomassBlockEntity)
                level.getBlockEntity(corePos);
        // The EXPANSION_STOPPED scenario toggles a second time, reversing this first toggle.
        core.toggleExpansionMode();
        core.setBiomass(1);
        TorchBreakerEntity worker = GodEntities.TORCH_BREAKER.get().create(level);
        Vec3 feet = helper.absoluteVec(new Vec3(8.5D, 2.0D, 8.5D));
        worker.moveTo(feet.x, feet.y, feet.z, 0.0F, 0.0F);
        // Fails at once if the worker cannot be placed at relative (8.5, 2, 8.5).
        helper.assertTrue(worker.prepareSpawn(level, 0.0F), "Worker must fit the scene");

        // Files the light report at the growth block on tick 10, well before the job is handed
        // over at tick 80.
        helper.runAfterDelay(10L, () -> TorchBreakerGameTests.reportWhenLit(
                helper, core, growth, 60));
        // Checks that the torch really suppresses growth and that the core accepts the claimed
        // report before any job is assigned.
        helper.runAfterDelay(80L, () -> {
            try {
                helper.assertTrue(TorchBreakerColonyLogic.artificialLightBlocksGrowth(
                                level, growth),
                        "Fixture requires real suppression at the growth report");
                helper.assertTrue(core.restoreClaimedLightReport(
                                growth, torch, level.getGameTime()),
                        "Fixture must hand off a known light source");
                // ASSIGN_BEFORE_RISE assigns before emergence begins; every other scenario begins
                // emergence first, and both orders must keep the job.
                if (scenario == Scenario.ASSIGN_BEFORE_RISE) {
                    worker.assignColonyCleanup(corePos, core.getColonyId(), torch, growth);
                    worker.beginEmergence();
                } else {
                    worker.beginEmergence();
                    worker.assignColonyCleanup(corePos, core.getColonyId(), torch, growth);
                }
                level.addFreshEntity(worker);
                helper.assertTrue(hasJob(worker),
                        "Starting emergence must preserve the assigned torch");
            } catch (RuntimeException e) {
                removeObserver(level, observer);
                throw e;
            }
        });
        // Applies each scenario's change after the worker has been spawned; ASSIGN_BEFORE_RISE
        // changes nothing here.
        helper.runAfterDelay(110L, () -> {
            if (scenario == Scenario.REPORT_RESET) {
                core.setBiomass(0);
                core.cancelLightReport(growth);
            }
            if (scenario == Scenario.TORCH_REMOVED) {
                level.removeBlock(torch, false);
            }
            if (scenario == Scenario.EXPANSION_STOPPED) {
                core.toggleExpansionMode();
            }
            if (scenario == Scenario.GROWTH_UNBLOCKED) {
                // Placing infested stone fills the growth block, removing the growth report's
                // position from open air.
                level.setBlockAndUpdate(growth, GodBlocks.FUNGAL_INFESTED_STONE.get()
                        .defaultBlockState());
            }
        });
        // Only the two scenarios whose torch still blocks growth must still hold the job 65 ticks
        // after the change.
        helper.runAfterDelay(175L, () -> {
            try {
                if (scenario == Scenario.REPORT_RESET || scenario == Scenario.ASSIGN_BEFORE_RISE) {
                    helper.assertTrue(hasJob(worker),
                            "A live blocking torch must remain assigned after emergence, "
                                    + "even if its report was cleared");
                }
            } catch (RuntimeException e) {
                removeObserver(level, observer);
                throw e;
            }
        });
        // Final check 50 ticks before the 650-tick timeout.
        helper.runAfterDelay(600L, () -> {
            try {
                // The torch must survive only when expansion stopped or the growth block was
                // filled; with TORCH_REMOVED it is already air, and otherwise the worker must have
                // broken it.
                boolean preserveTorch = scenario == Scenario.EXPANSION_STOPPED
                        || scenario == Scenario.GROWTH_UNBLOCKED;
                boolean cancelled = scenario == Scenario.TORCH_REMOVED || preserveTorch;
                helper.assertTrue(!hasJob(worker), "Finished or invalid work must not stay assigned");
                helper.assertTrue(preserveTorch
                                ? !level.getBlockState(torch).isAir()
                                : level.getBlockState(torch).isAir(),
                        "Worker must break a valid torch, but preserve it when expansion stops "
                                + "or its light no longer blocks growth");
                // For ASSIGN_BEFORE_RISE and REPORT_RESET, where the worker should have broken the
                // torch, the reach target must be back at BlockPos.ZERO.
                if (!cancelled) {
                    helper.assertTrue(worker.reachTarget().equals(BlockPos.ZERO),
                            "Completed reach must release its animation target");
                }
                level.getServer().getPlayerList().remove(observer);
                observer.discard();
                helper.succeed();
            } catch (RuntimeException e) {
                removeObserver(level, observer);
                throw e;
            }
        });
    }
}
