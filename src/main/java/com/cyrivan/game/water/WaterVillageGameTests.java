/*
 * Runs real villagers in a glass-walled water tank on a stone floor, beside a church altar bound
 * to a consecrated node of a chosen faith, and checks WaterTerritoryVillagers' effects after fixed
 * delays. Fixture remembers every block it replaces, every node it creates and the original day
 * time. Its at() runs the final assertions, marks success and always restores the world
 * afterwards. Scenarios cover swimming choice, depth, breathing, foreign faiths, floor and step
 * routes, walls, custom navigators, faith change, the territory border, reloading, jobs,
 * restocking and beds.
 */
package com.cyrivan.game.water;

import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.world.block.entity.church.ChurchAltarBlockEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.behavior.Swim;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.pathfinder.PathType;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Real villager brain behaviour against consecrated water: blessing, native seabed walking,
 * selective breathing, and faith-transition restoration.
 */
@GameTestHolder("cyrivan_water_village_test")
@PrefixGameTestTemplate(false)
public final class WaterVillageGameTests {
	private WaterVillageGameTests() {}

	/** Villager whose own server AI step does nothing, so only direct navigation requests move it. */
	private static final class DirectedVillager extends Villager {
		DirectedVillager(ServerLevel level) {
			super(EntityType.VILLAGER, level);
		}

		/**
		 * With this step empty the brain never ticks, so walk() must drive these villagers through
		 * the navigator.
		 */
		@Override protected void customServerAiStep() {}
	}

	/** Builds a glass-walled water tank and restores replaced blocks, entities, nodes and day time after each test. */
	private static final class Fixture implements AutoCloseable {
		final GameTestHelper h;
		final ServerLevel level;
		final CyriVanWorldData data;
		final BlockPos center;
		final long dayTime;
		/**
		 * Insertion-ordered map of each position's block as it was before the first put().
		 */
		final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
		final List<Villager> villagers = new ArrayList<>();
		/**
		 * Collects every node ever created, including ones replaced by faith(), so close() removes
		 * them all.
		 */
		final List<UUID> nodes = new ArrayList<>();
		CyriVanWorldData.ConsecratedGroundNode node;

		Fixture(GameTestHelper h, GodType faith) {
			this.h = h;
			level = h.getLevel();
			data = CyriVanWorldData.get(level);
			dayTime = level.getDayTime();
			// Tank origin: relative (8, 3, 8), lying on the first water layer just above the stone
			// floor.
			center = h.absolutePos(new BlockPos(8, 3, 8));
			// Spans x -6..8, z -5..5, y -1..6 around center: a stone floor at y -1, glass walls
			// and ceiling, and water inside x -5..7, z -4..4, y 0..5.
			for (int x = -6; x <= 8; x++) for (int z = -5; z <= 5; z++) for (int y = -1; y <= 6; y++) {
				put(center.offset(x, y, z), y == -1 ? Blocks.STONE.defaultBlockState()
						: x == -6 || x == 8 || z == -5 || z == 5 || y == 6 ? Blocks.GLASS.defaultBlockState()
						: Blocks.WATER.defaultBlockState());
			}
			faith(faith);
		}

		void faith(GodType faith) {
			// Removes the current node before replacing it; its id stays in nodes, and close()
			// removes it again.
			if (node != null) data.removeConsecratedGround(node.id());
			// The altar sits on the tank floor at x -4, z -3 relative to center.
			BlockPos pos = center.offset(-4, 0, -3);
			put(pos, GodBlocks.CHURCH_ALTAR.get().defaultBlockState());
			node = data.addConsecratedGround(faith, level.dimension(), pos);
			node.setRadius(16);
			nodes.add(node.id());
			// The cast relies on the altar block creating a ChurchAltarBlockEntity at pos.
			ChurchAltarBlockEntity altar = (ChurchAltarBlockEntity) level.getBlockEntity(pos);
			altar.claim(faith, UUID.randomUUID());
			altar.setNodeId(node.id());
		}

		void put(BlockPos pos, BlockState state) {
			// putIfAbsent keeps the first original state, so a later put over fixture water still
			// restores the pre-test block.
			blocks.putIfAbsent(pos.immutable(), level.getBlockState(pos));
			// Uses only the client-update flag, sending no neighbour updates.
			level.setBlock(pos, state, Block.UPDATE_CLIENTS);
		}

