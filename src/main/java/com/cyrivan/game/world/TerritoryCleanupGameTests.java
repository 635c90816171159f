/*
 * Game tests for the incremental territory cleanup in GodTerritoryCleanupWork. Each test builds a
 * Fixture around one chunk, places blocks, and registers consecrated-ground nodes and cleanup jobs
 * in CyriVanWorldData. It then drives a job by calling the private static process method through
 * reflection and asserts which blocks were cleared and which survived. The Fixture records every
 * block it overwrites and every job and node it creates. On close it drains any unfinished jobs,
 * removes the nodes and restores the blocks, so each test leaves shared world data and terrain as
 * it found them.
 */
package com.cyrivan.game.world;

import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.registry.GodBlocks;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Verifies the incremental cleanup owns every current height without damaging unrelated faiths. */
@GameTestHolder("cyrivan_territory_cleanup_test")
@PrefixGameTestTemplate(false)
public final class TerritoryCleanupGameTests {
    private TerritoryCleanupGameTests() {}

    /**
     * Looks up the private static process(MinecraftServer, UUID) each time and invokes it with a
     * null receiver, so process must stay static with that exact signature. Reflection failures
     * propagate as checked exceptions. The returned flag is false after a partial slice of a
     * loaded chunk and true when dormant work yields.
     */
    private static boolean step(ServerLevel level, UUID jobId) throws Exception {
        Method process = GodTerritoryCleanupWork.class.getDeclaredMethod(
                "process", MinecraftServer.class, UUID.class);
        process.setAccessible(true);
        return (boolean) process.invoke(null, level.getServer(), jobId);
    }

    private static final class Fixture implements AutoCloseable {
        final ServerLevel level;
        final CyriVanWorldData data;
        final BlockPos center;
        /**
         * Insertion-ordered map of positions to the state they had before the test first touched
         * them; close writes these states back.
         */
        final Map<BlockPos, BlockState> original = new LinkedHashMap<>();
        final List<UUID> jobs = new ArrayList<>();
        final List<UUID> nodes = new ArrayList<>();

        Fixture(GameTestHelper helper) {
            level = helper.getLevel();
            data = CyriVanWorldData.get(level);
            // Center is column (8, 8) of the chunk holding relative (2,2,2), at y=0. Offsets up to
            // +5 in x give local x 13, so a radius-4 job and every test block stay inside that one
            // chunk.
            ChunkPos chunk = new ChunkPos(helper.absolutePos(new BlockPos(2, 2, 2)));
            center = new BlockPos(chunk.getMinBlockX() + 8, 0, chunk.getMinBlockZ() + 8);
        }

        void put(BlockPos pos, BlockState state) {
            // putIfAbsent keeps only the first pre-test state when a position is written
            // repeatedly, as the replacement test does. The key is made immutable so a mutable
            // position passed in cannot change the map key later.
            original.putIfAbsent(pos.immutable(), level.getBlockState(pos));
            level.setBlock(pos, state, Block.UPDATE_ALL);
        }

        UUID job(GodType faith, int radius) {
            UUID id = UUID.randomUUID();
            jobs.add(id);
            // Every job is centered on the fixture center and recorded in jobs before
            // registration, so close can drain it even if an assertion fails.
            data.addTerritoryCleanup(id, faith, level.dimension(), center, radius);
            return id;
        }

        void node(GodType faith, BlockPos pos) {
            CyriVanWorldData.ConsecratedGroundNode node =
                    data.addConsecratedGround(faith, level.dimension(), pos);
            // Radius 1 keeps each node's protected area small, so only blocks at or near its own
            // position count as live territory.
            node.setRadius(1);
            nodes.add(node.id());
        }

        void complete(UUID id) throws Exception {
            // Steps at most 40 times and stops as soon as the job leaves the data. With an
            // eight-column budget, one 16x16 chunk needs 32 slices, so 40 leaves headroom without
            // looping forever.
            for (int i = 0; i < 40 && data.territoryCleanupById(id).isPresent(); i++) {
                step(level, id);
            }
            if (data.territoryCleanupById(id).isPresent()) {
                throw new IllegalStateException("Loaded single-chunk cleanup did not finish");
            }
        }

        @Override
        public void close() {
            // Jobs already finished are absent and skipped. For the rest, every pending chunk key
            // is advanced by 256 columns, a full chunk, which finishes it without touching blocks.
            // The keys are copied first because advancing changes the live progress view.
            for (UUID id : jobs) {
                data.territoryCleanupById(id).ifPresent(job -> {
                    for (long key : List.copyOf(job.chunkProgressView().keySet())) {
                        data.advanceTerritoryCleanup(id, key, 256);
                    }
                });
            }
            // Nodes are removed before blocks are restored. Restoration uses the recorded original
            // states in insertion order.
            for (UUID id : nodes) data.removeConsecratedGround(id);
            original.forEach((pos, state) -> level.setBlock(pos, state, Block.UPDATE_ALL));
        }
    }

