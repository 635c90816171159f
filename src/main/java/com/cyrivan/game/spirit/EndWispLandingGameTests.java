/*
 * Game tests that build a flat End-stone floor far out in the End and check that the End guide's
 * landing check, walking-route planning and blink movement work with only the chunks around that
 * floor loaded. A shared Fixture loads the 3x3 chunks around the origin and records every block it
 * overwrites. It also registers a fake survival player in the server's player table by reflection
 * and spawns wisps aimed at a stand six blocks south. Closing it discards the wisps, ends the
 * player's invitation and encounter state, unregisters the player and puts the saved blocks back.
 * Each new test also asserts that a probe chunk 32 blocks east stays unloaded. The last five tests
 * call existing guide tests so that they run in this holder's batches.
 */
package com.cyrivan.game.spirit;

import com.cyrivan.game.alignment.GodType;
import com.cyrivan.registry.GodEntities;
import com.cyrivan.world.entity.plant.FloraWispEntity;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Landing-specific guarantees for the End guide. These checks build on the
 * broader guide coverage in {@link EndWispGameTests} while proving that nearby
 * movement does not require unrelated outer-ring chunks.
 */
@GameTestHolder("cyrivan_end_wisp_landing_test")
@PrefixGameTestTemplate(false)
public final class EndWispLandingGameTests {
    private EndWispLandingGameTests() {}

    /**
     * Per-test world setup used through try-with-resources, so cleanup still runs when a
     * GameTestHelper assertion throws.
     */
    private static final class Fixture implements AutoCloseable {
        final GameTestHelper h;
        final ServerLevel level;
        /**
         * Each coordinate 1,000,008 is floor(1,000,008 / 16) = chunk 62500 with a local offset of
         * 8, so the origin sits in the middle of its chunk.
         */
        final BlockPos origin = new BlockPos(1_000_008, 180, 1_000_008);
        /**
         * The stand is at z 1,000,014, which is still chunk 62500, so the whole route stays inside
         * the origin's chunk.
         */
        final BlockPos stand = origin.south(6);
        final FakePlayer player;
        /**
         * Insertion-ordered map from each touched position to the state it had before the fixture
         * first changed it.
         */
        final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        final List<FloraWispEntity> wisps = new ArrayList<>();
        /**
         * Lets close run more than once without repeating the cleanup.
         */
        boolean closed;

