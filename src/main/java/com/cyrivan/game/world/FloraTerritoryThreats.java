/*
 * Keeps, per server, a decaying threat score for each pair of plant-consecrated node and living
 * entity, and uses it to choose which Terra bloomlings fight which targets. Damage, guardian
 * deaths and broken defences raise scores through entry(). entry() also drops expired memories and
 * evicts the least recently used one once the cap is passed. Every raise resets assignedAt, so the
 * next canEngage call rebuilds that threat's responder list. select() rescans nearby candidates at
 * most once per interval per bloomling and caches the result in selections. clear() drops a
 * server's whole state.
 */
package com.cyrivan.game.world;

import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.alignment.GodAlignmentTeams;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.plant.defense.PlantDefensePolicy;
import com.cyrivan.world.entity.plant.TerraBloomlingEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Server-owned Flora threat memory and bounded local response selection.
 *
 * <p>Threat memory is kept per server and keyed by dimension, Flora node, and
 * entity UUID.</p>
 */
public final class FloraTerritoryThreats {
    /**
     * One memory per node and target pair, so an entity near two Flora nodes has two independent
     * scores.
     */
    private record Key(ResourceKey<Level> dimension, UUID node, UUID target) {}
    /**
     * Cached result of a bloomling's last scan; a null target means the scan found nothing, and
     * nextScan is the first tick a new scan may run.
     */
    private record Selection(ResourceKey<Level> dimension, UUID target, long nextScan) {}

    private static final class Entry {
        final FloraThreatPolicy.Memory memory;
        /**
         * Long.MIN_VALUE marks the responder list as stale, which makes canEngage rebuild it on
         * its next call.
         */
        long assignedAt = Long.MIN_VALUE;
        /**
         * UUIDs of the bloomlings allowed to engage this target; empty until the first assignment.
         */
        List<UUID> responders = List.of();

        Entry(long now) { this.memory = new FloraThreatPolicy.Memory(now); }
    }

    private static final class State {
        /**
         * Access-ordered, so every get or put moves a key to the end and the first key in
         * iteration is the least recently used; eviction depends on this.
         */
        final Map<Key, Entry> memories = new LinkedHashMap<>(32, 0.75F, true);
        /**
         * Reverse index from target UUID to its keys, so a death can remove every node's memory of
         * that entity without scanning memories.
         */
        final Map<UUID, Set<Key>> byTarget = new HashMap<>();
        /**
         * Keyed by bloomling UUID and also access-ordered, so trim evicts the bloomling whose
         * selection was least recently touched.
         */
        final Map<UUID, Selection> selections = new LinkedHashMap<>(32, 0.75F, true);
    }

    /**
     * Weak keys let a stopped server's state be collected; clear removes it explicitly.
     */
    private static final Map<MinecraftServer, State> STATES = new WeakHashMap<>();

    private FloraTerritoryThreats() {}

    private static State state(ServerLevel level) {
        return STATES.computeIfAbsent(level.getServer(), ignored -> new State());
    }

    /**
     * Removes at most one entry, the eldest in iteration order, so it keeps a map within the cap
     * only when called after each single insertion.
     */
    private static <K, V> void trim(Map<K, V> map) {
        if (map.size() > FloraThreatPolicy.MAX_MEMORIES) {
            map.remove(map.keySet().iterator().next());
        }
    }

    /**
     * Keeps memories and byTarget in step, and drops empty sets so byTarget does not accumulate
     * dead targets.
     */
    private static void remove(State state, Key key) {
        state.memories.remove(key);
        Set<Key> keys = state.byTarget.get(key.target());
        if (keys != null) {
            keys.remove(key);
            if (keys.isEmpty()) state.byTarget.remove(key.target());
        }
    }

