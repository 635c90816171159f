/*
 * Keeps up to 81 flora sources nearest a viewer and turns them into gathering sites. observe
 * replaces the whole set from fresh candidates but keeps stored readings for positions already
 * known. refresh re-reads one source per call, at most once per five ticks, taking either the next
 * position in round-robin order or, every third turn, a current site's block. After any change,
 * reconcile passes every source's signal, along with the previous sites, to
 * SpiritFloraGatherings.select, so sites persist across updates.
 */
package com.cyrivan.game.spirit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * A bounded, rotating set of flora sources that feeds the selected gathering {@link #sites()}.
 */
public final class SpiritFloraEcology {
    public static final int MAX_SOURCES = 81, REFRESH_TICKS = 5;

    /**
     * Strengths are clamped to [0, 1], and non-finite ones become 0. The signal's strength is
     * natural plus altar, capped at 1, and its organization is the altar strength.
     */
    public record Source(BlockPos position, double natural, double altar) {
        public Source { position = position.immutable(); natural = finiteStrength(natural); altar = finiteStrength(altar); }
        public SpiritFloraGatherings.Signal signal() {
            return new SpiritFloraGatherings.Signal(position.getCenter(), Math.min(1.0, natural + altar), altar);
        }
    }

    private Map<BlockPos, Source> sources = new LinkedHashMap<>();
    private List<BlockPos> order = List.of();
    private List<SpiritFloraGatherings.Site> sites = List.of();
    /**
     * lastRead starts at Long.MIN_VALUE to mean no read yet; origin and reach hold defaults until
     * observe runs.
     */
    private Vec3 origin = Vec3.ZERO; private double reach = 24.0; private long seed, lastRead = Long.MIN_VALUE; private int cursor, priorityCursor, turns;

    public List<SpiritFloraGatherings.Site> sites() { return sites; }
    public Source source(BlockPos position) { return sources.get(position); }
    public int size() { return sources.size(); }

    /** Bound immutable plant candidates into a deterministic rotating buffer. */
    public void observe(List<Source> candidates, Vec3 viewer, double range, long worldSeed) {
        origin = viewer; reach = range; seed = worldSeed;
        var next = new LinkedHashMap<BlockPos, Source>();
        // Keeps the nearest candidates by squared distance to the viewer, breaking ties by x, y
        // and z. A position already known keeps its stored reading instead of the candidate.
        candidates.stream().sorted(Comparator.comparingDouble((Source source) -> source.position().getCenter().distanceToSqr(viewer))
            .thenComparingInt(source -> source.position().getX()).thenComparingInt(source -> source.position().getY())
            .thenComparingInt(source -> source.position().getZ())).limit(MAX_SOURCES).forEach(source -> next.put(source.position(), sources.getOrDefault(source.position(), source)));
        // The cursor wraps into the new size, so the round-robin carries on rather than
        // restarting.
        sources = next; order = List.copyOf(next.keySet()); cursor = order.isEmpty() ? 0 : Math.floorMod(cursor, order.size()); reconcile();
    }

    /** Re-read at most one source per refresh interval; every third turn prefers a selected site's own source. */
    public boolean refresh(long ticks, Predicate<BlockPos> tracked, Function<BlockPos, Source> reader) {
        // A tick count lower than the last read is not throttled.
        if (order.isEmpty() || lastRead != Long.MIN_VALUE && ticks >= lastRead && ticks - lastRead < REFRESH_TICKS) return false;
        // This is set before the checks below, so a failed read still uses up the interval.
        lastRead = ticks;
        BlockPos position = null;
        if (turns++ % 3 == 0 && !sites.isEmpty()) {
            var priority = sites.get(Math.floorMod(priorityCursor++, sites.size()));
            // New sites are centred on block centres, so containing recovers the source block.
            var candidate = BlockPos.containing(priority.center());
            if (sources.containsKey(candidate)) position = candidate;
        }
        if (position == null) { position = order.get(cursor); cursor = (cursor + 1) % order.size(); }
        if (!tracked.test(position)) return false;
        var source = reader.apply(position);
        // Only a reading for the same position is stored, and true means the sites were
        // recomputed.
        if (source == null || !source.position().equals(position)) return false;
        sources.put(position, source); reconcile(); return true;
    }

    private void reconcile() {
        var signals = new ArrayList<SpiritFloraGatherings.Signal>(sources.size());
        for (var source : sources.values()) signals.add(source.signal());
        sites = SpiritFloraGatherings.select(signals, sites, origin, reach, seed);
    }
    private static double finiteStrength(double value) { return Double.isFinite(value) ? Math.clamp(value, 0, 1) : 0; }
}
