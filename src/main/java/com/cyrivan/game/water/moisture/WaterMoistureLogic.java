/*
 * Tracks a per-player hydration counter in memory that drains by one point per tick while dry and
 * refills in steps while wet. tick reads both maps, passes them through the pure advance function
 * with the tuning values, and writes the result back through store. store drops zero entries, so
 * an absent key always reads as zero. restorePersisted and persist copy the maps from and to saved
 * world data, so ticking before restorePersisted starts the player from zero. Leviathan-form
 * players also receive a synchronized moisture fraction after each tick.
 */
package com.cyrivan.game.water.moisture;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.water.form.LeviathanMultipartPlayer;
import com.cyrivan.game.water.form.WaterFormLogic;
import com.cyrivan.game.water.form.WaterLeviathanMoistureProfile;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class WaterMoistureLogic {
    /**
     * Holds only positive values, because store removes entries that reach zero.
     */
    private static final Map<UUID, Integer> MOISTURE = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> REFILL_PROGRESS = new ConcurrentHashMap<>();
    /**
     * Caps how many block positions one contact check reads, which bounds the cost for large
     * bounding boxes.
     */
    private static final int MAX_CONTACT_BLOCKS = 128;

    /**
     * The compact constructor clamps negatives to zero, so a stored or advanced state never holds
     * a negative amount or progress.
     */
    record MoistureState(int amount, int refillProgress) {
        MoistureState {
            amount = Math.max(0, amount);
            refillProgress = Math.max(0, refillProgress);
        }
    }

    private WaterMoistureLogic() {
    }

    public static int get(ServerPlayer player) {
        return player == null ? 0 : MOISTURE.getOrDefault(player.getUUID(), 0);
    }

    public static double fraction(ServerPlayer player) {
        // The divisor is at least 1, so a zero maximum cannot divide by zero; for example, 300
        // stored out of 600 gives 0.5.
        return player == null ? 0.0D : Mth.clamp((double) get(player) / Math.max(1, GodTuning.waterHydrationMaxTicks()), 0.0D, 1.0D);
    }

    public static boolean hasStored(ServerPlayer player) {
        return get(player) > 0;
    }

    public static void tick(ServerPlayer player, boolean wetEnvironment, boolean fullMoisture) {
        if (player == null) {
            return;
        }
        UUID playerId = player.getUUID();
        // Contact with a waterlogged block counts as wet, just like the caller's own environment
        // check.
        MoistureState next = advance(
                new MoistureState(MOISTURE.getOrDefault(playerId, 0), REFILL_PROGRESS.getOrDefault(playerId, 0)),
                wetEnvironment || touchesWaterloggedBlock(player),
                fullMoisture,
                GodTuning.waterHydrationMaxTicks(),
                GodTuning.waterHydrationRefillProgressPerPoint(),
                GodTuning.waterHydrationRefillPoints()
        );
        store(playerId, next);
        if (WaterFormLogic.isLeviathan(player) && player instanceof LeviathanMultipartPlayer multipart) {
            multipart.cyrivan$setLeviathanMoisture(WaterLeviathanMoistureProfile.synchronizedFraction(fraction(player)));
        }
    }

    public static boolean touchesWaterloggedBlock(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        ServerLevel level = player.serverLevel();
        // The small inflation lets surfaces that merely touch the player count as contact.
        net.minecraft.world.phys.AABB bounds = player.getBoundingBox().inflate(0.02D);
        // The search reaches half a block downward so that the block under the player's feet is
        // included.
        net.minecraft.world.phys.AABB search = bounds.expandTowards(0.0D, -0.5D, 0.0D);
        int checked = 0;
        for (BlockPos pos : BlockPos.betweenClosed(
                BlockPos.containing(search.minX, search.minY, search.minZ),
                BlockPos.containing(search.maxX, search.maxY, search.maxZ)
        )) {
            // The counter also advances for skipped positions, so unloaded chunks still use up the
            // cap.
            if (checked++ >= MAX_CONTACT_BLOCKS) {
                break;
            }
            // Positions in unloaded chunks are never read.
            if (!level.hasChunkAt(pos)) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            // Only waterlogged blocks count; plain water blocks are handled by the caller's wet check.
            if (state.getBlock() instanceof LiquidBlock || !state.getFluidState().is(FluidTags.WATER)) {
                continue;
            }
            // Any overlap with the block's full cell counts as contact.
            if (new net.minecraft.world.phys.AABB(pos).intersects(bounds)) {
                return true;
            }
            for (net.minecraft.world.phys.AABB shape : state.getCollisionShape(level, pos).toAabbs()) {
                if (shape.move(pos).intersects(bounds)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void restore(ServerPlayer player) {
        // Restores half of the maximum by default.
        restore(player, GodTuning.waterHydrationMaxTicks() / 2);
    }

    public static void restore(ServerPlayer player, int amount) {
        if (player == null) {
            return;
        }
        UUID playerId = player.getUUID();
        int restored = Math.max(0, amount);
        // The sum is capped at the maximum, and refill progress resets to zero.
        int moisture = Math.min(GodTuning.waterHydrationMaxTicks(), get(player) + restored);
        store(playerId, new MoistureState(moisture, 0));
    }

    public static void restorePersisted(ServerPlayer player) {
        if (player == null) {
            return;
        }
        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        UUID playerId = player.getUUID();
        store(playerId, new MoistureState(
                data.getWaterHydration(playerId),
                data.getWaterHydrationRefillProgress(playerId)
        ));
    }

    /**
     * Absent entries are written as zero.
     */
    public static void persist(ServerPlayer player) {
        if (player == null) {
            return;
        }
        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        UUID playerId = player.getUUID();
        data.setWaterHydration(playerId, MOISTURE.getOrDefault(playerId, 0));
        data.setWaterHydrationRefillProgress(playerId, REFILL_PROGRESS.getOrDefault(playerId, 0));
    }

    /**
     * Removes only the in-memory values, so call persist first to keep them.
     */
    public static void clear(UUID playerId) {
        if (playerId != null) {
            MOISTURE.remove(playerId);
            REFILL_PROGRESS.remove(playerId);
        }
    }

    public static void clearAll() {
        MOISTURE.clear();
        REFILL_PROGRESS.clear();
    }

    /**
     * This function is pure. Full moisture wins first, then dryness drains one point and resets
     * progress, and an already-full amount just holds. Otherwise progress gains one, and each full
     * threshold adds refillPoints. For example, amount 10, progress 2, threshold 3 and 5 points:
     * progress becomes 3, amount becomes 15, and progress drops back to 0.
     */
    static MoistureState advance(MoistureState current, boolean wetEnvironment, boolean fullMoisture, int maximum, int refillProgressPerPoint, int refillPoints) {
        int safeMaximum = Math.max(1, maximum);
        if (fullMoisture) {
            return new MoistureState(safeMaximum, 0);
        }
        if (!wetEnvironment) {
            return new MoistureState(Math.max(0, current.amount() - 1), 0);
        }
        if (current.amount() >= safeMaximum) {
            return new MoistureState(safeMaximum, 0);
        }
        int threshold = Math.max(1, refillProgressPerPoint);
        int progress = current.refillProgress() + 1;
        int amount = current.amount();
        // A loop rather than a single check, so stored progress above a lowered threshold pays out
        // several steps in one tick.
        while (progress >= threshold) {
            amount = Math.min(safeMaximum, amount + Math.max(0, refillPoints));
            progress -= threshold;
        }
        return new MoistureState(amount, progress);
    }

    /**
     * Removing zeros keeps the maps small and matches the zero default that getOrDefault returns.
     */
    private static void store(UUID playerId, MoistureState state) {
        if (state.amount() > 0) {
            MOISTURE.put(playerId, state.amount());
        } else {
            MOISTURE.remove(playerId);
        }
        if (state.refillProgress() > 0) {
            REFILL_PROGRESS.put(playerId, state.refillProgress());
        } else {
            REFILL_PROGRESS.remove(playerId);
        }
    }
}
