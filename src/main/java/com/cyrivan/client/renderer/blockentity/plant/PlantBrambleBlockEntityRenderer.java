/*
 * Draws a bramble block entity by tesselating the baked block model for the state the block entity
 * returns from getRenderState, not the block's own state. The leaves render layer is chosen from
 * the current graphics setting.
 */
package com.cyrivan.client.renderer.blockentity.plant;

import com.cyrivan.world.block.entity.plant.PlantBrambleBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.GraphicsStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public final class PlantBrambleBlockEntityRenderer implements BlockEntityRenderer<PlantBrambleBlockEntity> {
    /**
     * Taken from the renderer context; it supplies both the model lookup and the model renderer
     * used on every frame.
     */
    private final BlockRenderDispatcher blockRenderer;

    public PlantBrambleBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
        this.blockRenderer = context.getBlockRenderDispatcher();
    }

    @Override
    public void render(PlantBrambleBlockEntity blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight, int packedOverlay) {
        BlockState renderState = blockEntity.getRenderState();
        poseStack.pushPose();
        BakedModel model = this.blockRenderer.getBlockModel(renderState);
        // The seed comes from the render state and the block position, so the same block gets the
        // same model variant on every frame. The same seed feeds both the random source and
        // tesselateBlock.
        long seed = renderState.getSeed(blockEntity.getBlockPos());
        // Passing false for side checking draws every face regardless of neighbouring blocks.
        // Light is taken from the level at this position, so packedLight is not used.
        this.blockRenderer.getModelRenderer().tesselateBlock(
            blockEntity.getLevel(),
            model,
            renderState,
            blockEntity.getBlockPos(),
            poseStack,
            buffer.getBuffer(brambleLeavesRenderType()),
            false,
            RandomSource.create(seed),
            seed,
            packedOverlay
        );
        poseStack.popPose();
    }

    private static RenderType brambleLeavesRenderType() {
        // Fast graphics draws the leaves opaque; otherwise they use mipped cutout.
        return Minecraft.getInstance().options.graphicsMode().get() == GraphicsStatus.FAST
            ? RenderType.solid()
            : RenderType.cutoutMipped();
    }
}
