/*
 * Vetoes mob spawn position checks on server levels. A raider in an active raid is refused on
 * raid-protected ground whatever its spawn type. Otherwise, a hostile mob from a spawn type the
 * territory policy controls is refused when that policy blocks it, given the god of any
 * consecrated node at the position and whether the mob is undead. Resident mobs skip the hostile
 * rule, and the check only ever sets FAIL.
 */
package com.cyrivan.game.world;

import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.support.GodSupportLogic;
import com.cyrivan.game.undeath.UndeathSummonAllegiance;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.raid.Raider;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;

/** Applies consecrated ground boundaries to hostile spawns and keeps raiders off protected ground. */
public final class TerritorySpawnRules {
    private TerritorySpawnRules() {
    }

    public static void check(MobSpawnEvent.PositionCheck event) {
        // Client levels and checks that another handler already failed are left as they are.
        if (!(event.getLevel() instanceof ServerLevel level)
                || event.getResult() == MobSpawnEvent.PositionCheck.Result.FAIL) {
            return;
        }

        Mob mob = event.getEntity();
        // Floors each coordinate, so x = -0.5 maps to block -1.
        BlockPos pos = BlockPos.containing(event.getX(), event.getY(), event.getZ());
        if (mob instanceof Raider raider && raider.getCurrentRaid() != null
                && RaidTerritoryProtection.protectedPosition(level, pos)) {
            event.setResult(MobSpawnEvent.PositionCheck.Result.FAIL);
            return;
        }
        if (!TerritorySpawnPolicy.controls(event.getSpawnType()) || protectedResident(mob)) {
            return;
        }
        // Either marker is enough, so a MONSTER-category mob that does not implement Enemy still
        // counts.
        boolean hostile = mob instanceof Enemy || mob.getType().getCategory() == MobCategory.MONSTER;
        if (!hostile) {
            return;
        }

        CyriVanWorldData.ConsecratedGroundNode consecration =
                GodConsecrationLogic.getConsecratedGroundNode(level, pos);
        // With no node, a null god type is passed, so the policy also rules on unconsecrated
        // ground.
        if (TerritorySpawnPolicy.blocks(
                consecration == null ? null : consecration.godType(), event.getSpawnType(), true,
                GodSupportLogic.isUndead(mob))) {
            event.setResult(MobSpawnEvent.PositionCheck.Result.FAIL);
        }
    }

    /**
     * An ownable mob whose owner UUID is null is not exempt through the ownership test alone.
     */
    private static boolean protectedResident(Mob mob) {
        return mob instanceof AbstractVillager
                || mob instanceof OwnableEntity owned && owned.getOwnerUUID() != null
                || mob instanceof AbstractHorse horse && horse.isTamed()
                || mob.getPersistentData().hasUUID(GodTuning.consecratedDefenderNodeKey())
                || UndeathSummonAllegiance.storedOwner(mob) != null;
    }
}
