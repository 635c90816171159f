/*
 * Makes wind cloud blocks act as their own level-15 sky light sources and extends that light
 * straight down, the way open sky does. Chunks are scanned for clouds when their light is enabled
 * and after their light sources are propagated. Each cloud found is queued with checkBlock, and
 * the checkNode head hook then stores 15 at the cloud and queues an increase. Hooks at the end of
 * propagateIncrease and propagateDecrease add or remove the downward level-15 step to the next
 * stored block. A redirect in removeSourcesBelow keeps the column's source removal from touching
 * cloud positions. All reads and writes of stored levels go through the CloudLightStorageAccess
 * invoker.
 */
package com.cyrivan.mixin;

import com.cyrivan.world.block.wind.WindCloudBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.LayerLightSectionStorage;
import net.minecraft.world.level.lighting.LightEngine;
import net.minecraft.world.level.lighting.SkyLightEngine;
import net.minecraft.world.level.lighting.SkyLightSectionStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SkyLightEngine.class)
public abstract class CloudSkyLightEngineMixin extends LightEngine {
    protected CloudSkyLightEngineMixin(LightChunkGetter chunks, LayerLightSectionStorage sky) {
        super(chunks, sky);
    }

    @Shadow
    private int getLowestSourceY(int x, int z, int fallback) {
        throw new AssertionError();
    }

