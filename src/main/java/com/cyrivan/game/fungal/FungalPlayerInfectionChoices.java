/*
 * Keeps the server side of an infected player's choice to resist or surrender. Resistance,
 * cooldown and the surrender flag live in the entity's persistent data, and in-progress surrender
 * holds live in an in-memory map. action handles client requests: 0 resists, 1 starts a hold, 2
 * refreshes its heartbeat and 3 releases it. tick runs each server tick to decay timers, advance
 * or cancel the hold, and feed surrendered hosts. Both methods call sync to push the infection
 * packet to the player and everyone tracking them.
 */
package com.cyrivan.game.fungal;

import com.cyrivan.registry.GodEffects;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server authority and persisted state for one infected, assimilation-eligible player's choice. */
public final class FungalPlayerInfectionChoices {
	private static final String SURRENDER = "cyrivan_infection_surrendered";
	private static final String RESIST = "cyrivan_infection_resistance";
	private static final String COOLDOWN = "cyrivan_infection_resist_cooldown";
	/**
	 * Weak keys let a player object be collected without an explicit removal; holds are not
	 * persisted.
	 */
	private static final Map<ServerPlayer, Hold> HOLDS = new WeakHashMap<>();
	/**
	 * ticks is the hold progress toward HOLD_TICKS, and heartbeat is the tickCount of the last
	 * press or refresh.
	 */
	private static final class Hold {
		int ticks;
		int heartbeat;
		Hold(int heartbeat) { this.heartbeat = heartbeat; }
	}
	private FungalPlayerInfectionChoices() {}

	public static boolean surrendered(LivingEntity entity) {
		return entity.isAlive()
				&& entity.hasEffect(GodEffects.FUNGAL_INFECTION)
				&& FungalAssimilationLogic.eligible(entity)
				&& entity.getPersistentData().getBoolean(SURRENDER);
	}

	public static int resistance(LivingEntity entity) {
		return Math.max(0, Math.min(100,
				entity.getPersistentData().getInt(RESIST)));
	}

	public static int cooldown(LivingEntity entity) {
		return Math.max(0, Math.min(FungalPlayerInfectionPolicy.COOLDOWN,
				entity.getPersistentData().getInt(COOLDOWN)));
	}

	/** Removes the stored choice, resistance and cooldown, and drops the player's hold and tendrils. */
	public static void clear(LivingEntity entity) {
		CompoundTag data = entity.getPersistentData();
		data.remove(SURRENDER);
		data.remove(RESIST);
		data.remove(COOLDOWN);
		if (entity instanceof ServerPlayer player) {
			HOLDS.remove(player);
			FungalPlayerTendrilLogic.clear(player);
		}
	}

	private static void sync(ServerPlayer player) {
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
				FungalInfectionGrowthLogic.packet(player),
				new CustomPacketPayload[0]);
	}

	public static void action(ServerPlayer player, int action) {
		// A release is handled before the eligibility check, so it always drops the hold.
		if (action == 3) {
			HOLDS.remove(player);
			return;
		}
		if (!player.isAlive()
				|| !player.hasEffect(GodEffects.FUNGAL_INFECTION)
				|| !FungalAssimilationLogic.eligible(player)) {
			return;
		}

		CompoundTag data = player.getPersistentData();
		if (action == 0) {
			// Resisting sets 100 ticks of resistance and a 600-tick cooldown, and cancels any
			// surrender hold.
			if (!FungalPlayerInfectionPolicy.canResist(true, surrendered(player), cooldown(player))) return;
			data.putInt(RESIST, FungalPlayerInfectionPolicy.resistanceDuration(
					FungalAssimilationLogic.colonized(player)));
			data.putInt(COOLDOWN, FungalPlayerInfectionPolicy.COOLDOWN);
			HOLDS.remove(player);
			sync(player);
			player.displayClientMessage(Component.translatable("cyrivan.fungal.choice.resisted"), true);
			return;
		}
		if (action == 1 && !surrendered(player)) {
			// computeIfAbsent keeps existing progress when the hold is pressed again.
			HOLDS.computeIfAbsent(player, ignored -> new Hold(player.tickCount));
		} else if (action == 2 && HOLDS.containsKey(player)) {
			HOLDS.get(player).heartbeat = player.tickCount;
		}
	}

	/** Ticks the resistance and cooldown timers, the surrender hold and the surrendered host's feeding. */
	public static void tick(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		// Losing the effect or dying wipes all choice state, including the surrender flag.
		if (!player.isAlive() || !player.hasEffect(GodEffects.FUNGAL_INFECTION)) {
			clear(player);
			return;
		}
		FungalPlayerTendrilLogic.tick(player);

		int resistance = resistance(player);
		if (resistance > 0) {
			// Both timers are read before decaying. A value of 1 here means it is now 0, which
			// triggers the sync below.
			data.putInt(RESIST, FungalPlayerInfectionPolicy.decay(resistance));
		}
		int activeCooldown = cooldown(player);
		if (activeCooldown > 0) {
			data.putInt(COOLDOWN, FungalPlayerInfectionPolicy.decay(activeCooldown));
		}
		if (resistance == 1 || activeCooldown == 1) sync(player);

		Hold hold = HOLDS.get(player);
		if (hold != null) {
			// Progress is 0 when no heartbeat arrived within 15 ticks, for example a heartbeat at
			// tick 1000 checked at tick 1016, and that removes the hold. Otherwise it rises by one
			// per tick, reaching 60 after 60 ticks.
			hold.ticks = FungalPlayerInfectionPolicy.holdProgress(hold.ticks,
					player.tickCount - hold.heartbeat,
					FungalAssimilationLogic.eligible(player));
			if (hold.ticks == 0) {
				HOLDS.remove(player);
			} else if (hold.ticks >= FungalPlayerInfectionPolicy.HOLD_TICKS) {
				// Surrender clears resistance, sets the growth age to 6000 and reapplies the
				// infection for 400 ticks, keeping its amplifier and display flags.
				HOLDS.remove(player);
				data.putBoolean(SURRENDER, true);
				data.remove(RESIST);
				data.putInt("cyrivan_infection_growth_age", 6000);
				// Non-null, because hasEffect was checked at the start of this tick.
				MobEffectInstance current = player.getEffect(GodEffects.FUNGAL_INFECTION);
				player.forceAddEffect(new MobEffectInstance(GodEffects.FUNGAL_INFECTION,
						400, current.getAmplifier(),
						current.isAmbient(), current.isVisible(), current.showIcon()), null);
				sync(player);
				player.displayClientMessage(Component.translatable("cyrivan.fungal.choice.joined"), true);
			}
		}

		// Every 100 ticks a surrendered host standing on or in active fungal growth is fed and healed.
		if (surrendered(player) && player.tickCount % 100 == 0
				&& player.serverLevel().hasChunkAt(player.blockPosition())
				&& (GodFungalLogic.isActiveFungalGrowthAt(player.serverLevel(), player.blockPosition().below())
				|| GodFungalLogic.isActiveFungalGrowthAt(player.serverLevel(), player.blockPosition()))) {
			player.getFoodData().eat(1, 0.3f);
			player.heal(1.0f);
		}
	}
}
