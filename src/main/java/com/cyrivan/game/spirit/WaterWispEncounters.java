/*
 * Turns a server player's swimming and fishing into a decaying attention value saved in their
 * persistent data, and rolls for a Water wisp encounter once it is high enough. Swim progress
 * lives in an in-memory map keyed by UUID that the logout, dimension-change, clone and server-stop
 * handlers clear. An encounter enqueues a scheduled job that scans nearby columns a few at a time
 * for deep open water beside a safe bank, spawning a wisp only if it can path to that water. The
 * test entry point runs the same search without changing attention or cooldowns.
 */
package com.cyrivan.game.spirit;

import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.performance.GodServerWorkScheduler;
import com.cyrivan.registry.GodEntities;
import com.cyrivan.world.entity.plant.FloraWispEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/// Server-side discovery of the Water wisp. Swimming and fishing build one
/// attention value stored in the player's persistent data.
public final class WaterWispEncounters {
	static final String KEY = "cyrivan_water_wisp";
	/**
	 * Last swim sample, with the distance left over below one attention point.
	 */
	private record Swim(ResourceKey<Level> dimension, Vec3 position, long tick,
			double remainder) {}

	private static final Map<UUID, Swim> SWIMMING = new HashMap<>();

	private WaterWispEncounters() {}

	@SubscribeEvent
	public static void tick(PlayerTickEvent.Post event) {
		// Sampling runs once every 20 player ticks.
		if (!(event.getEntity() instanceof ServerPlayer player) || (player.tickCount % 20 != 0)) {
			return;
		}
		var id = player.getUUID();
		if (!FloraWispEncounters.eligible(player) || !player.isSwimming()
				|| !player.isInWaterOrBubble()) {
			SWIMMING.remove(id);
			return;
		}
		long now = player.getServer().overworld().getGameTime();
		var previous = SWIMMING.get(id);
		// A sample continues the last one only in the same dimension, 1 to 40 ticks later and
		// within eight blocks; otherwise distance and remainder restart at zero, so teleports and
		// long pauses earn nothing.
		boolean continuous = (previous != null)
				&& (previous.dimension() == player.level().dimension())
				&& (now > previous.tick()) && (now - previous.tick() <= 40L)
				&& (previous.position().distanceToSqr(player.position()) <= 64D);
		double distance = continuous
				? WaterWispPolicy.distance(previous.position(), player.position(), now - previous.tick())
				: 0D;
		// Example: a remainder of 5 plus 6 blocks swum gives 11, one point, with 3 carried over.
		double accumulated = (continuous ? previous.remainder() : 0D) + distance;
		// One attention point per eight blocks swum; the rest carries over
		int points = (int) (accumulated / 8D);
		SWIMMING.put(id, new Swim(player.level().dimension(), player.position(), now,
				accumulated - points * 8));
		if (points > 0) {
			notice(player, points);
		}
	}

	/**
	 * Lowest priority lets handlers that cancel the event or empty its drops run first.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void fished(ItemFishedEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || event.isCanceled()
				|| event.getDrops().isEmpty() || !FloraWispEncounters.eligible(player)) {
			return;
		}
		var level = player.serverLevel();
		var hook = event.getHookEntity();
		var water = hook.blockPosition();
		// The hook must be in water, or directly above it, in a loaded chunk.
		if (!level.hasChunkAt(water)
				|| (!level.getFluidState(water).is(FluidTags.WATER)
						&& !level.getFluidState(water.below()).is(FluidTags.WATER))) {
			return;
		}
		GodServerWorkScheduler.enqueueUnique(player.server,
				"water-catch:" + hook.getUUID(), "spirit-care", server -> {
					// The event and player are checked again because the player may log out,
					// change level or become ineligible before the job runs.
					if (event.isCanceled() || event.getDrops().isEmpty()
							|| (server.getPlayerList().getPlayer(player.getUUID()) != player)
							|| (player.level() != level)
							|| !FloraWispEncounters.eligible(player)) {
						return true;
					}
					long now = server.overworld().getGameTime();
					var data = player.getPersistentData().getCompound(KEY);
					long previous = data.getLong("lastCatch");
					// Catches under 200 ticks after the last rewarded one give nothing; a stored
					// time later than now does not block.
					if (data.contains("lastCatch") && (now - previous) >= 0L
							&& ((now - previous) < 200L)) {
						return true;
					}
					data.putLong("lastCatch", now);
					player.getPersistentData().put(KEY, data);
					notice(player, 2);
					return true;
				});
	}

	private static void notice(ServerPlayer player, int amount) {
		if (!FloraWispEncounters.eligible(player)) {
			return;
		}
		long now = player.server.overworld().getGameTime();
		var data = player.getPersistentData().getCompound(KEY);
		// The policy combines the stored attention, the ticks since the last activity and the new
		// amount; missing keys read as zero.
		int attention = WaterWispPolicy.attention(data.getInt("attention"),
				now - data.getLong("lastActivity"), amount);
		data.putInt("attention", attention);
		data.putLong("lastActivity", now);
		player.getPersistentData().put(KEY, data);
		// An attempt needs attention of at least 6, a passed nextAttempt and no owned wisp; each
		// attempt delays the next by 600 ticks, whether or not the roll succeeds.
		if ((attention < 6)
				|| (now < data.getLong("nextAttempt"))
				|| !FloraWispEncounters.ownedWisps(player).isEmpty()) {
			return;
		}
		data.putLong("nextAttempt", now + 600L);
		if (player.getRandom().nextDouble() < WaterWispPolicy.chance(attention)) {
			search(player, false, message -> {});
		}
	}

	/**
	 * Bypasses attention, cooldown and the chance roll; the testing search reports through
	 * feedback and leaves saved data unchanged.
	 */
	public static boolean testEncounter(ServerPlayer player, Consumer<Component> feedback) {
		return !FloraWispEncounters.eligible(player) ? false : search(player, true, feedback);
	}

