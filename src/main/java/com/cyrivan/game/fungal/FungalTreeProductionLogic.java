/*
 * Keeps a saved per-level table of infested mushroom trees keyed by root stem, each with its cap
 * position and the game time of its next production. Stem and cap observations call discover,
 * which either reschedules a known tree or queues a bounded background walk with
 * FungalTreeDiscovery. A finished, eligible walk records the tree, maps its stems to the root and
 * schedules a block tick on the root. The public tick entry runs produce, which checks root and
 * cap, claims the cycle, calls the biomass delivery and schedules again. Only the tree table is
 * saved; the member map, retry times and slot count live in memory.
 */
package com.cyrivan.game.fungal;

import com.cyrivan.game.performance.GodServerWorkScheduler;
import com.cyrivan.registry.GodBlocks;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;

/** Durable production schedule for infested giant-mushroom trees. */
public final class FungalTreeProductionLogic extends SavedData {
    /**
     * New trees are refused once this many are tracked, though a tracked tree can still change its
     * cap; load stops reading at the same count.
     */
    static final int MAX_TREES = 16_384;

    /**
     * next is the earliest game time at which claim accepts the tree.
     */
    private record Tree(BlockPos cap, long next) { }

    private final Map<BlockPos, Tree> trees = new HashMap<>();
    /** Redirects every stem in a discovered tree to its canonical root. */
    private final Map<BlockPos, BlockPos> members = new LinkedHashMap<>();
    /**
     * Maps a walk origin to the game time before which it may not start another walk, bounded to
     * 1,024 origins.
     */
    private final Map<BlockPos, Long> discoveryAfter = new LinkedHashMap<>();
    /**
     * Counts queued walks that still hold a slot; every path of the job that returns true, or
     * throws, gives the slot back, while returning false keeps it.
     */
    private int activeDiscoveries;

