package com.cyrivan.client;

import com.cyrivan.client.ui.wind.WindWingClientState;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.UUID;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws a Wind player's painted wings on the back. Each wing is the player's 16 by 16 design on a
 * square, mirrored for the right side and folded once along its length by the bend angle. The
 * design holds two poses: the resting one and the flight one used while flying, gliding or in
 * fairy flight; the flap speed sets how fast the wings beat.
 */
final class WindWingLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /** Length of one wing along its span, in blocks. */
    private static final float WING_SIZE = 0.75F;
    /** One unit of a design offset (range ±1.25) moves the wing a quarter block. */
    private static final float OFFSET_SCALE = 0.25F;

    WindWingLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                       float limbSwing, float limbAmount, float partial, float age, float yaw, float pitch) {
        UUID id = player.getUUID();
        if (player.isInvisible() || !WindWingClientState.isActive(id)) {
            return;
        }
        WindWingClientState.WingDesign design = WindWingClientState.design(id);
        ResourceLocation texture = WindWingClientState.textureId(id);
        if (!design.visible() || texture == null) {
            return;
        }
        boolean flying = player.getAbilities().flying || player.isFallFlying()
                || CyriVanClient.isWindFairyFlightVisualActive(player);
        float center = (flying ? design.flightCenterOffset() : design.centerOffset()) * OFFSET_SCALE;
        float tilt = flying ? design.flightRotationDegrees() : design.rotationDegrees();
        float height = (flying ? design.flightVerticalOffset() : design.verticalOffset()) * OFFSET_SCALE;
        float depth = (flying ? design.flightDepthOffset() : design.depthOffset()) * OFFSET_SCALE;
        float fold = flying ? design.flightYawOffsetDegrees() : design.yawOffsetDegrees();
        float bend = flying ? design.flightBendDegrees() : design.bendDegrees();
        // In flight the wings beat through about 50 degrees; at rest they only breathe.
        float beat = (float) Math.sin(age * (flying ? 0.55F : 0.09F) * design.flapSpeed());
        float flap = beat * (flying ? 25.0F : 3.0F);

        VertexConsumer consumer = buffers.getBuffer(RenderType.entityTranslucent(texture));
        pose.pushPose();
        getParentModel().body.translateAndRotate(pose);
        // The hinge sits between the shoulder blades, just behind the back plate (2 px at +Z).
        pose.translate(0.0F, 0.22F + height, 0.14F + depth);
        for (int side = -1; side <= 1; side += 2) {
            pose.pushPose();
            pose.translate(side * center, 0.0F, 0.0F);
            // Fold swings the wing back about the vertical axis, flap beats it about the same
            // hinge, and tilt raises or lowers the tip.
            pose.mulPose(Axis.YP.rotationDegrees(side * (fold + flap)));
            pose.mulPose(Axis.ZP.rotationDegrees(side * tilt));
            wing(pose, consumer, light, side, bend);
            pose.popPose();
        }
        pose.popPose();
    }

    /**
     * Emits one wing from the hinge outwards along X (towards -X for the left side in model space,
     * +X for the right). The inner half lies flat; the outer half is turned by the bend angle.
     */
    private static void wing(PoseStack pose, VertexConsumer consumer, int light, int side, float bend) {
        float half = WING_SIZE / 2.0F;
        float top = -WING_SIZE * 0.6F;
        float bottom = WING_SIZE * 0.4F;
        // Right wings mirror the texture so the design reads the same from behind.
        float uInner = side > 0 ? 0.0F : 1.0F;
        float uMiddle = 0.5F;
        float uOuter = side > 0 ? 1.0F : 0.0F;
        panel(pose, consumer, light, 0.0F, side * half, top, bottom, uInner, uMiddle);
        pose.pushPose();
        pose.translate(side * half, 0.0F, 0.0F);
        pose.mulPose(Axis.YP.rotationDegrees(side * bend));
        panel(pose, consumer, light, 0.0F, side * half, top, bottom, uMiddle, uOuter);
        pose.popPose();
    }

    /** One flat rectangle in the XY plane, drawn from both sides. */
    private static void panel(PoseStack pose, VertexConsumer consumer, int light, float x0, float x1,
                              float top, float bottom, float u0, float u1) {
        PoseStack.Pose last = pose.last();
        vertex(last, consumer, light, x0, top, u0, 0.0F, 1.0F);
        vertex(last, consumer, light, x0, bottom, u0, 1.0F, 1.0F);
        vertex(last, consumer, light, x1, bottom, u1, 1.0F, 1.0F);
        vertex(last, consumer, light, x1, top, u1, 0.0F, 1.0F);
        vertex(last, consumer, light, x1, top, u1, 0.0F, -1.0F);
        vertex(last, consumer, light, x1, bottom, u1, 1.0F, -1.0F);
        vertex(last, consumer, light, x0, bottom, u0, 1.0F, -1.0F);
        vertex(last, consumer, light, x0, top, u0, 0.0F, -1.0F);
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer consumer, int light, float x, float y,
                               float u, float v, float normalZ) {
        consumer.addVertex(pose, x, y, 0.0F)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, 0.0F, 0.0F, normalZ);
    }
}