    /**
     * Returns null for a null or non-plant node, a node in another dimension, or a missing entry
     * when create is false. An expired entry is removed even on a read-only lookup, and because
     * memories is access-ordered, a successful get also refreshes its eviction position.
     */
    private static Entry entry(ServerLevel level, CyriVanWorldData.ConsecratedGroundNode node,
                               LivingEntity target, boolean create) {
        if (node == null || node.godType() != GodType.PLANT || node.dimension() != level.dimension()) return null;
        State state = state(level);
        Key key = new Key(level.dimension(), node.id(), target.getUUID());
        long now = level.getGameTime();
        Entry entry = state.memories.get(key);
        if (entry != null && entry.memory.expired(now)) {
            remove(state, key);
            entry = null;
        }
        if (entry == null && create) {
            entry = new Entry(now);
            state.memories.put(key, entry);
            state.byTarget.computeIfAbsent(target.getUUID(), ignored -> new HashSet<>()).add(key);
            // The new entry sits last in access order, so this eviction removes the oldest other
            // memory, never the one just added.
            if (state.memories.size() > FloraThreatPolicy.MAX_MEMORIES) {
                remove(state, state.memories.keySet().iterator().next());
            }
        }
        return entry;
    }

    /**
     * Protected entities are never treated as threats; damage against them is credited to the
     * attacker instead.
     */
    private static boolean protectedEntity(LivingEntity entity) {
        return entity instanceof TerraBloomlingEntity || entity instanceof AbstractVillager
            || entity instanceof OwnableEntity ownable && ownable.getOwnerUUID() != null
            || entity instanceof ServerPlayer player && PlantDefensePolicy.isPlantAligned(player)
            || GodConsecrationLogic.hasConsecratedGod(entity, GodType.PLANT);
    }

    /**
     * Players count only outside creative and spectator mode; protected, invulnerable, dead or
     * removed entities and entities in another level never count.
     */
    private static boolean eligible(ServerLevel level, LivingEntity target) {
        return target != null && target.level() == level && target.isAlive() && !target.isRemoved()
            && !target.isInvulnerable() && !protectedEntity(target)
            && (!(target instanceof ServerPlayer player) || !player.isCreative() && !player.isSpectator());
    }

    /**
     * Natural threats get a memory created on sight, while other entities get one only after they
     * act against the node.
     */
    private static boolean naturalThreat(LivingEntity target) {
        return target instanceof Enemy || target.getType().getCategory() == MobCategory.MONSTER
            || GodAlignmentTeams.isOnUndeathTeam(target);
    }

    private static CyriVanWorldData.ConsecratedGroundNode nodeAt(ServerLevel level, BlockPos pos) {
        CyriVanWorldData.ConsecratedGroundNode node = GodConsecrationLogic.getConsecratedGroundNode(level, pos);
        return node == null || node.godType() != GodType.PLANT ? null : node;
    }

    /**
     * Horizontal circle of the node radius plus 8, and a vertical band of 36 blocks. Example:
     * radius 20, centre (0,64,0), target at (20,80,16) gives 400+256=656 ≤ 28²=784 and a height
     * difference of 16, so it is nearby.
     */
    private static boolean nearby(CyriVanWorldData.ConsecratedGroundNode node, LivingEntity target) {
        double x = target.getX() - node.center().getX();
        double z = target.getZ() - node.center().getZ();
        double range = node.radius() + 8.0D;
        return x * x + z * z <= range * range
            && Math.abs(target.getY() - node.center().getY()) <= 36.0D;
    }

    /**
     * Covers two cases. A protected victim hit by an eligible, nearby attacker always creates a
     * memory for the attacker. A plant-aligned player's hit on an eligible, nearby victim creates
     * one only for a natural threat; otherwise it only adds to an existing memory. The victim's
     * defender node is tried before the node at its position.
     */
    public static void recordDamage(LivingDamageEvent.Post event) {
        if (!(event.getEntity().level() instanceof ServerLevel level) || event.getNewDamage() <= 0.0F
                || !(event.getSource().getEntity() instanceof LivingEntity attacker)) return;
        LivingEntity victim = event.getEntity();
        CyriVanWorldData.ConsecratedGroundNode node =
            GodConsecrationLogic.getConsecratedNodeForDefender(level, victim);
        if (node == null) node = nodeAt(level, victim.blockPosition());
        if (node == null || node.godType() != GodType.PLANT) return;
        if (protectedEntity(victim) && eligible(level, attacker) && nearby(node, attacker)) {
            creditDamage(level, node, attacker, event.getNewDamage(), true);
        } else if (attacker instanceof ServerPlayer player && PlantDefensePolicy.isPlantAligned(player)
                && eligible(level, victim) && nearby(node, victim)) {
            creditDamage(level, node, victim, event.getNewDamage(), naturalThreat(victim));
        }
    }

