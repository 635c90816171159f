/*
 * Lets the fungal growth renderer read a model part's cubes and, during its surface pass, replace
 * vertex output with per-cube callbacks. FungalInfectionGrowthLayer decides which buffer marks the
 * surface pass. For that buffer, compile hands each cube and the current pose to onCube instead of
 * emitting vertices.
 */
package com.cyrivan.mixin.client;

import com.cyrivan.client.renderer.fungal.FungalGrowthSurfaceAccess;
import com.cyrivan.client.renderer.fungal.FungalInfectionGrowthLayer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ModelPart.class)
public abstract class FungalGrowthModelPartMixin implements FungalGrowthSurfaceAccess {
	
	@Shadow @Final private List<ModelPart.Cube> cubes;
	
	
	/**
	 * Returns the part's own final cube list rather than a new one, so the growth code sees
	 * exactly what the part renders.
	 */
	@Override
	public List<ModelPart.Cube> cyrivan$growthCubes() { return cubes; }
	
	
	@Inject(method = "compile", at = @At("HEAD"), cancellable = true)
	private void cyrivan$surfaceGrowth(
			PoseStack.Pose pose,
			VertexConsumer buffer,
			int packedLight,
			int packedOverlay,
			int color,
			CallbackInfo ci) {
		// Any buffer that is not the surface pass compiles normally.
		if (!FungalInfectionGrowthLayer.isSurfacePass(buffer)) return;
		for (ModelPart.Cube cube : cubes) FungalInfectionGrowthLayer.onCube(pose, cube);
		// Cancelling keeps vanilla from also writing these cubes into the surface-pass buffer.
		ci.cancel();
	}
	
}
