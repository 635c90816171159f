package com.cyrivan.client;

import com.cyrivan.client.ui.plant.PlantHeartCoreClientState;
import com.cyrivan.client.ui.plant.RootedPlantClientState;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Shows a Plant follower's chosen heart core as a small plant set in the chest, growing with its
 * synced growth percentage. While rooted, the whole player is drawn as the plant instead, so the
 * layer stays out of the way.
 */
final class PlantHeartCoreLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /** Size of the core at 0% growth and at 100%, in blocks. */
    private static final float SEEDLING_SCALE = 0.16F;
    private static final float GROWN_SCALE = 0.30F;

    PlantHeartCoreLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                       float limbSwing, float limbAmount, float partial, float age, float yaw, float pitch) {
        if (player.isInvisible() || RootedPlantClientState.isRooted(player.getUUID())) {
            return;
        }
        BlockState state = PlantHeartCoreClientState.heartCoreBlockState(player.getUUID());
        ResourceLocation itemId = PlantHeartCoreClientState.heartCoreItemId(player.getUUID());
        if (state == null && itemId == null) {
            return;
        }
        // Missing data (-1) shows the seedling size.
        float growth = Math.clamp(PlantHeartCoreClientState.growthPercent(player.getUUID()), 0, 100) / 100.0F;
        float scale = SEEDLING_SCALE + (GROWN_SCALE - SEEDLING_SCALE) * growth;

        pose.pushPose();
        getParentModel().body.translateAndRotate(pose);
        // Model space points down and to the front at -Z: this is the middle of the chest, just
        // in front of the body plate.
        pose.translate(0.0F, 0.28F, -0.16F);
        // Flip back to world up so the plant stands upright on the chest.
        pose.mulPose(Axis.XP.rotationDegrees(180.0F));
        pose.scale(scale, scale, scale);
        Minecraft minecraft = Minecraft.getInstance();
        if (state != null) {
            pose.translate(-0.5F, -0.5F, -0.5F);
            minecraft.getBlockRenderer().renderSingleBlock(state, pose, buffers, light, OverlayTexture.NO_OVERLAY);
        } else {
            // The item id is the fallback when the block state did not resolve.
            ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(itemId));
            if (!stack.isEmpty()) {
                minecraft.getItemRenderer().renderStatic(player, stack, ItemDisplayContext.FIXED, false, pose, buffers,
                        player.level(), light, OverlayTexture.NO_OVERLAY, player.getId());
            }
        }
        pose.popPose();
    }
}
