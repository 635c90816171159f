/*
 * Holds the state of the Soul Space reveal and of the free inspection view, shared by the
 * renderers through static accessors. A reveal starts from a server state packet or from
 * beginBreakthrough on pickup. tick, called with the game time, finishes a pickup reveal after 84
 * ticks. It ends any reveal 46 ticks after finishing, or after 240 ticks without finishing, or
 * when time goes backwards. Inspection can only be toggled while no reveal runs, since level > 0
 * marks a reveal.
 */
package com.cyrivan.client.spirit;

import com.cyrivan.game.ability.GodAbility;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.spirit.SoulSpacePolicy;
import com.cyrivan.network.SpiritCultivationStatePacket;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/// Client state for the Soul Space shown after a soul-level breakthrough or while inspecting it.
final class SoulSpaceClient {
	private static int level, memories;
	private static GodType faith;
	private static List<GodAbility> unlocked = List.of();
	/**
	 * finished is −1 until the reveal ends; from then on ending() counts ticks past it.
	 */
	private static long started, finished = -1;
	private static boolean inspecting, pickupReveal;

	private SoulSpaceClient() {
	}

	static void accept(SpiritCultivationStatePacket packet) {
		Minecraft minecraft = Minecraft.getInstance();
		// Losing the level or cultivable status clears everything, inspection included.
		if (minecraft.level == null || !SpiritDreamVisitClient.cultivable()) {
			reset();
			return;
		}
		// While a pickup reveal runs, server packets are ignored until reset.
		if (pickupReveal) return;
		long now = minecraft.level.getGameTime();
		// A new positive level, or one arriving after the last reveal finished, restarts the
		// reveal and ends any inspection.
		if (packet.soulLevel() > 0 && (level != packet.soulLevel() || finished >= 0)) {
			inspecting = false;
			level = packet.soulLevel();
			faith = GodType.PLANT;
			unlocked = SoulSpacePolicy.unlockedAt(faith, level);
			started = now;
			finished = -1;
			memories = packet.soulMemories();
			sound(SoundEvents.AMETHYST_BLOCK_CHIME, .7f);
		} else if (level > 0 && packet.soulLevel() == 0 && finished < 0) {
			if (packet.faith().equals("plant") && packet.points() >= SoulSpacePolicy.threshold(level)
					&& SoulSpacePolicy.remembers(packet.soulMemories(), level)) finish(now);
			else reset();
		}
	}

	/// Starts the reveal for a breakthrough earned on pickup; {@link #tick} finishes it after a delay.
	static void beginBreakthrough(GodType earnedFaith, int earnedLevel, long now) {
		// Ignored while a reveal is already running.
		if (earnedFaith == null || !SoulSpacePolicy.validLevel(earnedLevel) || level > 0) return;
		inspecting = false;
		pickupReveal = true;
		faith = earnedFaith;
		level = earnedLevel;
		// The god flag from the snapshot hides all ability icons.
		unlocked = SpiritCultivationClient.snapshot().god() ? List.of() : SoulSpacePolicy.unlockedAt(faith, level);
		started = now;
		finished = -1;
		sound(SoundEvents.AMETHYST_BLOCK_CHIME, earnedFaith == GodType.UNDEATH ? .54f : .8f);
	}

	private static void finish(long now) {
		finished = now;
		sound(SoundEvents.AMETHYST_BLOCK_RESONATE, faith == GodType.UNDEATH ? .7f : faith == GodType.LIFE ? 1.35f : 1.05f);
	}

	private static void sound(SoundEvent event, float pitch) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.level == null || minecraft.getCameraEntity() == null) return;
		Vec3 eye = minecraft.getCameraEntity().getEyePosition();
		// The sound plays locally at the camera eye at volume .36, so only this client hears it.
		minecraft.level.playLocalSound(eye.x, eye.y, eye.z, event, SoundSource.PLAYERS, .36f, pitch, false);
	}

	static void tick(long now) {
		if (level == 0) return;
		// For example, a pickup reveal started at tick 100 finishes at 184 and resets at 230.
		if (now < started || (finished >= 0 && now - finished >= 46) || (finished < 0 && now - started > 240)) reset();
		else if (pickupReveal && finished < 0 && now - started >= 84) finish(now);
	}

	static void toggleInspection() {
		// A running reveal blocks toggling, so inspection and a reveal never start together.
		if (level > 0) return;
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.level == null || !SpiritDreamVisitClient.cultivable()) return;
		inspecting = !inspecting;
		// Restarting the clock replays the opening animation each time inspection opens.
		if (inspecting) started = minecraft.level.getGameTime();
	}

	static boolean active() {
		return level > 0 || inspecting;
	}

	static boolean inspecting() {
		return inspecting;
	}

	static boolean pausesGathering() {
		return inspecting || pickupReveal;
	}

	static GodType faith() {
		return faith;
	}

	static int level() {
		return level;
	}

	static int memories() {
		return memories;
	}

	static List<GodAbility> unlocked() {
		return unlocked;
	}

	static double age(long tick, float partial) {
		// Clamped at 0 so a partial tick before the start never gives a negative age.
		return Math.max(0, tick - started + partial);
	}

	static double ending(long tick, float partial) {
		// Returns −1 while the reveal is unfinished.
		return finished < 0 ? -1 : tick - finished + partial;
	}

	static void reset() {
		level = memories = 0;
		faith = null;
		unlocked = List.of();
		started = 0;
		finished = -1;
		pickupReveal = inspecting = false;
	}
}
