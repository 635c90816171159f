/*
 * Game tests that build a dark, stone-walled cave around a fixed root, lay a support patch on one
 * face, place mushrooms, spore pods or colony cores on it, and then call scheduled block ticks and
 * the mod's work scheduler by hand. Each test creates a Fixture, waits until the root reads as
 * fungal darkness, and then runs its body inside try-with-resources so that the added player and
 * every changed block are restored when it ends. The last fixture to close also restores the
 * random-tick and mob-griefing rules. Random ticking stays at zero the whole time, so any growth
 * comes from the explicit tick and flush calls.
 */
package com.cyrivan.game.fungal;

import com.cyrivan.game.performance.GodServerWorkScheduler;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.world.block.entity.fungal.FungalBiomassBlockEntity;
import com.cyrivan.world.block.entity.fungal.FungalMushroomProductionBlockEntity;
import com.cyrivan.world.block.fungal.FungalMushroomBlock;
import com.cyrivan.world.block.fungal.FungalSporePodBlock;
import com.mojang.authlib.GameProfile;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Game tests for mushroom maturation into large and elder mushrooms, spore pod spacing and biomass delivery. */
@GameTestHolder("cyrivan_fungal_maturation_test")
@PrefixGameTestTemplate(false)
public final class FungalMushroomMaturationGameTests {
	/**
	 * Only static test methods live here, so the class is never instantiated.
	 */
	private FungalMushroomMaturationGameTests() {
	}

	/**
	 * Holds one test's setup: the cave, the support patch, a player who keeps simulation running,
	 * and the prior state of every block the test changes, all undone in close.
	 */
	private static final class Fixture implements AutoCloseable {
		final GameTestHelper h;
		final BlockPos root;
		final Direction face;
		/**
		 * Maps each changed position to its state before the first change. Insertion order is
		 * kept, so close writes the blocks back in the order they were first touched.
		 */
		final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
		// Fixtures of one batch share the level's game rules: the first one opened saves them and
		// the last one closed puts them back.
		private static int open;
		/**
		 * Only the first fixture reads these values. Later fixtures copy them instead of reading
		 * the rules again, because by then the rules already hold the fixture's own overrides.
		 */
		private static int savedRandomTicks;
		private static boolean savedGriefing;
		final int randomTicks;
		final boolean griefing;
		final ServerPlayer player;
		final FakePlayer network;

		Fixture(GameTestHelper h, Direction face) {
			this.h = h;
			this.face = face;
			// The cave spans root plus or minus 6 on each axis, a 13-block cube: stone where any
			// offset is ±6 and air inside.
			this.root = h.absolutePos(new BlockPos(8, 8, 8));
			ServerLevel level = h.getLevel();
			// Only the first of the fixtures open at the same time saves the rules. Every fixture
			// increments the counter, and close decrements it.
			if (open++ == 0) {
				savedRandomTicks = level.getGameRules().getInt(GameRules.RULE_RANDOMTICKING);
				savedGriefing = level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING);
			}
			this.randomTicks = savedRandomTicks;
			this.griefing = savedGriefing;
			// With random ticking at zero, maturation can only come from the direct tick calls.
			// Mob griefing is turned on because cluster shows that turning it off blocks
			// maturation.
			level.getGameRules().getRule(GameRules.RULE_RANDOMTICKING).set(0, level.getServer());
			level.getGameRules().getRule(GameRules.RULE_MOBGRIEFING).set(true, level.getServer());
			// Enclose the test area in a stone shell so the interior counts as a dark cave.
			for (int x = -6; x <= 6; x++) for (int y = -6; y <= 6; y++) for (int z = -6; z <= 6; z++) {
				boolean shell = Math.abs(x) == 6 || Math.abs(y) == 6 || Math.abs(z) == 6;
				put(root.offset(x, y, z), (shell ? Blocks.STONE : Blocks.AIR).defaultBlockState());
			}
			// Fills a 9 by 9 grid, u and v from -4 to 4, one block behind each surface position
			// against the face. For UP this is the layer directly below the root plane.
			for (int u = -4; u <= 4; u++) for (int v = -4; v <= 4; v++) {
				put(at(u, v).relative(face.getOpposite()), GodBlocks.FUNGAL_INFESTED_STONE.get().defaultBlockState());
			}
			GameProfile profile = new GameProfile(UUID.randomUUID(), "maturation");
			this.player = new ServerPlayer(level.getServer(), level, profile, ClientInformation.createDefault());
			this.network = new FakePlayer(level, profile);
			// The ServerPlayer borrows the FakePlayer's connection so it can join the level
			// without a client. The connection's player is then pointed back at the ServerPlayer.
			this.player.connection = network.connection;
			this.player.connection.player = this.player;
			this.player.setGameMode(GameType.CREATIVE);
			this.player.setNoGravity(true);
			// Keep a player next to the cluster so colony simulation stays active.
			this.player.moveTo(root.offset(0, 2, 0).getBottomCenter());
			level.addNewPlayer(this.player);
		}

