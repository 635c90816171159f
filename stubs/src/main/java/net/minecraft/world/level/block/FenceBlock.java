// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Unlike Minecraft's fence, this stub does nothing when used, so a lead can't be tied to it.
 */
public class FenceBlock extends CrossCollisionBlock {
    public FenceBlock(Properties properties) { super(2.0D, 16.0D, properties); }
    @Override protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        VoxelShape s = getShape(state, level, pos, context);
        java.util.List<net.minecraft.world.phys.AABB> boxes = new java.util.ArrayList<>();
        VoxelShape r = Shapes.empty();
        for (net.minecraft.world.phys.AABB b : s.toAabbs()) r = Shapes.or(r, Shapes.create(b.minX, b.minY, b.minZ, b.maxX, 1.5D, b.maxZ));
        return r;
    }
}
