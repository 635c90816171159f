/*
 * Draws the wind guardian using a model baked from its layer location, one fixed texture and a
 * shadow radius of 0.55.
 */
package com.cyrivan.client.renderer.wind;

import com.cyrivan.client.model.wind.WindGuardianModel;
import com.cyrivan.world.entity.wind.WindGuardianEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public final class WindGuardianRenderer
        extends MobRenderer<WindGuardianEntity, WindGuardianModel> {

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "cyrivan",
            "textures/entity/wind_guardian.png"
    );

    public WindGuardianRenderer(EntityRendererProvider.Context context) {
        super(
                context,
                new WindGuardianModel(context.bakeLayer(WindGuardianModel.LAYER_LOCATION)),
                0.55F
        );
    }

    /**
     * Applies a uniform 1.15 scale on every frame before the model is drawn, so the guardian
     * renders 15% larger than its model.
     */
    @Override
    protected void scale(
            WindGuardianEntity entity,
            PoseStack poseStack,
            float partialTick
    ) {
        float scale = 1.15F;
        poseStack.scale(scale, scale, scale);
    }

    @Override
    public ResourceLocation getTextureLocation(WindGuardianEntity entity) {
        return TEXTURE;
    }
}
