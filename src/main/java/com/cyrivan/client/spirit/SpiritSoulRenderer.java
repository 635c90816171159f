/*
 * Draws each player's spirit soul as a translucent figure made of stretched copies of one round
 * mesh, batched into a single triangle draw per frame. render gets the soul views for the partial
 * tick, then skips or fades each soul. For each soul it builds a camera-relative pose with body
 * yaw and crouch, and calls body twice: once for a denser core and once for a slightly larger
 * pulsing halo. body places the torso, head and four limbs through limb and part, and each of
 * these pushes and pops the shared PoseStack so transforms stay local to one part. Blend and
 * depth-write state is set before the batch and reset in a finally block.
 */
package com.cyrivan.client.spirit;

import com.cyrivan.game.spirit.SpiritDreamMesh;
import com.cyrivan.game.spirit.SpiritSoulPolicy;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class SpiritSoulRenderer {
    /**
     * One shared mesh from SpiritDreamMesh.ellipsoid(12, 8), reused for every body part of every
     * soul; part stretches it to each box.
     */
    private static final List<SpiritDreamMesh.Triangle> ROUND_FORM = SpiritDreamMesh.ellipsoid(12, 8);

    private SpiritSoulRenderer() {}

    static void render(PoseStack pose, Camera renderCamera, float partial) {
        Minecraft minecraft = Minecraft.getInstance();
        var souls = SpiritSoulClient.views(partial);
        if (souls.isEmpty()) return;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Depth writes are off while blending, so one translucent soul does not block parts of
        // another that are emitted later in the same batch.
        RenderSystem.depthMask(false);
        try {
            // A single builder collects every soul, and the draw happens once after the loop.
            var builder = Tesselator.getInstance()
                .begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
            Vec3 view = renderCamera.getPosition();
            for (var soul : souls) {
                AbstractClientPlayer player = soul.player();
                // The local player's own soul is not drawn while SpiritDreamVisitClient.active()
                // is true.
                if (player == minecraft.player && SpiritDreamVisitClient.active()) continue;
                // In first person the camera sits inside the camera entity's soul, so that soul is
                // skipped; a detached camera still draws it.
                if (player == minecraft.getCameraEntity() && !renderCamera.isDetached()) continue;
                double distance = soul.position().distanceTo(view);
                // Full opacity up to 10 blocks, then a linear fade to zero at 16; at 13 blocks (16
                // - 13) / 6 gives 0.5.
                float distanceAlpha = (float) Mth.clamp((16.0 - distance) / 6.0, 0.0, 1.0);
                if (player == minecraft.player) {
                    // For the local player the fade is also scaled by
                    // SpiritSoulPolicy.selfVisibility. Its input is the squared distance from the
                    // camera to the player's bounding box, moved to the soul position and grown by
                    // 0.1.
                    double selfDistance = player.getBoundingBox()
                        .move(soul.position().subtract(player.position()))
                        .inflate(0.1)
                        .distanceToSqr(view);
                    distanceAlpha *= (float) SpiritSoulPolicy.selfVisibility(selfDistance);
                }
                if (distanceAlpha <= 0.0F) continue;
                Vec3 offset = soul.position().subtract(view);
                pose.pushPose();
                pose.translate(offset.x, offset.y, offset.z);
                // The whole figure turns by the negated interpolated body yaw; the head later
                // turns only by the remaining yaw.
                pose.mulPose(Axis.YP.rotationDegrees(
                    -Mth.rotLerp(partial, player.yBodyRotO, player.yBodyRot)));
                // Crouching lowers the figure by 0.2 and tilts it 12 degrees about X.
                if (player.isCrouching()) {
                    pose.translate(0.0, -0.2, 0.0);
                    pose.mulPose(Axis.XP.rotationDegrees(12.0F));
                }
                // Limb swing in degrees is the cosine of the walk phase times the walk speed
                // capped at 1, times 32, so it stays within ±32; standing still gives 0.
                float limb = Mth.cos(player.walkAnimation.position(partial) * 0.6662F)
                    * Math.min(1.0F, player.walkAnimation.speed(partial)) * 32.0F;
                // Head yaw is taken relative to the body and wrapped into -180..180, so crossing
                // the 0/360 boundary does not spin the head a full turn.
                float headYaw = Mth.wrapDegrees(player.getViewYRot(partial)
                    - Mth.rotLerp(partial, player.yBodyRotO, player.yBodyRot));
                // Slow pulse between 0.7 and 1.0 that only affects the halo alpha.
                float ambient = 0.85F + 0.15F * Mth.sin((player.tickCount + partial) * 0.08F);
                // Core pass with no shell, at alpha 210 times the fade; a fade of 0.5 gives 105.
                body(builder, pose, soul.color(), (int) (210.0F * distanceAlpha), 0.0,
                    limb, headYaw, player.getViewXRot(partial));
                // Halo pass with every half-extent grown by 0.035, at alpha 35 times fade times
                // pulse; 35 * 0.5 * 0.7 truncates to 12.
                body(builder, pose, soul.color(), (int) (35.0F * distanceAlpha * ambient), 0.035,
                    limb, headYaw, player.getViewXRot(partial));
                pose.popPose();
            }
            MeshData mesh = builder.build();
            // build can return null when no vertex was added, for example when every soul was
            // skipped; nothing is drawn then.
            if (mesh != null) BufferUploader.drawWithShader(mesh);
        } finally {
            // Sets depth writes on and blend off, rather than restoring whatever was active before
            // render.
            RenderSystem.depthMask(true);
            RenderSystem.disableBlend();
        }
    }

    /**
     * Builds one figure in the current pose. The torso box spans heights 0.72 to 1.40, and a 0.44
     * cube head pivots at the torso top by head yaw and then pitch. Arms hang from 1.35 and legs
     * from 0.73.
     */
    private static void body(
        BufferBuilder builder, PoseStack pose, int color, int alpha, double shell,
        float limb, float headYaw, float headPitch
    ) {
        part(builder, pose, new AABB(-0.22, 0.72, -0.12, 0.22, 1.40, 0.12), color, alpha, shell);
        pose.pushPose();
        pose.translate(0.0, 1.40, 0.0);
        pose.mulPose(Axis.YP.rotationDegrees(-headYaw));
        pose.mulPose(Axis.XP.rotationDegrees(headPitch));
        part(builder, pose, new AABB(-0.22, 0.0, -0.22, 0.22, 0.44, 0.22),
            color, alpha, shell);
        pose.popPose();
        // Arms and legs on opposite sides take opposite swing signs, so the left arm swings with
        // the right leg as in a walk.
        limb(builder, pose, -0.32, 1.35, -limb, 0.63, color, alpha, shell);
        limb(builder, pose, 0.32, 1.35, limb, 0.63, color, alpha, shell);
        limb(builder, pose, -0.12, 0.73, limb, 0.71, color, alpha, shell);
        limb(builder, pose, 0.12, 0.73, -limb, 0.71, color, alpha, shell);
    }

    /**
     * Pivots at (x, topY) and rotates by swing about X before drawing a box 0.18 wide that hangs
     * down by length, so the limb swings about its top end.
     */
    private static void limb(
        BufferBuilder builder, PoseStack pose, double x, double topY, float swing,
        double length, int color, int alpha, double shell
    ) {
        pose.pushPose();
        pose.translate(x, topY, 0.0);
        pose.mulPose(Axis.XP.rotationDegrees(swing));
        part(builder, pose, new AABB(-0.09, -length, -0.09, 0.09, 0.0, 0.09),
            color, alpha, shell);
        pose.popPose();
    }

    private static void part(
        BufferBuilder builder, PoseStack pose, AABB box,
        int color, int alpha, double shell
    ) {
        // Moves to the box center and scales each axis by half the box size plus shell; with the
        // 0.035 halo shell the torso's 0.22 half-width becomes 0.255.
        pose.pushPose();
        pose.translate((box.minX + box.maxX) / 2.0, (box.minY + box.maxY) / 2.0,
            (box.minZ + box.maxZ) / 2.0);
        pose.scale((float) (box.getXsize() / 2.0 + shell), (float) (box.getYsize() / 2.0 + shell),
            (float) (box.getZsize() / 2.0 + shell));
        for (var triangle : ROUND_FORM) {
            // Every triangle of the shared form goes through SpiritDreamClient.triangle with the
            // current matrix and a zero offset.
            SpiritDreamClient.triangle(builder, pose.last().pose(), Vec3.ZERO, triangle, color, alpha);
        }
        pose.popPose();
    }
}
