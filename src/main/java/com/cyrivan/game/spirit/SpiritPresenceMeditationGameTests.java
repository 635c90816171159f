/*
 * Game tests that drive meditation pulses through SpiritCultivation.meditate for a fake creative
 * player inside an active spirit visit, then check the cultivation points, the encounter's ready
 * flag and whether SpiritCalling.accept records a PLANT alignment. Each test builds a Fixture that
 * clears a cube of air around the template point (5,5,5), can fill part of it with oak leaves as
 * the energy source, and seeds cultivation data at 29 points with PLANT faith. Most tests pulse
 * once, pulse again 20 ticks later and then assert. The Fixture is closed in a finally block or
 * try-with-resources, so blocks and player state are restored even when an assertion throws.
 */
package com.cyrivan.game.spirit;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.player.GodPlayerStateLogic;
import com.cyrivan.network.SpiritCultivationStatePacket;
import com.cyrivan.network.SpiritMeditationPacket;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("cyrivan_meditation_test")
@PrefixGameTestTemplate(false)
public final class SpiritPresenceMeditationGameTests {
	private SpiritPresenceMeditationGameTests() {
	}

	private static final class Fixture implements AutoCloseable {
		final GameTestHelper h;
		final FakePlayer player;
		/**
		 * Original block states keyed by absolute position, so close can put back every block the
		 * fixture overwrote; vegetation also walks these keys, so it only touches the cleared
		 * cube.
		 */
		final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
		final BlockPos center;

		Fixture(GameTestHelper h, boolean energy) {
			this.h = h;
			h.setBiome(Biomes.PLAINS);
			// Absolute centre of the cube; offsets -4..4 on each axis give 9×9×9 = 729 cleared
			// positions.
			center = h.absolutePos(new BlockPos(5, 5, 5));
			for (BlockPos pos : BlockPos.betweenClosed(center.offset(-4, -4, -4), center.offset(4, 4, 4))) {
				// betweenClosed reuses one mutable position, so immutable() is needed before it
				// becomes a map key; otherwise every key would alias the same object.
				blocks.put(pos.immutable(), h.getLevel().getBlockState(pos));
				// Flag 2 sends the change to clients without neighbour block updates, so cleared
				// blocks do not trigger updates in the surrounding template.
				h.getLevel().setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
			}
			player = new FakePlayer(h.getLevel(), new GameProfile(UUID.randomUUID(), "presence-meditator")) {
				@Override
				public boolean hasPermissions(int required) {
					return true;
				}
			};
			player.setGameMode(GameType.CREATIVE);
			player.moveTo(center.getBottomCenter());
			// Leaves are placed before the visit is entered, so the energy source already exists
			// when the visit starts.
			vegetation(energy);
			h.assertTrue(SpiritDreamInvitations.enterForTesting(player),
					"Fixture must enter a real spirit visit");
			// freezeDiscovery reads this player's entry in SpiritCalling's ENCOUNTERS map, so it
			// must run after the visit has been entered.
			freezeDiscovery();
			CompoundTag tag = new CompoundTag();
			tag.putString("faith", GodType.PLANT.id());
			// One step below the 30 that the first test expects after a successful second pulse;
			// the negative tests assert it stays at 29.
			tag.putInt("points", 29);
			player.getPersistentData().put("cyrivan_spirit_cultivation", tag);
		}

		void vegetation(boolean energy) {
			for (BlockPos pos : blocks.keySet()) {
				// Only cells with all three coordinates even are changed. Each axis holds 4 or 5
				// even values depending on the corner's parity, so between 64 and 125 of the 729
				// cells become leaves. Passing false turns those same cells back to air, which the
				// tests use mid-run to remove the energy.
				if ((pos.getX() & 1) == 0 && (pos.getY() & 1) == 0 && (pos.getZ() & 1) == 0) {
					h.getLevel().setBlock(pos, energy ? Blocks.OAK_LEAVES.defaultBlockState()
							: Blocks.AIR.defaultBlockState(), 2);
				}
			}
		}

		Object encounter() {
			try {
				Field field = SpiritCalling.class.getDeclaredField("ENCOUNTERS");
				field.setAccessible(true);
				// Returns null when the map holds no encounter for this player, which the last
				// test relies on after SpiritCalling.clear.
				return ((Map<?, ?>) field.get(null)).get(player.getUUID());
			} catch (ReflectiveOperationException error) {
				// Reflection failures are rethrown unchecked so the game test fails instead of
				// carrying on with missing state.
				throw new IllegalStateException(error);
			}
		}

		void freezeDiscovery() {
			try {
				Object encounter = encounter();
				Field site = encounter.getClass().getDeclaredField("site");
				site.setAccessible(true);
				// Clearing the encounter's site and pushing nextSample to Long.MAX_VALUE, a value
				// game time cannot pass, means recognition in these tests cannot come from a
				// discovered site.
				site.set(encounter, null);
				Field next = encounter.getClass().getDeclaredField("nextSample");
				next.setAccessible(true);
				next.setLong(encounter, Long.MAX_VALUE);
			} catch (ReflectiveOperationException error) {
				throw new IllegalStateException(error);
			}
		}

