/*
 * Times a fungal corpse through a decomposition phase and, for main bodies, a remains phase, and
 * meters how much of a main body's biomass is released as it decays. advance moves the two
 * countdowns and reports the phase change. targetReleasedBiomass, requestedTransfer and
 * recordAcceptedTransfer compute what to hand over and track the released total.
 * shouldProgressAtTick and shouldReleaseAtTick gate when those steps run, and
 * secondsUntilNextDelivery replays the same rules forward to estimate the next delivery.
 */
package com.cyrivan.game.fungal.corpse;

import com.cyrivan.config.GodConfig;

import net.minecraft.util.Mth;

public final class FungalCorpseLifecycle {
    public static final int FINAL_DELIVERY_RETRIES = 240;

    public static int remainingDeliveryRetries(int remaining) {
        // Caps the count at 240 and spends one attempt without going below zero: 500 becomes 239,
        // and 1 and 0 both become 0.
        return Math.max(0, Math.min(FINAL_DELIVERY_RETRIES, remaining) - 1);
    }
    private static final int DEFAULT_DECOMPOSITION_TICKS = 3600;
    private static final int DEFAULT_REMAINS_TICKS = 24000;
    private static final int BIOMASS_RELEASE_INTERVAL_TICKS = 100;

    public enum Transition {
        NONE,
        BEGIN_REMAINS,
        FINISH_FOOTPRINT,
        FINISH_REMAINS
    }

    public record TickResult(int decompositionTicks, int remainsTicks, Transition transition) {
    }

    private FungalCorpseLifecycle() {}

    public static int configuredRemainsTicks() {
        return Math.max(1, GodConfig.fungalBodyRemainsTicks(DEFAULT_REMAINS_TICKS));
    }

    public static int decompositionTicksFor(int biomass, float width, float height) {
        double volume = Math.max(0.08, Math.max(0.1F, width) * Math.max(0.1F, width) * Math.max(0.1F, height));
        int biomassTicks = Math.min(DEFAULT_DECOMPOSITION_TICKS, Math.max(1, biomass) * 4);
        // Each unit of volume adds 480 ticks, capped at 6000. A 0.6 by 1.8 body with biomass 30
        // gets 120 biomass ticks plus 311 size ticks on top of the configured base.
        int sizeTicks = Mth.clamp((int) Math.round(volume * 20.0 * 24.0), 0, 6000);
        return Math.max(1,
                GodConfig.fungalBodyDecompositionBaseTicks(DEFAULT_DECOMPOSITION_TICKS)
                        + biomassTicks
                        + sizeTicks);
    }

    public static int rescaleRemainingTicks(int currentTicks, int initialTicks, int recalculatedTicks) {
        // If the timer has ended or the original length is unknown, the current value is kept,
        // floored at zero.
        if (currentTicks <= 0 || initialTicks <= 0) {
            return Math.max(0, currentTicks);
        }
        // The fraction left carries over to the new length, so 900 of 3600 with a new total of
        // 4000 becomes 1000. At least 1 is returned so that rescaling alone never ends the phase.
        float remaining = Mth.clamp(currentTicks / (float) initialTicks, 0.0F, 1.0F);
        return Math.max(1, Mth.ceil(Math.max(1, recalculatedTicks) * remaining));
    }

    /**
     * Runs from 0 to 1 while the body decomposes, then climbs from 1 towards
     * 1.35 as the remains phase runs out.
     */
    public static float digestionProgress(int decompositionTicks, int initialDecompositionTicks,
                                          int remainsTicks, int initialRemainsTicks) {
        if (decompositionTicks > 0) {
            return 1.0F - Mth.clamp(
                    decompositionTicks / (float) Math.max(1, initialDecompositionTicks), 0.0F, 1.0F);
        }
        if (remainsTicks > 0) {
            // Falls back to the configured remains length when no initial one was recorded.
            int fullRemainsTicks = initialRemainsTicks > 0 ? initialRemainsTicks : configuredRemainsTicks();
            return Mth.clamp(1.0F + (1.0F - remainsTicks / (float) Math.max(1, fullRemainsTicks)) * 0.35F,
                    1.0F, 1.35F);
        }
        return 1.0F;
    }

