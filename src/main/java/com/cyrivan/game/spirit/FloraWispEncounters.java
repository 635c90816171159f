/*
 * Tracks a player's care for crops in the player's persistent data under one key and uses it to
 * spawn a flora wisp beside nearby water. A planting is checked later on the server work
 * scheduler; if it counts, it adds a point of care. Care builds attention, which shows omens at
 * set levels and, once the cooldown allows, rolls for an appearance. An appearance runs a search
 * over water columns spread across scheduler runs, then tries to spawn a wisp that can path to the
 * bank. Test calls share the search but leave saved attention and cooldown alone.
 */
package com.cyrivan.game.spirit;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.performance.GodServerWorkScheduler;
import com.cyrivan.registry.GodEntities;
import com.cyrivan.world.entity.plant.FloraWispEntity;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class FloraWispEncounters {
	private static final String KEY = "cyrivan_flora_wisp";

	private FloraWispEncounters() {}

	/**
	 * Gives replacement an independent copy of the wisp progress tag, and leaves it untouched when
	 * original has none.
	 */
	public static void copyProgress(CompoundTag original, CompoundTag replacement) {
		if (original.contains(KEY)) replacement.put(KEY, original.getCompound(KEY).copy());
	}

	/**
	 * Only unaffiliated Survival or Adventure players qualify: alive, not riding, no active dream
	 * invitation and no Death calling in progress.
	 */
	public static boolean eligible(ServerPlayer player) {
		return player.isAlive() && !player.isCreative() && !player.isSpectator()
				&& !player.isPassenger() && !SpiritDreamInvitations.active(player)
				&& DeathCalling.phase(player) == 0
				&& CyriVanSavedData.get(player.serverLevel()).getAlignment(player.getUUID()).isEmpty();
	}

	public static void noticePlanting(ServerPlayer player, BlockPos rawPosition, BlockState before,
									  BlockState planted) {
		// Ignores placements where the block did not change type and any block that is not a crop
		// or stem.
		if (!eligible(player) || before.is(planted.getBlock()) || !seedCrop(planted)) return;
		ServerLevel level = player.serverLevel();
		BlockPos position = rawPosition.immutable();
		String dimension = level.dimension().location().toString();
		// The job key combines player, dimension and packed position, and each run ends the job by
		// returning true.
		GodServerWorkScheduler.enqueueUnique(player.getServer(),
				"flora-plant:" + player.getUUID() + ":" + dimension + ":" + position.asLong(),
				"spirit-care", server -> {
					// Drops the check if the player object was replaced, changed level, lost
					// eligibility or the chunk unloaded before the job ran.
					if (server.getPlayerList().getPlayer(player.getUUID()) != player
							|| player.level() != level || !eligible(player)
							|| !level.hasChunkAt(position)) return true;
					if (!level.getBlockState(position).is(planted.getBlock())) return true;
					CompoundTag progress = player.getPersistentData().getCompound(KEY);
					if (FloraPlantingMemory.record(progress, dimension, position.asLong(),
							server.overworld().getGameTime())) {
						// Stored before noticeCare because noticeCare reads the key again, and
						// getCompound on a missing key returns a detached new tag.
						player.getPersistentData().put(KEY, progress);
						noticeCare(player, 1);
					}
					return true;
				});
	}

	private static boolean seedCrop(BlockState state) {
		return state.getBlock() instanceof CropBlock || state.getBlock() instanceof StemBlock
				|| state.is(BlockTags.CROPS);
	}

	/**
	 * Attention decays to zero after 48,000 ticks without care, or if the clock runs backward.
	 * With ATTENTION_MAX 12, attention 11 plus 3 is stored as 12.
	 */
	public static void noticeCare(ServerPlayer player, int amount) {
		if (!eligible(player)) return;
		long now = player.getServer().overworld().getGameTime();
		CompoundTag data = player.getPersistentData().getCompound(KEY);
		long elapsed = now - data.getLong("lastCare");
		int attention = elapsed >= 0L && elapsed <= 48_000L ? data.getInt("attention") : 0;
		if (elapsed < 0L || elapsed > 48_000L) data.remove("omenStage");
		attention = Math.clamp(attention + amount, 0, FloraWispPolicy.ATTENTION_MAX);
		data.putInt("attention", attention);
		data.putLong("lastCare", now);
		int omen = FloraWispPolicy.careOmenStage(attention);
		if (omen > data.getInt("omenStage")) {
			data.putInt("omenStage", omen);
			// The omen only shows within 600 ticks of the next allowed attempt, or later, so the
			// player is not teased during a long cooldown.
			if (now >= data.getLong("nextAttempt") - 600L) careOmen(player, omen);
		}
		// Data now sits under KEY, so the later nextAttempt write lands in the stored tag.
		player.getPersistentData().put(KEY, data);
		// Passes true for unaffiliated because eligible already required an empty alignment.
		if (!FloraWispPolicy.canAppear(true, PlayerMorality.score(player), now, data.getLong("nextAttempt"))) return;
		if (attention < FloraWispPolicy.ATTENTION_REQUIRED) return;
		// The retry delay is set before the roll, so a failed roll also waits 600 ticks; at
		// attention 4 the roll succeeds 20% of the time.
		data.putLong("nextAttempt", now + FloraWispPolicy.RETRY_TICKS);
		if (player.getRandom().nextDouble() >= FloraWispPolicy.chance(attention)) return;
		enqueueSearch(player, false, GodType.PLANT, feedback -> {});
	}

	/**
	 * Stage 1 shows 3 dust particles and stage 2 shows 5 plus a quiet chime, visible only to this
	 * player.
	 */
	private static void careOmen(ServerPlayer player, int stage) {
		player.serverLevel().sendParticles(player, new DustParticleOptions(
				new Vector3f(0.60F, 0.95F, 0.72F), 0.65F), false, player.getX(),
				player.getY() + 0.35, player.getZ(), stage == 1 ? 3 : 5, 0.3, 0.2, 0.3, 0.0);
		if (stage == 2) {
			player.playNotifySound(SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.AMBIENT, 0.13F, 1.5F);
		}
	}

	public static boolean testEncounter(ServerPlayer player, Consumer<Component> feedback) {
		return testEncounter(player, GodType.PLANT, feedback);
	}

	/**
	 * Other faiths hand off to their own encounter classes and Death to its calling. PLANT and any
	 * faith not listed run the flora search in test mode, and null returns false.
	 */
	public static boolean testEncounter(ServerPlayer player, GodType faith, Consumer<Component> feedback) {
		if (faith == GodType.WATER) return WaterWispEncounters.testEncounter(player, feedback);
		if (faith == GodType.FIRE) return FireWispEncounters.testEncounter(player, feedback);
		if (faith == GodType.WIND) return WindWispEncounters.testEncounter(player, feedback);
		if (faith == GodType.LIFE) return LightWispEncounters.testEncounter(player, feedback);
		if (faith == GodType.END) return EndWispEncounters.testEncounter(player, feedback);
		if (faith == GodType.FUNGAL) return FungalWispEncounters.testEncounter(player, feedback);
		if (faith == GodType.UNDEATH) {
			boolean queued = DeathCalling.test(player);
			feedback.accept(Component.literal(queued
					? "Searching for a loaded Death calling route. Follow the wisp. Entering its purple fire commits to the ritual."
					: "A Death calling needs an unaffiliated Survival player and a clear route."));
			return queued;
		}
		return faith != null && eligible(player) && enqueueSearch(player, true, faith, feedback);
	}

	private static boolean enqueueSearch(ServerPlayer player, boolean testing, GodType faith,
										 Consumer<Component> feedback) {
		ServerLevel level = player.serverLevel();
		BlockPos origin = BlockPos.containing(player.getX(), player.getY() + 0.15, player.getZ());
		ResourceKey<Level> dimension = level.dimension();
		// Single-element arrays carry the scan position and the count of path attempts across
		// scheduler runs.
		int[] cursor = {0};
		int[] pathAttempts = {0};
		// Scans a limited number of water columns per run; returning true ends the job.
		return GodServerWorkScheduler.enqueueUnique(player.getServer(),
				"flora-wisp:" + player.getUUID(), "spirit-wisp", server -> {
					// Cancels if the player was replaced, lost eligibility, changed dimension or
					// moved more than 8 blocks from the origin.
					if (server.getPlayerList().getPlayer(player.getUUID()) != player
							|| !eligible(player) || player.level().dimension() != dimension
							|| player.blockPosition().distSqr(origin) > 64.0) {
						if (testing) feedback.accept(Component.literal(
								"Wisp test cancelled because the player moved away or is no longer eligible."));
						return true;
					}
					// A real encounter is skipped if the player already owns a wisp nearby. This
					// is checked only on the first run.
					if (!testing && cursor[0] == 0 && !ownedWisps(player).isEmpty()) return true;
					List<FloraWispPolicy.Offset> offsets = FloraWispPolicy.searchOffsets();
					for (int i = 0; i < FloraWispPolicy.SEARCH_COLUMNS_PER_TICK
							&& cursor[0] < offsets.size(); i++) {
						FloraWispPolicy.Offset offset = offsets.get(cursor[0]++);
						for (int dy = -3; dy <= 1; dy++) {
							BlockPos water = origin.offset(offset.x(), dy, offset.z());
							if (!level.hasChunkAt(water) || level.isOutsideBuildHeight(water)) continue;
							if (!level.getFluidState(water).is(FluidTags.WATER)) continue;
							// Water must have no collision shape, which rules out solid
							// waterlogged blocks, and must have air above it.
							if (!level.getBlockState(water).getCollisionShape(level, water).isEmpty()
									|| !level.getBlockState(water.above()).isAir()) continue;
							int previousAttempts = pathAttempts[0];
							if (trySpawn(player, level, origin, water, pathAttempts, testing, faith)) {
								if (testing) feedback.accept(Component.literal("Test ")
										.append(faith.displayName()).append(" wisp appeared. Your saved attention and cooldown are unchanged."));
								return true;
							}
							// A failed path build ends this run, so the rest of this column's
							// heights are skipped. After six failures in total, the search gives
							// up.
							if (pathAttempts[0] > previousAttempts) {
								if (pathAttempts[0] >= 6) {
									if (testing) feedback.accept(Component.literal(
											"No reachable wisp route found. Try a clearer bank beside nearby water."));
									return true;
								}
								return false;
							}
						}
					}
					// At 24 columns per run, the roughly 1,250 offsets within radius 20 take about
					// 53 runs.
					boolean done = cursor[0] >= offsets.size();
					if (done && testing) feedback.accept(Component.literal(
							"No reachable water route found within 20 blocks. Clear the bank or move closer to water."));
					return done;
				});
	}

	/**
	 * Looks for live wisps owned by the player within 32 blocks of the player's bounding box.
	 */
	static List<FloraWispEntity> ownedWisps(ServerPlayer player) {
		return player.serverLevel().getEntitiesOfClass(FloraWispEntity.class,
				player.getBoundingBox().inflate(32.0),
				wisp -> wisp.isAlive() && wisp.belongsTo(player.getUUID()));
	}

	private static boolean trySpawn(ServerPlayer player, ServerLevel level, BlockPos origin,
									BlockPos water, int[] pathAttempts, boolean testing, GodType faith) {
		// Each shore is the block above a horizontal neighbour of the water. Spawn points sit 4
		// blocks from the origin in each horizontal direction. The first safe pair gets exactly
		// one path attempt, and a failure returns false without trying the others.
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			BlockPos shore = water.relative(direction).above();
			if (!FloraWispEntity.safeStand(level, shore)) continue;
			for (int n = 0; n < 4; n++) {
				BlockPos spawn = origin.relative(Direction.from2DDataValue(n), 4);
				if (!FloraWispEntity.safeStand(level, spawn)) continue;
				FloraWispEntity wisp = GodEntities.FLORA_WISP.get().create(level);
				if (wisp == null) return false;
				wisp.moveTo(Vec3.atBottomCenterOf(spawn));
				wisp.setOnGround(true);
				pathAttempts[0]++;
				// The wisp is positioned but not yet added, so an unreachable route leaves no
				// entity in the world.
				Path path = wisp.getNavigation().createPath(shore, 0);
				if (path == null || !path.canReach()) return false;
				wisp.configure(player.getUUID(), shore, water, faith);
				if (!level.addFreshEntity(wisp)) return false;
				// In test mode, any older wisps the player owns are removed once the new one is
				// added.
				if (testing) for (FloraWispEntity previous : ownedWisps(player)) {
					if (previous != wisp) previous.discard();
				}
				level.playSound(null, spawn, SoundEvents.AMETHYST_BLOCK_CHIME,
						SoundSource.NEUTRAL, 0.35F, 1.6F);
				recordEncounter(player.getPersistentData(), player.getServer().overworld().getGameTime(),
						testing);
				return true;
			}
		}
		return false;
	}

	/**
	 * Real encounters start a 12,000-tick cooldown and clear attention and the omen stage, so
	 * omens restart from zero.
	 */
	static void recordEncounter(CompoundTag persistent, long now, boolean testing) {
		if (testing) return;
		CompoundTag data = persistent.getCompound(KEY);
		data.putLong("nextAttempt", now + FloraWispPolicy.ENCOUNTER_COOLDOWN);
		data.putInt("attention", 0);
		data.remove("omenStage");
		persistent.put(KEY, data);
	}
}
