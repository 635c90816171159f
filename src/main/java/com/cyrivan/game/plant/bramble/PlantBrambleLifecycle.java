/*
 * Handles player-placed Bramble segments that are tracked in world data: placing them, reacting to
 * breaks and regrowing broken ones. A segment is pending when it is regrowable and has a positive
 * regrow tick. process reconciles one segment's block with its disguise id and rebuilds it once
 * the game time reaches that tick. A rebuild needs a replaceable cell with no living entity in it
 * and a tracked bramble next to it, and it delays pending neighbours so that regrowth spreads
 * outward step by step. boostRepair finds the nearest repairable pending segment by walking
 * through connected, placed brambles, and all of this work skips unloaded chunks.
 */
package com.cyrivan.game.plant.bramble;

import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.plant.regrowth.PlantRegrowthLogic;
import com.cyrivan.game.plant.root.PlantHeartCorePolicy;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.world.block.entity.plant.PlantBrambleBlockEntity;
import com.cyrivan.world.block.plant.PlantBrambleBlock;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

public final class PlantBrambleLifecycle {
    // Upper bound on visited positions when searching for a repairable segment.
    private static final int REPAIR_SCAN_LIMIT = 2048;
    // Minimum delay before a pending neighbour of a repaired segment may regrow.
    private static final int REPAIR_SPREAD_TICKS = 20;

    private PlantBrambleLifecycle() {
    }

    /** Places a player-owned Bramble and records it in world data. */
    public static boolean place(
            ServerPlayer player,
            ServerLevel level,
            BlockHitResult hit,
            BlockState maskState
    ) {
        // The new block goes into the cell next to the clicked face.
        BlockPos pos = hit.getBlockPos().relative(hit.getDirection());
        if (!canReplace(level.getBlockState(pos))) {
            return false;
        }

        // An empty string means no mask; otherwise this is the mask block's registry id.
        String maskId = maskState == null ? "" : BuiltInRegistries.BLOCK.getKey(maskState.getBlock()).toString();
        level.setBlock(pos, placementState(level, pos, maskId), Block.UPDATE_ALL);
        CyriVanWorldData.get(level).addOrUpdatePlantBramble(
                player.getUUID(),
                GodType.PLANT,
                level.dimension(),
                pos,
                maskId,
                true
        );
        // The mask is applied after the block is set, so the masked variant's block entity exists
        // and can receive the disguise id.
        applyMask(level, pos, maskId);
        return true;
    }

    /** Plant-aligned breakers remove the segment; others are hurt and the segment is scheduled to regrow. */
    public static void handleBreak(
            ServerPlayer player,
            ServerLevel level,
            BlockPos pos,
            boolean plantAligned,
            DamageSource defenseDamage
    ) {
        CyriVanWorldData data = CyriVanWorldData.get(level);
        // Breaks at positions with no tracked segment are ignored.
        CyriVanWorldData.PlantBrambleSegment segment = data.plantBrambleAt(level.dimension(), pos).orElse(null);
        if (segment == null) {
            return;
        }
        if (plantAligned) {
            // Deleting the tracking record means this segment will never regrow.
            data.removePlantBramble(level.dimension(), pos);
            return;
        }

        player.hurt(defenseDamage, 2.0F);
        // The delay is scaled from the time until the next regrowth tick; for example, a next tick
        // 200 ahead with a multiplier of 0.5 gives regrowth at now + 100, and it is never less
        // than 1 tick in the future.
        long baseDelay = PlantRegrowthLogic.nextTick(level) - level.getGameTime();
        segment.setRegrowAfterTick(level.getGameTime()
                + Math.max(1L, Math.round(baseDelay * GodTuning.plantBrambleEnemyBreakRegrowthMultiplier())));
        // The segment was changed in place, so persistence has to be flagged explicitly.
        data.markPlantBramblesDirty();
    }

    /** Repairs one pending segment connected to the Bramble at the origin, searching a bounded area. */
    public static boolean boostRepair(ServerLevel level, BlockPos origin) {
        CyriVanWorldData data = CyriVanWorldData.get(level);
        CyriVanWorldData.PlantBrambleSegment segment = findRepairable(level, data, origin);
        // World data is marked dirty only when a repair actually happened.
        if (segment != null && repair(level, data, segment)) {
            data.markPlantBramblesDirty();
            return true;
        }
        return false;
    }

