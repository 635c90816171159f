/*
 * Game tests for fungal wisp encounters, each built on a Fixture. The Fixture seals a dark room
 * around a point in the test structure, adds a fake survival player to the server's player list by
 * reflection, and pushes that player's stored next attempt time far ahead. The tests then drive
 * the search, attention, hollow, save and entry logic on delays set by runAfterDelay or
 * startSequence. The Fixture records each block's first prior state and, in close, removes the
 * player's wisps, the invitation and the player, then puts those blocks back. Test bodies call
 * close when an assertion throws or at their last step, because the level is shared.
 */
package com.cyrivan.game.spirit;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.registry.GodBlocks;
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
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The tests are registered under this namespace. The template flag stops the class name from being
 * used as a prefix, so template "empty" in the cyrivan_rift_safety_test namespace is used as it
 * stands.
 */
@GameTestHolder("cyrivan_fungal_wisp_test")
@PrefixGameTestTemplate(false)
public final class FungalWispGameTests {
	private FungalWispGameTests() {}

	/**
	 * Holds one test's shared state. It is AutoCloseable so the save test can scope it with
	 * try-with-resources, while the delayed tests call close themselves.
	 */
	private static final class Fixture implements AutoCloseable {
		final GameTestHelper h;
		final FakePlayer player;
		final BlockPos origin;
		final BlockPos stand;
		/**
		 * Maps each changed position to its state before the Fixture first touched it. The
		 * LinkedHashMap keeps edit order, so close restores positions in the order they were first
		 * edited.
		 */
		final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
		/**
		 * Wisps spawned here; close adds any others the encounter code reports as owned by the
		 * player before discarding them all.
		 */
		final List<FloraWispEntity> wisps = new ArrayList<>();

