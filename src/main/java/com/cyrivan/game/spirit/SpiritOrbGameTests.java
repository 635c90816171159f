/*
 * Game tests that drive spirit orb collection through real dream visits with fake players. Each
 * per-faith test calls collect, which rebuilds a cleared area around an altar point, saves
 * cultivation at 29 points, then moves only the tracked soul position toward visible orbs every
 * PULSE_TICKS ticks until the player reaches level 1 or time runs out. The territory test stacks
 * consecrated ground of every faith far below one spot and checks that passive tracking shows
 * wisps of each faith without earning points. Cleanup of visits, ground, saved gods, players and
 * blocks sits in finally blocks.
 */
package com.cyrivan.game.spirit;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.world.block.entity.church.ChurchAltarBlockEntity;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("cyrivan_spirit_orb_test")
@PrefixGameTestTemplate(false)
public final class SpiritOrbGameTests {
	private SpiritOrbGameTests() {
	}

	/**
	 * Each faith runs in its own batch; the 290-tick timeout leaves room past collect's 265-tick
	 * cutoff.
	 */
	@GameTest(template = "empty", timeoutTicks = 290, batch = "water_orbs")
	public static void lookingWithinDoesNotCollectOrGateWaterLevels(GameTestHelper helper) {
		collect(helper, GodType.WATER);
	}

	@GameTest(template = "empty", timeoutTicks = 290, batch = "flora_orbs")
	public static void collectingTheLastFloraOrbStartsTheRevealAutomatically(GameTestHelper helper) {
		collect(helper, GodType.PLANT);
	}

	@GameTest(template = "empty", timeoutTicks = 290, batch = "fire_orbs")
	public static void fireLevelsFromWisps(GameTestHelper helper) {
		collect(helper, GodType.FIRE);
	}

	@GameTest(template = "empty", timeoutTicks = 290, batch = "wind_orbs")
	public static void windLevelsFromWisps(GameTestHelper helper) {
		collect(helper, GodType.WIND);
	}

	@GameTest(template = "empty", timeoutTicks = 290, batch = "light_orbs")
	public static void lightLevelsFromWisps(GameTestHelper helper) {
		collect(helper, GodType.LIFE);
	}

	@GameTest(template = "empty", timeoutTicks = 290, batch = "death_orbs")
	public static void deathLevelsFromWisps(GameTestHelper helper) {
		collect(helper, GodType.UNDEATH);
	}

	@GameTest(template = "empty", timeoutTicks = 290, batch = "end_orbs")
	public static void endLevelsFromWisps(GameTestHelper helper) {
		collect(helper, GodType.END);
	}

	@GameTest(template = "empty", timeoutTicks = 290, batch = "fungal_orbs")
	public static void fungalLevelsFromWisps(GameTestHelper helper) {
		collect(helper, GodType.FUNGAL);
	}