		/**
		 * Lets tests address the patch in face-relative (u, v) grid coordinates through
		 * FungalMushroomMaturation.onSurface with this fixture's root and face.
		 */
		BlockPos at(int u, int v) {
			return FungalMushroomMaturation.onSurface(root, face, u, v, 0);
		}

		void put(BlockPos pos, BlockState state) {
			// putIfAbsent keeps the earliest state when a position is written twice. immutable
			// guards against a caller reusing a mutable position. Flag 2 sends the change to
			// clients without the neighbour-update flag.
			blocks.putIfAbsent(pos.immutable(), h.getLevel().getBlockState(pos));
			h.getLevel().setBlock(pos, state, 2);
		}

		/**
		 * Places four donors at the corners of a square: spacing 1 gives (0,0),(0,1),(1,0),(1,1)
		 * for small ones, and spacing 3 gives (0,0),(0,3),(3,0),(3,3) for large ones.
		 */
		void cluster(boolean large) {
			ServerLevel level = h.getLevel();
			// Griefing is off during placement so the donors cannot merge yet and stay in place
			// for the later cycle. It is switched back on at the end.
			level.getGameRules().getRule(GameRules.RULE_MOBGRIEFING).set(false, level.getServer());
			int spacing = large ? 3 : 1;
			BlockState state = (large ? GodBlocks.FUNGAL_GIANT_MUSHROOM.get() : GodBlocks.FUNGAL_MUSHROOM.get())
				.defaultBlockState().setValue(FungalMushroomBlock.FACE, face);
			for (int u : new int[] { 0, spacing }) for (int v : new int[] { 0, spacing }) {
				put(at(u, v), state);
				// Each large donor is given production (4, 0), as if it had absorbed four small
				// mushrooms, so a merged elder should total 4 × 4 = 16.
				if (large) ((FungalMushroomProductionBlockEntity) h.getLevel().getBlockEntity(at(u, v)))
					.setProduction(new FungalMushroomProduction(4, 0));
				// canSurvive confirms that the support patch lies behind every donor position on
				// this face.
				h.assertTrue(state.canSurvive(h.getLevel(), at(u, v)), "All donors must have valid surface support");
			}
			flush();
			// Comparing the root against the placed state also shows that at(0, 0) is the root
			// itself.
			h.assertTrue(level.getBlockState(root).equals(state),
				"Disabled mob griefing must prevent placement-triggered maturation");
			level.getGameRules().getRule(GameRules.RULE_MOBGRIEFING).set(true, level.getServer());
		}

		void flush() {
			// Advances the scheduler twenty times within the current game tick, so the next
			// assertion sees whatever queued work those calls run.
			for (int i = 0; i < 20; i++) GodServerWorkScheduler.tick(h.getLevel().getServer());
		}

