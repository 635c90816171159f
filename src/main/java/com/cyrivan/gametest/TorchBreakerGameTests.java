/*
 * Tests the torch-breaking fungal worker and its colony core with game tests that build a scene
 * and then either run checks at fixed tick offsets or poll with succeedWhen until the timeout.
 * Most tests carve a walled, stone-roofed chamber over an infested floor with darkCavern, place a
 * torch, create a colony core by a block update and cast its block entity, get a light report from
 * the core, and then either give the worker a job with assignColonyCleanup or let the colony fund
 * one. The tests set and read posture and jobs through the save tags the entity persists
 * (TorchCrouch, TorchState, TorchCleanupJob). That lets a test load a state directly and compare
 * values before and after a save round trip. Most tests also add a creative fake-player observer,
 * which they remove from the player list and discard on their success path.
 */
package com.cyrivan.gametest;

import com.cyrivan.game.fungal.FungalObstructingLightSearch;
import com.cyrivan.game.fungal.TorchBreakerColonyLogic;
import com.cyrivan.game.fungal.TorchBreakerPolicy;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.registry.GodEntities;
import com.cyrivan.world.block.entity.fungal.FungalBiomassBlockEntity;
import com.cyrivan.world.entity.fungal.TorchBreakerEntity;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Tests register under the cyrivan namespace, and with prefixing turned off each template string
 * names a structure directly rather than one prefixed with the class name. Every test has its own
 * batch except the two ledge_support tests, which share one.
 */
@GameTestHolder("cyrivan")
@PrefixGameTestTemplate(false)
public final class TorchBreakerGameTests {
    private TorchBreakerGameTests() {}

