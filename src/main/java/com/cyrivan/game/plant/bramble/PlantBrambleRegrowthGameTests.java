/*
 * Exercises bramble hedge regrowth through real server levels. Each test builds hedge segments
 * with a Fixture, which places blocks, registers segments in CyriVanWorldData and records the
 * original block states so that close can put the world back. Tests then drive
 * PlantBrambleLifecycle.process and boostRepair and check blocks, deadlines and masks. The cases
 * cover step-by-step regrowth from living edges, creatures and buildings in the way, flora
 * removal, a real save and load, and unloaded chunks. The last three tests run existing movement
 * checks again in their own batch.
 */
package com.cyrivan.game.plant.bramble;

import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.gametest.PlantBrambleGameTests;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.world.block.entity.plant.PlantBrambleBlockEntity;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("cyrivan_bramble_regrowth_test")
@PrefixGameTestTemplate(false)
public final class PlantBrambleRegrowthGameTests {
    private PlantBrambleRegrowthGameTests() {}

    /**
     * Per-test world scratchpad: every position it touches keeps its pre-test state, and close
     * removes the bramble record at that position and restores the state.
     */
    private static final class Fixture implements AutoCloseable {
        final ServerLevel level;
        final CyriVanWorldData data;
        final BlockPos root;
        /**
         * A fresh random owner per fixture keeps this test's segments apart from any other
         * owner's.
         */
        final UUID owner = UUID.randomUUID();
        /**
         * Insertion order is kept, so close restores positions in the order they were first
         * touched.
         */
        final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        /**
         * Makes close idempotent; the delayed test can reach close from several paths.
         */
        boolean closed;

        Fixture(GameTestHelper h) {
            level = h.getLevel();
            data = CyriVanWorldData.get(level);
            // The relative offset inside the test structure is converted to world coordinates
            // once, and every hedge position derives from it.
            root = h.absolutePos(new BlockPos(8, 4, 8));
        }

        void put(BlockPos pos, BlockState state) {
            // putIfAbsent keeps only the first recorded state, so a hedge later set to air in
            // damage still restores the block from before the test. immutable guards against a
            // mutable position being changed after it becomes a key.
            blocks.putIfAbsent(pos.immutable(), level.getBlockState(pos));
            // Flag 3 combines neighbour updates with sending the change to clients.
            level.setBlock(pos, state, 3);
        }

        /**
         * Creates a standing hedge segment: the block is placed first, the segment is registered
         * as active with its mask, and then the mask is applied at that position.
         */
        CyriVanWorldData.PlantBrambleSegment hedge(BlockPos pos, String mask) {
            put(pos, GodBlocks.PLANT_BRAMBLE.get().defaultBlockState());
            var segment = data.addOrUpdatePlantBramble(owner, GodType.PLANT, level.dimension(), pos, mask, true);
            PlantBrambleLifecycle.applyMask(level, pos, mask);
            return segment;
        }

        CyriVanWorldData.PlantBrambleSegment damage(BlockPos pos, String mask) {
            var segment = hedge(pos, mask);
            put(pos, Blocks.AIR.defaultBlockState());
            // Makes the repair due right away. The floor of 1 matters because a deadline of 0
            // reads as "nothing pending", as the first test asserts after a repair; at game time 0
            // the deadline becomes 1.
            segment.setRegrowAfterTick(Math.max(1L, level.getGameTime()));
            return segment;
        }

        /**
         * Runs one lifecycle step and, like a real caller, marks the saved data dirty only when
         * the step reports a change.
         */
        boolean process(CyriVanWorldData.PlantBrambleSegment segment) {
            boolean dirty = PlantBrambleLifecycle.process(level, data, segment);
            if (dirty) {
                data.markPlantBramblesDirty();
            }
            return dirty;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            blocks.forEach((pos, state) -> {
                data.removePlantBramble(level.dimension(), pos);
                level.setBlock(pos, state, 3);
            });
        }
    }

