/*
 * Wraps every baked model of the masked bramble block so that it renders as whatever block state
 * is stored under the MASK key of its model data. Each rendering query reads that mask, resolves
 * its baked model through the supplied lookup, and forwards the call with the mask state in place
 * of the bramble's own. When there is no mask, or no usable model, the wrapped model answers
 * instead. getModelData keeps the mask in the data it builds, and the later quad, render-type and
 * occlusion queries depend on finding it there.
 */
package com.cyrivan.client.model.plant;

import com.cyrivan.registry.GodBlocks;
import com.cyrivan.world.block.entity.plant.PlantBrambleBlockEntity;

import java.util.List;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.common.util.TriState;

import org.jetbrains.annotations.Nullable;

/**
 * Masked bramble renders the model of the mask state carried in its model data, falling back to its own model.
 */
public final class PlantMaskedBrambleModel extends BakedModelWrapper<BakedModel> {
    /**
     * Maps a mask state to its baked model; register supplies the block renderer's lookup, which
     * runs at query time rather than during baking.
     */
    private final Function<BlockState, BakedModel> models;

    public PlantMaskedBrambleModel(BakedModel fallback, Function<BlockState, BakedModel> models) {
        super(fallback);
        this.models = models;
    }

    /**
     * For each possible state of the block, replaces the baked model stored at that state's
     * location; a state with no baked entry is skipped, so a null fallback is never wrapped.
     */
    public static void register(ModelEvent.ModifyBakingResult event) {
        for (BlockState state : GodBlocks.PLANT_MASKED_BRAMBLE.get().getStateDefinition().getPossibleStates()) {
            ModelResourceLocation key = BlockModelShaper.stateToModelLocation(state);
            BakedModel fallback = event.getModels().get(key);
            if (fallback != null) {
                event.getModels().put(key, new PlantMaskedBrambleModel(
                        fallback, mask -> Minecraft.getInstance().getBlockRenderer().getBlockModel(mask)));
            }
        }
    }

    /**
     * Returns the wrapped model when the data holds no mask or when the lookup returns null.
     */
    private BakedModel model(ModelData data) {
        BlockState mask = data.get(PlantBrambleBlockEntity.MASK);
        if (mask == null) return originalModel;
        BakedModel selected = models.apply(mask);
        // Avoid recursive delegation if the mask resolves back to this wrapper.
        return selected == null || selected instanceof PlantMaskedBrambleModel ? originalModel : selected;
    }

    /**
     * Swaps in the mask so the delegate sees the state it was baked for; without a mask the
     * caller's state, which may be null, passes through unchanged.
     */
    private static BlockState state(@Nullable BlockState fallback, ModelData data) {
        BlockState mask = data.get(PlantBrambleBlockEntity.MASK);
        return mask == null ? fallback : mask;
    }

    @Override
    public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side,
                                    RandomSource random, ModelData data,
                                    @Nullable RenderType type) {
        // Model and state both come from the same data, so a masked call gets the mask's model
        // together with the mask's state.
        return model(data).getQuads(state(state, data), side, random, data, type);
    }

    @Override
    public ModelData getModelData(BlockAndTintGetter level, BlockPos pos,
                                  BlockState state, ModelData data) {
        // Without a mask, defer to the wrapped model; otherwise compose the mask model's data
        // and keep the mask in it.
        BlockState mask = data.get(PlantBrambleBlockEntity.MASK);
        if (mask == null) return originalModel.getModelData(level, pos, state, data);
        // The delegate is given the mask state rather than the bramble state. MASK is written back
        // because the delegate's returned data may not contain it, and later queries need it to
        // choose the model.
        return model(data).getModelData(level, pos, mask, data).derive()
                .with(PlantBrambleBlockEntity.MASK, mask).build();
    }

    @Override
    public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random,
                                             ModelData data) {
        // Render layers are those of the mask's model, so a masked bramble is drawn in the layers
        // its mask would use.
        return model(data).getRenderTypes(state(state, data), random, data);
    }

    @Override
    public TriState useAmbientOcclusion(BlockState state, ModelData data,
                                        RenderType type) {
        return model(data).useAmbientOcclusion(state(state, data), data, type);
    }

    @Override
    public TextureAtlasSprite getParticleIcon(ModelData data) {
        // No state is involved here, so the icon comes from the mask's model, or from the wrapped
        // model when there is no mask.
        return model(data).getParticleIcon(data);
    }
}
