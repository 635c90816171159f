/*
 * Tests whether a block column lies under a consecrated ground node, and searches for a surface
 * spot for a ravager outside every node that covers a given centre. findOutside collects the nodes
 * covering the centre and sets a ring distance beyond the farthest node edge. It then probes
 * points on that ring from a random starting angle, skipping spots that are unloaded, outside the
 * border, not entity-ticking or still protected.
 */
package com.cyrivan.game.world;

import com.cyrivan.data.CyriVanWorldData;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacementType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;

public final class RaidTerritoryProtection {
    public static final int MAX_ATTEMPTS = 32;

    private RaidTerritoryProtection() {
    }

    public static boolean protectedPosition(ServerLevel level, BlockPos pos) {
        return CyriVanWorldData.get(level).nodeCoveringColumn(level.dimension(), pos, 2.0).isPresent();
    }

    public static BlockPos findOutside(ServerLevel level, BlockPos center) {
        List<CyriVanWorldData.ConsecratedGroundNode> nodes = CyriVanWorldData.get(level)
                .nodesCoveringColumn(level.dimension(), center, 0.0);
        // Returns null both when no node covers the centre and when every attempt fails.
        if (nodes.isEmpty()) {
            return null;
        }

        double safeDistance = 64.0;
        for (CyriVanWorldData.ConsecratedGroundNode node : nodes) {
            double dx = node.center().getX() - (double) center.getX();
            double dz = node.center().getZ() - (double) center.getZ();
            // The radius is at least 64 and reaches 12 blocks past each node's far edge: a node 10
            // blocks away with radius 48 gives 10+48+12=70.
            safeDistance = Math.max(safeDistance, Math.sqrt(dx * dx + dz * dz) + node.radius() + 12.0);
        }

        SpawnPlacementType placement = SpawnPlacements.getPlacementType(EntityType.RAVAGER);
        double start = level.random.nextDouble() * Math.PI * 2.0;
        for (int i = 0; i < MAX_ATTEMPTS; i++) {
            // The 32 angles are 2π/32 apart, so together they cover one full circle.
            double angle = start + ((Math.PI * 2.0) * i / MAX_ATTEMPTS);
            int x = center.getX() + (int) Math.round(Math.cos(angle) * safeDistance);
            int z = center.getZ() + (int) Math.round(Math.sin(angle) * safeDistance);
            // Needs chunks within 10 blocks loaded before any height or block reads.
            if (!level.hasChunksAt(x - 10, z - 10, x + 10, z + 10)) {
                continue;
            }
            BlockPos pos = new BlockPos(x, level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z), z);
            if (!level.getWorldBorder().isWithinBounds(pos) || !level.isPositionEntityTicking(pos)) {
                continue;
            }
            if (protectedPosition(level, pos)) {
                continue;
            }
            if (placement.isSpawnPositionOk(level, pos, EntityType.RAVAGER)
                    || level.getBlockState(pos.below()).is(Blocks.SNOW) && level.getBlockState(pos).isAir()) {
                return pos;
            }
        }
        return null;
    }

}