	@GameTest(template = "empty", timeoutTicks = 180, batch = "territory_wisps")
	public static void overlappingTerritoriesShowAllFaithsEvenHighAboveTheAltars(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		CyriVanWorldData data = CyriVanWorldData.get(level);
		// The player stands 8 blocks up while every territory sits 30 blocks below the altar
		// point.
		BlockPos altar = helper.absolutePos(new BlockPos(5, 8, 5));
		// Reports every permission level as granted to the fake player.
		FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "territory-wisps")) {
			@Override
			public boolean hasPermissions(int level) {
				return true;
			}
		};
		player.setGameMode(GameType.CREATIVE);
		player.moveTo(altar.getBottomCenter());
		CyriVanSavedData.get(level).setFollower(player.getUUID(), GodType.WATER);
		ArrayList<UUID> territories = new ArrayList<>();
		for (GodType faith : GodType.values()) {
			territories.add(data.addConsecratedGround(
					faith, level.dimension(), altar.below(30)).id());
		}

		helper.assertTrue(SpiritDreamInvitations.enterForTesting(player), "The test visit must start");
		// Fourteen trackSoul calls at ticks 10 to 140, spaced like PULSE_TICKS, with the soul held
		// at the body and looking false.
		for (int tick = 10; tick <= 140; tick += 10) {
			helper.runAfterDelay(tick, () ->
					SpiritCultivation.trackSoul(player, player.position(), "", false));
		}
		helper.runAfterDelay(145, () -> {
			try {
				for (GodType faith : GodType.values()) {
					helper.assertFalse(SpiritOrbCultivation.visible(player, faith).isEmpty(),
							"Territory must supply " + faith + " wisps");
				}
				helper.assertTrue(SpiritCultivation.state(player).points() == 0,
						"Seeing wisps must not earn progress or change faith");
				helper.succeed();
			} finally {
				SpiritDreamInvitations.end(player, false);
				territories.forEach(data::removeConsecratedGround);
				CyriVanSavedData.get(level).clearGod(player.getUUID());
				player.discard();
			}
		});
	}

	private static void collect(GameTestHelper helper, GodType faith) {
		ServerLevel level = helper.getLevel();
		CyriVanWorldData data = CyriVanWorldData.get(level);
		// The cleared box spans 10 blocks each way horizontally and 3 vertically, 21 by 7 by 21
		// blocks, with every original state saved first.
		BlockPos altar = helper.absolutePos(new BlockPos(5, 6, 5));
		Vec3 start = altar.getBottomCenter();
		LinkedHashMap<BlockPos, BlockState> original = new LinkedHashMap<>();
		if (faith == GodType.WATER) {
			helper.setBiome(Biomes.OCEAN);
		}
		// Layers below the altar get leaves for PLANT, water for WATER (also given an ocean biome)
		// and air otherwise; flag 2 sends changes to clients.
		BlockState ground = (faith == GodType.PLANT ? Blocks.OAK_LEAVES
				: faith == GodType.WATER ? Blocks.WATER : Blocks.AIR).defaultBlockState();

		for (BlockPos pos : BlockPos.betweenClosed(altar.offset(-10, -3, -10), altar.offset(10, 3, 10))) {
			original.put(pos.immutable(), level.getBlockState(pos));
			level.setBlock(pos, pos.getY() < altar.getY() ? ground
					: Blocks.AIR.defaultBlockState(), 2);
		}
		FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "cultivation-orbs")) {
			@Override
			public boolean hasPermissions(int level) {
				return true;
			}
		};
		player.setGameMode(GameType.CREATIVE);
		player.moveTo(start);
		CyriVanSavedData.get(level).setFollower(player.getUUID(), faith);
		BlockPos altarPos = altar.below(2);
		// PLANT and WATER get no consecrated ground; other faiths get a node 2 blocks below with
		// an altar claimed by the player.
		CyriVanWorldData.ConsecratedGroundNode node = faith == GodType.PLANT || faith == GodType.WATER
				? null : data.addConsecratedGround(faith, level.dimension(), altarPos);
		if (node != null) {
			level.setBlock(altarPos, GodBlocks.CHURCH_ALTAR.get().defaultBlockState(), Block.UPDATE_CLIENTS);
			ChurchAltarBlockEntity altarEntity = (ChurchAltarBlockEntity) level.getBlockEntity(altarPos);
			altarEntity.claim(faith, player.getUUID());
			altarEntity.setNodeId(node.id());
		}
		CompoundTag cultivation = new CompoundTag();
		cultivation.putString("faith", faith.id());
		// Progress starts at 29 and must stay there until tick 110, then the player must reach
		// level 1.
		cultivation.putInt("points", 29);
		SpiritCultivation.saveData(player, cultivation);
		helper.assertTrue(SpiritDreamInvitations.enterForTesting(player), "Fixture must be in a real visit");

		// thenWaitUntil reruns this every tick until run completes without throwing, so these
		// fields carry state between ticks and the last assertion keeps it waiting.
		helper.startSequence().thenWaitUntil(new Runnable() {
			int ticks;
			Vec3 camera = start;
			boolean revealed;
			boolean done;

			@Override
			public void run() {
				long time = level.getGameTime();
				try {
					if (++ticks % SpiritOrbField.PULSE_TICKS == 0) {
						// Looking is true from tick 50 through 109.
						boolean looking = ticks >= 50 && ticks < 110;
						// Until the reveal starts, each pulse moves the camera up to 1.5 blocks
						// toward the first visible orb, lowered by SOUL_HEIGHT; an orb 4 blocks
						// off is reached in steps of 1.5, 1.5 and 1.0 over three pulses.
						if (ticks >= 50 && !revealed) {
							SpiritOrbField.Orb orb = SpiritOrbCultivation.visible(player, faith)
									.stream().findFirst().orElse(null);
							if (orb != null) {
								Vec3 destination = orb.position(time).subtract(0.0D, SpiritOrbField.SOUL_HEIGHT, 0.0D);
								Vec3 toward = destination.subtract(camera);
								camera = camera.add(toward.length() <= 1.5D ? toward
										: toward.normalize().scale(1.5D));
							}
						}
						SpiritCultivation.trackSoul(player, camera, "", looking);
						SpiritCultivationPolicy.State progress = SpiritCultivation.state(player);
						// Points must stay at 29 through tick 109, even while the camera moves
						// from tick 50.
						if (ticks < 110 && progress.points() != 29) {
							throw new IllegalStateException("Inspecting or standing still must not award progress");
						}
						// revealed latches, and once set the camera stops moving.
						if (SoulSpaceCultivation.playing(player) == 1) {
							revealed = true;
						}
					}
					// Soul-space cultivation advances every tick, not only on pulses.
					SoulSpaceCultivation.tick(player, time);
					SpiritCultivationPolicy.State progress = SpiritCultivation.state(player);
					if (progress.level() >= 1) {
						helper.assertTrue(faith != GodType.PLANT || revealed,
								"Flora must see the existing reveal before earning the level");
						helper.assertTrue(player.position().equals(start), "Only the soul should move");
						done = true;
					}
					else if (ticks >= 265) {
						done = true;
					}
				} finally {
					// Cleanup resets the biome to plains for the water case and puts back every
					// saved block.
					if (done) {
						SpiritDreamInvitations.end(player, false);
						if (node != null) {
							data.removeConsecratedGround(node.id());
						}
						CyriVanSavedData.get(level).clearGod(player.getUUID());
						player.getTextFilter().leave();
						player.discard();
						original.forEach((pos, state) -> level.setBlock(pos, state, Block.UPDATE_CLIENTS));
						if (faith == GodType.WATER) {
							helper.setBiome(Biomes.PLAINS);
						}
					}
				}
				helper.assertTrue(done && SpiritCultivation.state(player).level() >= 1,
						"Drifting into the light should grant a level without using a cultivation key: ticks="
								+ ticks);
			}
		}).thenSucceed();
	}
}
