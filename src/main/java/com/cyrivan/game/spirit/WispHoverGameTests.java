/*
 * Game tests that build a cleared area with a stone floor, spawn guide wisps of chosen faiths, and
 * check over several ticks that they float, travel, climb a one-block rise, stay out of walls and
 * reload as floating. The Fixture constructor loads nearby chunks, records and replaces blocks,
 * and registers a fake player in the server's player list through reflection. Its spawn method
 * adds wisps with faith-specific goal markers, and close undoes all of it. Each test builds a
 * fixture, schedules its checks, and closes the fixture in a finally block so cleanup runs whether
 * the assertions pass or fail.
 */
package com.cyrivan.game.spirit;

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
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests checking that land guide wisps float continuously while a blocked
 * route keeps horizontal collision and never phases through solid terrain.
 */
@GameTestHolder("cyrivan_rift_safety_test")
@PrefixGameTestTemplate(false)
public final class WispHoverGameTests {

    /**
     * No instances; the game test framework only calls the static test methods.
     */
    private WispHoverGameTests() {}

    /**
     * A stone floor with cleared air above it, a registered fake player and the
     * spawned wisps; everything is restored on close.
     */
    private static final class Fixture implements AutoCloseable {
        final GameTestHelper h;
        final FakePlayer player;
        /**
         * Every registered fake player, the main one included, so close can unregister each of
         * them.
         */
        final List<FakePlayer> visitors = new ArrayList<>();
        /**
         * Original block states keyed by absolute position, in insertion order, so close can put
         * every touched block back.
         */
        final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        /**
         * Spawned wisps; the flat test reads their heights on every tick.
         */
        final List<FloraWispEntity> wisps = new ArrayList<>();

        Fixture(GameTestHelper helper) throws Exception {
            h = helper;
            // Forces loading of a 5 by 5 chunk square around relative (7,3,7); for an absolute x
            // of 100 that is chunk 6, so chunks 4 through 8 are loaded.
            BlockPos minimum = h.absolutePos(new BlockPos(7, 3, 7));
            for (int chunkX = (minimum.getX() >> 4) - 2; chunkX <= (minimum.getX() >> 4) + 2; chunkX++) {
                for (int chunkZ = (minimum.getZ() >> 4) - 2; chunkZ <= (minimum.getZ() >> 4) + 2; chunkZ++)
                    h.getLevel().getChunk(chunkX, chunkZ);
            }
            // Relative x and z from 1 to 15 and y from 2 to 7: y=2 becomes the stone floor and y 3
            // to 7 become air, recording 1350 original states.
            for (int x = 1; x <= 15; x++) for (int z = 1; z <= 15; z++) for (int y = 2; y <= 7; y++) {
                put(x, y, z, y == 2 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState());
            }
            player = new FakePlayer(h.getLevel(), new GameProfile(UUID.randomUUID(), "hover-test"));
            player.setGameMode(GameType.SURVIVAL);
            // Stands the owner on the floor at relative (5,3,7), two blocks east of where the
            // wisps spawn.
            player.moveTo(h.absolutePos(new BlockPos(5, 3, 7)).getBottomCenter());
            player.setOnGround(true);
            // Replaces the connection's private channel with an in-memory EmbeddedChannel so
            // packets sent to the fake player need no socket; close releases it with
            // finishAndReleaseAll.
            Field channel = Connection.class.getDeclaredField("channel");
            channel.setAccessible(true);
            channel.set(player.connection.getConnection(), new EmbeddedChannel());
            PlayerList list = player.server.getPlayerList();
            // Adds the player to the private players list and playersByUUID map, so server lookups
            // by UUID find it; close removes it from both.
            java.lang.reflect.Field players = PlayerList.class.getDeclaredField("players");
            players.setAccessible(true);
            ((List<ServerPlayer>) players.get(list)).add(player);
            java.lang.reflect.Field ids = PlayerList.class.getDeclaredField("playersByUUID");
            ids.setAccessible(true);
            ((Map<UUID, ServerPlayer>) ids.get(list)).put(player.getUUID(), player);
            visitors.add(player);
        }