		Villager villager(boolean noAi) {
			return addVillager(EntityType.VILLAGER.create(level), noAi);
		}

		Villager directedVillager() {
			return addVillager(new DirectedVillager(level), false);
		}

		private Villager addVillager(Villager villager, boolean noAi) {
			// Spawns on the tank floor three blocks west of center, one block east of the altar's
			// x.
			villager.moveTo(center.west(3).getBottomCenter());
			villager.setOnGround(true);
			// noAi villagers stay in place for tests that check breathing and navigator settings.
			villager.setNoAi(noAi);
			level.addFreshEntity(villager);
			villagers.add(villager);
			return villager;
		}

		/** Directed villagers are sent by their navigator, others through the brain's walk target. */
		void walk(Villager villager, BlockPos goal) {
			// DirectedVillager never runs its brain, so a WALK_TARGET memory would be ignored.
			if (villager instanceof DirectedVillager) {
				villager.getNavigation().moveTo(goal.getX() + 0.5, goal.getY(), goal.getZ() + 0.5, 0.5D);
			} else {
				// WalkTarget at speed 0.5 with a close-enough distance of 0.
				villager.getBrain().setMemory(MemoryModuleType.WALK_TARGET,
						new WalkTarget(goal, 0.5F, 0));
			}
		}

		void at(int ticks, Runnable check) {
			h.runAfterDelay(ticks, () -> {
				// close() runs in finally, so blocks, nodes and time are restored even when an
				// assertion throws.
				try { check.run(); h.succeed(); } finally { close(); }
			});
		}

		@Override public void close() {
			// Restores blocks in the order they were first replaced.
			villagers.forEach(Entity::discard);
			nodes.forEach(data::removeConsecratedGround);
			blocks.forEach((p, s) -> level.setBlock(p, s, Block.UPDATE_CLIENTS));
			level.setDayTime(dayTime);
		}
	}

	@GameTest(template = "test/torch_breaker_empty", batch = "water_village_basics", timeoutTicks = 80)
	public static void blessedVillagersStopChoosingToFloat(GameTestHelper h) {
		Fixture f = new Fixture(h, GodType.WATER);
		Villager villager = f.villager(false);
		f.at(30, () -> {
			// Confirms the setup itself before judging the swim and navigator checks.
			h.assertTrue(villager.isInWater() && WaterTerritoryVillagers.blessed(villager), "Fixture must be in blessed water");
			h.assertTrue(!Swim.shouldSwim(villager), "Native swim behaviour must not keep jumping to the surface");
			h.assertTrue(!villager.getNavigation().canFloat() && villager.getPathfindingMalus(PathType.WATER) == 0.0F,
					"Navigator must use seabed rather than surface routes");
		});
	}

	@GameTest(template = "test/torch_breaker_empty", batch = "water_village_basics", timeoutTicks = 260)
	public static void walkingVillagersStayNearTheSeabed(GameTestHelper h) {
		Fixture f = new Fixture(h, GodType.WATER);
		Villager villager = f.villager(false);
		f.at(200, () -> {
			// center's y is the lowest water layer, so this keeps the villager within half a block
			// of the floor.
			h.assertTrue(villager.getY() < f.center.getY() + 0.5, "Villager must not drift to the top: " + villager.position());
			h.assertTrue(villager.isAlive() && villager.getHealth() == villager.getMaxHealth(), "Seabed residents must remain healthy");
		});
	}

	@GameTest(template = "test/torch_breaker_empty", batch = "water_village_basics", timeoutTicks = 430)
	public static void submergedResidentsDoNotDrown(GameTestHelper h) {
		Fixture f = new Fixture(h, GodType.WATER);
		Villager villager = f.villager(true);
		// Starts with nearly no air; reaching over 200 by tick 370 is possible only through
		// repeated refills.
		villager.setAirSupply(1);
		f.at(370, () -> h.assertTrue(villager.getHealth() == villager.getMaxHealth()
				&& villager.getAirSupply() > 200, "Water ground must refill air without a potion effect"));
	}

