// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.renderer.block;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Block states to models. Models are empty (no quads) unless replaced (ModelEvent.ModifyBakingResult). */
public class BlockModelShaper {
    private final Map<ModelResourceLocation, BakedModel> models = new HashMap<>();

    public static ModelResourceLocation stateToModelLocation(BlockState state) {
        return stateToModelLocation(BuiltInRegistries.BLOCK.getKey(state.getBlock()), state);
    }

    public static ModelResourceLocation stateToModelLocation(ResourceLocation id, BlockState state) {
        return new ModelResourceLocation(id, statePropertiesToString(state.getValues()));
    }

    public static String statePropertiesToString(Map<Property<?>, Comparable<?>> values) {
        return values.entrySet().stream().sorted(Map.Entry.comparingByKey(java.util.Comparator.comparing(Property::getName)))
                .map(e -> e.getKey().getName() + "=" + nameOf(e.getKey(), e.getValue())).collect(Collectors.joining(","));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String nameOf(Property<T> property, Comparable<?> value) { return property.getName((T) value); }

    /** The models by location (ModelEvent.ModifyBakingResult edits this map). */
    public Map<ModelResourceLocation, BakedModel> getModels() { return models; }

    public BakedModel getBlockModel(BlockState state) {
        // A state with no model gets an empty model built and stored, unlike the host, which
        // returns its missing model.
        return models.computeIfAbsent(stateToModelLocation(state), location -> new SimpleBakedModel(getParticleIcon(state)));
    }

    public TextureAtlasSprite getParticleIcon(BlockState state) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // Looks up block/<id> in a new atlas on each call, unlike the host, which asks the state's
        // model for its particle sprite.
        return new TextureAtlas(TextureAtlas.LOCATION_BLOCKS).getSprite(id.withPrefix("block/"));
    }
}
