/*
 * Turns client-level blocks into terrain samples for Spirit traces and keeps them in a shared
 * sample cache bound to one level. revision clears that cache whenever a different level is seen.
 * The block and chunk hooks invalidate a column or chunk only for the current level, and only
 * while the cache holds data or the dream is active. trace samples an 8-block cell on a 3x3 grid
 * at 4-block spacing, or in caves on a 9x9 grid at 1-block spacing, looking up both the caller's
 * map and the shared cache. Surface samples walk down from the heightmap, while cave samples come
 * from a column scan; both take a mist signal from the ground block.
 */
package com.cyrivan.client.spirit;

import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.spirit.SpiritCaveColumn;
import com.cyrivan.game.spirit.SpiritTerrainMist;
import com.cyrivan.game.spirit.SpiritTerrainSampleCache;
import com.cyrivan.game.spirit.SpiritTerrainTrace;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** Samples heightmap and block data of the client level for Spirit terrain traces. */
public final class SpiritTerrainSampler {
    private static final SpiritTerrainSampleCache GEOLOGY =
            new SpiritTerrainSampleCache();
    /**
     * Held weakly so the cache does not keep an unloaded level alive.
     */
    private static WeakReference<ClientLevel> cachedWorld =
            new WeakReference<>(null);
    /**
     * Largest number of blocks walked down from the heightmap top while searching for ground.
     */
    static final int GROUND_REACH = 32;

    static long revision(ClientLevel level) {
        // Identity comparison: switching levels discards every cached sample before the revision
        // is read.
        if (cachedWorld.get() != level) {
            GEOLOGY.clear();
            cachedWorld = new WeakReference<>(level);
        }
        return GEOLOGY.revision();
    }

    static boolean changedSince(ClientLevel level, int x, int z, long stamp) {
        // Also reports a change when the level differs, so stamps taken in another level are
        // treated as stale.
        return cachedWorld.get() != level || GEOLOGY.changedSince(x, z, stamp);
    }

    /** Invalidates the cached samples of the changed block's column. */
    public static void blockChanged(ClientLevel level, BlockPos pos) {
        // When the cache is empty and the dream is inactive there is nothing to invalidate, so the
        // call is skipped.
        if (cachedWorld.get() == level && (GEOLOGY.size() > 0
                || SpiritDreamClient.active())) {
            GEOLOGY.invalidateColumn(pos.getX(), pos.getZ());
        }
    }

    /** Invalidates the cached samples of the changed chunk. */
    public static void chunkChanged(ClientLevel level, int x, int z) {
        if (cachedWorld.get() == level && (GEOLOGY.size() > 0
                || SpiritDreamClient.active())) {
            GEOLOGY.invalidateChunk(x, z);
        }
    }

    private static final GodType[] FAITHS = GodType.values();
    /**
     * One block tag per faith, at cyrivan:spirit_presence/ followed by the faith id.
     */
    private static final Map<GodType, TagKey<Block>> SURFACE_TAGS = surfaceTags();

    private static Map<GodType, TagKey<Block>> surfaceTags() {
        EnumMap<GodType, TagKey<Block>> tags = new EnumMap<>(GodType.class);
        for (GodType faith : FAITHS) {
            tags.put(faith, TagKey.create(
                    Registries.BLOCK,
                    ResourceLocation.fromNamespaceAndPath(
                            "cyrivan",
                            "spirit_presence/" + faith.id())));
        }
        return Map.copyOf(tags);
    }
    private SpiritTerrainSampler() {
    }

    /** Samples a 3x3 grid over the cell, or a 9x9 grid with a 3x3 subset in caves. */
    static SpiritTerrainTrace.Patch trace(ClientLevel level, int cellX, int cellZ,
                                          int entryY,
                                          Map<BlockPos, SpiritTerrainTrace.Sample> cache,
                                          boolean cave) {
        if (cave) {
            ArrayList<SpiritTerrainTrace.Sample> fine = new ArrayList<>(81);
            // Fine samples are stored row by row at index z*9+x, 81 in total, covering both cell
            // edges.
            for (int z = 0; z <= 8; z++) for (int x = 0; x <= 8; x++) {
                BlockPos pos = new BlockPos(cellX * 8 + x, entryY, cellZ * 8 + z);
                fine.add(cache.computeIfAbsent(pos, key -> geology(level, key, true)));
            }
            ArrayList<SpiritTerrainTrace.Sample> coarse = new ArrayList<>(9);
            // Picks offsets 0, 4 and 8, which are indices 0, 4, 8, 36, 40, 44, 72, 76 and 80.
            // These are the same positions the non-cave grid samples.
            for (int z = 0; z <= 8; z += 4) for (int x = 0; x <= 8; x += 4) {
                coarse.add(fine.get(z * 9 + x));
            }
            return new SpiritTerrainTrace.Patch(cellX, cellZ, coarse, fine);
        }
        ArrayList<SpiritTerrainTrace.Sample> samples = new ArrayList<>();
        for (int row = 0; row < 3; row++) for (int col = 0; col < 3; col++) {
            // Example: cellX 2 gives x = 16, 20 and 24. Position 24 is also the origin of cell 3,
            // so the caller's map shares that sample between the two cells.
            BlockPos pos = new BlockPos(cellX * 8 + col * 4, entryY, cellZ * 8 + row * 4);
            samples.add(cache.computeIfAbsent(pos, key ->
                    geology(level, key, false)));
        }
        return new SpiritTerrainTrace.Patch(cellX, cellZ, samples);
    }