        void put(int offsetX, int y, int offsetZ, BlockState state) {
            BlockPos pos = h.absolutePos(new BlockPos(offsetX, y, offsetZ));
            // putIfAbsent keeps only the first recorded state, so a block written twice (floor,
            // then step) is still restored to its pre-test value.
            blocks.putIfAbsent(pos, h.getLevel().getBlockState(pos));
            h.getLevel().setBlock(pos, state, Block.UPDATE_CLIENTS);
        }

        FloraWispEntity spawn(GodType faith, int offsetZ, int goalY) {
            // The goal is always at relative x=12, so routes run east from the spawn at x=3.
            BlockPos goal = h.absolutePos(new BlockPos(12, goalY, offsetZ));
            // For PLANT the water target is the floor block east of and below the goal, which the
            // next line turns into water; with offsetZ 5 and goalY 3, the goal is (12,3,5) and the
            // water is at (13,2,5).
            BlockPos water = faith == GodType.PLANT ? goal.east().below() : goal.east();
            if (faith == GodType.PLANT) put(13, goalY - 1, offsetZ, Blocks.WATER.defaultBlockState());
            // FIRE gets a campfire on the block east of the goal; UNDEATH gets no marker block.
            if (faith == GodType.FIRE) put(13, goalY, offsetZ, Blocks.CAMPFIRE.defaultBlockState());
            FloraWispEntity wisp = GodEntities.FLORA_WISP.get().create(h.getLevel());
            // An UNDEATH wisp belongs to its own visitor, registered the same way as the main
            // player, rather than to the fixture's player.
            if (faith == GodType.UNDEATH) {
                FakePlayer visitor = new FakePlayer(h.getLevel(), new GameProfile(UUID.randomUUID(), "death-hover"));
                visitor.setGameMode(GameType.SURVIVAL);
                visitor.moveTo(player.position());
                visitor.setOnGround(true);
                try {
                    Field channel = Connection.class.getDeclaredField("channel");
                    channel.setAccessible(true);
                    channel.set(visitor.connection.getConnection(), new EmbeddedChannel());
                    PlayerList list = visitor.server.getPlayerList();
                    java.lang.reflect.Field players = PlayerList.class.getDeclaredField("players");
                    players.setAccessible(true);
                    ((List<ServerPlayer>) players.get(list)).add(visitor);
                    java.lang.reflect.Field ids = PlayerList.class.getDeclaredField("playersByUUID");
                    ids.setAccessible(true);
                    ((Map<UUID, ServerPlayer>) ids.get(list)).put(visitor.getUUID(), visitor);
                } catch (ReflectiveOperationException cause) {
                    // Wraps reflection failures unchecked because spawn declares no checked
                    // exceptions.
                    throw new IllegalStateException(cause);
                }
                visitors.add(visitor);
                wisp.configureDeath(visitor.getUUID(), goal);
                // Persistent data under "cyrivan_death_calling" in phase 1, naming this wisp by
                // UUID and id, with the level's dimension, survival mode and 20 health.
                CompoundTag data = new CompoundTag();
                data.putInt("phase", 1);
                data.putUUID("token", UUID.randomUUID());
                data.putUUID("wispUUID", wisp.getUUID());
                data.putInt("wisp", wisp.getId());
                data.putString("dimension", h.getLevel().dimension().location().toString());
                data.putInt("mode", GameType.SURVIVAL.getId());
                data.putFloat("health", 20.0F);
                // The home, fire and last points all sit at the horizontal center of the goal
                // block, at the goal's y.
                for (String key : new String[] {"home", "fire", "last"}) {
                    CompoundTag point = new CompoundTag();
                    point.putDouble("x", goal.getX() + 0.5);
                    point.putDouble("y", goal.getY());
                    point.putDouble("z", goal.getZ() + 0.5);
                    data.put(key, point);
                }
                visitor.getPersistentData().put("cyrivan_death_calling", data);
            } else {
                wisp.configure(player.getUUID(), goal, water, faith);
            }
            // Every wisp starts at the bottom center of relative (3,3,offsetZ), resting on the
            // stone floor.
            wisp.moveTo(h.absolutePos(new BlockPos(3, 3, offsetZ)).getBottomCenter());
            h.getLevel().addFreshEntity(wisp);
            wisps.add(wisp);
            return wisp;
        }

