/*
 * Decides, per villager, whether it stands inside a Water consecrated ground node and, while it
 * does, makes its ground navigator path along the water floor. Per-villager state lives in a weak
 * map and is re-checked every REVIEW_TICKS game ticks, or sooner after a dimension change.
 * blessed() is the single entry point used by the pre-tick hook, the breathing hook and
 * walksSeabed. It records the navigator's float flag and water malus before overriding them, and
 * writes them back once the blessing ends or the navigator object changes. Blessed villagers with
 * their eyes in water breathe without spending air.
 */
package com.cyrivan.game.water;

import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.world.GodConsecrationLogic;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingBreatheEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/** Lets a consecrated water ground function as the required seabed for villager navigation. */
public final class WaterTerritoryVillagers {
	/**
	 * Reviews are spaced this many game ticks apart: a check at game time 100 sets nextReview to
	 * 110.
	 */
	static final int REVIEW_TICKS = 10;
	/**
	 * Weak keys let state for discarded villagers be collected; only villagers in a ServerLevel
	 * ever get an entry.
	 */
	private static final Map<Villager, State> STATES = new WeakHashMap<>();

	private static final class State {
		ResourceKey<Level> dimension;
		long nextReview;
		boolean blessed;
		boolean applied;
		boolean floated;
		float waterMalus;
		/**
		 * Weak handle to the navigator whose settings were overridden, so a swapped-in navigator
		 * is detected and the old one can still be restored.
		 */
		WeakReference<PathNavigation> navigation = new WeakReference<>(null);
	}

	private WaterTerritoryVillagers() {}

	/** Processing before the resident's native brain ticks makes the navigator choice authoritative. */
	@SubscribeEvent
	public static void beforeTick(EntityTickEvent.Pre event) {
		if (event.getEntity() instanceof Villager villager) blessed(villager);
	}

	/** Maintains, restores, and identifies Water-blessed resident navigation. */
	public static boolean blessed(Villager villager) {
		// Client-side, dead or removed villagers return false without creating or restoring state.
		if (!(villager.level() instanceof ServerLevel level) || !villager.isAlive() || villager.isRemoved()) return false;
		State state = STATES.computeIfAbsent(villager, ignored -> new State());
		// A dimension change forces an immediate re-check instead of waiting for nextReview.
		if (state.dimension != level.dimension() || level.getGameTime() >= state.nextReview) {
			state.dimension = level.dimension();
			state.nextReview = level.getGameTime() + REVIEW_TICKS;
			var node = GodConsecrationLogic.getConsecratedGroundNode(level, villager.blockPosition());
			state.blessed = node != null && node.godType() == GodType.WATER;
		}
		// Only ground navigators are altered; any other navigator, even in Water territory, takes
		// the restore branch and keeps its own physics.
		if (state.blessed && villager.getNavigation() instanceof GroundPathNavigation) {
			PathNavigation navigation = villager.getNavigation();
			// Overrides are applied once per navigator object; a new navigator first has the old
			// one restored, then its own values captured.
			if (!state.applied || state.navigation.get() != navigation) {
				restore(villager, state);
				state.navigation = new WeakReference<>(navigation);
				// Both values are captured before being overwritten so restore() can return the
				// exact prior settings.
				state.floated = navigation.canFloat();
				state.waterMalus = villager.getPathfindingMalus(PathType.WATER);
				navigation.setCanFloat(false);
				villager.setPathfindingMalus(PathType.WATER, 0.0F);
				// Drops any path computed under the old float and cost settings.
				navigation.stop();
				state.applied = true;
			}
		} else {
			restore(villager, state);
		}
		return state.blessed;
	}

	private static void restore(Villager villager, State state) {
		// Nothing was changed, so nothing is written back.
		if (!state.applied) return;
		PathNavigation navigation = state.navigation.get();
		if (navigation != null) {
			// Floating is reset only if it is still off, leaving a float flag that other code
			// turned back on untouched.
			if (!navigation.canFloat()) navigation.setCanFloat(state.floated);
			navigation.stop();
		}
		// The malus is reset only while it still holds the zero set here, so a cost that other
		// code changed in the meantime is kept.
		if (villager.getPathfindingMalus(PathType.WATER) == 0.0F) {
			villager.setPathfindingMalus(PathType.WATER, state.waterMalus);
		}
		state.applied = false;
	}

	/** Whether a blessed villager with a ground navigator is walking on the water floor. */
	public static boolean walksSeabed(LivingEntity entity) {
		// blessed() is evaluated last, so non-villagers, non-ground navigators and riders never
		// reach it.
		return entity instanceof Villager villager && entity.isInWater() && !entity.isInLava()
				&& !entity.isPassenger() && !entity.isNoGravity()
				&& villager.getNavigation() instanceof GroundPathNavigation && blessed(villager);
	}

	/** Lets a submerged blessed resident breathe without spending air, and refills its air bar. */
	@SubscribeEvent
	public static void breathe(LivingBreatheEvent event) {
		// blessed() runs only while the eyes are in water, so dry villagers breathe normally.
		if (event.getEntity() instanceof Villager villager && villager.isEyeInFluid(FluidTags.WATER) && blessed(villager)) {
			event.setCanBreathe(true);
			event.setConsumeAirAmount(0);
			// Refills at least 4 air per event, keeping any larger amount already requested.
			event.setRefillAirAmount(Math.max(4, event.getRefillAirAmount()));
		}
	}
}
