/*
 * Game tests that run the Fire wisp code in a live server level with a fake survival player. Each
 * test builds a Fixture, which loads the chunks around the test box, lays a stone floor with a lit
 * campfire, registers the fake player on the server's player list through reflection and records
 * every block it replaces. Tests then spawn wisps, aim the player, run ignition handlers or save
 * and reload a wisp, and check the outcome in callbacks scheduled with runAfterDelay.
 * Fixture.close is called on failure and at the end of each test, which discards owned wisps,
 * unregisters the player and restores the recorded blocks.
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
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.UseItemOnBlockEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Real NeoForge processes: loaded chunks, wisp ticks, item activation, NBT and disconnects. */
@GameTestHolder("cyrivan_fire_wisp_test")
@PrefixGameTestTemplate(false)
public final class FireWispGameTests {
    private FireWispGameTests() {}

    /**
     * Per-test world and player setup; it must be closed exactly once at the end of the test, or
     * the fake player stays on the server's player list and the test area keeps its changed
     * blocks.
     */
    private static final class Fixture implements AutoCloseable {
        final GameTestHelper h;
        final FakePlayer player;
        final BlockPos fire;
        final BlockPos stand;
        /**
         * Original state of each position this fixture changed, in insertion order, so close can
         * write them all back.
         */
        final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        /**
         * Wisps created through spawn; close adds any other wisps the player owns before
         * discarding them.
         */
        final List<FloraWispEntity> wisps = new ArrayList<>();

