/*
 * Keeps one Session per player UUID in a static map, holding the sanctuary site chosen at the
 * visit anchor, the SpiritMirrorPassage that decides inside or outside, a lazily built hyperform,
 * the last accepted packet sequence and a 20-tick request window. cross checks a client crossing
 * packet against rate, timing, loaded chunks, distances to the anchor, to the last cultivation
 * position and to the site, then replays the move through the passage; only when the passage
 * agrees is SpiritCultivation told about the new position. withinReach and strength use the
 * passage and form while the player is inside, and plain anchor distance or zero otherwise.
 */
package com.cyrivan.game.spirit;

import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.SpiritRefractionCrossPacket;
import com.cyrivan.network.SpiritRefractionStatePacket;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side authority over crossings into the refraction sanctuary.
 *
 * <p>A player cannot send themselves "inside": a crossing is granted only when
 * the server's own passage confirms it. All movement is measured from the
 * trusted visit anchor, and while inside the player stays tethered to it.</p>
 */
public final class SpiritRefractionDomain {
	/**
	 * Sessions are removed only through clear and reset.
	 */
	private static final Map<UUID, Session> SESSIONS = new HashMap<>();

	private static final class Session {
		final SpiritHyperforms.Site site;
		final SpiritMirrorPassage passage = new SpiritMirrorPassage();
		SpiritHyperform form;
		long sequence;
		long window;
		int requests;

		Session(ServerPlayer player, Vec3 anchor) {
			long seed = SpiritRefractionEnergy.siteSeed(
					BiomeManager.obfuscateSeed(player.serverLevel().getSeed()),
					player.level().dimension().location().toString());
			// Picks the first SANCTUARY site generated around the anchor; orElseThrow fails the
			// crossing if there is none.
			site = SpiritHyperforms.sites(anchor, seed).stream()
					.filter(s -> s.family() == SpiritHyperform.Family.SANCTUARY)
					.findFirst().orElseThrow();
		}
	}

	private SpiritRefractionDomain() {
	}

	public static boolean inside(ServerPlayer player) {
		Session session = SESSIONS.get(player.getUUID());
		// A session alone is not enough: the visit must still be active and the passage must
		// report inside.
		return SpiritDreamInvitations.active(player) && session != null && session.passage.inside();
	}

	public static void clear(ServerPlayer player) {
		SESSIONS.remove(player.getUUID());
	}

	public static void reset() {
		SESSIONS.clear();
	}

	public static boolean withinReach(ServerPlayer player, Vec3 position) {
		if (DeathCalling.bodyless(player)) {
			// A bodyless soul is measured from its own position and must stay within 4 blocks,
			// since the squared distance must be below 16.
			return position.distanceToSqr(player.position()) < 16.0;
		}
		Vec3 anchor = SpiritDreamInvitations.anchor(player);
		if (anchor == null) {
			return false;
		}
		if (!inside(player)) {
			// Outside the sanctuary, squared distance to the anchor may be at most range² plus
			// 0.01; with range 8 that is 64.01.
			return position.distanceToSqr(anchor) <= SpiritCultivation.range(player)
					* SpiritCultivation.range(player) + 0.01;
		}
		SpiritMirrorPassage passage = SESSIONS.get(player.getUUID()).passage;
		// The passage is advanced to the current game time before the tethered reach check, which
		// compares eye-level points: the anchor raised by 1 and the position raised by the eye
		// height.
		passage.update(player.level().getGameTime());
		return passage.withinReach(anchor.add(0.0, 1.0, 0.0),
				position.add(0.0, eyeHeight(), 0.0), SpiritCultivation.range(player));
	}

	public static double strength(ServerPlayer player, Vec3 position) {
		Session session = SESSIONS.get(player.getUUID());
		return inside(player) ? SpiritRefractionEnergy.strength(SpiritRefractionEnergy.coordinates(
				session.form, position.add(0.0, eyeHeight(), 0.0), player.level().getGameTime())) : 0.0;
	}