    /** Synchronizes the block with its tracked segment and repairs the segment when it is due. */
    public static boolean process(
            ServerLevel level,
            CyriVanWorldData data,
            CyriVanWorldData.PlantBrambleSegment segment
    ) {
        // getChunkNow-based loading checks leave segments in unloaded chunks untouched until their
        // chunk is present.
        if (!isLoaded(level, segment.pos())) {
            return false;
        }
        boolean changed = synchronizeBlock(level, segment);
        if (isPending(segment) && level.getGameTime() >= segment.regrowAfterTick()) {
            // The result reports a change from either the sync step or the repair step.
            changed |= repair(level, data, segment);
        }
        return changed;
    }

    public static boolean isState(BlockState state) {
        return state != null && (state.is(GodBlocks.PLANT_BRAMBLE.get())
                || state.is(GodBlocks.PLANT_MASKED_BRAMBLE.get()));
    }

    /** Placement may replace replaceable blocks, Moss Block, or Plant groundcover. */
    public static boolean canReplace(BlockState state) {
        return state != null
                && (state.canBeReplaced() || state.is(Blocks.MOSS_BLOCK) || PlantHeartCorePolicy.isGroundcover(state));
    }

    public static void applyMask(ServerLevel level, BlockPos pos, String blockId) {
        // With no id, a masked bramble is turned back into a plain one, and any other block is
        // left as it is.
        if (blockId == null || blockId.isBlank()) {
            if (level.getBlockState(pos).is(GodBlocks.PLANT_MASKED_BRAMBLE.get())) {
                level.setBlock(pos, placementState(level, pos, ""), Block.UPDATE_ALL);
            }
            return;
        }

        // A plain bramble is swapped for the masked variant before the id is written to its block
        // entity.
        if (!level.getBlockState(pos).is(GodBlocks.PLANT_MASKED_BRAMBLE.get())) {
            level.setBlock(pos, placementState(level, pos, blockId), Block.UPDATE_ALL);
        }
        if (level.getBlockEntity(pos) instanceof PlantBrambleBlockEntity blockEntity) {
            blockEntity.setDisguiseBlockId(blockId);
        }
    }

    private static boolean repair(
            ServerLevel level,
            CyriVanWorldData data,
            CyriVanWorldData.PlantBrambleSegment segment
    ) {
        if (!isLoaded(level, segment.pos())) {
            return false;
        }

        BlockState existing = level.getBlockState(segment.pos());
        if (isState(existing)) {
            // The block already exists, so only the pending regrowth is cleared.
            synchronizeBlock(level, segment);
            segment.setRegrowAfterTick(0L);
            return true;
        }
        // Missing blocks are rebuilt only where canRepair allows; otherwise the segment stays
        // pending and is tried again later.
        if (!canRepair(level, data, segment)) {
            return false;
        }

        if (!level.setBlock(
                segment.pos(),
                placementState(level, segment.pos(), segment.disguiseBlockId()),
                Block.UPDATE_ALL
        )) {
            // If the world rejects the block change, the segment stays pending.
            return false;
        }
        applyMask(level, segment.pos(), segment.disguiseBlockId());
        segment.setRegrowAfterTick(0L);
        // Each of the six pending neighbours is pushed to at least now + 20: one due at now + 5
        // moves to now + 20, while one due at now + 100 keeps its time.
        for (Direction face : Direction.values()) {
            data.plantBrambleAt(level.dimension(), segment.pos().relative(face))
                    .filter(PlantBrambleLifecycle::isPending)
                    .ifPresent(neighbor -> neighbor.setRegrowAfterTick(Math.max(
                            neighbor.regrowAfterTick(),
                            level.getGameTime() + REPAIR_SPREAD_TICKS
                    )));
        }
        return true;
    }

    private static boolean synchronizeBlock(
            ServerLevel level,
            CyriVanWorldData.PlantBrambleSegment segment
    ) {
        BlockState existing = level.getBlockState(segment.pos());
        if (!isState(existing)) {
            return false;
        }

        // A null or blank disguise id means the segment should be a plain bramble.
        boolean wantsMask = segment.disguiseBlockId() != null && !segment.disguiseBlockId().isBlank();
        if (wantsMask && !existing.is(GodBlocks.PLANT_MASKED_BRAMBLE.get())) {
            level.setBlock(
                    segment.pos(),
                    placementState(level, segment.pos(), segment.disguiseBlockId()),
                    Block.UPDATE_ALL
            );
            applyMask(level, segment.pos(), segment.disguiseBlockId());
            return true;
        }
        if (!wantsMask && !existing.is(GodBlocks.PLANT_BRAMBLE.get())) {
            level.setBlock(segment.pos(), placementState(level, segment.pos(), ""), Block.UPDATE_ALL);
            return true;
        }
        // A plain bramble that still has a leftover block entity gets it removed, and clients are
        // sent the state again so the disguise disappears.
        if (!wantsMask && level.getBlockEntity(segment.pos()) instanceof PlantBrambleBlockEntity) {
            level.removeBlockEntity(segment.pos());
            level.sendBlockUpdated(segment.pos(), existing, existing, Block.UPDATE_CLIENTS);
            return true;
        }
        // An already masked block has its id applied again in case its block entity disagrees; the
        // block state itself did not change, so this reports false.
        if (wantsMask) {
            applyMask(level, segment.pos(), segment.disguiseBlockId());
        }
        return false;
    }