        /**
         * Loads a 5 by 5 square of chunks, the fire's chunk plus two on each side, so wisp
         * searches and pathing near the hearth never run into unloaded chunks. It then fills the
         * box x and z 1 to 15, y 2 to 6 with a stone floor at y 2 and air above, which puts the
         * campfire at relative (8, 3, 8) directly on that floor.
         */
        @SuppressWarnings({"deprecation", "unchecked"}) Fixture(GameTestHelper h) throws Exception {
            this.h = h;
            fire = h.absolutePos(new BlockPos(8, 3, 8));
            stand = fire.north();
            ServerLevel level = h.getLevel();
            for (int x = (fire.getX() >> 4) - 2; x <= (fire.getX() >> 4) + 2; ++x) {
                for (int z = (fire.getZ() >> 4) - 2; z <= (fire.getZ() >> 4) + 2; ++z) level.getChunk(x, z);
            }
            for (int x = 1; x <= 15; ++x) for (int z = 1; z <= 15; ++z) for (int y = 2; y <= 6; ++y) {
                put(h.absolutePos(new BlockPos(x, y, z)), y == 2 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState());
            }
            put(fire, Blocks.CAMPFIRE.defaultBlockState().setValue(CampfireBlock.LIT, true));
            player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "fire-wisp-test"));
            player.setGameMode(GameType.SURVIVAL);
            // The player starts four blocks north of the campfire, three blocks beyond the stand
            // position.
            player.moveTo(fire.north(4).getBottomCenter());
            player.setOnGround(true);
            // Gives the fake player's connection an in-memory Netty channel, so packets sent to
            // the player have somewhere to go; close releases it with finishAndReleaseAll.
            Field channel = Connection.class.getDeclaredField("channel");
            channel.setAccessible(true);
            channel.set(player.connection.getConnection(), new EmbeddedChannel());
            // Adding the player to both the players list and the UUID map makes the server's
            // player list report it as online; close removes it from both again.
            PlayerList list = player.server.getPlayerList();
            Field players = PlayerList.class.getDeclaredField("players");
            players.setAccessible(true);
            ((List<ServerPlayer>) players.get(list)).add(player);
            Field ids = PlayerList.class.getDeclaredField("playersByUUID");
            ids.setAccessible(true);
            ((Map<UUID, ServerPlayer>) ids.get(list)).put(player.getUUID(), player);
        }

        /**
         * putIfAbsent keeps only the first state seen at a position, so a block changed twice,
         * such as the campfire, is still restored to its state from before the test.
         * UPDATE_CLIENTS sends the change to clients without neighbour updates.
         */
        void put(BlockPos pos, BlockState state) {
            blocks.putIfAbsent(pos.immutable(), h.getLevel().getBlockState(pos));
            h.getLevel().setBlock(pos, state, Block.UPDATE_CLIENTS);
        }

        /**
         * The wisp is configured with the player as owner, the stand and fire positions and the
         * FIRE god type, and is remembered so close can discard it.
         */
        FloraWispEntity spawn(BlockPos start) {
            FloraWispEntity wisp = GodEntities.FLORA_WISP.get().create(h.getLevel());
            wisp.configure(player.getUUID(), stand, fire, GodType.FIRE);
            wisp.moveTo(start.getBottomCenter());
            wisp.setOnGround(true);
            h.getLevel().addFreshEntity(wisp);
            wisps.add(wisp);
            return wisp;
        }

        /**
         * Makes the player sneak and look straight at the point returned by
         * FireWispEncounters.reflection for this fire. Yaw is atan2(-dx, dz) in degrees, so a
         * target due south (dx 0, dz 1) gives 0 and one due east (dx 1, dz 0) gives -90. Pitch is
         * the negated elevation angle, so a target above the eyes gives a negative pitch, which
         * looks up.
         */
        void contemplate() {
            player.setShiftKeyDown(true);
            Vec3 direction = FireWispEncounters.reflection(fire).subtract(player.getEyePosition());
            player.setYRot((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)));
            player.setXRot((float) -Math.toDegrees(Math.atan2(direction.y, direction.horizontalDistance())));
            // Setting the previous-tick position to the current one makes the player appear to
            // have stood still since the last tick.
            player.xo = player.getX();
            player.yo = player.getY();
            player.zo = player.getZ();
        }

        /**
         * Holds flint and steel and clicks the top face of the given block. The event is handed
         * straight to FireWispEncounters.ignited instead of being posted on the event bus. With
         * perform set, the item's own useOn then runs, so the block really changes. The event is
         * returned so a test can cancel it after the handler has already seen it.
         */
        UseItemOnBlockEvent ignite(BlockPos clicked, boolean perform) {
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.FLINT_AND_STEEL));
            UseOnContext context = new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(clicked.getCenter(), Direction.UP, clicked, false));
            var event = new UseItemOnBlockEvent(context, UseItemOnBlockEvent.UsePhase.ITEM_AFTER_BLOCK);
            FireWispEncounters.ignited(event);
            if (perform) context.getItemInHand().getItem().useOn(context);
            return event;
        }

        /**
         * Entities go first: owned wisps are discarded, any dream invitation is ended and the
         * logout handler runs, so Fire wisp state for this player is cleared before the player is
         * unregistered and discarded. The recorded blocks are written back last, once nothing tied
         * to the player is left in the world.
         */
        @SuppressWarnings("deprecation") @Override public void close() {
            // Also picks up wisps that the code under test spawned by itself, such as the one
            // queued by testEncounter.
            wisps.addAll(FloraWispEncounters.ownedWisps(player));
            wisps.forEach(Entity::discard);
            SpiritDreamInvitations.end(player, false);
            FireWispEncounters.logout(new PlayerEvent.PlayerLoggedOutEvent(player));
            try {
                PlayerList list = player.server.getPlayerList();
                Field players = PlayerList.class.getDeclaredField("players"); players.setAccessible(true);
                ((List<?>) players.get(list)).remove(player);
                Field ids = PlayerList.class.getDeclaredField("playersByUUID"); ids.setAccessible(true);
                ((Map<?, ?>) ids.get(list)).remove(player.getUUID());
            } catch (ReflectiveOperationException error) { throw new IllegalStateException(error); }
            ((EmbeddedChannel) player.connection.getConnection().channel()).finishAndReleaseAll();
            player.getTextFilter().leave();
            player.discard();
            blocks.forEach((pos, state) -> h.getLevel().setBlock(pos, state, Block.UPDATE_CLIENTS));
        }
    }

    /**
     * Each test uses its own batch name and the empty template from the rift safety namespace;
     * timeoutTicks has to exceed the last runAfterDelay used by the test.
     */
    @SuppressWarnings("deprecation") @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test",
        timeoutTicks = 160, batch = "fire_wisp_search")
    public static void operatorTriggerUsesALitHearthAndPreservesProgress(GameTestHelper h) throws Exception {
        Fixture f = new Fixture(h);
        // The saved attention of 9 and nextAttempt of 90000 are arbitrary non-default values; the
        // copy taken before the trigger must still equal the stored tag afterwards.
        CompoundTag data = new CompoundTag();
        data.putInt("attention", 9);
        data.putLong("nextAttempt", 90_000L);
        f.player.getPersistentData().put("cyrivan_fire_wisp", data);
        CompoundTag before = data.copy();
        try {
            // An assertion failure here would skip the delayed callback, so the fixture is closed
            // before the error is rethrown.
            h.assertTrue(FloraWispEncounters.testEncounter(f.player, GodType.FIRE, ignored -> {}),
                "Operator Fire route must queue");
        } catch (Throwable error) { f.close(); throw error; }
        // After 60 ticks the queued encounter must have produced exactly one wisp owned by the
        // player, with faith FIRE. The test box holds only stone, air and the campfire.
        h.runAfterDelay(60, () -> {
            try {
                var wisps = FloraWispEncounters.ownedWisps(f.player);
                h.assertTrue(wisps.size() == 1 && wisps.getFirst().faith() == GodType.FIRE,
                    "A campfire must produce one Fire wisp without water");
                h.assertTrue(before.equals(f.player.getPersistentData().getCompound("cyrivan_fire_wisp")),
                    "Testing must not consume attention or cooldown");
                h.succeed();
            } finally { f.close(); }
        });
    }

    @SuppressWarnings("deprecation") @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test",
        timeoutTicks = 330, batch = "fire_wisp_entry")
    public static void guideReachesHearthAndWaitsForVoluntaryEntry(GameTestHelper h) throws Exception {
        Fixture f = new Fixture(h);
        FloraWispEntity wisp = f.spawn(f.fire.north(4));
        // By tick 210 the wisp, which started where the player stands, must be fading with more
        // than 20 fading ticks and sitting within 0.001 squared distance of the reflection point.
        // No invitation may have started, since the player has not yet knelt and looked.
        h.runAfterDelay(210, () -> {
            try {
                h.assertTrue(wisp.isAlive() && wisp.fadingTicks() > 20,
                    "The guide must reach the hearth and open its ember view");
                h.assertTrue(!SpiritDreamInvitations.active(f.player),
                    "Standing nearby must not force entry");
                h.assertTrue(wisp.position().distanceToSqr(FireWispEncounters.reflection(f.fire)) < 0.001,
                    "The view must sit above the embers");
                f.contemplate();
            } catch (Throwable error) { f.close(); throw error; }
        });
        // Eighty ticks after contemplate the invitation must be active, while the player's
        // alignment stays empty and health stays at the full 20.
        h.runAfterDelay(290, () -> {
            try {
                h.assertTrue(SpiritDreamInvitations.active(f.player),
                    "Kneeling and looking from safe ground must allow entry");
                h.assertTrue(CyriVanSavedData.get(h.getLevel()).getAlignment(f.player.getUUID()).isEmpty(),
                    "Entry must not force conversion");
                h.assertTrue(f.player.getHealth() == 20.0F,
                    "The invitation must not burn the visitor");
                h.succeed();
            } finally { f.close(); }
        });
    }

    @SuppressWarnings("deprecation") @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test",
        timeoutTicks = 110, batch = "fire_wisp_wait")
    public static void guideWaitsForItsVisitor(GameTestHelper h) throws Exception {
        Fixture f = new Fixture(h);
        FloraWispEntity wisp = f.spawn(f.fire.north(4));
        Vec3 start = wisp.position();
        // At tick 8 the visitor steps 10 blocks west. By tick 70 the wisp must still be alive, not
        // fading and within a squared distance of 0.1, about 0.32 blocks, of its spawn point.
        h.runAfterDelay(8, () -> f.player.moveTo(f.player.position().add(-10, 0, 0)));
        h.runAfterDelay(70, () -> {
            try {
                h.assertTrue(wisp.isAlive() && wisp.position().distanceToSqr(start) < 0.1
                    && wisp.fadingTicks() == 0, "The Fire guide must not abandon its visitor");
                h.succeed();
            } finally { f.close(); }
        });
    }

    @SuppressWarnings("deprecation") @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test",
        timeoutTicks = 110, batch = "fire_wisp_extinguished")
    public static void extinguishingTheHearthCancelsTheInvitation(GameTestHelper h) throws Exception {
        Fixture f = new Fixture(h);
        // Spawning on the stand, right next to the campfire, lets the wisp open its view by tick
        // 65.
        FloraWispEntity wisp = f.spawn(f.stand);
        h.runAfterDelay(65, () -> {
            try {
                h.assertTrue(wisp.fadingTicks() > 20, "A nearby hearth must open its view first");
                // The campfire is replaced with an unlit one before the player aims at it, so a
                // direct enterFromWisp call must return false. Ten ticks later the wisp must be
                // gone and no invitation active.
                f.put(f.fire, Blocks.CAMPFIRE.defaultBlockState().setValue(CampfireBlock.LIT, false));
                f.contemplate();
                h.assertTrue(!SpiritDreamInvitations.enterFromWisp(f.player, f.fire, GodType.FIRE),
                    "An unlit hearth must not allow stale entry");
            } catch (Throwable error) { f.close(); throw error; }
        });
        h.runAfterDelay(75, () -> {
            try {
                h.assertTrue(!wisp.isAlive() && !SpiritDreamInvitations.active(f.player),
                    "Extinguishing must close the view without entering");
                h.succeed();
            } finally { f.close(); }
        });
    }

    @SuppressWarnings("deprecation") @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test",
        timeoutTicks = 40, batch = "fire_wisp_reload")
    public static void realSavingPreservesTheHearthAndOwner(GameTestHelper h) throws Exception {
        // Try-with-resources closes the fixture even when an assertion throws.
        try (Fixture f = new Fixture(h)) {
            FloraWispEntity original = f.spawn(f.stand);
            // tickCount is set to 170 so the test can check that age survives a save and load.
            original.tickCount = 170;
            CompoundTag tag = new CompoundTag();
            h.assertTrue(original.shouldBeSaved() && original.save(tag),
                "Fire wisp must participate in actual chunk saving");
            // The restored copy is never added to the level and is not in the fixture's wisp list,
            // so the finally block discards it by hand. A single tick must leave it alive, so the
            // reloaded hearth and owner still count as valid.
            FloraWispEntity restored = GodEntities.FLORA_WISP.get().create(h.getLevel());
            restored.load(tag);
            try {
                h.assertTrue(restored.faith() == GodType.FIRE && restored.belongsTo(f.player.getUUID())
                    && restored.tickCount == 170,
                    "Reload must restore Fire identity, owner and age");
                restored.tick();
                h.assertTrue(restored.isAlive(), "Reloaded hearth route must remain valid");
                h.succeed();
            } finally { restored.discard(); }
        }
    }

    @SuppressWarnings("deprecation") @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test",
        timeoutTicks = 160, batch = "fire_wisp_ignition")
    public static void realIgnitionsEarnAttentionButRapidRepeatsDoNot(GameTestHelper h) throws Exception {
        Fixture f = new Fixture(h);
        // The campfire is removed so clicking the stone below it places plain fire at the same
        // spot. After 5 ticks attention must be 1.
        f.put(f.fire, Blocks.AIR.defaultBlockState());
        f.ignite(f.fire.below(), true);
        h.runAfterDelay(5, () -> {
            try {
                h.assertTrue(f.player.getPersistentData().getCompound("cyrivan_fire_wisp").getInt("attention") == 1,
                    "Actually starting a fire must earn attention");
                // A second fire 5 ticks after the first must leave attention at 1. The unlit
                // campfire relit at tick 110 is past FireWispPolicy.IGNITION_COOLDOWN of 100, so
                // by tick 120 attention must reach 2.
                f.ignite(f.fire.west(2).below(), true);
            } catch (Throwable error) { f.close(); throw error; }
        });
        h.runAfterDelay(12, () -> {
            try {
                h.assertTrue(f.player.getPersistentData().getCompound("cyrivan_fire_wisp").getInt("attention") == 1,
                    "Rapid successful ignitions must respect the cooldown");
            } catch (Throwable error) { f.close(); throw error; }
        });
        h.runAfterDelay(110, () -> {
            try {
                f.put(f.fire, Blocks.CAMPFIRE.defaultBlockState().setValue(CampfireBlock.LIT, false));
                f.ignite(f.fire, true);
            } catch (Throwable error) { f.close(); throw error; }
        });
        h.runAfterDelay(120, () -> {
            try {
                h.assertTrue(f.player.getPersistentData().getCompound("cyrivan_fire_wisp").getInt("attention") == 2,
                    "Relighting a campfire after the cooldown must earn attention");
                h.succeed();
            } finally { f.close(); }
        });
    }

    @SuppressWarnings("deprecation") @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test",
        timeoutTicks = 60, batch = "fire_wisp_no_ignition")
    public static void cancelledFailedAndAlreadyLitInteractionsEarnNothing(GameTestHelper h) throws Exception {
        Fixture f = new Fixture(h);
        // Each click must earn nothing: one on a campfire that is already lit, one on the air
        // above it, and one whose event is cancelled after the handler saw it. For the cancelled
        // click the expected fire is placed by hand at the spot it would have lit, west of the
        // campfire.
        f.ignite(f.fire, true); // Already lit.
        f.ignite(f.fire.above(), true); // Activation failure.
        var cancelled = f.ignite(f.fire.west(2).below(), false);
        cancelled.setCanceled(true);
        f.put(f.fire.west(2), Blocks.FIRE.defaultBlockState());
        h.runAfterDelay(8, () -> {
            try {
                h.assertTrue(f.player.getPersistentData().getCompound("cyrivan_fire_wisp").getInt("attention") == 0,
                    "Cancelled, failed and already-lit clicks must earn nothing");
                h.succeed();
            } finally { f.close(); }
        });
    }

    @SuppressWarnings("deprecation") @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test",
        timeoutTicks = 60, batch = "fire_wisp_no_furnace")
    public static void creativeIgnitionAndFurnaceUseEarnNothing(GameTestHelper h) throws Exception {
        Fixture f = new Fixture(h);
        // The fire is lit in creative mode and the player is switched back to survival straight
        // away. A posted smelting event for 64 iron ingots must not count either, so attention
        // must still be 0 eight ticks later.
        f.player.setGameMode(GameType.CREATIVE);
        f.put(f.fire, Blocks.AIR.defaultBlockState());
        f.ignite(f.fire.below(), true);
        f.player.setGameMode(GameType.SURVIVAL);
        NeoForge.EVENT_BUS.post(new PlayerEvent.ItemSmeltedEvent(f.player, new ItemStack(Items.IRON_INGOT, 64)));
        h.runAfterDelay(8, () -> {
            try {
                h.assertTrue(f.player.getPersistentData().getCompound("cyrivan_fire_wisp").getInt("attention") == 0,
                    "Creative ignition and furnace use must not attract Fire");
                h.succeed();
            } finally { f.close(); }
        });
    }

    @SuppressWarnings("deprecation") @GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test",
        timeoutTicks = 40, batch = "fire_wisp_flames")
    public static void naturalAndSoulFlamesWorkWithoutBuildingACampfire(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h)) {
            // Each flame type is placed on stone, except soul fire, which in vanilla only stays on
            // a soul fire base block such as soul sand. The loop ends with soul fire in place,
            // which the entry check below relies on.
            for (Block block : List.of(Blocks.CAMPFIRE, Blocks.SOUL_CAMPFIRE, Blocks.FIRE, Blocks.SOUL_FIRE)) {
                f.put(f.fire.below(), block == Blocks.SOUL_FIRE ? Blocks.SOUL_SAND.defaultBlockState()
                    : Blocks.STONE.defaultBlockState());
                f.put(f.fire, block.defaultBlockState());
                h.assertTrue(FireWispEncounters.hearth(h.getLevel(), f.fire),
                    "Ordinary and soul flames must both support a Fire invitation: "
                        + block + ", actual=" + h.getLevel().getBlockState(f.fire));
            }
            // Stone directly above the flame must make hearth return false. It is turned back to
            // air before the entry check.
            f.put(f.fire.above(), Blocks.STONE.defaultBlockState());
            h.assertTrue(!FireWispEncounters.hearth(h.getLevel(), f.fire),
                "A blocked opening must not be usable");
            f.put(f.fire.above(), Blocks.AIR.defaultBlockState());
            // Entry is attempted directly, without a wisp, while the player stands four blocks
            // north of the soul fire; health must stay at 20.
            f.contemplate();
            h.assertTrue(SpiritDreamInvitations.enterFromWisp(f.player, f.fire, GodType.FIRE),
                "Natural soul fire must permit voluntary entry from safe ground");
            h.assertTrue(f.player.getHealth() == 20.0F,
                "The visitor must not need to stand in fire");
            h.succeed();
        }
    }

}
