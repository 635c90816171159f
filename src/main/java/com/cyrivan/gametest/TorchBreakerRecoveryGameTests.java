/*
 * Game tests that check how the torch breaker worker withdraws its hand, reloads from saved data
 * and walks to a light. Most scenarios first turn the test structure into a closed cavern with
 * `darkCavern`, add a creative fake player with `observer`, and set up a colony core and a torch.
 * At tick 10 they report the light to the core, and at tick 80 they assign and spawn a worker that
 * was loaded upright with `standingPose`. The four withdrawal variants share `withdrawal` and
 * `poll`. `poll` reschedules itself every tick and keeps its cross-tick state in one
 * `Observation`, and `release` or `finish` discards the worker and the fake player. `release` also
 * drops any event listener.
 */
package com.cyrivan.gametest;

import com.cyrivan.game.fungal.TorchBreakerColonyLogic;
import com.cyrivan.game.fungal.TorchBreakerPolicy;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.registry.GodEntities;
import com.cyrivan.world.block.entity.fungal.FungalBiomassBlockEntity;
import com.cyrivan.world.entity.fungal.TorchBreakerEntity;
import com.mojang.authlib.GameProfile;

import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.entity.living.LivingDestroyBlockEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Withdrawal, reload and routing paths of the torch breaker.
 *
 * @see TorchBreakerGameTests
 */
@GameTestHolder("cyrivan_torch_recovery_test")
@PrefixGameTestTemplate(false)
public final class TorchBreakerRecoveryGameTests {
    /**
     * Holds only static test methods, so it is never instantiated.
     */
    private TorchBreakerRecoveryGameTests() {
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 460, batch = "withdraw_complete")
    public static void completedReachWithdrawsBeforeAcceptingAnotherJob(GameTestHelper helper) {
        // With every flag off, the worker breaks the torch itself, and `poll` then checks that the
        // hand returns before any new assignment is taken.
        withdrawal(helper, false, false, false);
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 460, batch = "withdraw_interrupted")
    public static void removedTorchWithdrawsFromItsCurrentPartialExtension(GameTestHelper helper) {
        // `removeEarly` makes `poll` delete the torch once a hand side is chosen and reach
        // progress has passed 0.3, so the job ends partway through the extension.
        withdrawal(helper, true, false, false);
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 460, batch = "withdraw_reload")
    public static void reloadingDuringWithdrawalDoesNotRestoreTheFinishedJob(GameTestHelper helper) {
        // `reload` makes `poll` feed the worker its own job-free save data while the hand is still
        // out, then demand that neither the job nor the target comes back.
        withdrawal(helper, false, true, false);
    }

