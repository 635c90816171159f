/*
 * Computes how a stored servant's health recovers over world ticks. The recovery time grows with
 * the square root of maximum health and is clamped to between 300 and 6000 ticks. initialize
 * records the start tick and the starting health fraction on the stored tag once. healthAt then
 * rebuilds current health by interpolating that fraction towards full over the recovery time. The
 * timing comes from the stored recovery maximum, while the returned value is scaled to whatever
 * maximum the caller records.
 */
package com.cyrivan.game.undeath;

import net.minecraft.nbt.CompoundTag;

/** Restoration is expressed in persisted world ticks. */
public final class UndeathStorageRecovery {
    public static final long MIN_RECOVERY_TICKS = 300L;
    public static final long MAX_RECOVERY_TICKS = 6000L;
    public static final String ROSTER_HEALTH = "cyrivan_undeath_minion_roster_health";
    public static final String ROSTER_MAX_HEALTH = "cyrivan_undeath_minion_roster_max_health";
    public static final String RECOVERY_MAXIMUM = "cyrivan_undeath_recovery_maximum";
    static final String STARTED_AT = "cyrivan_undeath_storage_started_at";
    static final String INITIAL_FRACTION = "cyrivan_undeath_storage_initial_fraction";

    private UndeathStorageRecovery() {
    }

    public static long fullRecoveryTicks(double maximumHealth) {
        if (!Double.isFinite(maximumHealth) || maximumHealth <= 0.0D) return MIN_RECOVERY_TICKS;
        // Twenty health takes 600 ticks, and eighty takes 1200. Five would take 300 and 8000 would
        // take 12000, but both are clamped, to 300 and 6000.
        return (long) Math.clamp(Math.ceil(600.0D * Math.sqrt(maximumHealth / 20.0D)),
                MIN_RECOVERY_TICKS, MAX_RECOVERY_TICKS);
    }

    public static long reviveAtTick(long storageStartedAtTick, double maximumHealth) {
        long start = Math.max(0L, storageStartedAtTick);
        long duration = fullRecoveryTicks(maximumHealth);
        // The sum saturates at Long.MAX_VALUE instead of overflowing into a negative tick.
        return start > Long.MAX_VALUE - duration ? Long.MAX_VALUE : start + duration;
    }

    /**
     * Captures the stored health fraction once. Returns false if the recovery clock is already
     * set or the stored maximum health is invalid.
     */
    public static boolean initialize(CompoundTag stored, long storageStartedAtTick) {
        // NBT type 4 is long and 6 is double. The clock is kept only when both tags are present
        // with these exact types.
        if (stored.contains(STARTED_AT, 4) && stored.contains(INITIAL_FRACTION, 6)) return false;
        double maximum = stored.getDouble(ROSTER_MAX_HEALTH);
        if (!Double.isFinite(maximum) || maximum <= 0.0D) return false;
        // Type 99 accepts any numeric tag. Without a stored roster health, the entity's own float
        // "Health" tag is used. For example, 5 out of 20 stores a fraction of 0.25.
        double health = stored.contains(ROSTER_HEALTH, 99)
                ? stored.getDouble(ROSTER_HEALTH) : stored.getFloat("Health");
        stored.putLong(STARTED_AT, Math.max(0L, storageStartedAtTick));
        stored.putDouble(INITIAL_FRACTION, fraction(health / maximum));
        return true;
    }

    public static double healthAt(CompoundTag stored,
                                  long currentTick,
                                  double recordedMaximum,
                                  double fallbackHealth) {
        if (!Double.isFinite(recordedMaximum) || recordedMaximum <= 0.0D) return 0.0D;
        if (!stored.contains(STARTED_AT, 4) || !stored.contains(INITIAL_FRACTION, 6)) {
            return fraction(fallbackHealth / recordedMaximum) * recordedMaximum;
        }
        long start = Math.max(0L, stored.getLong(STARTED_AT));
        // Example: an initial fraction of 0.25 with a recovery maximum of 20 gives a duration of
        // 600 ticks. After 300 ticks that is 0.75, and a recorded maximum of 10 for a small form
        // returns 7.5.
        double stableMaximum = stored.contains(RECOVERY_MAXIMUM)
                ? stored.getDouble(RECOVERY_MAXIMUM) : stored.getDouble(ROSTER_MAX_HEALTH);
        if (!Double.isFinite(stableMaximum) || stableMaximum <= 0.0D) stableMaximum = recordedMaximum;
        long duration = fullRecoveryTicks(stableMaximum);
        // If the current tick is before the start, elapsed counts as zero. Elapsed is also capped
        // at the duration, so the fraction stops growing at full.
        long elapsed = currentTick >= start ? Math.min(duration, currentTick - start) : 0L;
        double initial = fraction(stored.getDouble(INITIAL_FRACTION));
        return fraction(initial + (double) elapsed / duration) * recordedMaximum;
    }

    /**
     * Non-finite values count as 0, and all others are clamped to between 0 and 1.
     */
    private static double fraction(double value) {
        return Double.isFinite(value) ? Math.clamp(value, 0.0D, 1.0D) : 0.0D;
    }
}
