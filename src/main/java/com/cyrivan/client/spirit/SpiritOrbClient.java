/*
 * Keeps the client's copy of spirit orbs between snapshot packets. accept merges each packet into
 * lights keyed by orb id and records pickup sparks, which the renderer reads each frame through
 * lights and sparks. Lights remember where and when their glide began, so a moved orb slides to
 * its new centre and a new one drifts in from its wisp source. Pickup timestamps drive recent and
 * inspectionHint, and reset clears everything.
 */
package com.cyrivan.client.spirit;

import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.spirit.SpiritOrbField;
import com.cyrivan.network.SpiritOrbSnapshotPacket;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/** Client-side state for spirit orb lights and pickup sparks. */
public final class SpiritOrbClient {
	/**
	 * Glides from previous to the orb centre over the 10 ticks after changed, then eases in from
	 * source with a smoothstep over the 18 ticks after born; at 9 ticks old that blend is 0.5 ×
	 * 0.5 × 2 = 0.5 of the way.
	 */
	record Light(GodType faith, SpiritOrbField.Orb orb, Vec3 previous, Vec3 source, long born, long changed) {
		Vec3 position(double time) {
			Vec3 settled = previous.lerp(orb.center(), Math.clamp((time - changed) / 10.0D, 0.0D, 1.0D));
			Vec3 live = new SpiritOrbField.Orb(orb.id(), settled).position(time);
			double birth = Math.clamp((time - born) / 18.0D, 0.0D, 1.0D);
			if (source == null || birth >= 1.0D) return live;
			double eased = birth * birth * (3.0D - 2.0D * birth);
			return source.lerp(live, eased);
		}
	}
	record Spark(Vec3 from, GodType faith, long tick, boolean breakthrough) {}
	private static final Map<Integer, Light> LIGHTS = new LinkedHashMap<>();
	private static final List<Spark> SPARKS = new ArrayList<>();
	private static GodType receivedFaith;
	private static long receivedAt = Long.MIN_VALUE;
	private static long firstPickup = Long.MIN_VALUE;
	private SpiritOrbClient() {}

	public static void accept(SpiritOrbSnapshotPacket packet) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.level == null || !SpiritDreamVisitClient.cultivable()) return;
		long tick = minecraft.level.getGameTime();
		if (packet.faith() == null) {
			LIGHTS.clear();
			return;
		}
		GodType faith = packet.faith();
		Map<Integer, Light> updated = new LinkedHashMap<>();
		for (SpiritOrbField.Orb orb : packet.orbs()) {
			Light old = LIGHTS.get(orb.id());
			// An unchanged orb keeps its old Light so its glide and fade-in timers do not restart;
			// a new id starts at its centre with born and changed set to now.
			if (old != null && old.orb().equals(orb)) updated.put(orb.id(), old);
			else if (old == null) updated.put(orb.id(), new Light(faith, orb, orb.center(), SpiritDreamClient.wispSource(orb.center(), faith), tick, tick));
			else {
				// A moved orb starts its new glide from wherever the old glide had reached,
				// keeping source and born, so it neither jumps nor replays its arrival.
				Vec3 arrived = old.previous().lerp(old.orb().center(), Math.clamp((tick - old.changed()) / 10.0D, 0.0D, 1.0D));
				updated.put(orb.id(), new Light(faith, orb, arrived, old.source(), old.born(), tick));
			}
		}
		if (packet.collected() != null && minecraft.getCameraEntity() != null) {
			Light old = LIGHTS.get(packet.collected().id());
			// Read before the map is replaced, so the spark starts where the collected light was
			// last drawn.
			Vec3 visible = old == null ? packet.collected().position(tick) : old.position(tick);
			boolean breakthrough = packet.levelUp() > 0;
			// Drops sparks past 18 ticks (32 for a breakthrough) or stamped after now, then the
			// oldest if four remain, so the list never exceeds four.
			SPARKS.removeIf(spark -> tick - spark.tick() >= (spark.breakthrough() ? 32 : 18) || tick < spark.tick());
			if (SPARKS.size() == 4) SPARKS.removeFirst();
			SPARKS.add(new Spark(visible, faith, tick, breakthrough));
			receivedFaith = faith;
			receivedAt = tick;
			if (firstPickup == Long.MIN_VALUE) firstPickup = tick;
			if (breakthrough) SoulSpaceClient.beginBreakthrough(faith, packet.levelUp(), tick);
			else {
				Vec3 eye = minecraft.getCameraEntity().getEyePosition();
				minecraft.level.playLocalSound(eye.x, eye.y, eye.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.16F, 1.5F, false);
			}
		}
		// Only this faith's lights are replaced: other faiths' orbs survive, and this faith's orbs
		// missing from the packet vanish.
		LIGHTS.values().removeIf(light -> light.faith() == faith);
		LIGHTS.putAll(updated);
	}

	static Collection<Light> lights() { return LIGHTS.values(); }
	static List<Spark> sparks() { return SPARKS; }
	static boolean gatheringStarted() { return receivedFaith != null; }
	static boolean inspectionHint(long tick) {
		return firstPickup != Long.MIN_VALUE && tick - firstPickup >= 35L && tick - firstPickup < 110L;
	}
	static GodType recent(long tick) {
		return receivedFaith != null && tick >= receivedAt && tick - receivedAt < 35L ? receivedFaith : null;
	}
	static void reset() {
		LIGHTS.clear();
		SPARKS.clear();
		receivedFaith = null;
		firstPickup = Long.MIN_VALUE;
		receivedAt = Long.MIN_VALUE;
	}
}
