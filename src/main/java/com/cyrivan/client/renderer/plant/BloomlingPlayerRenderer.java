/*
 * Draws the bloomling model in place of a player from a pre-render living event. The baked body
 * and vine models are cached in static fields and rebuilt when the client's entity model set
 * changes. Each call first turns and flips the pose into model space and animates the body. It
 * then either stretches up to four vine strands to client-tracked foot points or draws the
 * unanchored vine pose. Held items come last, and on normal return every push is matched by a pop.
 */
package com.cyrivan.client.renderer.plant;

import com.cyrivan.client.CyriVanClient;
import com.cyrivan.client.model.plant.TerraBloomlingModel;
import com.cyrivan.client.model.plant.TerraBloomlingVineModel;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public final class BloomlingPlayerRenderer {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("cyrivan", "textures/entity/terra_bloomling.png");
    private static EntityModelSet cachedModelSet;
    private static TerraBloomlingModel body;
    private static TerraBloomlingVineModel vines;

    private BloomlingPlayerRenderer() {}

    public static void render(RenderLivingEvent.Pre<?, ?> event, Player player) {
        Minecraft minecraft = Minecraft.getInstance();
        // This is an identity check, so the first call (cached set still null) and any later
        // change of the returned set rebake both models together.
        if (cachedModelSet != minecraft.getEntityModels()) {
            cachedModelSet = minecraft.getEntityModels();
            body = new TerraBloomlingModel(cachedModelSet.bakeLayer(TerraBloomlingModel.LAYER_LOCATION));
            vines = new TerraBloomlingVineModel(cachedModelSet.bakeLayer(TerraBloomlingVineModel.LAYER_LOCATION));
        }
        float partialTick = event.getPartialTick();
        float ageInTicks = player.tickCount + partialTick;
        float limbSwing = player.walkAnimation.position(partialTick);
        float limbSwingAmount = player.walkAnimation.speed(partialTick);

        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        try {
            // rotLerp interpolates the body yaw across the wrap at 360 degrees, and subtracting it
            // from 180 turns the model to face where the player's body faces.
            pose.mulPose(Axis.YP.rotationDegrees(180.0F - Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot)));
            // Negating X and Y moves the pose into the flipped axes entity models are built in.
            // Because Y is already flipped, the translate raises the model origin 1.501 blocks
            // above the feet.
            pose.scale(-1.0F, -1.0F, 1.0F);
            pose.translate(0.0D, -1.501D, 0.0D);
            body.setupPlayerAnim(
                    ageInTicks,
                    limbSwing,
                    limbSwingAmount,
                    player.isCrouching(),
                    Mth.lerp(partialTick, player.xRotO, player.getXRot()),
                    player.getAttackAnim(partialTick));

            VertexConsumer buffer = event.getMultiBufferSource().getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
            // The hurt tint is on while hurt or dying, and the same overlay value is reused for
            // the vines and held items.
            int overlay = OverlayTexture.pack(0.0F, player.hurtTime > 0 || player.deathTime > 0);
            body.renderToBuffer(pose, buffer, event.getPackedLight(), overlay);
            pose.pushPose();
            body.translateToBase(pose);
            vines.setupPlayerAnim(limbSwing, limbSwingAmount, player.isCrouching());
            boolean anchored = false;
            // The pose maps base-local points into the camera-relative space being drawn in, so
            // its inverse carries camera-relative foot points back into base-local ones.
            Matrix4f baseToWorld = new Matrix4f(pose.last().pose()).invert();
            Vec3 camera = minecraft.gameRenderer.getMainCamera().getPosition();
            for (int index = 0; index < 4; index++) {
                // Foot points are world positions looked up per player UUID and slot. A null slot
                // draws no strand.
                Vec3 anchor = CyriVanClient.bloomlingFoot(player.getUUID(), index);
                if (anchor == null) {
                    continue;
                }

                anchored = true;
                Vec3 cameraRelative = anchor.subtract(camera);
                Vector4f baseLocal = new Vector4f((float) cameraRelative.x, (float) cameraRelative.y, (float) cameraRelative.z, 1.0F).mul(baseToWorld);
                // Bit 0 of the index picks the root's X, and an index below 2 picks its Z. Index
                // 3, for example, roots at (-0.125, 0.245, 0.069), the same four roots the mob
                // renderer lists.
                Vec3 root = new Vec3((index & 1) == 0 ? -0.056D : -0.125D, 0.245D, index < 2 ? 0.056D : 0.069D);
                vines.renderAnchoredStrand(player, pose, buffer, event.getPackedLight(), overlay, root,
                        new Vec3(baseLocal.x(), baseLocal.y(), baseLocal.z()), index, 1.0F, false);
            }
            // When no foot slot is tracked, the default vine geometry is drawn instead.
            if (!anchored) {
                vines.renderToBuffer(pose, buffer, event.getPackedLight(), overlay);
            }
            pose.popPose();

            for (InteractionHand hand : InteractionHand.values()) {
                ItemStack item = player.getItemInHand(hand);
                if (item.isEmpty()) {
                    continue;
                }

                boolean left = hand == InteractionHand.OFF_HAND;
                pose.pushPose();
                // Off-hand items sit 0.30 to one side and main-hand items 0.30 to the other, in
                // the flipped model space but without the base translation, which was popped
                // above.
                pose.translate(left ? -0.30D : 0.30D, 1.20D, -0.30D);
                pose.mulPose(Axis.XP.rotationDegrees(-90.0F));
                pose.scale(0.50F, 0.50F, 0.50F);
                minecraft.getItemRenderer().renderStatic(player, item,
                    left ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                        left, pose, event.getMultiBufferSource(), player.level(), event.getPackedLight(), overlay, player.getId());
                pose.popPose();
            }
        } finally {
            // Popping in finally returns the event's stack to its outer level even if drawing
            // throws.
            pose.popPose();
        }
    }
}
