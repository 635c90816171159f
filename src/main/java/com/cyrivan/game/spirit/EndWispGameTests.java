/*
 * GameTests for the End variant of the wisp encounter, run in the server's End level rather than
 * the test's own level. Each test builds a Fixture, which loads chunks around a fixed origin and
 * force-loads the nearest ones. It lays an end-stone floor with air above, and registers a fake
 * survival player in the player list through reflection. It records each block and chunk it
 * changes so close() can undo them. Tests then drive EndWispEncounters and FloraWispEncounters
 * from scheduled callbacks and check wisp motion, the player's persisted attention count, landing
 * checks and dream entry. close() ignores repeat calls, so the several cleanup paths in a test do
 * not conflict.
 */
package com.cyrivan.game.spirit;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.registry.GodEntities;
import com.cyrivan.world.entity.plant.FloraWispEntity;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.lang.reflect.Field;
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Template names are not prefixed with the class name, so each test can name the shared "empty"
 * template in the cyrivan_rift_safety_test namespace directly.
 */
@PrefixGameTestTemplate(false)
@GameTestHolder("cyrivan_end_wisp_test")
public final class EndWispGameTests {
    private EndWispGameTests() {}

    /**
     * Builds the End test site and the fake player in its constructor and restores the world in
     * close(). Tests either use it with try-with-resources or call close() from their callbacks
     * and a delayed fallback.
     */
    private static final class Fixture implements AutoCloseable {
        final GameTestHelper h;
        final ServerLevel level;
        final FakePlayer player;
        /**
         * The origin sits at y 180, so the floor built below it is at y 179; the stand, six blocks
         * south, is the landing that spawned wisps are sent to.
         */
        final BlockPos origin = new BlockPos(8, 180, 8);
        final BlockPos stand = origin.south(6);
        /**
         * Holds the state each position had before the fixture first changed it; insertion order
         * makes close() restore blocks in the order they were first touched.
         */
        final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        final List<FloraWispEntity> wisps = new ArrayList<>();
        /**
         * Only the chunks this fixture forced itself, so close() un-forces those and leaves chunks
         * that were already forced as they were.
         */
        final List<ChunkPos> forced = new ArrayList<>();
        boolean closed;

        Fixture(GameTestHelper helper) throws Exception {
            h = helper;
            // The End level comes from the same server as the test, and the assertion fails the
            // test when that server has no End.
            level = h.getLevel().getServer().getLevel(Level.END);
            h.assertTrue(level != null, "The isolated server must have an End level");

            // Loads a 7 by 7 block of chunks, blocks -48 to 63 on each axis, before any blocks are
            // written.
            for (int x = -3; x <= 3; x++) {
                for (int z = -3; z <= 3; z++) level.getChunk(x, z);
            }
            // Chunks -1 to 1 cover block x and z from -16 to 31, which contains the whole
            // platform: origin 8 plus or minus 9 gives -1 to 17.
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    if (!level.getForcedChunks().contains(ChunkPos.asLong(x, z))) {
                        level.setChunkForced(x, z, true);
                        forced.add(new ChunkPos(x, z));
                    }
                }
            }
            // Lays a 19 by 19 platform: the layer at y offset -1 (block y 179) becomes end stone,
            // and the six layers above it become air, giving a clear space at y 180 to 185.
            for (int x = -9; x <= 9; x++) {
                for (int z = -9; z <= 9; z++) {
                    for (int y = -1; y <= 5; y++) {
                        put(origin.offset(x, y, z), y == -1
                                ? Blocks.END_STONE.defaultBlockState() : Blocks.AIR.defaultBlockState());
                    }
                }
            }

