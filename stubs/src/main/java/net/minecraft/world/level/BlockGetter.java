// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter extends LevelHeightAccessor {
    BlockEntity getBlockEntity(BlockPos pos);
    BlockState getBlockState(BlockPos pos);
    FluidState getFluidState(BlockPos pos);

    default <T extends BlockEntity> Optional<T> getBlockEntity(BlockPos pos, BlockEntityType<T> type) {
        BlockEntity be = getBlockEntity(pos);
        return be != null && be.getType() == type ? Optional.of(cast(be)) : Optional.empty();
    }
    @SuppressWarnings("unchecked")
    private static <T> T cast(Object o) { return (T) o; }
    default int getLightEmission(BlockPos pos) { return getBlockState(pos).getLightEmission(this, pos); }
    default int getMaxLightLevel() { return 15; }

    /** Walks the blocks along the segment plainly (one block at a time) and returns the first hit. */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        if (from.equals(to)) return BlockHitResult.miss(to, Direction.getNearest(0, 0, 0), BlockPos.containing(to));
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0, stepY = dy > 0 ? 1 : dy < 0 ? -1 : 0, stepZ = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dx);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dy);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dz);
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : tDeltaX * (stepX > 0 ? (x + 1 - from.x) : (from.x - x));
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : tDeltaY * (stepY > 0 ? (y + 1 - from.y) : (from.y - y));
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : tDeltaZ * (stepZ > 0 ? (z + 1 - from.z) : (from.z - z));
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // The walk gives up after 4096 blocks and returns a miss; the real walk has no such cap.
        for (int guard = 0; guard < 4096; guard++) {
            cursor.set(x, y, z);
            BlockPos pos = cursor.immutable();
            BlockState state = getBlockState(pos);
            FluidState fluid = getFluidState(pos);
            // The real clip sends the block shape through clipWithInteractionOverride; here it is
            // clipped directly.
            BlockHitResult blockHit = context.getBlockShape(state, this, pos).clip(from, to, pos);
            BlockHitResult fluidHit = context.getFluidShape(fluid, this, pos).clip(from, to, pos);
            BlockHitResult best = blockHit;
            if (fluidHit != null && (best == null || from.distanceToSqr(fluidHit.getLocation()) < from.distanceToSqr(best.getLocation()))) best = fluidHit;
            if (best != null) return best;
            if (tMaxX > 1 && tMaxY > 1 && tMaxZ > 1) break;
            if (tMaxX < tMaxY && tMaxX < tMaxZ) { x += stepX; tMaxX += tDeltaX; }
            else if (tMaxY < tMaxZ) { y += stepY; tMaxY += tDeltaY; }
            else { z += stepZ; tMaxZ += tDeltaZ; }
        }
        return BlockHitResult.miss(to, Direction.getNearest(-dx, -dy, -dz), BlockPos.containing(to));
    }
    default BlockHitResult clipWithInteractionOverride(Vec3 from, Vec3 to, BlockPos pos, VoxelShape shape, BlockState state) {
        // The state is ignored; the real method also clips the block's interaction shape and may
        // take that hit's face.
        return shape.clip(from, to, pos);
    }
}