		/**
		 * thenWaitUntil retries its assertion each tick until it passes or the 80-tick timeout
		 * fails the test. The body then runs exactly once.
		 */
		void whenDark(Runnable test) {
			h.startSequence().thenWaitUntil(() -> h.assertTrue(
					GodFungalLogic.isInFungalDarkness(h.getLevel(), root), "Wait for the cave lighting to settle"))
				.thenExecute(test);
		}

		/**
		 * Ticks the block at the root directly, after checking both preconditions so that a broken
		 * setup fails here rather than as a missing growth.
		 */
		void cycle() {
			ServerLevel level = h.getLevel();
			BlockState state = level.getBlockState(root);
			h.assertTrue(GodFungalLogic.isColonySimulationActive(level, root),
				"A nearby active player must enable colony simulation");
			h.assertTrue(GodFungalLogic.isInFungalDarkness(level, root), "The fixture must be dark");
			state.tick(level, root, level.random);
			flush();
		}

		@Override
		public void close() {
			// Removes and discards the player first, then writes back every recorded block state.
			ServerLevel level = h.getLevel();
			level.getServer().getPlayerList().remove(player);
			player.getTextFilter().leave();
			player.discard();
			network.discard();
			blocks.forEach((pos, state) -> level.setBlock(pos, state, 2));
			// The last fixture to close puts back the values the first one saved.
			if (--open == 0) {
				level.getGameRules().getRule(GameRules.RULE_RANDOMTICKING).set(randomTicks, level.getServer());
				level.getGameRules().getRule(GameRules.RULE_MOBGRIEFING).set(griefing, level.getServer());
			}
		}
	}

	/**
	 * Runs two stages on the same root. First, four small mushrooms merge into a large one that
	 * keeps production (4, 0). Next, four large donors at spacing 3, with the root as their (0, 0)
	 * corner, build an elder with production 16. Each part from elderShape must then be a cap or a
	 * wood block.
	 */
	private static void stages(GameTestHelper h, Direction face) {
		Fixture f = new Fixture(h, face);
		f.whenDark(() -> {
			try (Fixture ignored = f) {
				f.cluster(false);
				f.cycle();
				h.assertTrue(FungalMushroomMaturation.large(h.getLevel().getBlockState(f.root)),
					"Four small mushrooms must mature during their scheduled cycle, even with random ticks disabled: " + face);
				h.assertTrue(((FungalMushroomProductionBlockEntity) h.getLevel().getBlockEntity(f.root))
					.production().equals(new FungalMushroomProduction(4, 0)),
					"Small mushroom production must be conserved");

				f.cluster(true);
				f.cycle();
				h.assertTrue(h.getLevel().getBlockState(f.root).is(GodBlocks.FUNGAL_ELDER_MUSHROOM.get()),
					"Four large mushrooms must build an elder during their scheduled cycle: " + face);
				h.assertTrue(((FungalMushroomProductionBlockEntity) h.getLevel().getBlockEntity(f.root))
					.production().equals(new FungalMushroomProduction(16, 0)),
					"Elder production must equal all sixteen small donors");
				FungalMushroomMaturation.elderShape(f.root, face).forEach((pos, cap) -> h.assertTrue(
					h.getLevel().getBlockState(pos).is((cap ? GodBlocks.FUNGAL_INFESTED_BROWN_CAP.get()
						: GodBlocks.FUNGAL_INFESTED_WOOD.get())), "Every elder part must follow the attachment surface"));
				h.succeed();
			}
		});
	}

	/**
	 * These six tests run the same stages, each with a different attachment face.
	 */
	@GameTest(template = "test/torch_breaker_empty", timeoutTicks = 80)
	public static void floor(GameTestHelper h) { stages(h, Direction.UP); }
	@GameTest(template = "test/torch_breaker_empty", timeoutTicks = 80)
	public static void ceiling(GameTestHelper h) { stages(h, Direction.DOWN); }
	@GameTest(template = "test/torch_breaker_empty", timeoutTicks = 80)
	public static void northWall(GameTestHelper h) { stages(h, Direction.NORTH); }
	@GameTest(template = "test/torch_breaker_empty", timeoutTicks = 80)
	public static void southWall(GameTestHelper h) { stages(h, Direction.SOUTH); }
	@GameTest(template = "test/torch_breaker_empty", timeoutTicks = 80)
	public static void eastWall(GameTestHelper h) { stages(h, Direction.EAST); }
	@GameTest(template = "test/torch_breaker_empty", timeoutTicks = 80)
	public static void westWall(GameTestHelper h) { stages(h, Direction.WEST); }

	@GameTest(template = "test/torch_breaker_empty", timeoutTicks = 80)
	public static void newGrowthConsolidatesWithoutWaitingForRandomTicks(GameTestHelper h) {
		Fixture f = new Fixture(h, Direction.UP);
		f.whenDark(() -> {
			try (Fixture ignored = f) {
				// Griefing is still on from the fixture, so placing the fourth mushroom alone can
				// enqueue the merge. No cycle is called.
				for (int u : new int[] { 0, 1 }) for (int v : new int[] { 0, 1 })
					f.put(f.at(u, v), GodBlocks.FUNGAL_MUSHROOM.get().defaultBlockState());
				f.flush();
				int large = 0;
				for (int u : new int[] { 0, 1 }) for (int v : new int[] { 0, 1 })
					if (FungalMushroomMaturation.large(h.getLevel().getBlockState(f.at(u, v)))) large++;
				h.assertTrue(large == 1, "Growing the fourth small mushroom must enqueue exactly one successful consolidation");
				h.succeed();
			}
		});
	}

	@GameTest(template = "test/torch_breaker_empty", timeoutTicks = 80)
	public static void incompleteClustersDoNotGrowOrConsumeDonors(GameTestHelper h) {
		Fixture f = new Fixture(h, Direction.UP);
		f.whenDark(() -> {
			try (Fixture ignored = f) {
				// Only three mushrooms in a row, (0,0) to (2,0), so no 2 by 2 square exists for
				// the root's tick to complete.
				for (int u = 0; u < 3; u++)
					f.put(f.at(u, 0), GodBlocks.FUNGAL_MUSHROOM.get().defaultBlockState());
				f.cycle();
				for (int u = 0; u < 3; u++) h.assertTrue(h.getLevel().getBlockState(f.at(u, 0))
					.is(GodBlocks.FUNGAL_MUSHROOM.get()), "Three mushrooms must remain unchanged");
				h.succeed();
			}
		});
	}

	@GameTest(template = "test/torch_breaker_empty", timeoutTicks = 80)
	public static void sporePodsKeepSpaceAcrossCornersAndEveryAttachment(GameTestHelper h) {
		Fixture f = new Fixture(h, Direction.UP);
		f.whenDark(() -> {
			try (Fixture ignored = f) {
				ServerLevel level = h.getLevel();
				h.assertTrue(FungalSporeLogic.canGrowAt(level, f.root), "An empty patch must allow a puffshroom");
				// Tries all 26 neighbours in the 3×3×3 cube and all six pod faces, with READY
				// false, one pod at a time.
				for (int x = -1; x <= 1; x++) for (int y = -1; y <= 1; y++)
					for (int z = -1; z <= 1; z++) {
						if (x == 0 && y == 0 && z == 0) continue;
						BlockPos neighbor = f.root.offset(x, y, z);
						BlockState old = level.getBlockState(neighbor);
						for (Direction face : Direction.values()) {
							f.put(neighbor, GodBlocks.FUNGAL_SPORE_POD.get().defaultBlockState()
								.setValue(FungalMushroomBlock.FACE, face).setValue(FungalSporePodBlock.READY, false));
							h.assertFalse(FungalSporeLogic.canGrowAt(level, f.root),
								"Adjacent and diagonal pods must reserve space even while recharging: " + face + " " + neighbor);
						}
						// Restoring the neighbour before the next one keeps a single pod near the
						// root for each check.
						f.put(neighbor, old);
					}
				for (Direction direction : Direction.values()) {
					// A pod two blocks away along each axis leaves one block between it and the
					// root.
					BlockPos neighbor = f.root.relative(direction, 2);
					BlockState old = level.getBlockState(neighbor);
					f.put(neighbor, GodBlocks.FUNGAL_SPORE_POD.get().defaultBlockState());
					h.assertTrue(FungalSporeLogic.canGrowAt(level, f.root),
						"One intervening block must be enough space");
					f.put(neighbor, old);
				}
				// The mushroom is placed last, after every pod has been cleared.
				f.put(f.root.east(), GodBlocks.FUNGAL_MUSHROOM.get().defaultBlockState());
				h.assertTrue(FungalSporeLogic.canGrowAt(level, f.root),
					"Ordinary mushrooms must not reserve puffshroom space");
				h.succeed();
			}
		});
	}

	/**
	 * Finds the first seed in 0 to 99 whose first nextInt(12) is 0, and returns a fresh source
	 * with that seed. The probed source has already used up that roll, so the caller's first
	 * nextInt(12) on the fresh source is the same 0. The tests treat that zero as the puffshroom
	 * roll.
	 */
	private static RandomSource podRandom() {
		for (int seed = 0; seed < 100; seed++) {
			if (RandomSource.create(seed).nextInt(12) == 0) return RandomSource.create(seed);
		}
		throw new IllegalStateException("No deterministic puffshroom roll found");
	}

	@GameTest(template = "test/torch_breaker_empty", timeoutTicks = 80)
	public static void crowdedPodRollsFallBackToOrdinaryMushrooms(GameTestHelper h) {
		Fixture f = new Fixture(h, Direction.UP);
		f.whenDark(() -> {
			try (Fixture ignored = f) {
				ServerLevel level = h.getLevel();
				// A pod directly east, next to the root, makes the root crowded under the spacing
				// rule tested above.
				BlockPos neighbor = f.root.east();
				f.put(neighbor, GodBlocks.FUNGAL_SPORE_POD.get().defaultBlockState());
				h.assertTrue(FungalSurfaceGrowth.tryGrowMushroom(level, f.root, podRandom()),
					"Crowding must not stop ordinary colony growth");
				h.assertTrue(level.getBlockState(f.root).is(GodBlocks.FUNGAL_MUSHROOM.get()),
					"A crowded pod roll must become a small mushroom instead");
				h.assertTrue(level.getBlockState(neighbor).is(GodBlocks.FUNGAL_SPORE_POD.get()),
					"Existing pods must not be removed");
				// Clears both blocks so the second attempt, with the same seed and roll, finds an
				// open patch.
				f.put(f.root, Blocks.AIR.defaultBlockState());
				f.put(neighbor, Blocks.AIR.defaultBlockState());
				h.assertTrue(FungalSurfaceGrowth.tryGrowMushroom(level, f.root, podRandom()),
					"Spaced puffshrooms must still grow naturally");
				h.assertTrue(level.getBlockState(f.root).is(GodBlocks.FUNGAL_SPORE_POD.get()),
					"A clear patch must keep the puffshroom roll");
				h.succeed();
			}
		});
	}

	/**
	 * Runs in its own batch, separate from the other tests in this class.
	 */
	@GameTest(template = "test/torch_breaker_empty", timeoutTicks = 80, batch = "fungal_biomass_delivery")
	public static void smallAndLargeMushroomTicksFeedTheNearestCore(GameTestHelper h) {
		Fixture f = new Fixture(h, Direction.UP);
		f.whenDark(() -> {
			try (Fixture ignored = f) {
				ServerLevel level = h.getLevel();
				// In grid offsets, the near core is (3,1) from the small mushroom and (2,1) from
				// the giant, while the far core is (4,2) and (5,2) away. The near core is
				// therefore closer to both producers.
				BlockPos nearPos = f.at(3, 1);
				BlockPos farPos = f.at(-4, 2);
				BlockState coreState = GodBlocks.FUNGAL_COLONY_CORE.get().defaultBlockState();
				f.put(nearPos, coreState);
				f.put(farPos, coreState);
				FungalBiomassBlockEntity near = (FungalBiomassBlockEntity) level.getBlockEntity(nearPos);
				FungalBiomassBlockEntity far = (FungalBiomassBlockEntity) level.getBlockEntity(farPos);
				near.onLoad();
				far.onLoad();
				near.setBiomass(1);
				far.setBiomass(1);
				// totalBiomass counts both pools, so a delivery to either one registers.
				int before = totalBiomass(near);
				int farBefore = totalBiomass(far);

				BlockState small = GodBlocks.FUNGAL_MUSHROOM.get().defaultBlockState();
				f.put(f.root, small);
				// Call the scheduled tick directly to trigger production.
				small.tick(level, f.root, level.random);
				int afterSmall = totalBiomass(near);
				h.assertTrue(afterSmall > before,
					"A small mushroom tick must deliver to the nearest core across a gap");

				BlockPos giantPos = f.at(1, 0);
				BlockState giant = GodBlocks.FUNGAL_GIANT_MUSHROOM.get().defaultBlockState();
				f.put(giantPos, giant);
				giant.tick(level, giantPos, level.random);
				int afterGiant = totalBiomass(near);
				h.assertTrue(afterGiant > afterSmall, "A due giant mushroom tick must deliver biomass");
				// A second tick at once on the same giant, with no flush in between, must leave
				// the near core unchanged.
				giant.tick(level, giantPos, level.random);
				h.assertTrue(totalBiomass(near) == afterGiant,
					"The same giant mushroom cannot pay twice before its next cycle");
				h.assertTrue(totalBiomass(far) == farBefore,
					"A farther core must not receive either payout");
				h.succeed();
			}
		});
	}

	/**
	 * Adds ordinary and military biomass, so tests need not know which pool a payout lands in.
	 */
	private static int totalBiomass(FungalBiomassBlockEntity core) {
		return core.getBiomass() + core.getMilitaryBiomass();
	}

	@GameTest(template = "test/torch_breaker_empty", timeoutTicks = 80)
	public static void blockedEldersWaitWithoutDestroyingTerrainOrDonors(GameTestHelper h) {
		Fixture f = new Fixture(h, Direction.UP);
		f.whenDark(() -> {
			try (Fixture ignored = f) {
				f.cluster(true);
				// With face UP the canopy grows straight up, so a chest at ELDER_CANOPY_HEIGHT
				// above the root sits in the elder's path.
				BlockPos obstruction = f.root.above(FungalMushroomMaturation.ELDER_CANOPY_HEIGHT);
				f.put(obstruction, Blocks.CHEST.defaultBlockState());
				f.cycle();
				h.assertTrue(h.getLevel().getBlockState(obstruction).is(Blocks.CHEST),
					"Elder growth must not overwrite a chest");
				for (int u : new int[] { 0, 3 }) for (int v : new int[] { 0, 3 }) {
					h.assertTrue(FungalMushroomMaturation.large(h.getLevel().getBlockState(f.at(u, v))),
						"Blocked growth must retain all four donors");
				}
				// Clearing the chest and cycling again checks that the blocked attempt did not
				// consume the donors' chance to merge later.
				f.put(obstruction, Blocks.AIR.defaultBlockState());
				f.cycle();
				h.assertTrue(h.getLevel().getBlockState(f.root)
					.is(GodBlocks.FUNGAL_ELDER_MUSHROOM.get()), "A later scheduled cycle must retry once the obstruction is removed");
				h.succeed();
			}
		});
	}
}
