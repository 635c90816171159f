package com.cyrivan.game.water.form;

import net.minecraft.world.phys.Vec3;

/**
 * Runtime contract mixed into vanilla players for the Leviathan form's shared
 * pose and multipart hitboxes.
 */
public interface LeviathanMultipartPlayer {
    /**
     * Returns the current pose, or {@code null} while Leviathan form is
     * inactive.
     */
    WaterLeviathanProceduralPose cyrivan$leviathanPose();

    /** Current saddle attachment point, or {@code null} while inactive. */
    Vec3 cyrivan$leviathanSaddleOffset();

    /** Assigns the reserved part IDs relative to the given ID. */
    void cyrivan$assignLeviathanPartIds(int firstId);

    float cyrivan$leviathanMoisture();

    /**
     * This takes an amount and differs from the absolute setter below.
     */
    float cyrivan$leviathanMoisture(float amount);

    void cyrivan$setLeviathanMoisture(float value);

    /** Whether this player is currently Goliath rather than ordinary Leviathan. */
    boolean cyrivan$isGoliath();

    /**
     * This is a long, unlike the int ticks used elsewhere in this form code.
     */
    long cyrivan$goliathPaidUntil();

    void cyrivan$setGoliathPaidUntil(long value);
}