    /** A block placed inside the break event must not be removed by the worker. */
    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 460, batch = "withdraw_replacement")
    public static void aBlockReplacementDuringTheBreakEventSurvives(GameTestHelper helper) {
        // `replaceOnBreak` registers a listener that puts stone in the torch's place during the
        // worker's break event. `poll` then treats stone, not air, as the torch being gone.
        withdrawal(helper, false, false, true);
    }

    /** A saved assignment whose core lies in unloaded chunks must be dropped after a grace period. */
    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 100, batch = "restore_unloaded_core")
    public static void reloadingWithAnUnloadedCoreDoesNotParkTheWorkerForever(GameTestHelper helper) {
        darkCavern(helper);
        ServerLevel level = helper.getLevel();
        ServerPlayer observer = observer(helper);
        Vec3 feet = helper.absoluteVec(new Vec3(8.5, 2, 8.5));
        BlockPos torch = helper.absolutePos(new BlockPos(8, 2, 11));
        // Offsetting 4096 blocks along z puts the core far from the structure, and the assertion
        // below checks that it is unloaded instead of assuming so.
        BlockPos core = torch.offset(0, 0, 4096);
        UUID colony = UUID.randomUUID();
        helper.assertTrue(!level.isLoaded(core), "The fixture needs a core outside the loaded area");

        TorchBreakerEntity worker = GodEntities.TORCH_BREAKER.get().create(level);
        worker.moveTo(feet.x, feet.y, feet.z, 0, 0);
        CompoundTag saved = standingPose();
        // The job is written straight into the saved tag, with positions packed by `asLong`. It is
        // read before `addFreshEntity`, so the worker enters the level already holding an
        // assignment whose core cannot be reached.
        CompoundTag job = new CompoundTag();
        job.putLong("Core", core.asLong());
        job.putUUID("Colony", colony);
        job.putLong("Source", torch.asLong());
        job.putLong("Growth", torch.asLong());
        saved.put("TorchCleanupJob", job);
        worker.readAdditionalSaveData(saved);
        level.addFreshEntity(worker);

        // Early on the job must still be held.
        helper.runAfterDelay(10, () -> {
            // The job's presence is read through the save output, which is the same data a reload
            // would see.
            CompoundTag current = new CompoundTag();
            worker.addAdditionalSaveData(current);
            helper.assertTrue(current.contains("TorchCleanupJob"),
                    "A saved assignment must get its initial load grace");
        });

        // Tick 75 lies past the grace period but inside the 100-tick timeout. The finally block
        // discards the worker and fake player whether the assertions pass or throw.
        helper.runAfterDelay(75, () -> {
            try {
                CompoundTag current = new CompoundTag();
                worker.addAdditionalSaveData(current);
                helper.assertTrue(!level.isLoaded(core), "Checking the assignment must not load the distant core");
                helper.assertTrue(!current.contains("TorchCleanupJob")
                                && worker.canServeColony(colony, Set.of()),
                        "After the grace period the worker must be free to accept local work");
                helper.succeed();
            } finally {
                worker.discard();
                level.getServer().getPlayerList().remove(observer);
                observer.discard();
            }
        });
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 700, batch = "withdraw_upper")
    public static void overheadReachStillWorks(GameTestHelper helper) {
        // Runs the shared lantern scenario from `TorchBreakerGameTests` in its own batch with a
        // 700-tick timeout.
        TorchBreakerGameTests.workerTouchesAHangingLanternWithoutReachingThroughIt(helper);
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 700, batch = "withdraw_cap")
    public static void underMushroomReachStillWorks(GameTestHelper helper) {
        // Runs the shared mushroom-stem scenario from `TorchBreakerGameTests` in its own batch.
        TorchBreakerGameTests.workerReachesATorchOnAMushroomStem(helper);
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 700, batch = "withdraw_turn")
    public static void backwardsEmergenceStillWorks(GameTestHelper helper) {
        // Runs the shared backwards-emergence scenario from `TorchBreakerGameTests` in its own
        // batch.
        TorchBreakerGameTests.workerEmergingBackwardsTurnsAndBreaksItsTorch(helper);
    }

    /** The worker starts out of reach of a high torch and must walk toward it before breaking it. */
    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 460, batch = "route_outside_reach")
    public static void aWorkerWalksToAHighTorchOutsideItsInitialReach(GameTestHelper helper) {
        darkCavern(helper);
        ServerLevel level = helper.getLevel();
        ServerPlayer observer = observer(helper);
        BlockPos core = helper.absolutePos(new BlockPos(3, 2, 4));
        BlockPos torch = helper.absolutePos(new BlockPos(9, 5, 13));
        // The start lies 9.5 blocks north of the torch's column and 3 blocks below the torch. The
        // success check only counts movement of more than 2 blocks, which is a squared distance
        // above 4.0.
        Vec3 start = helper.absoluteVec(new Vec3(7.5, 2, 3.5));

        level.setBlockAndUpdate(core, GodBlocks.FUNGAL_COLONY_CORE.get().defaultBlockState());
        // Wall torch hanging on the stone to its south.
        level.setBlockAndUpdate(torch.south(), Blocks.STONE.defaultBlockState());
        // A north-facing wall torch rests on the block to its south, so the stone must be placed
        // first for the torch to stay.
        level.setBlockAndUpdate(torch, Blocks.WALL_TORCH.defaultBlockState()
                .setValue(WallTorchBlock.FACING, Direction.NORTH));
        // The cast relies on the core block just placed carrying a `FungalBiomassBlockEntity`. The
        // same object is used as `clock` for the light report and the colony id.
        FungalBiomassBlockEntity clock = (FungalBiomassBlockEntity) level.getBlockEntity(core);
        clock.toggleExpansionMode();

        TorchBreakerEntity worker = GodEntities.TORCH_BREAKER.get().create(level);
        worker.moveTo(start.x, start.y, start.z, 90.0F, 0.0F);
        // The pose is read before the worker is added to the level, so it starts upright and idle.
        worker.readAdditionalSaveData(standingPose());

        // The light is reported at tick 10, but the worker is assigned and spawned only at tick
        // 80.
        helper.runAfterDelay(10, () -> TorchBreakerGameTests.reportWhenLit(helper, clock, torch, 60));
        helper.runAfterDelay(80, () -> {
            // The torch position is passed as both the source and the growth position, as in the
            // other scenarios.
            worker.assignColonyCleanup(core, clock.getColonyId(), torch, torch);
            level.addFreshEntity(worker);
        });
        // `succeedWhen` retries the block each tick until no assertion throws. The discards at its
        // end only run on the passing attempt.
        helper.runAfterDelay(81, () -> helper.succeedWhen(() -> {
            helper.assertTrue(worker.position().distanceToSqr(start) > 4.0,
                    "The worker must advance instead of staying put for a far light: " + worker.position());
            helper.assertTrue(level.getBlockState(torch).isAir(),
                    "The worker must finish the approach and break the light");
            worker.discard();
            level.getServer().getPlayerList().remove(observer);
            observer.discard();
        }));
    }

    /** A mushroom cap lower than the standing worker lies across the route; the worker must crouch under it. */
    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 700, batch = "route_under_cap")
    public static void aWorkerDucksUnderAMushroomOnItsWayToATorch(GameTestHelper helper) {
        darkCavern(helper);
        // Extends the cavern north of the structure.
        for (int z = -5; z <= 0; z++) {
            for (int x = 0; x <= 15; x++) {
                for (int y = 1; y <= 11; y++) {
                    boolean wall = x == 0 || x == 15 || z == -5;
                    helper.setBlock(new BlockPos(x, y, z),
                            y == 1 ? GodBlocks.FUNGAL_INFESTED_STONE.get()
                                    : y == 11 || wall ? Blocks.STONE : Blocks.AIR);
                }
            }
        }
        ServerLevel level = helper.getLevel();
        ServerPlayer observer = observer(helper);
        BlockPos core = helper.absolutePos(new BlockPos(3, 2, 4));
        BlockPos torch = helper.absolutePos(new BlockPos(8, 4, 13));
        Vec3 start = helper.absoluteVec(new Vec3(8.5, 2, 3.5));

        // A band of mushroom blocks across the whole width, too low for a standing worker.
        int gap = 4;
        // Compares the 4-block opening with `TorchBreakerPolicy.height(0)`, so the fixture fails
        // fast if an upright worker would fit under the cap.
        helper.assertTrue(gap < TorchBreakerPolicy.height(0), "The cap must only fit a crouched worker");
        // x runs from 1 to 14 between the walls at 0 and 15, so the band cannot be walked around.
        // z 6 and 7 make it two blocks deep.
        for (int x = 1; x < 15; x++) {
            for (int z = 6; z <= 7; z++) {
                helper.setBlock(new BlockPos(x, 2 + gap, z), Blocks.BROWN_MUSHROOM_BLOCK);
            }
        }

        level.setBlockAndUpdate(core, GodBlocks.FUNGAL_COLONY_CORE.get().defaultBlockState());
        level.setBlockAndUpdate(torch.south(), Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(torch, Blocks.WALL_TORCH.defaultBlockState()
                .setValue(WallTorchBlock.FACING, Direction.NORTH));
        FungalBiomassBlockEntity clock = (FungalBiomassBlockEntity) level.getBlockEntity(core);
        clock.toggleExpansionMode();
        clock.setBiomass(1);

        TorchBreakerEntity worker = GodEntities.TORCH_BREAKER.get().create(level);
        worker.moveTo(start.x, start.y, start.z, 0.0F, 0.0F);
        worker.readAdditionalSaveData(standingPose());

        helper.runAfterDelay(10, () -> TorchBreakerGameTests.reportWhenLit(helper, clock, torch, 60));
        helper.runAfterDelay(80, () -> {
            worker.assignColonyCleanup(core, clock.getColonyId(), torch, torch);
            level.addFreshEntity(worker);
        });
        // Used only as a reference point, so the failure messages report feet positions relative
        // to where the cap begins.
        Vec3 capStart = helper.absoluteVec(new Vec3(8.5, 2, 6.0));
        // The box spans x 1 to 15, y 2 to 6 and z 6 to 8, which is the air directly beneath the
        // mushroom band.
        AABB underCap = new AABB(
                helper.absoluteVec(new Vec3(1.0, 2, 6.0)),
                helper.absoluteVec(new Vec3(15.0, 2 + gap, 8.0)));

        // Tracked across ticks: the worker only has to be seen crouched under the cap once.
        boolean[] crouchedUnderCap = {false};
        helper.runAfterDelay(81, () -> helper.succeedWhen(() -> {
            // The one-element array lets the lambda update a captured value. The `|=` latches it,
            // so a single tick seen crouched inside the box is enough even after the worker stands
            // up again.
            crouchedUnderCap[0] |= underCap.contains(worker.position().add(0.0, 0.1, 0.0))
                    && worker.crouchStep() > 0;
            helper.assertTrue(crouchedUnderCap[0], "The worker must walk under the cap crouched; feet="
                    + worker.position().subtract(capStart) + ", crouch=" + worker.crouchStep());
            helper.assertTrue(level.getBlockState(torch).isAir(),
                    "The worker must reach the torch past the mushroom: feet="
                            + worker.position().subtract(capStart) + ", crouch=" + worker.crouchStep());
            worker.discard();
            level.getServer().getPlayerList().remove(observer);
            observer.discard();
        }));
    }

    private static void darkCavern(GameTestHelper helper) {
        // Builds the cavern over the whole structure: infested stone at y 1, a stone ceiling at y
        // 11, stone walls where x or z is 0 or 15, and air everywhere else.
        helper.forEveryBlockInStructure(p -> {
            boolean edge = p.getX() == 0 || p.getX() == 15 || p.getZ() == 0 || p.getZ() == 15;
            helper.setBlock(p, p.getY() == 1 ? GodBlocks.FUNGAL_INFESTED_STONE.get()
                    : p.getY() == 11 || edge ? Blocks.STONE : Blocks.AIR);
        });
    }

    /** A creative fake player in a corner of the structure. */
    private static ServerPlayer observer(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // A fresh random UUID gives each test its own fake player. `release`, `finish` and the
        // inline cleanups remove it from the server player list and discard it.
        FakePlayer observer = FakePlayerFactory.get(level,
                new GameProfile(UUID.randomUUID(), "withdraw-observer"));
        observer.setGameMode(GameType.CREATIVE);
        Vec3 obs = helper.absoluteVec(new Vec3(2.5, 2, 2.5));
        observer.moveTo(obs.x, obs.y, obs.z, 0.0F, 0.0F);
        // `addNewPlayer` puts the fake player into the level, which is why the cleanups must
        // remove it from the player list as well as discard it.
        level.addNewPlayer(observer);
        return observer;
    }

    /** Saved data that puts the worker upright and idle. */
    private static CompoundTag standingPose() {
        // Both keys are set to 0 so the worker loads upright and idle regardless of its defaults.
        CompoundTag pose = new CompoundTag();
        pose.putInt("TorchCrouch", 0);
        pose.putInt("TorchState", 0);
        return pose;
    }

    /**
     * `removeEarly`, `reload` and `replaceOnBreak` select the variant, and `poll` applies the
     * first two.
     */
    private static void withdrawal(GameTestHelper helper, boolean removeEarly, boolean reload, boolean replaceOnBreak) {
        darkCavern(helper);
        ServerLevel level = helper.getLevel();
        ServerPlayer observer = observer(helper);
        BlockPos corePos = helper.absolutePos(new BlockPos(3, 2, 4));
        BlockPos torch = helper.absolutePos(new BlockPos(8, 2, 11));
        level.setBlockAndUpdate(corePos, GodBlocks.FUNGAL_COLONY_CORE.get().defaultBlockState());
        level.setBlockAndUpdate(torch, Blocks.TORCH.defaultBlockState());
        FungalBiomassBlockEntity clock = (FungalBiomassBlockEntity) level.getBlockEntity(corePos);
        clock.toggleExpansionMode();
        // `setBiomass(1)` and `toggleExpansionMode` prepare the core before the light report at
        // tick 10.
        clock.setBiomass(1);

        TorchBreakerEntity worker = GodEntities.TORCH_BREAKER.get().create(level);
        Vec3 feet = helper.absoluteVec(new Vec3(8.5, 2, 8.5));
        worker.moveTo(feet.x, feet.y, feet.z, 0.0F, 0.0F);
        worker.readAdditionalSaveData(standingPose());

        // One `Observation` is shared by the listener setup, the tick-80 task and every `poll`
        // tick, so failure cleanup can always reach the listener.
        Observation seen = new Observation(replaceOnBreak);
        if (replaceOnBreak) {
            // Puts stone in the torch's place while the worker's break event is fired.
            Consumer<LivingDestroyBlockEvent> replace = new Consumer<>() {
                @Override
                public void accept(LivingDestroyBlockEvent e) {
                    // Reacts only to this worker breaking this torch. It unregisters itself on the
                    // first match, so at most one replacement happens.
                    if (e.getEntity() == worker && e.getPos().equals(torch)) {
                        NeoForge.EVENT_BUS.unregister(this);
                        level.setBlockAndUpdate(torch, Blocks.STONE.defaultBlockState());
                    }
                }
            };
            NeoForge.EVENT_BUS.addListener(LivingDestroyBlockEvent.class, replace);
            seen.listener = replace;
            // Also unregisters at tick 425, before the 460-tick timeout, in case the event never
            // fired. Unregistering twice is harmless here.
            helper.runAfterDelay(425, () -> NeoForge.EVENT_BUS.unregister(replace));
        }

        helper.runAfterDelay(10, () -> TorchBreakerGameTests.reportWhenLit(helper, clock, torch, 60));
        helper.runAfterDelay(80, () -> {
            try {
                // These preconditions confirm the light really blocks growth and that the core
                // accepts the claimed report at the current game time. If either fails, `release`
                // runs and the exception is rethrown, which fails the test.
                helper.assertTrue(TorchBreakerColonyLogic.artificialLightBlocksGrowth(level, torch),
                        "Fixture requires a real blocking light");
                helper.assertTrue(clock.restoreClaimedLightReport(torch, torch, level.getGameTime()),
                        "Fixture must hand off a known light source");
                worker.assignColonyCleanup(corePos, clock.getColonyId(), torch, torch);
                level.addFreshEntity(worker);
            } catch (RuntimeException e) {
                release(helper, worker, observer, seen);
                throw e;
            }
        });
        // Polling starts at tick 1, well before the worker is spawned at tick 80. The 430-poll cap
        // counts those early ticks too, so a stalled worker fails just before the 460-tick
        // timeout.
        poll(helper, worker, corePos, clock.getColonyId(), torch, observer, removeEarly, reload,
                seen);
    }

    /**
     * Mutable state carried across `poll` ticks. `polls` counts every check, while `ticks` counts
     * only withdrawal ticks. `hand`, `posture`, `yaw`, `feet` and `progress` are snapshotted when
     * withdrawal is first seen.
     */
    private static final class Observation {
        final boolean replaceOnBreak;
        boolean removed, withdrawing, reloaded;
        int ticks, hand, posture, polls;
        float progress, yaw;
        Vec3 feet;
        Consumer<LivingDestroyBlockEvent> listener;

        Observation(boolean replaceOnBreak) {
            this.replaceOnBreak = replaceOnBreak;
        }
    }

    /** Checks the worker once per tick until it has withdrawn its hand and is free again. */
    private static void poll(GameTestHelper helper, TorchBreakerEntity worker, BlockPos core, UUID colony,
            BlockPos torch, ServerPlayer observer, boolean removeEarly, boolean reload, Observation seen) {
        // Each call schedules exactly one check a tick later. Every path then succeeds through
        // `finish`, reschedules by calling `poll` again, or throws.
        helper.runAfterDelay(1, () -> {
            try {
                ServerLevel level = helper.getLevel();
                CompoundTag current = new CompoundTag();
                worker.addAdditionalSaveData(current);
                // The pre-increment makes the 430th poll the one that fails, and the message dumps
                // the worker's state for diagnosis.
                helper.assertTrue(++seen.polls < 430, "Worker did not finish: alive="
                        + worker.isAlive() + ", state=" + worker.behavior()
                        + ", reach=" + worker.reachTarget() + ", progress="
                        + worker.reachProgress(0.0F) + ", removed=" + seen.removed
                        + ", withdrawing=" + seen.withdrawing + ", reloaded=" + seen.reloaded
                        + ", job=" + current.get("TorchCleanupJob"));
                // After a reload, the test only checks that the job stays absent from saved data
                // and waits until the worker can serve the colony again.
                if (seen.reloaded) {
                    helper.assertTrue(!current.contains("TorchCleanupJob"),
                            "Reload must not revive a finished job");
                    if (worker.canServeColony(colony, Set.of())) {
                        finish(helper, worker, observer);
                        return;
                    }
                    poll(helper, worker, core, colony, torch, observer, removeEarly, reload, seen);
                    return;
                }
                // `reachSide() >= 0` means a hand has been chosen. Removing the torch once
                // progress passes 0.3 interrupts a partial extension, and `seen.removed` stops a
                // second removal.
                if (removeEarly && !seen.removed && worker.reachSide() >= 0
                        && worker.reachProgress(0.0F) > 0.3F) {
                    level.removeBlock(torch, false);
                    seen.removed = true;
                }
                BlockState now = level.getBlockState(torch);
                // In the replacement variant the torch counts as gone only once the stone is
                // there, so the check waits for the listener to fire.
                boolean torchGone = seen.replaceOnBreak ? now.is(Blocks.STONE) : now.isAir();
                // Withdrawal is recognised when a hand is still extended toward the torch, the
                // torch is gone and the worker is not yet free. Save data without the job then
                // confirms the job has finished.
                if (!seen.withdrawing && worker.reachSide() >= 0
                        && worker.reachTarget().equals(torch) && torchGone
                        && !worker.canServeColony(colony, Set.of())) {
                    CompoundTag saved = new CompoundTag();
                    worker.addAdditionalSaveData(saved);
                    if (!saved.contains("TorchCleanupJob")) {
                        // The job is done but the hand is still out: remember the pose it must hold.
                        seen.withdrawing = true;
                        seen.hand = worker.reachSide();
                        seen.posture = worker.crouchStep();
                        seen.yaw = worker.collisionYaw();
                        seen.feet = worker.position();
                        seen.progress = worker.reachProgress(0.0F);
                        if (reload) {
                            // Reloads the very data just saved. A target of `BlockPos.ZERO` is
                            // what this test treats as no target, the same condition that ends
                            // withdrawal below.
                            worker.readAdditionalSaveData(saved);
                            helper.assertTrue(worker.reachTarget().equals(BlockPos.ZERO),
                                    "Reload must not revive a removed light");
                            seen.reloaded = true;
                            poll(helper, worker, core, colony, torch, observer, removeEarly, reload, seen);
                            return;
                        }
                    }
                }
                if (seen.withdrawing) {
                    // A cleared target ends withdrawal. It must have taken at least 16 polled
                    // ticks, with progress exactly 0 and the worker free.
                    if (worker.reachTarget().equals(BlockPos.ZERO)) {
                        helper.assertTrue(!seen.replaceOnBreak || level.getBlockState(torch).is(Blocks.STONE),
                                "The replacement block must survive withdrawal");
                        helper.assertTrue(seen.ticks >= 16, "Hand must finish returning before release");
                        helper.assertTrue(worker.reachProgress(0.0F) == 0.0F,
                                "Clearing the target must not restart the extension");
                        helper.assertTrue(worker.canServeColony(colony, Set.of()),
                                "Worker must accept more work after withdrawal");
                        finish(helper, worker, observer);
                        return;
                    }
                    // For each intermediate tick, the hand, crouch step, yaw and feet must match
                    // the snapshot, with the feet allowed to drift no more than 0.001 blocks.
                    helper.assertTrue(worker.reachSide() == seen.hand,
                            "Withdrawal must keep the same hand");
                    helper.assertTrue(worker.crouchStep() == seen.posture,
                            "Withdrawal must retain the checked posture");
                    helper.assertTrue(worker.collisionYaw() == seen.yaw
                                    && worker.position().distanceToSqr(seen.feet) < 1.0e-6,
                            "Body must wait for the hand instead of sliding or turning");
                    // A 1e-5 tolerance absorbs float noise. Saving the current progress makes the
                    // check compare against the latest tick, so progress must never rise.
                    helper.assertTrue(worker.reachProgress(0.0F) <= seen.progress + 1.0e-5F,
                            "Withdrawal must not extend again");
                    seen.progress = worker.reachProgress(0.0F);
                    seen.ticks++;
                    // A new job above the torch is offered on every withdrawal tick, and the saved
                    // data must still show no job, proving that assignments are refused until the
                    // hand is back.
                    worker.assignColonyCleanup(core, colony, torch.above(), torch.above());
                    CompoundTag saved = new CompoundTag();
                    worker.addAdditionalSaveData(saved);
                    helper.assertTrue(!saved.contains("TorchCleanupJob"),
                            "Another assignment must wait for withdrawal");
                }
                poll(helper, worker, core, colony, torch, observer, removeEarly, reload, seen);
            } catch (RuntimeException e) {
                // Game test assertion failures are `RuntimeException`s, so any failed check
                // releases the listener, worker and fake player before the failure propagates.
                release(helper, worker, observer, seen);
                throw e;
            }
        });
    }

    /**
     * A failed check ends the test, so the listener, the worker and the fake player are released
     * before the failure is reported.
     */
    private static void release(GameTestHelper helper, TorchBreakerEntity worker, ServerPlayer observer,
            Observation seen) {
        // `listener` is set only in the replacement variant.
        if (seen.listener != null) {
            NeoForge.EVENT_BUS.unregister(seen.listener);
        }
        worker.discard();
        helper.getLevel().getServer().getPlayerList().remove(observer);
        observer.discard();
    }

    /**
     * Discards the worker and fake player before `succeed`, so nothing outlives a passing test.
     */
    private static void finish(GameTestHelper helper, TorchBreakerEntity worker, ServerPlayer observer) {
        worker.discard();
        helper.getLevel().getServer().getPlayerList().remove(observer);
        observer.discard();
        helper.succeed();
    }
}
