/*
 * Adds a smoothed dark-adaptation level to the client's light texture. Each light-texture tick
 * samples the raw brightness at the camera's eye, turns it into a target through
 * DarkAdaptationPolicy and advances the stored level toward that target. The light update then
 * interpolates between the last two samples and uses the result as a floor on vanilla's darkness
 * value. The level resets to zero whenever the client level or player instance changes.
 */
package com.cyrivan.mixin.client;

import com.cyrivan.client.ui.CyriVanHudState;
import com.cyrivan.game.player.DarkAdaptationPolicy;

import java.lang.ref.WeakReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LightTexture.class)
public abstract class DarkAdaptationLightTextureMixin {
    @Shadow @Final private Minecraft minecraft;

    /**
     * Held weakly so that remembering the last level and player does not keep a discarded world or
     * player alive; only identity is compared.
     */
    @Unique private WeakReference<ClientLevel> cyrivan$lastLevel;
    @Unique private WeakReference<LocalPlayer> cyrivan$lastPlayer;
    /**
     * The value from the previous tick, kept so that the render-time blend can interpolate across
     * exactly one tick.
     */
    @Unique private float cyrivan$previousAdaptation;
    @Unique private float cyrivan$adaptation;

    @Inject(method = "tick", at = @At("TAIL"))
    private void cyrivan$sampleDarkAdaptation(CallbackInfo callback) {
        ClientLevel level = this.minecraft.level;
        LocalPlayer player = this.minecraft.player;
        // A reference whose object was collected reads as null, so that case also counts as a
        // change unless the current value is null too.
        if (this.cyrivan$lastLevel == null
                || this.cyrivan$lastPlayer == null
                || level != this.cyrivan$lastLevel.get()
                || player != this.cyrivan$lastPlayer.get()) {
            // A new level or player starts without any adaptation.
            this.cyrivan$lastLevel = new WeakReference<>(level);
            this.cyrivan$lastPlayer = new WeakReference<>(player);
            this.cyrivan$adaptation = 0.0F;
            this.cyrivan$previousAdaptation = 0.0F;
        }

        // Copied before advancing so that previous and current always span one tick; after a reset
        // both start at zero.
        this.cyrivan$previousAdaptation = this.cyrivan$adaptation;
        float target = 0.0F;
        // With no level, a dead player or the HUD option off, the target is zero, so advance moves
        // the level toward zero instead of setting it there directly.
        if (level != null && player != null && player.isAlive()
                && CyriVanHudState.darkAdaptationEnabled()) {
            // The camera entity is used when present, so viewing through another entity samples
            // light where the view actually is.
            Entity camera = this.minecraft.getCameraEntity();
            BlockPos eye = BlockPos.containing(
                    (camera == null ? player : camera).getEyePosition());
            // Unloaded chunks leave the target at zero instead of reading light from data that is
            // not there.
            if (level.hasChunkAt(eye)) {
                target = DarkAdaptationPolicy.target(
                        level.getMaxLocalRawBrightness(eye));
            }
        }
        this.cyrivan$adaptation = DarkAdaptationPolicy.advance(
                this.cyrivan$adaptation, target);
    }

    /**
     * Replaces the float local at index 9 just before the first Vector3f is constructed; the
     * parameter name treats that local as vanilla's darkness value.
     */
    @ModifyVariable(method = "updateLightTexture", at = @At(value = "NEW",
                    target = "org/joml/Vector3f", ordinal = 0),
            index = 9)
    private float cyrivan$blendDarkAdaptation(
            float vanillaDarkness, float partialTick) {
        // Example: a partialTick of 0.5 between 0.2 and 0.4 gives 0.3. With a vanilla value of 0.1
        // the result is 0.3, while a vanilla 0.5 is kept, so adaptation can only raise the value,
        // never lower it.
        float adaptation = Mth.lerp(partialTick,
                this.cyrivan$previousAdaptation, this.cyrivan$adaptation);
        return Math.max(vanillaDarkness, adaptation);
    }
}