	public static void cross(ServerPlayer player, SpiritRefractionCrossPacket packet) {
		if (!SpiritDreamInvitations.active(player)) {
			acknowledge(player, packet.sequence(), false);
			return;
		}
		Vec3 anchor = SpiritDreamInvitations.anchor(player);
		// The session and its site are fixed from the anchor at the first crossing and are kept
		// until clear or reset.
		Session session = SESSIONS.computeIfAbsent(player.getUUID(),
				id -> new Session(player, anchor));
		long now = player.level().getGameTime();
		// Repeated or out-of-order sequences are dropped without a reply.
		if (packet.sequence() <= session.sequence) {
			return;
		}
		session.sequence = packet.sequence();
		// The window restarts once 20 ticks have passed or when game time is earlier than the
		// window start.
		if (now - session.window >= 20L || now < session.window) {
			session.window = now;
			session.requests = 0;
		}
		// At most 8 requests per window; the 9th is rejected with a reply, and later ones are
		// dropped silently until the window restarts.
		if (++session.requests > 8) {
			if (session.requests == 9) {
				reject(player, session, packet.sequence());
			}
			return;
		}

		// Packet positions are at eye level; subtracting the fixed eye height gives foot positions
		// for the chunk, anchor and last-position checks.
		Vec3 from = packet.from().subtract(0.0, eyeHeight(), 0.0);
		Vec3 to = packet.to().subtract(0.0, eyeHeight(), 0.0);
		Vec3 previous = SpiritCultivation.lastPosition(player);
		// Movement allowed since the last cultivation tick is 0.2 blocks per tick plus 2, capped
		// at range; for example 10 ticks give 4 blocks.
		double allowance = previous == null ? SpiritCultivation.range(player) : Math.min(
				SpiritCultivation.range(player), 0.2 * Math.max(0L,
						now - SpiritCultivation.lastTick(player)) + 2.0);
		double range = SpiritCultivation.range(player);
		// Rejects ticks more than 80 away from server time, a packet that claims the state the
		// passage is already in, unloaded endpoints, an entering move ending beyond range + 2 of
		// the anchor, a start too far from the last position, or a start farther than 2·scale +
		// 0.5 from the site centre.
		if (packet.tick() > now + 80L || packet.tick() < now - 80L
				|| packet.entering() == session.passage.inside()
				|| !player.level().hasChunkAt(BlockPos.containing(from))
				|| !player.level().hasChunkAt(BlockPos.containing(to))
				|| packet.entering() && (from.distanceToSqr(anchor) > (range + 2.0) * (range + 2.0)
						|| to.distanceToSqr(anchor) > (range + 2.0) * (range + 2.0))
				|| previous != null && from.distanceToSqr(previous) > allowance * allowance
				|| session.site.center().distanceToSqr(packet.from())
						> Math.pow(session.site.scale() * 2.0 + 0.5, 2.0)) {
			reject(player, session, packet.sequence());
			return;
		}
		// The hyperform is built once per session, on the first crossing that passes the checks.
		if (session.form == null) {
			session.form = new SpiritHyperform(session.site.center(), session.site.scale(),
					session.site.seed(), session.site.family());
		}

		// The server's passage must accept the move and end in the claimed state; when entering,
		// the destination must also be within tethered reach of the anchor.
		if (!session.passage.move(packet.from(), packet.to(), List.of(session.form), packet.tick())
				|| session.passage.inside() != packet.entering()
				|| packet.entering() && !session.passage.withinReach(anchor.add(0.0, 1.0, 0.0),
						packet.to(), range)) {
			reject(player, session, packet.sequence());
			return;
		}
		SpiritCultivation.domainChanged(player, to, now);
		acknowledge(player, packet.sequence(), session.passage.inside());
	}

	private static void reject(ServerPlayer player, Session session, long sequence) {
		// Rejection always returns the passage to outside, interrupts cultivation and tells the
		// client it is outside.
		session.passage.reset();
		SpiritCultivation.interrupt(player);
		acknowledge(player, sequence, false);
	}

	private static void acknowledge(ServerPlayer player, long sequence, boolean inside) {
		CyriVanNetwork.sendToPlayer(player, new SpiritRefractionStatePacket(sequence, inside));
	}

	private static float eyeHeight() {
		// Uses the armor stand's eye height, a fixed value that does not change with the player's
		// pose.
		return EntityType.ARMOR_STAND.getDimensions().eyeHeight();
	}
}
