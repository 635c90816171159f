// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

/** Renders blocks through their models. */
public class BlockRenderDispatcher {
    private final BlockModelShaper blockModelShaper = new BlockModelShaper();
    private final ModelBlockRenderer modelRenderer;

    public BlockRenderDispatcher(BlockColors blockColors) { this.modelRenderer = new ModelBlockRenderer(blockColors); }

    public ModelBlockRenderer getModelRenderer() { return modelRenderer; }
    public BakedModel getBlockModel(BlockState state) { return blockModelShaper.getBlockModel(state); }

    public void renderSingleBlock(BlockState state, PoseStack poseStack, MultiBufferSource buffer, int packedLight, int packedOverlay) {
        renderSingleBlock(state, poseStack, buffer, packedLight, packedOverlay, ModelData.EMPTY, null);
    }
    public void renderSingleBlock(BlockState state, PoseStack poseStack, MultiBufferSource buffer, int packedLight, int packedOverlay, ModelData data,
            RenderType renderType) {
        // Unlike the host, ENTITYBLOCK_ANIMATED shapes draw nothing here.
        if (state.getRenderShape() != RenderShape.MODEL) return;
        // A null render type draws only the solid layer, unlike the host, which draws each of the
        // model's render types.
        RenderType type = renderType != null ? renderType : RenderType.solid();
        modelRenderer.renderModel(poseStack.last(), buffer.getBuffer(type), state, getBlockModel(state), 1.0F, 1.0F, 1.0F, packedLight, packedOverlay, data, type);
    }
}