    /** Credits damage to the threat's memory and forces its responders to be reassigned. */
    private static void creditDamage(ServerLevel level, CyriVanWorldData.ConsecratedGroundNode node,
                                     LivingEntity threat, double damage, boolean create) {
        Entry entry = entry(level, node, threat, create);
        if (entry == null) return;
        entry.memory.damage(level.getGameTime(), damage);
        entry.assignedAt = Long.MIN_VALUE;
    }

    /**
     * LOWEST priority with receiveCanceled lets this see the final outcome; a cancelled death is
     * ignored unless the entity is already removed.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void recordDeath(LivingDeathEvent event) {
        if (!(event.getEntity().level() instanceof ServerLevel level)
                || event.isCanceled() && !event.getEntity().isRemoved()) return;
        LivingEntity victim = event.getEntity();
        CyriVanWorldData.ConsecratedGroundNode node =
            GodConsecrationLogic.getConsecratedNodeForDefender(level, victim);
        if (node != null && node.godType() == GodType.PLANT
                && event.getSource().getEntity() instanceof LivingEntity killer
                && eligible(level, killer) && nearby(node, killer)) {
            Entry entry = entry(level, node, killer, true);
            entry.memory.guardianKilled(level.getGameTime());
            entry.assignedAt = Long.MIN_VALUE;
        }
        // Runs for every death whatever the killer: the victim's memories at all nodes and its own
        // cached selection, if it was a bloomling, are erased. STATES.get avoids creating state
        // just for this.
        State state = STATES.get(level.getServer());
        if (state != null) {
            Set<Key> keys = state.byTarget.remove(victim.getUUID());
            if (keys != null) keys.forEach(state.memories::remove);
            state.selections.remove(victim.getUUID());
        }
    }

    /**
     * Only an eligible player standing near the plant node at the broken position is credited;
     * Memory rate-limits repeated breaks.
     */
    public static void defenseBroken(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        if (!eligible(level, player)) return;
        CyriVanWorldData.ConsecratedGroundNode node = nodeAt(level, pos);
        if (node == null || !nearby(node, player)) return;
        Entry entry = entry(level, node, player, true);
        entry.memory.defenseBroken(level.getGameTime());
        entry.assignedAt = Long.MIN_VALUE;
    }

    /** A target is recognized on Flora ground if it is naturally hostile or already remembered. */
    public static boolean recognized(ServerLevel level, LivingEntity target) {
        if (!eligible(level, target)) return false;
        CyriVanWorldData.ConsecratedGroundNode node = nodeAt(level, target.blockPosition());
        return node != null && (naturalThreat(target) || entry(level, node, target, false) != null);
    }

    /**
     * A memory is created here only for natural threats. The target is observed as inside and
     * counts as engaged when it is a mob whose target is protected. nodeAt may return null, which
     * entry() turns into a zero result.
     */
    public static double priority(ServerLevel level, LivingEntity target) {
        if (!eligible(level, target)) return 0.0D;
        CyriVanWorldData.ConsecratedGroundNode node = nodeAt(level, target.blockPosition());
        Entry entry = entry(level, node, target, naturalThreat(target));
        if (entry == null) return 0.0D;
        entry.memory.observe(level.getGameTime(), true,
            target instanceof Mob mob && mob.getTarget() != null && protectedEntity(mob.getTarget()));
        return entry.memory.score(level.getGameTime());
    }

