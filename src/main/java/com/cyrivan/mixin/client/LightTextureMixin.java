package com.cyrivan.mixin.client;

import com.cyrivan.client.ui.CyriVanHudState;
import com.cyrivan.network.PlayerHudStatePacket;
import com.cyrivan.registry.GodBlocks;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Post-processes the 16x16 lightmap after vanilla fills it: an inverted map for Undeath followers,
 * or a sky-coloured tint under wind cloud cover.
 */
@Mixin(LightTexture.class)
public abstract class LightTextureMixin {
    private static final String UNDEATH_ALIGNMENT_TEAM = "cyrivan_death_players";
    private static final float UNDEATH_SHADOW_BRIGHTNESS = 1.0f;
    private static final float UNDEATH_LIGHT_DARKNESS = 0.0f;
    private static final Path STATUS_LOG = Path.of("logs", "death-vision-status.log");
    /**
     * One-shot flags shared by all instances, so each status line is written at most once per game
     * run.
     */
    private static boolean loggedMixinLoad;
    private static boolean loggedUndeathGate;
    private static boolean loggedActivation;

    @Shadow
    @Final
    private NativeImage lightPixels;
    @Shadow
    @Final
    private DynamicTexture lightTexture;

    @Inject(method = "<init>", at = @At("TAIL"))
    private void cyrivan$logMixinLoaded(GameRenderer renderer, Minecraft minecraft, CallbackInfo ci) {
        if (!loggedMixinLoad) {
            appendStatus("LightTexture mixin loaded.");
            loggedMixinLoad = true;
        }
    }

    @Inject(method = "updateLightTexture", at = @At("HEAD"))
    private void cyrivan$logUndeathVisionGate(float partialTicks, CallbackInfo ci) {
        if (!loggedUndeathGate && hasUndeathVision()) {
            appendStatus("Death vision gate is active for the local player.");
            loggedUndeathGate = true;
        }
    }

