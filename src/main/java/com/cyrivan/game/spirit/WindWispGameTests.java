/*
 * NeoForge game tests for wind-aligned flora wisps. Each test builds a Fixture: a 19x19
 * stone-floored air platform well above sea level, plus a fake survival player that reflection
 * inserts into the server player list. Tests then call the encounter code directly (testEncounter,
 * overlook, exposed, tick events) or spawn wisps, and check the outcome in runAfterDelay
 * callbacks. A failure before the last callback closes the fixture in a catch block, because
 * otherwise only the last callback's finally block would clean up. Fixture.close undoes the player
 * registration and restores every block it changed.
 */
package com.cyrivan.game.spirit;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.registry.GodEntities;
import com.cyrivan.world.entity.plant.FloraWispEntity;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Tests load the "empty" template from the cyrivan_rift_safety_test namespace, and
 * PrefixGameTestTemplate(false) stops the class name being prefixed to that template name.
 */
@GameTestHolder("cyrivan_wind_wisp_test")
@PrefixGameTestTemplate(false)
public final class WindWispGameTests {
    private WindWispGameTests() {}

    /**
     * Owns everything a test changes: the original block states to restore and the wisps to
     * discard on close.
     */
    private static final class Fixture implements AutoCloseable {
        final GameTestHelper h;
        final FakePlayer player;
        final BlockPos origin;
        final BlockPos stand;
        /**
         * Insertion-ordered map from position to the state seen before the fixture first touched
         * it.
         */
        final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        final List<FloraWispEntity> wisps = new ArrayList<>();

