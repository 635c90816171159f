/*
 * Removes the territory visual blocks that consecrated ground leaves behind, spread over many
 * small scheduler work units. enqueue and enqueueShrink clear a node's stored visual records and
 * persist a cleanup job in the overworld data, holding the god type, dimension, center and a
 * radius widened by three. schedulePending registers one scheduler task per stored job, keyed by
 * the job id. Each process call picks the first loaded chunk in the job's progress map and scans
 * eight of its columns. It replaces blocks that have a replacement for the job's god, skipping
 * columns still inside live territory of the same god and dimension, then saves the progress.
 */
package com.cyrivan.game.world;

import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.performance.GodServerWorkScheduler;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/** Removes old consecration visuals in small cooperative passes. */
public final class GodTerritoryCleanupWork {
	/**
	 * A chunk has 256 columns, so clearing one chunk takes 32 work units.
	 */
	private static final int COLUMNS_PER_WORK_UNIT = 8;

	private GodTerritoryCleanupWork() {}

	public static void schedulePending(MinecraftServer server) {
		CyriVanWorldData data = CyriVanWorldData.get(server.overworld());
		// The loop runs over a copy of the job view, so the list it walks cannot change while
		// tasks are being enqueued.
		for (CyriVanWorldData.TerritoryCleanupJob job : new ArrayList<>(data.territoryCleanupJobsView())) {
			UUID id = job.id();
			GodServerWorkScheduler.enqueueUnique(
				server,
				"territory-cleanup:" + id,
				"territory-cleanup",
				activeServer -> process(activeServer, id)
			);
		}
	}

	/**
	 * Returns false without touching stored data when a different node has the same god,
	 * dimension, center and radius, because those visuals still belong to that node. Otherwise it
	 * stores a job three blocks wider than the node, so a radius of 10 becomes a cleanup radius of
	 * 13.
	 */
	public static boolean enqueue(
		ServerLevel level,
		CyriVanWorldData data,
		CyriVanWorldData.ConsecratedGroundNode removed
	) {
		if (hasEquivalentTerritory(data, removed)) return false;
		GodConsecrationLogic.clearStoredTerritoryVisualRecords(level, data, removed);
		data.addTerritoryCleanup(
			removed.id(),
			removed.godType(),
			removed.dimension(),
			removed.center(),
			removed.radius() + 3
		);
		return true;
	}

	/** Retires an old outer ring after activation of a smaller tier.
	 *
	 * <p>The cleanup uses the old radius plus a three-block margin, while
	 * active territory checks subtract any region that must remain owned.</p>
	 */
	public static void enqueueShrink(
		ServerLevel level,
		CyriVanWorldData data,
		CyriVanWorldData.ConsecratedGroundNode activeNode,
		int oldRadius
	) {
		// If the new radius is at least as large as the old one, there is no outer ring to retire.
		if (oldRadius <= activeNode.radius()) return;
		UUID cleanupId = UUID.randomUUID();
		// The temporary node gets a fresh id and the old radius, so the visual records it clears
		// and the job it queues cover the whole old area.
		CyriVanWorldData.ConsecratedGroundNode oldNode = new CyriVanWorldData.ConsecratedGroundNode(
			cleanupId,
			activeNode.godType(),
			activeNode.dimension(),
			activeNode.center(),
			activeNode.strength(),
			oldRadius
		);
		GodConsecrationLogic.clearStoredTerritoryVisualRecords(level, data, oldNode);
		data.addTerritoryCleanup(
			cleanupId,
			activeNode.godType(),
			activeNode.dimension(),
			activeNode.center(),
			oldRadius + 3
		);
	}

