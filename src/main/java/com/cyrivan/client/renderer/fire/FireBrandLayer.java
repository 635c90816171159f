/*
 * Entity render layer that draws a glowing fire brand decal over living entities that
 * FireDetonationVisuals reports as branded or being drawn in. It re-renders the parent model at
 * full brightness with a decal texture chosen by stack count. The decal is tinted cyan for soul
 * fire and orange otherwise, and its brightness pulses with the entity's age.
 */
package com.cyrivan.client.renderer.fire;

import com.cyrivan.network.fire.FireDetonationPacket;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;

public final class FireBrandLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {

    public FireBrandLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, T entity, float limbSwing,
                       float limbAmount, float partial, float age, float yaw, float pitch) {
        FireDetonationPacket visual = FireDetonationVisuals.brand(entity);
        // Entities with no current visual get no overlay, and neither do invisible ones.
        if (visual == null || entity.isInvisible()) {
            return;
        }
        // breathe swings between 0.6 and 1.0, and more stacks pulse faster: 1 stack uses age
        // frequency 0.16, and 3 stacks use 0.24.
        float breathe = 0.8F + 0.2F * (float) Math.sin(age * (0.12 + visual.stacks() * 0.04));
        int base = visual.soul() ? 0x60E8FF : 0xFFA025;
        // Each channel is scaled on its own; for example, 0xFFA025 at breathe 0.6 becomes red 153,
        // green 96 and blue 22.
        int color = Math.round((base >> 16 & 0xFF) * breathe) << 16
                | Math.round((base >> 8 & 0xFF) * breathe) << 8
                | Math.round((base & 0xFF) * breathe);
        // The tint alpha is forced to 0xFF, so only the texture's own alpha shapes the decal.
        getParentModel().renderToBuffer(pose,
                buffers.getBuffer(RenderType.entityDecal(FireBrandTextures.get(visual.stacks()))),
                LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0xFF000000 | color);
    }
}
