/*
 * Drives underwater murk in the abyss dimension: fog distances, fog colour and drifting sediment
 * particles. All three entry points get their settings from activeProfile, and each does nothing
 * when it returns null. A profile exists only when the level, the player and the camera are
 * present, the level is the abyss dimension and the camera's block holds water.
 * WaterAbyssVisualPolicy builds the profile from camera height, sea level, minimum build height
 * and whether the HUD shows water alignment.
 */
package com.cyrivan.client.renderer.water;

import com.cyrivan.client.ui.CyriVanHudState;
import com.cyrivan.game.water.WaterAbyssVisualPolicy;
import com.mojang.blaze3d.shaders.FogShape;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ViewportEvent;

public final class WaterAbyssClientVisuals {
    private WaterAbyssClientVisuals() {
    }

    /**
     * Returns true only when it has replaced the fog; cancelling the event is what makes NeoForge
     * apply the new near and far distances.
     */
    public static boolean applyFog(ViewportEvent.RenderFog event) {
        Minecraft minecraft = Minecraft.getInstance();
        WaterAbyssVisualPolicy.MurkProfile profile = activeProfile(minecraft);
        if (profile == null) {
            return false;
        }
        event.setNearPlaneDistance(profile.nearDistance());
        event.setFarPlaneDistance(profile.farDistance());
        event.setFogShape(FogShape.SPHERE);
        event.setCanceled(true);
        return true;
    }

    public static boolean applyFogColor(ViewportEvent.ComputeFogColor event) {
        WaterAbyssVisualPolicy.MurkProfile profile = activeProfile(Minecraft.getInstance());
        if (profile == null) {
            return false;
        }
        event.setRed(profile.red());
        event.setGreen(profile.green());
        event.setBlue(profile.blue());
        return true;
    }

    public static void tick(Minecraft minecraft) {
        WaterAbyssVisualPolicy.MurkProfile profile = activeProfile(minecraft);
        ClientLevel level = minecraft.level;
        // The profile check comes first, so minecraft.player is known to be non-null before
        // tickCount is read; particles spawn only on every fourth player tick.
        if (profile == null || level == null || minecraft.isPaused() || minecraft.player.tickCount % 4 != 0) {
            return;
        }
        Camera camera = minecraft.gameRenderer.getMainCamera();
        Vec3 center = camera.getPosition();
        RandomSource random = level.random;
        for (int i = 0; i < profile.sedimentParticles(); i++) {
            // Places each particle on a horizontal ring 2.5 to 11 blocks from the camera and
            // within 2.5 blocks above or below it; for example, a draw of 0.5 gives 2.5 + 4.25 =
            // 6.75 blocks.
            double distance = 2.5D + random.nextDouble() * 8.5D;
            double angle = random.nextDouble() * Math.PI * 2.0D;
            double x = center.x + Math.cos(angle) * distance;
            double y = center.y + (random.nextDouble() - 0.5D) * 5.0D;
            double z = center.z + Math.sin(angle) * distance;
            // Horizontal drift stays within ±0.002 per axis, and the vertical speed always sinks,
            // between -0.002 and -0.006.
            level.addParticle(ParticleTypes.UNDERWATER, x, y, z, (random.nextDouble() - 0.5D) * 0.004D,
                    -0.002D - random.nextDouble() * 0.004D, (random.nextDouble() - 0.5D) * 0.004D);
        }
        // One time in eight, adds an ash flake within 6 blocks horizontally and up to 5 blocks
        // above the camera, falling straight down.
        if (random.nextInt(8) == 0) {
            level.addParticle(
                ParticleTypes.WHITE_ASH,
                center.x + (random.nextDouble() - 0.5D) * 12.0D,
                center.y + random.nextDouble() * 5.0D,
                center.z + (random.nextDouble() - 0.5D) * 12.0D,
                0.0D,
                -0.006D,
                0.0D
            );
        }
    }

    private static WaterAbyssVisualPolicy.MurkProfile activeProfile(Minecraft minecraft) {
        if (minecraft == null || minecraft.level == null || minecraft.player == null) {
            return null;
        }
        ClientLevel level = minecraft.level;
        if (!WaterAbyssVisualPolicy.DIMENSION_ID.equals(level.dimension().location())) {
            return null;
        }
        Camera camera = minecraft.gameRenderer.getMainCamera();
        // Tests the camera's block rather than the player's, so the murk follows the view
        // position.
        BlockPos cameraPos = BlockPos.containing(camera.getPosition());
        if (!level.getFluidState(cameraPos).is(FluidTags.WATER)) {
            return null;
        }
        // Counts as water-aligned only when the HUD state is aligned and its god id is exactly
        // "water".
        boolean waterAligned = CyriVanHudState.current().aligned()
            && "water".equals(CyriVanHudState.current().godId());
        return WaterAbyssVisualPolicy.profile(
            camera.getPosition().y,
            level.getSeaLevel(),
            level.getMinBuildHeight(),
            waterAligned
        );
    }
}