    /**
     * Inside removeSourcesBelow, a cloud position reads as level 0, so that pass treats it as
     * unlit and its self-emitted level is not cleared with the column. Any other position reads
     * its real stored value.
     */
    @Redirect(method = "removeSourcesBelow", at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/level/lighting/SkyLightSectionStorage;getStoredLevel(J)I"
    ))
    private int cyrivan$preserveIndependentCloudSource(SkyLightSectionStorage storage, long blockPos) {
        if (this.getState(BlockPos.of(blockPos)).getBlock() instanceof WindCloudBlock) {
            return 0;
        }
        return ((CloudLightStorageAccess) storage).cyrivan$getStoredLevel(blockPos);
    }

    /**
     * Re-seeds clouds when a chunk's light is switched back on, because their stored levels are
     * not rebuilt by the vanilla path. Disabling does nothing here.
     */
    @Inject(method = "setLightEnabled", at = @At("TAIL"))
    private void cyrivan$restoreLoadedCloudSources(ChunkPos chunkPos, boolean enabled, CallbackInfo ci) {
        if (enabled) {
            this.cyrivan$enqueueChunkClouds(chunkPos);
        }
    }

    /**
     * Runs after vanilla seeds a chunk's sky sources, so clouds in newly lit chunks become sources
     * too.
     */
    @Inject(method = "propagateLightSources", at = @At("TAIL"))
    private void cyrivan$seedGeneratedCloudSources(ChunkPos chunkPos, CallbackInfo ci) {
        this.cyrivan$enqueueChunkClouds(chunkPos);
    }

    @Unique
    private void cyrivan$enqueueChunkClouds(ChunkPos chunkPos) {
        // The chunk is cast to Object before the type pattern. A null result or a chunk that is
        // not a ChunkAccess stops the scan.
        if (!((Object) this.chunkSource.getChunkForLighting(chunkPos.x, chunkPos.z) instanceof ChunkAccess chunk)) {
            return;
        }

        LevelChunkSection[] sections = chunk.getSections();
        for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
            LevelChunkSection section = sections[sectionIndex];
            // maybeHas checks the section's palette, so sections without any cloud state skip the
            // 4096-block scan. A positive answer is still confirmed block by block below.
            if (!section.maybeHas(state -> state.getBlock() instanceof WindCloudBlock)) {
                continue;
            }

            // Turns the array index into the section's bottom block Y. For example, if the index
            // maps to section Y -4, sectionY is -64, and localY 3 then gives block Y -61.
            int sectionY = SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(sectionIndex));
            for (int localY = 0; localY < 16; localY++) {
                for (int localZ = 0; localZ < 16; localZ++) {
                    for (int localX = 0; localX < 16; localX++) {
                        if (!(section.getBlockState(localX, localY, localZ).getBlock() instanceof WindCloudBlock)) {
                            continue;
                        }
                        // checkBlock only queues the position. When the engine processes it, the
                        // checkNode hook below turns the cloud into a source.
                        this.checkBlock(new BlockPos(
                                chunkPos.getMinBlockX() + localX,
                                sectionY + localY,
                                chunkPos.getMinBlockZ() + localZ
                        ));
                    }
                }
            }
        }
    }

    // A cloud acts as its own full-strength sky light source in place of the vanilla node check.
    @Inject(method = "checkNode", at = @At("HEAD"), cancellable = true)
    private void cyrivan$cloudSkySource(long blockPos, CallbackInfo ci) {
        BlockState state = this.getState(BlockPos.of(blockPos));
        if (!(state.getBlock() instanceof WindCloudBlock)) {
            return;
        }

        CloudLightStorageAccess storage = (CloudLightStorageAccess) this.storage;
        long sectionPos = SectionPos.blockToSection(blockPos);
        // Writes only into sections that have light enabled and actually store light. Otherwise
        // setStoredLevel would have no array to write to.
        if (storage.cyrivan$lightOnInSection(sectionPos) && storage.cyrivan$storingLightForSection(sectionPos)) {
            storage.cyrivan$setStoredLevel(blockPos, 15);
            this.enqueueIncrease(blockPos, LightEngine.QueueEntry.increaseLightFromEmission(15, true));
        }
        // The vanilla check is cancelled for every cloud, even when nothing was stored, so it
        // cannot recompute and overwrite the cloud's level.
        ci.cancel();
    }

    // Carries level-15 light straight down to the next stored block below, as direct sky light
    // does, when that block lets light through and the shapes do not occlude the step.
    @Inject(method = "propagateIncrease", at = @At("TAIL"))
    private void cyrivan$directSkyBelowCloud(long pos, long entry, int level, CallbackInfo ci) {
        // Only full-strength light moving in a direction that includes DOWN is carried down.
        if (level != 15 || !LightEngine.QueueEntry.shouldPropagateInDirection(entry, Direction.DOWN)) {
            return;
        }

        CloudLightStorageAccess storage = (CloudLightStorageAccess) this.storage;
        long below = this.cyrivan$nextStoredBelow(pos, storage);
        // Long.MIN_VALUE is the sentinel for "no stored block below". A block already at 15 needs
        // no new increase, which also stops repeated queueing.
        if (below == Long.MIN_VALUE || storage.cyrivan$getStoredLevel(below) == 15) {
            return;
        }

        BlockPos belowPos = BlockPos.of(below);
        BlockState belowState = this.getState(belowPos);
        // A nonzero light block value means the block below absorbs light, so the direct step is
        // refused.
        if (belowState.getLightBlock(this.chunkSource.getLevel(), belowPos) != 0) {
            return;
        }

        BlockState cloudState = this.getState(BlockPos.of(pos));
        if (this.shapeOccludes(pos, cloudState, below, belowState, Direction.DOWN)) {
            return;
        }

        storage.cyrivan$setStoredLevel(below, 15);
        // The new entry skips UP so the light does not flow back into the block it came from.
        this.enqueueIncrease(below, LightEngine.QueueEntry.increaseSkipOneDirection(
                15,
                isEmptyShape(belowState),
                Direction.UP
        ));
    }

    // Undoes that downward step when a level-15 node goes dark, unless the block below is a
    // cloud itself or lies at or above the lowest sky source of its column.
    @Inject(method = "propagateDecrease", at = @At("TAIL"))
    private void cyrivan$removeDirectCloudSky(long pos, long entry, CallbackInfo ci) {
        // Mirrors the increase hook: only the loss of a level-15 value that was allowed to move
        // down can have created the step below.
        if (LightEngine.QueueEntry.getFromLevel(entry) != 15
                || !LightEngine.QueueEntry.shouldPropagateInDirection(entry, Direction.DOWN)) {
            return;
        }

        CloudLightStorageAccess storage = (CloudLightStorageAccess) this.storage;
        long below = this.cyrivan$nextStoredBelow(pos, storage);
        if (below == Long.MIN_VALUE || storage.cyrivan$getStoredLevel(below) != 15) {
            return;
        }

        BlockPos belowPos = BlockPos.of(below);
        // A cloud below keeps its own level 15 as an independent source.
        if (this.getState(belowPos).getBlock() instanceof WindCloudBlock) {
            return;
        }
        // A block at or above the column's lowest sky source gets real sky light, so it is left
        // alone. If the fallback Integer.MAX_VALUE is returned, no Y reaches it and the removal
        // goes ahead.
        if (belowPos.getY() >= this.getLowestSourceY(belowPos.getX(), belowPos.getZ(), Integer.MAX_VALUE)) {
            return;
        }

        storage.cyrivan$setStoredLevel(below, 0);
        // The removal is queued without the UP direction, so it does not travel back into the node
        // being decreased.
        this.enqueueDecrease(below, LightEngine.QueueEntry.decreaseSkipOneDirection(15, Direction.UP));
    }

    /**
     * Walks down the column from the block just below pos and returns the first position whose
     * section stores light, or Long.MIN_VALUE if none exists.
     */
    @Unique
    private long cyrivan$nextStoredBelow(long pos, CloudLightStorageAccess storage) {
        int x = BlockPos.getX(pos);
        int z = BlockPos.getZ(pos);
        int y = BlockPos.getY(pos) - 1;
        // The search ends one full section below the lowest build height.
        int minimumY = this.chunkSource.getLevel().getMinBuildHeight() - 16;
        while (y >= minimumY) {
            long candidate = BlockPos.asLong(x, y, z);
            if (storage.cyrivan$storingLightForSection(SectionPos.blockToSection(candidate))) {
                return candidate;
            }
            // Inside an unstored section, the walk jumps to the top block of the section below it.
            // For example, y = 37 is in section 2, whose bottom block is 32, so the walk goes next
            // to y = 31.
            y = SectionPos.sectionToBlockCoord(SectionPos.blockToSectionCoord(y)) - 1;
        }
        return Long.MIN_VALUE;
    }

}