		Fixture(GameTestHelper h) throws Exception {
			this.h = h;
			ServerLevel level = h.getLevel();
			// Structure-relative (8, 3, 8) made absolute; stand is six blocks south (+z), so the
			// player at origin starts six blocks north of the patch.
			origin = h.absolutePos(new BlockPos(8, 3, 8));
			stand = origin.south(6);
			// Loads the 7x7 square of chunks centred on origin's chunk, with x >> 4 giving the
			// chunk index. For example, origin x = 100 gives chunk 6, so chunks 3 to 9 are loaded
			// before searches or edits reach them.
			for (int x = (origin.getX() >> 4) - 3; x <= (origin.getX() >> 4) + 3; x++) {
				for (int z = (origin.getZ() >> 4) - 3; z <= (origin.getZ() >> 4) + 3; z++) {
					level.getChunk(x, z);
				}
			}
			// Builds a 21x21 room seven blocks tall. Layer y = -1 is all podzol, including under
			// the walls. Layer y = 5 and every column with |x| or |z| equal to 10 are stone, and
			// everything else is air, so the inside is enclosed and unlit.
			for (int x = -10; x <= 10; x++) {
				for (int z = -10; z <= 10; z++) {
					for (int y = -1; y <= 5; y++) {
						BlockState state = y == -1 ? Blocks.PODZOL.defaultBlockState()
							: y == 5 || Math.abs(x) == 10 || Math.abs(z) == 10 ? Blocks.STONE.defaultBlockState()
							: Blocks.AIR.defaultBlockState();
						put(origin.offset(x, y, z), state);
					}
				}
			}
			// Placed with put rather than plant, so this mushroom beside the stand earns no
			// planting credit and serves as the patch's wild fungus.
			put(stand.west(), Blocks.BROWN_MUSHROOM.defaultBlockState());
			player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "fungal-wisp-test"));
			player.setGameMode(GameType.SURVIVAL);
			player.moveTo(origin.getBottomCenter());
			player.setOnGround(true);
			// Gives the fake player's connection a Netty in-memory channel through its private
			// field; close releases it with finishAndReleaseAll.
			Field channel = Connection.class.getDeclaredField("channel");
			channel.setAccessible(true);
			channel.set(player.connection.getConnection(), new EmbeddedChannel());
			// Adds the player to both the list and the UUID map by reflection, so code that looks
			// players up through the PlayerList finds it; close removes it from both.
			PlayerList list = player.server.getPlayerList();
			Field players = PlayerList.class.getDeclaredField("players");
			players.setAccessible(true);
			((List<ServerPlayer>) players.get(list)).add(player);
			Field ids = PlayerList.class.getDeclaredField("playersByUUID");
			ids.setAccessible(true);
			((Map<UUID, ServerPlayer>) ids.get(list)).put(player.getUUID(), player);
			// Sets the persistent "cyrivan_fungal_wisp" compound with nextAttempt 90000 ticks past
			// the overworld clock; the first test checks that this compound comes through a test
			// encounter unchanged.
			CompoundTag data = new CompoundTag();
			data.putLong("nextAttempt", level.getServer().overworld().getGameTime() + 90000L);
			player.getPersistentData().put("cyrivan_fungal_wisp", data);
		}

		/**
		 * Stores only the first prior state per position (putIfAbsent on an immutable key), so
		 * repeated edits still restore the original block. UPDATE_CLIENTS sends the change to
		 * clients without a neighbour update flag.
		 */
		void put(BlockPos pos, BlockState state) {
			blocks.putIfAbsent(pos.immutable(), h.getLevel().getBlockState(pos));
			h.getLevel().setBlock(pos, state, Block.UPDATE_CLIENTS);
		}

		/**
		 * Creates a wisp owned by the player with stand as both of its configured positions and
		 * FUNGAL as its faith. It is grounded at start and tracked so close discards it.
		 */
		FloraWispEntity spawn(BlockPos start) {
			FloraWispEntity wisp = GodEntities.FLORA_WISP.get().create(h.getLevel());
			wisp.configure(player.getUUID(), stand, stand, GodType.FUNGAL);
			wisp.moveTo(start.getBottomCenter());
			wisp.setOnGround(true);
			h.getLevel().addFreshEntity(wisp);
			wisps.add(wisp);
			return wisp;
		}

		/**
		 * Sneaks and aims the eyes at the reflection point of stand. Yaw is atan2(-dx, dz) in
		 * degrees, so a target due south (dx = 0, dz > 0) gives 0, and pitch is negated so a
		 * target above gives a negative angle. Copying the position into xo/yo/zo makes the last
		 * tick's position equal the current one.
		 */
		void contemplate() {
			player.setShiftKeyDown(true);
			Vec3 direction = FungalWispEncounters.reflection(stand).subtract(player.getEyePosition());
			player.setYRot((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)));
			player.setXRot((float) -Math.toDegrees(Math.atan2(direction.y, direction.horizontalDistance())));
			player.xo = player.getX();
			player.yo = player.getY();
			player.zo = player.getZ();
		}

		/**
		 * The snapshot is taken before put so the event carries the replaced state, and the block
		 * below is passed as the placed-against state. PlayerMorality.plant is called directly,
		 * and the event is returned so a test can cancel it after the handler has already seen it.
		 */
		BlockEvent.EntityPlaceEvent plant(BlockPos pos, BlockState state) {
			ServerLevel level = h.getLevel();
			BlockSnapshot snapshot = BlockSnapshot.create(level.dimension(), level, pos);
			put(pos, state);
			BlockEvent.EntityPlaceEvent event = new BlockEvent.EntityPlaceEvent(
				snapshot, level.getBlockState(pos.below()), player);
			PlayerMorality.plant(event);
			return event;
		}

		/**
		 * The BreakEvent is built from the current state before any removal. Passing remove =
		 * false leaves the block standing, which the separation test uses as a break that never
		 * happened.
		 */
		BlockEvent.BreakEvent forage(BlockPos pos, boolean remove) {
			BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(
				h.getLevel(), pos, h.getLevel().getBlockState(pos), player);
			FungalWispEncounters.foraged(event);
			if (remove) put(pos, Blocks.AIR.defaultBlockState());
			return event;
		}

		/**
		 * A missing compound or key reads as 0 through CompoundTag's defaults.
		 */
		int attention() {
			return player.getPersistentData().getCompound("cyrivan_fungal_wisp").getInt("attention");
		}

		/**
		 * The player's tickCount is set by hand before each post-tick event, so the tests choose
		 * the tick the walking logic sees, whatever the server clock is.
		 */
		void sample(int tick) {
			player.tickCount = tick;
			FungalWispEncounters.tick(new PlayerTickEvent.Post(player));
		}

		/**
		 * Wisps and the invitation go first, then the logout handler, then the player-list
		 * entries, channel, text filter and player entity; the recorded blocks are restored last.
		 * A reflection failure is rethrown unchecked because close declares no checked exception.
		 */
		@Override
		public void close() {
			wisps.addAll(FloraWispEncounters.ownedWisps(player));
			wisps.forEach(Entity::discard);
			SpiritDreamInvitations.end(player, false);
			FungalWispEncounters.logout(new PlayerEvent.PlayerLoggedOutEvent(player));
			try {
				PlayerList list = player.server.getPlayerList();
				Field players = PlayerList.class.getDeclaredField("players");
				players.setAccessible(true);
				((List<ServerPlayer>) players.get(list)).remove(player);
				Field ids = PlayerList.class.getDeclaredField("playersByUUID");
				ids.setAccessible(true);
				((Map<UUID, ServerPlayer>) ids.get(list)).remove(player.getUUID());
			} catch (ReflectiveOperationException error) {
				throw new IllegalStateException(error);
			}
			((EmbeddedChannel) player.connection.getConnection().channel()).finishAndReleaseAll();
			player.getTextFilter().leave();
			player.discard();
			blocks.forEach((pos, state) -> h.getLevel().setBlock(pos, state, Block.UPDATE_CLIENTS));
		}
	}

	/**
	 * The compound returned by getCompound is the stored one, so setting attention 9 changes the
	 * player's data. The copy in before is the baseline that the 110-tick check compares against
	 * after the queued search has placed exactly one Fungal wisp.
	 */
	@GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test", timeoutTicks = 210, batch = "fungal_wisp_search")
	public static void operatorFindsAWildDarkPatchWithoutConsumingProgress(GameTestHelper h) throws Exception {
		Fixture f = new Fixture(h);
		CompoundTag data = f.player.getPersistentData().getCompound("cyrivan_fungal_wisp");
		data.putInt("attention", 9);
		CompoundTag before = data.copy();
		h.runAfterDelay(15, () -> {
			try {
				h.assertTrue(FloraWispEncounters.testEncounter(f.player, GodType.FUNGAL, wisp -> {}),
					"Fungal search must queue");
			} catch (Throwable error) {
				f.close();
				throw error;
			}
		});
		h.runAfterDelay(110, () -> {
			try {
				List<FloraWispEntity> found = FloraWispEncounters.ownedWisps(f.player);
				h.assertTrue(found.size() == 1 && found.getFirst().faith() == GodType.FUNGAL,
					"A dark wild patch must produce a Fungal wisp");
				h.assertTrue(before.equals(f.player.getPersistentData().getCompound("cyrivan_fungal_wisp")),
					"Testing must preserve natural attention and cooldown");
				h.succeed();
			} finally {
				f.close();
			}
		});
	}

	/**
	 * The stone column at origin.south(3), four blocks tall, stands between the wisp's start east
	 * of origin and stand six blocks south. The guide must route around it without overlapping
	 * stone, and its fadingTicks above 20 is read as having reached the patch.
	 */
	@GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test", timeoutTicks = 550, batch = "fungal_wisp_entry")
	public static void lowDriftingGuideReachesThePatchAndOffersVoluntaryEntry(GameTestHelper h) throws Exception {
		Fixture f = new Fixture(h);
		for (int y = 0; y <= 3; y++) {
			f.put(f.origin.south(3).above(y), Blocks.STONE.defaultBlockState());
		}
		FloraWispEntity[] wisp = { null };
		h.runAfterDelay(15, () -> wisp[0] = f.spawn(f.origin.east()));
		h.runAfterDelay(160, () -> {
			try {
				h.assertTrue(wisp[0].isAlive() && wisp[0].getY() < f.origin.getY() + 0.8,
					"The Fungal guide must drift near the floor, not fly overhead");
			} catch (Throwable error) {
				f.close();
				throw error;
			}
		});
		h.runAfterDelay(360, () -> {
			try {
				h.assertTrue(wisp[0].isAlive() && wisp[0].fadingTicks() > 20,
					"The guide must reach its patch around stone: age=" + wisp[0].tickCount
						+ ", delta=" + wisp[0].position().subtract(f.stand.getBottomCenter()));
				h.assertTrue(h.getLevel().noCollision(wisp[0], wisp[0].getBoundingBox()),
					"The guide must not phase through stone");
				h.assertTrue(!SpiritDreamInvitations.active(f.player),
					"The spore view must not force entry");
				// Only after the view opens is the player moved to two blocks north of stand,
				// kneeling and looking at it; entry is then expected by tick 440 with no alignment
				// and no effects.
				f.player.moveTo(f.stand.north(2).getBottomCenter());
				f.player.setOnGround(true);
				f.contemplate();
			} catch (Throwable error) {
				f.close();
				throw error;
			}
		});
		h.runAfterDelay(440, () -> {
			try {
				h.assertTrue(SpiritDreamInvitations.active(f.player),
					"Kneeling and gazing through the spores must enter");
				h.assertTrue(CyriVanSavedData.get(h.getLevel()).getAlignment(f.player.getUUID()).isEmpty(),
					"The wisp must not force conversion");
				h.assertTrue(f.player.getActiveEffects().isEmpty(),
					"The invitation must not infect or debuff the visitor");
				h.succeed();
			} finally {
				f.close();
			}
		});
	}

	/**
	 * The player jumps ten blocks west at tick 25. At tick 100 the wisp must still be within about
	 * 0.32 blocks of its spawn (squared distance below 0.1) and not fading.
	 */
	@GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test", timeoutTicks = 150, batch = "fungal_wisp_wait")
	public static void guideWaitsForItsVisitor(GameTestHelper h) throws Exception {
		Fixture f = new Fixture(h);
		FloraWispEntity[] wisp = { null };
		h.runAfterDelay(15, () -> wisp[0] = f.spawn(f.origin.east()));
		h.runAfterDelay(25, () -> f.player.moveTo(f.player.position().add(-10, 0, 0)));
		h.runAfterDelay(100, () -> {
			try {
				h.assertTrue(wisp[0].isAlive()
					&& wisp[0].position().distanceToSqr(f.origin.east().getBottomCenter()) < 0.1
					&& wisp[0].fadingTicks() == 0,
					"The guide must wait rather than leave its visitor");
				h.succeed();
			} finally {
				f.close();
			}
		});
	}

	/**
	 * Trace of attention: planting brown gives 1; foraging that same spot stays 1; replanting red
	 * there stays 1; foraging a separately placed wild mushroom gives 2. Planting that is then
	 * cancelled, or planted and removed, still leaves 2. Each check runs ticks after the action it
	 * follows.
	 */
	@GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test", timeoutTicks = 110, batch = "fungal_wisp_care")
	public static void plantingAndForagingCountOnlyOncePerSpot(GameTestHelper h) throws Exception {
		Fixture f = new Fixture(h);
		BlockPos pos = f.origin.west(3);
		f.plant(pos, Blocks.BROWN_MUSHROOM.defaultBlockState());
		h.runAfterDelay(10, () -> {
			try {
				h.assertTrue(f.attention() == 1, "Successful mushroom planting must count");
				f.forage(pos, true);
			} catch (Throwable error) {
				f.close();
				throw error;
			}
		});
		h.runAfterDelay(20, () -> {
			try {
				h.assertTrue(f.attention() == 1, "Harvesting a just-credited planting must not double credit");
				f.plant(pos, Blocks.RED_MUSHROOM.defaultBlockState());
			} catch (Throwable error) {
				f.close();
				throw error;
			}
		});
		h.runAfterDelay(30, () -> {
			try {
				h.assertTrue(f.attention() == 1, "Replanting the same spot must not farm attention");
				BlockPos wild = f.origin.west(5);
				f.put(wild, Blocks.BROWN_MUSHROOM.defaultBlockState());
				f.forage(wild, true);
			} catch (Throwable error) {
				f.close();
				throw error;
			}
		});
		h.runAfterDelay(45, () -> {
			try {
				h.assertTrue(f.attention() == 2, "Foraging a different wild mushroom must count");
				BlockEvent.EntityPlaceEvent cancelled = f.plant(
					f.origin.north(3), Blocks.BROWN_MUSHROOM.defaultBlockState());
				cancelled.setCanceled(true);
				f.plant(f.origin.north(4), Blocks.BROWN_MUSHROOM.defaultBlockState());
				f.put(f.origin.north(4), Blocks.AIR.defaultBlockState());
			} catch (Throwable error) {
				f.close();
				throw error;
			}
		});
		h.runAfterDelay(60, () -> {
			try {
				h.assertTrue(f.attention() == 2,
					"Late cancellation and rolled-back planting must earn nothing");
				h.succeed();
			} finally {
				f.close();
			}
		});
	}

	/**
	 * Wheat is planted on farmland and must count 1 under the flora compound but 0 under the
	 * fungal one. One break is cancelled after its handler ran, and another leaves the mushroom in
	 * place; neither may count.
	 */
	@GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test", timeoutTicks = 70, batch = "fungal_wisp_separation")
	public static void cropsStayWithFloraAndCancelledHarvestsGiveNothing(GameTestHelper h) throws Exception {
		Fixture f = new Fixture(h);
		BlockPos crop = f.origin.west(4);
		f.put(crop.below(), Blocks.FARMLAND.defaultBlockState());
		f.plant(crop, Blocks.WHEAT.defaultBlockState());
		BlockPos mushroom = f.origin.east(4);
		f.put(mushroom, Blocks.BROWN_MUSHROOM.defaultBlockState());
		BlockEvent.BreakEvent cancelled = f.forage(mushroom, true);
		cancelled.setCanceled(true);
		BlockPos untouched = f.origin.east(3);
		f.put(untouched, Blocks.RED_MUSHROOM.defaultBlockState());
		f.forage(untouched, false);
		h.runAfterDelay(10, () -> {
			try {
				h.assertTrue(f.attention() == 0,
					"Crops, cancelled harvests and failed breaks must not count for Fungal");
				h.assertTrue(f.player.getPersistentData().getCompound("cyrivan_flora_wisp").getInt("attention") == 1,
					"Crop planting must still count for Flora");
				h.assertTrue(FungalWispEncounters.mushroom(Blocks.CRIMSON_FUNGUS.defaultBlockState())
					&& FungalWispEncounters.mushroom(Blocks.WARPED_FUNGUS.defaultBlockState()),
					"Nether fungi must be recognized too");
				h.succeed();
			} finally {
				f.close();
			}
		});
	}

	/**
	 * The test waits for the 3x3 around stand to read dark and checks that the patch qualifies.
	 * Removing the podzol east of stand's floor, or putting infested stone under stand, must each
	 * make it fail. After each check the floor is put back, and glowstone two blocks above must
	 * make it fail once the lighting shows as not dark.
	 */
	@GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test", timeoutTicks = 220, batch = "fungal_wisp_safety")
	public static void hollowsNeedWildFungalPresenceDarknessAndStableUninfectedGround(GameTestHelper h) throws Exception {
		Fixture f = new Fixture(h);
		h.startSequence()
			.thenWaitUntil(() -> {
				for (int x = -1; x <= 1; x++) {
					for (int z = -1; z <= 1; z++) {
						h.assertTrue(FungalWispEncounters.dark(h.getLevel(), f.stand.offset(x, 0, z)),
							"Waiting for the cave fixture's lighting to settle");
					}
				}
			})
			.thenExecute(() -> {
				try {
					h.assertTrue(FungalWispEncounters.hollow(h.getLevel(), f.stand),
						"The wild dark patch must be suitable: habitat="
							+ FungalWispEncounters.habitat(h.getLevel(), f.stand)
							+ ", light=" + h.getLevel().getMaxLocalRawBrightness(f.stand)
							+ ", mushroom=" + h.getLevel().getBlockState(f.stand.west())
							+ ", floor=" + h.getLevel().getBlockState(f.stand.below()));
					f.put(f.stand.east().below(), Blocks.AIR.defaultBlockState());
					h.assertTrue(!FungalWispEncounters.hollow(h.getLevel(), f.stand),
						"A pit must reject the landing");
					f.put(f.stand.east().below(), Blocks.PODZOL.defaultBlockState());
					f.put(f.stand.below(), GodBlocks.FUNGAL_INFESTED_STONE.get().defaultBlockState());
					h.assertTrue(!FungalWispEncounters.hollow(h.getLevel(), f.stand),
						"The invitation must not put an uninitiated visitor on active infection");
					f.put(f.stand.below(), Blocks.PODZOL.defaultBlockState());
					f.put(f.stand.above(2), Blocks.GLOWSTONE.defaultBlockState());
				} catch (Throwable error) {
					f.close();
					throw error;
				}
			})
			// Light-engine updates are a separate tick. Sample the actual new field
			// once it has settled, then require the public encounter contract too.
			.thenWaitUntil(() -> h.assertTrue(!FungalWispEncounters.dark(h.getLevel(), f.stand),
				"Waiting for the new lamp's lighting to settle"))
			.thenExecute(() -> {
				try {
					h.assertTrue(!FungalWispEncounters.hollow(h.getLevel(), f.stand),
						"A brightly lit patch must not qualify");
				} finally {
					f.close();
				}
			})
			.thenSucceed();
		// If the sequence has not finished by tick 210, the Fixture is closed and the test fails
		// with a lighting message rather than reaching the 220-tick timeout.
		h.runAfterDelay(210, () -> {
			f.close();
			h.fail("The cave fixture's light updates did not settle in time");
		});
	}

	/**
	 * The restored wisp is loaded from the saved tag but never added to the level. It is then
	 * given a random owner that no loaded player has and ticked once, and it must still be alive;
	 * the finally discards it.
	 */
	@GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test", timeoutTicks = 40, batch = "fungal_wisp_save")
	public static void savingRestoresFungalOwnershipAndHovering(GameTestHelper h) throws Exception {
		try (Fixture f = new Fixture(h)) {
			FloraWispEntity original = f.spawn(f.origin);
			original.tickCount = 170;
			CompoundTag tag = new CompoundTag();
			h.assertTrue(original.shouldBeSaved() && original.save(tag),
				"Fungal must use ordinary entity saving");
			FloraWispEntity restored = GodEntities.FLORA_WISP.get().create(h.getLevel());
			restored.load(tag);
			try {
				h.assertTrue(restored.faith() == GodType.FUNGAL
					&& restored.belongsTo(f.player.getUUID())
					&& restored.tickCount == 170 && restored.isNoGravity(),
					"Reload must restore identity, age and hovering");
				restored.configure(UUID.randomUUID(), f.stand, f.stand, GodType.FUNGAL);
				// An owner that isn't loaded may still be reconnecting.
				restored.tick();
				h.assertTrue(restored.isAlive(), "Reload must allow time for the owner to reconnect");
				h.succeed();
			} finally {
				restored.discard();
			}
		}
	}

	/**
	 * The eight points trace a 4x4 square loop two blocks per step, with a mushroom one block east
	 * of each point. Sixteen moves at 20-tick spacing cover 2 x 16 = 32 blocks, and each move
	 * samples at tick 20 + delay (40 to 340).
	 */
	@GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test", timeoutTicks = 430, batch = "fungal_wisp_activity")
	public static void walkingInFungalHabitatsCountsButIdleAndTeleportJumpsDoNot(GameTestHelper h) throws Exception {
		Fixture f = new Fixture(h);
		int[][] points = { {2,0}, {4,0}, {4,2}, {4,4}, {2,4}, {0,4}, {0,2}, {0,0} };
		for (int[] point : points) {
			f.put(f.origin.offset(point[0] + 1, 0, point[1]), Blocks.BROWN_MUSHROOM.defaultBlockState());
		}
		f.sample(20);
		for (int i = 0; i < 16; i++) {
			int delay = (i + 1) * 20;
			int x = points[i % 8][0];
			int z = points[i % 8][1];
			// x, z and delay are fresh locals for each loop pass, so each delayed lambda captures
			// its own point and tick.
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
		// After the 32-block loop, sample 360 sees the player standing still at origin. The
		// 20-block jump east is then sampled at 380, and neither may raise attention above 1.
		h.runAfterDelay(340, () -> {
			try {
				h.assertTrue(f.attention() == 1, "Thirty-two blocks of fungal exploration must count");
				f.sample(360);
				f.player.moveTo(f.player.position().add(20, 0, 0));
			} catch (Throwable error) {
				f.close();
				throw error;
			}
		});
		h.runAfterDelay(360, () -> {
			try {
				f.sample(380);
				h.assertTrue(f.attention() == 1,
					"Idle standing and teleport-sized jumps must not earn walking attention");
				h.succeed();
			} finally {
				f.close();
			}
		});
	}

	/**
	 * The view must open first (fadingTicks above 20 at tick 95). A glowstone is then placed above
	 * stand and the player kneels and gazes. By tick 120 direct entry for that stand must fail,
	 * and the wisp and invitation must both be gone.
	 */
	@GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test", timeoutTicks = 170, batch = "fungal_wisp_close")
	public static void lightingTheHollowClosesTheViewAndRejectsStaleEntry(GameTestHelper h) throws Exception {
		Fixture f = new Fixture(h);
		f.player.moveTo(f.stand.north(2).getBottomCenter());
		FloraWispEntity[] wisp = { null };
		h.runAfterDelay(15, () -> wisp[0] = f.spawn(f.stand));
		h.runAfterDelay(95, () -> {
			try {
				h.assertTrue(wisp[0].fadingTicks() > 20, "The spore view must first open");
				f.put(f.stand.above(2), Blocks.GLOWSTONE.defaultBlockState());
				f.contemplate();
			} catch (Throwable error) {
				f.close();
				throw error;
			}
		});
		h.runAfterDelay(120, () -> {
			try {
				h.assertTrue(!SpiritDreamInvitations.enterFromWisp(f.player, f.stand, GodType.FUNGAL),
					"The lit hollow must reject stale entry");
				h.assertTrue(!wisp[0].isAlive() && !SpiritDreamInvitations.active(f.player),
					"Lighting must safely close the invitation");
				h.succeed();
			} finally {
				f.close();
			}
		});
	}

	@GameTest(template = "empty", templateNamespace = "cyrivan_rift_safety_test", timeoutTicks = 210, batch = "fungal_wisp_gap")
	public static void preservingMoralityAndDisconnectedLandingsAreRejected(GameTestHelper h) throws Exception {
		Fixture f = new Fixture(h);
		// Two CURE_VILLAGER awards must make the player ineligible and stop testEncounter from
		// queuing. Removing "cyrivan_morality" afterwards returns the player to neutral.
		PlayerMorality.award(f.player, MoralityPolicy.Action.CURE_VILLAGER);
		PlayerMorality.award(f.player, MoralityPolicy.Action.CURE_VILLAGER);
		h.assertTrue(!FungalWispEncounters.eligible(f.player)
			&& !FloraWispEncounters.testEncounter(f.player, GodType.FUNGAL, wisp -> {}),
			"Preserving morality must not attract Fungal");
		f.player.getPersistentData().remove("cyrivan_morality");
		// Turns the floor layer to air except two 3x3 islands, one under origin and one under
		// stand (z from 5 to 7). The search may still queue, but by tick 150 no wisp may be owned,
		// since reaching stand means crossing the gap.
		for (int x = -9; x <= 9; x++) {
			for (int z = -9; z <= 9; z++) {
				boolean near = Math.abs(x) <= 1 && Math.abs(z) <= 1;
				boolean far = Math.abs(x) <= 1 && Math.abs(z - 6) <= 1;
				if (!near && !far) f.put(f.origin.offset(x, -1, z), Blocks.AIR.defaultBlockState());
			}
		}
		h.runAfterDelay(20, () -> {
			try {
				h.assertTrue(FloraWispEncounters.testEncounter(f.player, GodType.FUNGAL, wisp -> {}),
					"The neutral player's search may queue");
			} catch (Throwable error) {
				f.close();
				throw error;
			}
		});
		h.runAfterDelay(150, () -> {
			try {
				h.assertTrue(FloraWispEncounters.ownedWisps(f.player).isEmpty(),
					"The guide must not lead a player across a gap");
				h.succeed();
			} finally {
				f.close();
			}
		});
	}
}