    private static CyriVanWorldData.PlantBrambleSegment findRepairable(
            ServerLevel level,
            CyriVanWorldData data,
            BlockPos source
    ) {
        // The search starts only from a loaded bramble block that is also tracked.
        if (!isLoaded(level, source)
                || !isState(level.getBlockState(source))
                || data.plantBrambleAt(level.dimension(), source).isEmpty()) {
            return null;
        }

        Set<BlockPos> visited = new HashSet<>();
        Deque<BlockPos> queue = new ArrayDeque<>();
        visited.add(source.immutable());
        queue.add(source.immutable());
        // This is a breadth-first walk that stops once more than 2048 positions have been visited,
        // so it cannot run forever through a huge bramble mass.
        while (!queue.isEmpty() && visited.size() <= REPAIR_SCAN_LIMIT) {
            BlockPos current = queue.removeFirst();
            for (Direction face : Direction.values()) {
                BlockPos neighborPos = current.relative(face);
                if (!isLoaded(level, neighborPos)) {
                    continue;
                }
                CyriVanWorldData.PlantBrambleSegment neighbor = data.plantBrambleAt(level.dimension(), neighborPos)
                        .orElse(null);
                // Neighbours are checked for repair before they are traversed, and the first hit
                // is the pending segment with the fewest steps from the source.
                if (neighbor != null && isPending(neighbor) && canRepair(level, data, neighbor)) {
                    return neighbor;
                }
                // Only brambles that are both placed and tracked are walked through; gaps where
                // the block is missing end that branch.
                if (neighbor != null && isState(level.getBlockState(neighborPos))
                        && visited.add(neighborPos.immutable())) {
                    queue.add(neighborPos.immutable());
                }
            }
        }
        return null;
    }

    private static boolean canRepair(
            ServerLevel level,
            CyriVanWorldData data,
            CyriVanWorldData.PlantBrambleSegment segment
    ) {
        if (!isLoaded(level, segment.pos())) {
            return false;
        }
        BlockState existing = level.getBlockState(segment.pos());
        // The cell must hold a replaceable block with no block entity, touch a tracked bramble and
        // contain no living non-spectator entity, so regrowth never traps anyone.
        return !existing.hasBlockEntity()
                && existing.canBeReplaced()
                && hasConnectedBramble(level, data, segment.pos())
                && level.getEntitiesOfClass(
                        LivingEntity.class,
                        new AABB(segment.pos()),
                        entity -> entity.isAlive() && !entity.isSpectator()
                ).isEmpty();
    }

    private static boolean hasConnectedBramble(
            ServerLevel level,
            CyriVanWorldData data,
            BlockPos pos
    ) {
        for (Direction face : Direction.values()) {
            BlockPos neighborPos = pos.relative(face);
            if (isLoaded(level, neighborPos)
                    && isState(level.getBlockState(neighborPos))
                    && data.plantBrambleAt(level.dimension(), neighborPos).isPresent()) {
                return true;
            }
        }
        return false;
    }

    private static boolean isLoaded(ServerLevel level, BlockPos pos) {
        // Shifting right by 4 turns block coordinates into chunk coordinates, since a chunk is 16
        // blocks wide.
        return !level.isOutsideBuildHeight(pos)
                && level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
    }

    private static boolean isPending(CyriVanWorldData.PlantBrambleSegment segment) {
        // A segment that is not regrowable is never pending, whatever its regrow tick.
        return segment.regrowable() && segment.regrowAfterTick() > 0L;
    }

    private static BlockState placementState(
            ServerLevel level,
            BlockPos pos,
            String disguiseBlockId
    ) {
        Block block = disguiseBlockId == null || disguiseBlockId.isBlank()
                ? GodBlocks.PLANT_BRAMBLE.get()
                : GodBlocks.PLANT_MASKED_BRAMBLE.get();
        // The block is waterlogged when water is already at the position, so placing into water
        // keeps the water.
        return block.defaultBlockState().setValue(
                PlantBrambleBlock.WATERLOGGED,
                level.getFluidState(pos).getType() == Fluids.WATER
        );
    }
}
