/*
 * Game tests for the Water wisp encounter, run on a shared empty template. Each test builds a
 * Fixture, which carves a pool with a stone bank and registers a fake survival player with the
 * server. The test then spawns wisps, triggers a search or feeds fishing events, and checks the
 * result in callbacks scheduled by tick delay. Fixture.close undoes the wisps, invitation,
 * encounter and alignment state, the player registration and the block edits. Tests call it when
 * an assertion throws and again in their last scheduled check.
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
import net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("cyrivan_water_wisp_test")
@PrefixGameTestTemplate(false)
public final class WaterWispGameTests {

    private WaterWispGameTests() {}

    /**
     * Setup and teardown for one test. It owns the fake player, the original state of every block
     * it overwrote, and the wisps it spawned.
     */
    private static final class Fixture implements AutoCloseable {
        final GameTestHelper h;
        final FakePlayer player;
        final BlockPos surface;
        final BlockPos bank;
        /**
         * Insertion-ordered and filled with putIfAbsent, so each position maps to its state from
         * before the test, even if it is overwritten more than once.
         */
        final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        final List<FloraWispEntity> wisps = new ArrayList<>();

        Fixture(GameTestHelper h) throws Exception {
            this.h = h;
            // The relative position (8,4,8) is the top water block of the pool, so surface is the
            // water surface. The bank is one block north and one up, the air cell standing on the
            // stone ledge.
            surface = h.absolutePos(new BlockPos(8, 4, 8));
            bank = surface.north().above();
            ServerLevel level = h.getLevel();
            // Shifting right by 4 turns a block coordinate into a chunk coordinate, and the loop
            // loads a 5x5 square of chunks around the surface. For example, block x 130 is in
            // chunk 8, so chunks 6 to 10 are loaded.
            for (int x = (surface.getX() >> 4) - 2; x <= (surface.getX() >> 4) + 2; x++) {
                for (int z = (surface.getZ() >> 4) - 2; z <= (surface.getZ() >> 4) + 2; z++) {
                    level.getChunk(x, z);
                }
            }
            for (int x = 1; x <= 15; x++) {
                for (int z = 2; z <= 15; z++) {
                    for (int y = 2; y <= 7; y++) {
                        BlockPos pos = h.absolutePos(new BlockPos(x, y, z));
                        // Layout for x 1..15 and z 2..15: y 2 is a stone floor everywhere. At y
                        // 3..4, z below 8 is a stone ledge and z from 8 up is water. Above that, y
                        // 5..7 is air.
                        BlockState state = y == 2 || (y < 5 && z < 8)
                                ? Blocks.STONE.defaultBlockState()
                                : y < 5 ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState();
                        put(pos, state);
                    }
                }
            }
            // A random UUID per fixture keeps the persistent data and saved alignment of one run
            // separate from other runs.
            player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "water-wisp-test"));
            player.setGameMode(GameType.SURVIVAL);
            player.moveTo(bank.getBottomCenter());
            player.setOnGround(true);
            // Aims the player at the pool before any wisp exists, so the bank pose is valid from
            // the first tick.
            look();
            PlayerList list = player.server.getPlayerList();
            // The fake player's connection gets an in-memory EmbeddedChannel as its channel, and
            // close releases whatever was written to it.
            Field channel = Connection.class.getDeclaredField("channel");
            channel.setAccessible(true);
            channel.set(player.connection.getConnection(), new EmbeddedChannel());
            // The fake player is added directly to the private players list and the UUID map, so
            // server lookups by UUID find it as online. close removes it from both.
            Field players = PlayerList.class.getDeclaredField("players");
            players.setAccessible(true);
            ((List<ServerPlayer>) players.get(list)).add(player);
            Field ids = PlayerList.class.getDeclaredField("playersByUUID");
            ids.setAccessible(true);
            ((Map<UUID, ServerPlayer>) ids.get(list)).put(player.getUUID(), player);
        }

        /**
         * Records the prior state only the first time a position is touched, then sets the block
         * with client updates only.
         */
        void put(BlockPos pos, BlockState state) {
            blocks.putIfAbsent(pos.immutable(), h.getLevel().getBlockState(pos));
            h.getLevel().setBlock(pos, state, Block.UPDATE_CLIENTS);
        }

        /**
         * Turns the player toward a point 0.52 above the surface block's centre, just over the
         * water top. Yaw uses atan2(-x, z), so facing +z gives 0, and pitch is the negated
         * elevation angle because positive pitch looks down. Copying the current position into xo,
         * yo and zo leaves no movement between the previous and current tick.
         */
        void look() {
            Vec3 target = surface.getCenter().add(0, 0.52, 0).subtract(player.getEyePosition());
            player.setYRot((float) Math.toDegrees(Math.atan2(-target.x, target.z)));
            player.setXRot((float) -Math.toDegrees(Math.atan2(target.y, target.horizontalDistance())));
            player.xo = player.getX();
            player.yo = player.getY();
            player.zo = player.getZ();
        }

        /**
         * Places a Water wisp tied to this player's bank and surface in the submerged layer under
         * the surface, shifted south. For example, spawn(5) starts five blocks south at relative z
         * 13, 0.15 above the block bottom.
         */
        FloraWispEntity spawn(int south) {
            FloraWispEntity wisp = GodEntities.FLORA_WISP.get().create(h.getLevel());
            wisp.configure(player.getUUID(), bank, surface, GodType.WATER);
            wisp.moveTo(surface.below().south(south).getBottomCenter().add(0, 0.15, 0));
            h.getLevel().addFreshEntity(wisp);
            wisps.add(wisp);
            return wisp;
        }

        /**
         * Teardown order: entities and encounter state go first, then the player is unregistered
         * and discarded, and blocks are restored last.
         */
        @Override
        public void close() {
            // Also collects wisps created by encounter code rather than by spawn, such as the one
            // the operator search creates.
            wisps.addAll(FloraWispEncounters.ownedWisps(player));
            wisps.forEach(Entity::discard);
            SpiritDreamInvitations.end(player, false);
            WaterWispEncounters.logout(new PlayerEvent.PlayerLoggedOutEvent(player));
            CyriVanSavedData.get(h.getLevel()).clearGod(player.getUUID());
            try {
                PlayerList list = player.server.getPlayerList();
                Field players = PlayerList.class.getDeclaredField("players");
                players.setAccessible(true);
                ((List<ServerPlayer>) players.get(list)).remove(player);
                Field ids = PlayerList.class.getDeclaredField("playersByUUID");
                ids.setAccessible(true);
                ((Map<UUID, ServerPlayer>) ids.get(list)).remove(player.getUUID());
            } catch (ReflectiveOperationException error) {
                // A missing private field stops the test with an unchecked error instead of
                // leaving the player registered.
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
            timeoutTicks = 130,
            batch = "water_wisp_search"
    )
    public static void operatorTriggerSpawnsASwimmerWithoutConsumingAttention(GameTestHelper h) throws Exception {
        Fixture f = new Fixture(h);
        CompoundTag data = new CompoundTag();
        // Seeds attention and a future next-attempt time, so any write by the operator trigger
        // would change the stored compound.
        data.putInt("attention", 11);
        data.putLong("nextAttempt", 90_000L);
        f.player.getPersistentData().put("cyrivan_water_wisp", data);
        // A copy taken before the trigger, compared at the end with the whole stored compound.
        CompoundTag before = data.copy();
        try {
            // If queueing fails here, no delayed check exists yet, so the fixture is closed before
            // rethrowing.
            h.assertTrue(FloraWispEncounters.testEncounter(f.player, GodType.WATER, message -> { }),
                    "Water operator search must queue");
        } catch (Throwable error) {
            f.close();
            throw error;
        }
        // After 40 ticks the queued search should have produced exactly one owned Water wisp.
        h.runAfterDelay(40L, () -> {
            try {
                List<FloraWispEntity> found = FloraWispEncounters.ownedWisps(f.player);
                h.assertTrue(found.size() == 1, "A valid bank must produce exactly one wisp");
                FloraWispEntity wisp = found.getFirst();
                h.assertTrue(wisp.faith() == GodType.WATER && wisp.isNoGravity()
                        && wisp.getNavigation() instanceof WaterBoundPathNavigation,
                        "Water must use swimming, not ground hopping");
                h.assertTrue(before.equals(f.player.getPersistentData().getCompound("cyrivan_water_wisp")),
                        "Operator testing must not consume attention or cooldown");
                h.succeed();
            } finally {
                f.close();
            }
        });
    }

    @GameTest(
            template = "empty",
            templateNamespace = "cyrivan_rift_safety_test",
            timeoutTicks = 330,
            batch = "water_wisp_motion"
    )
    public static void swimmerNavigatesAroundStoneWithoutPhasingOrDrowning(GameTestHelper h) throws Exception {
        Fixture f = new Fixture(h);
        // The wisp starts at relative z 13, and the stone column at z 10 spans relative y 3 to 5,
        // blocking the straight water line toward the surface at z 8.
        FloraWispEntity wisp = f.spawn(5);
        Vec3 start = wisp.position();
        for (int y = -1; y <= 1; y++) {
            f.put(f.surface.south(2).offset(0, y, 0), Blocks.STONE.defaultBlockState());
        }
        h.runAfterDelay(130L, () -> {
            try {
                // A squared distance above 0.5 means it moved more than about 0.71 blocks from its
                // start.
                h.assertTrue(wisp.isAlive() && wisp.position().distanceToSqr(start) > 0.5,
                        "The wisp must actually swim along its route: age=" + wisp.tickCount
                                + ", delta=" + wisp.position().subtract(start));
                h.assertTrue(h.getLevel().noCollision(wisp, wisp.getBoundingBox()),
                        "Its body must stay out of solid stone");
                h.assertTrue(wisp.canBreatheUnderwater(), "Spirit wisps must not produce drowning bubbles");
            } catch (Throwable error) {
                f.close();
                throw error;
            }
        });
        // By tick 280 the route around the stone must be finished, with the reflection fading in
        // for more than 20 ticks.
        h.runAfterDelay(280L, () -> {
            try {
                h.assertTrue(wisp.isAlive() && wisp.fadingTicks() > 20,
                        "The swimmer must finish its route around stone and reveal the bank reflection: alive="
                                + wisp.isAlive() + ", offset=" + wisp.position().subtract(f.surface.getBottomCenter())
                                + ", path=" + wisp.getNavigation().getPath()
                                + ", age=" + wisp.tickCount + ", fade=" + wisp.fadingTicks());
                h.succeed();
            } finally {
                f.close();
            }
        });
    }

    @GameTest(
            template = "empty",
            templateNamespace = "cyrivan_rift_safety_test",
            timeoutTicks = 100,
            batch = "water_wisp_wait"
    )
    public static void swimmerWaitsWhenItsOwnerFallsBehind(GameTestHelper h) throws Exception {
        Fixture f = new Fixture(h);
        FloraWispEntity wisp = f.spawn(2);
        // A one-element array so the lambdas, which can only capture effectively final locals, can
        // share the snapshot.
        Vec3[] stopped = new Vec3[1];
        h.runAfterDelay(8L, () -> {
            // Moves the owner 10 blocks west off the bank and records where the wisp was at that
            // moment.
            f.player.moveTo(f.player.position().add(-10, 0, 0));
            stopped[0] = wisp.position();
        });
        h.runAfterDelay(45L, () -> {
            try {
                // A squared distance under 0.25 keeps the wisp within half a block of where it was
                // when the owner left.
                h.assertTrue(wisp.isAlive() && wisp.position().distanceToSqr(stopped[0]) < 0.25,
                        "The guide must wait rather than leave the visitor behind");
                h.succeed();
            } finally {
                f.close();
            }
        });
    }

    @GameTest(
            template = "empty",
            templateNamespace = "cyrivan_rift_safety_test",
            timeoutTicks = 330,
            batch = "water_wisp_entry"
    )
    public static void waterReflectionWaitsForVoluntaryContemplationOnTheBank(GameTestHelper h) throws Exception {
        Fixture f = new Fixture(h);
        // Spawned directly under the surface, so the reflection should appear well before tick
        // 170.
        FloraWispEntity wisp = f.spawn(0);
        h.runAfterDelay(170L, () -> {
            try {
                h.assertTrue(wisp.isAlive() && wisp.fadingTicks() > 20, "The swimming route must reveal its reflection");
                h.assertTrue(!SpiritDreamInvitations.active(f.player), "Proximity alone must not force entry");
                // Sneaking and re-aiming at the water supplies the kneeling and looking pose that
                // entry requires.
                f.player.setShiftKeyDown(true);
                f.look();
            } catch (Throwable error) {
                f.close();
                throw error;
            }
        });
        h.runAfterDelay(250L, () -> {
            try {
                h.assertTrue(SpiritDreamInvitations.active(f.player),
                        "Kneeling and looking at the reflection must enter the spirit realm");
                h.assertTrue(CyriVanSavedData.get(h.getLevel()).getAlignment(f.player.getUUID()).isEmpty(),
                        "An invitation must not assign a faith");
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
            batch = "water_wisp_save"
    )
    public static void reloadRestoresWaterOwnershipAndSwimmingInsteadOfGroundAi(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h)) {
            FloraWispEntity original = f.spawn(2);
            // An age of 300 is set before saving so the reload can check that tickCount
            // round-trips.
            original.tickCount = 300;
            CompoundTag tag = new CompoundTag();
            h.assertTrue(original.shouldBeSaved() && original.save(tag), "Water wisp must participate in real chunk saving");
            FloraWispEntity restored = GodEntities.FLORA_WISP.get().create(h.getLevel());
            restored.load(tag);
            try {
                h.assertTrue(restored.faith() == GodType.WATER && restored.belongsTo(f.player.getUUID())
                        && restored.isNoGravity(), "Saved Water identity must survive reload");
                h.assertTrue(restored.tickCount == 300 && restored.getNavigation()
                        instanceof WaterBoundPathNavigation, "Reload must preserve age and swimming AI");
                // A random owner UUID that belongs to no online player; one tick with it must not
                // remove the wisp.
                restored.configure(UUID.randomUUID(), f.bank, f.surface, GodType.WATER);
                restored.tick();
                h.assertTrue(restored.isAlive(), "A loaded Water wisp must allow its owner time to reconnect");
                restored.configure(f.player.getUUID(), f.bank, f.surface, GodType.WATER);
                restored.tick();
                h.assertTrue(restored.isAlive(), "A returning owner must resume the swimming invitation");

                FloraWispEntity ground = GodEntities.FLORA_WISP.get().create(h.getLevel());
                // A PLANT-faith wisp is the contrast case that must refuse to be saved.
                ground.configure(f.player.getUUID(), f.bank, f.surface, GodType.PLANT);
                h.assertTrue(!ground.shouldBeSaved() && !ground.save(new CompoundTag()),
                        "Existing ground wisps must remain transient");
                ground.discard();
                h.succeed();
            } finally {
                restored.discard();
            }
        }
    }

    @GameTest(
            template = "empty",
            templateNamespace = "cyrivan_rift_safety_test",
            timeoutTicks = 90,
            batch = "water_wisp_fishing"
    )
    public static void fishingIgnoresLateCancellationEmptyLootAndRepeatedCallbacks(GameTestHelper h) throws Exception {
        Fixture f = new Fixture(h);
        FishingHook hook = new FishingHook(f.player, h.getLevel(), 0, 0);
        hook.setPos(f.surface.getCenter());
        // The handler sees a cod catch first and the cancellation only afterwards; the empty-loot
        // event follows. Neither may add attention.
        ItemFishedEvent cancelled = new ItemFishedEvent(List.of(new ItemStack(Items.COD)), 1, hook);
        WaterWispEncounters.fished(cancelled);
        cancelled.setCanceled(true);
        WaterWispEncounters.fished(new ItemFishedEvent(List.of(), 1, hook));
        h.runAfterDelay(5L, () -> {
            try {
                h.assertTrue(f.player.getPersistentData().getCompound("cyrivan_water_wisp").getInt("attention") == 0,
                        "Cancelled or empty catches must earn nothing");
                WaterWispEncounters.fished(new ItemFishedEvent(List.of(new ItemStack(Items.COD)), 1, hook));
            } catch (Throwable error) {
                hook.discard();
                f.close();
                throw error;
            }
        });
        // Seven ticks after the first valid catch, the attention should be 2.
        h.runAfterDelay(12L, () -> {
            try {
                h.assertTrue(f.player.getPersistentData().getCompound("cyrivan_water_wisp").getInt("attention") == 2,
                        "One successful catch must earn Water attention");
                // A second catch 8 ticks after the first must leave the attention at 2.
                WaterWispEncounters.fished(new ItemFishedEvent(List.of(new ItemStack(Items.COD)), 1, hook));
            } catch (Throwable error) {
                hook.discard();
                f.close();
                throw error;
            }
        });
        h.runAfterDelay(20L, () -> {
            try {
                h.assertTrue(f.player.getPersistentData().getCompound("cyrivan_water_wisp").getInt("attention") == 2,
                        "Repeated callbacks must respect the catch cooldown");
                h.succeed();
            } finally {
                hook.discard();
                f.close();
            }
        });
    }
}
