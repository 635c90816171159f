/*
 * Draws a saddle model onto a player's water leviathan body when the player's chest slot holds a
 * saddle. A three-box model is built once, and each render call places it on the third segment
 * transform from WaterLeviathanCombatGeometry, offsets it by the saddle anchor and scales it
 * before drawing.
 */
package com.cyrivan.client.renderer.water;

import com.cyrivan.game.water.form.WaterLeviathanCombatGeometry;
import com.cyrivan.game.water.form.WaterLeviathanProceduralPose;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class WaterLeviathanSaddleRenderer {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.withDefaultNamespace("textures/entity/horse/horse_saddle.png");
    /**
     * Baked once when the class loads and shared by every render call.
     */
    private static final ModelPart SADDLE = createModel();

    private WaterLeviathanSaddleRenderer() {
    }

    private static ModelPart createModel() {
        MeshDefinition mesh = new MeshDefinition();
        // One flat 10×2×9 pad plus two 1×6×2 uprights at x −5 and x 4, which rise above the pad
        // because y is negative; all three boxes sample texture offset 26,0.
        mesh.getRoot().addOrReplaceChild("saddle", CubeListBuilder.create()
                .texOffs(26, 0).addBox(-5.0F, 0.0F, -4.5F, 10.0F, 2.0F, 9.0F)
                .texOffs(26, 0).addBox(-5.0F, -6.0F, -1.0F, 1.0F, 6.0F, 2.0F)
                .texOffs(26, 0).addBox(4.0F, -6.0F, -1.0F, 1.0F, 6.0F, 2.0F), PartPose.ZERO);
        return LayerDefinition.create(mesh, 64, 64).bakeRoot();
    }

    public static void render(PoseStack stack, MultiBufferSource buffers, int light, Player player,
            WaterLeviathanProceduralPose pose, float length, float time, float partial) {
        // Draws nothing unless the chest slot holds a saddle.
        if (!player.getItemBySlot(EquipmentSlot.CHEST).is(Items.SADDLE)) {
            return;
        }
        Matrix4f[] matrices = WaterLeviathanCombatGeometry.segmentTransforms(pose, length, time, partial);
        Vector3f anchor = WaterLeviathanCombatGeometry.saddleAnchor();
        stack.pushPose();
        try {
            // Index 2 assumes segmentTransforms returns at least three matrices.
            stack.mulPose(matrices[2]);
            // Applied after the segment matrix, so the anchor is an offset in that segment's local
            // space.
            stack.translate(anchor.x, anchor.y, anchor.z);
            // Scaling after the translate shrinks only the model, not the anchor offset.
            float scale = WaterLeviathanCombatGeometry.saddleScale();
            stack.scale(scale, scale, scale);
            SADDLE.render(stack, buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE)), light,
                    OverlayTexture.NO_OVERLAY);
        } finally {
            // Popping in finally keeps the caller's pose stack balanced even if drawing throws.
            stack.popPose();
        }
    }
}
