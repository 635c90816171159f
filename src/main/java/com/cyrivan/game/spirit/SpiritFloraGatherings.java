/*
 * Chooses at most two sites from flora signals and eases each site's strength, organization and
 * response every tick. select first carries over existing sites, resupplying each from a signal
 * exactly at its centre, and keeps those that have not faded out and lie at least 18 units from
 * sites kept before them. It then fills any free slots with the best-scoring new signals that pass
 * the same spacing test. A Site owns a SpiritFloraBlossom seeded from its position, and its
 * partial-tick getters blend the previous and current tick values.
 */
package com.cyrivan.game.spirit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Deterministic selection of flora supply signals into a small bounded set of sites. */
public final class SpiritFloraGatherings {
    /**
     * New signals need strength 0.2, but an existing site stays supplied down to RETAIN_PRESENCE
     * (0.12), so a site created at 0.2 survives a dip to 0.15.
     */
    public static final int MAX_SITES = 2; public static final double SEPARATION = 18.0, RETAIN_PRESENCE = 0.12;

    public record Signal(Vec3 position, double strength, double organization) {
        public Signal(Vec3 position, double strength) { this(position, strength, 0); }
    }

    public static final class Site {
        private final Vec3 center; private final SpiritFloraBlossom blossom;
        /**
         * Each eased value keeps a previous-tick copy for interpolation.
         */
        private double previousStrength, strength, targetStrength;
        private double previousOrganization, organization, targetOrganization, previousResponse, response; private int age;

        private Site(Signal signal, long seed) {
            // The blossom is built from the clamped initial strength.
            center = signal.position(); strength = Math.clamp(signal.strength(), 0.0, 1.0); previousStrength = strength;
            supply(signal.strength(), signal.organization());
            organization = previousOrganization = targetOrganization; blossom = new SpiritFloraBlossom(seed, strength);
        }

        public Vec3 center() { return center; } public double strength() { return strength; }
        public double strength(float partialTick) { return previousStrength + (strength - previousStrength) * partialTick; }
        public double organization(float partialTick) { return previousOrganization + (organization - previousOrganization) * partialTick; }
        public double targetStrength() { return targetStrength; }
        public boolean supplied() { return targetStrength > 0.0; }
        public SpiritFloraBlossom blossom() { return blossom; }
        public double response(float partialTick) { return previousResponse + (response - previousResponse) * partialTick; }
        /**
         * Fades in over the first 40 ticks and scales with a smoothstep of strength/0.12. For
         * example, strength 0.06 gives life 0.5 and a factor of 0.5.
         */
        public float opacity(float partialTick) { double life = Math.clamp(strength(partialTick) / RETAIN_PRESENCE, 0.0, 1.0); return (float) (Math.min(1.0F, (age + partialTick) / 40.0F) * life * life * (3.0 - 2.0 * life)); }
        /** Rises from zero to one over the first eighty ticks. */
        public double growth(float partialTick) { return Math.min(1.0, (age + partialTick) / 80.0); }

        private void supply(double rawStrength, double rawOrganization) {
            // Below RETAIN_PRESENCE or when non-finite, the target drops to zero, and organization
            // then targets zero as well.
            targetStrength = Double.isFinite(rawStrength) && rawStrength >= RETAIN_PRESENCE ? Math.clamp(rawStrength, 0.0, 1.0) : 0.0;
            targetOrganization = Double.isFinite(rawOrganization) && targetStrength > 0.0 ? Math.clamp(rawOrganization, 0.0, 1.0) : 0.0;
        }

        /**
         * select drops a site only once its target is zero and both strength and response have
         * decayed below 0.005.
         */
        private boolean finished() { return targetStrength == 0.0 && strength < 0.005 && response < 0.005; }

