/*
 * Builds and holds the client-side dream scene around a centre block, split into 8-block cells
 * that each carry a traced terrain patch, a sampled faith influence and sometimes a decorative
 * detail. A Builder is made first, advance() is called repeatedly until it returns true, and
 * finish() then creates the scene. A new Builder takes the field, ecology, arrival triangles, cave
 * flag, untouched terrain samples, influences and matching details from the previous scene, so
 * only changed or new work is redone. Once built, the scene answers colour, mist, habitat and seed
 * queries. refreshEcology and placeWraithFronds are the only calls that later change its
 * gatherings, destinations and frond timing.
 */
package com.cyrivan.client.spirit;

import com.cyrivan.client.ui.ConsecratedGroundClientState;
import com.cyrivan.game.alignment.FaithColors;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.spirit.SpiritDreamCollision;
import com.cyrivan.game.spirit.SpiritDreamCurrents;
import com.cyrivan.game.spirit.SpiritDreamField;
import com.cyrivan.game.spirit.SpiritDreamLandscape;
import com.cyrivan.game.spirit.SpiritDreamMesh;
import com.cyrivan.game.spirit.SpiritDreamSky;
import com.cyrivan.game.spirit.SpiritEnvironment;
import com.cyrivan.game.spirit.SpiritFloraEcology;
import com.cyrivan.game.spirit.SpiritFloraGatherings;
import com.cyrivan.game.spirit.SpiritGreatSpirit;
import com.cyrivan.game.spirit.SpiritHyperforms;
import com.cyrivan.game.spirit.SpiritLights;
import com.cyrivan.game.spirit.SpiritPresence;
import com.cyrivan.game.spirit.SpiritTerrainClearance;
import com.cyrivan.game.spirit.SpiritTerrainMist;
import com.cyrivan.game.spirit.SpiritTerrainTrace;
import com.cyrivan.game.spirit.SpiritWayfarers;
import com.cyrivan.game.spirit.SpiritWraithFronds;
import com.cyrivan.mixin.client.SpiritBiomeSeedAccessor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class SpiritDreamScene {
    /**
     * Cells span RADIUS / 8 = 4 cells on each side of the centre cell, so every build visits 9 x 9
     * = 81 cells.
     */
    static final int RADIUS = 32;
    /**
     * At this rate the 81 cells take 21 calls to advance, or 41 calls in cave terrain, where the
     * limit drops to 2.
     */
    static final int CELLS_PER_TICK = 4;
    static final int MAX_DETAILS = 16;
    private static final GodType[] FAITHS = GodType.values();

    final BlockPos center;
    final List<Face> faces;
    final List<Detail> details;
    final long built;
    final SpiritDreamCollision collision;
    final SpiritDreamCurrents currents;
    /**
     * Replaced as a whole by updateGatherings, so a caller holding the old list keeps a stale
     * snapshot.
     */
    List<Vec3> destinations;
    List<SpiritFloraGatherings.Site> gatherings;
    private final List<Vec3> landmarks;
    private final SpiritFloraEcology ecology;
    private final SpiritDreamField field;
    private final Vec3 origin;
    private final List<SpiritDreamMesh.Triangle> arrival;
    /**
     * Keyed by cell centres, where each axis is a multiple of 8 plus 4, unlike the terrain map's
     * plain cell indices.
     */
    private final Map<BlockPos, Influence> influences;
    final Map<BlockPos, SpiritTerrainTrace.Patch> terrain;
    private final boolean caveTerrain;
    /**
     * Revision the terrain was traced at. terrainChanged compares cells against it, while
     * lastTerrainCheck only holds the last global revision it saw.
     */
    private final long terrainRevision;
    private long lastTerrainCheck;
    /**
     * Long.MIN_VALUE means fronds have not been placed yet, so the first call never skips.
     */
    private long lastFrondUpdate = Long.MIN_VALUE;
    final SpiritTerrainClearance terrainClearance;
    private final Map<BlockPos, Integer> terrainColors;
    private final Map<BlockPos, int[]> terrainPigments;
    private final SpiritTerrainMist terrainMist;

    /**
     * Rebuild once the centre moves more than 3 blocks horizontally. A step of (2, 2) gives 8 and
     * keeps the scene; (3, 1) gives 10 and rebuilds.
     */
    static boolean needsRebuild(BlockPos previous, BlockPos current) {
        double dx = (double) current.getX() - previous.getX();
        double dz = (double) current.getZ() - previous.getZ();
        return dx * dx + dz * dz > 9.0;
    }

    record Face(SpiritDreamMesh.Triangle triangle, int color) {
        AABB box() {
            return triangle.bounds();
        }
    }

    /**
     * A decorative echo anchored at one cell, whose pieces are regenerated under a new seed each
     * time its revision advances.
     */
    static final class Detail {
        final BlockPos pos;
        final int color;
        final GodType faith;
        final SpiritDreamField field;
        final Vec3 base;
        List<SpiritDreamMesh.Triangle> pieces;
        long revision;
        long changedAt;

        Detail(Vec3 base, int color, GodType faith, SpiritDreamField field) {
            this.field = field;
            this.base = base;
            this.pos = BlockPos.containing(base);
            this.color = color;
            this.faith = faith;
            this.pieces = SpiritDreamLandscape.echoes(base, seed(), faith);
        }

        // Reshapes the detail only while it is behind the camera and has stayed unchanged for a while.
        void update(Vec3 camera, Vec3 look, long tick) {
            Vec3 offset = pos.getCenter().subtract(camera);
            // All three must hold: at least 120 ticks since the last reshape, more than 4 blocks
            // away (16 squared), and an offset pointing against the look vector with a dot product
            // below -2.
            if (tick - changedAt >= 120 && offset.lengthSqr() > 16.0 && offset.dot(look) < -2.0) {
                // Bumping the revision changes the seed that the following echoes call receives.
                revision++;
                changedAt = tick;
                pieces = SpiritDreamLandscape.echoes(base, seed(), faith);
            }
        }

        /**
         * The seed comes from the shared field for this base and the current revision, so reused
         * details keep the seed of their revision.
         */
        long seed() {
            return field.detailSeed(base, revision);
        }
    }

    private SpiritDreamScene(BlockPos center, List<Face> faces, List<Detail> details, long built,
                             Map<BlockPos, Influence> influences, Vec3 origin,
                             List<SpiritDreamCurrents.Attractor> churches, SpiritDreamField field,
                             List<SpiritDreamMesh.Triangle> arrival, List<Vec3> destinations,
                             Map<BlockPos, SpiritTerrainTrace.Patch> terrain, SpiritFloraEcology ecology,
                             boolean caveTerrain, long terrainRevision) {
        // Starting lastTerrainCheck at the build revision makes terrainChanged return false until
        // the sampler's revision moves.
        this.terrainRevision = terrainRevision;
        this.lastTerrainCheck = terrainRevision;
        this.caveTerrain = caveTerrain;
        this.ecology = ecology;
        this.origin = origin;
        this.field = field;
        this.landmarks = List.copyOf(destinations);
        // updateGatherings reads ecology, origin, field and landmarks, so all four must be
        // assigned above this call.
        updateGatherings();
        this.terrain = Map.copyOf(terrain);
        // The clearance is built from the copied map, which also backs the terrain field.
        this.terrainClearance = new SpiritTerrainClearance(this.terrain);
        this.arrival = arrival;
        this.center = center;
        this.faces = List.copyOf(faces);
        this.details = List.copyOf(details);
        this.built = built;
        this.collision = new SpiritDreamCollision(faces.stream().map(Face::triangle).toList());
        this.influences = Map.copyOf(influences);
        Map<BlockPos, Integer> colors = new HashMap<>();
        // Re-keys influences to terrain cell indices. A centre x of 12 gives floorDiv 1, and -4
        // gives -1, matching the cells those centres lie in.
        influences.forEach((pos, influence) -> colors.put(new BlockPos(Math.floorDiv(pos.getX(), 8), 0,
                Math.floorDiv(pos.getZ(), 8)), influence.color));
        terrainColors = Map.copyOf(colors);
        Map<BlockPos, SpiritTerrainMist.Signal> signals = new HashMap<>();
        influences.forEach((pos, influence) -> signals.put(pos, influence.mist()));
        terrainMist = new SpiritTerrainMist(signals);
        Map<BlockPos, int[]> pigments = new HashMap<>();
        // Pigments need terrainMist, so the mist is built first. Every traced cell gets an array
        // computed from its patch.
        this.terrain.forEach((cell, patch) -> pigments.put(cell,
                terrainMist.pigments(cell.getX(), cell.getZ(), patch)));
        terrainPigments = Map.copyOf(pigments);
        Map<BlockPos, SpiritDreamCurrents.Region> regions = new HashMap<>();
        influences.forEach((pos, influence) -> regions.put(pos, influence.flow));
        // Currents combine the origin, each cell's flow region and the nearby church attractors
        // chosen by the builder.
        currents = new SpiritDreamCurrents(origin, regions, churches);
    }

    SpiritDreamSky createSky(Vec3 origin, long ticks) {
        return new SpiritDreamSky(field, origin, ticks);
    }

    boolean terrainChanged(ClientLevel level) {
        // The global revision is checked first, and the per-cell scan runs only when it has moved
        // since the last call.
        long revision = SpiritTerrainSampler.revision(level);
        if (revision == lastTerrainCheck) {
            return false;
        }
        lastTerrainCheck = revision;
        // Cells are compared with the build revision. A later call with an unchanged global
        // revision returns false even if some cell differs from the build.
        return terrain.keySet().stream()
                .anyMatch(cell -> SpiritTerrainSampler.changedSince(level, cell.getX(), cell.getZ(), terrainRevision));
    }

    SpiritWayfarers createWayfarers(Vec3 origin, Vec3 look) {
        // Each created effect passes a different constant to detailSeed, so each one draws its own
        // seed from the same field.
        return new SpiritWayfarers(origin, look, field.detailSeed(origin, 213));
    }

    SpiritLights createLights(Vec3 origin) {
        return new SpiritLights(origin, field.detailSeed(origin, 1529));
    }

    SpiritGreatSpirit createGreatSpirit(Vec3 origin) {
        return new SpiritGreatSpirit(origin, field.detailSeed(origin, 1327));
    }

    void placeWraithFronds(ClientLevel level, Vec3 observer, SpiritWraithFronds fronds) {
        long now = level.getGameTime();
        // Re-evaluate homes at most once a second unless the game time jumped backwards.
        if (lastFrondUpdate != Long.MIN_VALUE && now >= lastFrondUpdate && now - lastFrondUpdate < 20) {
            return;
        }
        lastFrondUpdate = now;
        record Habitat(Vec3 home, int priority, double distance) {}
        List<Habitat> homes = new ArrayList<>();
        // Candidate homes are influence cells in loaded chunks within 29 blocks horizontally of
        // the observer.
        for (var entry : influences.entrySet()) {
            BlockPos pos = entry.getKey();
            if (!level.hasChunkAt(pos)) {
                continue;
            }
            double x = pos.getX();
            double z = pos.getZ();
            double distance = Math.hypot(x - observer.x, z - observer.z);
            if (distance > 29.0) {
                continue;
            }
            int priority;
            // Priority 0 is inside a plant site shrunk by 4 blocks, 1 is natural flora of at least
            // 0.37, and 2 is a shrunk wind site or wind flow of at least 0.42. Any other cell is
            // skipped.
            if (withinHabitat(level, x, z, GodType.PLANT, 4.0)) {
                priority = 0;
            } else if (entry.getValue().naturalFlora >= 0.37) {
                priority = 1;
            } else if (withinHabitat(level, x, z, GodType.WIND, 4.0)
                    || entry.getValue().flow.strength(GodType.WIND) >= 0.42) {
                priority = 2;
            } else {
                continue;
            }
            // Homes sit 4 blocks above the scene's origin height rather than at the cell's own
            // height.
            Vec3 home = new Vec3(x, origin.y + 4.0, z);
            boolean established = fronds.fronds().stream().anyMatch(frond -> frond.home().equals(home));
            // The score favours homes about 10 blocks away and cuts 5 for homes that already hold
            // a frond. An established home at 13 scores 3 - 5 = -2, which beats a new one at
            // exactly 10 with a score of 0.
            homes.add(new Habitat(home, priority, Math.abs(distance - 10.0) - (established ? 5 : 0)));
        }
        // The x and z tie-breaks give a fixed order when priority and score are equal.
        homes.sort(Comparator.comparingInt(Habitat::priority)
                .thenComparingDouble(Habitat::distance)
                .thenComparingDouble(habitat -> habitat.home().x)
                .thenComparingDouble(habitat -> habitat.home().z));
        // The homes are passed best first, with a fixed seed, the current time and the terrain
        // clearance.
        fronds.inhabit(homes.stream().map(Habitat::home).toList(), field.detailSeed(Vec3.ZERO, 1453), now,
                terrainClearance);
    }

    boolean wispHabitat(ClientLevel level, Vec3 position, GodType faith) {
        // Inside a matching site with no margin counts directly. Otherwise the cell's flow must
        // reach 0.20 for that faith.
        if (withinHabitat(level, position.x, position.z, faith, 0.0)) {
            return true;
        }
        // Rebuilds the influence key the way the builder does, taking the height from the origin.
        // For x = -3.2 the floor is -4, floorDiv gives -1, and the key x is -4.
        Influence signal = influences.get(new BlockPos(Math.floorDiv((int) Math.floor(position.x), 8) * 8 + 4,
                Math.floorDiv((int) Math.floor(origin.y), 8) * 8 + 4,
                Math.floorDiv((int) Math.floor(position.z), 8) * 8 + 4));
        return signal != null && signal.flow.strength(faith) >= 0.20;
    }

    private static boolean withinHabitat(ClientLevel level, double x, double z, GodType faith, double margin) {
        // Consecrated sites count only in their own dimension.
        if (!level.dimension().location().equals(ConsecratedGroundClientState.dimensionId())) {
            return false;
        }
        for (var site : ConsecratedGroundClientState.sites()) {
            // Distance is measured to the middle of the site's centre block, and the margin
            // shrinks the radius down to no less than 1. A radius of 3 with margin 4 still allows
            // 1 block.
            if (site.godType() == faith && Math.hypot(x - site.center().getX() - 0.5,
                    z - site.center().getZ() - 0.5) <= Math.max(1.0, site.radius() - margin)) {
                return true;
            }
        }
        return false;
    }

    SpiritHyperforms createHyperforms(Vec3 origin) {
        return new SpiritHyperforms(origin, field.detailSeed(Vec3.ZERO, 604));
    }

    int terrainColor(BlockPos cell) {
        // Cells without an influence fall back to the neutral grey, which is 208 in each channel.
        return terrainColors.getOrDefault(cell, 0xd0d0d0);
    }

    int[] terrainPigments(BlockPos cell) {
        // Returns null for cells outside the traced terrain. Otherwise it hands back the stored
        // array itself, not a copy.
        return terrainPigments.get(cell);
    }

    int terrainMistAt(Vec3 position) {
        // Cell index and local offset: x = -3 gives cell -1 and a local offset of -3 - (-8) = 5,
        // always in the range 0 to 8.
        int x = (int) Math.floor(position.x / 8.0);
        int z = (int) Math.floor(position.z / 8.0);
        SpiritTerrainTrace.Patch patch = terrain.get(new BlockPos(x, 0, z));
        // Without a patch, water is 0 and the surface signal is neutral, so only the mist signals
        // shape the result.
        double water = patch == null ? 0.0 : SpiritTerrainMist.water(patch, position.x - x * 8.0, position.z - z * 8.0);
        SpiritTerrainMist.Signal surface = patch == null ? SpiritTerrainMist.Signal.NEUTRAL
                : SpiritTerrainMist.surface(patch, position.x - x * 8.0, position.z - z * 8.0);
        return terrainMist.sample(position.x, position.z, water, surface);
    }

    /**
     * Uses the same cell lookup and defaults as terrainMistAt, but asks the mist for a flow
     * instead of a colour.
     */
    SpiritTerrainMist.Flow terrainMistFlowAt(Vec3 position) {
        int x = (int) Math.floor(position.x / 8.0);
        int z = (int) Math.floor(position.z / 8.0);
        SpiritTerrainTrace.Patch patch = terrain.get(new BlockPos(x, 0, z));
        double water = patch == null ? 0.0 : SpiritTerrainMist.water(patch, position.x - x * 8.0, position.z - z * 8.0);
        SpiritTerrainMist.Signal surface = patch == null ? SpiritTerrainMist.Signal.NEUTRAL
                : SpiritTerrainMist.surface(patch, position.x - x * 8.0, position.z - z * 8.0);
        return terrainMist.flow(position.x, position.z, water, surface);
    }

    long terrainVeilSeed() {
        return field.detailSeed(Vec3.ZERO, 916);
    }

    double terrainMistLevel() {
        // The mist plane sits at the scene's origin height.
        return origin.y;
    }

    void refreshEcology(ClientLevel level, long ticks) {
        // refresh always runs first. SpiritCallingClient.dirty() is consulted only when refresh
        // reports no change.
        if (ecology.refresh(ticks, pos -> loadedSource(level, pos),
                pos -> new SpiritFloraEcology.Source(pos, SpiritEnvironment.sample(level, pos).strength(GodType.PLANT),
                        altarFlora(level, pos))) || SpiritCallingClient.dirty()) {
            updateGatherings();
        }
    }

    // Supplied gatherings come first among the destinations, ahead of the fixed landmarks.
    private void updateGatherings() {
        gatherings = SpiritCallingClient.gatherings(ecology.sites(), ecology, origin, SpiritCultivationClient.range(),
                field.detailSeed(Vec3.ZERO, 815));
        List<Vec3> destinations = new ArrayList<>(landmarks);
        // Walking backwards with addFirst keeps supplied gatherings in their own order. For
        // supplied A and B, B is inserted first and then A ahead of it, giving A, B, then the
        // landmarks.
        for (int i = gatherings.size() - 1; i >= 0; i--) {
            if (gatherings.get(i).supplied()) {
                destinations.addFirst(gatherings.get(i).center());
            }
        }
        this.destinations = List.copyOf(destinations);
    }

    /**
     * A source counts only when it is within build height and all four corners at plus or minus 4
     * blocks are in loaded chunks.
     */
    private static boolean loadedSource(ClientLevel level, BlockPos pos) {
        if (level.isOutsideBuildHeight(pos)) {
            return false;
        }
        for (int x : new int[]{-4, 4}) {
            for (int z : new int[]{-4, 4}) {
                if (!level.hasChunkAt(pos.offset(x, 0, z))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Adds the church influence of every plant altar at this distance and caps the total at 1.0.
     * Outside the consecrated dimension it returns 0.
     */
    private static double altarFlora(ClientLevel level, BlockPos pos) {
        double strength = 0.0;
        if (level.dimension().location().equals(ConsecratedGroundClientState.dimensionId())) {
            for (ConsecratedGroundClientState.ConsecratedSiteView altar
                    : ConsecratedGroundClientState.sites()) {
                if (altar.godType() == GodType.PLANT) {
                    strength += SpiritPresence.churchInfluence(
                            Math.sqrt(pos.distSqr(altar.center())), altar.radius(),
                            altar.strength());
                }
            }
        }
        return Math.min(1.0, strength);
    }

    /**
     * Accumulates one scene across many advance calls and works through cells nearest the centre
     * first.
     */
    static final class Builder {
        final ClientLevel level;
        final BlockPos center;
        final Iterator<BlockPos> positions;
        final Vec3 origin;
        final SpiritDreamField field;
        final List<SpiritDreamMesh.Triangle> arrival;
        final Map<BlockPos, Influence> previousInfluences;
        final List<Face> faces = new ArrayList<>();
        final List<Detail> details = new ArrayList<>();
        final List<Vec3> destinations = new ArrayList<>();
        final Map<BlockPos, Influence> influences = new HashMap<>();
        final Map<BlockPos, Detail> previousDetails = new HashMap<>();
        final Map<BlockPos, SpiritTerrainTrace.Patch> terrain = new HashMap<>();
        final Map<BlockPos, SpiritTerrainTrace.Patch> previousTerrain;
        final Map<BlockPos, SpiritTerrainTrace.Sample> terrainSamples = new HashMap<>();
        final SpiritFloraEcology ecology;
        final boolean caveTerrain;
        final long terrainRevision;
        final long previousTerrainRevision;

        Builder(ClientLevel level, BlockPos center, SpiritDreamScene previous, Vec3 origin) {
            this.level = level;
            this.center = center.immutable();
            this.origin = origin;
            this.terrainRevision = SpiritTerrainSampler.revision(level);
            // With no previous scene the previous terrain map is empty, so using the current
            // revision here never discards anything.
            this.previousTerrainRevision = previous == null ? terrainRevision : previous.terrainRevision;
            // The cave decision is made once, for the first scene, and every later rebuild carries
            // it forward.
            this.caveTerrain = previous == null ? SpiritTerrainSampler.enclosed(level, BlockPos.containing(origin))
                    : previous.caveTerrain;
            this.ecology = previous == null ? new SpiritFloraEcology() : previous.ecology;
            // The field seed combines the biome manager's visual seed with the dimension id.
            this.field = previous == null ? new SpiritDreamField(SpiritDreamField.seed(
                    ((SpiritBiomeSeedAccessor) level.getBiomeManager()).cyrivan$spiritVisualSeed(),
                    level.dimension().location().toString())) : previous.field;
            this.arrival = previous == null ? SpiritDreamLandscape.arrival(origin) : previous.arrival;
            for (SpiritDreamMesh.Triangle triangle : this.arrival) {
                // Arrival triangles are always the first faces, each shaded from the neutral grey
                // by its own tone.
                faces.add(new Face(triangle, tone(0xd0d0d0, triangle.tone())));
            }
            // Seed 604 matches createHyperforms, so these are the same sites. Only those within 24
            // blocks of the origin become destinations.
            for (SpiritHyperforms.Site site : SpiritHyperforms.sites(origin, field.detailSeed(Vec3.ZERO, 604))) {
                if (site.center().distanceToSqr(origin) < 24.0 * 24.0) {
                    destinations.add(site.center());
                }
            }
            this.previousTerrain = previous == null ? Map.of() : previous.terrain;
            // Keep the samples of unchanged cells so they need not be traced again.
            for (Map.Entry<BlockPos, SpiritTerrainTrace.Patch> entry : previousTerrain.entrySet()) {
                if (!SpiritTerrainSampler.changedSince(level, entry.getKey().getX(), entry.getKey().getZ(),
                        previousTerrainRevision)) {
                    // Unchanged patches give their samples at the origin's block height to the
                    // shared sample map that later traces draw on.
                    entry.getValue().retainSamples((int) Math.floor(origin.y), terrainSamples);
                }
            }
            this.previousInfluences = previous == null ? Map.of() : previous.influences;
            int cx = Math.floorDiv(center.getX(), 8);
            int cz = Math.floorDiv(center.getZ(), 8);
            List<BlockPos> cells = new ArrayList<>();
            for (int x = cx - RADIUS / 8; x <= cx + RADIUS / 8; x++) {
                for (int z = cz - RADIUS / 8; z <= cz + RADIUS / 8; z++) {
                    cells.add(new BlockPos(x, 0, z));
                }
            }
            // Cells are sorted by the horizontal distance of their centre from the build centre,
            // so nearer terrain is traced first.
            cells.sort(Comparator.comparingDouble(pos -> horizontalDistanceSquared(new BlockPos(pos.getX() * 8 + 4,
                    center.getY(), pos.getZ() * 8 + 4), center)));
            this.positions = cells.iterator();
            if (previous != null) {
                for (Detail detail : previous.details) {
                    previousDetails.put(detail.pos, detail);
                }
            }
        }

        /**
         * Returns true once every cell has been consumed. Calls after that do nothing and return
         * true again.
         */
        boolean advance() {
            for (int count = 0; count < (caveTerrain ? 2 : CELLS_PER_TICK) && positions.hasNext(); count++) {
                BlockPos cell = positions.next();
                BlockPos realPosition = new BlockPos(cell.getX() * 8 + 4,
                        (int) Math.floor(origin.y), cell.getZ() * 8 + 4);
                SpiritTerrainTrace.Patch trace = previousTerrain.get(cell);
                // A previous patch is dropped if its cell changed since the previous build.
                // Incomplete patches are traced again as well.
                if (SpiritTerrainSampler.changedSince(level, cell.getX(), cell.getZ(), previousTerrainRevision)) {
                    trace = null;
                }
                if (trace == null || !trace.complete()) {
                    trace = SpiritTerrainSampler.trace(level, cell.getX(), cell.getZ(),
                            realPosition.getY(), terrainSamples, caveTerrain);
                }
                terrain.put(cell, trace);
                Vec3 base = SpiritDreamLandscape.anchor(origin, cell.getX(), cell.getZ(), field);
                BlockPos pos = BlockPos.containing(base);
                Influence influence = influence(realPosition);
                // A detail needs free room under the cap, a base more than 6 blocks from the
                // origin, and a cell seed divisible by 5.
                if (details.size() < MAX_DETAILS && base.distanceToSqr(origin) > 36.0
                        && Math.floorMod(SpiritPresence.detailSeed(
                        cell.getX(), 0, cell.getZ(), 3), 5) == 0) {
                    Detail old = previousDetails.get(pos);
                    // An old detail at the same position is kept, with its revision and pieces,
                    // only if its colour and dominant faith still match.
                    details.add(old != null && old.color == influence.color
                            && old.faith == influence.strongest ? old : new Detail(base, influence.color,
                            influence.strongest, field));
                }
            }
            return !positions.hasNext();
        }

        SpiritDreamScene finish() {
            // Built from the live terrain map, unlike the scene's own clearance, which uses a
            // copy.
            SpiritTerrainClearance clearance = new SpiritTerrainClearance(terrain);
            List<SpiritFloraEcology.Source> sources = new ArrayList<>();
            for (Map.Entry<BlockPos, Influence> entry : influences.entrySet()) {
                BlockPos point = entry.getKey();
                // Underground, flora sources are moved to where there is room for them.
                if (caveTerrain) {
                    // In caves each flora source is moved to where a small body fits. Sources that
                    // cannot be placed or get a non-finite height are dropped.
                    Vec3 placed = clearance.place(point.getCenter(),
                            new SpiritTerrainClearance.Body(0.3, 0.2, 1.0, 0.3));
                    if (placed == null || !Double.isFinite(placed.y)) {
                        continue;
                    }
                    point = BlockPos.containing(placed);
                }
                sources.add(new SpiritFloraEcology.Source(point, entry.getValue().naturalFlora(),
                        entry.getValue().altarFlora()));
            }
            // The seed constant 815 matches updateGatherings, so both work from the same seed.
            ecology.observe(sources, origin, SpiritCultivationClient.range(), field.detailSeed(Vec3.ZERO, 815));
            List<SpiritDreamCurrents.Attractor> churches = List.of();
            if (level.dimension().location().equals(ConsecratedGroundClientState.dimensionId())) {
                // At most 8 sites within their radius plus 32 blocks of the centre, nearest first,
                // each made an attractor 3 blocks above origin height at the middle of its centre
                // block.
                churches = ConsecratedGroundClientState.sites().stream()
                        .filter(site -> horizontalDistanceSquared(site.center(), center)
                                < Math.pow(site.radius() + RADIUS, 2.0))
                        .sorted(Comparator.comparingDouble(site -> horizontalDistanceSquared(site.center(), center)))
                        .limit(8)
                        .map(site -> new SpiritDreamCurrents.Attractor(new Vec3(site.center().getX() + 0.5,
                                origin.y + 3.0, site.center().getZ() + 0.5), site.radius(), site.strength())).toList();
            }
            return new SpiritDreamScene(center, faces, details, level.getGameTime(), influences, origin, churches,
                    field, arrival, destinations, terrain, ecology, caveTerrain, terrainRevision);
        }

        private static double horizontalDistanceSquared(BlockPos a, BlockPos b) {
            double dx = (double) a.getX() - b.getX();
            double dz = (double) a.getZ() - b.getZ();
            return dx * dx + dz * dz;
        }

        private Influence influence(BlockPos pos) {
            // Snaps every axis to a cell centre. (12, 70, -4) becomes (12, 68, -4), since
            // floorDiv(70, 8) = 8 and 8 * 8 + 4 = 68.
            BlockPos cell = new BlockPos(Math.floorDiv(pos.getX(), 8) * 8 + 4,
                    Math.floorDiv(pos.getY(), 8) * 8 + 4,
                    Math.floorDiv(pos.getZ(), 8) * 8 + 4);
            // An influence from the previous scene is reused as it is, except that a neutral
            // result is sampled again once its chunk is loaded.
            return influences.computeIfAbsent(cell, key -> {
                Influence cached = previousInfluences.get(key);
                // computeIfAbsent makes each cell sampled at most once per build.
                if (cached != null && (cached.strongest() != null || !level.hasChunkAt(key))) {
                    return cached;
                }
                return sample(key);
            });
        }

        private Influence sample(BlockPos pos) {
            // Unloaded or out-of-range positions give the neutral influence, which a later build
            // samples again once the chunk is present.
            if (!level.hasChunkAt(pos) || level.isOutsideBuildHeight(pos)) {
                return neutral();
            }
            SpiritPresence presence = SpiritEnvironment.sample(level, pos);
            // Natural flora is read before church influence is added, so altars never raise it.
            double naturalFlora = presence.strength(GodType.PLANT);
            if (level.dimension().location().equals(ConsecratedGroundClientState.dimensionId())) {
                for (ConsecratedGroundClientState.ConsecratedSiteView church
                        : ConsecratedGroundClientState.sites()) {
                    presence.add(church.godType(),
                            SpiritPresence.churchInfluence(Math.sqrt(pos.distSqr(church.center())),
                                    church.radius(), church.strength()));
                }
            }
            double total = presence.total();
            // Weak presences below 0.12 total stay neutral grey with no dominant faith.
            if (total < 0.12) {
                return neutral();
            }
            double red = 0.0, green = 0.0, blue = 0.0;
            double strongest = 0.0;
            GodType dominant = null;
            for (GodType faith : FAITHS) {
                double strength = presence.strength(faith);
                int rgb = FaithColors.rgb(faith);
                red += ((rgb >> 16) & 0xff) * strength;
                green += ((rgb >> 8) & 0xff) * strength;
                blue += (rgb & 0xff) * strength;
                // A strict comparison means a tie keeps the faith that comes earlier in FAITHS.
                if (strength > strongest) {
                    strongest = strength;
                    dominant = faith;
                }
            }
            // Blend the weighted faith colours into the neutral grey.
            double saturation = Math.min(0.85, total * 0.85);
            // Each channel is the strength-weighted faith average mixed with 208. One faith with
            // red 255 at total 0.5 gives saturation 0.425 and r = 208 * 0.575 + 255 * 0.425,
            // truncated to 227.
            int r = (int) (208 * (1 - saturation) + red / total * saturation);
            int g = (int) (208 * (1 - saturation) + green / total * saturation);
            int b = (int) (208 * (1 - saturation) + blue / total * saturation);
            int color = (r << 16) | (g << 8) | b;
            return new Influence(color, dominant,
                    new SpiritDreamCurrents.Region(presence, color), naturalFlora,
                    altarFlora(level, pos),
                    SpiritTerrainMist.presence(presence));
        }

        /**
         * Grey colour, no dominant faith, an empty presence, zero flora of both kinds and a
         * neutral mist signal.
         */
        private static Influence neutral() {
            return new Influence(0xd0d0d0, null,
                    new SpiritDreamCurrents.Region(new SpiritPresence(), 0xd0d0d0), 0.0, 0.0,
                    SpiritTerrainMist.Signal.NEUTRAL);
        }
    }

    /**
     * Scales each channel by the weight and truncates. 0xd0d0d0 at 0.5 gives 104 per channel,
     * which is 0x686868.
     */
    static int tone(int color, float weight) {
        return ((int) (((color >> 16) & 0xff) * weight) << 16)
                | ((int) (((color >> 8) & 0xff) * weight) << 8)
                | (int) ((color & 0xff) * weight);
    }

    /**
     * Per-cell result of sampling: the blended colour, the dominant faith or null, the flow region
     * for currents, flora levels and the mist signal.
     */
    private record Influence(int color, GodType strongest, SpiritDreamCurrents.Region flow,
                             double naturalFlora, double altarFlora, SpiritTerrainMist.Signal mist) {
    }
}