        @Override
        public void close() {
            // Wisps are discarded first, then each visitor is cleaned up, and only then are blocks
            // restored.
            wisps.forEach(Entity::discard);
            for (FakePlayer visitor : visitors) {
                visitor.getPersistentData().remove("cyrivan_death_calling");
                // Ends any open invitation for the visitor before it is unregistered and
                // discarded.
                SpiritDreamInvitations.end(visitor, false);
                try {
                    PlayerList list = visitor.server.getPlayerList();
                    java.lang.reflect.Field players = PlayerList.class.getDeclaredField("players");
                    players.setAccessible(true);
                    ((List<ServerPlayer>) players.get(list)).remove(visitor);
                    java.lang.reflect.Field ids = PlayerList.class.getDeclaredField("playersByUUID");
                    ids.setAccessible(true);
                    ((Map<UUID, ServerPlayer>) ids.get(list)).remove(visitor.getUUID());
                } catch (ReflectiveOperationException cause) {
                    throw new IllegalStateException(cause);
                }
                ((EmbeddedChannel) visitor.connection.getConnection().channel()).finishAndReleaseAll();
                visitor.getTextFilter().leave();
                visitor.discard();
            }
            // Restores the recorded states in the order they were first touched.
            blocks.forEach((pos, state) -> h.getLevel().setBlock(pos, state, Block.UPDATE_CLIENTS));
        }
    }

    /**
     * All three land guides stay floating, travel along their routes and keep a
     * steady altitude while gliding, without takeoff or landing arcs.
     */
    @GameTest(template = "empty", timeoutTicks = 150, batch = "wisp_hover_flat")
    public static void landGuidesGlideWithoutHopArcs(GameTestHelper h) throws Exception {
        Fixture f = new Fixture(h);
        FloraWispEntity flora = f.spawn(GodType.PLANT, 5, 3);
        f.spawn(GodType.FIRE, 7, 3);
        f.spawn(GodType.UNDEATH, 9, 3);

        // One-element arrays act as mutable holders that the tick lambda can update; the range
        // starts at the plant wisp's spawn height.
        double start = flora.getY();
        double[] minimum = {start};
        double[] maximum = {start};
        h.onEachTick(() -> {
            // Only live wisps with zero fadingTicks count toward the height range.
            for (FloraWispEntity wisp : f.wisps) if (wisp.isAlive() && wisp.fadingTicks() == 0) {
                minimum[0] = Math.min(minimum[0], wisp.getY());
                maximum[0] = Math.max(maximum[0], wisp.getY());
            }
        });
        h.runAfterDelay(90L, () -> {
            try {
                for (FloraWispEntity wisp : f.wisps) {
                    // Checked after 90 ticks: each wisp must be alive and have gravity disabled.
                    h.assertTrue(wisp.isAlive() && wisp.isNoGravity(),
                            "Each land guide must remain a floating spirit: " + wisp.faith());
                    // From the spawn center at x 3.5, the wisp must have passed the absolute x of
                    // relative block 7.
                    h.assertTrue(wisp.getX() > h.absolutePos(new BlockPos(7, 3, 7)).getX(),
                            "Each guide must actually travel along its route: "
                            + wisp.faith() + " at " + wisp.position());
                }
                // Across all three wisps and all ticks, the height spread must stay under 0.22
                // blocks.
                h.assertTrue(maximum[0] - minimum[0] < 0.22,
                        "Flat routes must not produce takeoff and landing arcs");
                h.succeed();
            } finally {
                // Failed assertions throw, so closing in finally still restores the area.
                f.close();
            }
        });
    }

