/*
 * Decides which entities Bloomling defenses leave alone, and tracks for each entity UUID the
 * server tick until which it counts as hostile. updateTerritoryHostility marks a non-Plant player
 * as hostile while they stand on Plant-consecrated ground or near a recorded plant defense.
 * isHostile reads that mark, expires it lazily, and drops it for Plant-aligned players. The
 * hostility map is static and in memory, so every caller and every level shares it.
 */
package com.cyrivan.game.plant.defense;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.alignment.GodAlignmentTeams;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.world.GodConsecrationLogic;
import com.cyrivan.world.entity.plant.TerraBloomlingEntity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.scores.PlayerTeam;

/** Central alliance decision for Bloomling defenses. */
public final class PlantDefensePolicy {
    private static final double NEARBY_DEFENSE_RANGE = 12.0D;
    /**
     * 20 * 20 ticks is 400 ticks, which is twenty seconds at Minecraft's twenty ticks per second.
     */
    private static final int HOSTILITY_DURATION_TICKS = 20 * 20;
    // Transient defense state only.
    private static final Map<UUID, Integer> ACTIVE_HOSTILITIES = new ConcurrentHashMap<>();

    private PlantDefensePolicy() {}

    public static boolean isPlantAligned(ServerPlayer player) {
        return CyriVanSavedData.get(player.serverLevel()).getGod(player.getUUID()).orElse(null) == GodType.PLANT;
    }

    /**
     * Anything that is not a LivingEntity is ignored, as are other Bloomlings, passive mob
     * categories and Plant-consecrated entities. Server players are judged by their saved god
     * alignment, and any other Player only by its scoreboard team name.
     */
    public static boolean shouldIgnore(Entity target) {
        if (target instanceof TerraBloomlingEntity) return true;
        if (target instanceof LivingEntity living) {
            if (isPassiveCategory(living.getType().getCategory())
                    || GodConsecrationLogic.hasConsecratedGod(living, GodType.PLANT)) return true;
            if (living instanceof ServerPlayer player) return isPlantAligned(player);
            if (living instanceof Player player) {
                PlayerTeam team = player.getTeam();
                return team != null && GodAlignmentTeams.isPlantAlignmentTeamName(team.getName());
            }
            return false;
        }
        return true;
    }

    public static DamageSource damageSource(ServerLevel level, LivingEntity owner) {
        // With a known owner, the owner is both the direct and the indirect cause of the damage;
        // otherwise plain magic damage is used.
        return owner != null
                ? level.damageSources().indirectMagic(owner, owner)
                : level.damageSources().magic();
    }

    public static void markHostile(LivingEntity target, int untilTick) {
        if (target != null) {
            // Math::max keeps the later expiry, so re-marking never shortens hostility: if 500 is
            // stored, marking 450 leaves 500.
            ACTIVE_HOSTILITIES.merge(target.getUUID(), untilTick, Math::max);
        }
    }

    public static void clearHostility(LivingEntity target) {
        if (target != null) {
            ACTIVE_HOSTILITIES.remove(target.getUUID());
        }
    }

    public static boolean isHostile(LivingEntity target, int currentTick) {
        if (target == null) return false;
        // Plant-aligned server players are never hostile, and their leftover mark is deleted here
        // rather than left to expire.
        if (target instanceof ServerPlayer player && isPlantAligned(player)) {
            ACTIVE_HOSTILITIES.remove(player.getUUID());
            return false;
        }
        Integer untilTick = ACTIVE_HOSTILITIES.get(target.getUUID());
        if (untilTick == null) return false;
        // Expiry is inclusive: with untilTick 400 the target is hostile at tick 399 but not at
        // 400. The two-argument remove deletes the entry only if it still holds the value read, so
        // an extension made meanwhile by markHostile survives.
        if (untilTick <= currentTick) {
            ACTIVE_HOSTILITIES.remove(target.getUUID(), untilTick);
            return false;
        }
        return true;
    }

    public static void updateTerritoryHostility(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        // A null alignment counts as non-Plant and falls through to the territory checks.
        if (alignment != null && alignment.godType() == GodType.PLANT) return;
        ServerLevel level = player.serverLevel();
        if (GodConsecrationLogic.isOnConsecratedGround(level, player.blockPosition(), GodType.PLANT)
                || hasNearbyDefense(level, player.blockPosition())) {
            // Each qualifying call pushes the expiry to now plus 400 ticks, so staying in
            // territory keeps the mark alive. The expiry uses the server tick count, so isHostile
            // must be given that same clock.
            markHostile(player, level.getServer().getTickCount() + HOSTILITY_DURATION_TICKS);
        }
    }

    public static boolean hasNearbyDefense(ServerLevel level, BlockPos center) {
        return CyriVanWorldData.get(level)
                .hasPlantDefenseNear(level.dimension(), center, NEARBY_DEFENSE_RANGE);
    }

    public static int hostilityDurationTicks() {
        return HOSTILITY_DURATION_TICKS;
    }

    private static boolean isPassiveCategory(MobCategory category) {
        return switch (category) {
            // These categories count as passive; every other category falls to false.
            case CREATURE, AMBIENT, AXOLOTLS, UNDERGROUND_WATER_CREATURE, WATER_CREATURE, WATER_AMBIENT -> true;
            default -> false;
        };
    }
}
