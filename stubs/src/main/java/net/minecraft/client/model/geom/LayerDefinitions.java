// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.model.DolphinModel;
import net.minecraft.client.model.EndermanModel;
import net.minecraft.client.model.EndermiteModel;
import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.ShulkerModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;

/** The vanilla layer definitions the stand-in provides. */
public class LayerDefinitions {
    public static final CubeDeformation OUTER_ARMOR_DEFORMATION = new CubeDeformation(1.0F);
    public static final CubeDeformation INNER_ARMOR_DEFORMATION = new CubeDeformation(0.5F);

    /**
     * Minecraft builds an immutable map of every vanilla layer and throws if a declared layer has
     * no definition. This stub returns a mutable map of eight entries and makes no such check.
     */
    public static Map<ModelLayerLocation, LayerDefinition> createRoots() {
        Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>();
        roots.put(ModelLayers.PLAYER, LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, false), 64, 64));
        roots.put(ModelLayers.PLAYER_SLIM, LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, true), 64, 64));
        roots.put(ModelLayers.PLAYER_INNER_ARMOR, LayerDefinition.create(HumanoidArmorModel.createBodyLayer(INNER_ARMOR_DEFORMATION), 64, 32));
        roots.put(ModelLayers.PLAYER_OUTER_ARMOR, LayerDefinition.create(HumanoidArmorModel.createBodyLayer(OUTER_ARMOR_DEFORMATION), 64, 32));
        roots.put(ModelLayers.DOLPHIN, DolphinModel.createBodyLayer());
        roots.put(ModelLayers.SHULKER, ShulkerModel.createBodyLayer());
        roots.put(ModelLayers.ENDERMITE, EndermiteModel.createBodyLayer());
        roots.put(ModelLayers.ENDERMAN, EndermanModel.createBodyLayer());
        return roots;
    }
}