	@GameTest(template = "test/torch_breaker_empty", batch = "water_village_basics", timeoutTicks = 100)
	public static void otherFaithsKeepOrdinarySwimmingAndDrowning(GameTestHelper h) {
		// A LIFE node gives no Water blessing, so vanilla swimming and drowning must remain.
		Fixture f = new Fixture(h, GodType.LIFE);
		Villager villager = f.villager(true);
		villager.setAirSupply(1);
		f.at(45, () -> {
			h.assertTrue(villager.getNavigation().canFloat() && !WaterTerritoryVillagers.blessed(villager),
					"Do not alter foreign territory navigation");
			h.assertTrue(Swim.shouldSwim(villager), "Ordinary villagers must still try to swim");
			// Lost health after 45 ticks at 1 air shows that drowning still happens.
			h.assertTrue(villager.getHealth() < villager.getMaxHealth(), "Do not grant global drowning immunity");
		});
	}

	@GameTest(template = "test/torch_breaker_empty", batch = "water_village_paths", timeoutTicks = 230)
	public static void nativeNavigationCanWalkAcrossTheUnderwaterFloor(GameTestHelper h) {
		Fixture f = new Fixture(h, GodType.WATER);
		Villager villager = f.directedVillager();
		BlockPos goal = f.center.east(5);
		// Single-element array so the scheduled lambdas can set the flag.
		boolean[] reached = {false};
		h.runAfterDelay(10, () -> {
			// The path is checked before walking; on failure the fixture is closed by hand because
			// at() is never scheduled.
			var path = villager.getNavigation().createPath(goal, 0);
			if (path == null || !path.canReach()) {
				f.close();
				h.fail("Native ground navigator must find the underwater floor route: " + path);
				return;
			}
			f.walk(villager, goal);
		});
		// Polls every 3 ticks from 15 to 157; a squared distance under 3 (about 1.73 blocks)
		// latches reached.
		for (int tick = 15; tick < 160; tick += 3) h.runAfterDelay(tick, () -> {
			if (villager.distanceToSqr(goal.getBottomCenter()) < 3.0D) reached[0] = true;
		});
		f.at(160, () -> h.assertTrue(reached[0], "Villager must actually reach the goal before resuming its routine: " + villager.position()));
	}

	@GameTest(template = "test/torch_breaker_empty", batch = "water_village_paths", timeoutTicks = 260)
	public static void nativeNavigationCanClimbASeabedStep(GameTestHelper h) {
		Fixture f = new Fixture(h, GodType.WATER);
		// Stone fills the y 0 layer for x 1..7, raising the east half of the floor one block; the
		// goal stands on top of it.
		for (int x = 1; x <= 7; x++) for (int z = -4; z <= 4; z++) {
			f.put(f.center.offset(x, 0, z), Blocks.STONE.defaultBlockState());
		}
		Villager villager = f.directedVillager();
		BlockPos goal = f.center.offset(5, 1, 0);
		boolean[] reached = {false};
		h.runAfterDelay(10, () -> f.walk(villager, goal));
		for (int tick = 15; tick < 200; tick += 3) h.runAfterDelay(tick, () -> {
			// A y at least 0.9 above center means the villager is standing on the raised step, not
			// below it.
			if (villager.distanceToSqr(goal.getBottomCenter()) < 3.0D && villager.getY() >= f.center.getY() + 0.9D) {
				reached[0] = true;
			}
		});
		f.at(200, () -> {
			h.assertTrue(reached[0], "Villager must climb the step and reach the raised goal: " + villager.position());
			h.assertTrue(villager.getY() < f.center.getY() + 2, "Step jump must not become surface floating");
		});
	}

	@GameTest(template = "test/torch_breaker_empty", batch = "water_village_restore", timeoutTicks = 100)
	public static void customSwimmingNavigatorsAreNotReplacedOrForcedToWalk(GameTestHelper h) {
		Fixture f = new Fixture(h, GodType.WATER);
		Villager villager = f.villager(true);
		// Records the custom navigator's float flag for comparison after several reviews.
		boolean[] floated = new boolean[1];
		h.runAfterDelay(20, () -> {
			try {
				var custom = new WaterBoundPathNavigation(villager, f.level);
				custom.setCanFloat(true);
				floated[0] = custom.canFloat();
				// Replaces the private navigation field in Mob with a water-bound navigator;
				// failure closes the fixture and rethrows.
				var field = Mob.class.getDeclaredField("navigation");
				field.setAccessible(true);
				field.set(villager, custom);
			} catch (ReflectiveOperationException error) {
				f.close();
				throw new IllegalStateException(error);
			}
		});
		f.at(50, () -> {
			h.assertTrue(villager.getNavigation() instanceof WaterBoundPathNavigation,
					"Do not replace another mod's custom swimming navigator");
			// A non-ground navigator skips the overrides, so its float flag is unchanged and
			// walksSeabed stays false while blessed still holds.
			h.assertTrue(villager.getNavigation().canFloat() == floated[0]
					&& !WaterTerritoryVillagers.walksSeabed(villager), "Keep custom swimming physics");
			h.assertTrue(WaterTerritoryVillagers.blessed(villager), "Water breathing is still available to the resident");
		});
	}

