/*
 * Entity render layer that draws no geometry of its own. Each frame it passes the host entity, its
 * parent model, the pose stack, the buffers, packed light and partial tick to
 * WaterLeviathanClingRenderer.renderHost, which does all the drawing.
 */
package com.cyrivan.client.renderer.water;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

public final class WaterLeviathanClingLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    public WaterLeviathanClingLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    @Override
    public void render(
        PoseStack pose,
        MultiBufferSource buffer,
        int light,
        T target,
        float limbSwing,
        float limbAmount,
        float partialTick,
        float age,
        float yaw,
        float pitch
    ) {
        // Only partialTick is passed on from the animation values; limb swing, age, yaw and pitch
        // do not reach renderHost.
        WaterLeviathanClingRenderer.renderHost(target, getParentModel(), pose, buffer, light, partialTick);
    }
}
