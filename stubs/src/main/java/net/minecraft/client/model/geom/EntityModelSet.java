// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.model.geom.builders.LayerDefinition;

/**
 * The layer definitions by location; {@link #bakeLayer} bakes a fresh part tree. The vanilla
 * layers the mod reads are built in; the launcher adds the mod's (RegisterLayerDefinitions).
 */
public class EntityModelSet {
    private final Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>(LayerDefinitions.createRoots());

    public ModelPart bakeLayer(ModelLayerLocation location) {
        LayerDefinition definition = roots.get(location);
        if (definition == null) throw new IllegalArgumentException("No model for layer " + location);
        return definition.bakeRoot();
    }

    public void register(ModelLayerLocation location, LayerDefinition definition) { roots.put(location, definition); }
    public boolean has(ModelLayerLocation location) { return roots.containsKey(location); }
}
