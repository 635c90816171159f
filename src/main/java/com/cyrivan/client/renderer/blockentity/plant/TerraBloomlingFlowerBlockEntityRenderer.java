/*
 * Draws the bloomling entity model on a flower block, facing away from the block's FACING
 * direction. Starting from the block centre, the pose is shifted 0.24 blocks toward the FACING
 * side, then turned so the model faces outward. It is then lifted, and finally scaled and flipped
 * into entity model space. The model is rendered in a cutout, no-cull layer.
 */
package com.cyrivan.client.renderer.blockentity.plant;

import com.cyrivan.client.model.plant.TerraBloomlingModel;
import com.cyrivan.world.block.entity.plant.TerraBloomlingFlowerBlockEntity;
import com.cyrivan.world.block.plant.TerraBloomlingFlowerBlock;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

public final class TerraBloomlingFlowerBlockEntityRenderer implements BlockEntityRenderer<TerraBloomlingFlowerBlockEntity> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("cyrivan", "textures/entity/terra_bloomling.png");
    private final TerraBloomlingModel model;

    public TerraBloomlingFlowerBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
        // The model parts are baked once, when the renderer is created, from the registered layer
        // location.
        this.model = new TerraBloomlingModel(context.bakeLayer(TerraBloomlingModel.LAYER_LOCATION));
    }

    @Override
    public void render(TerraBloomlingFlowerBlockEntity blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight, int packedOverlay) {
        Direction supportDirection = blockEntity.getBlockState().getValue(TerraBloomlingFlowerBlock.FACING);
        // The model is oriented toward the opposite of FACING.
        Direction outward = supportDirection.getOpposite();
        poseStack.pushPose();
        // Starting at the block centre makes the later offsets and rotations pivot about the
        // middle of the block.
        poseStack.translate(0.5D, 0.5D, 0.5D);
        // The offset is applied before the rotation, so it moves along world axes rather than the
        // model's turned axes.
        translateToAttachment(outward, poseStack);
        rotateToOutward(poseStack, outward);
        // Lift the model and flip it into entity model space.
        poseStack.translate(0.0D, 0.88D, 0.0D);
        // The negative Y and Z scales flip the model into entity space. The 0.88 lift comes before
        // the rotation-independent scale but after the rotation, so it runs along the rotated up
        // axis, in block units.
        poseStack.scale(0.72F, -0.72F, -0.72F);
        VertexConsumer consumer = buffer.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        // 0xFFFFFFFF is opaque white, which leaves the texture colours unchanged. The overlay is
        // fixed at NO_OVERLAY, so packedOverlay is not used.
        this.model.renderToBuffer(poseStack, consumer, packedLight, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        poseStack.popPose();
    }

    /**
     * Moves 0.24 blocks against the outward direction. For example, outward EAST moves x from 0.5
     * to 0.26 within the block, toward the west face.
     */
    private static void translateToAttachment(Direction outward, PoseStack poseStack) {
        switch (outward) {
            case UP -> poseStack.translate(0.0D, -0.24D, 0.0D);
            case DOWN -> poseStack.translate(0.0D, 0.24D, 0.0D);
            case NORTH -> poseStack.translate(0.0D, 0.0D, 0.24D);
            case SOUTH -> poseStack.translate(0.0D, 0.0D, -0.24D);
            case WEST -> poseStack.translate(0.24D, 0.0D, 0.0D);
            case EAST -> poseStack.translate(-0.24D, 0.0D, 0.0D);
            default -> {
            }
        }
    }

    /**
     * SOUTH needs no rotation, so the model's unrotated front is taken to face +Z. The other
     * horizontal directions turn about Y by 90°, -90° or 180°, and UP and DOWN tip the model by
     * ∓90° about X.
     */
    private static void rotateToOutward(PoseStack poseStack, Direction outward) {
        switch (outward) {
            case UP -> poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));
            case DOWN -> poseStack.mulPose(Axis.XP.rotationDegrees(90.0F));
            case NORTH -> poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
            case SOUTH -> {
            }
            case WEST -> poseStack.mulPose(Axis.YP.rotationDegrees(-90.0F));
            case EAST -> poseStack.mulPose(Axis.YP.rotationDegrees(90.0F));
            default -> {
            }
        }
    }
}
