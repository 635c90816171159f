/*
 * Writes a camera's position and both eye heights directly, with no vanilla setup pass.
 */
package com.cyrivan.mixin.client;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Writes the camera position and eye heights directly. */
@Mixin(Camera.class)
public interface SpiritCameraPoseAccess {

	/**
	 * Calls the camera's own position setter.
	 */
	@Invoker("setPosition")
	void cyrivan$place(double x, double y, double z);

	/**
	 * These are setters, because each takes a value and returns nothing.
	 */
	@Accessor("eyeHeight")
	void cyrivan$eyeHeight(float eyeHeight);

	@Accessor("eyeHeightOld")
	void cyrivan$oldEyeHeight(float eyeHeightOld);
}