    @GameTest(template = "empty", batch = "territory_cleanup")
    public static void allHeightsRespectOverlapsRadiusAndUnrelatedBlocks(GameTestHelper helper) throws Exception {
        try (Fixture f = new Fixture(helper)) {
            f.node(GodType.LIFE, f.center);           // Native faith remains authoritative in overlaps.
            // A fire node at x=+3 overlaps the life cleanup, testing that a foreign faith's node
            // does not shield life blocks.
            f.node(GodType.FIRE, f.center.offset(3, 0, 0));
            // The cleanup radius is four, so x=+3 is inside it and inside the foreign-faith node.
            for (int y : new int[]{f.level.getMinBuildHeight() + 1, 0, f.level.getMaxBuildHeight() - 1}) {
                // The bottom-most usable height, sea-level zero and the top-most height place a
                // light in different vertical sections of the same column.
                f.put(f.center.offset(3, y, 0), GodBlocks.CONSECRATED_LIGHT.get().defaultBlockState());
            }
            // Sits inside the live life node at center, so it must survive the retirement.
            f.put(f.center, GodBlocks.CONSECRATED_LIGHT.get().defaultBlockState());
            // x=+5 lies beyond the radius of 4 passed to the job below.
            f.put(f.center.offset(5, 0, 0), GodBlocks.CONSECRATED_LIGHT.get().defaultBlockState());
            // These three blocks lie inside the radius at x=+2 but are not life-owned: a vanilla
            // light, plain stone, and a plant-faith bramble.
            f.put(f.center.offset(2, 80, 0), Blocks.LIGHT.defaultBlockState());
            f.put(f.center.offset(2, 48, 0), Blocks.STONE.defaultBlockState());
            f.put(f.center.offset(2, 64, 0), GodBlocks.PLANT_BRAMBLE.get().defaultBlockState());
            f.complete(f.job(GodType.LIFE, 4));
            for (int y : new int[]{f.level.getMinBuildHeight() + 1, 0, f.level.getMaxBuildHeight() - 1}) {
                helper.assertTrue(f.level.getBlockState(f.center.offset(3, y, 0)).isAir(),
                        "Matching blocks must clear across every section height, including foreign-faith overlap");
            }
            helper.assertTrue(f.level.getBlockState(f.center).is(GodBlocks.CONSECRATED_LIGHT.get()),
                    "Live same-faith territory must remain protected");
            helper.assertTrue(f.level.getBlockState(f.center.offset(5, 0, 0)).is(GodBlocks.CONSECRATED_LIGHT.get()),
                    "Blocks outside the retired radius must remain");
            helper.assertTrue(f.level.getBlockState(f.center.offset(2, 80, 0)).is(Blocks.LIGHT),
                    "Ordinary and unmarked legacy lights must remain");
            helper.assertTrue(f.level.getBlockState(f.center.offset(2, 48, 0)).is(Blocks.STONE),
                    "Ordinary terrain must remain");
            helper.assertTrue(f.level.getBlockState(f.center.offset(2, 64, 0)).is(GodBlocks.PLANT_BRAMBLE.get()),
                    "Another faith's blocks must remain");
        }
        helper.succeed();
    }

    private record Replacement(GodType faith, BlockState before, BlockState after) {}

    @GameTest(template = "empty", batch = "territory_cleanup")
    public static void nativeReplacementRulesStillWorkForEveryFaith(GameTestHelper helper) throws Exception {
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockState stone = Blocks.STONE.defaultBlockState();
        // Pairs of a faith, a block placed before cleanup, and the state expected afterwards.
        // Unchanged pairs show blocks that faith must not alter. For example, a waterlogged
        // consecrated light under LIFE becomes water rather than air.
        List<Replacement> cases = List.of(
                new Replacement(GodType.LIFE, GodBlocks.CONSECRATED_LIGHT.get().defaultBlockState(), air),
                new Replacement(GodType.LIFE, GodBlocks.CONSECRATED_LIGHT.get().defaultBlockState()
                        .setValue(LightBlock.WATERLOGGED, true), Blocks.WATER.defaultBlockState()),
                new Replacement(GodType.LIFE, Blocks.LIGHT.defaultBlockState(), Blocks.LIGHT.defaultBlockState()),
                new Replacement(GodType.PLANT, GodBlocks.PLANT_BRAMBLE.get().defaultBlockState(), air),
                new Replacement(GodType.WATER, GodBlocks.WATER_SURFACE_COLLIDER.get().defaultBlockState(), air),
                new Replacement(GodType.WIND, GodBlocks.WIND_GUARDIAN_DORMANT.get().defaultBlockState(), air),
                new Replacement(GodType.FUNGAL, GodBlocks.FUNGAL_INFESTED_EARTH.get().defaultBlockState(), Blocks.DIRT.defaultBlockState()),
                new Replacement(GodType.FUNGAL, GodBlocks.FUNGAL_INFESTED_STONE.get().defaultBlockState(), stone),
                new Replacement(GodType.FUNGAL, GodBlocks.FUNGAL_INFESTED_WOOD.get().defaultBlockState(), Blocks.OAK_LOG.defaultBlockState()),
                new Replacement(GodType.FUNGAL, GodBlocks.FUNGAL_INFESTED_RED_CAP.get().defaultBlockState(), air),
                new Replacement(GodType.UNDEATH, stone, stone),
                new Replacement(GodType.FIRE, stone, stone),
                new Replacement(GodType.END, stone, stone));
        try (Fixture f = new Fixture(helper)) {
            // All cases reuse one position 96 blocks above center, so each case overwrites the
            // previous result; the Fixture restores the first original state only.
            BlockPos pos = f.center.above(96);
            for (Replacement sample : cases) {
                f.put(pos, sample.before());
                helper.assertTrue(f.level.getBlockState(pos).equals(sample.before()),
                        "Fixture must contain the actual target block");
                // Each case gets a fresh radius-2 job for its faith, completed before the next
                // case is placed.
                f.complete(f.job(sample.faith(), 2));
                helper.assertTrue(f.level.getBlockState(pos).equals(sample.after()),
                        "Replacement rule changed for " + sample.faith());
            }
        }
        helper.succeed();
    }

