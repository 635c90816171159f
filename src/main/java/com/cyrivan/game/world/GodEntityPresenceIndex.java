package com.cyrivan.game.world;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

/**
 * Entity presence query over the living entities of a level.
 */
public final class GodEntityPresenceIndex {
    private GodEntityPresenceIndex() {
    }

    /**
     * The predicate is only called for living entities that are alive and belong to this exact
     * level.
     */
    public static List<LivingEntity> queryLivingEntities(ServerLevel level, AABB bounds, Predicate<LivingEntity> predicate) {
        return level.getEntitiesOfClass(LivingEntity.class, bounds,
                entity -> entity.isAlive() && entity.level() == level && predicate.test(entity));
    }

    public static void clear(MinecraftServer server) {
        // Stateless; no cache is retained here.
    }
}