    private static SpiritTerrainTrace.Sample geology(ClientLevel level,
                                                     BlockPos pos,
                                                     boolean cave) {
        // Called first so that a level switch clears stale samples before the lookup.
        revision(level);
        return GEOLOGY.get(new SpiritTerrainSampleCache.Key(pos.getX(), pos.getY(),
                        pos.getZ(), cave),
                () -> cave ? caveSurface(level, pos) : surface(level, pos));
    }

    private static SpiritTerrainTrace.Sample surface(ClientLevel level, BlockPos pos) {
        if (!level.hasChunkAt(pos) || level.isOutsideBuildHeight(pos)) {
            return SpiritTerrainTrace.Sample.UNKNOWN;
        }
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                pos.getX(), pos.getZ());
        if (top <= level.getMinBuildHeight()) {
            return SpiritTerrainTrace.Sample.UNKNOWN;
        }
        boolean water = false;
        SpiritTerrainMist.Signal surfaceMist = SpiritTerrainMist.Signal.NEUTRAL;
        boolean foundGround = false;
        // Starts one block below the heightmap top. Leaves and logs are skipped so canopy never
        // counts as ground, and water, lava or any occluding block ends the walk. top then becomes
        // the Y just above that block.
        for (int down = 0; down < GROUND_REACH; down++) {
            BlockPos at = new BlockPos(pos.getX(), top - 1 - down, pos.getZ());
            if (level.isOutsideBuildHeight(at)) break;
            BlockState state = level.getBlockState(at);
            if (state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS)) continue;
            // Reassigned on every non-skipped block, so the final value describes only the block
            // where the walk stopped.
            water = state.getFluidState().is(FluidTags.WATER);
            if (water || state.getFluidState().is(FluidTags.LAVA) || state.canOcclude()) {
                top = at.getY() + 1;
                surfaceMist = surfaceMist(level, state);
                foundGround = true;
                break;
            }
        }
        // For example, 32 blocks of leaves or of non-occluding blocks yield UNKNOWN.
        if (!foundGround) return SpiritTerrainTrace.Sample.UNKNOWN;
        // Surface samples carry NaN as the roof.
        return new SpiritTerrainTrace.Sample(true, top, Double.NaN, water,
                surfaceMist);
    }

    /** True when an occluding block other than leaves or logs lies up to 64 blocks above. */
    static boolean enclosed(ClientLevel level, BlockPos origin) {
        if (!level.hasChunkAt(origin) || level.isOutsideBuildHeight(origin)) return false;
        // Checks at most 64 blocks upward and stops early at the build limit.
        for (int up = 1; up <= 64 && !level.isOutsideBuildHeight(origin.above(up));
             up++) {
            BlockState state = level.getBlockState(origin.above(up));
            if (state.canOcclude() && !state.is(BlockTags.LEAVES)
                    && !state.is(BlockTags.LOGS)) return true;
        }
        return false;
    }

    private static SpiritTerrainTrace.Sample caveSurface(ClientLevel level, BlockPos pos) {
        if (!level.hasChunkAt(pos) || level.isOutsideBuildHeight(pos)) {
            return SpiritTerrainTrace.Sample.UNKNOWN;
        }
        // The scan gets two tests: occluding blocks only, and occluding blocks, water or lava.
        SpiritCaveColumn.Span span = SpiritCaveColumn.scan(pos.getY(),
                level.getMinBuildHeight(), level.getMaxBuildHeight(),
                y -> solid(level, new BlockPos(pos.getX(), y, pos.getZ())),
                y -> {
                    BlockState state = level.getBlockState(
                            new BlockPos(pos.getX(), y, pos.getZ()));
                    return state.canOcclude()
                            || state.getFluidState().is(FluidTags.WATER)
                            || state.getFluidState().is(FluidTags.LAVA);
                });
        // A closed span yields a sample whose floor and roof both sit at the query Y.
        if (span.closed()) {
            return new SpiritTerrainTrace.Sample(true, pos.getY(), pos.getY(), false);
        }
        if (span.floor() == null) return SpiritTerrainTrace.Sample.UNKNOWN;
        // The block just below the floor supplies the water flag and the mist signal.
        BlockState floor = level.getBlockState(
                new BlockPos(pos.getX(), span.floor() - 1, pos.getZ()));
        return new SpiritTerrainTrace.Sample(true, span.floor(),
                span.roof() == null ? Double.NaN : span.roof(),
                floor.getFluidState().is(FluidTags.WATER), surfaceMist(level, floor));
    }

    private static SpiritTerrainMist.Signal surfaceMist(ClientLevel level,
                                                        BlockState state) {
        // Checks in order: lava or fire, then soul-fire base blocks, then faith tags in enum
        // order. The first match wins, always with strength 0.9.
        if (state.getFluidState().is(FluidTags.LAVA) || state.is(BlockTags.FIRE)) {
            return SpiritTerrainMist.faith(GodType.FIRE, 0.9);
        }
        if (state.is(BlockTags.SOUL_FIRE_BASE_BLOCKS)) {
            return SpiritTerrainMist.faith(GodType.UNDEATH, 0.9);
        }
        for (GodType faith : FAITHS) {
            // End surface blocks only count inside the End dimension.
            if ((faith != GodType.END || level.dimension() == Level.END)
                    && state.is(SURFACE_TAGS.get(faith))) {
                return SpiritTerrainMist.faith(faith, 0.9);
            }
        }
        return SpiritTerrainMist.Signal.NEUTRAL;
    }

    private static boolean solid(ClientLevel level, BlockPos pos) {
        // Positions outside build height count as not solid.
        return !level.isOutsideBuildHeight(pos) && level.getBlockState(pos).canOcclude();
    }
}