    @GameTest(template = "empty", batch = "territory_cleanup")
    public static void incrementalProgressSurvivesSavedDataRoundTrip(GameTestHelper helper) throws Exception {
        try (Fixture f = new Fixture(helper)) {
            f.put(f.center.above(160), GodBlocks.CONSECRATED_LIGHT.get().defaultBlockState());
            UUID id = f.job(GodType.LIFE, 2);
            // One process call must not finish a loaded chunk, so the job remains with partial
            // progress.
            helper.assertTrue(!step(f.level, id), "A full chunk must not be completed in one work unit");
            CyriVanWorldData.TerritoryCleanupJob job = f.data.territoryCleanupById(id).orElseThrow();
            // A radius-2 job around the chunk center touches exactly one chunk, and after one
            // slice its progress entry is 8, the columns done so far.
            helper.assertTrue(job.chunkProgressView().size() == 1
                    && job.chunkProgressView().values().iterator().next() == 8,
                    "Work must retain its eight-column budget");

            // Round-tripping validates the production persistence codec.
            java.lang.reflect.Method loader = CyriVanWorldData.class.getDeclaredMethod(
                    "load", CompoundTag.class, HolderLookup.Provider.class);
            // Calls the private static load method through reflection, on a tag produced by the
            // public save method, to check that the persisted form reproduces the in-memory job.
            loader.setAccessible(true);
            CyriVanWorldData restored = (CyriVanWorldData) loader.invoke(
                    null, f.data.save(new CompoundTag(), f.level.registryAccess()), f.level.registryAccess());
            CyriVanWorldData.TerritoryCleanupJob saved = restored.territoryCleanupById(id).orElseThrow();
            helper.assertTrue(saved.chunkProgressView().equals(job.chunkProgressView())
                    && saved.center().equals(job.center()) && saved.radius() == job.radius()
                    && saved.godType() == job.godType() && saved.dimension() == job.dimension(),
                    "Persistent cleanup state must round-trip unchanged");

            // Resumes from the eight-column mark; the light at y=160 must still be reached in a
            // later slice.
            f.complete(id);
            helper.assertTrue(f.level.getBlockState(f.center.above(160)).isAir(),
                    "Remaining columns must still be processed after the first slice");
        }
        helper.succeed();
    }

    @GameTest(template = "empty", batch = "territory_cleanup")
    public static void dormantChunksStayUnloadedWithTheirWorkStillPending(GameTestHelper helper) throws Exception {
        try (Fixture f = new Fixture(helper)) {
            // About a million blocks from spawn in both axes, far from anything the test has
            // loaded; the assertion below checks that its chunk starts unloaded.
            BlockPos far = new BlockPos(1_000_008, 0, -1_000_008);
            ChunkPos chunk = new ChunkPos(far);
            UUID id = UUID.randomUUID();
            // The job is added directly through the data rather than through job(), so its id is
            // registered here for cleanup in close.
            f.jobs.add(id);
            helper.assertTrue(f.level.getChunkSource().getChunkNow(chunk.x, chunk.z) == null,
                    "Fixture chunk must start unloaded");
            CyriVanWorldData.TerritoryCleanupJob job = f.data.addTerritoryCleanup(
                    id, GodType.LIFE, f.level.dimension(), far, 2);
            // An immutable snapshot, so the later comparison is against the state before stepping
            // and not a live view.
            Map<Long, Integer> progress = Map.copyOf(job.chunkProgressView());

            // Processing an unloaded chunk must return true without loading it or advancing its
            // progress.
            helper.assertTrue(step(f.level, id), "Dormant work must yield instead of remaining in the active queue");
            helper.assertTrue(f.level.getChunkSource().getChunkNow(chunk.x, chunk.z) == null,
                    "Cleanup may not load a dormant chunk");
            helper.assertTrue(f.data.territoryCleanupById(id).orElseThrow().chunkProgressView().equals(progress),
                    "Dormant progress must remain pending for a later visit");
        }
        helper.succeed();
    }
}
