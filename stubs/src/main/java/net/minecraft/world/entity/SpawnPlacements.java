// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;

/** Spawn placement per entity type; types without an entry use ON_GROUND (a solid block below, room above). */
public final class SpawnPlacements {
    private static final Map<EntityType<?>, SpawnPlacementType> PLACEMENTS = new HashMap<>();

    public static final SpawnPlacementType NO_RESTRICTIONS = (level, pos, type) -> true;
    public static final SpawnPlacementType ON_GROUND = (level, pos, type) ->
            !level.getBlockState(pos.below()).isAir()
                    && level.getBlockState(pos).isAir()
                    && level.getBlockState(pos.above()).isAir();

    private SpawnPlacements() {
    }

    public static SpawnPlacementType getPlacementType(EntityType<?> type) {
        return PLACEMENTS.getOrDefault(type, ON_GROUND);
    }
}