		UUID token() {
			try {
				// The token is the value accept must present; the first test shows that a random
				// UUID leaves the player unaffiliated.
				Field token = encounter().getClass().getDeclaredField("token");
				token.setAccessible(true);
				return (UUID) token.get(encounter());
			} catch (ReflectiveOperationException error) {
				throw new IllegalStateException(error);
			}
		}

		boolean ready() {
			try {
				Field ready = encounter().getClass().getDeclaredField("ready");
				ready.setAccessible(true);
				return ready.getBoolean(encounter());
			} catch (ReflectiveOperationException error) {
				throw new IllegalStateException(error);
			}
		}

		/**
		 * Reports the player meditating at their own position for the PLANT faith; the same packet
		 * with false, as in the stopping test, ends meditation.
		 */
		void pulse() {
			SpiritCultivation.meditate(player,
					new SpiritMeditationPacket(player.position(), true, GodType.PLANT.id()));
		}

		boolean unaffiliated() {
			// True when the saved data holds no alignment for the player, meaning no calling has
			// been accepted.
			return CyriVanSavedData.get(h.getLevel()).getAlignment(player.getUUID()).isEmpty();
		}

		@Override
		public void close() {
			// Removes the death-calling tag that one test adds before the visit is ended and the
			// god state cleared; the blocks are restored last, after the player has been
			// discarded.
			player.getPersistentData().remove("cyrivan_death_calling");
			SpiritDreamInvitations.end(player, false);
			GodPlayerStateLogic.clearHud(player);
			CyriVanSavedData.get(h.getLevel()).clearGod(player.getUUID());
			player.getTextFilter().leave();
			player.discard();
			blocks.forEach((pos, state) -> h.getLevel().setBlock(pos, state, 2));
		}
	}

	@GameTest(template = "empty", timeoutTicks = 80, batch = "meditation_presence")
	public static void recognitionAndPledgeWorkWithoutAnyDiscoveredBlossom(GameTestHelper h) {
		Fixture f = new Fixture(h, true);
		f.pulse();
		h.runAfterDelay(20L, () -> {
			try {
				f.pulse();
				h.assertTrue(SpiritCultivation.state(f.player).points() == 30 && f.ready(),
						"Energy alone must earn recognition");
				h.assertTrue(f.unaffiliated(), "Recognition must still wait for a deliberate pledge");
				UUID token = f.token();
				SpiritCalling.accept(f.player, UUID.randomUUID());
				h.assertTrue(f.unaffiliated(), "An invalid token cannot accept a calling");
				SpiritCalling.accept(f.player, token);
				h.assertTrue(CyriVanSavedData.get(h.getLevel()).getGod(f.player.getUUID()).orElse(null)
						== GodType.PLANT, "The calling must be accepted at the energy source without a flower");
				// Total item count across the main inventory before a repeat acceptance; if the
				// second accept handed out a reward again, this sum would grow.
				int items = f.player.getInventory().items.stream().mapToInt(ItemStack::getCount).sum();
				SpiritCalling.accept(f.player, token);
				h.assertTrue(f.player.getInventory().items.stream()
						.mapToInt(ItemStack::getCount).sum() == items,
						"Repeating acceptance cannot duplicate rewards");
				h.succeed();
			} finally {
				f.close();
			}
		});
	}

	@GameTest(template = "empty", timeoutTicks = 80, batch = "meditation_presence")
	public static void emptyTerrainDoesNotGrantProgressOrRecognition(GameTestHelper h) {
		Fixture f = new Fixture(h, false);
		f.pulse();
		h.runAfterDelay(20L, () -> {
			try {
				f.pulse();
				// The snapshot's feedback must read SEEKING when no leaves surround the player.
				SpiritCultivationStatePacket report = SpiritCultivation.snapshot(f.player, false);
				h.assertTrue(SpiritCultivation.state(f.player).points() == 29 && !f.ready()
								&& report.feedback() == SpiritMeditationFeedback.SEEKING,
						"Without energy there is no cultivation");
				SpiritCalling.accept(f.player, f.token());
				h.assertTrue(f.unaffiliated(), "No energy means no pledge");
				h.succeed();
			} finally {
				f.close();
			}
		});
	}

	@GameTest(template = "empty", timeoutTicks = 80, batch = "meditation_presence")
	public static void acceptanceRechecksTheEnergyAtTheMeditationSpot(GameTestHelper h) {
		Fixture f = new Fixture(h, true);
		f.pulse();
		h.runAfterDelay(20L, () -> {
			try {
				f.pulse();
				h.assertTrue(f.ready(), "Must become ready first");
				// Turns the leaves back to air after readiness, so accept has to find the energy
				// gone at the meditation spot.
				f.vegetation(false);
				SpiritCalling.accept(f.player, f.token());
				h.assertTrue(f.unaffiliated() && !f.ready(),
						"Removing the energy must revoke readiness rather than use a cached flower");
				h.succeed();
			} finally {
				f.close();
			}
		});
	}

