/*
 * Ties the consecrated-ground nodes stored in CyriVanWorldData to the church altars at their
 * centers and to the mobs tagged with a node id. ensureChurchTerritory settles a claimed altar
 * onto exactly one matching node, creating one or deleting duplicates through removeTerritory.
 * removeTerritory queues block cleanup, discards loaded defenders, deletes the node and drops its
 * registry entry. observeLoadedDefender checks each loading defender's tags against its node,
 * discarding mismatches and registering the rest. inspect walks every node and every loaded entity
 * to build a Diagnostics snapshot of territory health, defender roles and military budgets.
 */
package com.cyrivan.game.world;

import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.data.CyriVanWorldData.ConsecratedGroundNode;
import com.cyrivan.world.block.entity.church.ChurchAltarBlockEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public final class GodTerritoryLifecycle {
    public enum RemovalReason { ALTAR_REMOVED, ALTAR_TAKEOVER, EXPIRED, REPLACED, ADMIN }
    /**
     * nodeRemoved is false when the data no longer held the node id; defendersRemoved counts
     * distinct loaded mobs discarded.
     */
    public record CleanupResult(boolean nodeRemoved, int defendersRemoved) {}

    private GodTerritoryLifecycle() {}

    public static ConsecratedGroundNode ensureChurchTerritory(ServerLevel level, ChurchAltarBlockEntity altar) {
        // Callers must handle null, which is returned for null inputs or an unclaimed altar.
        if (level == null || altar == null || !altar.isClaimed()) return null;
        CyriVanWorldData data = CyriVanWorldData.get(level);
        // A stale id that the data no longer holds resolves to null, so the full scan below runs.
        ConsecratedGroundNode assigned = altar.nodeId() == null ? null
                : data.consecratedGroundById(altar.nodeId()).orElse(null);
        // Fast path: the altar's own node already matches its dimension, god type and position.
        if (isOwnedByAltar(assigned, level, altar)) return assigned;

        // A node at the altar's position that fails ownership (another god type or dimension, e.g.
        // after a reclaim) is removed before searching; an assigned node elsewhere is left alone.
        if (assigned != null && assigned.center().equals(altar.getBlockPos())) {
            removeTerritory(level.getServer(), data, assigned, RemovalReason.REPLACED);
        }
        // Scanning all nodes finds matches even when the altar's stored id was lost.
        List<ConsecratedGroundNode> exactMatches = new ArrayList<>();
        for (ConsecratedGroundNode candidate : data.consecratedGroundView()) {
            if (isOwnedByAltar(candidate, level, altar)) exactMatches.add(candidate);
        }
        ConsecratedGroundNode node = exactMatches.isEmpty()
                ? data.addConsecratedGround(altar.godType(), level.dimension(), altar.getBlockPos())
                : exactMatches.getFirst();
        // Only the first match survives, so with three matches indices 1 and 2 are removed and one
        // node per altar remains.
        for (int i = 1; i < exactMatches.size(); i++) {
            removeTerritory(level.getServer(), data, exactMatches.get(i), RemovalReason.REPLACED);
        }
        // Storing the id makes the next call take the fast path.
        altar.setNodeId(node.id());
        return node;
    }

    public static CleanupResult removeTerritory(MinecraftServer server, CyriVanWorldData data,
            ConsecratedGroundNode node, RemovalReason reason) {
        if (server == null || data == null || node == null) return new CleanupResult(false, 0);
        ServerLevel level = server.getLevel(node.dimension());
        // Block cleanup is queued only when the node's level exists; the node is still deleted
        // otherwise.
        if (level != null) GodTerritoryCleanupWork.enqueue(level, data, node);
        // Defenders are cleared while the registry still lists them; forgetNode runs only
        // afterwards.
        int defenders = clearLoadedDefenders(server, node);
        boolean removed = data.removeConsecratedGround(node.id());
        GodTerritoryDefenderRegistry.forgetNode(server, node.id());
        return new CleanupResult(removed, defenders);
    }

    public static void observeLoadedDefender(Mob defender) {
        if (!(defender.level() instanceof ServerLevel level)
                || !defender.getPersistentData().hasUUID("cyrivan_consecrated_node")) return;
        UUID nodeId = defender.getPersistentData().getUUID("cyrivan_consecrated_node");
        ConsecratedGroundNode node = CyriVanWorldData.get(level).consecratedGroundById(nodeId).orElse(null);
        // Discards the mob when its node is gone, lies in another dimension, or its stored god id
        // is absent or differs from the node's god type id.
        if (node == null || node.dimension() != level.dimension()
                || !defender.getPersistentData().contains("cyrivan_consecrated_god")
                || !node.godType().id().equals(defender.getPersistentData()
                        .getString("cyrivan_consecrated_god"))) {
            GodConsecrationLogic.detachConsecratedDefender(level.getServer(), defender);
            defender.discard();
            return;
        }
        // An untagged defender gets SENTINEL persisted, the same role that role() would report for
        // it anyway.
        if (!defender.getPersistentData().contains("cyrivan_consecrated_role")) {
            GodTerritoryMilitaryManager.assignRole(defender, GodTerritoryMilitaryManager.DefenderRole.SENTINEL);
        }
        GodTerritoryDefenderRegistry.register(defender, nodeId);
    }

    public static Diagnostics inspect(MinecraftServer server) {
        CyriVanWorldData data = CyriVanWorldData.get(server.overworld());
        int healthy = 0, orphaned = 0, unloaded = 0;
        int capacity = 0, active = 0, excess = 0;
        int constrained = 0, overlapping = 0;
        for (ConsecratedGroundNode node : data.consecratedGroundView()) {
            ServerLevel level = server.getLevel(node.dimension());
            if (level != null) {
                // Budgets, and the constrained check, are gathered only for nodes whose level
                // exists.
                GodTerritoryMilitaryManager.Budget budget = GodTerritoryMilitaryManager.budget(level, node,
                        GodConsecrationLogic.reservedConsecratedDefenderSlots(level, node));
                capacity += budget.capacity();
                active += budget.active();
                excess += budget.excess();
                if (GodTerritoryExpansionPlanner.isExpansionConstrained(level, data, node, desiredRadius(level, node))) constrained++;
            }
            // Overlap is counted even for nodes whose level is missing.
            if (GodTerritoryExpansionPlanner.overlapsAnother(data, node)) overlapping++;
            // Unloaded nodes skip the altar check, so healthy, orphaned and unloaded always sum to
            // the node count.
            if (level == null || !level.isLoaded(node.center())) { unloaded++; continue; }
            // Healthy needs a claimed altar of the same god type whose stored id points back to
            // this node; anything else at the center counts as orphaned.
            if (level.getBlockEntity(node.center()) instanceof ChurchAltarBlockEntity altar
                    && altar.isClaimed()
                    && altar.godType() == node.godType()
                    && node.id().equals(altar.nodeId())) healthy++;
            else orphaned++;
        }

        // Second pass counts every loaded mob carrying a node tag, across all levels.
        int defenders = 0, orphanedDefenders = 0;
        int sentinels = 0, hunters = 0, temporaryDefenders = 0;
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (!(entity instanceof Mob mob)
                        || !mob.getPersistentData().hasUUID("cyrivan_consecrated_node")) continue;
                defenders++;
                switch (GodTerritoryMilitaryManager.role(mob)) {
                    case SENTINEL -> sentinels++;
                    case HUNTER -> hunters++;
                    case TEMPORARY -> temporaryDefenders++;
                }
                UUID nodeId = mob.getPersistentData().getUUID("cyrivan_consecrated_node");
                ConsecratedGroundNode node = data.consecratedGroundById(nodeId).orElse(null);
                // Unlike observeLoadedDefender, a god-type mismatch does not make a defender
                // orphaned here.
                if (node == null || node.dimension() != level.dimension()) orphanedDefenders++;
            }
        }
        // Pending chunks sum the chunk progress entries of every cleanup job.
        int pending = data.territoryCleanupJobsView().stream()
                .mapToInt(job -> job.chunkProgressView().size()).sum();
        return new Diagnostics(data.consecratedGroundView().size(), healthy, orphaned, unloaded,
                defenders, orphanedDefenders, data.territoryCleanupJobsView().size(), pending,
                capacity, active, excess, sentinels, hunters, temporaryDefenders, constrained, overlapping);
    }

    /**
     * Uses the altar's current territory radius when it is loaded, claimed and points to this
     * node, else the radius stored on the node.
     */
    private static int desiredRadius(ServerLevel level, ConsecratedGroundNode node) {
        if (level.isLoaded(node.center())
                && level.getBlockEntity(node.center()) instanceof ChurchAltarBlockEntity altar
                && altar.isClaimed()
                && node.id().equals(altar.nodeId())) return altar.territoryRadius();
        return node.radius();
    }

    /**
     * Ownership matches dimension, god type and position only; the altar's stored node id is not
     * consulted.
     */
    private static boolean isOwnedByAltar(ConsecratedGroundNode node, ServerLevel level, ChurchAltarBlockEntity altar) {
        return node != null
                && node.dimension() == level.dimension()
                && node.godType() == altar.godType()
                && node.center().equals(altar.getBlockPos());
    }

    /**
     * Merging registry results with a full entity scan keyed by UUID discards a mob found both
     * ways once; returns 0 when the node's level is absent.
     */
    public static int clearLoadedDefenders(MinecraftServer server, ConsecratedGroundNode node) {
        ServerLevel level = server.getLevel(node.dimension());
        if (level == null) return 0;
        Map<UUID, Mob> defenders = new LinkedHashMap<>();
        for (Mob defender : GodTerritoryDefenderRegistry.loadedDefenders(server, node.id(), level)) {
            defenders.put(defender.getUUID(), defender);
        }
        // Also catch loaded defenders of this node that the registry does not list.
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof Mob mob && GodConsecrationLogic.hasConsecratedNode(mob, node)) {
                defenders.put(mob.getUUID(), mob);
            }
        }
        for (Mob defender : defenders.values()) {
            // Detaching before discard lets the defender's node links be dropped while the mob is
            // still valid.
            GodConsecrationLogic.detachConsecratedDefender(server, defender);
            defender.discard();
        }
        return defenders.size();
    }

    public record Diagnostics(
            int nodes, int healthyLoadedNodes, int orphanedLoadedNodes, int unloadedNodes,
            int loadedDefenders, int orphanedDefenders, int cleanupJobs, int pendingCleanupChunks,
            int militaryCapacity, int militaryActive, int militaryExcess, int sentinels, int hunters,
            int temporaryDefenders, int constrainedTerritories, int overlappingTerritories) {}
}
