/*
 * Answers whether a faith's age is active by evaluating FaithAgePolicy against saved religion
 * scores and church altars, with requirements read from config. status goes through snapshot,
 * which evaluates every faith once per server tick and caches the result per server, so repeated
 * queries within a tick are a map lookup. The weak keys let a server's entry be dropped once
 * nothing else holds that server.
 */
package com.cyrivan.game.world;

import com.cyrivan.config.GodConfig;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public final class FaithAgeLogic {
	private static final Map<MinecraftServer, AgeSnapshot> SNAPSHOTS = new WeakHashMap<>();

	private FaithAgeLogic() {}

	public static boolean isActive(ServerLevel level, GodType faith) {
		return status(level, faith).active();
	}

	public static FaithAgePolicy.Status status(ServerLevel level, GodType faith) {
		FaithAgePolicy.Requirements requirements = requirements();
		// A null level or faith is evaluated with no anchor, score or altars rather than touching
		// the cache.
		if (level == null || faith == null) return FaithAgePolicy.evaluate(faith, null, null, List.of(), requirements);
		AgeSnapshot cached = snapshot(level);
		// The snapshot holds an entry for every GodType value, so this is non-null for a non-null
		// faith.
		return cached.statuses().get(faith);
	}

	public static FaithAgePolicy.Requirements requirements() {
		return new FaithAgePolicy.Requirements(
				GodConfig.ageMinimumReligionScore(),
				GodConfig.ageMinimumAnchorAltars(),
				GodConfig.ageMinimumAnchorLevel(),
				GodConfig.ageCapitalAltarLevel()
		);
	}

	public static boolean supportsAge(GodType faith) {
		// Every faith except FIRE supports an age.
		return faith != null && faith != GodType.FIRE;
	}

	// Statuses are computed once per server tick and reused for every query in that tick.
	private static AgeSnapshot snapshot(ServerLevel level) {
		// The cache is keyed on the tick count, so saved-data or config changes made within a tick
		// show up only on the next tick.
		MinecraftServer server = level.getServer();
		long tick = server.getTickCount();
		AgeSnapshot cached = SNAPSHOTS.get(server);
		if (cached != null && cached.serverTick() == tick) return cached;

		CyriVanSavedData data = CyriVanSavedData.get(level);
		// Copies give the policy a fixed view for the whole evaluation.
		Map<GodType, CyriVanSavedData.ReligionScore> scores = Map.copyOf(data.religionScores());
		List<CyriVanSavedData.ChurchAltarRecord> altars = List.copyOf(data.churchAltarsView().values());
		FaithAgePolicy.Requirements requirements = requirements();
		// The leader is chosen once and passed as the anchor to every faith's evaluation.
		GodType anchor = FaithAgePolicy.selectLeader(scores, altars, requirements);
		EnumMap<GodType, FaithAgePolicy.Status> statuses = new EnumMap<>(GodType.class);
		for (GodType faith : GodType.values()) {
			statuses.put(faith, FaithAgePolicy.evaluate(
					faith,
					anchor,
					scores.get(faith),
					altars,
					requirements
			));
		}
		AgeSnapshot snapshot = new AgeSnapshot(tick, Map.copyOf(statuses));
		SNAPSHOTS.put(server, snapshot);
		return snapshot;
	}

	private record AgeSnapshot(long serverTick, Map<GodType, FaithAgePolicy.Status> statuses) {}
}