    /** Off Flora ground the fallback applies; on it, the vine count follows the remembered threat rank. */
    public static int vineLimit(ServerLevel level, LivingEntity target, int fallback) {
        CyriVanWorldData.ConsecratedGroundNode node = nodeAt(level, target.blockPosition());
        if (node == null) return fallback;
        // Targets without a remembered threat get no vines.
        Entry entry = entry(level, node, target, false);
        // Capped at 4 even though rank 4 allows 6 responders. Example: score 35 gives rank 3 and 4
        // vines; score 5 gives 1.
        return entry == null ? 0
            : Math.min(4,
                FloraThreatPolicy.responders(entry.memory.score(level.getGameTime())));
    }

    /**
     * The filter calls entry() without create, which can still remove expired memories as a side
     * effect; at most MAX_CANDIDATES entities are returned.
     */
    private static List<LivingEntity> localCandidates(ServerLevel level, AABB area,
                                                      CyriVanWorldData.ConsecratedGroundNode node) {
        ArrayList<LivingEntity> result = new ArrayList<>();
        level.getEntities(EntityTypeTest.forClass(LivingEntity.class), area,
            target -> eligible(level, target) && nearby(node, target)
                && (naturalThreat(target) || entry(level, node, target, false) != null),
            result,
            FloraThreatPolicy.MAX_CANDIDATES);
        return result;
    }

    /**
     * Inside the scan window the cached target is reused only while canEngage still allows it;
     * otherwise the bloomling's target is cleared. A scan picks the highest score and breaks ties
     * by nearest distance. An unremembered candidate gets a memory only when it is inside the node
     * column and in sight.
     */
    static LivingEntity select(TerraBloomlingEntity bloomling,
                               CyriVanWorldData.ConsecratedGroundNode node) {
        if (!(bloomling.level() instanceof ServerLevel level) || node == null || node.godType() != GodType.PLANT)
            return null;
        long now = level.getGameTime();
        State state = state(level);
        Selection previous = state.selections.get(bloomling.getUUID());
        // The dimension check stops a selection cached in another dimension from being reused.
        if (previous != null && previous.dimension() == level.dimension() && now < previous.nextScan()) {
            Entity target = previous.target() == null ? null : level.getEntity(previous.target());
            if (target instanceof LivingEntity living && canEngage(bloomling, living)) return living;
            bloomling.setTarget(null);
            return null;
        }
        LivingEntity best = null;
        double bestScore = -1.0D;
        double nearest = Double.MAX_VALUE;
        for (LivingEntity target : localCandidates(level, bloomling.getBoundingBox().inflate(36.0D), node)) {
            Entry entry = entry(level, node, target, false);
            if (entry == null) {
                if (!GodConsecrationLogic.isInsideConsecratedNodeColumn(node, target.blockPosition())
                        || !bloomling.hasLineOfSight(target)) continue;
                entry = entry(level, node, target, true);
            }
            // Counts as engaged when this bloomling already targets it or it is attacking a
            // protected entity.
            entry.memory.observe(now, GodConsecrationLogic.isInsideConsecratedNodeColumn(node, target.blockPosition()),
                bloomling.getTarget() == target
                    || target instanceof Mob mob && mob.getTarget() != null && protectedEntity(mob.getTarget()));
            // Observation happens before the engage check, so scores keep updating even for
            // targets this bloomling may not take.
            if (!canEngage(bloomling, target)) continue;
            double score = entry.memory.score(now);
            double distance = bloomling.distanceToSqr(target);
            if (score > bestScore || score == bestScore && distance < nearest) {
                best = target;
                bestScore = score;
                nearest = distance;
            }
        }
        bloomling.setTarget(best);
        // Adding id mod 5 staggers rescans; example: id 13 gives a next scan at now + 20 + 3.
        state.selections.put(bloomling.getUUID(), new Selection(level.dimension(),
            best == null ? null : best.getUUID(),
            now + FloraThreatPolicy.SCAN_TICKS + Math.floorMod(bloomling.getId(), 5)));
        trim(state.selections);
        // Returns what the bloomling now holds as its target rather than the local best.
        return bloomling.getTarget();
    }