    /**
     * A torch placed on infested wood must be tagged by the core immediately, without waiting for
     * mushroom production, and must then be ready for inspection.
     */
    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 80, batch = "placed_torch_report")
    public static void newTorchOnInfectedWoodReportsWithoutWaitingForMushroomProduction(GameTestHelper helper) {
        darkCavern(helper);
        ServerLevel level = helper.getLevel();
        ServerPlayer observer = testObserver(helper, "placed-light-observer");
        BlockPos torch = helper.absolutePos(new BlockPos(8, 4, 9));
        BlockPos corePos = helper.absolutePos(new BlockPos(5, 2, 5));
        level.setBlockAndUpdate(corePos, GodBlocks.FUNGAL_COLONY_CORE.get().defaultBlockState());
        FungalBiomassBlockEntity core = (FungalBiomassBlockEntity) level.getBlockEntity(corePos);
        // Only this test calls onLoad by hand before setting expansion mode and a biomass of 1.
        core.onLoad();
        core.toggleExpansionMode();
        core.setBiomass(1);
        // The infested wood sits south of the torch and the wall torch faces north, so the torch
        // hangs on the wood block.
        level.setBlockAndUpdate(torch.south(), GodBlocks.FUNGAL_INFESTED_WOOD.get().defaultBlockState());
        level.setBlockAndUpdate(torch, Blocks.WALL_TORCH.defaultBlockState().setValue(WallTorchBlock.FACING, Direction.NORTH));
        // lightPlaced is called directly rather than through a block event, and the tag is
        // asserted in the same tick, before any scheduled work can run.
        TorchBreakerColonyLogic.lightPlaced(level, torch);
        helper.assertTrue(core.hasTaggedLight(torch),
                "Placement must save the exact light before propagation and mushroom production");
        helper.succeedWhen(() -> {
            // The predicate accepts every report, so the returned job reflects only what the core
            // saved. The check retries each tick until the job names this torch or the 80-tick
            // timeout ends.
            FungalObstructingLightSearch.Job job = core.obstructingLightJob(level, report -> true);
            helper.assertTrue(job != null && job.source().equals(torch),
                    "The saved placement must be ready for inspection without a new trace");
            // Cleanup runs only after both assertions pass, because a failed assertion throws and
            // succeedWhen tries again on the next tick.
            level.removeBlock(corePos, false);
            level.removeBlock(torch, false);
            level.removeBlock(torch.south(), false);
            level.getServer().getPlayerList().remove(observer);
            observer.discard();
        });
    }

    /** The colony spawns a funded worker, and that worker must remove the reported torch. */
    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 1000, batch = "colony_spawn")
    public static void colonySpawnedWorkerFollowsItsReportAndRemovesTheTorch(GameTestHelper helper) {
        darkCavern(helper);
        ServerLevel level = helper.getLevel();
        // Set explicitly so the spawn does not depend on the server's difficulty, and put back
        // with the cleanup.
        Difficulty difficulty = level.getDifficulty();
        level.getServer().setDifficulty(Difficulty.NORMAL, true);
        // A floor torch with the colony's mushroom block directly west of it; the report below is
        // requested for the mushroom position, not the torch.
        BlockPos torch = helper.absolutePos(new BlockPos(8, 2, 11));
        BlockPos growth = torch.west();
        BlockPos corePos = helper.absolutePos(new BlockPos(5, 2, 5));
        level.setBlockAndUpdate(torch, Blocks.TORCH.defaultBlockState());
        level.setBlockAndUpdate(growth, GodBlocks.FUNGAL_MUSHROOM.get().defaultBlockState());
        level.setBlockAndUpdate(corePos, GodBlocks.FUNGAL_COLONY_CORE.get().defaultBlockState());
        FungalBiomassBlockEntity core = (FungalBiomassBlockEntity) level.getBlockEntity(corePos);
        core.toggleExpansionMode();
        // Biomass is 128 here, against 1 in the other cores, and the test creates no entity
        // itself, so any worker found must have come from the colony.
        core.setBiomass(128);
        ServerPlayer observer = testObserver(helper, "spawn-test-observer");
        // Reporting starts at tick 10 with 100 attempts, which allows up to 101 calls, one per
        // tick, with the last at tick 110.
        helper.runAfterDelay(10, () -> reportWhenLit(helper, core, growth, 100));
        // One-element arrays serve as latches the polling lambda can set. They keep their values
        // across succeedWhen retries, so a reach seen on an earlier poll still counts even if
        // later polls no longer find the worker.
        boolean[] spawned = new boolean[]{false};
        boolean[] reached = new boolean[]{false};
        helper.succeedWhen(() -> {
            // Workers within 48 blocks of the core are filtered by serializing each one and
            // comparing its TorchFundingColony UUID with this core's colony id. A worker without
            // that key, or funded by another colony, is ignored.
            List<TorchBreakerEntity> workers = level.getEntitiesOfClass(TorchBreakerEntity.class,
                    new AABB(corePos).inflate(48), candidate -> {
                        CompoundTag saved = new CompoundTag();
                        candidate.addAdditionalSaveData(saved);
                        return saved.hasUUID("TorchFundingColony") && saved.getUUID("TorchFundingColony").equals(core.getColonyId());
                    });
            for (TorchBreakerEntity worker : workers) {
                spawned[0] = true;
                // A reach counts only when a side is chosen (reachSide at least 0) and progress is
                // above 0.9.
                if (worker.reachSide() >= 0 && worker.reachProgress(0.0F) > 0.9F) reached[0] = true;
            }
            helper.assertTrue(level.getBlockState(torch).isAir(), "A naturally funded worker must remove the reported torch: tagged=" + core.hasTaggedLight(torch) + ", spawned=" + spawned[0] + ", reached=" + reached[0]);
            helper.assertTrue(spawned[0] && reached[0], "Colony worker must emerge and visibly reach before cleanup");
            // Discarding the workers, removing the observer and restoring the saved difficulty
            // happen only on this success path.
            workers.forEach(Entity::discard);
            level.getServer().getPlayerList().remove(observer);
            observer.discard();
            level.getServer().setDifficulty(difficulty, true);
        });
    }

    /**
     * Samples both a started retreat and a reloaded one. The root never moves while folding: only
     * the crouch changes.
     */
    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 80, batch = "dig_crouch")
    public static void retreatFoldsProgressivelyAndKeepsItsClockAfterReload(GameTestHelper helper) {
        darkCavern(helper);
        ServerLevel level = helper.getLevel();
        ServerPlayer observer = testObserver(helper, "dig-test-observer");
        TorchBreakerEntity entity = GodEntities.TORCH_BREAKER.get().create(level);
        Vec3 feet = helper.absoluteVec(new Vec3(8.5, 2.0, 8.5));
        entity.moveTo(feet.x, feet.y, feet.z, 0.0F, 0.0F);
        CompoundTag saved = new CompoundTag();
        // These tags load the entity straight into TorchState 2, which this test treats as a
        // retreat. The behavior age is 0 and the start crouch is 0, so the fold is measured from
        // fully standing.
        saved.putInt("TorchCrouch", 0);
        saved.putInt("TorchState", 2);
        saved.putLong("TorchBehaviorAge", 0L);
        saved.putFloat("TorchDigStartCrouch", 0.0F);
        // Reading the tags before addFreshEntity applies the state before the entity's first tick.
        entity.readAdditionalSaveData(saved);
        level.addFreshEntity(entity);

        // Holds the crouch sampled at tick 16 so that the tick 32 check can require a deeper fold.
        float[] earlier = new float[]{0.0F};
        // At tick 16 the fold must be strictly between 0 and 0.5.
        helper.runAfterDelay(16, () -> {
            earlier[0] = entity.crouchAmount(0.0F);
            helper.assertTrue(earlier[0] > 0.0F && earlier[0] < 0.5F, "Retreat must begin with a partial fold, not an instant crawl");
        });
        helper.runAfterDelay(32, () -> {
            float before = entity.crouchAmount(0.0F);
            helper.assertTrue(before > earlier[0], "Crouch must deepen while descending");
            // Saving to a tag and reading it back into the same entity must leave the crouch
            // within 0.001 of the value just sampled.
            CompoundTag tag = new CompoundTag();
            entity.addAdditionalSaveData(tag);
            entity.readAdditionalSaveData(tag);
            helper.assertTrue(Math.abs(entity.crouchAmount(0.0F) - before) < 0.001F, "Reload must not restart or jump the fold");
        });
        helper.runAfterDelay(58, () -> {
            helper.assertTrue(entity.crouchAmount(0.0F) > 0.99F, "Worker must be tightly folded before disappearing");
            // A squared distance under 1.0E-6 means the entity has moved less than 0.001 blocks
            // from where it was placed.
            helper.assertTrue(entity.position().distanceToSqr(feet) < 1.0E-6, "Burrowing must not move the physical root through blocks");
            level.getServer().getPlayerList().remove(observer);
            observer.discard();
            helper.succeed();
        });
    }

    /**
     * Creates a creative fake player with a random UUID at relative (2.5, 2, 2.5) and adds it to
     * the level. The caller owns it and must remove it from the player list and discard it, as
     * each caller here does at the end.
     */
    private static ServerPlayer testObserver(GameTestHelper helper, String name) {
        FakePlayer observer = FakePlayerFactory.get(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), name));
        observer.setGameMode(GameType.CREATIVE);
        Vec3 pos = helper.absoluteVec(new Vec3(2.5, 2.0, 2.5));
        observer.moveTo(pos.x, pos.y, pos.z, 0.0F, 0.0F);
        helper.getLevel().addNewPlayer(observer);
        return observer;
    }

    /** Covers a wall torch far above the worker's feet. */
    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 700, batch = "upper_wall")
    public static void workerReachesAnUpperWallTorch(GameTestHelper helper) {
        lightAtHeight(helper, 7, false, false);
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 700, batch = "lower_wall")
    public static void workerReachesALowerWallTorch(GameTestHelper helper) {
        lightAtHeight(helper, 3, false, false);
    }

    /**
     * A wall torch on a mushroom stem under a mushroom cap: the worker must reach it standing, with
     * a low hand path below the cap.
     */
    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 700, batch = "mushroom_torch")
    public static void workerReachesATorchOnAMushroomStem(GameTestHelper helper) {
        lightAtHeight(helper, 4, false, false, true);
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 700, batch = "ceiling")
    public static void workerTouchesAHangingLanternWithoutReachingThroughIt(GameTestHelper helper) {
        // Height 8 puts the lantern three blocks below the stone roof at y 11, hanging from stone
        // placed at y 9.
        lightAtHeight(helper, 8, true, false);
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 700, batch = "lower_floor")
    public static void workerReachesAFloorTorchBelowItsLedge(GameTestHelper helper) {
        lightAtHeight(helper, 2, false, true);
    }

    /**
     * Four-argument form for scenes without a mushroom stem.
     */
    private static void lightAtHeight(GameTestHelper helper, int height, boolean hanging, boolean ledge) {
        lightAtHeight(helper, height, hanging, ledge, false);
    }

    /**
     * Builds a light at relative (8, height, 11) and a worker at (8.5, 2 or 3, 8.5) facing yaw 0,
     * toward positive z and the light. It reports the light at tick 10, assigns it at tick 80 and
     * succeeds once the light is gone after a visible reach. Callers pass height 7 and 3 for wall
     * torches, 4 on a mushroom stem, 8 for a hanging lantern, and 2 with a ledge for a floor
     * torch.
     */
    private static void lightAtHeight(GameTestHelper helper, int height, boolean hanging, boolean ledge, boolean mushroom) {
        darkCavern(helper);
        ServerLevel level = helper.getLevel();
        if (ledge) {
            // A raised infested shelf for the worker, one block above the floor torch.
            for (int x = 6; x <= 10; x++) for (int z = 6; z <= 9; z++) {
                helper.setBlock(new BlockPos(x, 2, z), GodBlocks.FUNGAL_INFESTED_STONE.get());
            }
        }
        BlockPos torch = helper.absolutePos(new BlockPos(8, height, 11));
        // A hanging lantern needs a solid block directly above it, so stone goes at height + 1.
        if (hanging) {
            level.setBlockAndUpdate(torch.above(), Blocks.STONE.defaultBlockState());
            level.setBlockAndUpdate(torch, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));
        } else if (!ledge) {
            // A north-facing wall torch attaches to the block south of it, so stone goes at z 12.
            level.setBlockAndUpdate(torch.south(), Blocks.STONE.defaultBlockState());
            if (mushroom) {
                // The stem column runs from y 2 to y 5 at z 12. At height 4 it overwrites the
                // stone just placed, so the torch hangs on the stem.
                for (int y = 2; y <= 5; y++) {
                    helper.setBlock(new BlockPos(8, y, 12), Blocks.MUSHROOM_STEM.defaultBlockState());
                }
                // A 5x5 cap above the torch.
                for (int x = 6; x <= 10; x++) for (int z = 10; z <= 14; z++) {
                    // With the cap at y 6, one air block at y 5 separates it from a torch at
                    // height 4.
                    helper.setBlock(new BlockPos(x, 6, z), Blocks.BROWN_MUSHROOM_BLOCK.defaultBlockState());
                }
            }
            level.setBlockAndUpdate(torch, Blocks.WALL_TORCH.defaultBlockState().setValue(WallTorchBlock.FACING, Direction.NORTH));
        } else {
            level.setBlockAndUpdate(torch, Blocks.TORCH.defaultBlockState());
        }
        // With a ledge the feet sit at y 3, on the top face of the shelf blocks at y 2; otherwise
        // they sit at y 2 on the floor.
        Vec3 feet = helper.absoluteVec(new Vec3(8.5, ledge ? 3.0 : 2.0, 8.5));
        BlockPos corePos = helper.absolutePos(new BlockPos(3, 2, 4));
        level.setBlockAndUpdate(corePos, GodBlocks.FUNGAL_COLONY_CORE.get().defaultBlockState());
        FungalBiomassBlockEntity core = (FungalBiomassBlockEntity) level.getBlockEntity(corePos);
        core.toggleExpansionMode();
        core.setBiomass(1);
        FakePlayer observer = FakePlayerFactory.get(level,
                new GameProfile(UUID.randomUUID(), "height-test-observer"));
        observer.setGameMode(GameType.CREATIVE);
        Vec3 obs = helper.absoluteVec(new Vec3(2.5, 2.0, 2.5));
        observer.moveTo(obs.x, obs.y, obs.z, 0.0F, 0.0F);
        level.addNewPlayer(observer);
        TorchBreakerEntity entity = GodEntities.TORCH_BREAKER.get().create(level);
        entity.moveTo(feet.x, feet.y, feet.z, 0.0F, 0.0F);
        // prepareSpawn must accept the spot. The entity's crouchStep after that call is written
        // into the tags, together with TorchState 0 and a body yaw of 0.
        helper.assertTrue(entity.prepareSpawn(level, 0.0F), "Worker must fit the light test");
        CompoundTag saved = new CompoundTag();
        saved.putInt("TorchCrouch", entity.crouchStep());
        saved.putInt("TorchState", 0);
        saved.putFloat("TorchBodyYaw", 0.0F);
        // Reading the tags applies that posture before the entity is added to the world.
        entity.readAdditionalSaveData(saved);
        level.addFreshEntity(entity);
        // The light itself is reported as the growth position. With 60 attempts the last retry
        // falls at tick 70, before the assignment at tick 80.
        helper.runAfterDelay(10, () -> reportWhenLit(helper, core, torch, 60));
        helper.runAfterDelay(80, () -> {
            helper.assertTrue(core.obstructingLightJob() != null, "Colony must resolve its source before assignment");
            // The torch is passed as both the source and the growth position.
            entity.assignColonyCleanup(corePos, core.getColonyId(), torch, torch);
        });

        // Both values persist across polls. reached stays true once a reach passes progress 0.9
        // and amount 0.5, and a recorded cap fault is never cleared, so one bad tick fails every
        // later poll until the timeout.
        boolean[] reached = new boolean[]{false};
        String[] capFault = new String[]{null};
        helper.succeedWhen(() -> {
            if (entity.reachSide() >= 0 && entity.reachProgress(0.0F) > 0.9F && entity.reachAmount(0.0F) > 0.5F) {
                reached[0] = true;
            }
            // Only in the mushroom scene, and only while a reach side is set, must the body stay
            // at crouch step 0 and the reach arc stay below 0.9.
            if (mushroom && entity.reachSide() >= 0) {
                if (entity.crouchStep() != 0) capFault[0] = "A clear standing under-cap reach must not lower the body";
                if (entity.reachArc() >= 0.9F) capFault[0] = "Worker must use a low hand path below the cap";
            }
            helper.assertTrue(capFault[0] == null, capFault[0]);
            // The test passes on the first poll where the light is air and a reach has been
            // latched on that poll or an earlier one.
            helper.assertTrue(level.getBlockState(torch).isAir(), "Worker must remove light at height " + height);
            helper.assertTrue(reached[0], "Hand must visibly extend before light is removed");
            level.getServer().getPlayerList().remove(observer);
            observer.discard();
        });
    }

    /** A saved scene with the reported torch on a higher terrace. */
    @GameTest(template = "test/torch_breaker_reach_scene", timeoutTicks = 700, batch = "terrace")
    public static void standingWorkerBreaksTheTorchOnTheReportedHigherTerrace(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Day time 18000 sets the world to midnight.
        level.setDayTime(18000L);
        Vec3 feet = helper.absoluteVec(new Vec3(16.5, 3.0, 16.5));
        BlockPos torch = helper.absolutePos(new BlockPos(14, 4, 10));
        // The torch comes from the saved structure, so this checks that the snapshot loaded with
        // it in place, and the message prints the block and its support if it did not.
        helper.assertTrue(level.getBlockState(torch).is(Blocks.TORCH), "Reported torch must be in the snapshot, actual=" + level.getBlockState(torch) + " support=" + level.getBlockState(torch.below()));
        BlockPos corePos = helper.absolutePos(new BlockPos(16, 3, 23));
        level.setBlockAndUpdate(corePos, GodBlocks.FUNGAL_COLONY_CORE.get().defaultBlockState());
        FungalBiomassBlockEntity core = (FungalBiomassBlockEntity) level.getBlockEntity(corePos);
        core.toggleExpansionMode();
        core.setBiomass(1);
        FakePlayer observer = FakePlayerFactory.get(level,
                new GameProfile(UUID.randomUUID(), "terrace-test-observer"));
        observer.setGameMode(GameType.CREATIVE);
        observer.moveTo(feet.x + 3, feet.y + 2, feet.z + 1, 0.0F, 0.0F);
        level.addNewPlayer(observer);
        TorchBreakerEntity entity = GodEntities.TORCH_BREAKER.get().create(level);
        // Yaw 180, also saved as the body yaw, faces north toward the torch's side of the scene (z
        // 10 against the feet's z 16.5).
        entity.moveTo(feet.x, feet.y, feet.z, 180.0F, 0.0F);
        CompoundTag saved = new CompoundTag();
        saved.putInt("TorchCrouch", 0);
        saved.putInt("TorchState", 0);
        saved.putFloat("TorchBodyYaw", 180.0F);
        entity.readAdditionalSaveData(saved);
        level.addFreshEntity(entity);
        helper.runAfterDelay(10, () -> {
            // The torch position itself is reported once, without retries, and must register
            // immediately.
            core.reportSuppressedMushroom(level, torch);
            helper.assertTrue(core.hasLightReport(torch), "Torch must suppress growth");
        });
        helper.runAfterDelay(80, () -> helper.assertTrue(core.obstructingLightJob() != null,
                "Colony must resolve the terrace source"));
        // No assignColonyCleanup call is made in this test. The fixed check at tick 650 requires
        // the torch to be gone by then, inside the 700-tick timeout.
        helper.runAfterDelay(650, () -> {
            helper.assertTrue(level.getBlockState(torch).isAir(), "Worker must approach and break the reported elevated torch");
            level.getServer().getPlayerList().remove(observer);
            observer.discard();
            helper.succeed();
        });
    }

    @GameTest(template = "test/torch_breaker_saved_scene", timeoutTicks = 180, batch = "folded")
    public static void foldedWorkerStandsInTheReportedCavern(GameTestHelper helper) {
        reportedWorker(helper, false);
    }

    @GameTest(template = "test/torch_breaker_saved_scene", timeoutTicks = 230, batch = "emerging")
    public static void emergingWorkerStepsClearThenStandsInTheReportedCavern(GameTestHelper helper) {
        reportedWorker(helper, true);
    }

    /**
     * Places a worker in a saved cavern at a fixed position and yaw with crouch step 7 and state
     * 0, then checks that it ends standing at crouch step 0 with body clearance on infected
     * footing. When emerge is set, the worker starts with beginEmergence and is also sampled at
     * tick 50.
     */
    private static void reportedWorker(GameTestHelper helper, boolean emerge) {
        helper.getLevel().setDayTime(18000L);
        TorchBreakerEntity entity = GodEntities.TORCH_BREAKER.get().create(helper.getLevel());
        // The fractional position and yaw are part of the fixture; the body yaw tag repeats the
        // entity yaw.
        Vec3 pos = helper.absoluteVec(new Vec3(10.995383874486, 2.0, 10.056914218420));
        entity.moveTo(pos.x, pos.y, pos.z, -4.8521156F, 0.0F);
        CompoundTag saved = new CompoundTag();
        saved.putInt("TorchCrouch", 7);
        saved.putInt("TorchState", 0);
        saved.putFloat("TorchBodyYaw", -4.8521156F);
        entity.readAdditionalSaveData(saved);
        entity.setCustomName(Component.literal("Posture regression"));
        FakePlayer observer = FakePlayerFactory.get(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "posture-test-observer"));
        observer.setGameMode(GameType.CREATIVE);
        observer.moveTo(pos.x + 3, pos.y + 2, pos.z + 1, 0.0F, 0.0F);
        helper.getLevel().addNewPlayer(observer);
        if (emerge) entity.beginEmergence();
        helper.getLevel().addFreshEntity(entity);
        if (emerge) helper.runAfterDelay(50, () -> {
            helper.assertTrue(entity.behavior() == 3, "Rise must finish before standing starts");
            // At tick 50 behavior must read 3, the value the emergence test sees right after
            // beginEmergence. The fold must be at least TorchBreakerPolicy's fraction for step 7
            // and below 1.
            helper.assertTrue(entity.crouchAmount(0.0F) >= TorchBreakerPolicy.fraction(7)
                            && entity.crouchAmount(0.0F) < 1.0F,
                    "Emergence must unfold toward its fitted posture without exceeding it");
        });
        // Emerging runs are checked at tick 200 against a 230-tick timeout, and folded runs at
        // tick 120 against 180.
        helper.runAfterDelay(emerge ? 200 : 120, () -> {
            helper.assertTrue(entity.crouchStep() == 0, "Worker must stand in the reported cavern, actual crouch " + entity.crouchStep());
            helper.assertTrue(entity.hasBodyClearance(helper.getLevel()), "Standing must not put the model into rock");
            helper.assertTrue(TorchBreakerEntity.infected(
                    helper.getLevel(), entity.blockPosition().below()), "Recovery must stay on infected footing");
            helper.getLevel().getServer().getPlayerList().remove(observer);
            observer.discard();
            helper.succeed();
        });
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 440, batch = "floor")
    public static void workerReachesAndBreaksAFloorTorchAfterEmerging(GameTestHelper helper) {
        floorTorchAfterEmerging(helper, 0.0F);
    }

    /** A worker emerging backwards must begin turning toward its assigned torch promptly. */
    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 700, batch = "backwards")
    public static void workerEmergingBackwardsTurnsAndBreaksItsTorch(GameTestHelper helper) {
        floorTorchAfterEmerging(helper, 180.0F);
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 700, batch = "sideways")
    public static void workerEmergingSidewaysTurnsAndBreaksItsTorch(GameTestHelper helper) {
        floorTorchAfterEmerging(helper, 90.0F);
    }

    /**
     * Runs one floor-torch job for a worker emerging at the given yaw. The torch is three blocks
     * toward positive z, so yaw 0 faces it, 180 faces away and 90 faces sideways.
     */
    private static void floorTorchAfterEmerging(GameTestHelper helper, float yaw) {
        darkCavern(helper);
        ServerLevel level = helper.getLevel();
        BlockPos feet = helper.absolutePos(new BlockPos(8, 2, 8));
        BlockPos torch = helper.absolutePos(new BlockPos(8, 2, 11));
        BlockPos corePos = helper.absolutePos(new BlockPos(3, 2, 4));
        FakePlayer observer = FakePlayerFactory.get(level,
                new GameProfile(UUID.randomUUID(), "torch-test-observer"));
        observer.setGameMode(GameType.CREATIVE);
        Vec3 observerPos = helper.absoluteVec(new Vec3(2.5, 2.0, 2.5));
        observer.moveTo(observerPos.x, observerPos.y, observerPos.z, 0.0F, 0.0F);
        level.addNewPlayer(observer);
        level.setBlockAndUpdate(torch, Blocks.TORCH.defaultBlockState());
        // This block west of the torch is reported and later assigned as the growth position, with
        // the torch as the source.
        level.setBlockAndUpdate(torch.west(), GodBlocks.FUNGAL_MUSHROOM.get().defaultBlockState());
        level.setBlockAndUpdate(corePos, GodBlocks.FUNGAL_COLONY_CORE.get().defaultBlockState());
        FungalBiomassBlockEntity core = (FungalBiomassBlockEntity) level.getBlockEntity(corePos);
        // No biomass is set on this core, unlike the other scenes.
        core.toggleExpansionMode();
        TorchBreakerEntity entity = GodEntities.TORCH_BREAKER.get().create(level);
        entity.moveTo(feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5, yaw, 0.0F);
        // prepareSpawn and beginEmergence run before addFreshEntity, so the worker enters the
        // world already emerging.
        helper.assertTrue(entity.prepareSpawn(level, yaw), "Worker must fit the torch cavern");
        entity.beginEmergence();
        level.addFreshEntity(entity);
        helper.runAfterDelay(10, () -> reportWhenLit(helper, core, torch.west(), 60));
        helper.runAfterDelay(80, () -> {
            helper.assertTrue(core.obstructingLightJob() != null, "Colony must resolve the floor source before assignment");
            BlockPos growth = torch.west();
            entity.assignColonyCleanup(corePos, core.getColonyId(), torch, growth);
        });
        // Only the forward case checks timing: by tick 120 the reach must have started while the
        // torch still stands, so removal cannot happen at the moment of assignment at tick 80.
        if (yaw == 0.0F) {
            helper.runAfterDelay(120, () -> {
                helper.assertTrue(entity.reachSide() >= 0 && entity.reachProgress(0.0F) > 0.0F,
                        "A physical reaching animation must precede torch removal");
                helper.assertTrue(!level.getBlockState(torch).isAir(),
                        "Torch must remain until the slow reach finishes");
            });
        }
        if (yaw == 180.0F) {
            // wrapDegrees keeps the difference within -180 to 180. A collision yaw of 150 gives 30
            // and passes, while 170 gives 10 and fails.
            helper.runAfterDelay(125, () -> helper.assertTrue(Math.abs(Mth.wrapDegrees(entity.collisionYaw() - yaw)) > 20.0F,
                    "A backwards worker must begin turning promptly rather than waiting for a clear reach ray"));
        }
        // Forward workers must finish by tick 400 within a 440-tick timeout; turned workers have
        // until tick 650 of 700.
        helper.runAfterDelay(yaw == 0.0F ? 400 : 650, () -> {
            helper.assertTrue(level.getBlockState(torch).isAir(), "Worker must physically reach and break the floor torch");
            level.getServer().getPlayerList().remove(observer);
            observer.discard();
            helper.succeed();
        });
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 130, batch = "emergence")
    public static void uprightEmergenceAcceptsAJobAndSurvivesReturningToWork(GameTestHelper helper) {
        darkCavern(helper);
        ServerLevel level = helper.getLevel();
        BlockPos feet = helper.absolutePos(new BlockPos(8, 2, 8));
        TorchBreakerEntity entity = GodEntities.TORCH_BREAKER.get().create(level);
        helper.assertTrue(entity != null, "Torch Breaker must be registered");
        entity.moveTo(feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5, 0.0F, 0.0F);
        helper.assertTrue(entity.prepareSpawn(level, 0.0F), "Open cavern must accept the creature");
        // crouchStep 0 means prepareSpawn kept full height in the open chamber, and beginEmergence
        // must then start the fold above 0.99.
        helper.assertTrue(entity.crouchStep() == 0, "Open cavern must select full height");
        entity.beginEmergence();
        helper.assertTrue(entity.crouchAmount(0.0F) > 0.99F, "Emergence must begin fully crouched");
        helper.assertTrue(level.addFreshEntity(entity), "Worker must spawn");

        // A random colony id that no core owns. The core, torch and growth positions given hold
        // only cavern air.
        UUID colony = UUID.randomUUID();
        entity.assignColonyCleanup(feet.offset(2, 0, 2), colony, feet.offset(3, 0, 0), feet.offset(2, 0, 0));
        // behavior 3 is the value read after beginEmergence, and the assignment must leave it
        // unchanged.
        helper.assertTrue(entity.behavior() == 3, "Assignment must not cancel emergence");

        helper.runAfterDelay(40, () -> {
            helper.assertTrue(entity.behavior() == 3, "Emergence must last its full duration");
            helper.assertTrue(entity.crouchAmount(0.0F) > 0.0F && entity.crouchAmount(0.0F) < 1.0F, "Emergence must gradually unfold");
            // A reload round trip mid-emergence must keep the fold within 0.001 and the entity
            // within 0.001 blocks of the feet block's bottom centre.
            float before = entity.crouchAmount(0.0F);
            CompoundTag reload = new CompoundTag();
            entity.addAdditionalSaveData(reload);
            entity.readAdditionalSaveData(reload);
            helper.assertTrue(Math.abs(entity.crouchAmount(0.0F) - before) < 0.001F, "Reload must preserve the emergence fold");
            helper.assertTrue(entity.position().distanceToSqr(Vec3.atBottomCenterOf(feet)) < 1.0E-6,
                    "Emerging worker must remain anchored");
        });
        helper.runAfterDelay(100, () -> {
            helper.assertTrue(entity.isAlive(), "Returning from emergence must not crash or discard the worker");
            helper.assertTrue(entity.behavior() == 0, "Worker must return to ordinary cleanup");
            helper.assertTrue(entity.crouchStep() == 0, "Open cavern must remain full height after emergence");
            // canServeColony, given the same id and an empty set, must return true once the job
            // has lapsed.
            helper.assertTrue(entity.canServeColony(colony, Set.of()), "Expired job must leave the worker available");
            helper.succeed();
        });
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 700, batch = "cleanup_reload")
    public static void workerResumesSavedLightAfterBothWorkerAndCoreReload(GameTestHelper helper) {
        reloadCleanup(helper, false);
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 100, batch = "cleanup_reload_missing")
    public static void reloadedWorkerDropsAnAssignmentWhoseTorchWasRemoved(GameTestHelper helper) {
        reloadCleanup(helper, true);
    }

    /**
     * Saves a worker holding a job for an upper wall torch, saves and rebuilds the core's block
     * entity, then loads a new worker from the saved tag. With removeTorch false, the restored
     * worker must finish removing the torch. With removeTorch true, a second torch three blocks
     * east is already claimed and the first torch is removed, and the inspection may drop only the
     * missing torch's tag.
     */
    private static void reloadCleanup(GameTestHelper helper, boolean removeTorch) {
        darkCavern(helper);
        ServerLevel level = helper.getLevel();
        BlockPos torch = helper.absolutePos(new BlockPos(8, 7, 11));
        BlockPos corePos = helper.absolutePos(new BlockPos(3, 2, 4));
        level.setBlockAndUpdate(torch.south(), Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(torch, Blocks.WALL_TORCH.defaultBlockState().setValue(WallTorchBlock.FACING, Direction.NORTH));
        ServerPlayer observer = testObserver(helper, "reload-test-observer");
        BlockState coreState = GodBlocks.FUNGAL_COLONY_CORE.get().defaultBlockState();
        level.setBlockAndUpdate(corePos, coreState);
        FungalBiomassBlockEntity core = (FungalBiomassBlockEntity) level.getBlockEntity(corePos);
        core.toggleExpansionMode();
        core.setBiomass(1);

        // This entity is never added to the level and only produces the saved tag. When the torch
        // will be removed it uses yaw 90, facing west, away from the torch.
        TorchBreakerEntity original = GodEntities.TORCH_BREAKER.get().create(level);
        Vec3 feet = helper.absoluteVec(new Vec3(8.5, 2.0, 8.5));
        original.moveTo(feet.x, feet.y, feet.z, removeTorch ? 90.0F : 0.0F, 0.0F);
        CompoundTag pose = new CompoundTag();
        pose.putInt("TorchCrouch", 0);
        pose.putInt("TorchState", 0);
        original.readAdditionalSaveData(pose);
        original.assignColonyCleanup(corePos, core.getColonyId(), torch, torch);
        CompoundTag saved = new CompoundTag();
        // saveWithoutId writes the full entity tag, which restored.load reads into a new instance
        // below.
        original.saveWithoutId(saved);
        helper.assertTrue(saved.contains("TorchCleanupJob"), "Assigned light must be saved");

        // Produce the second confirmation while the worker is not yet loaded; the core must retain
        // it across its own reload.
        BlockPos next = torch.east(3);
        if (removeTorch) {
            // The second torch copies the first torch's north-facing state and gets its own stone
            // support to the south, then is claimed with itself as both source and growth.
            level.setBlockAndUpdate(next.south(), Blocks.STONE.defaultBlockState());
            level.setBlockAndUpdate(next, level.getBlockState(torch));
            core.restoreClaimedLightReport(next, next, level.getGameTime());
        }
        // The block entity is written out, removed and replaced by a new instance loaded from that
        // tag, so the checks below see only state that survived serialization.
        CompoundTag coreTag = core.saveWithoutMetadata(level.registryAccess());
        level.removeBlockEntity(corePos);
        FungalBiomassBlockEntity restoredCore = new FungalBiomassBlockEntity(corePos, coreState);
        restoredCore.loadWithComponents(coreTag, level.registryAccess());
        level.setBlockEntity(restoredCore);
        helper.assertTrue(restoredCore.hasTaggedLight(torch) && (!removeTorch || restoredCore.hasTaggedLight(next)),
                "Both confirmed locations must survive core reload, even before the worker is restored");
        // The first torch is removed only after the core reload, so the restored core still holds
        // its tag when the worker is loaded.
        if (removeTorch) level.setBlockAndUpdate(torch, Blocks.AIR.defaultBlockState());

        TorchBreakerEntity restored = GodEntities.TORCH_BREAKER.get().create(level);
        restored.load(saved);
        level.addFreshEntity(restored);
        // Five ticks after loading, the job must still appear in the worker's saved data.
        helper.runAfterDelay(5, () -> {
            CompoundTag again = new CompoundTag();
            restored.addAdditionalSaveData(again);
            helper.assertTrue(again.contains("TorchCleanupJob"), "Loading must not forget work while waiting for chunks and light");
        });
        if (removeTorch) {
            helper.runAfterDelay(29, () -> {
                CompoundTag again = new CompoundTag();
                restored.addAdditionalSaveData(again);
                // At tick 29 the worker must still target the now empty position. Its head yaw,
                // starting from 90, must wrap to within 60 degrees of 0, the direction toward the
                // saved location.
                helper.assertTrue(restoredCore.hasTaggedLight(torch) && again.getCompound("TorchCleanupJob").getLong("Source") == torch.asLong(), "An empty block must remain the assigned target during the inspection");
                helper.assertTrue(Math.abs(Mth.wrapDegrees(restored.getYHeadRot())) < 60.0F,
                        "The worker must look toward the saved location even with no torch to reach for");
            });
            helper.runAfterDelay(45, () -> {
                CompoundTag again = new CompoundTag();
                restored.addAdditionalSaveData(again);
                // By tick 45 the worker either has no job or holds the second torch, and the core
                // keeps the tag for next but not for the removed torch.
                helper.assertTrue(!again.contains("TorchCleanupJob") || again.getCompound("TorchCleanupJob").getLong("Source") == next.asLong(), "Only the second report can be assigned after inspecting the empty block");
                helper.assertTrue(!restoredCore.hasTaggedLight(torch) && restoredCore.hasTaggedLight(next), "Only the missing torch's tag is removed by the inspection");
                level.getServer().getPlayerList().remove(observer);
                observer.discard();
                helper.succeed();
            });
        } else {
            helper.runAfterDelay(25, () -> {
                CompoundTag again = new CompoundTag();
                restored.addAdditionalSaveData(again);
                // By tick 25 the restored core must report the torch again; the message prints the
                // job, expansion mode, block and growth-blocking result for diagnosis.
                helper.assertTrue(restoredCore.hasLightReport(torch), "Reload must recreate the core report: job=" + again.get("TorchCleanupJob") + ", expansion=" + restoredCore.isExpansionMode() + ", source=" + level.getBlockState(torch) + ", blocked=" + TorchBreakerColonyLogic.artificialLightBlocksGrowth(level, torch));
            });
            // Polls until the reloaded worker has removed the torch, within the 700-tick timeout.
            helper.succeedWhen(() -> {
                CompoundTag again = new CompoundTag();
                restored.addAdditionalSaveData(again);
                helper.assertTrue(level.getBlockState(torch).isAir(), "Reloaded worker must finish its original cleanup job: behavior=" + restored.behavior() + ", alive=" + restored.isAlive() + ", job=" + again.get("TorchCleanupJob") + ", report=" + restoredCore.hasLightReport(torch) + ", position=" + restored.position());
                level.getServer().getPlayerList().remove(observer);
                observer.discard();
            });
        }
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 80, batch = "ledge_support")
    public static void ledgeContactDoesNotEraseANamedWorkersJob(GameTestHelper helper) {
        ledgeContact(helper, true);
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 80, batch = "ledge_support")
    public static void ledgeContactDoesNotMakeAnUnnamedWorkerBurrow(GameTestHelper helper) {
        ledgeContact(helper, false);
    }

    /**
     * Puts a worker with a live job partly over the edge of a three-by-four infested shelf and
     * ticks it three times by hand; named decides whether it has a custom name. Afterwards its
     * behavior must not be 2 and its saved data must still hold the job.
     */
    private static void ledgeContact(GameTestHelper helper, boolean named) {
        darkCavern(helper);
        ServerLevel level = helper.getLevel();
        ServerPlayer observer = testObserver(helper, "ledge-observer");
        for (int x = 6; x <= 8; x++) for (int z = 6; z <= 9; z++) helper.setBlock(new BlockPos(x, 2, z), GodBlocks.FUNGAL_INFESTED_STONE.get());
        BlockPos torch = helper.absolutePos(new BlockPos(8, 7, 11));
        level.setBlockAndUpdate(torch.south(), Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(torch, Blocks.WALL_TORCH.defaultBlockState().setValue(WallTorchBlock.FACING, Direction.NORTH));
        BlockPos corePos = helper.absolutePos(new BlockPos(3, 2, 4));
        level.setBlockAndUpdate(corePos, GodBlocks.FUNGAL_COLONY_CORE.get().defaultBlockState());
        FungalBiomassBlockEntity core = (FungalBiomassBlockEntity) level.getBlockEntity(corePos);
        core.toggleExpansionMode();
        core.setBiomass(1);
        helper.runAfterDelay(10, () -> {
            // The scene is built inside try so that the finally block removes the observer even
            // when an assertion throws.
            try{
            // The claim must return true, so a failed claim stops the test here with its own
            // message rather than at the later job check.
            helper.assertTrue(core.restoreClaimedLightReport(torch, torch, level.getGameTime()), "Ledge fixture needs a live cleanup report");
            TorchBreakerEntity entity = GodEntities.TORCH_BREAKER.get().create(level);
            // The centre stands just past the shelf edge, so only part of the body is supported.
            Vec3 feet = helper.absoluteVec(new Vec3(9.1, 3.0, 7.5));
            entity.moveTo(feet.x, feet.y, feet.z, 0.0F, 0.0F);
            CompoundTag pose = new CompoundTag();
            pose.putInt("TorchCrouch", 0);
            pose.putInt("TorchState", 0);
            entity.readAdditionalSaveData(pose);
            entity.setPersistenceRequired();
            entity.setOnGround(true);
            if (named) entity.setCustomName(Component.literal("Ledge worker"));
            // At x 9.1 the block position is column 9 and the shelf ends at column 8, so the block
            // below the feet is cavern air.
            helper.assertTrue(level.getBlockState(entity.blockPosition().below()).isAir(),
                    "Worker centre must extend beyond the ledge");
            entity.assignColonyCleanup(corePos, core.getColonyId(), torch, torch);
            level.addFreshEntity(entity);
            // The entity is ticked directly three times within the same server tick, so the checks
            // run before the level ticks it.
            for (int i = 0; i < 3; i++) entity.tick();
            CompoundTag saved = new CompoundTag();
            entity.addAdditionalSaveData(saved);
            // Both checks read state right after the manual ticks, and succeed is called at once,
            // so nothing later in the test can change the result.
            helper.assertTrue(entity.behavior() != 2, "A supported worker must not mistake the ledge for leaving infection");
            helper.assertTrue(saved.contains("TorchCleanupJob"), "Partial ledge support must preserve the assigned torch and core: state=" + entity.behavior() + ", position=" + entity.position() + ", report=" + core.hasLightReport(torch));
            helper.succeed();
            } finally {
                level.getServer().getPlayerList().remove(observer);
                observer.discard();
            }
        });
    }

    /** Ordinary ground without infection must not make a custom-named worker retreat. */
    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 80, batch = "ordinary_named_support")
    public static void namedWorkerOnOrdinaryGroundStillWaitsWithoutRetreat(GameTestHelper helper) {
        darkCavern(helper);
        ServerLevel level = helper.getLevel();
        // Replaces the infested floor inside the walls (x and z from 1 to 14) with plain stone, so
        // no block under the worker is infested.
        for (int x = 1; x < 15; x++) for (int z = 1; z < 15; z++) {
            helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
        }
        TorchBreakerEntity entity = GodEntities.TORCH_BREAKER.get().create(level);
        Vec3 feet = helper.absoluteVec(new Vec3(8.5, 2.0, 8.5));
        entity.moveTo(feet.x, feet.y, feet.z, 0.0F, 0.0F);
        CompoundTag pose = new CompoundTag();
        pose.putInt("TorchCrouch", 0);
        // The worker starts at TorchState 4, named and marked as not on the ground.
        pose.putInt("TorchState", 4);
        entity.readAdditionalSaveData(pose);
        entity.setCustomName(Component.literal("Resting worker"));
        entity.setOnGround(false);
        level.addFreshEntity(entity);

        // After three direct ticks it must be alive at behavior 0; no observer is created, so
        // nothing needs cleanup.
        for (int i = 0; i < 3; i++) entity.tick();
        helper.assertTrue(entity.isAlive() && entity.behavior() == 0,
                "An off-territory named worker must wait rather than burrow or remain locked in its stand-up stage");
        helper.succeed();
    }

    /**
     * Asks the core to report the growth position once per tick until hasLightReport is true. With
     * attempts n there are at most n + 1 calls, and if the last call, made with attempts 0, still
     * finds no report, the assertion fails the test. Callers schedule their assignment after the
     * last possible retry.
     */
    static void reportWhenLit(GameTestHelper helper, FungalBiomassBlockEntity core, BlockPos growth, int attempts) {
        core.reportSuppressedMushroom(helper.getLevel(), growth);
        if (core.hasLightReport(growth)) return;
        helper.assertTrue(attempts > 0, "Torch lighting must produce a report before assigning a worker");
        helper.runAfterDelay(1, () -> reportWhenLit(helper, core, growth, attempts - 1));
    }

    /**
     * Rewrites every block in the structure. y 1 is checked first and becomes infested stone,
     * including under the walls. Then y 11 and any position with x or z at 0 or 15 become stone,
     * and everything else, y 0 included, becomes air.
     */
    private static void darkCavern(GameTestHelper helper) {
        helper.forEveryBlockInStructure(pos -> {
            boolean edge = pos.getX() == 0 || pos.getX() == 15 || pos.getZ() == 0 || pos.getZ() == 15;
            helper.setBlock(pos, pos.getY() == 1 ? GodBlocks.FUNGAL_INFESTED_STONE.get()
                    : (pos.getY() == 11 || edge ? Blocks.STONE : Blocks.AIR));
        });
    }
}
