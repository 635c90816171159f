/*
 * Sizes and enforces defender populations for consecrated-ground nodes. capacity derives a total
 * from the god type's configured maximum and the node radius, roleCapacity splits it into per-role
 * caps, and budget compares it with the registry count plus reserved slots. canSpawn gates spawns
 * on the node's cooldown tick, free budget and role cap; recordSuccessfulSpawn arms the cooldown,
 * and reconcile retires surplus defenders. Roles live as string ids in each mob's persistent data.
 */
package com.cyrivan.game.world;

import com.cyrivan.config.GodConfig;
import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.data.CyriVanWorldData.ConsecratedGroundNode;
import com.cyrivan.game.GodTuning;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public final class GodTerritoryMilitaryManager {
    /**
     * At the game's 20 ticks per second this is a 10-second pause between spawns.
     */
    private static final int SPAWN_COOLDOWN_TICKS = 200;

    public enum DefenderRole {
        SENTINEL("sentinel"), HUNTER("hunter"), TEMPORARY("temporary");

        private final String id;
        DefenderRole(String id) { this.id = id; }
        public String id() { return id; }
        /**
         * Unrecognised or absent ids fall back to SENTINEL, so every tagged mob has a role.
         */
        public static DefenderRole fromId(String id) {
            for (DefenderRole role : values()) if (role.id.equals(id)) return role;
            return SENTINEL;
        }
    }

    /**
     * available and excess are each floored at 0, so at most one of them is positive.
     */
    public record Budget(int capacity, int active, int reserved, int available, int excess) {}

    private GodTerritoryMilitaryManager() {}

    /** Defender capacity depends on the god type's configured maximum and the territory radius. */
    public static int capacity(ConsecratedGroundNode node) {
        // Only UNDEATH, PLANT and WIND get defenders; every other god type yields capacity 0.
        int configuredMaximum = switch (node.godType()) {
            case UNDEATH -> GodTuning.consecratedUndeathUndeadMax();
            case PLANT -> GodConfig.consecratedTerraBloomlingMax(6);
            case WIND -> GodConfig.consecratedWindBreezeMax(4);
            case LIFE, WATER, FIRE, END, FUNGAL -> 0;
        };
        if (configuredMaximum <= 0) return 0;
        // Radius 40 gives UNDEATH 4 + 5 = 9, PLANT 1 + 28 / 10 = 3, WIND 1 + 1 = 2, before
        // clamping to the configured maximum.
        int desired = switch (node.godType()) {
            case UNDEATH -> 4 + node.radius() / 8;
            case PLANT -> 1 + Math.max(0, node.radius() - 12) / 10;
            case WIND -> 1 + node.radius() / 32;
            case LIFE, WATER, FIRE, END, FUNGAL -> 0;
        };
        // Clamping guarantees at least one defender whenever the maximum is positive.
        return Mth.clamp(desired, 1, configuredMaximum);
    }

    /**
     * Keeps only registry entries that are alive and still tagged with this node.
     */
    public static List<Mob> loadedDefenders(ServerLevel level, ConsecratedGroundNode node) {
        List<Mob> defenders = new ArrayList<>();
        for (Mob defender : GodTerritoryDefenderRegistry.loadedDefenders(level.getServer(), node.id(), level)) {
            if (defender.isAlive() && GodConsecrationLogic.hasConsecratedNode(defender, node)) defenders.add(defender);
        }
        return defenders;
    }

    public static Budget budget(ServerLevel level, ConsecratedGroundNode node, int reserved) {
        // Counts raw registry entries, not the filtered living list that loadedDefenders returns.
        int tracked = GodTerritoryDefenderRegistry.registeredCount(level.getServer(), node.id());
        return calculateBudget(capacity(node), tracked, reserved);
    }

    /**
     * Negative inputs are treated as 0; capacity 9, tracked 7, reserved 3 gives available 0 and
     * excess 1.
     */
    static Budget calculateBudget(int capacity, int tracked, int reserved) {
        int safeCapacity = Math.max(0, capacity);
        int safeTracked = Math.max(0, tracked);
        int safeReserved = Math.max(0, reserved);
        return new Budget(safeCapacity, safeTracked, safeReserved,
                Math.max(0, safeCapacity - safeTracked - safeReserved),
                Math.max(0, safeTracked + safeReserved - safeCapacity));
    }

    public static boolean canSpawn(ServerLevel level, ConsecratedGroundNode node, int reserved) {
        return canSpawn(level, node, reserved, DefenderRole.SENTINEL);
    }

    public static boolean canSpawn(ServerLevel level, ConsecratedGroundNode node, int reserved,
            DefenderRole role) {
        // Reserved slots count only against the sentinel role.
        int pendingSentinels = role == DefenderRole.SENTINEL ? Math.max(0, reserved) : 0;
        long current = loadedDefenders(level, node).stream()
                .filter(defender -> role(defender) == role).count();
        // All three must hold: cooldown elapsed, budget free, and role count plus reserved
        // sentinels below the role cap, e.g. 3 sentinels plus 2 reserved against a cap of 5 blocks
        // the spawn.
        return level.getGameTime() >= node.nextDefenderSpawnTick()
                && budget(level, node, reserved).available() > 0
                && current + pendingSentinels < roleCapacity(node, role);
    }

    public static void recordSuccessfulSpawn(ServerLevel level, CyriVanWorldData data,
            ConsecratedGroundNode node) {
        node.setNextDefenderSpawnTick(level.getGameTime() + SPAWN_COOLDOWN_TICKS);
        // Marking dirty persists the new cooldown tick.
        data.markConsecratedGroundDirty();
    }

    /** Retires the farthest defenders above each role's capacity, then above the total capacity. */
    public static Budget reconcile(ServerLevel level, ConsecratedGroundNode node, int reserved) {
        List<Mob> defenders = loadedDefenders(level, node);
        for (DefenderRole role : DefenderRole.values()) {
            int pendingSentinels = role == DefenderRole.SENTINEL ? Math.max(0, reserved) : 0;
            int allowed = Math.max(0, roleCapacity(node, role) - pendingSentinels);
            // Negated distance sorts farthest first, so the farthest defenders retire first.
            List<Mob> roleDefenders = defenders.stream()
                    .filter(defender -> role(defender) == role)
                    .sorted(Comparator.comparingDouble(defender ->
                            -defender.distanceToSqr(Vec3.atCenterOf(node.center()))))
                    .collect(Collectors.toCollection(ArrayList::new));
            while (roleDefenders.size() > allowed) {
                Mob extra = roleDefenders.removeFirst();
                // Removing from the shared list keeps the total pass below from seeing retired
                // mobs.
                defenders.remove(extra);
                retire(level, extra);
            }
        }
        // With capacity 9 and 2 reserved, at most 7 defenders remain.
        int totalAllowed = Math.max(0, capacity(node) - Math.max(0, reserved));
        if (defenders.size() > totalAllowed) {
            // TEMPORARY defenders retire before HUNTERs before SENTINELs, farthest first within
            // each role.
            defenders.sort(Comparator
                    .comparingInt((Mob defender) -> retirementPriority(role(defender)))
                    .thenComparingDouble(defender ->
                            -defender.distanceToSqr(Vec3.atCenterOf(node.center()))));
            while (defenders.size() > totalAllowed) retire(level, defenders.removeFirst());
        }
        // The budget is recomputed after retirements rather than adjusted locally.
        return budget(level, node, reserved);
    }

    public static void assignRole(Mob defender, DefenderRole role) {
        defender.getPersistentData().putString("cyrivan_consecrated_role", role.id());
    }

    public static DefenderRole role(Mob defender) {
        return DefenderRole.fromId(defender.getPersistentData().getString("cyrivan_consecrated_role"));
    }

    public static int roleCapacity(ConsecratedGroundNode node, DefenderRole role) {
        int total = capacity(node);
        return switch (role) {
            case SENTINEL -> total;
            // Total 9 gives 4 hunters and 3 temporaries; total 1 still allows one of each.
            case HUNTER -> total <= 0 ? 0 : Math.max(1, total / 2);
            case TEMPORARY -> total <= 0 ? 0 : Math.max(1, total / 3);
        };
    }

    private static int retirementPriority(DefenderRole role) {
        return switch (role) {
            case TEMPORARY -> 0;
            case HUNTER -> 1;
            case SENTINEL -> 2;
        };
    }

    private static void retire(ServerLevel level, Mob defender) {
        GodConsecrationLogic.detachConsecratedDefender(level.getServer(), defender);
        defender.discard();
    }
}