        Fixture(GameTestHelper h) throws Exception {
            this.h = h;
            var level = h.getLevel();
            // Only x and z come from the test structure; y is forced to seaLevel + 32. With sea
            // level 63 the origin sits at y 95, well past the 24-block height rule in
            // WindWispPolicy.
            var center = h.absolutePos(new BlockPos(8, 3, 8));
            origin = new BlockPos(center.getX(), level.getSeaLevel() + 32, center.getZ());
            // South is +z, so the stand is 6 blocks from the origin on the z axis; the gap test's
            // "far" island is built around it.
            stand = origin.south(6);
            // Shifting by 4 turns block coordinates into chunk coordinates, and getChunk forces
            // the 7x7 chunks around the origin to load, which covers the ±9 platform and any
            // nearby wisp path.
            for (int x = (origin.getX() >> 4) - 3; x <= (origin.getX() >> 4) + 3; x++) {
                for (int z = (origin.getZ() >> 4) - 3; z <= (origin.getZ() >> 4) + 3; z++) level.getChunk(x, z);
            }

            // Layer y=-1 is the stone floor and y 0..5 is cleared air, giving six blocks of
            // headroom over the whole platform.
            for (int x = -9; x <= 9; x++) {
                for (int z = -9; z <= 9; z++) {
                    for (int y = -1; y <= 5; y++) put(origin.offset(x, y, z),
                            y == -1 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState());
                }
            }

            // A random UUID per fixture keeps ownership and saved alignment separate from other
            // tests.
            player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "wind-wisp-test"));
            player.setGameMode(GameType.SURVIVAL);
            player.moveTo(origin.getBottomCenter());
            player.setOnGround(true);
            // Give the fake player a working channel and register it like an online player.
            var channel = Connection.class.getDeclaredField("channel");
            channel.setAccessible(true);
            // Swaps in an EmbeddedChannel so sends to this player have somewhere to go; close()
            // casts it back to release any queued messages.
            channel.set(player.connection.getConnection(), new EmbeddedChannel());
            PlayerList list = player.server.getPlayerList();
            var players = PlayerList.class.getDeclaredField("players");
            players.setAccessible(true);
            ((List<ServerPlayer>) players.get(list)).add(player);
            // The player goes into both the list and the UUID map, so lookups by either see an
            // online player.
            var ids = PlayerList.class.getDeclaredField("playersByUUID");
            ids.setAccessible(true);
            ((Map<UUID, ServerPlayer>) ids.get(list)).put(player.getUUID(), player);
        }

        /**
         * Records the pre-test state once, then writes with UPDATE_CLIENTS only, so no neighbour
         * updates fire. For example, stand.above(3) is first recorded during construction; later
         * stone and air writes in a test keep that first original.
         */
        void put(BlockPos pos, BlockState state) {
            // immutable() guards against a caller passing a mutable position that later changes
            // under the map key.
            blocks.putIfAbsent(pos.immutable(), h.getLevel().getBlockState(pos));
            h.getLevel().setBlock(pos, state, Block.UPDATE_CLIENTS);
        }

        /**
         * Spawns a wisp owned by the fixture player, with the stand as both configured positions
         * and Wind as its faith. It is placed one block above start, marked airborne, and tracked
         * for discard.
         */
        FloraWispEntity spawn(BlockPos start) {
            var wisp = GodEntities.FLORA_WISP.get().create(h.getLevel());
            wisp.configure(player.getUUID(), stand, stand, GodType.WIND);
            wisp.moveTo(start.above().getBottomCenter());
            wisp.setOnGround(false);
            h.getLevel().addFreshEntity(wisp);
            wisps.add(wisp);
            return wisp;
        }

        /**
         * Makes the player kneel and look at the stand's reflection point. Yaw uses atan2(-dx,
         * dz), so a target due east (dx>0, dz=0) gives -90 and one due south gives 0. A target
         * below the eyes gives a positive pitch, meaning the player looks down.
         */
        void contemplate() {
            player.setShiftKeyDown(true);
            var direction = WindWispEncounters.reflection(stand).subtract(player.getEyePosition());
            player.setYRot((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)));
            player.setXRot((float) -Math.toDegrees(Math.atan2(direction.y, direction.horizontalDistance())));
            // Setting the previous-tick position to the current one makes the player appear not to
            // have moved this tick.
            player.xo = player.getX();
            player.yo = player.getY();
            player.zo = player.getZ();
        }

        /**
         * tickCount is set explicitly so each sample carries a controlled tick value, e.g. 20 then
         * 40, and the post-tick handler is called directly instead of waiting for a real player
         * tick.
         */
        void sample(int tick) {
            player.tickCount = tick;
            WindWispEncounters.tick(new PlayerTickEvent.Post(player));
        }

        @Override
        public void close() {
            wisps.addAll(FloraWispEncounters.ownedWisps(player));
            wisps.forEach(Entity::discard);
            SpiritDreamInvitations.end(player, false);
            WindWispEncounters.logout(new PlayerEvent.PlayerLoggedOutEvent(player));
            try {
                PlayerList list = player.server.getPlayerList();
                var players = PlayerList.class.getDeclaredField("players");
                players.setAccessible(true);
                ((List<?>) players.get(list)).remove(player);
                var ids = PlayerList.class.getDeclaredField("playersByUUID");
                ids.setAccessible(true);
                ((Map<?, ?>) ids.get(list)).remove(player.getUUID());
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException(error);
            }
            ((EmbeddedChannel) player.connection.getConnection().channel()).finishAndReleaseAll();
            player.getTextFilter().leave();
            player.discard();
            blocks.forEach((pos, state) -> h.getLevel().setBlock(pos, state, Block.UPDATE_CLIENTS));
        }
    }

    @GameTest(
            template = "empty",
            templateNamespace = "cyrivan_rift_safety_test",
            timeoutTicks = 170,
            batch = "wind_wisp_search")
    public static void operatorFindsAnOverlookWithoutConsumingNaturalProgress(GameTestHelper h) throws Exception {
        // Attention 9 and nextAttempt 90000 are arbitrary natural-progress values that the
        // operator route must leave untouched.
        var f = new Fixture(h);
        var data = new CompoundTag();
        data.putInt("attention", 9);
        data.putLong("nextAttempt", 90_000L);
        f.player.getPersistentData().put("cyrivan_wind_wisp", data);
        // A copy is compared later, because the tag stored in persistent data is the same object
        // as data and could change in place.
        var before = data.copy();
        try {
            // The operator route only has to report that it queued; the callback is ignored.
            h.assertTrue(FloraWispEncounters.testEncounter(f.player, GodType.WIND, ignored -> {
            }), "Wind operator route must queue");
        } catch (Throwable error) {
            f.close();
            throw error;
        }

        // After 75 ticks the queued search should have produced exactly one wisp with Wind faith
        // that has no gravity and flying navigation.
        h.runAfterDelay(75L, () -> {
            try {
                var found = FloraWispEncounters.ownedWisps(f.player);
                h.assertTrue(found.size() == 1 && found.getFirst().faith() == GodType.WIND,
                        "A broad hilltop must produce one Wind wisp");
                h.assertTrue(found.getFirst().isNoGravity()
                                && found.getFirst().getNavigation() instanceof FlyingPathNavigation,
                        "Wind must float instead of hopping");
                h.assertTrue(before.equals(f.player.getPersistentData().getCompound("cyrivan_wind_wisp")),
                        "Operator testing must preserve natural progress");
                h.succeed();
            } finally {
                f.close();
            }
        });
    }

    @GameTest(
            template = "empty",
            templateNamespace = "cyrivan_rift_safety_test",
            timeoutTicks = 350,
            batch = "wind_wisp_entry")
    public static void flyingGuideGoesAroundStoneAndOpensAVoluntaryAirView(GameTestHelper h) throws Exception {
        var f = new Fixture(h);
        // A four-high stone column 3 blocks south of the origin, halfway to the stand, blocks the
        // direct route from a spawn beside the origin.
        for (int y = 0; y <= 3; y++) f.put(f.origin.south(3).above(y), Blocks.STONE.defaultBlockState());
        var wisp = f.spawn(f.origin.east());
        h.runAfterDelay(220L, () -> {
            try {
                // The failure message includes age and offset from the stand to show how far the
                // wisp got.
                h.assertTrue(wisp.isAlive() && wisp.fadingTicks() > 20,
                        "Wind must reach its overlook around the stone obstacle: age=" + wisp.tickCount
                                + ", delta=" + wisp.position().subtract(f.stand.getBottomCenter()));
                h.assertTrue(h.getLevel().noCollision(wisp, wisp.getBoundingBox()),
                        "The flying guide must stay out of stone");
                h.assertTrue(!SpiritDreamInvitations.active(f.player), "The guide must not force entry");
                // A squared distance under 0.001 means the wisp is within about 0.03 blocks of the
                // reflection point.
                h.assertTrue(wisp.position().distanceToSqr(WindWispEncounters.reflection(f.stand)) < 0.001,
                        "The view must open over safe ground");
                // The player is placed 2 blocks north of the stand and made to look at the view;
                // entry is expected 80 ticks later.
                f.player.moveTo(f.stand.north(2).getBottomCenter());
                f.player.setOnGround(true);
                f.contemplate();
            } catch (Throwable error) {
                f.close();
                throw error;
            }
        });
        h.runAfterDelay(300L, () -> {
            try {
                h.assertTrue(SpiritDreamInvitations.active(f.player),
                        "Kneeling and gazing at the air view must enter without jumping off a cliff");
                // Entering the dream must leave the player's saved alignment empty.
                h.assertTrue(CyriVanSavedData.get(h.getLevel()).getAlignment(f.player.getUUID()).isEmpty(),
                        "Entry must not assign a faith");
                h.succeed();
            } finally {
                f.close();
            }
        });
    }

    @GameTest(
            template = "empty",
            templateNamespace = "cyrivan_rift_safety_test",
            timeoutTicks = 120,
            batch = "wind_wisp_wait")
    public static void guideHoversAndWaitsForItsOwner(GameTestHelper h) throws Exception {
        var f = new Fixture(h);
        var wisp = f.spawn(f.origin.east());
        var start = wisp.position();
        // The owner walks 10 blocks west early on; the wisp must not follow.
        h.runAfterDelay(8L, () -> f.player.moveTo(f.player.position().add(-10.0, 0.0, 0.0)));
        h.runAfterDelay(80L, () -> {
            try {
                // A squared threshold of 0.1 allows about 0.32 blocks of drift; fadingTicks must
                // stay 0.
                h.assertTrue(wisp.isAlive() && wisp.position().distanceToSqr(start) < 0.1
                                && wisp.fadingTicks() == 0,
                        "The guide must hover and wait, without falling or leaving");
                h.succeed();
            } finally {
                f.close();
            }
        });
    }

    @GameTest(
            template = "empty",
            templateNamespace = "cyrivan_rift_safety_test",
            timeoutTicks = 210,
            batch = "wind_wisp_gap")
    public static void searchRejectsAnOverlookAcrossAnUnwalkableGap(GameTestHelper h) throws Exception {
        var f = new Fixture(h);
        // Removes the floor except two 3x3 islands, one under the origin and one under the stand
        // (z offset 6). Rows z=2..4 become air, so no walkable floor joins them.
        for (int x = -9; x <= 9; x++) {
            for (int z = -9; z <= 9; z++) {
                boolean near = Math.abs(x) <= 1 && Math.abs(z) <= 1;
                boolean far = Math.abs(x) <= 1 && Math.abs(z - 6) <= 1;
                if (!near && !far) f.put(f.origin.offset(x, -1, z), Blocks.AIR.defaultBlockState());
            }
        }
        try {
            h.assertTrue(FloraWispEncounters.testEncounter(f.player, GodType.WIND, ignored -> {
            }), "The search may queue but must reject the gap");
        } catch (Throwable error) {
            f.close();
            throw error;
        }
        h.runAfterDelay(150L, () -> {
            try {
                h.assertTrue(FloraWispEncounters.ownedWisps(f.player).isEmpty(),
                        "A flying wisp must not invite a walking player across a gap");
                h.succeed();
            } finally {
                f.close();
            }
        });
    }

    @GameTest(
            template = "empty",
            templateNamespace = "cyrivan_rift_safety_test",
            timeoutTicks = 40,
            batch = "wind_wisp_safety")
    public static void overlooksRequireHeightOpenSkyAndACompleteSafeLanding(GameTestHelper h) throws Exception {
        try (var f = new Fixture(h)) {
            h.assertTrue(WindWispEncounters.overlook(h.getLevel(), f.stand), "The broad open hilltop must be suitable");
            // Sea level fails the height rule, since seaLevel < seaLevel + 24.
            h.assertTrue(!WindWispEncounters.exposed(h.getLevel(),
                            new BlockPos(f.origin.getX(), h.getLevel().getSeaLevel(), f.origin.getZ())),
                    "Low ground must not qualify");
            // Stone 3 above the stand acts as a roof; it is cleared again before the ledge check.
            f.put(f.stand.above(3), Blocks.STONE.defaultBlockState());
            h.assertTrue(!WindWispEncounters.overlook(h.getLevel(), f.stand), "A roof must exclude a supposed overlook");
            f.put(f.stand.above(3), Blocks.AIR.defaultBlockState());
            // Removing one floor block beside the stand leaves it as a narrow ledge.
            f.put(f.stand.east().below(), Blocks.AIR.defaultBlockState());
            h.assertTrue(!WindWispEncounters.overlook(h.getLevel(), f.stand),
                    "A narrow ledge must not be an entry point");
            h.succeed();
        }
    }

    @GameTest(
            template = "empty",
            templateNamespace = "cyrivan_rift_safety_test",
            timeoutTicks = 40,
            batch = "wind_wisp_save")
    public static void realSavingRestoresOwnershipAndFlight(GameTestHelper h) throws Exception {
        try (var f = new Fixture(h)) {
            var original = f.spawn(f.origin);
            // A non-zero age of 170 shows whether tickCount survives the save round trip.
            original.tickCount = 170;
            var tag = new CompoundTag();
            h.assertTrue(original.shouldBeSaved() && original.save(tag),
                    "Wind must participate in normal chunk saving");
            // The restored entity is never added to the level, so it gets its own discard in the
            // finally block rather than going through the fixture.
            var restored = GodEntities.FLORA_WISP.get().create(h.getLevel());
            restored.load(tag);
            try {
                h.assertTrue(restored.faith() == GodType.WIND
                                && restored.belongsTo(f.player.getUUID())
                                && restored.tickCount == 170,
                        "Reload must preserve owner, route and age");
                h.assertTrue(restored.isNoGravity()
                                && restored.getNavigation() instanceof FlyingPathNavigation,
                        "Reload must restore flight, not ground hopping");
                // Reassigning the wisp to a random, offline owner and ticking once checks that it
                // does not vanish just because its owner is absent.
                restored.configure(UUID.randomUUID(), f.stand, f.stand, GodType.WIND);
                restored.tick();
                h.assertTrue(restored.isAlive(),
                        "A loaded invitation must allow time for its owner to reconnect");
                h.succeed();
            } finally {
                restored.discard();
            }
        }
    }

    @GameTest(
            template = "empty",
            templateNamespace = "cyrivan_rift_safety_test",
            timeoutTicks = 280,
            batch = "wind_wisp_activity")
    public static void highGroundMovementEarnsAttentionButIdleAndLowlandDoNot(GameTestHelper h) throws Exception {
        var f = new Fixture(h);
        // A baseline sample at tick 20 gives the first walking leg a previous position.
        f.sample(20);
        // Corners of a 4x4 square walked in 2-block steps: 8 legs x 2 blocks = 16, exactly one
        // EFFORT_PER_POINT.
        int[][] points = {{2, 0}, {4, 0}, {4, 2}, {4, 4}, {2, 4}, {0, 4}, {0, 2}, {0, 0}};
        for (int i = 0; i < points.length; i++) {
            // Scheduling at 20, 40 … 160 and sampling at 20 + delay keeps each sample 20 ticks
            // after the previous one (ticks 40 … 180).
            int delay = 20 * (i + 1);
            int x = points[i][0];
            int z = points[i][1];
            h.runAfterDelay(delay, () -> {
                try {
                    f.player.moveTo(f.origin.offset(x, 0, z).getBottomCenter());
                    f.sample(20 + delay);
                } catch (Throwable error) {
                    f.close();
                    throw error;
                }
            });
        }
        h.runAfterDelay(180L, () -> {
            try {
                h.assertTrue(f.player.getPersistentData().getCompound("cyrivan_wind_wisp").getInt("attention") == 1,
                        "Sixteen blocks of exposed high-ground travel must earn attention");
                // This sample comes after no movement since the last one, so it covers standing
                // still.
                f.sample(200);
                // Drops the player about 32 blocks straight down to sea level, a jump longer than
                // the 8-block limit in WindWispPolicy.effort.
                f.player.moveTo(f.player.getX(), h.getLevel().getSeaLevel(), f.player.getZ());
            } catch (Throwable error) {
                f.close();
                throw error;
            }
        });
        h.runAfterDelay(200L, () -> {
            try {
                f.sample(220);
                // A 4-block walk at sea level, sampled at tick 240, covers lowland movement.
                f.player.moveTo(f.player.position().add(4.0, 0.0, 0.0));
            } catch (Throwable error) {
                f.close();
                throw error;
            }
        });
        h.runAfterDelay(220L, () -> {
            try {
                f.sample(240);
                h.assertTrue(f.player.getPersistentData().getCompound("cyrivan_wind_wisp").getInt("attention") == 1,
                        "Standing idle, teleporting and lowland movement must earn nothing");
                h.succeed();
            } finally {
                f.close();
            }
        });
    }

    @GameTest(
            template = "empty",
            templateNamespace = "cyrivan_rift_safety_test",
            timeoutTicks = 130,
            batch = "wind_wisp_close")
    public static void blockingTheOverlookClosesItsViewAndRejectsStaleEntry(GameTestHelper h) throws Exception {
        var f = new Fixture(h);
        // The owner waits 2 blocks north of the stand while the wisp spawns right on it.
        f.player.moveTo(f.stand.north(2).getBottomCenter());
        var wisp = f.spawn(f.stand);
        h.runAfterDelay(70L, () -> {
            try {
                h.assertTrue(wisp.fadingTicks() > 20, "The guide must open its air view");
                // Roofing the stand after the view opens must make a direct entry attempt fail and
                // close the view within 15 ticks.
                f.put(f.stand.above(3), Blocks.STONE.defaultBlockState());
                f.player.moveTo(f.stand.north().getBottomCenter());
                f.contemplate();
                h.assertTrue(!SpiritDreamInvitations.enterFromWisp(f.player, f.stand, GodType.WIND),
                        "A covered overlook must reject entry");
            } catch (Throwable error) {
                f.close();
                throw error;
            }
        });
        h.runAfterDelay(85L, () -> {
            try {
                h.assertTrue(!wisp.isAlive() && !SpiritDreamInvitations.active(f.player),
                        "Blocking the opening must safely close it");
                h.succeed();
            } finally {
                f.close();
            }
        });
    }
}
