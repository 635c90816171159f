// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.resources.model;

import java.util.List;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.common.util.TriState;

/** A baked model: its quads per side, with NeoForge's model-data extensions as defaults. */
public interface BakedModel {
    List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random);
    boolean useAmbientOcclusion();
    boolean isGui3d();
    boolean usesBlockLight();
    boolean isCustomRenderer();
    TextureAtlasSprite getParticleIcon();
    ItemTransforms getTransforms();
    ItemOverrides getOverrides();

    default List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType renderType) {
        return getQuads(state, side, random);
    }
    /**
     * This is always DEFAULT here, whereas NeoForge gives FALSE when useAmbientOcclusion() is
     * false.
     */
    default TriState useAmbientOcclusion(BlockState state, ModelData data, RenderType renderType) { return TriState.DEFAULT; }
    default TextureAtlasSprite getParticleIcon(ModelData data) { return getParticleIcon(); }
    default ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData modelData) { return modelData; }
    /**
     * This is always empty here, whereas NeoForge's default returns
     * ItemBlockRenderTypes.getRenderLayers(state).
     */
    default ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random, ModelData data) { return ChunkRenderTypeSet.none(); }
}
