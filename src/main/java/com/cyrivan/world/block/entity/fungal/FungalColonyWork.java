/*
 * Queues a fungal colony core's periodic work on the shared server work scheduler instead of
 * running it inline. schedule picks the phases due this tick and passes each to enqueueContinuing,
 * which builds a key from dimension, position, colony id and phase. When a task runs, resolveCore
 * looks the core up again, and the work runs only if a core of the same colony still stands there.
 * scheduleCorpseRoute follows the same pattern for a biomass block's corpse route.
 */
package com.cyrivan.world.block.entity.fungal;

import com.cyrivan.game.fungal.GodFungalLogic;
import com.cyrivan.game.fungal.TorchBreakerBiomassReturns;
import com.cyrivan.game.fungal.TorchBreakerColonyLogic;
import com.cyrivan.game.performance.GodServerWorkScheduler;
import com.cyrivan.registry.GodBlocks;

import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class FungalColonyWork {
    private FungalColonyWork() {
    }

    /**
     * Whether a phase is due depends on the game time of the call, and one call can queue several
     * phases.
     */
    public static void schedule(
            ServerLevel level,
            BlockPos pos,
            FungalBiomassBlockEntity core
    ) {
        // Claims returned biomass every 40 game ticks. There is no position offset, so every core
        // scheduled on that tick claims at the same time.
        if (level.getGameTime() % 40L == 0L) {
            TorchBreakerBiomassReturns.get(level).claim(level, pos, core);
        }
        boolean huntersDue = GodFungalLogic.isColonyHunterWakeTick(level, pos);
        // Territory is the only phase here that goes through enqueueContinuing, so the boolean
        // from runTerritoryMaintenance becomes the task result. The other phases always report
        // true.
        if (core.shouldRefreshMilitaryCapacity(level, pos)) {
            enqueueContinuing(
                    level,
                    pos,
                    core.getColonyId(),
                    "territory",
                    "fungal-territory",
                    (activeLevel, activeCore) ->
                            activeCore.runTerritoryMaintenance(activeLevel, pos)
            );
        }
        if (huntersDue) {
            enqueue(
                    level,
                    pos,
                    core.getColonyId(),
                    "hunters",
                    "fungal-military",
                    (activeLevel, activeCore) ->
                            GodFungalLogic.tickColonyHunters(
                                    activeLevel,
                                    pos,
                                    activeCore
                            )
            );
        }
        // Adding pos.asLong() staggers cores so that they do not all grow on the same tick.
        // floorMod keeps the result non-negative for negative packed positions. For example, with
        // an interval of 40, game time 1003 and a packed position of -3, the sum is 1000, so
        // growth is due.
        if (Math.floorMod(
                level.getGameTime() + pos.asLong(),
                core.spreadIntervalTicksForScheduling()
        ) == 0) {
            enqueue(
                    level,
                    pos,
                    core.getColonyId(),
                    "growth",
                    "fungal-growth",
                    (activeLevel, activeCore) ->
                            activeCore.runCoreGrowthCycle(activeLevel, pos)
            );
        }
        // This phase is queued only while the core has obstructing light work, on the same
        // staggered 40-tick cycle. It shares the military category with hunters but has its own
        // phase name, so it gets its own key.
        if (core.hasObstructingLightWork()
                && Math.floorMod(level.getGameTime() + pos.asLong(), 40) == 0) {
            enqueue(
                    level,
                    pos,
                    core.getColonyId(),
                    "torch-breaker",
                    "fungal-military",
                    (activeLevel, activeCore) ->
                            TorchBreakerColonyLogic.tick(
                                    activeLevel,
                                    pos,
                                    activeCore
                            )
            );
        }
    }

    /**
     * Adapts a plain action to the predicate form by returning true after it runs.
     */
    private static void enqueue(
            ServerLevel level,
            BlockPos pos,
            UUID colonyId,
            String phase,
            String category,
            BiConsumer<ServerLevel, FungalBiomassBlockEntity> action
    ) {
        enqueueContinuing(
                level,
                pos,
                colonyId,
                phase,
                category,
                (activeLevel, activeCore) -> {
                    action.accept(activeLevel, activeCore);
                    return true;
                }
        );
    }

    /**
     * The task body keeps only the dimension, an immutable position and the colony id. It never
     * keeps the given level or core, and it resolves both again when it runs.
     */
    private static void enqueueContinuing(
            ServerLevel level,
            BlockPos pos,
            UUID colonyId,
            String phase,
            String category,
            BiPredicate<ServerLevel, FungalBiomassBlockEntity> action
    ) {
        ResourceKey<Level> dimension = level.dimension();
        BlockPos immutablePos = pos.immutable();
        // For the growth phase in the overworld the key is
        // fungal-colony:minecraft:overworld:<packed position>:<colony id>:growth. Repeat requests
        // for the same core and phase produce the same key.
        String key =
                "fungal-colony:"
                        + dimension.location()
                        + ":"
                        + immutablePos.asLong()
                        + ":"
                        + colonyId
                        + ":"
                        + phase;
        GodServerWorkScheduler.enqueueUnique(
                level.getServer(),
                key,
                category,
                server -> {
                    // The core may have been unloaded or replaced since the work was queued.
                    ActiveCore active = resolveCore(
                            server,
                            dimension,
                            immutablePos,
                            colonyId
                    );
                    // If the core is gone, unloaded or replaced, the task ends with true and the
                    // action is skipped.
                    if (active == null) {
                        return true;
                    }
                    try {
                        return action.test(active.level(), active.core());
                    } catch (RuntimeException failure) {
                        // On a runtime failure the core's scheduled scans are cancelled in the
                        // resolved level. The exception is then rethrown, so the scheduler still
                        // sees it.
                        active.core().cancelScheduledScans(active.level());
                        throw failure;
                    }
                }
        );
    }

    /**
     * Returns null unless all of these hold: the dimension exists, the position is loaded, the
     * block is a colony core, the block entity has the expected type, and its colony id matches.
     * The loaded check comes before the block lookups.
     */
    private static ActiveCore resolveCore(
            MinecraftServer server,
            ResourceKey<Level> dimension,
            BlockPos pos,
            UUID colonyId
    ) {
        ServerLevel level = server.getLevel(dimension);
        if (level == null
                || !level.isLoaded(pos)
                || !level.getBlockState(pos).is(GodBlocks.FUNGAL_COLONY_CORE.get())
                || !(level.getBlockEntity(pos) instanceof FungalBiomassBlockEntity core)
                || !core.getColonyId().equals(colonyId)) {
            return null;
        }
        return new ActiveCore(level, core);
    }

    /**
     * Keys the task by bodyId and matches bodyId against the biomass block entity's colony id. The
     * task result is advanceCorpseRoute's boolean, and a vanished or changed body ends the task
     * with true.
     */
    static void scheduleCorpseRoute(
            ServerLevel level,
            BlockPos pos,
            UUID bodyId
    ) {
        ResourceKey<Level> dimension = level.dimension();
        BlockPos origin = pos.immutable();
        String key = "fungal-corpse-route:" + dimension.location()
                + ":" + origin.asLong() + ":" + bodyId;
        GodServerWorkScheduler.enqueueUnique(
                level.getServer(),
                key,
                "fungal-delivery",
                server -> {
                    ServerLevel active = server.getLevel(dimension);
                    if (active == null
                            || !active.isLoaded(origin)
                            || !active.getBlockState(origin).is(
                                    GodBlocks.FUNGAL_BIOMASS.get())) {
                        return true;
                    }
                    BlockEntity blockEntity = active.getBlockEntity(origin);
                    if (!(blockEntity instanceof FungalBiomassBlockEntity body)
                            || !body.getColonyId().equals(bodyId)) {
                        return true;
                    }
                    try {
                        return body.advanceCorpseRoute(active, origin);
                    } catch (RuntimeException failure) {
                        body.cancelScheduledScans(active);
                        throw failure;
                    }
                }
        );
    }

    /**
     * Pairs the core with the level looked up when the task runs, not the level used when it was
     * queued.
     */
    private record ActiveCore(
            ServerLevel level,
            FungalBiomassBlockEntity core
    ) {
    }
}