    /**
     * A main body can only finish delivery once all of its biomass has been
     * released and the carrion contribution is recorded; other bodies have no
     * yield of their own.
     */
    public static int remainingYield(boolean mainBody, int initialBiomass, int releasedBiomass) {
        return mainBody ? Math.max(0, Math.max(0, initialBiomass) - Math.max(0, releasedBiomass)) : 0;
    }

    public static boolean canFinishDelivery(boolean mainBody, int initialBiomass, int releasedBiomass,
                                            boolean carrionContributed) {
        // Because && binds tighter than ||, a non-main body may always finish, while a main body
        // needs both an empty yield and a recorded contribution.
        return !mainBody || remainingYield(true, initialBiomass, releasedBiomass) == 0 && carrionContributed;
    }

    public static int targetReleasedBiomass(int initialBiomass, int remainingDecompositionTicks,
                                            int initialDecompositionTicks) {
        int total = Math.max(0, initialBiomass);
        if (remainingDecompositionTicks <= 0) {
            return total;
        }
        float visualDecay = 1.0F - Mth.clamp(
                remainingDecompositionTicks / (float) Math.max(1, initialDecompositionTicks), 0.0F, 1.0F);
        // Release starts after 4% of decay and is complete at 92%, eased by a smoothstep curve.
        // With 100 biomass at half decay, centered is about 0.523 and 53 biomass is due.
        float centered = Mth.clamp((visualDecay - 0.04F) / 0.88F, 0.0F, 1.0F);
        float releaseProgress = centered * centered * (3.0F - 2.0F * centered);
        return Mth.floor(total * releaseProgress);
    }

    public static int requestedTransfer(boolean mainBody, int initialBiomass, int releasedBiomass,
                                        int remainingDecompositionTicks, int initialDecompositionTicks,
                                        boolean complete) {
        if (!mainBody) {
            return 0;
        }
        // A completed body is owed all of its biomass, whatever its timer says.
        int target = complete
                ? Math.max(0, initialBiomass)
                : targetReleasedBiomass(initialBiomass, remainingDecompositionTicks,
                        initialDecompositionTicks);
        // Only the shortfall against the target is requested. Released biomass is clamped into
        // range first, so an overshoot gives 0.
        return Math.max(0, target - Mth.clamp(releasedBiomass, 0, Math.max(0, initialBiomass)));
    }

    public static int recordAcceptedTransfer(int initialBiomass, int releasedBiomass,
                                             int requestedBiomass, int acceptedBiomass) {
        int total = Math.max(0, initialBiomass);
        int alreadyReleased = Mth.clamp(releasedBiomass, 0, total);
        // Acceptance beyond the request is not credited, and the total never exceeds the initial
        // biomass.
        int credited = Math.min(Math.max(0, requestedBiomass), Math.max(0, acceptedBiomass));
        return Math.min(total, alreadyReleased + credited);
    }

    public static TickResult advance(int decompositionTicks, int remainsTicks, int elapsedTicks,
                                     boolean mainBody, int biomass, int configuredRemainsTicks) {
        int elapsed = Math.max(1, elapsedTicks);
        if (decompositionTicks > 0) {
            int remaining = Math.max(0, decompositionTicks - elapsed);
            if (remaining > 0) {
                return new TickResult(remaining, Math.max(0, remainsTicks), Transition.NONE);
            }
            // A main body enters remains with the configured length, at least 1 tick; other bodies
            // finish as soon as decomposition does.
            if (mainBody) {
                return new TickResult(0, Math.max(1, configuredRemainsTicks),
                        Transition.BEGIN_REMAINS);
            }
            return new TickResult(0, 0, Transition.FINISH_FOOTPRINT);
        }
        if (remainsTicks > 0) {
            int remaining = Math.max(0, remainsTicks - elapsed);
            // Remains end when their timer runs out or when no biomass is left.
            return new TickResult(0, remaining,
                    biomass > 0 && remaining > 0 ? Transition.NONE : Transition.FINISH_REMAINS);
        }
        return new TickResult(0, 0, Transition.NONE);
    }

