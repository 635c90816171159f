/*
 * Overrides Camera.setup, but only when Spirit Dream is active, the dream visit owns the focused
 * entity and a client player exists. Otherwise vanilla runs unchanged. The fields the method
 * writes are the ones vanilla setup would fill in. getFluidInCamera reads the entity stored here
 * to decide whether fluid fog is dropped.
 */
package com.cyrivan.mixin.client;

import com.cyrivan.client.spirit.SpiritDreamClient;
import com.cyrivan.client.spirit.SpiritDreamVisitClient;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.material.FogType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Pins the Spirit Dream camera to the focused entity's interpolated eye position, bypassing
 * vanilla's camera setup, and ignores physical fluid fog while the dream owns the camera.
 */
@Mixin(Camera.class)
abstract class SpiritDreamCameraMixin {
	/**
	 * Shadowed camera state that the replacement setup must fill in, since vanilla's setup is
	 * cancelled.
	 */
	@Shadow private boolean initialized;
	@Shadow private BlockGetter level;
	@Shadow private Entity entity;
	@Shadow private boolean detached;
	@Shadow private float partialTickTime;
	@Shadow private float eyeHeight;
	@Shadow private float eyeHeightOld;

	/**
	 * Shadowed setters that also update the camera's derived rotation and block position.
	 */
	@Shadow protected abstract void setRotation(float yRot, float xRot, float roll);
	@Shadow protected abstract void setPosition(double x, double y, double z);

	@Inject(method = "setup", at = @At("HEAD"), cancellable = true)
	private void cyrivan$stableDreamView(BlockGetter world, Entity focusedEntity, boolean thirdPerson,
			boolean backward, float tickDelta, CallbackInfo information) {
		LocalPlayer player = Minecraft.getInstance().player;
		// If any condition fails, vanilla setup runs normally.
		if (!SpiritDreamClient.active() || !SpiritDreamVisitClient.ownsCamera(focusedEntity) || player == null) return;

		// Initialise the camera fully in place of vanilla's setup, always first-person,
		// taking the rotation from the client player.
		initialized = true;
		level = world;
		entity = focusedEntity;
		detached = false;
		partialTickTime = tickDelta;
		// Both fields are set to the same value, so interpolating between them always gives 1.62,
		// whatever the entity's real eye height is.
		eyeHeight = eyeHeightOld = 1.62F;
		setRotation(player.getYRot(), player.getXRot(), 0.0F);
		// Linear interpolation from the previous tick to the current one, with the eye offset
		// added to Y. For example, tickDelta 0.25, xo 10 and x 14 give 11.
		setPosition(Mth.lerp(tickDelta, focusedEntity.xo, focusedEntity.getX()),
				Mth.lerp(tickDelta, focusedEntity.yo, focusedEntity.getY()) + 1.62D,
				Mth.lerp(tickDelta, focusedEntity.zo, focusedEntity.getZ()));
		// Must come last, so every field is written before vanilla's setup is skipped.
		information.cancel();
	}

	/**
	 * Uses the entity stored by setup, so it matches whatever entity the camera last followed.
	 */
	@Inject(method = "getFluidInCamera", at = @At("HEAD"), cancellable = true)
	private void cyrivan$ignorePhysicalFluid(CallbackInfoReturnable<FogType> information) {
		if (SpiritDreamClient.active() && SpiritDreamVisitClient.ownsCamera(entity)) information.setReturnValue(FogType.NONE);
	}
}
