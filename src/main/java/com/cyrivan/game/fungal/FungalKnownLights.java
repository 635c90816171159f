/*
 * Keeps up to 64 light sources, each paired with the growth position it blocks and a retry time,
 * in insertion order. remember adds or updates entries, next hands out the first one that is due
 * and eligible, and defer delays one by 200 ticks while moving it to the back of that order. save
 * and load round-trip the positions but not the retry times.
 */
package com.cyrivan.game.fungal;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class FungalKnownLights {
    public static final int MAX_TAGS = 64;
    private static final int RETRY_DELAY = 200;

    /**
     * Insertion order decides which job next returns first, and defer relies on remove-then-put to
     * move an entry to the back.
     */
    private final Map<BlockPos, Tag> known = new LinkedHashMap<>();

    /**
     * Returns false for a new source when the map is full, or when the stored job is unchanged.
     * Replacing a job keeps its retry time and its place in the order, and immutable copies stop
     * later changes to a mutable position from altering a key.
     */
    public boolean remember(FungalObstructingLightSearch.Job job) {
        Tag previous = this.known.get(job.source());
        if (previous == null && this.known.size() >= MAX_TAGS) {
            return false;
        }
        if (previous != null && previous.job().equals(job)) {
            return false;
        }
        BlockPos source = job.source().immutable();
        this.known.put(source, new Tag(
            new FungalObstructingLightSearch.Job(job.blockedGrowth().immutable(), source),
            previous == null ? 0L : previous.retryAt()));
        return true;
    }

    public FungalObstructingLightSearch.Job next(
        long now,
        Predicate<FungalObstructingLightSearch.Job> eligible
    ) {
        // A retry time of 0 counts as due for any non-negative now; null is returned when nothing
        // is both due and eligible.
        for (Tag tag : this.known.values()) {
            if (now >= tag.retryAt() && eligible.test(tag.job())) {
                return tag.job();
            }
        }
        return null;
    }

    public void defer(BlockPos source, long now) {
        // A deferral at now 1000 makes the entry due at 1200, and reinserting it lets other
        // entries come first. An unknown source is ignored.
        Tag previous = this.known.remove(source);
        if (previous == null) return;
        this.known.put(previous.job().source(), new Tag(previous.job(), now + RETRY_DELAY));
    }

    public boolean forget(BlockPos source) {
        return this.known.remove(source) != null;
    }

    public boolean contains(BlockPos source) {
        return this.known.containsKey(source);
    }

    public boolean isEmpty() {
        return this.known.isEmpty();
    }

    /**
     * Retry times are not written, so every loaded entry is due at once.
     */
    public ListTag save() {
        ListTag list = new ListTag();
        for (Tag tag : this.known.values()) {
            CompoundTag row = new CompoundTag();
            row.putLong("Source", tag.job().source().asLong());
            row.putLong("Growth", tag.job().blockedGrowth().asLong());
            list.add(row);
        }
        return list;
    }

    public void load(ListTag list) {
        this.known.clear();
        // At most 64 rows are read. A later row with the same source replaces the earlier row's
        // growth position.
        for (int i = 0, max = Math.min(list.size(), MAX_TAGS); i < max; i++) {
            CompoundTag row = list.getCompound(i);
            // 4 is the NBT id of a long tag
            if (!row.contains("Source", 4)
                || !row.contains("Growth", 4)) continue;
            this.remember(new FungalObstructingLightSearch.Job(
                BlockPos.of(row.getLong("Growth")),
                BlockPos.of(row.getLong("Source"))));
        }
    }

    private record Tag(FungalObstructingLightSearch.Job job, long retryAt) {}
}