	private static boolean process(MinecraftServer server, UUID id) {
		CyriVanWorldData data = CyriVanWorldData.get(server.overworld());
		CyriVanWorldData.TerritoryCleanupJob job = data.territoryCleanupById(id).orElse(null);
		// Returning true here and at the later guards ends this task when the job, its level or a
		// loaded chunk is gone.
		if (job == null) return true;
		ServerLevel level = server.getLevel(job.dimension());
		if (level == null) return true;
		Map.Entry<Long, Integer> chunkWork = firstLoadedChunk(level, job);
		if (chunkWork == null) return true;
		long chunkKey = chunkWork.getKey();
		int chunkX = ChunkPos.getX(chunkKey);
		int chunkZ = ChunkPos.getZ(chunkKey);
		LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
		if (chunk == null) return true;
		LevelChunkSection[] sections = chunk.getSections();
		// The predicate lets maybeHas skip sections whose contents cannot hold any block that has
		// a replacement for this god.
		Predicate<BlockState> candidates = state -> GodConsecrationLogic.territoryVisualReplacement(
			job.godType(),
			state
		) != null;
		int nextColumn = chunkWork.getValue();
		// For example, a saved column of 248 gives a stop of 256, which finishes the chunk.
		int stopColumn = Math.min(256, nextColumn + COLUMNS_PER_WORK_UNIT);
		BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
		for (int column = nextColumn; column < stopColumn; column++) {
			// The low four bits give the local x and the high bits the local z, so column 37 maps
			// to x offset 5 and z offset 2.
			int x = (chunkX << 4) + (column & 15);
			int z = (chunkZ << 4) + (column >> 4);
			// The active-territory check keeps a shrink cleanup from erasing the inner area that
			// the live node still owns.
			if (!inside(job, x, z) || protectedByActiveTerritory(data, job, x, z)) continue;
			for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
				LevelChunkSection section = sections[sectionIndex];
				if (section.hasOnlyAir() || !section.maybeHas(candidates)) continue;
				// The section index is turned into the section's lowest block Y, and the range is
				// then clamped to the level's build limits.
				int startY = level.getSectionYFromSectionIndex(sectionIndex) << 4;
				int endY = Math.min(level.getMaxBuildHeight(), startY + 16);
				for (int y = Math.max(level.getMinBuildHeight(), startY); y < endY; y++) {
					position.set(x, y, z);
					BlockState state = level.getBlockState(position);
					BlockState replacement = GodConsecrationLogic.territoryVisualReplacement(job.godType(), state);
					if (replacement != null) level.setBlock(position, replacement, 3);
				}
			}
		}
		// The job is read again after advancing because the advance call may change or drop it.
		// The task returns true only when no job remains or none of its chunks is loaded.
		data.advanceTerritoryCleanup(id, chunkKey, stopColumn);
		CyriVanWorldData.TerritoryCleanupJob latest = data.territoryCleanupById(id).orElse(null);
		return latest == null || firstLoadedChunk(level, latest) == null;
	}

	private static Map.Entry<Long, Integer> firstLoadedChunk(
		ServerLevel level,
		CyriVanWorldData.TerritoryCleanupJob job
	) {
		for (Map.Entry<Long, Integer> candidate : job.chunkProgressView().entrySet()) {
			if (level.getChunkSource().getChunkNow(
				ChunkPos.getX(candidate.getKey()),
				ChunkPos.getZ(candidate.getKey())
			) != null) {
				return candidate;
			}
		}
		return null;
	}

	private static boolean hasEquivalentTerritory(
		CyriVanWorldData data,
		CyriVanWorldData.ConsecratedGroundNode removed
	) {
		// Checking both the reference and the id excludes the removed node itself from the match.
		return data.consecratedGroundView().stream().anyMatch(candidate ->
			candidate != removed
				&& !candidate.id().equals(removed.id())
				&& candidate.godType() == removed.godType()
				&& candidate.dimension() == removed.dimension()
				&& candidate.center().equals(removed.center())
				&& candidate.radius() == removed.radius()
		);
	}

	private static boolean protectedByActiveTerritory(
		CyriVanWorldData data,
		CyriVanWorldData.TerritoryCleanupJob job,
		int x,
		int z
	) {
		for (CyriVanWorldData.ConsecratedGroundNode node : data.consecratedGroundView()) {
			if (node.godType() != job.godType() || node.dimension() != job.dimension()) continue;
			double dx = node.center().getX() - x;
			double dz = node.center().getZ() - z;
			// Radii are squared as doubles, and a point exactly on the edge still counts as
			// protected.
			if (dx * dx + dz * dz <= (double) node.radius() * node.radius()) return true;
		}
		return false;
	}

	private static boolean inside(CyriVanWorldData.TerritoryCleanupJob job, int x, int z) {
		double dx = job.center().getX() - x;
		double dz = job.center().getZ() - z;
		return dx * dx + dz * dz <= (double) job.radius() * job.radius();
	}
}