        Fixture(GameTestHelper h) throws Exception {
            this.h = h;
            // The helper's own level is the test structure's level, so the End is fetched from the
            // server by key.
            level = h.getLevel().getServer().getLevel(Level.END);
            h.assertTrue(level != null, "End must exist in the isolated test server");
            // Loads chunks 62499 to 62501 on both axes. The floor spans 999,999 to 1,000,017 on
            // each axis, which falls entirely inside that ring.
            int cx = origin.getX() >> 4;
            int cz = origin.getZ() >> 4;
            for (int x = cx - 1; x <= cx + 1; ++x) {
                for (int z = cz - 1; z <= cz + 1; ++z) level.getChunk(x, z);
            }
            // A 19x19 End-stone floor at y 179 with six layers of air above it, written through
            // put so every original block is recorded.
            for (int x = -9; x <= 9; ++x) {
                for (int z = -9; z <= 9; ++z) {
                    for (int y = -1; y <= 5; ++y) {
                        put(origin.offset(x, y, z), y == -1
                                ? Blocks.END_STONE.defaultBlockState()
                                : Blocks.AIR.defaultBlockState());
                    }
                }
            }
            // A random UUID keeps runs from colliding with earlier fake players.
            player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "end-landing"));
            player.setGameMode(GameType.SURVIVAL);
            player.moveTo(origin.getBottomCenter());
            player.setOnGround(true);
            // Inserts the fake player into PlayerList's private UUID map so that lookups by UUID
            // during the test find it; close removes it the same way.
            var ids = PlayerList.class.getDeclaredField("playersByUUID");
            ids.setAccessible(true);
            @SuppressWarnings("unchecked")
            var registry = (Map<UUID, Object>) ids.get(level.getServer().getPlayerList());
            registry.put(player.getUUID(), player);
        }

        /**
         * putIfAbsent keeps the first recorded state, so calling put twice on one position, as the
         * void test does for floor blocks, still restores the true original. UPDATE_CLIENTS sends
         * the change without triggering neighbour updates. The path-type cache is invalidated so
         * pathfinding does not reuse the old classification of the position.
         */
        void put(BlockPos pos, BlockState state) {
            blocks.putIfAbsent(pos.immutable(), level.getBlockState(pos));
            level.setBlock(pos, state, Block.UPDATE_CLIENTS);
            level.getPathTypeCache().invalidate(pos);
        }

        /**
         * getChunkNow returns null for a chunk that is not loaded and does not request it. The
         * probe at x 1,000,040 is chunk 62502, one chunk beyond the loaded ring.
         */
        boolean outerChunkLoaded() {
            var pos = origin.east(32);
            return level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
        }

        /**
         * Configures the wisp for the fake player with the stand as both of its positions and END
         * as its type. It is placed one block east of the origin and one block higher, and it is
         * tracked for discard on close.
         */
        FloraWispEntity spawn() {
            FloraWispEntity wisp = GodEntities.FLORA_WISP.get().create(level);
            wisp.configure(player.getUUID(), stand, stand, GodType.END);
            wisp.moveTo(origin.east().above().getBottomCenter());
            level.addFreshEntity(wisp);
            wisps.add(wisp);
            return wisp;
        }

        /**
         * Ticks the wisp directly instead of waiting for the server. tickCount is raised first, as
         * the server's own entity tick does. The loop stops early once the wisp dies.
         */
        void tick(FloraWispEntity wisp, int count) {
            for (int i = 0; i < count && wisp.isAlive(); ++i) {
                ++wisp.tickCount;
                wisp.tick();
            }
        }

        /**
         * Cleanup runs in order: wisps first, then the player's invitation and encounter state
         * (through a synthetic logout event), then the player's registration, and finally the
         * blocks. A reflection failure is rethrown unchecked so the test fails instead of passing
         * silently.
         */
        @Override
        public void close() {
            if (closed) return;
            closed = true;
            wisps.forEach(Entity::discard);
            SpiritDreamInvitations.end(player, false);
            EndWispEncounters.logout(new PlayerEvent.PlayerLoggedOutEvent(player));
            try {
                var ids = PlayerList.class.getDeclaredField("playersByUUID");
                ids.setAccessible(true);
                @SuppressWarnings("unchecked")
                var registry = (Map<UUID, ?>) ids.get(level.getServer().getPlayerList());
                registry.remove(player.getUUID());
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException(error);
            }
            player.getTextFilter().leave();
            player.discard();
            // Restores blocks in the order they were first touched and invalidates each cached
            // path type again.
            blocks.forEach((pos, state) -> {
                level.setBlock(pos, state, Block.UPDATE_CLIENTS);
                level.getPathTypeCache().invalidate(pos);
            });
        }
    }

    /**
     * Checks that the landing at the stand passes, that a reachable route exists from the origin,
     * and that planning it never loads the probe chunk.
     */
    @GameTest(template = "test/torch_breaker_empty", batch = "end_landing_route")
    public static void nearbyWalkingRouteDoesNotRequireUnrelatedOuterChunks(GameTestHelper h)
            throws Exception {
        try (Fixture f = new Fixture(h)) {
            h.assertTrue(!f.outerChunkLoaded(), "The unused outer chunk must start unloaded");
            h.assertTrue(EndWispEncounters.landing(f.level, f.stand),
                    "The nearby landing itself is safe");
            var path = EndWispEncounters.walkingPath(f.level, f.origin, f.stand);
            h.assertTrue(path != null && path.canReach(),
                    "A six-block loaded floor route must not require the full outer ring");
            h.assertTrue(!f.outerChunkLoaded(), "Planning must not load the unrelated outer chunk");
        }
        h.succeed();
    }

    /**
     * After 190 manual ticks the wisp must still be alive and fading for more than 20 ticks. The
     * failure message reports its age and its offset from the stand's bottom centre.
     */
    @GameTest(template = "test/torch_breaker_empty", batch = "end_landing_movement", timeoutTicks = 500)
    public static void guideActuallyReachesItsLandingWithOnlyLocalChunksLoaded(GameTestHelper h)
            throws Exception {
        try (Fixture f = new Fixture(h)) {
            FloraWispEntity wisp = f.spawn();
            f.tick(wisp, 190);
            h.assertTrue(wisp.isAlive() && wisp.fadingTicks() > 20,
                    "Guide must reach its fold instead of exhausting six retries: age="
                            + wisp.tickCount + ", delta="
                            + wisp.position().subtract(f.stand.getBottomCenter()));
            h.assertTrue(!f.outerChunkLoaded(), "Blinking must not keep unrelated terrain loaded");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "end_landing_void")
    public static void nativeWalkingRoutesStillRejectDisconnectedGround(GameTestHelper h)
            throws Exception {
        // Removes every floor block except two 3x3 pads, one around the origin and one around the
        // stand. For example, offset (0, -1, 3) is removed because both |3| and |3 - 6| exceed 1,
        // which leaves a void gap at z 2 to 4.
        try (Fixture f = new Fixture(h)) {
            for (int x = -9; x <= 9; ++x) {
                for (int z = -9; z <= 9; ++z) {
                    if (Math.abs(x) > 1 || Math.abs(z) > 1) {
                        // The inner test spares the stand's pad (|x| ≤ 1 and |z - 6| ≤ 1), just as
                        // the outer test spares the origin's pad.
                        if (Math.abs(x) > 1 || Math.abs(z - 6) > 1) {
                            f.put(f.origin.offset(x, -1, z), Blocks.AIR.defaultBlockState());
                        }
                    }
                }
            }
            var path = EndWispEncounters.walkingPath(f.level, f.origin, f.stand);
            // When a path is wrongly found, lists each node as an offset from the origin together
            // with the block beneath it, to help diagnose the failure.
            String detail = path == null ? "none" : IntStream.range(0, path.getNodeCount())
                    .mapToObj(i -> {
                        BlockPos pos = path.getNode(i).asBlockPos();
                        return pos.subtract(f.origin) + ":" + f.level.getBlockState(pos.below());
                    }).collect(Collectors.joining(" | "));
            h.assertTrue(path == null, "Missing chunks and void gaps must not become imaginary walking surfaces: " + detail);
            h.assertTrue(!f.outerChunkLoaded(), "Rejected routes must not request more terrain");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "end_landing_target")
    public static void unloadedDestinationIsRejectedWithoutAChunkRequest(GameTestHelper h)
            throws Exception {
        // The target at x 1,000,056 is chunk 62503, outside the loaded ring, so planning must
        // return null without pulling in the probe chunk on the way.
        try (Fixture f = new Fixture(h)) {
            h.assertTrue(EndWispEncounters.walkingPath(f.level, f.origin, f.origin.east(48)) == null,
                    "An unloaded destination must not become a valid invitation");
            h.assertTrue(!f.outerChunkLoaded(), "Unavailable destinations must not force loading");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "end_landing_removed", timeoutTicks = 300)
    public static void removedLandingCancelsTheGuideInsteadOfOpeningAFold(GameTestHelper h)
            throws Exception {
        try (Fixture f = new Fixture(h)) {
            FloraWispEntity wisp = f.spawn();
            // Removes the floor block under the stand after spawning. Within 35 ticks the wisp
            // must be gone and the player's invitation inactive.
            f.put(f.stand.below(), Blocks.AIR.defaultBlockState());
            f.tick(wisp, 35);
            h.assertTrue(!wisp.isAlive() && !SpiritDreamInvitations.active(f.player),
                    "Unsafe landing must cancel the guide and invitation");
        }
        h.succeed();
    }

    // These delegate to the existing End guide tests so they also run under this holder's batches.
    @GameTest(template = "test/torch_breaker_empty", batch = "end_landing_existing", timeoutTicks = 700)
    public static void existingObstacleAndVoluntaryEntryRegression(GameTestHelper h) throws Exception {
        EndWispGameTests.guideBlinksAroundStoneAndOpensVoluntaryFoldedSpace(h);
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "end_landing_wait", timeoutTicks = 120)
    public static void existingVisitorWaitAndNoDriftRegression(GameTestHelper h) throws Exception {
        EndWispGameTests.guideWaitsAndDoesNotDriftBetweenBlinks(h);
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "end_landing_save")
    public static void existingSaveAndReconnectRegression(GameTestHelper h) throws Exception {
        EndWispGameTests.savingRestoresTheEndGuideAndOnlyEndSnapsNetworkMovement(h);
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "end_landing_search", timeoutTicks = 220)
    public static void existingDisconnectedInvitationRegression(GameTestHelper h) throws Exception {
        EndWispGameTests.aLandingAcrossTheVoidCannotBecomeAnInvitation(h);
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "end_landing_operator", timeoutTicks = 180)
    public static void existingOperatorLandingSearchRegression(GameTestHelper h) throws Exception {
        EndWispGameTests.operatorFindsAnEndLandingWithoutConsumingProgress(h);
    }
}
