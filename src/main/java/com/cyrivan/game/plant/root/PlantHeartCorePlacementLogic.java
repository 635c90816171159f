/*
 * Places a plant state at the first workable spot near an origin and spawns a puff of effects
 * there. candidates builds a fixed search order of 50 positions. place tests each one for
 * replaceable space and survivability, and handles two-block plants as a lower and upper pair.
 * Nothing changes in the world until a position passes.
 */
package com.cyrivan.game.plant.root;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;

/** Places a plant block at the first free, survivable spot near an origin and spawns a puff there. */
public final class PlantHeartCorePlacementLogic {
    private PlantHeartCorePlacementLogic() { }

    /**
     * Returns false without touching the world for null or air input, or when no candidate accepts
     * the state; the puff is spawned only after a successful placement.
     */
    public static boolean placeNear(ServerLevel level, BlockPos origin, BlockState state) {
        if (level == null || origin == null || state == null || state.isAir()) return false;
        for (BlockPos position : candidates(origin)) {
            if (place(level, position, state)) {
                RootedPlantEffects.spawnPuff(level, Vec3.atBottomCenterOf(position), state);
                return true;
            }
        }
        return false;
    }

    /**
     * The order is the origin and the block below it, then the 8 cells of the radius-1 ring, then
     * the 16 cells of the radius-2 ring. Each ring cell is followed by the cell below it, giving 2
     * + 16 + 32 = 50 positions. Within a ring, cells go by ascending dx, then ascending dz.
     */
    static List<BlockPos> candidates(BlockPos origin) {
        List<BlockPos> positions = new ArrayList<>();
        positions.add(origin);
        positions.add(origin.below());
        for (int radius = 1; radius <= 2; radius++) {
            for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
                if (Math.max(Math.abs(dx), Math.abs(dz)) == radius) {
                    BlockPos base = origin.offset(dx, 0, dz);
                    positions.add(base);
                    positions.add(base.below());
                }
            }
        }
        return List.copyOf(positions);
    }

    /**
     * A double plant needs both its own cell and the cell above to be replaceable, and the lower
     * half must survive at pos. The lower half is then set before the upper. A single block needs
     * only a replaceable cell where it can survive.
     */
    private static boolean place(ServerLevel level, BlockPos pos, BlockState state) {
        if (state.hasProperty(DoublePlantBlock.HALF)) {
            BlockState lower = state.setValue(DoublePlantBlock.HALF, DoubleBlockHalf.LOWER);
            BlockState upper = state.setValue(DoublePlantBlock.HALF, DoubleBlockHalf.UPPER);
            if (!level.getBlockState(pos).canBeReplaced()
                    || !level.getBlockState(pos.above()).canBeReplaced()
                    || !lower.canSurvive(level, pos)) return false;
            level.setBlock(pos, lower, Block.UPDATE_ALL);
            level.setBlock(pos.above(), upper, Block.UPDATE_ALL);
            return true;
        }
        if (!level.getBlockState(pos).canBeReplaced() || !state.canSurvive(level, pos)) return false;
        level.setBlock(pos, state, Block.UPDATE_ALL);
        return true;
    }
}