	private static boolean search(ServerPlayer player, boolean testing,
			Consumer<Component> feedback) {
		var level = player.serverLevel();
		var origin = player.blockPosition();
		// One-element arrays let the job keep its scan position and path count between runs.
		int[] cursor = { 0 };
		int[] paths = { 0 };
		return GodServerWorkScheduler.enqueueUnique(player.server,
				"flora-wisp:" + player.getUUID(), "spirit-wisp", server -> {
					// The job ends if the player left, changed level, became ineligible or moved
					// more than eight blocks from where the search began.
					if ((server.getPlayerList().getPlayer(player.getUUID()) != player)
							|| (player.level() != level)
							|| !FloraWispEncounters.eligible(player)
							|| (player.blockPosition().distSqr(origin) > 64D)) {
						return true;
					}
					if (!testing && !FloraWispEncounters.ownedWisps(player).isEmpty()) {
						return true;
					}
					var offsets = FloraWispPolicy.searchOffsets();
					// Scan at most eight columns per run; the cursor resumes on the next run
					for (int n = 0; n < 8 && (cursor[0] < offsets.size()); n++) {
						var offset = offsets.get(cursor[0]++);
						// A surface cell must be water with water below and air above, checked
						// from three below to one above the player's feet.
						for (int dy = -3; dy <= 1; dy++) {
							var surface = origin.offset(offset.x(), dy, offset.z());
							if (!swimCell(level, surface) || !swimCell(level, surface.below())
									|| !level.getBlockState(surface.above()).isAir()) {
								continue;
							}
							for (var side : Direction.Plane.HORIZONTAL) {
								// The bank is the block above a horizontal neighbour of the
								// surface water and must be safe to stand on.
								var bank = surface.relative(side).above();
								if (!FloraWispEntity.safeStand(level, bank)) {
									continue;
								}
								for (var face : Direction.Plane.HORIZONTAL) {
									// The spawn is two blocks out from the water cell under the
									// surface, and the wisp must find a path back to that cell.
									var spawn = surface.below().relative(face, 2);
									if (!swimCell(level, spawn)) {
										continue;
									}
									var wisp = GodEntities.FLORA_WISP.get().create(level);
									if (wisp == null) {
										return true;
									}
									wisp.configure(player.getUUID(), bank, surface, GodType.WATER);
									wisp.moveTo(Vec3.atBottomCenterOf(spawn).add(0D, 0.15D, 0D));
									// Path attempts are counted across runs, and the sixth failure
									// ends the search.
									paths[0]++;
									var path = wisp.getNavigation()
											.createPath(surface.below(), 0);
									if ((path != null) && path.canReach()
											&& level.addFreshEntity(wisp)) {
										if (testing) {
											for (var old : FloraWispEncounters.ownedWisps(player)) {
												if (old != wisp) {
													old.discard();
												}
											}
										}
										recordEncounter(player.getPersistentData(),
												server.overworld().getGameTime(), testing);
										if (testing) {
											feedback.accept(Component.literal("A Water wisp appeared. Follow it to the bank, then kneel and look into its reflection. Your saved attention and cooldown are unchanged."));
										}
										return true;
									}
									wisp.discard();
									if (paths[0] >= 6) {
										if (testing) {
											feedback.accept(Component.literal("No clear Water wisp route found. Try deeper water beside an open bank."));
										}
										return true;
									}
									// A run builds at most one failed path before stopping; the
									// cursor has already passed this column, so the next run
									// starts at the next one.
									return false;
								}
							}
						}
					}
					// Running out of offsets is the only way the scan finishes without spawning.
					boolean done = cursor[0] >= offsets.size();
					if (done && testing) {
						feedback.accept(Component.literal("No suitable water found within 20 blocks. A Water wisp needs an open surface, two-block depth and a safe bank."));
					}
					return done;
				});
	}

	public static boolean swimCell(Level level, BlockPos pos) {
		return !level.isOutsideBuildHeight(pos) && level.hasChunkAt(pos)
				&& level.getFluidState(pos).is(FluidTags.WATER)
				&& level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
	}

	/**
	 * A real encounter clears attention and blocks further attempts for 12000 ticks; a test
	 * changes neither.
	 */
	static void recordEncounter(CompoundTag persistent, long now, boolean testing) {
		if (testing) {
			return;
		}
		var data = persistent.getCompound(KEY);
		data.putInt("attention", 0);
		data.putLong("nextAttempt", now + 12000L);
		persistent.put(KEY, data);
	}

	@SubscribeEvent
	public static void clone(PlayerEvent.Clone event) {
		// Copying the compound onto the replacement player keeps attention and cooldowns, while
		// swim tracking starts over.
		var original = event.getOriginal().getPersistentData();
		if (original.contains(KEY)) {
			event.getEntity().getPersistentData().put(KEY, original.getCompound(KEY).copy());
		}
		SWIMMING.remove(event.getEntity().getUUID());
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		SWIMMING.remove(event.getEntity().getUUID());
	}

	@SubscribeEvent
	public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		SWIMMING.remove(event.getEntity().getUUID());
	}

	@SubscribeEvent
	public static void stop(ServerStoppingEvent event) {
		SWIMMING.clear();
	}
}
