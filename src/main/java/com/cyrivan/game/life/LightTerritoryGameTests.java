/*
 * Exercises the Life sanctuary lighting sweep against a real server level. Each test builds a
 * Fixture, which clears a flat stone pad, places a claimed Life altar bound to a radius-3
 * consecrated-ground node and records every block it overwrites. The test then drives
 * LightTerritoryLighting.Refresh slices directly or through GodServerWorkScheduler and inspects
 * the blocks left behind. Closing the Fixture unregisters the nodes it added and writes back the
 * recorded states, so tests sharing a level don't see each other's blocks or territories.
 */
package com.cyrivan.game.life;

import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.performance.GodServerWorkScheduler;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.world.block.entity.church.ChurchAltarBlockEntity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Real-level GameTests for bounded Life sanctuary lighting. */
@GameTestHolder("cyrivan_light_territory_test")
@PrefixGameTestTemplate(false)
public final class LightTerritoryGameTests {

    private LightTerritoryGameTests() {}

    /**
     * Owns the test's world changes: original maps each touched position to its state before the
     * first write, and nodes lists the territory ids to unregister, and close consumes both.
     */
    private static final class Fixture implements AutoCloseable {
        final net.minecraft.gametest.framework.GameTestHelper h;
        final ServerLevel level;
        final CyriVanWorldData data;
        final BlockPos center;
        final CyriVanWorldData.ConsecratedGroundNode node;
        final Map<BlockPos, BlockState> original = new LinkedHashMap<>();
        final java.util.List<java.util.UUID> nodes = new java.util.ArrayList<>();

        Fixture(net.minecraft.gametest.framework.GameTestHelper h) {
            this.h = h;
            this.level = h.getLevel();
            this.data = CyriVanWorldData.get(level);
            // The center sits at template-relative (8, 2, 8) and the stone floor goes one block
            // below it, so the open ground level for lighting is center.getY() itself.
            this.center = h.absolutePos(new BlockPos(8, 2, 8));
            // Clears every column of the 9x9 square from center height up to the current heightmap
            // top, so leftover terrain can't shift the surface that refreshColumn computes.
            for (int x = center.getX() - 4; x <= center.getX() + 4; x++)
                for (int z = center.getZ() - 4; z <= center.getZ() + 4; z++) {
                    int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                    // The 32-block cap bounds how much each column may be rewritten and later
                    // restored; a taller column fails the test instead of being cleared.
                    h.assertTrue(top <= center.getY() + 32,
                            "Fixture must not clear an unexpectedly tall structure");
                    for (int y = center.getY(); y <= top; y++)
                        put(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState());
                }
            // Lays stone one below the center across the square and air up to six above, so each
            // open column's first air block is at center height.
            for (BlockPos p : BlockPos.betweenClosed(center.offset(-4, -1, -4), center.offset(4, 6, 4)))
                put(p, p.getY() == center.getY() - 1
                        ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState());
            // The altar blocks motion, so the center column's surface is one above center, unlike
            // its neighbours.
            put(center, GodBlocks.CHURCH_ALTAR.get().defaultBlockState());
            node = data.addConsecratedGround(GodType.LIFE, level.dimension(), center);
            // With radius 3, the offset (2, 0) is inside because 4 <= 9, while (3, 3) is outside
            // because 18 > 9.
            node.setRadius(3);
            nodes.add(node.id());
            // Refresh.run stops early unless the center altar is claimed for Life and points at
            // this node id, so both the claim and setNodeId are needed before any sweep writes
            // lights.
            ChurchAltarBlockEntity altar = (ChurchAltarBlockEntity) level.getBlockEntity(center);
            altar.claim(GodType.LIFE, UUID.randomUUID());
            altar.setNodeId(node.id());
        }

        void put(BlockPos pos, BlockState state) {
            // putIfAbsent keeps only the first prior state, so repeated writes to one position
            // still restore the pre-fixture block; immutable() matters because betweenClosed hands
            // out a reused mutable position.
            original.putIfAbsent(pos.immutable(), level.getBlockState(pos));
            level.setBlock(pos, state, net.minecraft.world.level.block.Block.UPDATE_CLIENTS);
        }

        /**
         * Each call builds a fresh Refresh, which snapshots the node's current radius and center;
         * changing the node afterwards makes that snapshot stale.
         */
        LightTerritoryLighting.Refresh work() {
            return new LightTerritoryLighting.Refresh(level.dimension(), node);
        }

        /**
         * Runs slices directly, without the scheduler, until one reports completion, checking each
         * slice against the column and chunk caps. A radius-3 sweep spirals over a 5x5 chunk
         * square, at most 25 chunk visits, so 200 slices is ample. Finishing with zero columns
         * means run bailed out on a validity check, hence the node and altar in the message.
         */
        void complete(LightTerritoryLighting.Refresh work) {
            int total = 0;
            for (int i = 0; i < 200; i++) {
                boolean done = work.run(level.getServer());
                total += work.lastColumns();
                h.assertTrue(work.lastColumns() <= LightTerritoryLighting.COLUMNS_PER_WORK_UNIT
                        && work.lastChunks() <= LightTerritoryLighting.CHUNKS_PER_WORK_UNIT,
                        "Every refresh slice must stay bounded");
                if (done) { h.assertTrue(total > 0, "A valid sanctuary must actually process columns: node="
                        + data.consecratedGroundById(node.id()) + ", altar=" + level.getBlockEntity(center)); return; }
            }
            throw new IllegalStateException("Small loaded sanctuary failed to finish its sweep");
        }

