/*
 * Builds multi-line text snapshots of a player's faith, health, game mode, abilities, control
 * states, attributes and equipment. It also logs a snapshot when an undeath-aligned player shows
 * suspect values. observe samples every 100 ticks and tests the values with suspicious. It then
 * throttles per player through NEXT_WARNING, so a repeating anomaly is logged at most once per
 * 1200 game ticks. logSnapshot writes each snapshot line as a separate warning.
 */
package com.cyrivan.game.player;

import com.cyrivan.CyriVan;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.fungal.FungalAssimilationLogic;
import com.cyrivan.game.spirit.SpiritDreamInvitations;
import com.cyrivan.game.undeath.GodUndeathLogic;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

/** Diagnostic snapshots and throttled warnings for anomalous player state; never changes that state. */
public final class GodPlayerDiagnostics {
	/**
	 * Holds the next game time at which each player may be warned again; weak keys let discarded
	 * player objects drop out of the map without explicit removal.
	 */
	private static final Map<ServerPlayer, Long> NEXT_WARNING = new WeakHashMap<>();

	private GodPlayerDiagnostics() {
	}

	/**
	 * Returns an immutable list; the final line about non-finite attributes appears only when at
	 * least one syncable attribute is NaN or infinite.
	 */
	public static List<String> snapshot(ServerPlayer player) {
		CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
		CyriVanSavedData.DivineAlignment alignment = data.getAlignment(player.getUUID()).orElse(null);
		Abilities abilities = player.getAbilities();
		List<String> lines = new ArrayList<>();
		lines.add("Player " + player.getGameProfile().getName() + " (" + player.getUUID() + ") dimension=" + player.level().dimension().location() + " tick=" + player.tickCount);
		lines.add("Faith=" + (alignment == null ? "none" : alignment.godType().id() + "/" + alignment.role().name()) + " reserve=" + data.getFaith(player.getUUID()) + " health=" + player.getHealth() + "/" + player.getMaxHealth() + " absorption=" + player.getAbsorptionAmount() + " alive=" + player.isAlive() + " dying=" + player.isDeadOrDying() + " removed=" + player.isRemoved() + " pose=" + player.getPose());
		lines.add("Mode=" + player.gameMode.getGameModeForPlayer().getName() + " mayBuild=" + abilities.mayBuild + " instantBuild=" + abilities.instabuild + " abilityInvulnerable=" + abilities.invulnerable + " entityInvulnerable=" + player.isInvulnerable() + " blocksGenericDamage=" + player.isInvulnerableTo(player.damageSources().generic()) + " changingDimension=" + player.isChangingDimension() + " flying=" + abilities.flying + " mayFly=" + abilities.mayfly);
		lines.add("Controls: possessionHost=" + GodUndeathLogic.getPossessedHostId(player) + " fungalControlled=" + FungalAssimilationLogic.controlled(player) + " spiritVisit=" + SpiritDreamInvitations.active(player) + " passenger=" + player.isPassenger() + " sleeping=" + player.isSleeping());
		lines.add("Attributes: blockReach=" + player.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE) + " entityReach=" + player.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE) + " breakSpeed=" + player.getAttributeValue(Attributes.BLOCK_BREAK_SPEED) + " miningEfficiency=" + player.getAttributeValue(Attributes.MINING_EFFICIENCY) + " attack=" + player.getAttributeValue(Attributes.ATTACK_DAMAGE) + " armour=" + player.getAttributeValue(Attributes.ARMOR) + " toughness=" + player.getAttributeValue(Attributes.ARMOR_TOUGHNESS) + " scale=" + player.getAttributeValue(Attributes.SCALE));
		StringBuilder gear = new StringBuilder("Equipment: selected=").append(player.getInventory().selected);
		// Lists the six slots explicitly, each written as name=item id x count.
		for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND, EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
			ItemStack stack = player.getItemBySlot(slot);
			gear.append(' ').append(slot.getName()).append('=').append(BuiltInRegistries.ITEM.getKey(stack.getItem())).append('x').append(stack.getCount());
		}
		lines.add(gear.toString());
		StringBuilder invalid = new StringBuilder();
		// For each non-finite attribute, records its base value and every modifier as
		// id:amount/operation, so the source of the bad value can be traced.
		for (AttributeInstance attribute : player.getAttributes().getSyncableAttributes()) {
			if (!Double.isFinite(attribute.getValue())) {
				invalid.append(" [").append(BuiltInRegistries.ATTRIBUTE.getKey(attribute.getAttribute().value())).append(" base=").append(attribute.getBaseValue());
				for (AttributeModifier modifier : attribute.getModifiers()) {
					invalid.append(" modifier=").append(modifier.id()).append(':').append(modifier.amount()).append('/').append(modifier.operation());
				}
				invalid.append(']');
			}
		}
		if (!invalid.isEmpty()) {
			lines.add("Non-finite attribute details:" + invalid);
		}
		return List.copyOf(lines);
	}

	public static void observe(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
		// Only undeath-aligned players are checked, and only on ticks divisible by 100.
		if (alignment == null || alignment.godType() != GodType.UNDEATH || player.tickCount % 100 != 0) {
			return;
		}
		if (!suspicious(
				player.getHealth(),
				player.getMaxHealth(),
				player.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE),
				player.getAttributeValue(Attributes.BLOCK_BREAK_SPEED),
				player.getAttributeValue(Attributes.ATTACK_DAMAGE),
				player.gameMode.getGameModeForPlayer() == GameType.SURVIVAL,
				player.getAbilities().mayBuild,
				player.getAbilities().invulnerable
		)) {
			return;
		}
		long now = player.serverLevel().getGameTime();
		// A player never warned defaults to Long.MIN_VALUE, so the first anomaly always logs.
		// After that, a warning at game time 5000 suppresses repeats until 6200.
		if (now < NEXT_WARNING.getOrDefault(player, Long.MIN_VALUE)) {
			return;
		}
		NEXT_WARNING.put(player, now + 1_200L);
		CyriVan.LOGGER.warn("Death player-state anomaly detected. This is diagnostic only, no player state was changed.");
		logSnapshot(player);
	}

	public static void logSnapshot(ServerPlayer player) {
		for (String line : snapshot(player)) {
			CyriVan.LOGGER.warn("[Player state] {}", line);
		}
	}

	/**
	 * Flags any non-finite health, max health, block reach, break speed or attack value. It also
	 * flags a survival player who cannot build or is ability-invulnerable; outside survival those
	 * two flags are ignored.
	 */
	static boolean suspicious(float health, double maximum, double reach, double mining, double attack, boolean survival, boolean mayBuild, boolean invulnerable) {
		return !Float.isFinite(health) || !Double.isFinite(maximum)
				|| !Double.isFinite(reach) || !Double.isFinite(mining) || !Double.isFinite(attack)
				|| (survival && (!mayBuild || invulnerable));
	}
}