    public static int progressIntervalTicks(int spreadIntervalTicks, boolean simulationActive) {
        int spreadInterval = Math.max(1, spreadIntervalTicks);
        // While the simulation is inactive, progress steps are at least 200 ticks apart.
        return simulationActive ? spreadInterval : Math.max(spreadInterval, 200);
    }

    public static boolean shouldProgressAtTick(long gameTick, int spreadIntervalTicks,
                                               boolean simulationActive) {
        return gameTick % progressIntervalTicks(spreadIntervalTicks, simulationActive) == 0L;
    }

    public static boolean shouldReleaseAtTick(long gameTick, int x, int y, int z, int checkIntervalTicks) {
        // The position offset staggers bodies across the 100-tick release cycle. A body is due
        // during the first checkIntervalTicks phases of each cycle, and on every tick once the
        // interval reaches 100. At (1, 2, 3) the offset is 104, so tick 0 has phase 4 and is due
        // with an interval of 20.
        int phase = Math.floorMod((int) gameTick + releaseOffset(x, y, z), BIOMASS_RELEASE_INTERVAL_TICKS);
        return phase < Math.min(BIOMASS_RELEASE_INTERVAL_TICKS, Math.max(1, checkIntervalTicks));
    }

    /**
     * Seconds until the next release check that would deliver more biomass,
     * projecting decomposition forward at the current speed. Returns -1 when
     * not connected to the core and -2 when the core cannot accept.
     */
    public static int secondsUntilNextDelivery(long gameTick, int x, int y, int z, int checkIntervalTicks,
                                               int progressIntervalTicks, int progressMultiplier,
                                               int decompositionTicks, int initialDecompositionTicks,
                                               int initialBiomass, int releasedBiomass,
                                               boolean mainBody, boolean connectedToCore,
                                               boolean coreCanAccept) {
        // Zero means nothing is left to deliver.
        if (!mainBody || remainingYield(true, initialBiomass, releasedBiomass) <= 0) {
            return 0;
        }
        if (!connectedToCore) {
            return -1;
        }
        if (!coreCanAccept) {
            return -2;
        }

        int interval = Math.max(1, checkIntervalTicks);
        int progressInterval = Math.max(1, progressIntervalTicks);
        // Delay to the next multiple of the interval; at tick 1005 with interval 20 the first
        // check is 15 ticks away.
        int firstCheckDelay = interval - Math.floorMod(gameTick, interval);
        // The horizon spans the remaining decomposition plus one progress step, one release cycle
        // and one check interval.
        long searchTicks = (long) Math.max(0, decompositionTicks)
                + progressInterval + BIOMASS_RELEASE_INTERVAL_TICKS + interval;
        for (long delay = firstCheckDelay; delay <= searchTicks; delay += interval) {
            long futureTick = gameTick + delay;
            // Counts progress steps after the current tick and before the checked tick, each
            // taking progressInterval times the multiplier off the projected timer.
            long progressEvents = Math.floorDiv(futureTick - 1L, progressInterval)
                    - Math.floorDiv(gameTick, progressInterval);
            int projectedDecompositionTicks = (int) Math.max(0L,
                    decompositionTicks - progressEvents * progressInterval
                            * Math.max(1, progressMultiplier));
            if (shouldReleaseAtTick(futureTick, x, y, z, interval)
                    && targetReleasedBiomass(initialBiomass, projectedDecompositionTicks,
                    initialDecompositionTicks) > releasedBiomass) {
                // Converts ticks to seconds at 20 ticks per second, rounding up.
                return Mth.ceil(delay / 20.0F);
            }
        }
        // No due check was found within the horizon.
        return 0;
    }

    private static int releaseOffset(int x, int y, int z) {
        return x * 31 + y * 17 + z * 13;
    }
}