	@GameTest(template = "test/torch_breaker_empty", batch = "water_village_paths", timeoutTicks = 150)
	public static void solidWallsAreStillObstacles(GameTestHelper h) {
		Fixture f = new Fixture(h, GodType.WATER);
		// A stone wall at x 0 fills every water row and level, cutting the tank between the spawn
		// at x -3 and the goal at x 5.
		for (int z = -4; z <= 4; z++) for (int y = 0; y <= 5; y++) {
			f.put(f.center.offset(0, y, z), Blocks.STONE.defaultBlockState());
		}
		Villager villager = f.directedVillager();
		BlockPos goal = f.center.east(5);
		h.runAfterDelay(10, () -> f.walk(villager, goal));
		f.at(100, () -> {
			h.assertTrue(villager.getX() < f.center.getX(), "Seabed walking must not phase through walls");
			// Fails if the villager ended up overlapping a wall block.
			h.assertTrue(f.level.noCollision(villager, villager.getBoundingBox()), "No suffocating wall insertion");
		});
	}

	@GameTest(template = "test/torch_breaker_empty", batch = "water_village_restore", timeoutTicks = 100)
	public static void territoryLossRestoresPreviousNavigationSettings(GameTestHelper h) {
		Fixture f = new Fixture(h, GodType.WATER);
		Villager villager = f.villager(true);
		// Read before any tick, so this is the malus the first review will capture.
		float malus = villager.getPathfindingMalus(PathType.WATER);
		h.runAfterDelay(20, () -> {
			h.assertTrue(!villager.getNavigation().canFloat(), "First apply blessing");
			// Swaps the node to WIND at the same altar; the next review, at most 10 ticks later,
			// ends the blessing.
			f.faith(GodType.WIND);
		});
		f.at(50, () -> {
			h.assertTrue(!WaterTerritoryVillagers.blessed(villager) && villager.getNavigation().canFloat(),
					"Losing Water ground must restore floating");
			h.assertTrue(villager.getPathfindingMalus(PathType.WATER) == malus,
					"Restore the old water cost, not a guessed default");
		});
	}

	@GameTest(template = "test/torch_breaker_empty", batch = "water_village_restore", timeoutTicks = 100)
	public static void reloadedResidentsReacquireTheBenefitWithoutPersistentMovementFlags(GameTestHelper h) {
		Fixture f = new Fixture(h, GodType.WATER);
		Villager villager = f.villager(true);
		h.runAfterDelay(20, () -> {
			// Saving, discarding and loading produces a new villager object, which gets a fresh
			// state entry.
			CompoundTag saved = new CompoundTag();
			villager.saveWithoutId(saved);
			villager.discard();
			Villager loaded = EntityType.VILLAGER.create(f.level);
			loaded.load(saved);
			f.villagers.add(loaded);
			f.level.addFreshEntity(loaded);
		});
		f.at(50, () -> {
			// The reloaded villager was appended last.
			Villager loaded = f.villagers.getLast();
			h.assertTrue(WaterTerritoryVillagers.blessed(loaded) && !loaded.getNavigation().canFloat(),
					"Reload must rebuild transient mode");
			h.assertTrue(loaded.getAirSupply() > 200, "Reloaded submerged resident must keep breathing");
		});
	}

	@GameTest(template = "test/torch_breaker_empty", batch = "water_village_jobs", timeoutTicks = 430)
	public static void underwaterResidentsCanAcquireAJob(GameTestHelper h) {
		Fixture f = new Fixture(h, GodType.WATER);
		// Time 6000 is midday, so the villager runs its daytime activities.
		f.level.setDayTime(6000);
		// A composter is the vanilla farmer workstation.
		f.put(f.center.east(4), Blocks.COMPOSTER.defaultBlockState());
		Villager villager = f.villager(false);
		f.at(350, () -> {
			h.assertTrue(villager.getVillagerData().getProfession() == VillagerProfession.FARMER,
					"Underwater villager must claim the composter: " + villager.getVillagerData());
			h.assertTrue(villager.getBrain().hasMemoryValue(MemoryModuleType.JOB_SITE),
					"Native job memory must be retained");
		});
	}

