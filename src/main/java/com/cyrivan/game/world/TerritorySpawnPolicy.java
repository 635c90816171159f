package com.cyrivan.game.world;

import com.cyrivan.game.alignment.GodType;

import net.minecraft.world.entity.MobSpawnType;

/** Spawn-position rules for consecrated ground; undeath ground still admits undead. */
public final class TerritorySpawnPolicy {

    private TerritorySpawnPolicy() {}

    /** Only natural, generated, patrol, event, reinforcement and jockey spawns are screened; other reasons keep their native rules. */
    public static boolean controls(MobSpawnType reason) {
        return switch (reason) {
            case NATURAL, CHUNK_GENERATION, PATROL, EVENT, REINFORCEMENT, JOCKEY -> true;
            default -> false;
        };
    }

    /**
     * Returns true only for a hostile mob on claimed non-LIFE ground with a screened reason.
     * UNDEATH ground additionally lets undead through. Null faith means unclaimed.
     */
    public static boolean blocks(GodType claimedFaith, MobSpawnType reason, boolean hostile, boolean undead) {
        if (claimedFaith == null || claimedFaith == GodType.LIFE
                || !hostile || !controls(reason)) return false;
        // On UNDEATH ground a hostile mob is blocked only when it is not undead; on every other
        // claimed faith it is always blocked.
        return claimedFaith != GodType.UNDEATH || !undead;
    }
}