        /**
         * Unregisters each recorded territory, then writes every recorded original state back in
         * first-touch order.
         */
        @Override public void close() {
            nodes.forEach(data::removeConsecratedGround);
            original.forEach((pos, state) ->
                    level.setBlock(pos, state, net.minecraft.world.level.block.Block.UPDATE_CLIENTS));
        }
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "light_surface")
    public static void refreshPlacesLevelFifteenMarkersOnTheCircularSurface(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            f.complete(f.work());
            // east(2) is an open pad column inside radius 3, so the marker belongs at center
            // height, the first air above the stone floor.
            BlockState source = f.level.getBlockState(f.center.east(2));
            h.assertTrue(source.is(GodBlocks.CONSECRATED_LIGHT.get())
                    && source.getValue(LightBlock.LEVEL) == 15, "Surface must be illuminated with owned markers: actual="
                    + source + ", height=" + f.level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    f.center.getX() + 2, f.center.getZ()) + ", expectedY=" + f.center.getY());
            // The (3, 0, 3) corner has squared distance 18, beyond the radius squared of 9, so the
            // sweep must leave the fixture's air there.
            h.assertTrue(f.level.getBlockState(f.center.offset(3, 0, 3)).isAir(),
                    "The square corner must remain outside the circular territory");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "light_unmarked")
    public static void refreshPreservesOrdinaryLightsAndDoesNotFloodWater(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            // A vanilla light block at level 4 is neither air nor the owned marker, so
            // refreshColumn's placement check must leave it unchanged.
            BlockState ordinary = Blocks.LIGHT.defaultBlockState()
                    .setValue(LightBlock.LEVEL, 4);
            f.put(f.center.east(2), ordinary);
            // Water at the surface is likewise not air, so no marker may replace it.
            f.put(f.center.west(2), Blocks.WATER.defaultBlockState());
            f.complete(f.work());
            h.assertTrue(f.level.getBlockState(f.center.east(2)).equals(ordinary),
                    "Do not brighten, replace or claim an ordinary light");
            h.assertTrue(f.level.getBlockState(f.center.west(2)).is(Blocks.WATER),
                    "Lighting must preserve existing water");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "light_roof")
    public static void aNewRoofMovesOwnedLightWithoutLeavingAnUndergroundSource(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            BlockPos old = f.center.east(2);
            f.complete(f.work());
            h.assertTrue(f.level.getBlockState(old).is(GodBlocks.CONSECRATED_LIGHT.get()),
                    "Initial source must exist");
            // Stone three above the old marker raises that column's heightmap, so the next sweep
            // puts the surface at old.above(4). refreshColumn then removes the marker below, now
            // off the surface, and places a new one above the roof.
            f.put(old.above(3), Blocks.STONE.defaultBlockState());
            f.complete(f.work());
            h.assertTrue(f.level.getBlockState(old).isAir(), "Old source below the roof must be removed");
            h.assertTrue(f.level.getBlockState(old.above(4)).is(GodBlocks.CONSECRATED_LIGHT.get()),
                    "New source must follow the surface");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "light_invalidated")
    public static void removedOrResizedTerritoryInvalidatesAnOlderQueuedSweep(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            // The work captured radius 3 before the node shrinks to 1, so run sees a radius
            // mismatch and finishes with zero columns.
            LightTerritoryLighting.Refresh work = f.work();
            f.node.setRadius(1);
            h.assertTrue(work.run(f.level.getServer()) && work.lastColumns() == 0,
                    "Shrinking must invalidate the old radius before any writes");
            // A fresh Refresh matches the new radius, so only removing the node from
            // CyriVanWorldData can stop it.
            work = f.work();
            f.data.removeConsecratedGround(f.node.id());
            h.assertTrue(work.run(f.level.getServer()) && work.lastColumns() == 0,
                    "Removed territory must stop queued work");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "light_delayed")
    public static void delayedDispatchStillRefreshesAndDeduplicatesWork(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            // Moves game time off a multiple of 20 (for example 40 becomes 41) so the requests
            // happen on a tick with a nonzero remainder; the finally block restores the original
            // time.
            long time = f.level.getGameTime();
            f.level.getServer().getWorldData().overworldData().setGameTime(
                    time + (time % 20 == 0 ? 1 : 0));
            try {
                int before = GodServerWorkScheduler.snapshot(f.level.getServer()).queuedByCategory()
                        .getOrDefault("light-territory", 0);
                // Two requests for the same node must raise the light-territory queue count by
                // exactly one.
                GodLifeLogic.refreshConsecratedLifeLight(f.level, f.node);
                GodLifeLogic.refreshConsecratedLifeLight(f.level, f.node);
                h.assertTrue(GodServerWorkScheduler.snapshot(f.level.getServer()).queuedByCategory()
                        .getOrDefault("light-territory", 0) == before + 1,
                        "A delayed tick must enqueue one job rather than skip or duplicate it");
                // Ticks the scheduler up to 200 times, stopping as soon as the marker appears.
                for (int i = 0; i < 200 && !f.level.getBlockState(f.center.east(2))
                        .is(GodBlocks.CONSECRATED_LIGHT.get()); i++)
                    GodServerWorkScheduler.tick(f.level.getServer());
                h.assertTrue(f.level.getBlockState(f.center.east(2))
                        .is(GodBlocks.CONSECRATED_LIGHT.get()),
                        "Off-remainder work must actually illuminate the land");
            } finally {
                f.level.getServer().getWorldData().overworldData().setGameTime(time);
            }
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "light_unloaded")
    public static void missingChunksAreSkippedWithoutGeneratingTerrain(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h)) {
            // Radius 2048 keeps a chunk 64 chunks east of the center chunk, roughly 1024 blocks
            // away, inside the circle, so the sweep would otherwise process it.
            f.node.setRadius(2048);
            LightTerritoryLighting.Refresh work = f.work();
            int x = (f.center.getX() >> 4) + 64;
            int z = f.center.getZ() >> 4;
            LevelChunk local = f.level.getChunkSource().getChunkNow(
                    f.center.getX() >> 4, f.center.getZ() >> 4);
            // After skipping the unloaded edge chunk, run continues into the spiral, whose first
            // chunk is the center chunk. Its first 32 columns (column 17 is x offset 1, z offset
            // 1) may gain markers at surface height, so their prior states are recorded for close
            // to restore.
            for (int column = 0; column < LightTerritoryLighting.COLUMNS_PER_WORK_UNIT; column++) {
                int px = local.getPos().getMinBlockX() + (column & 15);
                int pz = local.getPos().getMinBlockZ() + (column >> 4);
                int py = local.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        px & 15, pz & 15) + 1;
                BlockPos pos = new BlockPos(px, py, pz);
                f.original.putIfAbsent(pos, local.getBlockState(pos));
            }
            h.assertTrue(f.level.getChunkSource().getChunkNow(x, z) == null,
                    "The edge chunk must start unloaded");
            // Sets the private cursor fields by reflection so the next run resumes at column 0 of
            // the unloaded chunk instead of starting at the spiral's center.
            for (var entry : java.util.Map.of("chunkX", x, "chunkZ", z, "column", 0).entrySet()) {
                var field = work.getClass().getDeclaredField(entry.getKey());
                field.setAccessible(true);
                field.setInt(work, entry.getValue());
            }
            work.run(f.level.getServer());
            h.assertTrue(f.level.getChunkSource().getChunkNow(x, z) == null,
                    "Refresh must never force-load or generate its edge chunks");
            h.assertTrue(work.lastColumns() <= LightTerritoryLighting.COLUMNS_PER_WORK_UNIT
                    && work.lastChunks() <= LightTerritoryLighting.CHUNKS_PER_WORK_UNIT,
                    "Missing terrain must not remove the work limits");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "light_registry")
    public static void ownedMarkerRemainsInvisibleLuminousAndIdentifiableAfterSaving(GameTestHelper h) {
        // Writes the marker state to NBT and reads it back through the block registry, checking
        // that serialization leaves it unchanged.
        BlockState state = GodBlocks.CONSECRATED_LIGHT.get().defaultBlockState();
        BlockState restored = net.minecraft.nbt.NbtUtils.readBlockState(
                h.getLevel().registryAccess().lookupOrThrow(Registries.BLOCK),
                net.minecraft.nbt.NbtUtils.writeBlockState(state));
        h.assertTrue(restored.equals(state), "Owned light identity must survive native saved-block state round trips");
        h.assertTrue(state.getRenderShape() == net.minecraft.world.level.block.RenderShape.INVISIBLE,
                "The marker must not render a solid block");
        h.assertTrue(state.getLightEmission(h.getLevel(), h.absolutePos(BlockPos.ZERO)) == 15,
                "Sanctuary illumination must retain level fifteen light");
        h.assertTrue(state.getCollisionShape(h.getLevel(), h.absolutePos(BlockPos.ZERO)).isEmpty(),
                "Lighting must not obstruct players");
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "light_takeover")
    public static void queuedLightWorkStopsWhenTheAltarChangesFaith(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            LightTerritoryLighting.Refresh work = f.work();
            ((ChurchAltarBlockEntity) f.level.getBlockEntity(f.center))
                    .claim(GodType.FIRE, UUID.randomUUID());
            h.assertTrue(work.run(f.level.getServer()) && work.lastColumns() == 0,
                    "A taken-over altar must not keep creating the former faith's lights");
        }
        h.succeed();
    }
}
