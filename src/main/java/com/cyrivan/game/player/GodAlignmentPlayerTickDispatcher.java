/*
 * Sends each aligned player's fast tick to the handlers of their faith and, on one tick in twenty
 * per player, measures how long that dispatch took. Measurements accumulate per server and per
 * faith in a static weak map. snapshot copies them into immutable records, clear drops them, and
 * record creates entries lazily on the first sample. The periodic tick does work only for PLANT
 * players and is not timed.
 */
package com.cyrivan.game.player;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.end.GodEndLogic;
import com.cyrivan.game.fire.GodFireLogic;
import com.cyrivan.game.fungal.GodFungalLogic;
import com.cyrivan.game.life.GodLifeLogic;
import com.cyrivan.game.plant.GodPlantLogic;
import com.cyrivan.game.plant.bramble.PlantBrambleClimbLogic;
import com.cyrivan.game.plant.defense.PlantDefensePolicy;
import com.cyrivan.game.plant.grapple.PlantGrappleLogic;
import com.cyrivan.game.undeath.GodUndeathLogic;
import com.cyrivan.game.water.GodWaterLogic;
import com.cyrivan.game.water.bubble.WaterBubbleSnakeLogic;
import com.cyrivan.game.water.wave.WaterWaveControlLogic;
import com.cyrivan.game.wind.GodWindLogic;

import java.util.EnumMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Routes faith-owned player ticks to the logic of the player's faith and
 * samples how long each faith's fast tick takes.
 */
public final class GodAlignmentPlayerTickDispatcher {
    private static final int TIMING_SAMPLE_INTERVAL = 20;
    /**
     * Keyed weakly by server, so the map alone does not keep a server object reachable. Each
     * server gets one accumulator per faith that has been sampled.
     */
    private static final Map<MinecraftServer, EnumMap<GodType, MutableTiming>> TIMINGS = new WeakHashMap<>();

    /** Point-in-time dispatcher timing for one faith family. */
    public record Timing(long samples, long totalNanos, long longestNanos) {
        /**
         * Returns 0 when nothing was sampled instead of dividing by zero; 3 samples totalling 900
         * ns give 300 ns.
         */
        public double averageNanos() {
            return samples == 0 ? 0.0 : (double) totalNanos / samples;
        }
    }

    private static final class MutableTiming {
        private long samples;
        private long totalNanos;
        private long longestNanos;
    }

    private GodAlignmentPlayerTickDispatcher() {}

    public static void tickFast(
            ServerPlayer player,
            CyriVanSavedData data,
            CyriVanSavedData.DivineAlignment alignment) {
        // A missing player, data or alignment skips the tick entirely, so nothing is timed either.
        if (player == null || data == null || alignment == null) return;
        // Adding the entity id staggers players across the window, and floorMod keeps the result
        // in 0..19 even for negative sums. Id 7 at tickCount 13 gives 20 mod 20 = 0, so that tick
        // is sampled, and the next sample comes at tickCount 33.
        boolean sample = Math.floorMod(player.tickCount + player.getId(), TIMING_SAMPLE_INTERVAL) == 0;
        long startedAt = sample ? System.nanoTime() : 0L;

        switch (alignment.godType()) {
            case FIRE -> {
                GodFireLogic.tickFireHealing(player);
                GodFireLogic.tickFireOverdriveVisuals(player);
                GodFireLogic.tickFireBreathCharge(player, data, alignment);
                GodFireLogic.tickActiveFireBreath(player, alignment);
                // FIRE and END are the two faiths that also run the water weakness tick, each
                // after its own faith logic.
                GodWaterWeaknessLogic.tickWaterWeakness(player, alignment);
            }
            case LIFE -> {
                GodLifeLogic.tickLightBeamCharge(player, alignment);
                GodLifeLogic.tickLightReserve(player);
            }
            case WATER -> {
                GodWaterLogic.tickWaterState(player, alignment);
                WaterBubbleSnakeLogic.tickCharge(player, data, alignment);
                WaterWaveControlLogic.tickCharge(player, data, alignment);
                WaterBubbleSnakeLogic.tickPlayer(player, alignment);
                WaterWaveControlLogic.tickPlayer(player, alignment);
            }
            case WIND -> GodWindLogic.tickWindState(player, alignment);
            case PLANT -> {
                PlantGrappleLogic.tick(player);
                GodPlantLogic.tickPlantHeartCore(player, alignment);
                PlantBrambleClimbLogic.tick(player);
            }
            case END -> {
                GodEndLogic.tickEndState(player, alignment);
                GodWaterWeaknessLogic.tickWaterWeakness(player, alignment);
            }
            case UNDEATH -> {
                GodUndeathLogic.tickDarkReserve(player, alignment);
                GodUndeathLogic.maintainUndeathPossession(player);
            }
            case FUNGAL -> GodFungalLogic.tickFungalPlayer(player, alignment);
        }
        // The sample is filed under the alignment's faith, so each faith's totals reflect only the
        // handlers run for that faith.
        if (sample) record(player.server, alignment.godType(), System.nanoTime() - startedAt);
    }

    public static void tickPeriodic(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        if (player == null || alignment == null) return;
        if (alignment.godType() == GodType.PLANT) {
            PlantDefensePolicy.updateTerritoryHostility(player, alignment);
        }
    }

    public static Map<GodType, Timing> snapshot(MinecraftServer server) {
        EnumMap<GodType, MutableTiming> timings = TIMINGS.get(server);
        // A server that was never sampled, or was cleared, yields an empty map rather than null.
        if (timings == null) return Map.of();
        EnumMap<GodType, Timing> snapshot = new EnumMap<>(GodType.class);
        timings.forEach((type, timing) -> snapshot.put(type,
                new Timing(timing.samples, timing.totalNanos, timing.longestNanos)));
        // The records are built from current values, so later samples do not change a returned
        // snapshot.
        return Map.copyOf(snapshot);
    }

    public static void clear(MinecraftServer server) {
        TIMINGS.remove(server);
    }

    /** Whether the fast phase routes the given alignment to the given handler. */
    static boolean routesTo(GodType alignment, GodType handler) {
        // A null alignment never matches, even when the handler is null too.
        return alignment != null && alignment == handler;
    }

    private static void record(MinecraftServer server, GodType type, long durationNanos) {
        // Both map levels are created on first use, so the first sample for a faith starts from
        // zero counts.
        EnumMap<GodType, MutableTiming> timings = TIMINGS.computeIfAbsent(server, ignored -> new EnumMap<>(GodType.class));
        MutableTiming timing = timings.computeIfAbsent(type, ignored -> new MutableTiming());
        ++timing.samples;
        timing.totalNanos += durationNanos;
        timing.longestNanos = Math.max(timing.longestNanos, durationNanos);
    }
}