    /** Only the nearest bloomlings assigned to a remembered threat, limited by its rank, may engage it. */
    static boolean canEngage(TerraBloomlingEntity bloomling, LivingEntity target) {
        if (!(bloomling.level() instanceof ServerLevel level) || !eligible(level, target)
                || !GodConsecrationLogic.canConsecratedDefenderPursue(bloomling, target)) return false;
        CyriVanWorldData.ConsecratedGroundNode node =
            GodConsecrationLogic.getConsecratedNodeForDefender(level, bloomling);
        Entry entry = entry(level, node, target, false);
        if (entry == null || !nearby(node, target)) return false;
        long now = level.getGameTime();
        double score = entry.memory.score(now);
        // Example: score 12 is rank 2, giving a 20-block radius and 2 responders.
        double radius = FloraThreatPolicy.radius(score);
        if (bloomling.distanceToSqr(target) > radius * radius) return false;
        // The list is shared by all bloomlings for this memory and rebuilt at most every 20 ticks
        // or after a score raise. Sorting by distance, then by entity id, keeps the order stable
        // on ties.
        if (entry.assignedAt == Long.MIN_VALUE || now - entry.assignedAt >= 20L) {
            entry.responders = GodTerritoryMilitaryManager.loadedDefenders(level, node).stream()
                    .filter(defender -> defender instanceof TerraBloomlingEntity && !defender.isNoAi()
                        && !defender.isPassenger())
                    .filter(defender -> defender.distanceToSqr(target) <= radius * radius
                        && GodConsecrationLogic.canConsecratedDefenderPursue(defender, target))
                    .sorted(Comparator.<Mob>comparingDouble(defender -> defender.distanceToSqr(target))
                        .thenComparingInt(Entity::getId))
                    .limit(FloraThreatPolicy.responders(score))
                    .map(Entity::getUUID)
                    .toList();
            entry.assignedAt = now;
        }
        return entry.responders.contains(bloomling.getUUID());
    }

    /** True when the node is below capacity and a nearby threat has fewer loaded defenders than it calls for. */
    static boolean shouldWake(ServerLevel level, BlockPos pos,
                              CyriVanWorldData.ConsecratedGroundNode node) {
        // A node already at its registered defender capacity never wakes more.
        if (GodTerritoryDefenderRegistry.registeredCount(level.getServer(), node.id())
                >= GodTerritoryMilitaryManager.capacity(node)) return false;
        for (LivingEntity target : localCandidates(level, new AABB(pos).inflate(36.0), node)) {
            Entry entry = entry(level, node, target, false);
            if (entry == null && !GodConsecrationLogic.isInsideConsecratedNodeColumn(node, target.blockPosition()))
                continue;
            if (entry == null) entry = entry(level, node, target, true);
            double score = entry.memory.score(level.getGameTime());
            double radius = FloraThreatPolicy.radius(score);
            // Distance is measured from the block centre of pos, not from a defender.
            if (target.distanceToSqr(pos.getCenter()) > radius * radius) continue;
            // Unlike canEngage, passengers and pursuit limits are not filtered here.
            long available = GodTerritoryMilitaryManager.loadedDefenders(level, node).stream()
                .filter(defender -> defender instanceof TerraBloomlingEntity && !defender.isNoAi())
                .filter(defender -> defender.distanceToSqr(target) <= radius * radius)
                .count();
            // Needed defenders are capped by node capacity. Example: score 30 calls for 4,
            // capacity 3, so fewer than 3 nearby bloomlings triggers a wake.
            if (available < Math.min(FloraThreatPolicy.responders(score),
                    GodTerritoryMilitaryManager.capacity(node))) return true;
        }
        return false;
    }

    static double score(ServerLevel level, CyriVanWorldData.ConsecratedGroundNode node, LivingEntity target) {
        Entry entry = entry(level, node, target, false);
        return entry == null ? 0.0D : entry.memory.score(level.getGameTime());
    }

    /**
     * Drops every memory and selection for that server.
     */
    public static void clear(MinecraftServer server) { STATES.remove(server); }
}
