/*
 * Reshapes the player model into an enderman-like rig and poses the arms of fungal-controlled
 * players. At the end of setupAnim, players that EndPlayerRenderGeometry says use the enderman rig
 * have their part transforms captured, and are then repositioned, given reshaped limb cubes and
 * optionally the vanilla enderman skin cubes. The next setupAnim call restores those transforms
 * and the original cubes before vanilla animation runs. While the rig is active, held items are
 * placed through EndPlayerRenderGeometry instead of the vanilla hand translation, and surrendered
 * or controlled fungal players seen from outside get both arms raised with a slow sway.
 */
package com.cyrivan.mixin.client;

import com.cyrivan.client.renderer.fungal.FungalInfectionGrowthClientState;
import com.cyrivan.client.renderer.player.EndPlayerRenderGeometry;
import com.cyrivan.client.renderer.player.EndSkinLimbCube;
import com.cyrivan.client.ui.end.EndFormClientState;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerModel.class)
abstract class PlayerModelMixin {
	@Shadow @Final public ModelPart leftSleeve;
	@Shadow @Final public ModelPart rightSleeve;
	@Shadow @Final public ModelPart leftPants;
	@Shadow @Final public ModelPart rightPants;

	/**
	 * Transforms captured just before the last enderman reshape, keyed by part identity; null
	 * means there is nothing to restore.
	 */
	@Unique private Map<ModelPart, EndPlayerRenderGeometry.PartTransform> cyrivan$endPartTransforms;
	/**
	 * Each part's cube list as first seen before any replacement; entries are never removed, and
	 * all of them are written back on every restore.
	 */
	@Unique private Map<ModelPart, List<ModelPart.Cube>> cyrivan$originalCubes = new IdentityHashMap<>();
	/**
	 * Reshaped limb cubes cached per part, built once from the originals and reused on later
	 * frames.
	 */
	@Unique private Map<ModelPart, List<ModelPart.Cube>> cyrivan$endCubes = new IdentityHashMap<>();
	/**
	 * True only between an enderman reshape and the next setupAnim; translateToHand reads it.
	 */
	@Unique private boolean cyrivan$endHands;
	/**
	 * Loaded lazily on the first native-skin frame, then reused; keyed by part name.
	 */
	@Unique private Map<String, List<ModelPart.Cube>> cyrivan$nativeEndermanCubes;

