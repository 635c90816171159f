// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface LevelReader extends BlockAndTintGetter {
    /**
     * Null by default, and hasChunk is always true, so every chunk counts as loaded though none is
     * returned; Minecraft leaves both to the level.
     */
    default ChunkAccess getChunk(int x, int z) { return null; }
    default ChunkAccess getChunk(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    default boolean hasChunk(int x, int z) { return true; }
    default boolean hasChunkAt(int x, int z) { return hasChunk(x >> 4, z >> 4); }
    default boolean hasChunkAt(BlockPos pos) { return hasChunkAt(pos.getX(), pos.getZ()); }
    default boolean hasChunksAt(int minX, int minZ, int maxX, int maxZ) { return hasChunksAt(minX, getMinBuildHeight(), minZ, maxX, getMinBuildHeight(), maxZ); }
    default boolean hasChunksAt(BlockPos a, BlockPos b) { return hasChunksAt(a.getX(), a.getY(), a.getZ(), b.getX(), b.getY(), b.getZ()); }
    default boolean hasChunksAt(int x0, int y0, int z0, int x1, int y1, int z1) {
        if (y1 < getMinBuildHeight() || y0 >= getMaxBuildHeight()) return false;
        for (int cx = x0 >> 4; cx <= x1 >> 4; cx++) for (int cz = z0 >> 4; cz <= z1 >> 4; cz++) if (!hasChunk(cx, cz)) return false;
        return true;
    }
    /**
     * Scans the column from the top down on every call, testing each block with the heightmap
     * type's predicate, where Minecraft reads the chunk's stored heightmap.
     */
    default int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            if (type.isOpaque().test(getBlockState(new BlockPos(x, y, z)))) return y + 1;
        }
        return getMinBuildHeight();
    }
    default BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) { return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ()); }
    default boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }
    default boolean isWaterAt(BlockPos pos) { return getFluidState(pos).is(net.minecraft.tags.FluidTags.WATER); }
    default boolean containsAnyLiquid(AABB box) {
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX - 1.0E-7, box.maxY - 1.0E-7, box.maxZ - 1.0E-7))) {
            if (!getBlockState(p).getFluidState().isEmpty()) return true;
        }
        return false;
    }
    default int getMaxLocalRawBrightness(BlockPos pos) { return getMaxLocalRawBrightness(pos, getSkyDarken()); }
    default int getMaxLocalRawBrightness(BlockPos pos, int amount) {
        return pos.getX() >= -30000000 && pos.getZ() >= -30000000 && pos.getX() < 30000000 && pos.getZ() < 30000000 ? getRawBrightness(pos, amount) : 15;
    }
    default int getSkyDarken() { return 0; }
    default int getSeaLevel() { return 63; }
    default boolean isClientSide() { return false; }
    default DimensionType dimensionType() { return DimensionType.OVERWORLD_STANDIN; }
    default RegistryAccess registryAccess() { return RegistryAccess.BUILTIN; }
    /**
     * Always plains here; Minecraft looks the biome up through the biome manager.
     */
    default Holder<Biome> getBiome(BlockPos pos) { return Biome.PLAINS_HOLDER; }
    default BiomeManager getBiomeManager() { return new BiomeManager(); }
    default float getPathfindingCostFromLightLevels(BlockPos pos) { return getBrightness(LightLayer.BLOCK, pos) / 15.0F - 0.5F; }
    default WorldBorder getWorldBorder() { return WorldBorder.UNBOUNDED; }
    /**
     * Always true by default, so no entity ever obstructs; Minecraft checks the boxes of nearby
     * entities.
     */
    default boolean isUnobstructed(Entity entity, VoxelShape shape) { return true; }
    default boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext context) {
        VoxelShape shape = state.getCollisionShape(this, pos, context);
        return shape.isEmpty() || isUnobstructed(null, shape.move(pos.getX(), pos.getY(), pos.getZ()));
    }
    /** Block shapes (in world coordinates) touching the box. */
    default Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        CollisionContext context = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        int x0 = (int) Math.floor(box.minX - 1.0E-7) - 1, x1 = (int) Math.floor(box.maxX + 1.0E-7) + 1;
        int y0 = (int) Math.floor(box.minY - 1.0E-7) - 1, y1 = (int) Math.floor(box.maxY + 1.0E-7) + 1;
        int z0 = (int) Math.floor(box.minZ - 1.0E-7) - 1, z1 = (int) Math.floor(box.maxZ + 1.0E-7) + 1;
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = getBlockState(pos);
            if (state.isAir()) continue;
            VoxelShape shape = state.getCollisionShape(this, pos, context);
            if (shape.isEmpty()) continue;
            VoxelShape moved = shape.move(x, y, z);
            for (AABB b : moved.toAabbs()) {
                if (b.intersects(box)) { shapes.add(moved); break; }
            }
        }
        return shapes;
    }
    /**
     * Empty here, so noCollision tests blocks only; Minecraft also gathers entity shapes.
     */
    default List<VoxelShape> getEntityCollisions(Entity entity, AABB box) { return List.of(); }
    default boolean noCollision(AABB box) { return noCollision(null, box); }
    default boolean noCollision(Entity entity) { return noCollision(entity, entity.getBoundingBox()); }
    default boolean noCollision(Entity entity, AABB box) {
        if (getBlockCollisions(entity, box).iterator().hasNext()) return false;
        return getEntityCollisions(entity, box).isEmpty();
    }
    default boolean noBlockCollision(Entity entity, AABB box) { return !getBlockCollisions(entity, box).iterator().hasNext(); }
    /**
     * Always empty here, where Minecraft searches nearby for a free spot.
     */
    default java.util.Optional<net.minecraft.world.phys.Vec3> findFreePosition(Entity entity, VoxelShape shape, net.minecraft.world.phys.Vec3 pos, double x, double y, double z) {
        return java.util.Optional.empty();
    }
    default boolean isEmptyShape(VoxelShape shape) { return shape == Shapes.empty() || shape.isEmpty(); }
}
