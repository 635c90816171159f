// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Renders items (nothing is drawn in the stand-in; models are empty). */
public class ItemRenderer {
    private final Minecraft minecraft;
    private final TextureManager textureManager;
    private final ItemColors itemColors;

    public ItemRenderer(Minecraft minecraft, TextureManager textureManager, ItemColors itemColors) {
        this.minecraft = minecraft;
        this.textureManager = textureManager;
        this.itemColors = itemColors;
    }

    /**
     * Returns a new model with no quads on every call, whose sprite is item/<item id> taken from a
     * fresh atlas; Minecraft instead looks up the item's baked model and applies its overrides.
     */
    public BakedModel getModel(ItemStack stack, Level level, LivingEntity entity, int seed) {
        return new SimpleBakedModel(new TextureAtlas(TextureAtlas.LOCATION_BLOCKS).getSprite(BuiltInRegistries.ITEM.getKey(stack.getItem()).withPrefix("item/")));
    }

    /**
     * Draws nothing in this stub, while Minecraft renders the model's quads for the display
     * context.
     */
    public void render(ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack poseStack, MultiBufferSource buffer, int packedLight,
            int packedOverlay, BakedModel model) {}

    public void renderStatic(ItemStack stack, ItemDisplayContext context, int packedLight, int packedOverlay, PoseStack poseStack,
            MultiBufferSource buffer, Level level, int seed) {
        renderStatic(null, stack, context, false, poseStack, buffer, level, packedLight, packedOverlay, seed);
    }

    public void renderStatic(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack poseStack,
            MultiBufferSource buffer, Level level, int packedLight, int packedOverlay, int seed) {
        if (stack.isEmpty()) return;
        render(stack, context, leftHand, poseStack, buffer, packedLight, packedOverlay, getModel(stack, level, entity, seed));
    }
}
