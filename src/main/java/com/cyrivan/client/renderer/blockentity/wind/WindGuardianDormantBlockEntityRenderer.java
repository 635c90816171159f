/*
 * Draws a dormant wind guardian model on its block every frame, animated by level time and turned
 * to the yaw stored on the block entity. The model's dormant pose is set first. The pose stack is
 * then moved, rotated, flipped and scaled before the model writes its vertices with one fixed
 * texture.
 */
package com.cyrivan.client.renderer.blockentity.wind;

import com.cyrivan.client.model.wind.WindGuardianModel;
import com.cyrivan.world.block.entity.wind.WindGuardianDormantBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

public final class WindGuardianDormantBlockEntityRenderer implements BlockEntityRenderer<WindGuardianDormantBlockEntity> {
	private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("cyrivan", "textures/entity/wind_guardian.png");
	private final WindGuardianModel model;

	public WindGuardianDormantBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
		this.model = new WindGuardianModel(context.bakeLayer(WindGuardianModel.LAYER_LOCATION));
	}

	@Override
	public void render(WindGuardianDormantBlockEntity blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight, int packedOverlay) {
		// Game time plus the partial tick keeps the animation smooth between ticks; with no level,
		// only the partial tick is used.
		float age = blockEntity.getLevel() == null ? partialTick : blockEntity.getLevel().getGameTime() + partialTick;
		this.model.setupDormant(age);
		poseStack.pushPose();
		float scale = 1.15F;
		// Block-entity space starts at the block corner, so 0.5 centres the model; the 1.5 lift
		// pairs with the negative X and Y scale below, which flips the Y-down model space used by
		// entity models.
		poseStack.translate(.5D, 1.5D, .5D);
		poseStack.mulPose(Axis.YP.rotationDegrees(180F - blockEntity.yaw()));
		poseStack.scale(-scale, -scale, scale);
		VertexConsumer consumer = buffer.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
		// An all-ones colour leaves the texture untinted and fully opaque.
		this.model.renderToBuffer(poseStack, consumer, packedLight, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
		poseStack.popPose();
	}

	@Override
	public AABB getRenderBoundingBox(WindGuardianDormantBlockEntity blockEntity) {
		// The model is larger than one block, so the box grows by 3 blocks on every side to keep
		// it from being culled while still partly on screen.
		return new AABB(blockEntity.getBlockPos()).inflate(3D);
	}
}