	@GameTest(template = "test/torch_breaker_empty", batch = "water_village_restock", timeoutTicks = 1150)
	public static void underwaterWorkersRestockExhaustedTrades(GameTestHelper h) {
		Fixture f = new Fixture(h, GodType.WATER);
		f.level.setDayTime(6000);
		BlockPos job = f.center.east(4);
		f.put(job, Blocks.COMPOSTER.defaultBlockState());
		Villager villager = f.villager(false);
		MerchantOffer[] offer = new MerchantOffer[1];
		// Polls until the villager is a farmer holding a job site, then exhausts its first offer
		// once.
		for (int tick = 5; tick < 1000; tick += 3) h.runAfterDelay(tick, () -> {
			if (offer[0] == null && villager.getVillagerData().getProfession() == VillagerProfession.FARMER
					&& villager.getBrain().hasMemoryValue(MemoryModuleType.JOB_SITE)) {
				offer[0] = villager.getOffers().getFirst();
				for (int i = 0; i < offer[0].getMaxUses(); i++) offer[0].increaseUses();
			}
		});
		f.at(1050, () -> {
			h.assertTrue(villager.getBrain().hasMemoryValue(MemoryModuleType.LAST_WORKED_AT_POI),
					"Villager must actually work at the underwater composter");
			// Zero uses shows a restock ran after the offer was exhausted.
			h.assertTrue(offer[0] != null && offer[0].getUses() == 0,
					"Native work behaviour must restock exhausted trades after claiming the workstation");
			h.assertTrue(villager.getVillagerData().getProfession() == VillagerProfession.FARMER,
					"Do not lose the profession");
		});
	}

	@GameTest(template = "test/torch_breaker_empty", batch = "water_village_restore", timeoutTicks = 100)
	public static void leavingTheBorderRestoresCustomPathPreferences(GameTestHelper h) {
		Fixture f = new Fixture(h, GodType.WATER);
		// Shrinks the node so that moving the villager can take it out of range.
		f.node.setRadius(5);
		Villager villager = f.villager(true);
		// Custom values set before the first tick, so they are what the state records.
		villager.setPathfindingMalus(PathType.WATER, 3.25F);
		villager.getNavigation().setCanFloat(false);
		h.runAfterDelay(20, () -> {
			h.assertTrue(villager.getPathfindingMalus(PathType.WATER) == 0.0F, "Apply the temporary water preference");
			// The new spot is 4 blocks from the altar on x and 7 on z, beyond radius 5 by any
			// distance measure.
			villager.moveTo(f.center.south(4).getBottomCenter());
		});
		f.at(50, () -> {
			h.assertTrue(!WaterTerritoryVillagers.blessed(villager), "The border must limit the blessing");
			h.assertTrue(villager.getPathfindingMalus(PathType.WATER) == 3.25F,
					"Restore custom water costs rather than replacing them");
			// restore() writes back the recorded false float flag because floating is still off.
			h.assertTrue(!villager.getNavigation().canFloat(), "Preserve an originally disabled float preference");
		});
	}

	@GameTest(template = "test/torch_breaker_empty", batch = "water_village_beds", timeoutTicks = 380)
	public static void underwaterResidentsCanReachAndUseTheirBed(GameTestHelper h) {
		Fixture f = new Fixture(h, GodType.WATER);
		f.level.setDayTime(16000); // Night.
		BlockPos foot = f.center.east(4);
		BlockPos head = foot.east();
		// Foot at east(4) and head at east(5), facing east.
		BlockState bed = Blocks.RED_BED.defaultBlockState().setValue(BedBlock.FACING, Direction.EAST);
		f.put(foot, bed.setValue(BedBlock.PART, BedPart.FOOT));
		f.put(head, bed.setValue(BedBlock.PART, BedPart.HEAD));
		Villager villager = f.villager(false);
		villager.getBrain().setMemory(MemoryModuleType.HOME, GlobalPos.of(f.level.dimension(), head));
		// Applies the night schedule at once instead of waiting for the brain's next schedule
		// update.
		villager.getBrain().updateActivityFromSchedule(f.level.getDayTime(), f.level.getGameTime());
		f.at(280, () -> h.assertTrue(villager.isSleeping(),
				"Underwater resident must reach and sleep in the native bed: " + villager.position()));
	}
}
