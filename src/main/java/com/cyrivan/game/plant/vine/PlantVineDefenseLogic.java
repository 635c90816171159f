/*
 * Groups loaded vine columns into hives and runs one defense pass per hive. buildLoadedHives keeps
 * only columns whose level exists and whose base is loaded, splits them by dimension and owner,
 * then links bases within the hive link range into connected hives. process first assigns targets
 * to the free lash slots, then re-reads each column from world data, regrows or re-measures it,
 * and starts a lash on its assigned target once the cooldown has passed. Targeting and the lash
 * start share the same range, origin and target-point helpers. The returned flag tells callers the
 * world data changed.
 */
package com.cyrivan.game.plant.vine;

import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.alignment.GodAlignmentTeams;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.plant.defense.PlantDefensePolicy;
import com.cyrivan.game.world.FloraTerritoryThreats;
import com.cyrivan.game.world.GodConsecrationLogic;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class PlantVineDefenseLogic {
    /**
     * One owner's linked columns in one dimension; buildHives stores them as an immutable copy in
     * flood-fill order, starting from the seed column.
     */
    public record Hive(ResourceKey<Level> dimension, UUID ownerId, List<CyriVanWorldData.PlantVineColumn> columns) {
    }

    /**
     * Scored target for one hive: how many columns can reach it, how many are aware of it, the
     * smallest squared reach distance among the reaching columns, and the threat priority used as
     * the first sort key.
     */
    private record Candidate(
            LivingEntity entity,
            int reachableColumns,
            int awareColumns,
            double closestReachSq,
            double priority) {
    }

    private PlantVineDefenseLogic() {
    }

    /**
     * Iterating over HashMaps means the order of the returned hives is not fixed between runs;
     * columns whose level is missing or whose base chunk is unloaded are left out of every hive.
     */
    public static List<Hive> buildLoadedHives(MinecraftServer server, List<CyriVanWorldData.PlantVineColumn> columns) {
        List<Hive> hives = new ArrayList<>();
        Map<ResourceKey<Level>, Map<UUID, List<CyriVanWorldData.PlantVineColumn>>> grouped = new HashMap<>();
        for (var column : columns) {
            ServerLevel level = server.getLevel(column.dimension());
            if (level == null || !level.isLoaded(column.base()))
                continue;
            grouped
                    .computeIfAbsent(column.dimension(), ignored -> new HashMap<>())
                    .computeIfAbsent(column.ownerId(), ignored -> new ArrayList<>())
                    .add(column);
        }
        for (var dimensionEntry : grouped.entrySet()) {
            for (var ownerEntry : dimensionEntry.getValue().entrySet()) {
                hives.addAll(buildHives(dimensionEntry.getKey(), ownerEntry.getKey(), ownerEntry.getValue()));
            }
        }
        return hives;
    }

    public static boolean process(ServerLevel level, CyriVanWorldData worldData, Hive hive) {
        boolean dirty = false;
        // Free slots are the lash limit for the hive size minus lashes already running. For
        // example, a 6-column hive has limit 3, so with 2 active lashes only 1 new target is
        // assigned; at zero or below no targeting scan runs.
        int availableAttackSlots = activeLashLimit(hive.columns().size())
                - PlantVineLashRuntime.activeCount(hive.columns());
        Map<UUID, LivingEntity> targets =
                availableAttackSlots > 0 ? assignTargets(level, hive, availableAttackSlots) : Map.of();
        for (var scheduled : hive.columns()) {
            // The hive holds the columns as they were when grouped; looking each one up again by
            // id skips columns removed from world data since then, and the setters below act on
            // the looked-up column.
            var lookedUp = worldData.plantVineById(scheduled.id());
            if (lookedUp.isEmpty())
                continue;
            var column = lookedUp.get();
            if (!column.dimension().equals(level.dimension()) || !level.isLoaded(column.base()))
                continue;

            // A column mid-lash is skipped entirely, so it is neither re-measured nor regrown
            // until the lash ends.
            if (PlantVineLashRuntime.isActive(column.id())) {
                continue;
            }
            // Measuring and normalizing read every block from base to tip, so the chunks at both
            // ends must be present.
            if (!level.hasChunksAt(column.base(), column.segment(column.height() - 1)))
                continue;

            // A height of zero or less means the base block is gone: regrow it if it can be
            // placed, wait 40 ticks while the support is still valid, and otherwise drop the
            // column.
            int actualHeight = PlantVineLifecycle.measureHeight(level, column.base(), column.growthDirection());
            if (actualHeight <= 0) {
                // Offset -1 is the block just behind the base along the growth direction, which
                // the base needs as support.
                BlockPos support = column.segment(-1);
                if (!level.isLoaded(support))
                    continue;
                if (PlantVineLifecycle.canPlaceBase(level, support, column.base())) {
                    // Flag 3 both notifies neighbours and sends the change to clients.
                    level.setBlock(
                            column.base(),
                            PlantVineLifecycle.stateFor(column.base(), column.growthDirection()),
                            3);
                    column.setHeight(1);
                    column.setNextGrowthTick(level.getGameTime() + PlantVineLifecycle.growthInterval());
                    dirty = true;
                } else if (PlantVineLifecycle.validSupport(level, support, column.growthDirection())) {
                    column.setNextGrowthTick(level.getGameTime() + 40L);
                    dirty = true;
                } else {
                    dirty |= worldData.removePlantVine(column.id());
                }
                // No attack is tried on a tick in which the base was missing.
                continue;
            }
            // Stored height follows the measured height, so range, origin and chunk checks on
            // later ticks use the real tip.
            PlantVineLifecycle.normalizeStates(level, column.base(), actualHeight, column.growthDirection());
            if (actualHeight != column.height()) {
                column.setHeight(actualHeight);
                dirty = true;
            }

            // The cooldown counts game ticks since the last lash start; assignTargets only picks
            // columns that pass this same test.
            if (level.getGameTime() - column.lastAttackTick() < GodTuning.plantVineAttackIntervalTicks()) {
                continue;
            }
            // The target was chosen before the loop. It is checked again because the entity may
            // have died or moved, and the column's height may have just changed its range.
            LivingEntity target = targets.get(column.id());
            if (target != null && target.isAlive() && isEnemy(level, column.ownerId(), target)
                    && isWithinAttackRange(column, target)) {
                PlantVineLashRuntime.start(level, column, target);
                column.setLastAttackTick(level.getGameTime());
                dirty = true;
            }
        }
        return dirty;
    }

    public static Vec3 targetPoint(LivingEntity target) {
        // Aims at 45% of the bounding-box height above the feet, e.g. 0.81 blocks up for a
        // 1.8-tall box.
        return target.position().add(0, target.getBbHeight() * 0.45, 0);
    }

    /**
     * Taller vines reach further: each block above the first adds 0.35 to the tuned range, capped
     * at +6. For example, height 11 adds 3.5 and any height from 19 up adds 6; heights below 1 are
     * treated as 1.
     */
    public static double attackRadius(CyriVanWorldData.PlantVineColumn column) {
        return GodTuning.plantVineAttackRange()
                + Math.min(6.0, (Math.max(1, column.height()) - 1) * 0.35);
    }

    public static int attackStartOffset(CyriVanWorldData.PlantVineColumn column, LivingEntity target) {
        // Uses the segment offset the column reports as closest to the target point, so the lash
        // starts from that part of the stalk rather than always from the base.
        return column.closestOffset(targetPoint(target));
    }

    public static Vec3 attackOrigin(CyriVanWorldData.PlantVineColumn column, LivingEntity target) {
        return Vec3.atCenterOf(column.segment(attackStartOffset(column, target)));
    }

    public static boolean isWithinAttackRange(
            CyriVanWorldData.PlantVineColumn column,
            LivingEntity target) {
        return isWithinAttackRange(attackOrigin(column, target), targetPoint(target), attackRadius(column));
    }

    /**
     * Compares the squared distance with the squared radius, so no square root is taken.
     */
    public static boolean isWithinAttackRange(Vec3 origin, Vec3 targetPoint, double attackRadius) {
        return origin.distanceToSqr(targetPoint) <= attackRadius * attackRadius;
    }

    private static List<Hive> buildHives(
            ResourceKey<Level> dimension,
            UUID ownerId,
            List<CyriVanWorldData.PlantVineColumn> columns) {
        return buildHives(dimension, ownerId, columns, GodTuning.plantVineHiveLinkRange());
    }

    /**
     * Flood-fills columns into connected groups: two columns link when their bases are within
     * linkRange, and links chain, so a hive can span far more than linkRange. Each id goes into
     * exactly one hive, and a repeated id is skipped.
     */
    static List<Hive> buildHives(
            ResourceKey<Level> dimension,
            UUID ownerId,
            List<CyriVanWorldData.PlantVineColumn> columns,
            double linkRange) {
        List<Hive> hives = new ArrayList<>();
        Set<UUID> visited = new HashSet<>();
        double linkRangeSq = linkRange * linkRange;
        // A base within linkRange is at most ceil(linkRange/16) chunks away on each axis, so
        // scanning that square of chunk buckets finds every link without comparing all pairs. For
        // example, range 20 gives radius 2, a 5x5 chunk window.
        int chunkRadius = Math.max(1, Mth.ceil(linkRange / 16.0));
        Map<Long, List<CyriVanWorldData.PlantVineColumn>> byChunk = new HashMap<>();
        for (var column : columns) {
            byChunk
                    .computeIfAbsent(ChunkPos.asLong(column.base()), ignored -> new ArrayList<>())
                    .add(column);
        }

        for (var seed : columns) {
            if (!visited.add(seed.id()))
                continue;
            List<CyriVanWorldData.PlantVineColumn> hiveColumns = new ArrayList<>();
            List<CyriVanWorldData.PlantVineColumn> frontier = new ArrayList<>();
            frontier.add(seed);
            // frontier grows while it is read, so the index loop works as a breadth-first queue;
            // ids are marked visited when queued, so no column is queued twice.
            for (int i = 0; i < frontier.size(); i++) {
                var current = frontier.get(i);
                hiveColumns.add(current);
                ChunkPos chunk = new ChunkPos(current.base());
                for (int x = chunk.x - chunkRadius; x <= chunk.x + chunkRadius; x++)
                    for (int z = chunk.z - chunkRadius; z <= chunk.z + chunkRadius; z++)
                        for (var candidate : byChunk.getOrDefault(ChunkPos.asLong(x, z), List.of()))
                            if (!visited.contains(candidate.id())
                                    && current.base().distSqr(candidate.base()) <= linkRangeSq) {
                                visited.add(candidate.id());
                                frontier.add(candidate);
                            }
            }
            hives.add(new Hive(dimension, ownerId, List.copyOf(hiveColumns)));
        }
        return hives;
    }

    /**
     * Grows with the square root of hive size and caps at 4: 1 column gives 1, 2 to 4 give 2, 5 to
     * 9 give 3, and 10 or more give 4; an empty hive gets 0.
     */
    static int activeLashLimit(int hiveSize) {
        if (hiveSize <= 0)
            return 0;
        return Math.min(4, 1 + Mth.floor(Math.sqrt(hiveSize - 1.0)));
    }

    /**
     * Maps column id to target. Only columns that are idle, fully loaded and off cooldown can be
     * assigned, and never more than attackSlots in total.
     */
    private static Map<UUID, LivingEntity> assignTargets(ServerLevel level, Hive hive, int attackSlots) {
        Map<UUID, LivingEntity> assignments = new HashMap<>();
        List<CyriVanWorldData.PlantVineColumn> ready = hive.columns().stream()
                .filter(column -> !PlantVineLashRuntime.isActive(column.id()))
                .filter(column -> level.hasChunksAt(column.base(), column.segment(column.height() - 1)))
                .filter(column -> level.getGameTime() - column.lastAttackTick()
                        >= GodTuning.plantVineAttackIntervalTicks())
                .toList();
        if (ready.isEmpty()) {
            return assignments;
        }
        List<Candidate> candidates = new ArrayList<>(findTargets(level, hive));
        // Highest threat priority comes first, then targets reachable by more columns, then
        // targets more columns are aware of, then the nearest reach.
        candidates.sort(Comparator
                .comparingDouble(Candidate::priority).reversed()
                .thenComparing(Comparator.comparingInt(Candidate::reachableColumns).reversed())
                .thenComparing(Comparator.comparingInt(Candidate::awareColumns).reversed())
                .thenComparingDouble(Candidate::closestReachSq));
        List<CyriVanWorldData.PlantVineColumn> unassigned = new ArrayList<>(ready);
        // Per-target counts start from the lashes this hive already has running against that
        // target, so the vine limit covers both old and new lashes.
        Map<UUID, Integer> counts = new HashMap<>();
        for (var candidate : candidates) {
            counts.put(candidate.entity().getUUID(),
                    PlantVineLashRuntime.activeTargetCount(hive.columns(), candidate.entity().getUUID()));
        }

        // The first pass gives at most one column to each target in priority order, so free slots
        // spread across targets before any target gets a second vine.
        for (var candidate : candidates) {
            LivingEntity target = candidate.entity();
            // The per-target cap comes from FloraTerritoryThreats, given the hive's lash limit as
            // input.
            if (counts.get(target.getUUID()) >= FloraTerritoryThreats.vineLimit(
                    level, target, activeLashLimit(hive.columns().size()))) {
                continue;
            }
            // Free columns are tried nearest first, each measured from its own attack origin to
            // the target point.
            unassigned.sort(Comparator.comparingDouble(
                    column -> attackOrigin(column, target).distanceToSqr(targetPoint(target))));
            CyriVanWorldData.PlantVineColumn selected = null;
            for (var column : unassigned) {
                if (isEnemy(level, column.ownerId(), target) && isWithinAttackRange(column, target)) {
                    assignments.put(column.id(), target);
                    counts.merge(target.getUUID(), 1, Integer::sum);
                    selected = column;
                    break;
                }
            }
            if (selected != null)
                unassigned.remove(selected);
            if (unassigned.isEmpty() || assignments.size() >= attackSlots)
                break;
        }

        // The second pass hands each leftover column to the highest-ranked target it can reach
        // that is still under its cap, which may stack several vines on one target.
        for (var column : unassigned) {
            if (assignments.size() >= attackSlots)
                break;
            for (var candidate : candidates) {
                if (counts.get(candidate.entity().getUUID()) < FloraTerritoryThreats.vineLimit(
                                level,
                                candidate.entity(),
                                activeLashLimit(hive.columns().size()))
                        && isEnemy(level, column.ownerId(), candidate.entity())
                        && isWithinAttackRange(column, candidate.entity())) {
                    assignments.put(column.id(), candidate.entity());
                    counts.merge(candidate.entity().getUUID(), 1, Integer::sum);
                    break;
                }
            }
        }
        return assignments;
    }

    private static List<Candidate> findTargets(ServerLevel level, Hive hive) {
        if (hive.columns().isEmpty())
            return List.of();
        Map<UUID, LivingEntity> nearby = new LinkedHashMap<>();
        // Scans at most 8 columns per call, starting at an index that advances by 8 every 5 game
        // ticks, so large hives are swept in turns. For example, with 20 columns, tick 100 starts
        // at 0 and tick 105 starts at 8.
        int start = Math.floorMod(
                (level.getGameTime() / 5L) * 8L,
                hive.columns().size());
        // At most 24 distinct entities are gathered; the insertion-ordered map drops entities
        // already seen through another column.
        for (int offset = 0; offset < Math.min(8, hive.columns().size()) && nearby.size() < 24; offset++) {
            var column = hive.columns().get((start + offset) % hive.columns().size());
            double radius = attackRadius(column) + GodTuning.plantVineAwarenessRangeBonus();
            BlockPos tip = column.segment(column.height() - 1);
            List<LivingEntity> found = new ArrayList<>();
            // The box runs from base to tip, with expandTowards covering the full block at the max
            // corner, then grows by attack radius plus the awareness bonus; each query stops at 24
            // matches.
            level.getEntities(
                    EntityTypeTest.forClass(LivingEntity.class),
                    new AABB(Vec3.atLowerCornerOf(column.base()), Vec3.atLowerCornerOf(tip))
                            .expandTowards(1, 1, 1)
                            .inflate(radius),
                    living -> isEnemy(level, hive.ownerId(), living),
                    found,
                    24);
            for (var entity : found) {
                nearby.putIfAbsent(entity.getUUID(), entity);
                if (nearby.size() >= 24)
                    break;
            }
        }

        List<Candidate> candidates = new ArrayList<>();
        // Every column of the hive, not only the scanned ones, scores each entity found.
        for (var entity : nearby.values()) {
            Vec3 target = targetPoint(entity);
            int reachable = 0;
            int aware = 0;
            int visible = 0;
            double closest = Double.MAX_VALUE;
            for (var column : hive.columns()) {
                Vec3 origin = attackOrigin(column, entity);
                double distanceSq = origin.distanceToSqr(target);
                double awareness = attackRadius(column) + GodTuning.plantVineAwarenessRangeBonus();
                // Columns beyond the awareness radius do not count at all. Within it, a column
                // counts as aware, as visible when the sight line is clear, and as reachable only
                // inside the attack radius.
                if (distanceSq > awareness * awareness)
                    continue;
                aware++;
                if (hasLineOfSight(level, origin, target, entity))
                    visible++;
                double radius = attackRadius(column);
                if (distanceSq <= radius * radius) {
                    reachable++;
                    closest = Math.min(closest, distanceSq);
                }
            }
            // An entity becomes a candidate only when some column can reach it and some column can
            // see it.
            if (aware > 0 && visible > 0 && reachable > 0) {
                candidates.add(new Candidate(
                        entity,
                        reachable,
                        aware,
                        closest,
                        FloraTerritoryThreats.priority(level, entity)));
            }
        }
        return candidates;
    }

    static boolean isEnemy(ServerLevel level, UUID ownerId, LivingEntity entity) {
        if (entity == null || !entity.isAlive())
            return false;
        if (entity instanceof ServerPlayer player && (player.isCreative() || player.isSpectator()))
            return false;

        if (PlantDefensePolicy.shouldIgnore(entity))
            return false;

        // On plant-consecrated ground only FloraTerritoryThreats decides, before any team,
        // hostility or monster test, so a monster there is attacked only if it is recognized.
        var land = GodConsecrationLogic.getConsecratedGroundNode(level, entity.blockPosition());
        if (land != null && land.godType() == GodType.PLANT) {
            return FloraTerritoryThreats.recognized(level, entity);
        }

        // PlantDefensePolicy.isHostile is passed the server tick count.
        boolean hostile = GodAlignmentTeams.isOnUndeathTeam(entity)
                || PlantDefensePolicy.isHostile(entity, level.getServer().getTickCount())
                || entity instanceof Monster;
        if (hostile)
            return true;
        // Any other entity counts only when it is a player other than the owner and is not
        // plant-aligned.
        return entity instanceof ServerPlayer player
                && !player.getUUID().equals(ownerId)
                && !PlantDefensePolicy.isPlantAligned(player);
    }

    static boolean hasLineOfSight(ServerLevel level, Vec3 origin, Vec3 target, LivingEntity entity) {
        // Casts a ray against block collision shapes, ignoring fluids, with the target as context;
        // any block hit in between means no line of sight.
        BlockHitResult hit = level.clip(new ClipContext(
                origin,
                target,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                entity));
        return hit.getType() == HitResult.Type.MISS;
    }
}