    static FungalTreeProductionLogic get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(new Factory<>(FungalTreeProductionLogic::new, (tag, registries) -> load(tag)), "cyrivan_fungal_tree_production");
    }

    // Only the lowest stem block of a column starts a discovery.
    public static void observeStem(ServerLevel level, BlockPos pos) {
        // With the block below unloaded the column's base can't be judged, so nothing starts.
        if (!level.isLoaded(pos.below())) {
            return;
        }
        BlockState below = level.getBlockState(pos.below());
        if (!below.is(BlockTags.LOGS) && !below.is(GodBlocks.FUNGAL_INFESTED_WOOD.get())) {
            get(level).discover(level, pos);
        }
    }

    /**
     * Starts from the first infested-wood block in the 3×3×3 cube around the cap and stops there,
     * even if that discover call declines to start a walk.
     */
    public static void observeCap(ServerLevel level, BlockPos pos) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    BlockPos stem = pos.offset(dx, dy, dz);
                    if (level.isLoaded(stem) && level.getBlockState(stem).is(GodBlocks.FUNGAL_INFESTED_WOOD.get())) {
                        get(level).discover(level, stem);
                        return;
                    }
                }
            }
        }
    }

    private void discover(ServerLevel level, BlockPos pos) {
        if (!level.isLoaded(pos) || !level.getBlockState(pos).is(GodBlocks.FUNGAL_INFESTED_WOOD.get())) {
            return;
        }
        // A member entry can still point at a root that forget has removed, so the root is checked
        // against trees before it is trusted.
        BlockPos known = trees.containsKey(pos) ? pos : members.get(pos);
        if (known != null && trees.containsKey(known)) {
            schedule(level, known);
            return;
        }
        long now = level.getGameTime();
        // Bound both concurrent traversals and per-origin retries.
        if (activeDiscoveries >= 8 || now < discoveryAfter.getOrDefault(pos, Long.MIN_VALUE)) {
            return;
        }
        FungalTreeDiscovery scan = new FungalTreeDiscovery(pos);
        BlockPos origin = pos.immutable();
        ResourceKey<Level> dimension = level.dimension();
        // The job is keyed by dimension and packed origin; the slot and retry window are taken
        // only when enqueueUnique reports it queued.
        boolean queued = GodServerWorkScheduler.enqueueUnique(level.getServer(),
            "fungal-tree:" + dimension.location() + ":" + origin.asLong(),
            "fungal-growth", server -> {
            // If the level instance changed or the origin unloaded, the walk is abandoned without
            // recording anything.
            ServerLevel active = server.getLevel(dimension);
            if (active != level || !level.isLoaded(origin)) {
                activeDiscoveries--;
                return true;
            }
            boolean complete;
            try {
                complete = scan.advance(8, next -> inspect(level, next));
            } catch (RuntimeException failure) {
                // A broken world/block API must not leak a discovery slot.
                activeDiscoveries--;
                throw failure;
            }
            if (!complete) {
                return false;
            }
            activeDiscoveries--;
            // The root is checked again because the least stem may be an ordinary log or may have
            // changed during the walk; only infested wood is recorded.
            if (scan.eligible() && level.isLoaded(scan.root())
                && level.getBlockState(scan.root()).is(GodBlocks.FUNGAL_INFESTED_WOOD.get())) {
                recordTree(scan.root(), scan.cap(), level.getGameTime(), FungalMushroomBiomass.giantCycleTicks());
                // recordTree refuses new trees at MAX_TREES without signalling, so members and
                // scheduling follow only if the entry now exists.
                if (trees.containsKey(scan.root())) {
                    for (BlockPos stem : scan.stems()) {
                        remember(members, stem, scan.root(), 8_192);
                    }
                    schedule(level, scan.root());
                }
            }
            return true;
        });
        if (queued) {
            activeDiscoveries++;
            // An origin whose walk was queued at tick 1,000 cannot start another until tick 1,200;
            // an origin with no entry is never held back.
            remember(discoveryAfter, origin, now + 200L, 1_024);
        }
    }

    private static FungalTreeDiscovery.Cell inspect(ServerLevel level, BlockPos pos) {
        if (!level.isLoaded(pos)) {
            return FungalTreeDiscovery.Cell.UNLOADED;
        }
        BlockState state = level.getBlockState(pos);
        // Any block tagged as a log also counts as stem, so a walk can run through ordinary logs.
        if (state.is(GodBlocks.FUNGAL_INFESTED_WOOD.get()) || state.is(BlockTags.LOGS)) {
            return FungalTreeDiscovery.Cell.STEM;
        }
        if (state.is(GodBlocks.FUNGAL_INFESTED_BROWN_CAP.get())
            || state.is(GodBlocks.FUNGAL_INFESTED_RED_CAP.get())) {
            return FungalTreeDiscovery.Cell.CAP;
        }
        return state.is(GodBlocks.FUNGAL_ELDER_MUSHROOM.get())
            || state.is(GodBlocks.FUNGAL_GIANT_MUSHROOM.get())
            || state.is(GodBlocks.RED_FUNGAL_GIANT_MUSHROOM.get())
            ? FungalTreeDiscovery.Cell.NATIVE_MUSHROOM
            : FungalTreeDiscovery.Cell.OTHER;
    }

    /**
     * Evicts from the front of the map's iteration order; for the LinkedHashMaps here that is the
     * oldest insertion, and putting an existing key again keeps its old place.
     */
    private static <T> void remember(Map<BlockPos, T> cache, BlockPos pos, T value, int limit) {
        cache.put(pos.immutable(), value);
        while (cache.size() > limit) {
            cache.remove(cache.keySet().iterator().next());
        }
    }

    void recordTree(BlockPos root, BlockPos cap, long now, int cycle) {
        Tree old = trees.get(root);
        if (old == null && trees.size() >= MAX_TREES) {
            return;
        }
        // An unchanged cap writes nothing; a changed cap keeps old.next(), so rediscovering a tree
        // does not move its schedule.
        if (old == null || !old.cap().equals(cap)) {
            trees.put(root.immutable(), new Tree(cap.immutable(),
                old == null ? now + Math.max(1, cycle) : old.next()));
            setDirty();
        }
    }

    /**
     * Consumes one cycle when due: with next at 5,000, a call at 4,999 fails, and one at 5,000
     * succeeds and moves next to 5,000 plus the cycle.
     */
    boolean claim(BlockPos root, long now, int cycle) {
        Tree tree = trees.get(root);
        if (tree == null || now < tree.next()) {
            return false;
        }
        trees.put(root, new Tree(tree.cap(), now + Math.max(1, cycle)));
        setDirty();
        return true;
    }

    long nextProduction(BlockPos root) {
        return trees.containsKey(root) ? trees.get(root).next() : -1L;
    }

    int treeCount() {
        return trees.size();
    }

    public static void tick(ServerLevel level, BlockPos root) {
        get(level).produce(level, root, level.getGameTime());
    }

    boolean produce(ServerLevel level, BlockPos root, long now) {
        Tree tree = trees.get(root);
        if (tree == null) {
            return false;
        }
        // A scheduled tick can be stale. The tree remains durable and
        // production resumes once both root and cap are loaded.
        if (!level.isLoaded(root)) {
            return false;
        }
        // A root that is no longer infested wood ends the tree.
        if (!level.getBlockState(root).is(GodBlocks.FUNGAL_INFESTED_WOOD.get())) {
            forget(level, root);
            return false;
        }
        if (!level.isLoaded(tree.cap())) {
            // Polls for the cap to load every 20 to 200 ticks: a 1,200-tick cycle polls every 200,
            // a 5-tick cycle every 20.
            level.scheduleTick(root, level.getBlockState(root).getBlock(),
                Math.max(20, Math.min(200, FungalMushroomBiomass.giantCycleTicks())));
            return false;
        }
        if (inspect(level, tree.cap()) != FungalTreeDiscovery.Cell.CAP) {
            // The stored cap may have been destroyed or replaced.
            // Re-scan instead of guessing, because an unrelated native mushroom
            // above the old position is not an eligible fungal tree.
            forget(level, root);
            // Clearing the retry window lets this walk start at once instead of waiting out an
            // earlier attempt from the same root; forget has already removed the tree, so discover
            // walks rather than reschedules.
            discoveryAfter.remove(root);
            discover(level, root);
            return false;
        }
        boolean due = claim(root, now, FungalMushroomBiomass.giantCycleTicks());
        // A due cycle is spent by claim even when the surface check or delivery fails, so the next
        // attempt waits a full cycle.
        boolean delivered = due
            && FungalTerrainPolicy.canInfectSurface(level, tree.cap())
            && FungalMushroomBiomass.deliverConvertedTree(level, root, tree.cap());
        schedule(level, root);
        return delivered;
    }

    private void schedule(ServerLevel level, BlockPos root) {
        if (!level.isLoaded(root) || !level.getBlockState(root).is(GodBlocks.FUNGAL_INFESTED_WOOD.get())) {
            return;
        }
        // Every caller schedules a tracked root, so nextProduction is not -1 here. The delay is
        // capped at one cycle: with next 500 ticks away and a 300-tick cycle, the tick fires after
        // 300, produce finds the tree not yet due, and schedules again for the remaining 200.
        long delay = Math.max(1L, nextProduction(root) - level.getGameTime());
        level.scheduleTick(root, level.getBlockState(root).getBlock(),
            (int)Math.min(FungalMushroomBiomass.giantCycleTicks(), delay));
    }

    /**
     * Drops only the root's own member entry; other stems keep pointing at the removed root, which
     * discover guards against.
     */
    public static void forget(ServerLevel level, BlockPos root) {
        FungalTreeProductionLogic data = get(level);
        if (data.trees.remove(root) != null) {
            data.setDirty();
        }
        data.members.remove(root);
    }

    static FungalTreeProductionLogic load(CompoundTag tag) {
        FungalTreeProductionLogic data = new FungalTreeProductionLogic();
        // Member mappings and retry times are not saved, so after loading, a stem other than the
        // root is found again by a fresh walk.
        for (Tag value : tag.getList("trees", Tag.TAG_COMPOUND)) {
            if (data.trees.size() >= MAX_TREES) {
                break;
            }
            CompoundTag entry = (CompoundTag)value;
            BlockPos root = BlockPos.of(entry.getLong("root"));
            BlockPos cap = BlockPos.of(entry.getLong("cap"));
            // Reject corrupt rows whose cap lies implausibly far from the root.
            if (root.distSqr(cap) <= 786432.0) {
                // For example, a cap 500 blocks above its root, squared distance 250,000, is kept,
                // while one 1,000 blocks away, 1,000,000, is dropped; a negative next is raised to
                // 0.
                data.trees.put(root, new Tree(cap, Math.max(0L, entry.getLong("next"))));
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Writes each tree as packed root and cap longs plus next, the layout load reads back.
        ListTag entries = new ListTag();
        trees.forEach((root, tree) -> {
            CompoundTag entry = new CompoundTag();
            entry.putLong("root", root.asLong());
            entry.putLong("cap", tree.cap().asLong());
            entry.putLong("next", tree.next());
            entries.add(entry);
        });
        tag.put("trees", entries);
        return tag;
    }
}