            // A random UUID gives each fixture a player with no earlier persistent data or wisp
            // ownership.
            player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "end-wisp-test"));
            player.setGameMode(GameType.SURVIVAL);
            // The bottom centre of the origin is (8.5, 180, 8.5), standing on the end-stone layer.
            player.moveTo(origin.getBottomCenter());
            player.setOnGround(true);
            // Give the fake player a live channel and register it as online so player lookups find it.
            Field channel = Connection.class.getDeclaredField("channel");
            channel.setAccessible(true);
            channel.set(player.connection.getConnection(), new EmbeddedChannel());
            PlayerList list = player.server.getPlayerList();
            // The player is added to both the list and the UUID map, so iteration and lookup by
            // UUID both find it; close() removes it from each.
            Field players = PlayerList.class.getDeclaredField("players");
            players.setAccessible(true);
            ((List<ServerPlayer>) players.get(list)).add(player);
            Field ids = PlayerList.class.getDeclaredField("playersByUUID");
            ids.setAccessible(true);
            ((Map<UUID, ServerPlayer>) ids.get(list)).put(player.getUUID(), player);
            // Schedules nextAttempt 90,000 ticks past the overworld clock, far beyond the longest
            // timeout here (700 ticks), and stores it under the key the tests read and compare.
            CompoundTag data = new CompoundTag();
            data.putLong("nextAttempt", player.server.overworld().getGameTime() + 90_000L);
            player.getPersistentData().put("cyrivan_end_wisp", data);
        }

        /**
         * putIfAbsent keeps the state from the first write only, so several writes to one position
         * still restore the pre-test block. The immutable copy keeps mutable positions from
         * corrupting the map. Flag 2 notifies clients without neighbour updates. Clearing the
         * path-type cache makes later pathing checks see the new block.
         */
        void put(BlockPos pos, BlockState state) {
            blocks.putIfAbsent(pos.immutable(), level.getBlockState(pos));
            level.setBlock(pos, state, 2);
            level.getPathTypeCache().invalidate(pos);
        }

        /**
         * The wisp is owned by the fake player, gets the stand as both of its positions and the
         * End faith, and is placed at the bottom centre of the block above start. It is also
         * recorded for discarding in close().
         */
        FloraWispEntity spawn(BlockPos start) {
            FloraWispEntity wisp = GodEntities.FLORA_WISP.get().create(level);
            wisp.configure(player.getUUID(), stand, stand, GodType.END);
            wisp.moveTo(start.above().getBottomCenter());
            level.addFreshEntity(wisp);
            wisps.add(wisp);
            return wisp;
        }

        /**
         * Sneaks and aims the eyes at the reflection point for the stand. Yaw follows Minecraft's
         * convention: a direction of (0, 0, 1) gives atan2(0, 1) = 0 degrees, and (-1, 0, 0) gives
         * atan2(1, 0) = 90. Pitch is negated so that looking up is negative. Copying the current
         * position into xo, yo and zo makes the previous-tick position equal the current one.
         */
        void contemplate() {
            player.setShiftKeyDown(true);
            Vec3 direction = EndWispEncounters.reflection(stand).subtract(player.getEyePosition());
            player.setYRot((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)));
            player.setXRot((float) -Math.toDegrees(Math.atan2(direction.y, direction.horizontalDistance())));
            player.xo = player.getX();
            player.yo = player.getY();
            player.zo = player.getZ();
        }

        /**
         * Setting tickCount before firing the post-tick event lets a test choose the tick value
         * the handler sees, instead of waiting for real player ticks.
         */
        void sample(int tick) {
            player.tickCount = tick;
            EndWispEncounters.tick(new PlayerTickEvent.Post(player));
        }

        /**
         * A missing tag or key reads as 0, because getCompound returns an empty tag and getInt
         * returns 0 when absent.
         */
        int attention() {
            return player.getPersistentData().getCompound("cyrivan_end_wisp").getInt("attention");
        }

        /**
         * Fires the chorus event before any movement, as a real teleport would. With move false
         * the player stays in place, modelling an attempt that moved nothing. The event is
         * returned so a caller can cancel it afterwards.
         */
        EntityTeleportEvent chorus(Vec3 target, boolean move) {
            EntityTeleportEvent.ChorusFruit event = new EntityTeleportEvent.ChorusFruit(
                    player, target.x, target.y, target.z);
            EndWispEncounters.teleported(event);
            if (move) player.moveTo(target);
            return event;
        }

        @Override
        public void close() {
            // Makes repeat calls return at once, since a failing callback, a test's final callback
            // and a delayed fallback may all call close().
            if (closed) return;
            closed = true;
            // Also collects wisps the encounter spawned on its own, so they are discarded along
            // with those created by spawn().
            wisps.addAll(FloraWispEncounters.ownedWisps(player));
            wisps.forEach(Entity::discard);
            // Ends any dream invitation and fires the logout handler while the player is still
            // registered in the player list.
            SpiritDreamInvitations.end(player, false);
            EndWispEncounters.logout(new PlayerEvent.PlayerLoggedOutEvent(player));
            try {
                PlayerList list = player.server.getPlayerList();
                Field players = PlayerList.class.getDeclaredField("players");
                players.setAccessible(true);
                ((List<?>) players.get(list)).remove(player);
                Field ids = PlayerList.class.getDeclaredField("playersByUUID");
                ids.setAccessible(true);
                ((Map<?, ?>) ids.get(list)).remove(player.getUUID());
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException(error);
            }
            ((EmbeddedChannel) player.connection.getConnection().channel()).finishAndReleaseAll();
            player.getTextFilter().leave();
            player.discard();
            // Puts back each recorded original state and clears the path-type cache, mirroring
            // put().
            blocks.forEach((pos, state) -> {
                level.setBlock(pos, state, 2);
                level.getPathTypeCache().invalidate(pos);
            });
            // Un-forces only the chunks recorded in the constructor.
            forced.forEach(chunk -> level.setChunkForced(chunk.x, chunk.z, false));
        }
    }

    @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test", timeoutTicks = 180,
            batch = "end_wisp_search")
    public static void operatorFindsAnEndLandingWithoutConsumingProgress(GameTestHelper h) throws Exception {
        Fixture f = new Fixture(h);
        // The constructor stored this tag, so the write below changes the player's own data. The
        // copy, taken after attention is set to 9, is the baseline the final check compares
        // against.
        CompoundTag data = f.player.getPersistentData().getCompound("cyrivan_end_wisp");
        data.putInt("attention", 9);
        CompoundTag before = data.copy();
        ArrayList<String> reports = new ArrayList<>();
        try {
            // The reporter gathers the encounter's messages into the failure text. If the call
            // throws, no sequence has been scheduled yet, so the fixture is closed here before
            // rethrowing.
            h.assertTrue(FloraWispEncounters.testEncounter(f.player, GodType.END,
                    message -> reports.add(message.getString())), "End operator route must queue");
        } catch (Throwable error) {
            f.close();
            throw error;
        }
        // Waits for exactly one owned wisp, then checks its End faith, its lack of gravity, and
        // that the End progress tag still equals the baseline.
        h.startSequence().thenWaitUntil(() -> h.assertTrue(
                FloraWispEncounters.ownedWisps(f.player).size() == 1, "A safe End platform must produce one End wisp: " + reports))
                .thenExecute(() -> {
                    try {
                        List<FloraWispEntity> found = FloraWispEncounters.ownedWisps(f.player);
                        h.assertTrue(found.getFirst().faith() == GodType.END, "Spawned guide must have the End identity");
                        h.assertTrue(found.getFirst().isNoGravity(), "The End wisp must hover between blinks");
                        h.assertTrue(before.equals(f.player.getPersistentData().getCompound(
                                "cyrivan_end_wisp")), "Testing must preserve natural progress");
                    } finally {
                        f.close();
                    }
                })
                .thenSucceed();
        // A fallback one tick before the 180-tick timeout, for the case where the sequence never
        // reaches its own close().
        h.runAfterDelay(179L, f::close);
    }

    @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test", timeoutTicks = 700,
            batch = "end_wisp_entry")
    public static void guideBlinksAroundStoneAndOpensVoluntaryFoldedSpace(GameTestHelper h) throws Exception {
        Fixture f = new Fixture(h);
        // A four-block stone column three blocks south of the origin stands between the wisp's
        // start and the stand six blocks south.
        for (int y = 0; y <= 3; y++) {
            f.put(f.origin.south(3).above(y), Blocks.STONE.defaultBlockState());
        }
        FloraWispEntity wisp = f.spawn(f.origin.east());
        // The journey is scheduled only once the wisp has ticked, so its per-tick samples start
        // from a live entity.
        h.startSequence()
                .thenWaitUntil(() -> h.assertTrue(wisp.tickCount > 0, "Wait for the spawned guide to begin ticking"))
                .thenExecute(() -> exerciseGuideJourney(h, f, wisp));
        // Fallback close one tick before the 700-tick timeout.
        h.runAfterDelay(699L, f::close);
    }

    /**
     * Schedules 170 per-tick samples of the wisp's movement, then an arrival check at 240 ticks
     * and an entry check at 320 ticks, all counted from the moment this runs. The single-element
     * arrays let the lambdas update shared counters.
     */
    private static void exerciseGuideJourney(GameTestHelper h, Fixture f, FloraWispEntity wisp) {
        Vec3[] previous = {wisp.position()};
        int[] jumps = {0};
        int[] still = {0};
        for (int tick = 1; tick <= 170; tick++) {
            h.runAfterDelay(tick, () -> {
                try {
                    // Sampling stops once the wisp dies or starts fading, so the fade-out is not
                    // counted as movement.
                    if (!wisp.isAlive() || wisp.fadingTicks() > 0) return;
                    double length = wisp.position().distanceToSqr(previous[0]);
                    // Distances are squared: more than 0.25 (half a block) counts as a blink and
                    // must be at most 16 (four blocks). Less than 1.0E-8 counts as a still tick,
                    // and anything between counts as neither.
                    if (length > 0.25) {
                        jumps[0]++;
                        h.assertTrue(length <= 16.0, "Each blink must stay short");
                        h.assertTrue(f.level.noCollision(wisp, wisp.getBoundingBox())
                                        && FloraWispEntity.safeStand(f.level, wisp.blockPosition().below()),
                                "Blink destinations must be clear and supported");
                    } else if (length < 1.0E-8) still[0]++;
                    // Saved after every counted sample, so each one is measured against the
                    // previous tick's position.
                    previous[0] = wisp.position();
                } catch (Throwable error) {
                    f.close();
                    throw error;
                }
            });
        }
        h.runAfterDelay(240L, () -> {
            try {
                // By 240 ticks the wisp must be fading for more than 20 ticks and have made at
                // least 2 blinks and 25 still ticks, while following alone has opened no
                // invitation.
                h.assertTrue(wisp.isAlive() && wisp.fadingTicks() > 20,
                        "The End guide must reach its landing: age=" + wisp.tickCount
                                + ", delta=" + wisp.position().subtract(f.stand.getBottomCenter()));
                h.assertTrue(jumps[0] >= 2 && still[0] >= 25,
                        "The guide must blink in steps and remain stationary between them");
                h.assertTrue(!SpiritDreamInvitations.active(f.player), "Following alone must not force entry");

                // Places the player two blocks north of the stand, on the ground, sneaking and
                // looking at the reflection, before the final check 80 ticks later.
                f.player.moveTo(f.stand.north(2).getBottomCenter());
                f.player.setOnGround(true);
                f.contemplate();
            } catch (Throwable error) {
                f.close();
                throw error;
            }
        });
        h.runAfterDelay(320L, () -> {
            try {
                // Entry must have started by then without changing the player's alignment in the
                // saved data.
                h.assertTrue(SpiritDreamInvitations.active(f.player),
                        "Kneeling at the fold must enter without a bed or crossing the void");
                h.assertTrue(CyriVanSavedData.get(f.level).getAlignment(f.player.getUUID()).isEmpty(),
                        "Entry must not assign a faith");
                h.succeed();
            } finally {
                f.close();
            }
        });
    }

    @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test", timeoutTicks = 120,
            batch = "end_wisp_wait")
    public static void guideWaitsAndDoesNotDriftBetweenBlinks(GameTestHelper h) throws Exception {
        Fixture f = new Fixture(h);
        FloraWispEntity wisp = f.spawn(f.origin.east());
        Vec3 start = wisp.position();
        // Eight ticks in, the owner moves ten blocks west and the wisp is given a velocity of (1,
        // 0.5, 1).
        h.runAfterDelay(8L, () -> {
            f.player.moveTo(f.player.position().add(-10.0, 0.0, 0.0));
            wisp.setDeltaMovement(1.0, 0.5, 1.0);
        });
        h.runAfterDelay(80L, () -> {
            try {
                // At 80 ticks the wisp must still be alive and not fading, and within about 0.32
                // blocks (squared distance 0.1) of where it spawned.
                h.assertTrue(wisp.isAlive() && wisp.position().distanceToSqr(start) < 0.1
                        && wisp.fadingTicks() == 0, "The End guide must wait without falling or drifting");
                h.succeed();
            } finally {
                f.close();
            }
        });
    }

    @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test", timeoutTicks = 220,
            batch = "end_wisp_gap")
    public static void aLandingAcrossTheVoidCannotBecomeAnInvitation(GameTestHelper h) throws Exception {
        Fixture f = new Fixture(h);
        // Removes the floor except for a 3 by 3 patch at the origin and a 3 by 3 patch centred six
        // blocks south under the stand, leaving void between them.
        for (int x = -9; x <= 9; x++) {
            for (int z = -9; z <= 9; z++) {
                boolean near = Math.abs(x) <= 1 && Math.abs(z) <= 1;
                boolean far = Math.abs(x) <= 1 && Math.abs(z - 6) <= 1;
                if (!near && !far) f.put(f.origin.offset(x, -1, z), Blocks.AIR.defaultBlockState());
            }
        }
        try {
            // The search is expected to queue before connectivity is checked, so a refusal has to
            // show up later as no wisp.
            h.assertTrue(FloraWispEncounters.testEncounter(f.player, GodType.END, ignored -> {}),
                    "The search may queue before checking connectivity");
        } catch (Throwable error) {
            f.close();
            throw error;
        }
        h.runAfterDelay(150L, () -> {
            try {
                // After 150 ticks no wisp may exist for this player.
                h.assertTrue(FloraWispEncounters.ownedWisps(f.player).isEmpty(),
                        "The guide must not tempt a walking visitor across the void");
                h.succeed();
            } finally {
                f.close();
            }
        });
    }

    @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test", timeoutTicks = 40,
            batch = "end_wisp_landing")
    public static void landingsNeedRoomAndStableGroundButNotDaylight(GameTestHelper h) throws Exception {
        // try-with-resources closes the fixture whether an assertion passes or throws.
        try (Fixture f = new Fixture(h)) {
            h.assertTrue(EndWispEncounters.landing(f.level, f.stand),
                    "The End's skyless solid landing must be valid");
            // The same check on a position inside the Overworld test area must fail.
            h.assertTrue(!EndWispEncounters.landing(h.getLevel(), h.absolutePos(new BlockPos(8, 3, 8))),
                    "An Overworld site must not invite End");
            // Blocking the space above the stand fails the check; restoring that air and removing
            // the floor east of the stand (block y 179) also fails it.
            f.put(f.stand.above(), Blocks.END_STONE.defaultBlockState());
            h.assertTrue(!EndWispEncounters.landing(f.level, f.stand),
                    "Low clearance must be rejected");
            f.put(f.stand.above(), Blocks.AIR.defaultBlockState());
            f.put(f.stand.east().below(), Blocks.AIR.defaultBlockState());
            h.assertTrue(!EndWispEncounters.landing(f.level, f.stand),
                    "An incomplete landing beside the void must be rejected");
            h.succeed();
        }
    }

    @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test", timeoutTicks = 40,
            batch = "end_wisp_save")
    public static void savingRestoresTheEndGuideAndOnlyEndSnapsNetworkMovement(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h)) {
            FloraWispEntity original = f.spawn(f.origin);
            // The age is set before saving so the reload can be checked for keeping it.
            original.tickCount = 170;
            CompoundTag tag = new CompoundTag();
            h.assertTrue(original.shouldBeSaved() && original.save(tag), "End must use actual entity saving");

            FloraWispEntity restored = GodEntities.FLORA_WISP.get().create(f.level);
            // Loaded into a fresh entity that is never added to the level, so it is discarded in
            // the finally block below.
            restored.load(tag);
            try {
                h.assertTrue(restored.faith() == GodType.END
                                && restored.belongsTo(f.player.getUUID())
                                && restored.tickCount == 170
                                && restored.isNoGravity(),
                        "Reload must preserve owner, identity and age");
                // A three-step network update two blocks east must take effect at once, with both
                // the position and the previous x matching the target.
                Vec3 target = restored.position().add(2.0, 0.0, 0.0);
                restored.lerpTo(target.x, target.y, target.z, 90.0f, 0.0f, 3);
                h.assertTrue(restored.position().distanceToSqr(target) < 1.0e-8
                                && restored.xo == target.x,
                        "End movement updates must snap instead of sliding between blinks");
                // Reassigning the wisp to an owner who is not online, then ticking once, must
                // leave it alive.
                restored.configure(UUID.randomUUID(), f.stand, f.stand, GodType.END);
                restored.tick();
                h.assertTrue(restored.isAlive(), "A loaded wisp must allow time for the owner to reconnect");

                // An unconfigured wisp keeps its position right after the same kind of update.
                FloraWispEntity ordinary = GodEntities.FLORA_WISP.get().create(f.level);
                Vec3 before = ordinary.position();
                ordinary.lerpTo(10.0, 10.0, 10.0, 0.0f, 0.0f, 3);
                h.assertTrue(ordinary.position().equals(before),
                        "Other wisps must retain ordinary network interpolation");
                ordinary.discard();
                h.succeed();
            } finally {
                restored.discard();
            }
        }
    }

    @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test", timeoutTicks = 170,
            batch = "end_wisp_teleport")
    public static void completedPearlAndChorusMovesEarnAttentionWithACooldown(GameTestHelper h) throws Exception {
        Fixture f = new Fixture(h);
        Vec3 target = f.player.position().add(4.0, 0.0, 0.0);
        // The pearl exists only to build the event, which carries 5.0 damage and no hit result,
        // and it is discarded once the player has moved.
        ThrownEnderpearl pearl = new ThrownEnderpearl(EntityType.ENDER_PEARL, f.level);
        EntityTeleportEvent.EnderPearl event = new EntityTeleportEvent.EnderPearl(
                f.player, target.x, target.y, target.z, pearl, 5.0f, null);
        EndWispEncounters.teleported(event);
        f.player.moveTo(target);
        pearl.discard();

        // A successful teleport counts for 2: attention goes from 0 to 2 after the pearl, and 2 by
        // tick 8 is what is asserted here. A chorus move follows at once.
        h.runAfterDelay(8L, () -> {
            try {
                h.assertTrue(f.attention() == 2, "A completed pearl teleport must earn attention");
                f.chorus(f.player.position().add(2.0, 0.0, 0.0), true);
            } catch (Throwable error) {
                f.close();
                throw error;
            }
        });
        h.runAfterDelay(18L, () -> {
            try {
                // Ten ticks after that chorus, attention must still be 2.
                h.assertTrue(f.attention() == 2, "Rapid successful teleports must respect the cooldown");
            } catch (Throwable error) {
                f.close();
                throw error;
            }
        });
        // A chorus move at 110 ticks, checked at 120, must raise attention from 2 to 4.
        h.runAfterDelay(110L, () -> {
            try {
                f.chorus(f.origin.getBottomCenter(), true);
            } catch (Throwable error) {
                f.close();
                throw error;
            }
        });
        h.runAfterDelay(120L, () -> {
            try {
                h.assertTrue(f.attention() == 4, "A later completed chorus teleport must earn attention");
                h.succeed();
            } finally {
                f.close();
            }
        });
    }

    @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test", timeoutTicks = 80,
            batch = "end_wisp_failed_teleport")
    public static void cancelledFailedAndCommandTeleportsEarnNothing(GameTestHelper h) throws Exception {
        Fixture f = new Fixture(h);
        Vec3 target = f.player.position().add(4.0, 0.0, 0.0);
        // The chorus event is cancelled after the handler has received it, the player moves, and a
        // command teleport follows; none of these may add attention by tick 8.
        EntityTeleportEvent cancelled = f.chorus(target, true);
        cancelled.setCanceled(true);
        EndWispEncounters.teleported(new EntityTeleportEvent.TeleportCommand(
                f.player, target.x + 2.0, target.y, target.z));
        f.player.moveTo(target.add(2.0, 0.0, 0.0));

        h.runAfterDelay(8L, () -> {
            try {
                h.assertTrue(f.attention() == 0,
                        "Cancelled and command teleports must not earn attention");
                // At tick 8, a chorus attempt that leaves the player in place; attention must
                // still be 0 at tick 20.
                f.chorus(f.player.position().add(-2.0, 0.0, 0.0), false);
            } catch (Throwable error) {
                f.close();
                throw error;
            }
        });
        h.runAfterDelay(20L, () -> {
            try {
                h.assertTrue(f.attention() == 0,
                        "An attempted teleport with no actual movement must earn nothing");
                // A second fake player in the test's own level checks that teleports outside the
                // End neither make a player eligible nor add attention.
                FakePlayer outsider = new FakePlayer(h.getLevel(), new GameProfile(
                        UUID.randomUUID(), "end-wisp-outsider"));
                try {
                    outsider.setGameMode(GameType.SURVIVAL);
                    EndWispEncounters.teleported(new EntityTeleportEvent.ChorusFruit(
                            outsider, 10.0, 100.0, 10.0));
                    h.assertTrue(!EndWispEncounters.eligible(outsider) && outsider.getPersistentData()
                            .getCompound("cyrivan_end_wisp").getInt("attention") == 0,
                            "Overworld teleporting must not attract End");
                } finally {
                    outsider.getTextFilter().leave();
                    outsider.discard();
                }
                h.succeed();
            } finally {
                f.close();
            }
        });
    }

    @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test", timeoutTicks = 430,
            batch = "end_wisp_activity")
    public static void endTravelEarnsAttentionButIdleAndTeleportJumpsDoNot(GameTestHelper h) throws Exception {
        Fixture f = new Fixture(h);
        // Records a starting sample at tick 20 before any movement.
        f.sample(20);
        // The eight corners trace a loop of a 4 by 4 square in 2-block steps. Sixteen moves, one
        // every 20 ticks, cover 32 blocks in all, and each sample's tick is 20 more than its
        // delay.
        int[][] points = {{2, 0}, {4, 0}, {4, 2}, {4, 4}, {2, 4}, {0, 4}, {0, 2}, {0, 0}};
        for (int i = 0; i < 16; i++) {
            int delay = (i + 1) * 20;
            int x = points[i % 8][0];
            int z = points[i % 8][1];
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
        h.runAfterDelay(340L, () -> {
            try {
                // The last move runs at delay 320, so at 340 the 32 blocks must have earned
                // exactly 1 attention. The sample at tick 360 follows with no movement, and then
                // the player jumps 20 blocks.
                h.assertTrue(f.attention() == 1,
                        "Thirty-two blocks of real End exploration must earn attention");
                f.sample(360);
                f.player.moveTo(f.player.position().add(20.0, 0.0, 0.0));
            } catch (Throwable error) {
                f.close();
                throw error;
            }
        });
        h.runAfterDelay(360L, () -> {
            try {
                // The sample at tick 380 measures the 20-block jump, after the idle sample at 360;
                // attention must stay at 1.
                f.sample(380);
                h.assertTrue(f.attention() == 1,
                        "Idle standing and a teleport-sized position jump must not earn walking attention");
                h.succeed();
            } finally {
                f.close();
            }
        });
    }

    @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test", timeoutTicks = 140,
            batch = "end_wisp_close")
    public static void damagingTheLandingClosesTheViewAndRejectsStaleEntry(GameTestHelper h) throws Exception {
        Fixture f = new Fixture(h);
        // Places the player two blocks north of the stand and spawns the wisp over the stand
        // itself.
        f.player.moveTo(f.stand.north(2).getBottomCenter());
        FloraWispEntity wisp = f.spawn(f.stand);
        h.runAfterDelay(80L, () -> {
            try {
                // At 80 ticks the view must be fading for more than 20 ticks. Removing the floor
                // east of the stand then spoils the landing, so a fresh entry attempt must be
                // refused.
                h.assertTrue(wisp.fadingTicks() > 20, "The End view must first open");
                f.put(f.stand.east().below(), Blocks.AIR.defaultBlockState());
                f.contemplate();
                h.assertTrue(!SpiritDreamInvitations.enterFromWisp(f.player, f.stand, GodType.END),
                        "A damaged landing must reject stale entry");
            } catch (Throwable error) {
                f.close();
                throw error;
            }
        });
        h.runAfterDelay(95L, () -> {
            try {
                // Fifteen ticks later, the wisp must be gone and no invitation may be active.
                h.assertTrue(!wisp.isAlive() && !SpiritDreamInvitations.active(f.player),
                        "The fold must close safely when its ground becomes unsafe");
                h.succeed();
            } finally {
                f.close();
            }
        });
    }
}
