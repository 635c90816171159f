/*
 * Keeps per-player wind wing designs and an active flag on the client, and keeps a dynamic texture
 * set in step with them. Each stored design is pushed into the texture set on update, and remove
 * and reset clear designs, flags and textures together. The short update defaults visibility and
 * activity to true, the map update rebuilds everything from scratch, and design hands out copies,
 * with zero-filled defaults for players it does not know.
 */
package com.cyrivan.client.ui.wind;

import com.cyrivan.client.customization.AnimatedPixelDesign;
import com.cyrivan.client.customization.DynamicPixelTextureSet;
import com.cyrivan.client.customization.PoseTransform;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public final class WindWingClientState {
    /**
     * Side length of the main wing image, so its pixel arrays hold 16 times 16, or 256, entries.
     */
    public static final int TEXTURE_SIZE = 16;
    /**
     * Side length of the particle image, giving 8 times 8, or 64, entries.
     */
    public static final int PARTICLE_TEXTURE_SIZE = 8;

    private static final Map<UUID, WingDesign> DESIGNS = new HashMap<UUID, WingDesign>();
    /**
     * Activity is tracked apart from the design's own visible flag; players with no entry read as
     * inactive.
     */
    private static final Map<UUID, Boolean> ACTIVE = new HashMap<UUID, Boolean>();
    /**
     * Textures are keyed by the same player UUIDs as the two maps, and every method here that
     * changes the maps also changes this set.
     */
    private static final DynamicPixelTextureSet TEXTURE_SET =
            new DynamicPixelTextureSet("dynamic/wind_wings", "dynamic/wind_wing_particles");

    private WindWingClientState() {
    }

    /**
     * Convenience form that forwards every value and fills in visible and active as true.
     */
    public static void update(
            UUID playerId,
            int[] pixels,
            int[] particlePixels,
            float centerOffset,
            float rotationDegrees,
            float verticalOffset,
            float depthOffset,
            float yawOffsetDegrees,
            float bendDegrees,
            float flightCenterOffset,
            float flightRotationDegrees,
            float flightVerticalOffset,
            float flightDepthOffset,
            float flightYawOffsetDegrees,
            float flightBendDegrees,
            float flapSpeed) {
        update(
                playerId,
                pixels,
                particlePixels,
                centerOffset,
                rotationDegrees,
                verticalOffset,
                depthOffset,
                yawOffsetDegrees,
                bendDegrees,
                flightCenterOffset,
                flightRotationDegrees,
                flightVerticalOffset,
                flightDepthOffset,
                flightYawOffsetDegrees,
                flightBendDegrees,
                flapSpeed,
                true,
                true);
    }

    public static void update(
            UUID playerId,
            int[] pixels,
            int[] particlePixels,
            float centerOffset,
            float rotationDegrees,
            float verticalOffset,
            float depthOffset,
            float yawOffsetDegrees,
            float bendDegrees,
            float flightCenterOffset,
            float flightRotationDegrees,
            float flightVerticalOffset,
            float flightDepthOffset,
            float flightYawOffsetDegrees,
            float flightBendDegrees,
            float flapSpeed,
            boolean visible,
            boolean active) {
        // A null player id is ignored, so nothing is stored or removed.
        if (playerId == null) {
            return;
        }
        // Null or empty main pixels count as clearing the wings, so the player's design, flag and
        // textures are removed instead of stored.
        if (pixels == null || pixels.length == 0) {
            remove(playerId);
            return;
        }
        // The record constructor clones both arrays, so later edits to the caller's arrays do not
        // reach the stored design.
        DESIGNS.put(playerId, new WingDesign(
                pixels,
                particlePixels,
                centerOffset,
                rotationDegrees,
                verticalOffset,
                depthOffset,
                yawOffsetDegrees,
                bendDegrees,
                flightCenterOffset,
                flightRotationDegrees,
                flightVerticalOffset,
                flightDepthOffset,
                flightYawOffsetDegrees,
                flightBendDegrees,
                flapSpeed,
                visible));
        ACTIVE.put(playerId, active);
        // Reading back the stored record hands the texture set the cloned arrays, with the fixed
        // sizes 16 and 8; a null particle array has already become 64 zeros at this point.
        WingDesign design = DESIGNS.get(playerId);
        TEXTURE_SET.update(playerId, design.pixels(), TEXTURE_SIZE, design.particlePixels(), PARTICLE_TEXTURE_SIZE);
    }

    /**
     * Replaces all state with the given maps: reset runs first, so players missing from wings lose
     * their design and textures. Each entry goes through the full update, so empty pixel arrays
     * are dropped there, and a player absent from activeStates is stored as inactive. Both maps
     * must be non-null.
     */
    public static void update(Map<UUID, WingDesign> wings, Map<UUID, Boolean> activeStates) {
        reset();
        for (Map.Entry<UUID, WingDesign> entry : wings.entrySet()) {
            update(
                    entry.getKey(),
                    entry.getValue().pixels(),
                    entry.getValue().particlePixels(),
                    entry.getValue().centerOffset(),
                    entry.getValue().rotationDegrees(),
                    entry.getValue().verticalOffset(),
                    entry.getValue().depthOffset(),
                    entry.getValue().yawOffsetDegrees(),
                    entry.getValue().bendDegrees(),
                    entry.getValue().flightCenterOffset(),
                    entry.getValue().flightRotationDegrees(),
                    entry.getValue().flightVerticalOffset(),
                    entry.getValue().flightDepthOffset(),
                    entry.getValue().flightYawOffsetDegrees(),
                    entry.getValue().flightBendDegrees(),
                    entry.getValue().flapSpeed(),
                    entry.getValue().visible(),
                    activeStates.getOrDefault(entry.getKey(), false));
        }
    }

    /**
     * Removes the player from both maps and from the texture set in one step.
     */
    public static void remove(UUID playerId) {
        DESIGNS.remove(playerId);
        ACTIVE.remove(playerId);
        TEXTURE_SET.remove(playerId);
    }

    /**
     * Always returns a new record, so callers can edit the returned arrays without changing stored
     * state. A player with no design gets 256 and 64 zero pixels, all offsets zero, flap speed 1.0
     * and visible true.
     */
    public static WingDesign design(UUID playerId) {
        WingDesign design = DESIGNS.get(playerId);
        return design == null
                ? new WingDesign(new int[TEXTURE_SIZE * TEXTURE_SIZE], new int[PARTICLE_TEXTURE_SIZE * PARTICLE_TEXTURE_SIZE], 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, true)
                : new WingDesign(
                        design.pixels(),
                        design.particlePixels(),
                        design.centerOffset(),
                        design.rotationDegrees(),
                        design.verticalOffset(),
                        design.depthOffset(),
                        design.yawOffsetDegrees(),
                        design.bendDegrees(),
                        design.flightCenterOffset(),
                        design.flightRotationDegrees(),
                        design.flightVerticalOffset(),
                        design.flightDepthOffset(),
                        design.flightYawOffsetDegrees(),
                        design.flightBendDegrees(),
                        design.flapSpeed(),
                        design.visible());
    }

    /**
     * Both texture lookups go straight to the texture set, which this class fills only for players
     * with a stored design.
     */
    public static ResourceLocation textureId(UUID playerId) {
        return TEXTURE_SET.mainTextureId(playerId);
    }

    public static ResourceLocation particleTextureId(UUID playerId) {
        return TEXTURE_SET.particleTextureId(playerId);
    }

    /**
     * Missing players, including removed ones, read as false.
     */
    public static boolean isActive(UUID playerId) {
        return ACTIVE.getOrDefault(playerId, false);
    }

    /**
     * A null design writes nothing and throws nothing; only the 16-pixel main image is exported,
     * not the particle pixels.
     */
    public static void exportDesignPng(WingDesign design, Path path) throws IOException {
        if (design == null) {
            return;
        }
        DynamicPixelTextureSet.exportPng(design.pixels(), TEXTURE_SIZE, path);
    }

    /**
     * Clears designs, activity flags and textures together so none outlives the others.
     */
    public static void reset() {
        DESIGNS.clear();
        ACTIVE.clear();
        TEXTURE_SET.reset();
    }

    /**
     * Sixteen components: two pixel arrays, six base pose values, six flight-prefixed pose values,
     * a flap speed and a visibility flag.
     */
    public record WingDesign(
            int[] pixels,
            int[] particlePixels,
            float centerOffset,
            float rotationDegrees,
            float verticalOffset,
            float depthOffset,
            float yawOffsetDegrees,
            float bendDegrees,
            float flightCenterOffset,
            float flightRotationDegrees,
            float flightVerticalOffset,
            float flightDepthOffset,
            float flightYawOffsetDegrees,
            float flightBendDegrees,
            float flapSpeed,
            boolean visible) {
        /**
         * Null arrays become zero-filled arrays of 256 or 64 entries and non-null arrays are
         * cloned, so each record owns its arrays; lengths are not checked.
         */
        public WingDesign {
            pixels = pixels == null ? new int[TEXTURE_SIZE * TEXTURE_SIZE] : pixels.clone();
            particlePixels = particlePixels == null ? new int[PARTICLE_TEXTURE_SIZE * PARTICLE_TEXTURE_SIZE] : particlePixels.clone();
        }

        /**
         * Fifteen-argument form for callers without a visibility flag; it sets visible to true.
         */
        public WingDesign(
                int[] pixels,
                int[] particlePixels,
                float centerOffset,
                float rotationDegrees,
                float verticalOffset,
                float depthOffset,
                float yawOffsetDegrees,
                float bendDegrees,
                float flightCenterOffset,
                float flightRotationDegrees,
                float flightVerticalOffset,
                float flightDepthOffset,
                float flightYawOffsetDegrees,
                float flightBendDegrees,
                float flapSpeed
        ) {
            this(pixels, particlePixels, centerOffset, rotationDegrees, verticalOffset, depthOffset, yawOffsetDegrees,
                    bendDegrees, flightCenterOffset, flightRotationDegrees, flightVerticalOffset, flightDepthOffset,
                    flightYawOffsetDegrees, flightBendDegrees, flapSpeed, true);
        }

        /**
         * Packs the six base values into the first PoseTransform and the six flight values into
         * the second, passing flapSpeed as the animation speed along with the fixed sizes 16 and
         * 8.
         */
        public AnimatedPixelDesign toAnimatedDesign() {
            return new AnimatedPixelDesign(
                    pixels,
                    TEXTURE_SIZE,
                    particlePixels,
                    PARTICLE_TEXTURE_SIZE,
                    new PoseTransform(centerOffset, rotationDegrees, verticalOffset, depthOffset, yawOffsetDegrees, bendDegrees),
                    new PoseTransform(flightCenterOffset, flightRotationDegrees, flightVerticalOffset, flightDepthOffset, flightYawOffsetDegrees, flightBendDegrees),
                    flapSpeed,
                    visible);
        }

        /**
         * Reverses the field order used by toAnimatedDesign: pose1 fills the base values, pose2
         * the flight values and animationSpeed the flap speed, while the constructor clones the
         * arrays.
         */
        public static WingDesign fromAnimatedDesign(AnimatedPixelDesign design) {
            PoseTransform pose1 = design.pose1();
            PoseTransform pose2 = design.pose2();
            return new WingDesign(
                    design.mainPixels(),
                    design.particlePixels(),
                    pose1.centerOffset(),
                    pose1.rotationDegrees(),
                    pose1.verticalOffset(),
                    pose1.depthOffset(),
                    pose1.yawOffsetDegrees(),
                    pose1.bendDegrees(),
                    pose2.centerOffset(),
                    pose2.rotationDegrees(),
                    pose2.verticalOffset(),
                    pose2.depthOffset(),
                    pose2.yawOffsetDegrees(),
                    pose2.bendDegrees(),
                    design.animationSpeed(),
                    design.visible());
        }
    }
}
