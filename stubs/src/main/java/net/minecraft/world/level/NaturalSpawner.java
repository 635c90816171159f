// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.EventHooks;

/**
 * Natural spawning, plainly: each tick, one try near each player for a monster of the overworld
 * (at most 70 in the level), 24 to 64 blocks out on the surface, where it is dark enough and the
 * ground holds it; the try is asked through MobSpawnEvent.PositionCheck (EventHooks), as the game does.
 */
public final class NaturalSpawner {
    private static final List<EntityType<? extends Mob>> MONSTERS = List.of(EntityType.ZOMBIE, EntityType.SKELETON, EntityType.SPIDER, EntityType.CREEPER);

    private NaturalSpawner() {
    }

    public static void spawnMonsters(ServerLevel level) {
        if (level.getDifficulty() == Difficulty.PEACEFUL || !level.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING)) return;
        int monsters = 0;
        for (Entity entity : level.getAllEntities()) if (entity.getType().getCategory() == MobCategory.MONSTER) monsters++;
        for (ServerPlayer player : level.players()) {
            if (monsters >= 70 || player.isSpectator()) return;
            EntityType<? extends Mob> type = MONSTERS.get(level.random.nextInt(MONSTERS.size()));
            double angle = level.random.nextDouble() * Math.PI * 2.0D, distance = 24 + level.random.nextInt(41);
            int x = (int) Math.floor(player.getX() + Math.cos(angle) * distance), z = (int) Math.floor(player.getZ() + Math.sin(angle) * distance);
            BlockPos pos = new BlockPos(x, level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z), z);
            if (level.getMaxLocalRawBrightness(pos) > level.random.nextInt(8)
                    || !SpawnPlacements.getPlacementType(type).isSpawnPositionOk(level, pos, type)) continue;
            Mob mob = type.create(level);
            mob.moveTo(x + 0.5D, pos.getY(), z + 0.5D, level.random.nextFloat() * 360.0F, 0.0F);
            if (EventHooks.checkSpawnPosition(mob, level, MobSpawnType.NATURAL) && level.addFreshEntity(mob)) monsters++;
        }
    }
}
