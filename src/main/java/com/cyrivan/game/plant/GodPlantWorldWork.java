/*
 * Feeds the server work scheduler with jobs for the plant god's water blooms, snares, bramble
 * segments and vine hives, all listed in world data read from the overworld. Each schedule method
 * iterates a snapshot of the stored list and skips entries whose dimension is missing or whose
 * position is not loaded. It then enqueues a job under a key built from dimension, position and
 * owner or id, so enqueueUnique can collapse repeats. When a job runs, it looks up the level and
 * the current record again, and does nothing if the record is gone or now has another owner or id.
 * Periodic checks are spread out by a position-derived phase, while brambles are walked
 * round-robin in fixed batches with a cursor kept per server.
 */
package com.cyrivan.game.plant;

import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.data.CyriVanWorldData.PlantBrambleSegment;
import com.cyrivan.data.CyriVanWorldData.PlantSnareTrap;
import com.cyrivan.data.CyriVanWorldData.PlantVineColumn;
import com.cyrivan.data.CyriVanWorldData.PlantWaterBloomSite;
import com.cyrivan.game.performance.GodServerWorkScheduler;
import com.cyrivan.game.plant.bloom.PlantWaterBloomLogic;
import com.cyrivan.game.plant.bramble.PlantBrambleLifecycle;
import com.cyrivan.game.plant.snare.PlantSnareLifecycle;
import com.cyrivan.game.plant.vine.PlantVineDefenseLogic;
import com.cyrivan.game.plant.vine.PlantVineDefenseLogic.Hive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class GodPlantWorldWork {
    private static final int WATER_BLOOM_VALIDATION_INTERVAL_TICKS = 20;
    private static final int SNARE_VALIDATION_INTERVAL_TICKS = 20;
    private static final int VINE_HIVE_PROCESS_INTERVAL_TICKS = 5;
    /**
     * Caps how many bramble segments one scheduleBrambleValidation call visits.
     */
    private static final int BRAMBLE_VALIDATIONS_PER_BATCH = 128;

    /**
     * Index where the next bramble batch starts, held per server object. clear() and an empty
     * bramble list both remove it, which restarts the walk at 0.
     */
    private static final Map<MinecraftServer, Integer> BRAMBLE_CURSORS = new WeakHashMap<>();

    private GodPlantWorldWork() {
    }

    public static void scheduleWaterBlooms(MinecraftServer server) {
        CyriVanWorldData worldData = CyriVanWorldData.get(server.overworld());
        for (PlantWaterBloomSite site : new ArrayList<>(worldData.plantWaterBloomsView())) {
            ServerLevel level = server.getLevel(site.dimension());
            if (level == null || !level.isLoaded(site.pos())) {
                continue;
            }
            // A site is due once the level game time reaches its stored next action tick. It is
            // also due on its staggered phase, so if this runs every tick, each loaded site is
            // checked at least once every 20 server ticks.
            boolean due = level.getGameTime() >= site.nextActionTick()
                    || isStaggeredTick(server.getTickCount(), site.pos(), WATER_BLOOM_VALIDATION_INTERVAL_TICKS);
            if (due) {
                enqueueWaterBloom(server, site.dimension(), site.pos(), site.ownerId());
            }
        }
    }

    public static void scheduleSnares(MinecraftServer server) {
        CyriVanWorldData worldData = CyriVanWorldData.get(server.overworld());
        for (PlantSnareTrap trap : new ArrayList<>(worldData.plantSnaresView())) {
            ServerLevel level = server.getLevel(trap.dimension());
            if (level == null || !level.isLoaded(trap.base())) {
                continue;
            }
            // A trap holding a captured entity is processed directly, with false as the last
            // argument, instead of being queued. The queued path in enqueueSnare passes true.
            if (trap.capturedEntityId() != null) {
                if (PlantSnareLifecycle.process(level, worldData, trap, false)) {
                    worldData.markPlantSnaresDirty();
                }
                continue;
            }
            // Here the trap cooldown is compared with the server tick count, whereas water blooms
            // compare against level game time.
            boolean due = server.getTickCount() >= trap.cooldownTick()
                    || isStaggeredTick(server.getTickCount(), trap.base(), SNARE_VALIDATION_INTERVAL_TICKS);
            if (due) {
                enqueueSnare(server, trap);
            }
        }
    }

    public static void scheduleBrambleValidation(MinecraftServer server) {
        CyriVanWorldData worldData = CyriVanWorldData.get(server.overworld());
        List<PlantBrambleSegment> brambles = new ArrayList<>(worldData.plantBramblesView());
        if (brambles.isEmpty()) {
            BRAMBLE_CURSORS.remove(server);
            return;
        }

        // floorMod wraps a cursor saved against a longer list. For example, a cursor of 300 with
        // 250 segments now stored becomes 50.
        int cursor = Math.floorMod(BRAMBLE_CURSORS.getOrDefault(server, 0), brambles.size());
        // With 300 segments and cursor 250, the loop visits indices 250..299 and then 0..77, which
        // is 128 in all. It then stores (250+128)%300 = 78.
        int validations = Math.min(BRAMBLE_VALIDATIONS_PER_BATCH, brambles.size());
        for (int offset = 0; offset < validations; offset++) {
            PlantBrambleSegment bramble = brambles.get((cursor + offset) % brambles.size());
            ServerLevel level = server.getLevel(bramble.dimension());
            // Unloaded segments still use up a slot in the batch, and the cursor moves past them.
            if (level == null || !level.isLoaded(bramble.pos())) {
                continue;
            }
            enqueueBramble(server, bramble);
        }
        // When there are 128 segments or fewer, validations equals the size, so the cursor comes
        // back to the same value and every segment is visited on each call.
        BRAMBLE_CURSORS.put(server, (cursor + validations) % brambles.size());
    }

    public static void scheduleVineHives(MinecraftServer server) {
        CyriVanWorldData worldData = CyriVanWorldData.get(server.overworld());
        List<PlantVineColumn> columns = new ArrayList<>(worldData.plantVinesView());
        for (Hive hive : PlantVineDefenseLogic.buildLoadedHives(server, columns)) {
            if (hive.columns().isEmpty()) {
                continue;
            }
            // Taking the lowest packed base position gives the hive a phase that does not depend
            // on column order. The empty check above means the ZERO fallback is not reached.
            BlockPos canonicalPos = hive.columns().stream()
                    .map(PlantVineColumn::base)
                    .min(Comparator.comparingLong(BlockPos::asLong))
                    .orElse(BlockPos.ZERO);
            if (!isStaggeredTick(server.getTickCount(), canonicalPos, VINE_HIVE_PROCESS_INTERVAL_TICKS)) {
                continue;
            }
            // The smallest column id string anchors the dedupe key, so the same hive yields the
            // same key whatever order its columns come in.
            String anchorId = hive.columns().stream()
                    .map(column -> column.id().toString())
                    .min(Comparator.naturalOrder())
                    .orElse("empty");
            String key = "flora-vine-hive:" + hive.dimension().location()
                    + ":" + hive.ownerId()
                    + ":" + anchorId;
            // The job uses the hive built at scheduling time and only checks that the dimension
            // still exists, not that positions are loaded. Every path returns true.
            GodServerWorkScheduler.enqueueUnique(server, key, "flora-vine-hive", activeServer -> {
                ServerLevel level = activeServer.getLevel(hive.dimension());
                if (level == null) {
                    return true;
                }
                CyriVanWorldData activeWorld = CyriVanWorldData.get(level);
                if (PlantVineDefenseLogic.process(level, activeWorld, hive)) {
                    activeWorld.markPlantVinesDirty();
                }
                return true;
            });
        }
    }

    /**
     * After this, the next bramble pass for this server starts from index 0.
     */
    public static void clear(MinecraftServer server) {
        BRAMBLE_CURSORS.remove(server);
    }

    private static void enqueueWaterBloom(MinecraftServer server, ResourceKey<Level> dimension, BlockPos sitePos, UUID ownerId) {
        // The position is captured by a job that runs later, so it is copied to an immutable
        // position in case a mutable one changes before then.
        BlockPos immutablePos = sitePos.immutable();
        String key = "flora-water-bloom:" + dimension.location() + ":" + immutablePos.asLong() + ":" + ownerId;
        GodServerWorkScheduler.enqueueUnique(server, key, "flora-water-bloom", activeServer -> {
            ServerLevel level = loadedLevel(activeServer, dimension, immutablePos);
            if (level == null) {
                return true;
            }
            CyriVanWorldData worldData = CyriVanWorldData.get(level);
            PlantWaterBloomSite site = worldData.plantWaterBloomAt(dimension, immutablePos).orElse(null);
            // Skips the job when the site is gone or now belongs to a different owner than the one
            // in the job's key.
            if (site == null || !site.ownerId().equals(ownerId)) {
                return true;
            }
            if (PlantWaterBloomLogic.process(level, worldData, site)) {
                worldData.markPlantWaterBloomsDirty();
            }
            return true;
        });
    }

    private static void enqueueSnare(MinecraftServer server, PlantSnareTrap trap) {
        ResourceKey<Level> dimension = trap.dimension();
        BlockPos immutablePos = trap.base().immutable();
        UUID trapId = trap.id();
        String key = "flora-snare:" + dimension.location() + ":" + immutablePos.asLong() + ":" + trapId;
        GodServerWorkScheduler.enqueueUnique(server, key, "flora-snare", activeServer -> {
            ServerLevel level = loadedLevel(activeServer, dimension, immutablePos);
            if (level == null) {
                return true;
            }
            CyriVanWorldData worldData = CyriVanWorldData.get(level);
            PlantSnareTrap activeTrap = worldData.plantSnareAt(dimension, immutablePos).orElse(null);
            // Matching the trap id keeps a job from acting on a different trap that now sits at
            // the same base.
            if (activeTrap == null || !activeTrap.id().equals(trapId)) {
                return true;
            }
            if (PlantSnareLifecycle.process(level, worldData, activeTrap, true)) {
                worldData.markPlantSnaresDirty();
            }
            return true;
        });
    }

    private static void enqueueBramble(MinecraftServer server, PlantBrambleSegment bramble) {
        ResourceKey<Level> dimension = bramble.dimension();
        BlockPos immutablePos = bramble.pos().immutable();
        UUID ownerId = bramble.ownerId();
        String key = "flora-bramble:" + dimension.location() + ":" + immutablePos.asLong() + ":" + ownerId;
        GodServerWorkScheduler.enqueueUnique(server, key, "flora-bramble", activeServer -> {
            ServerLevel level = loadedLevel(activeServer, dimension, immutablePos);
            if (level == null) {
                return true;
            }
            CyriVanWorldData worldData = CyriVanWorldData.get(level);
            PlantBrambleSegment activeBramble = worldData.plantBrambleAt(dimension, immutablePos).orElse(null);
            if (activeBramble == null || !activeBramble.ownerId().equals(ownerId)) {
                return true;
            }
            if (PlantBrambleLifecycle.process(level, worldData, activeBramble)) {
                worldData.markPlantBramblesDirty();
            }
            return true;
        });
    }

    /**
     * Yields null when the dimension is absent or the position's chunk is not loaded, and the
     * callers then end their job early.
     */
    private static ServerLevel loadedLevel(MinecraftServer server, ResourceKey<Level> dimension, BlockPos pos) {
        ServerLevel level = server.getLevel(dimension);
        return level != null && level.isLoaded(pos) ? level : null;
    }

    // Derives a per-position phase so periodic work is spread across ticks.
    private static boolean isStaggeredTick(int tickCount, BlockPos pos, int interval) {
        // For pos (1,2,3), the phase is 31+34+39 = 104, and 104 mod 20 = 4, so with an interval of
        // 20 this is true when tickCount mod 20 is 16. floorMod keeps negative coordinates and
        // sums in the range 0..interval-1.
        int phase = pos.getX() * 31 + pos.getY() * 17 + pos.getZ() * 13;
        return Math.floorMod(tickCount + phase, interval) == 0;
    }
}