    /**
     * The timeout of 80 ticks leaves room for the 21-tick follow-up check and the 79-tick cleanup.
     */
    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 80, batch = "bramble_regrowth")
    public static void breachesCloseFromLivingEdgesInSeparateStepsAndKeepTheirMasks(GameTestHelper h) {
        // The fixture stays open past this method; the delayed tasks close it.
        var f = new Fixture(h);
        try {
            // The root hedge with no mask is the only living edge. first sits next to it to the
            // east, and second is one block further, touching only first.
            f.hedge(f.root, "");
            var first = f.damage(f.root.east(), "minecraft:oak_leaves");
            var second = f.damage(f.root.east(2), "minecraft:oak_leaves");
            // second's neighbours are the still-open first gap and empty space, so nothing can
            // grow into it yet.
            h.assertFalse(f.process(second), "A detached gap must wait for a living edge");
            h.assertTrue(f.process(first), "The first gap must regrow from its surviving neighbor");
            h.assertTrue(f.level.getBlockEntity(first.pos()) instanceof PlantBrambleBlockEntity mask
                    && mask.getRenderState().is(Blocks.OAK_LEAVES), "Repair must restore the selected leaf mask");
            // first is now alive and next to second, but growth must advance only one step per
            // batch.
            h.assertFalse(f.process(second), "The next gap must not fill in the same batch");
            h.assertTrue(second.regrowAfterTick() > f.level.getGameTime(), "Growth must persist a later step deadline");
            // The test expects the step delay pushed at the previous line to have passed after 21
            // ticks.
            h.runAfterDelay(21L, () -> {
                try {
                    h.assertTrue(f.process(second), "The next step must regrow once its short delay passes");
                    h.assertTrue(second.regrowAfterTick() == 0L, "Successful repair must clear its pending deadline");
                    h.succeed();
                } finally {
                    f.close();
                }
            });
            // Cleanup runs before the timeout even if the 21-tick task never ran; if that task
            // already closed, the closed flag turns this into a no-op.
            h.runAfterDelay(79L, f::close);
        } catch (Throwable error) {
            f.close();
            throw error;
        }
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "bramble_regrowth")
    public static void fertilizeSkipsOccupiedGapsAndAutomaticRepairWaitsForCreatures(GameTestHelper h) {
        try (var f = new Fixture(h)) {
            f.hedge(f.root, "");
            var occupied = f.damage(f.root.north(), "");
            var clear = f.damage(f.root.south(), "");
            // clear's deadline is 600 ticks away, so automatic repair would not touch it; only
            // fertilize can grow it during this test.
            clear.setRegrowAfterTick(f.level.getGameTime() + 600L);
            var pig = EntityType.PIG.create(f.level);
            h.assertTrue(pig != null, "Test creature must exist");
            // With no AI and no gravity the pig stays inside the occupied gap for the creature
            // check.
            pig.setNoAi(true);
            pig.setNoGravity(true);
            pig.moveTo(occupied.pos().getBottomCenter());
            h.assertTrue(f.level.addFreshEntity(pig), "Test creature must join the real entity lookup");
            try {
                h.assertFalse(f.level.getEntitiesOfClass(LivingEntity.class, new AABB(occupied.pos())).isEmpty(),
                        "Occupied gap must contain a real creature");
                // Fertilize searches from the root; the occupied gap is skipped and the clear one
                // grows.
                h.assertTrue(PlantBrambleLifecycle.boostRepair(f.level, f.root), "Fertilize must find the other clear gap");
                h.assertTrue(PlantBrambleLifecycle.isState(f.level.getBlockState(clear.pos())),
                        "Fertilize must bypass the clear gap's delay");
                h.assertFalse(f.process(occupied), "Automatic repair must not grow into the creature");
                h.assertTrue(f.level.getBlockState(occupied.pos()).isAir(), "Occupied space must stay open");
            } finally {
                // The pig is discarded even if an assertion fails, so the following process call
                // sees an empty space.
                pig.discard();
            }
            // occupied's deadline is still due from damage, so the next step repairs it.
            h.assertTrue(f.process(occupied), "Repair must resume after the creature moves clear");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "bramble_regrowth")
    public static void repairsDoNotReplaceBuildingsOrGrowWithoutSurvivingHedges(GameTestHelper h) {
        try (var f = new Fixture(h)) {
            f.hedge(f.root, "");
            var gap = f.damage(f.root.east(), "");
            // The chest replaces the air left by damage; the fixture still remembers the pre-test
            // state for close.
            f.put(gap.pos(), Blocks.CHEST.defaultBlockState());
            h.assertFalse(f.process(gap), "A chest must block regeneration");
            h.assertFalse(PlantBrambleLifecycle.boostRepair(f.level, f.root), "Fertilize must not overwrite a chest");
            h.assertTrue(f.level.getBlockState(gap.pos()).is(Blocks.CHEST), "The chest must remain intact");

            f.put(gap.pos(), Blocks.AIR.defaultBlockState());
            // With the root also gone, the gap has no surviving hedge next to it.
            f.put(f.root, Blocks.AIR.defaultBlockState());
            h.assertFalse(f.process(gap), "A completely cleared hedge must not rebuild from nothing");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "bramble_regrowth")
    public static void floraRemovalStaysPermanent(GameTestHelper h) {
        try (var f = new Fixture(h)) {
            f.hedge(f.root, "");
            f.hedge(f.root.east(), "");
            // The fake player carries the fixture's owner UUID, so the break is made as the
            // hedge's owner.
            var player = new FakePlayer(f.level, new GameProfile(f.owner, "hedge-owner"));
            try {
                PlantBrambleLifecycle.handleBreak(player, f.level, f.root.east(), true,
                        f.level.damageSources().generic());
                // The test clears the block itself, so only the data record decides whether
                // anything regrows.
                f.put(f.root.east(), Blocks.AIR.defaultBlockState());
                h.assertTrue(f.data.plantBrambleAt(f.level.dimension(), f.root.east()).isEmpty(),
                        "Flora removal must forget the section instead of scheduling regeneration");
                h.assertFalse(PlantBrambleLifecycle.boostRepair(f.level, f.root),
                        "Fertilize must not resurrect a removed section");
            } finally {
                // The fake player is released in finally so it does not linger after the test.
                player.getTextFilter().leave();
                player.discard();
            }
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "bramble_regrowth")
    public static void pendingRepairsAndMasksSurviveActualSavedDataReload(GameTestHelper h) throws Exception {
        try (var f = new Fixture(h)) {
            f.hedge(f.root, "");
            var gap = f.damage(f.root.east(), "minecraft:birch_leaves");
            long deadline = gap.regrowAfterTick();
            // Writes the fixture's data through the real save path into a fresh tag.
            CompoundTag tag = f.data.save(new CompoundTag(), f.level.registryAccess());
            // load is reached by reflection and invoked with a null receiver as a static factory,
            // reading the same tag and registries a reload would use.
            Method load = CyriVanWorldData.class.getDeclaredMethod("load", CompoundTag.class,
                    HolderLookup.Provider.class);
            load.setAccessible(true);
            // restored is a separate instance; the fixture's own data still holds the segment, so
            // close can remove it.
            CyriVanWorldData restored = (CyriVanWorldData) load.invoke(null, tag, f.level.registryAccess());
            var loadedGap = restored.plantBrambleAt(f.level.dimension(), gap.pos()).orElseThrow();
            h.assertTrue(loadedGap.regrowAfterTick() == deadline
                    && loadedGap.disguiseBlockId().equals("minecraft:birch_leaves"),
                    "Reload must keep the deadline and leaf mask");
            // The deadline was set to the current game time in damage, so the restored segment is
            // already due.
            h.assertTrue(PlantBrambleLifecycle.process(f.level, restored, loadedGap),
                    "A due saved repair must resume after reload");
            h.assertTrue(f.level.getBlockEntity(gap.pos()) instanceof PlantBrambleBlockEntity mask
                    && mask.getRenderState().is(Blocks.BIRCH_LEAVES), "Reloaded repair must preserve its visual disguise");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "bramble_regrowth")
    public static void unloadedRepairsNeverRequestChunks(GameTestHelper h) {
        // The End is used so the far position below lies in a chunk nobody has loaded.
        var level = h.getLevel().getServer().getLevel(Level.END);
        h.assertTrue(level != null, "Test server must have an End level");
        // Chunk coordinates come from shifting right by 4; for 2_000_008 that gives chunk 125000.
        BlockPos pos = new BlockPos(2_000_008, 180, 2_000_008);
        // getChunkNow returns only an already loaded chunk and never loads one, so it can check
        // loading without causing it.
        h.assertTrue(level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null,
                "Remote repair must start unloaded");
        // A detached data instance keeps this segment out of the level's saved data.
        var data = new CyriVanWorldData();
        var segment = data.addOrUpdatePlantBramble(UUID.randomUUID(), GodType.PLANT,
                level.dimension(), pos, "", true);
        // A deadline of 1 makes the repair due, so any wait can only come from the chunk being
        // unloaded.
        segment.setRegrowAfterTick(1L);
        h.assertFalse(PlantBrambleLifecycle.process(level, data, segment), "Unloaded repairs must wait");
        h.assertFalse(PlantBrambleLifecycle.boostRepair(level, pos), "Unloaded Fertilize searches must stop immediately");
        h.assertTrue(level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null,
                "Repair and Fertilize must leave the chunk unloaded");
        h.succeed();
    }

    /**
     * Existing movement and attachment tests are run again under a separate batch with a 60-tick
     * timeout.
     */
    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 60, batch = "bramble_movement_regression")
    public static void existingDisguiseDescentRegression(GameTestHelper h) {
        PlantBrambleGameTests.standingDisguisesCanDescendWithoutPoseOrCollisionFighting(h);
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 60, batch = "bramble_movement_regression")
    public static void existingTorchAttachmentRegression(GameTestHelper h) {
        PlantBrambleGameTests.torchesAttachToAllHedgeSidesAndFallWhenSupportIsRemoved(h);
    }

    @GameTest(template = "test/torch_breaker_empty", timeoutTicks = 60, batch = "bramble_movement_regression")
    public static void existingClimbingRegression(GameTestHelper h) {
        PlantBrambleGameTests.floraMovesNormallyOnHedgesButCanStillClimbInside(h);
    }
}
