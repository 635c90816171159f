package com.cyrivan.client.renderer.player;

import com.cyrivan.client.ui.end.EndFormClientState;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;

/**
 * Glowing Enderman eyes on a player drawn with the End body. The eyes use the recolourable mask
 * from EndermanEyeTexture, tinted with the player's chosen eye colour, and glow at full brightness
 * like a real Enderman's.
 */
public final class EndermanEyeLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public EndermanEyeLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                       float limbSwing, float limbAmount, float partial, float age, float yaw, float pitch) {
        // Only the Enderman rig has Enderman eyes; the local first-person view has no rig either.
        if (player.isInvisible() || !EndPlayerRenderGeometry.usesEndermanRig(player)) {
            return;
        }
        int color = EndFormClientState.eyeColor(player.getUUID());
        getParentModel().renderToBuffer(pose, buffers.getBuffer(RenderType.eyes(EndermanEyeTexture.get())),
                LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0xFF000000 | color);
    }
}