    /**
     * A one-block rise is not solid collision: a floating guide must climb it
     * and still open its invitation.
     */
    @GameTest(template = "empty", timeoutTicks = 230, batch = "wisp_hover_step")
    public static void floatingGuideCanFollowAWalkableOneBlockRise(GameTestHelper h) throws Exception {
        Fixture f = new Fixture(h);
        // Raises the floor at x 7 to 15 by one block, making a one-block step; the goal at y=4
        // sits on top of it.
        for (int x = 7; x <= 15; x++) for (int z = 1; z <= 15; z++) f.put(x, 3, z, Blocks.STONE.defaultBlockState());
        FloraWispEntity wisp = f.spawn(GodType.FIRE, 7, 4);
        h.runAfterDelay(180L, () -> {
            try {
                // After 180 ticks the wisp must be past relative x 9, on the raised part, and must
                // have started fading.
                h.assertTrue(wisp.isAlive() && wisp.getX() > h.absolutePos(new BlockPos(9, 3, 7)).getX(),
                        "The hover controller must traverse the step, not stall against it: " + wisp.position());
                h.assertTrue(wisp.fadingTicks() > 0, "The guide must still open its invitation after climbing");
                h.succeed();
            } finally {
                f.close();
            }
        });
    }

    /** Floating must not disable the unchanged collision of an ordinary wall. */
    @GameTest(template = "empty", timeoutTicks = 110, batch = "wisp_hover_wall")
    public static void floatingDoesNotPermitMovementThroughSolidWalls(GameTestHelper h) throws Exception {
        Fixture f = new Fixture(h);
        // A stone wall at x=7 spanning all cleared z and heights 3 to 7, so no route can go over
        // or around it.
        for (int z = 1; z <= 15; z++) for (int y = 3; y <= 7; y++) f.put(7, y, z, Blocks.STONE.defaultBlockState());
        FloraWispEntity wisp = f.spawn(GodType.FIRE, 7, 3);
        boolean[] embedded = {false};
        h.onEachTick(() -> {
            // Sets the flag if the wisp's box overlaps any collision shape on any tick; it is
            // never cleared.
            if (wisp.isAlive() && !h.getLevel().noCollision(wisp, wisp.getBoundingBox())) embedded[0] = true;
        });
        h.runAfterDelay(60L, () -> {
            try {
                h.assertTrue(!embedded[0], "Floating must never disable collision");
                // After 60 ticks the wisp must still be west of the wall's x.
                h.assertTrue(wisp.getX() < h.absolutePos(new BlockPos(7, 3, 7)).getX(),
                        "A blocked route must not phase through the wall");
                h.succeed();
            } finally {
                f.close();
            }
        });
    }

    /** Saves with gravity enabled restore as floating wisps with their faith and owner. */
    @GameTest(template = "empty", timeoutTicks = 40, batch = "wisp_hover_reload")
    public static void oldGroundGuideSavesRestoreAsFloatingWisps(GameTestHelper h) throws Exception {
        // Everything here runs synchronously, so try-with-resources closes the fixture before
        // succeed.
        try (Fixture f = new Fixture(h)) {
            // Each faith is configured on a fresh entity that is never added to the level, then
            // discarded.
            for (GodType faith : GodType.values()) {
                FloraWispEntity created = GodEntities.FLORA_WISP.get().create(h.getLevel());
                created.configure(f.player.getUUID(), f.player.blockPosition(), f.player.blockPosition(), faith);
                h.assertTrue(created.isNoGravity(), "Every faith's body should float: " + faith);
                created.discard();
            }
            FloraWispEntity original = f.spawn(GodType.FIRE, 7, 3);
            CompoundTag tag = new CompoundTag();
            original.save(tag);
            // Forces NoGravity false in the saved tag, so loading must switch floating back on.
            tag.putBoolean("NoGravity", false);
            FloraWispEntity loaded = GodEntities.FLORA_WISP.get().create(h.getLevel());
            loaded.load(tag);
            try {
                // The loaded wisp must float and keep the FIRE faith and the fixture player as
                // owner.
                h.assertTrue(loaded.isNoGravity() && loaded.faith() == GodType.FIRE
                        && loaded.belongsTo(f.player.getUUID()),
                        "Old grounded saves must restore hovering without losing their invitation");
            } finally {
                loaded.discard();
            }
        }
        h.succeed();
    }
}
