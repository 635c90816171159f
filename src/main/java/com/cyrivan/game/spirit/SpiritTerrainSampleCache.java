/*
 * Caches terrain trace samples with least-recently-used eviction and records which 8-block cells
 * changed at which revision. get fills the cache on a miss and indexes each stored key by its
 * block column and by its chunk, so invalidation can remove just the affected samples. Each
 * invalidation bumps a shared revision and stamps every touched cell. Callers keep a revision
 * stamp and ask changedSince, which also reports true when the stamp predates records evicted from
 * the bounded change log.
 */
package com.cyrivan.game.spirit;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.world.level.ChunkPos;

/** Access-ordered cache of terrain trace samples, indexed by column and chunk, with per-cell change revisions. */
public final class SpiritTerrainSampleCache {
    public static final int MAX_SAMPLES = 8192;
    public static final int MAX_DIRTY_CELLS = 1024;
    /**
     * Samples at different heights or with different cave flags in one column are separate keys,
     * but they share one column and one chunk bucket.
     */
    public record Key(int x, int y, int z, boolean cave) {}

    /**
     * Access order puts the least recently read sample first, and that entry is evicted when the
     * cache is full.
     */
    private final LinkedHashMap<Key, SpiritTerrainTrace.Sample> samples = new LinkedHashMap<>(128, .75f, true);
    private final Map<Long, Set<Key>> columns = new HashMap<>();
    private final Map<Long, Set<Key>> chunks = new HashMap<>();
    private final int capacity;
    /**
     * Cell key to the revision that last touched it, in stamping order, so the first entry is
     * always the oldest.
     */
    private final LinkedHashMap<Long, Long> changed = new LinkedHashMap<>();
    private long revision;
    /**
     * Highest revision dropped from the change log; stamps older than it can no longer be answered
     * exactly.
     */
    private long forgotten;
    private long misses;

    public SpiritTerrainSampleCache() { this(MAX_SAMPLES); }

    public SpiritTerrainSampleCache(int samples) {
        if (samples < 1 || samples > MAX_SAMPLES) throw new IllegalArgumentException("Invalid terrain cache capacity");
        this.capacity = samples;
    }

    public SpiritTerrainTrace.Sample get(Key key, Supplier<SpiritTerrainTrace.Sample> generator) {
        SpiritTerrainTrace.Sample cached = samples.get(key);
        if (cached != null) return cached;
        misses++;
        SpiritTerrainTrace.Sample generated = generator.get();
        // Unknown samples are returned without being stored, so the next call runs the generator
        // again and counts another miss.
        if (!generated.known()) return generated;
        if (samples.size() >= capacity) remove(samples.firstEntry().getKey());
        samples.put(key, generated);
        columns.computeIfAbsent(ChunkPos.asLong(key.x, key.z), ignored -> new HashSet<>()).add(key);
        chunks.computeIfAbsent(ChunkPos.asLong(Math.floorDiv(key.x, 16), Math.floorDiv(key.z, 16)), ignored -> new HashSet<>()).add(key);
        return generated;
    }

    public int size() { return samples.size(); }
    public long misses() { return misses; }
    public long revision() { return revision; }

    public void invalidateColumn(int x, int z) {
        Set<Key> keys = columns.remove(ChunkPos.asLong(x, z));
        if (keys != null) for (Key key : keys) remove(key);
        mark(x, z, x, z);
    }

    /** Drops every cached sample of one 16x16 chunk and marks its cells as changed. */
    public void invalidateChunk(int chunkX, int chunkZ) {
        var keys = chunks.remove(ChunkPos.asLong(chunkX, chunkZ));
        if (keys != null) for (Key key : keys) remove(key);
        mark(chunkX * 16, chunkZ * 16, chunkX * 16 + 15, chunkZ * 16 + 15);
    }

    private void remove(Key key) {
        samples.remove(key);
        drop(columns, ChunkPos.asLong(key.x, key.z), key);
        drop(chunks, ChunkPos.asLong(Math.floorDiv(key.x, 16), Math.floorDiv(key.z, 16)), key);
    }
    private static void drop(Map<Long, Set<Key>> bucket, long id, Key key) {
        Set<Key> keys = bucket.get(id);
        if (keys == null) return;
        keys.remove(key);
        if (keys.isEmpty()) bucket.remove(id);
    }

    /** Stamps every 8-block cell touching the area with a new revision, forgetting the oldest past MAX_DIRTY_CELLS. */
    private void mark(int minX, int minZ, int maxX, int maxZ) {
        revision++;
        // Starting one block before the area also stamps the cell to the west or north when the
        // area begins on a cell boundary: column x = 16 stamps cells 1 and 2, while x = 17 stamps
        // only cell 2.
        for (int z = Math.floorDiv(minZ - 1, 8); z <= Math.floorDiv(maxZ, 8); z++)
            for (int x = Math.floorDiv(minX - 1, 8); x <= Math.floorDiv(maxX, 8); x++) {
                long id = ChunkPos.asLong(x, z);
                // Removing before putting moves a re-stamped cell to the end, so eviction always
                // takes the least recently stamped cell.
                changed.remove(id);
                changed.put(id, revision);
                if (changed.size() > MAX_DIRTY_CELLS) {
                    var evicted = changed.pollFirstEntry();
                    forgotten = Math.max(forgotten, evicted.getValue());
                }
            }
    }
    public boolean changedSince(int cellX, int cellZ, long stamp) {
        // A cell missing from the log counts as revision 0, meaning unchanged unless the stamp is
        // older than what was forgotten.
        return stamp < forgotten || changed.getOrDefault(ChunkPos.asLong(cellX, cellZ), 0L) > stamp;
    }
    public void clear() {
        // Setting forgotten to the new revision makes every stamp taken before clearing report a
        // change for every cell.
        samples.clear(); columns.clear(); chunks.clear(); changed.clear(); forgotten = ++revision;
    }
}