	@Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("HEAD"))
	private void cyrivan$restoreEndmanLimbScales(
			LivingEntity entity,
			float walkAnimationPos,
			float walkAnimationSpeed,
			float bob,
			float headYaw,
			float headPitch,
			CallbackInfo callback
	) {
		// Undoes the previous frame's reshape first, so vanilla animation starts from the normal
		// parts and cubes.
		cyrivan$restoreEndPartTransforms();
		cyrivan$endHands = false;
	}

	@Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("RETURN"))
	private void cyrivan$applyEndmanLimbScales(
			LivingEntity entity,
			float walkAnimationPos,
			float walkAnimationSpeed,
			float bob,
			float headYaw,
			float headPitch,
			CallbackInfo callback
	) {
		// Non-client players and players without the enderman rig keep the vanilla output; any
		// earlier reshape was already undone at the head.
		if (!(entity instanceof AbstractClientPlayer player) || !EndPlayerRenderGeometry.usesEndermanRig(player)) {
			return;
		}
		PlayerModel<?> model = (PlayerModel<?>) (Object) this;
		// Captured after vanilla posing but before any change, so a restore returns each part to
		// this frame's vanilla state.
		cyrivan$endPartTransforms = cyrivan$capture(model);
		cyrivan$endHands = true;
		// Slim skins get a different arm width, pivot and cube offset from
		// EndPlayerRenderGeometry.
		boolean slimArms = player.getSkin().model() == PlayerSkin.Model.SLIM;
		cyrivan$applyEndermanProportions(model, slimArms);
		// Skin cubes are swapped in after the proportions, so they override the reshaped limb
		// cubes set just before.
		if (EndFormClientState.shouldUseVanillaEndermanSkin(player.getUUID())) {
			cyrivan$applyNativeEndermanSkin(model);
		}
	}

	@Inject(method = "translateToHand", at = @At("HEAD"), cancellable = true)
	private void cyrivan$positionEndHand(
			HumanoidArm side,
			PoseStack poseStack,
			CallbackInfo callback
	) {
		// Outside the enderman rig, the vanilla hand translation runs unchanged.
		if (!cyrivan$endHands) {
			return;
		}
		PlayerModel<?> model = (PlayerModel<?>) (Object) this;
		// Cancelling stops vanilla's translation from being applied on top of the rig's own.
		EndPlayerRenderGeometry.translateToHand(side == HumanoidArm.LEFT ? model.leftArm : model.rightArm, side, poseStack);
		callback.cancel();
	}

	@Unique
	private void cyrivan$restoreEndPartTransforms() {
		// Null when the last frame was not reshaped; in that case the cubes are left alone as
		// well.
		if (cyrivan$endPartTransforms == null) {
			return;
		}
		cyrivan$endPartTransforms.forEach((part, transform) -> transform.restore(part));
		// Every part that was ever replaced gets its original cubes back, including overlay parts
		// emptied by the native skin.
		cyrivan$originalCubes.forEach((part, cubes) -> ((ModelPartCubesAccessor) (Object) part).cyrivan$setCubes(cubes));
		// Cleared so that a second call without a new reshape does nothing.
		cyrivan$endPartTransforms = null;
	}

	@Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
	private void cyrivan$colonyArms(
			LivingEntity entity,
			float walkAnimationPos,
			float walkAnimationSpeed,
			float bob,
			float headYaw,
			float headPitch,
			CallbackInfo callback
	) {
		// Skipped for the local player in first person and for players who are neither surrendered
		// nor controlled.
		if (!(entity instanceof AbstractClientPlayer player)
				|| cyrivan$isLocalFirstPerson(player)
				|| (!FungalInfectionGrowthClientState.surrendered(player)
						&& !FungalInfectionGrowthClientState.controlled(player))) {
			return;
		}
		PlayerModel<?> model = (PlayerModel<?>) (Object) this;
		// Item use and attack swings keep their vanilla arm animation.
		if (player.isUsingItem() || model.attackTime > 0.0F) {
			return;
		}
		// sin(bob*0.07)*0.035 keeps the sway within ±0.035 radians; at bob 0, both arms sit at
		// -1.48, about -π/2.
		float sway = Mth.sin(bob * 0.07F) * 0.035F;
		model.rightArm.xRot = -1.48F + sway;
		model.leftArm.xRot = -1.48F - sway;
		model.rightArm.yRot = -0.12F;
		model.leftArm.yRot = 0.12F;
		model.rightArm.zRot = 0.04F;
		model.leftArm.zRot = -0.04F;
		// The sleeves copy the arm pose so the overlay layer moves with the arms.
		rightSleeve.copyFrom(model.rightArm);
		leftSleeve.copyFrom(model.leftArm);
	}

	/**
	 * True only for the client's own player when viewed through a first-person camera.
	 */
	@Unique
	private static boolean cyrivan$isLocalFirstPerson(AbstractClientPlayer player) {
		Minecraft minecraft = Minecraft.getInstance();
		return player == minecraft.player && minecraft.options.getCameraType().isFirstPerson();
	}

	/**
	 * Snapshots all twelve parts the reshape touches, keyed by identity so that distinct parts
	 * never collide.
	 */
	@Unique
	private Map<ModelPart, EndPlayerRenderGeometry.PartTransform> cyrivan$capture(PlayerModel<?> model) {
		Map<ModelPart, EndPlayerRenderGeometry.PartTransform> transforms = new IdentityHashMap<>();
		cyrivan$capture(
				transforms,
				model.head,
				model.hat,
				model.body,
				model.jacket,
				model.rightArm,
				model.leftArm,
				model.rightLeg,
				model.leftLeg,
				rightSleeve,
				leftSleeve,
				rightPants,
				leftPants
		);
		return transforms;
	}

	@Unique
	private static void cyrivan$capture(
			Map<ModelPart, EndPlayerRenderGeometry.PartTransform> transforms,
			ModelPart... parts
	) {
		for (ModelPart part : parts) {
			transforms.put(part, EndPlayerRenderGeometry.PartTransform.capture(part));
		}
	}

	/**
	 * Raises the head and body by moving their pivots, repositions the arms and legs with reshaped
	 * cubes, then halves and clamps the limb swings.
	 */
	@Unique
	private void cyrivan$applyEndermanProportions(PlayerModel<?> model, boolean slimArms) {
		float armWidth = EndPlayerRenderGeometry.limbWidthScale(slimArms);
		float armPivot = EndPlayerRenderGeometry.armPivot(slimArms);
		// Scale factors of 1 leave each scale as it was; only the position changes.
		cyrivan$pose(model.head, 0.0F, -13.0F, 0.0F, 1.0F, 1.0F, 1.0F);
		cyrivan$pose(model.hat, 0.0F, -13.0F, 0.0F, 1.0F, 1.0F, 1.0F);
		cyrivan$pose(model.body, 0.0F, -14.0F, 0.0F, 1.0F, 1.0F, 1.0F);
		cyrivan$pose(model.jacket, 0.0F, -14.0F, 0.0F, 1.0F, 1.0F, 1.0F);
		cyrivan$limb(
				model.rightArm,
				-armPivot,
				-12.0F,
				armWidth,
				EndPlayerRenderGeometry.armCubeOffset(slimArms, false),
				3.0F
		);
		cyrivan$limb(
				model.leftArm,
				armPivot,
				-12.0F,
				armWidth,
				EndPlayerRenderGeometry.armCubeOffset(slimArms, true),
				3.0F
		);
		cyrivan$limb(
				rightSleeve,
				-armPivot,
				-12.0F,
				armWidth,
				EndPlayerRenderGeometry.armCubeOffset(slimArms, false),
				3.0F
		);
		cyrivan$limb(
				leftSleeve,
				armPivot,
				-12.0F,
				armWidth,
				EndPlayerRenderGeometry.armCubeOffset(slimArms, true),
				3.0F
		);
		cyrivan$limb(model.rightLeg, -2.0F, -5.0F, 0.5F, 0.0F, 0.0F);
		cyrivan$limb(model.leftLeg, 2.0F, -5.0F, 0.5F, 0.0F, 0.0F);
		cyrivan$limb(rightPants, -2.0F, -5.0F, 0.5F, 0.0F, 0.0F);
		cyrivan$limb(leftPants, 2.0F, -5.0F, 0.5F, 0.0F, 0.0F);
		// The body is held upright whatever lean vanilla applied.
		model.body.xRot = 0.0F;
		model.jacket.xRot = 0.0F;
		// Halved, then clamped to ±0.4: a swing of 1.2 becomes 0.6 and is clamped to 0.4, while
		// -0.3 becomes -0.15.
		model.rightArm.xRot = Mth.clamp(model.rightArm.xRot * 0.5F, -0.4F, 0.4F);
		model.leftArm.xRot = Mth.clamp(model.leftArm.xRot * 0.5F, -0.4F, 0.4F);
		model.rightLeg.xRot = Mth.clamp(model.rightLeg.xRot * 0.5F, -0.4F, 0.4F);
		model.leftLeg.xRot = Mth.clamp(model.leftLeg.xRot * 0.5F, -0.4F, 0.4F);
		// Crouch adjustments run after the clamping, so they apply on top of the reduced swing.
		if (model.crouching) {
			EndPlayerRenderGeometry.crouch(
					model.head,
					model.hat,
					model.body,
					model.jacket,
					model.rightArm,
					model.leftArm,
					model.rightLeg,
					model.leftLeg
			);
		}
		// The overlay parts copy their base limbs after all other changes, so they follow the
		// crouch and the clamps.
		rightSleeve.copyFrom(model.rightArm);
		leftSleeve.copyFrom(model.leftArm);
		rightPants.copyFrom(model.rightLeg);
		leftPants.copyFrom(model.leftLeg);
		rightSleeve.xRot = model.rightArm.xRot;
		leftSleeve.xRot = model.leftArm.xRot;
		rightPants.xRot = model.rightLeg.xRot;
		leftPants.xRot = model.leftLeg.xRot;
	}

	@Unique
	private void cyrivan$applyNativeEndermanSkin(PlayerModel<?> model) {
		// Built on first use only; later frames reuse the same map.
		if (cyrivan$nativeEndermanCubes == null) {
			cyrivan$nativeEndermanCubes = EndPlayerRenderGeometry.nativeEndermanSkinCubes();
		}
		cyrivan$replaceCubes(model.head, cyrivan$nativeEndermanCubes.get("head"));
		cyrivan$replaceCubes(model.hat, cyrivan$nativeEndermanCubes.get("hat"));
		cyrivan$replaceCubes(model.body, cyrivan$nativeEndermanCubes.get("body"));
		cyrivan$replaceCubes(model.rightArm, cyrivan$nativeEndermanCubes.get("right_arm"));
		cyrivan$replaceCubes(model.leftArm, cyrivan$nativeEndermanCubes.get("left_arm"));
		cyrivan$replaceCubes(model.rightLeg, cyrivan$nativeEndermanCubes.get("right_leg"));
		cyrivan$replaceCubes(model.leftLeg, cyrivan$nativeEndermanCubes.get("left_leg"));
		for (ModelPart overlay : List.of(model.jacket, rightSleeve, leftSleeve, rightPants, leftPants)) {
			// The native enderman skin has no overlay layers, so they are hidden.
			cyrivan$replaceCubes(overlay, List.of());
		}
	}

	@Unique
	private void cyrivan$replaceCubes(ModelPart part, List<ModelPart.Cube> cubes) {
		var access = (ModelPartCubesAccessor) (Object) part;
		// Records the cube list only the first time a part is touched, so a later replacement
		// never overwrites the true original.
		cyrivan$originalCubes.computeIfAbsent(part, ignored -> access.cyrivan$getCubes());
		access.cyrivan$setCubes(cubes);
	}

	/**
	 * Positions the part, then swaps in reshaped cubes built from its original cubes with the
	 * given width and offsets.
	 */
	@Unique
	private void cyrivan$limb(ModelPart part, float x, float y, float width, float offsetX, float offsetY) {
		cyrivan$pose(part, x, y, 0.0F, 1.0F, 1.0F, 1.0F);
		var access = (ModelPartCubesAccessor) (Object) part;
		// The originals come from the first recording, so reshaped cubes are never built from
		// cubes that were already reshaped.
		List<ModelPart.Cube> originals = cyrivan$originalCubes.computeIfAbsent(part, ignored -> access.cyrivan$getCubes());
		// Built once per part; later calls reuse the cached list with the width and offsets from
		// the first call.
		List<ModelPart.Cube> shaped = cyrivan$endCubes.computeIfAbsent(
				part,
				ignored -> originals.stream().<ModelPart.Cube>map(cube -> new EndSkinLimbCube(cube, width, offsetX, offsetY)).toList()
		);
		access.cyrivan$setCubes(shaped);
	}

	/**
	 * Sets the pivot outright but multiplies the scales, so factors of 1 keep any scale already
	 * applied.
	 */
	@Unique
	private static void cyrivan$pose(ModelPart part, float x, float y, float z, float xScale, float yScale, float zScale) {
		part.setPos(x, y, z);
		part.xScale *= xScale;
		part.yScale *= yScale;
		part.zScale *= zScale;
	}
}