	@GameTest(template = "empty", timeoutTicks = 80, batch = "meditation_presence")
	public static void stoppingMeditationPreventsAcceptance(GameTestHelper h) {
		Fixture f = new Fixture(h, true);
		f.pulse();
		h.runAfterDelay(20L, () -> {
			try {
				f.pulse();
				h.assertTrue(f.ready(), "Must become ready first");
				// The same packet as pulse but with the meditating flag false, sent between
				// readiness and acceptance.
				SpiritCultivation.meditate(f.player,
						new SpiritMeditationPacket(f.player.position(), false, GodType.PLANT.id()));
				SpiritCalling.accept(f.player, f.token());
				h.assertTrue(f.unaffiliated() && !f.ready(),
						"Stopping must invalidate the ready pulse immediately");
				h.succeed();
			} finally {
				f.close();
			}
		});
	}

	/**
	 * Longer timeout and a separate batch, because acceptance is tried at tick 65, 45 ticks after
	 * the last pulse.
	 */
	@GameTest(template = "empty", timeoutTicks = 110, batch = "meditation_presence_stale")
	public static void oldRecognitionCannotBeAcceptedWithoutAFreshMeditationPulse(GameTestHelper h) {
		Fixture f = new Fixture(h, true);
		f.pulse();
		// The second pulse runs on its own at tick 20, and nothing pulses again before the accept
		// at tick 65.
		h.runAfterDelay(20L, f::pulse);
		h.runAfterDelay(65L, () -> {
			try {
				SpiritCalling.accept(f.player, f.token());
				h.assertTrue(f.unaffiliated(), "Stale intent cannot accept a calling");
				h.succeed();
			} finally {
				f.close();
			}
		});
	}

	@GameTest(template = "empty", timeoutTicks = 40, batch = "meditation_presence")
	public static void nearbyEnergyDoesNotBypassTheTravelLimit(GameTestHelper h) {
		// Everything here runs in the same tick, so try-with-resources closes the fixture before
		// succeed is called.
		try (Fixture f = new Fixture(h, true)) {
			// A point range + 8 blocks east of the player, outside the cultivation range by
			// construction.
			Vec3 remote = f.player.position().add(SpiritCultivation.range(f.player) + 8.0, 0.0, 0.0);
			h.assertTrue(!SpiritCalling.canCultivate(f.player, remote),
					"Presence checks must respect the tether");
			SpiritCultivation.meditate(f.player,
					new SpiritMeditationPacket(remote, true, GodType.PLANT.id()));
			h.assertTrue(SpiritCultivation.state(f.player).points() == 29 && !f.ready(),
					"An invalid soul position cannot earn progress");
		}
		h.succeed();
	}

	@GameTest(template = "empty", timeoutTicks = 80, batch = "meditation_presence")
	public static void aBodylessDeathSoulCannotUseFloraRecognitionToBypassItsFaithRules(GameTestHelper h) {
		Fixture f = new Fixture(h, true);
		f.pulse();
		h.runAfterDelay(20L, () -> {
			try {
				f.pulse();
				h.assertTrue(f.ready(), "Must become ready first");
				CompoundTag tag = new CompoundTag();
				// Builds a death-calling tag with a fire origin at the player's position; the
				// assertion below confirms it makes the player bodyless and unable to accept PLANT
				// before accept is tried.
				tag.putInt("phase", 4);
				CompoundTag origin = new CompoundTag();
				origin.putDouble("x", f.player.getX());
				origin.putDouble("y", f.player.getY());
				origin.putDouble("z", f.player.getZ());
				tag.put("fire", origin);
				f.player.getPersistentData().put("cyrivan_death_calling", tag);
				h.assertTrue(DeathCalling.bodyless(f.player)
						&& !DeathCalling.accepts(f.player, GodType.PLANT),
						"Fixture must represent an evil-faith-only soul");
				SpiritCalling.accept(f.player, f.token());
				h.assertTrue(f.unaffiliated() && !f.ready(),
						"Death's bodyless souls must still be restricted to evil faiths");
				h.succeed();
			} finally {
				f.close();
			}
		});
	}

	@GameTest(template = "empty", timeoutTicks = 80, batch = "meditation_presence")
	public static void meditationCanBeginRecognitionEvenWithoutAnExistingFloraEncounter(GameTestHelper h) {
		Fixture f = new Fixture(h, true);
		// Removes the encounter before the first pulse, so the test proves that meditation alone
		// creates a new encounter that can become ready.
		SpiritCalling.clear(f.player);
		f.pulse();
		h.runAfterDelay(20L, () -> {
			try {
				f.pulse();
				h.assertTrue(f.encounter() != null && f.ready(),
						"Entering through another faith's invitation cannot impose a missing encounter gate");
				SpiritCalling.accept(f.player, f.token());
				h.assertTrue(!f.unaffiliated(), "Locally earned recognition must be answerable");
				h.succeed();
			} finally {
				f.close();
			}
		});
	}
}