    /**
     * Invert the vanilla lightmap for Undeath followers so light reads as
     * darkness and darkness as light.
     */
    @Inject(method = "updateLightTexture", at = @At("TAIL"))
    private void cyrivan$invertUndeathVision(float partialTicks, CallbackInfo ci) {
        if (!hasUndeathVision() || this.lightPixels == null || this.lightTexture == null) {
            return;
        }

        int adjustedPixels = 0;
        // Both loops assume the lightmap is exactly 16x16 pixels.
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                int color = this.lightPixels.getPixelRGBA(x, y);
                // The pixel is packed with red in the low byte, green in bits 8-15 and blue in
                // bits 16-23. Alpha is ignored here and forced opaque by pack.
                float red = unpack(color & 0xFF);
                float green = unpack((color >> 8) & 0xFF);
                float blue = unpack((color >> 16) & 0xFF);

                red = invert(red);
                green = invert(green);
                blue = invert(blue);

                this.lightPixels.setPixelRGBA(x, y, pack(red, green, blue));
                adjustedPixels++;
            }
        }
        // The edited pixels only reach the GPU on upload, so skipping this leaves the change
        // invisible.
        this.lightTexture.upload();

        if (!loggedActivation) {
            appendStatus("Death vision now inverts the lightmap. adjustedPixels=" + adjustedPixels + " dark->1.0 light->0.0");
            loggedActivation = true;
        }
    }

    @Inject(method = "updateLightTexture", at = @At("TAIL"))
    private void cyrivan$coolWindCloudLighting(float partialTicks, CallbackInfo ci) {
        // Undeath vision excludes the tint, so at most one of the two post-passes alters the
        // lightmap in a frame.
        if (hasUndeathVision() || this.lightPixels == null || this.lightTexture == null || !hasWindCloudCover()) {
            return;
        }

        float[] skyTint = getCurrentSkyTint(partialTicks);
        if (skyTint == null) {
            return;
        }

        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                int color = this.lightPixels.getPixelRGBA(x, y);
                float red = unpack(color & 0xFF);
                float green = unpack((color >> 8) & 0xFF);
                float blue = unpack((color >> 16) & 0xFF);

                red *= skyTint[0];
                green *= skyTint[1];
                blue *= skyTint[2];

                this.lightPixels.setPixelRGBA(x, y, pack(red, green, blue));
            }
        }
        this.lightTexture.upload();
    }

    private static boolean hasUndeathVision() {
        PlayerHudStatePacket state = CyriVanHudState.current();
        // HUD alignment is checked first; membership in the death team is the fallback when the
        // packet does not match.
        if (state.aligned() && "death".equals(state.godId())) {
            return true;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.player.getTeam() == null) {
            return false;
        }
        return UNDEATH_ALIGNMENT_TEAM.equals(minecraft.player.getTeam().getName());
    }

    private static boolean hasWindCloudCover() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) {
            return false;
        }

        net.minecraft.core.BlockPos playerPos = minecraft.player.blockPosition();
        int maxY = minecraft.level.getMaxBuildHeight();
        // Walks every block from just above the player up to the build limit, every lightmap
        // update. Any wind cloud block in that column counts as cover.
        int y = playerPos.getY() + 1;
        while (y < maxY) {
            if (minecraft.level.getBlockState(new net.minecraft.core.BlockPos(playerPos.getX(), y, playerPos.getZ())).is(GodBlocks.WIND_CLOUD.get())) {
                return true;
            }
            y++;
        }
        return false;
    }

    private static float[] getCurrentSkyTint(float partialTicks) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || !(minecraft.level instanceof ClientLevel clientLevel)) {
            return null;
        }

        Vec3 skyColor = clientLevel.getSkyColor(minecraft.player.getPosition(partialTicks), partialTicks);
        // Normalises so the brightest channel becomes 1. The 0.0001 floor avoids division by zero
        // on a black sky, and each channel is clamped to 0.45-1. Example: sky (0.2, 0.4, 0.8)
        // gives max 0.8 and tint (0.45, 0.5, 1.0).
        double max = Math.max(0.0001, Math.max(skyColor.x, Math.max(skyColor.y, skyColor.z)));
        float red = (float) Math.max(0.45, Math.min(1.0, skyColor.x / max));
        float green = (float) Math.max(0.45, Math.min(1.0, skyColor.y / max));
        float blue = (float) Math.max(0.45, Math.min(1.0, skyColor.z / max));
        return new float[] { red, green, blue };
    }

    private static float invert(float channel) {
        // With darkness 0 and brightness 1 this reduces to 1 - channel, so 0.2 becomes 0.8.
        return lerp(UNDEATH_LIGHT_DARKNESS, UNDEATH_SHADOW_BRIGHTNESS, 1.0f - channel);
    }

    private static float lerp(float start, float end, float amount) {
        return start + (end - start) * amount;
    }

    private static float unpack(int channel) {
        return Math.max(0.0f, Math.min(1.0f, channel / 255.0f));
    }

    private static int pack(float red, float green, float blue) {
        int redInt = Math.round(Math.max(0.0f, Math.min(1.0f, red)) * 255.0f);
        int greenInt = Math.round(Math.max(0.0f, Math.min(1.0f, green)) * 255.0f);
        int blueInt = Math.round(Math.max(0.0f, Math.min(1.0f, blue)) * 255.0f);
        // Alpha is always 0xFF, and blue goes into bits 16-23 to match the layout unpack reads.
        return 0xFF000000 | (blueInt << 16) | (greenInt << 8) | redInt;
    }

    /**
     * Any I/O failure is swallowed so status logging can never interrupt rendering.
     */
    private static void appendStatus(String message) {
        try {
            Files.createDirectories(STATUS_LOG.getParent());
            Files.writeString(STATUS_LOG, message + System.lineSeparator(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception ignored) {
        }
    }
}