        /** Eases strength, organization and response toward their targets. */
        public void tick(boolean reachable, Vec3 sphere) {
            age++; previousStrength = strength; previousOrganization = organization;
            // Each tick closes 2.5% of the gap, so a step change halves in about 27 ticks.
            strength += (targetStrength - strength) * 0.025; organization += (targetOrganization - organization) * 0.025;
            previousResponse = response;
            // Response grows as the soul comes within six blocks of a supplied site.
            double distance = sphere.distanceTo(center);
            // The target is full at 3 units or closer and zero at 6 or more (4.5 gives 0.5), and
            // it is scaled down while strength is under 0.2.
            double target = reachable && supplied() ? Math.clamp((6.0 - distance) / 3.0, 0.0, 1.0) * Math.min(1.0, strength / 0.2) : 0.0;
            response += (target - response) * 0.045;
        }
    }

    private SpiritFloraGatherings() {}

    public static List<Site> select(List<Signal> signals, List<Site> existing, Vec3 center, double radius, long seed) {
        // The usable radius is 4 less than the one requested, capped at 100. For example, radius
        // 24 gives 20, and any radius under 10 gives no sites.
        var fitted = Math.min(100.0, radius - 4.0);
        if (!Double.isFinite(fitted) || fitted < 6.0) return List.of();
        var candidates = signals.stream().filter(signal -> valid(signal, center, fitted))
            .sorted(Comparator.comparingDouble((Signal signal) -> -score(signal, center, seed))
                .thenComparingDouble(signal -> signal.position().x).thenComparingDouble(signal -> signal.position().z)).toList();
        var result = new ArrayList<Site>(MAX_SITES);
        for (var site : existing) {
            if (result.size() == MAX_SITES) break;
            // Only an exact position match resupplies a site; otherwise its supply is zero and it
            // starts fading.
            var source = signals.stream().filter(signal -> inside(signal, center, fitted) && Double.isFinite(signal.strength())
                && signal.position().equals(site.center())).findFirst().orElse(null);
            site.supply(source == null ? 0 : source.strength(), source == null ? 0 : source.organization());
            // A site whose centre lies within 18 units of an earlier kept site is dropped, even if
            // it is still supplied.
            if (!site.finished() && separated(result, site.center())) result.add(site);
        }
        for (var candidate : candidates) {
            if (result.size() == MAX_SITES) break;
            // This also rejects a candidate at a kept site's own position, since its distance is
            // zero.
            if (!separated(result, candidate.position())) continue;
            // The blossom seed comes from the floored position and the world seed.
            long sourceSeed = SpiritPresence.detailSeed((int) Math.floor(candidate.position().x), (int) Math.floor(candidate.position().y), (int) Math.floor(candidate.position().z), seed);
            result.add(new Site(candidate, sourceSeed));
        }
        return List.copyOf(result);
    }

    private static boolean valid(Signal signal, Vec3 center, double radius) {
        return Double.isFinite(signal.strength()) && signal.strength() >= 0.2 && inside(signal, center, radius);
    }

    private static boolean inside(Signal signal, Vec3 center, double radius) {
        double distance = signal.position().distanceToSqr(center);
        // Signals nearer than 6 units (36 squared) or beyond the radius are excluded.
        return Double.isFinite(distance) && distance >= 36.0 && distance <= radius * radius;
    }

    private static boolean separated(List<Site> selected, Vec3 position) {
        return selected.stream().noneMatch(site -> site.center().distanceToSqr(position) < SEPARATION * SEPARATION);
    }

    private static double score(Signal signal, Vec3 center, long seed) {
        long identity = SpiritPresence.detailSeed((int) Math.floor(signal.position().x), (int) Math.floor(signal.position().y), (int) Math.floor(signal.position().z), seed);
        // Strength dominates (up to 6), each unit of distance costs 0.04, and a hashed identity
        // adds under 0.25 to break near ties. For example, strength 0.5 at distance 10 scores 2.6
        // plus that term.
        return Math.min(1.0, signal.strength()) * 6.0 - signal.position().distanceTo(center) * 0.04 + Math.floorMod(identity, 1000) * 0.00025;
    }
}
