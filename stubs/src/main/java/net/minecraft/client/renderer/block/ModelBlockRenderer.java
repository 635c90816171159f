// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

/** Puts a block model's quads into a vertex consumer. */
public class ModelBlockRenderer {
    private final BlockColors blockColors;

    public ModelBlockRenderer(BlockColors blockColors) { this.blockColors = blockColors; }

    public void tesselateBlock(BlockAndTintGetter level, BakedModel model, BlockState state, BlockPos pos, PoseStack poseStack, VertexConsumer consumer,
            boolean checkSides, RandomSource random, long seed, int packedOverlay) {
        tesselateBlock(level, model, state, pos, poseStack, consumer, checkSides, random, seed, packedOverlay, ModelData.EMPTY, null);
    }

    public void tesselateBlock(BlockAndTintGetter level, BakedModel model, BlockState state, BlockPos pos, PoseStack poseStack, VertexConsumer consumer,
            boolean checkSides, RandomSource random, long seed, int packedOverlay, ModelData data, RenderType renderType) {
        for (Direction side : Direction.values()) {
            random.setSeed(seed);
            for (BakedQuad quad : model.getQuads(state, side, random, data, renderType)) putQuad(poseStack, consumer, quad, packedOverlay);
        }
        random.setSeed(seed);
        for (BakedQuad quad : model.getQuads(state, null, random, data, renderType)) putQuad(poseStack, consumer, quad, packedOverlay);
    }

    public void renderModel(PoseStack.Pose pose, VertexConsumer consumer, BlockState state, BakedModel model, float red, float green, float blue,
            int packedLight, int packedOverlay, ModelData data, RenderType renderType) {
        RandomSource random = RandomSource.create();
        // Only the six sided quad lists are drawn, unlike the host, which also draws the quads
        // with no side.
        for (Direction side : Direction.values()) {
            random.setSeed(42L);
            for (BakedQuad quad : model.getQuads(state, side, random, data, renderType))
                consumer.putBulkData(pose, quad, red, green, blue, 1.0F, packedLight, packedOverlay);
        }
    }

    private static void putQuad(PoseStack poseStack, VertexConsumer consumer, BakedQuad quad, int packedOverlay) {
        // Full-bright light and white colour for every quad, unlike the host, which lights and
        // tints quads from the level.
        consumer.putBulkData(poseStack.last(), quad, 1.0F, 1.0F, 1.0F, 1.0F, 0xF000F0, packedOverlay);
    }
}
