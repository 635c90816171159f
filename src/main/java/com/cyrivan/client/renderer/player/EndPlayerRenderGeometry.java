/*
 * Holds the shared proportions and pose helpers that turn a player render into an enderman-shaped
 * one: height scaling, limb length and width factors, arm offsets, hand placement and a crouch
 * pose. usesEndermanRig decides whether a player gets this body at all. PartTransform lets a
 * caller save a part's position and scale before changing them and put them back afterwards. Every
 * method is static and nothing is kept between calls.
 */
package com.cyrivan.client.renderer.player;

import com.cyrivan.client.CyriVanClient;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EndermanModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

/** Shared native-enderman proportions for player rendering paths. */
public final class EndPlayerRenderGeometry {
    private static final float ENDERMAN_HEIGHT = 2.9F;
    /**
     * modelScale divides by this factor so the scale the player renderer already applies is
     * cancelled out.
     */
    private static final float PLAYER_RENDERER_SCALE = 0.9375F;
    /**
     * Limb lengths in model units; their ratio 30 / 12 = 2.5 is what limbLengthScale returns.
     */
    private static final float ENDERMAN_LIMB_LENGTH = 30.0F;
    private static final float PLAYER_LIMB_LENGTH = 12.0F;

    private EndPlayerRenderGeometry() {}

    /**
     * True when the player gets the End body, except for the local player
     * viewed in first person.
     */
    public static boolean usesEndermanRig(AbstractClientPlayer player) {
        if (!CyriVanClient.shouldRenderEndBody(player)) return false;
        Minecraft minecraft = Minecraft.getInstance();
        // Other players get the rig whenever the End body applies; the local player gets it only
        // outside first person.
        return player != minecraft.player || !minecraft.options.getCameraType().isFirstPerson();
    }

    /** Bakes the vanilla enderman model and collects the cubes of each part. */
    public static Map<String, List<ModelPart.Cube>> nativeEndermanSkinCubes() {
        // Each call bakes a new enderman root, so repeated calls repeat the baking work.
        ModelPart root = EndermanModel.createBodyLayer().bakeRoot();
        Map<String, List<ModelPart.Cube>> cubes = new HashMap<>();
        for (String name : List.of("head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg")) {
            List<ModelPart.Cube> partCubes = new ArrayList<>();
            root.getChild(name).visit(new PoseStack(), (pose, path, index, cube) -> partCubes.add(cube));
            cubes.put(name, List.copyOf(partCubes));
        }
        // Both the map and every cube list in it are unmodifiable copies.
        return Map.copyOf(cubes);
    }

    public record PartTransform(float x, float y, float z,
                                float xScale, float yScale, float zScale) {

        public static PartTransform capture(ModelPart part) {
            return new PartTransform(part.x, part.y, part.z,
                    part.xScale, part.yScale, part.zScale);
        }

        public void restore(ModelPart part) {
            // Restores exactly the position and scale read by capture; rotations are not saved, so
            // a capture/restore pair does not undo rotation changes.
            part.setPos(x, y, z);
            part.xScale = xScale;
            part.yScale = yScale;
            part.zScale = zScale;
        }
    }

    public static float modelScale(float targetHeight, float inheritedScale) {
        // The height is floored at 0.01, so zero or negative targets never give a zero scale.
        // Example: target 2.9 and inherited 1 give role 1 and a result of 1 / 0.9375 ≈ 1.067.
        float roleScale = Math.max(0.01F, targetHeight) / ENDERMAN_HEIGHT;
        return roleScale / (PLAYER_RENDERER_SCALE * validInheritedScale(inheritedScale));
    }

    public static float limbLengthScale() {
        return ENDERMAN_LIMB_LENGTH / PLAYER_LIMB_LENGTH;
    }

    public static float limbWidthScale(boolean slimArms) {
        // Gives 0.5 for normal arms and about 0.667 for slim ones.
        return 2.0F / (slimArms ? 3.0F : 4.0F);
    }

    public static float armPivot(boolean slimArms) {
        // Returns 5 for both arm variants.
        return 5.0F;
    }

    public static float armCubeOffset(boolean slimArms, boolean left) {
        // The right arm gets +0.5 (slim +1/3) and the left arm the negated value;
        // EndPlayerArmorModel passes the non-slim values.
        float offset = slimArms ? 0.33333334F : 0.5F;
        return left ? -offset : offset;
    }

    public static void translateToHand(ModelPart arm, HumanoidArm side, PoseStack poseStack) {
        arm.translateAndRotate(poseStack);
        // After the arm's own transform, moves one model unit outward on the held side and 1.125
        // blocks (18 units) along the arm's y axis.
        poseStack.translate((side == HumanoidArm.LEFT ? -1 : 1) / 16.0F, 1.125F, 0.0F);
    }

    /**
     * Lowers every part and bends the legs and arms into a crouching pose.
     */
    public static void crouch(ModelPart head, ModelPart hat, ModelPart body, ModelPart jacket,
                               ModelPart rightArm, ModelPart leftArm, ModelPart rightLeg, ModelPart leftLeg) {
        // Every part drops by the same amount so the body stays joined. With 30-unit legs the tilt
        // below is acos(12.4 / 30) ≈ 1.145 rad, about 66 degrees.
        float drop = 17.600002F;
        head.y += drop;
        hat.y += drop;
        body.y += drop;
        jacket.y += drop;
        rightArm.y += drop;
        leftArm.y += drop;
        rightLeg.y += drop;
        leftLeg.y += drop;

        // Tilts the 30-unit enderman legs so they still reach the ground after the drop.
        rightLeg.xRot = leftLeg.xRot = -(float) Math.acos((ENDERMAN_LIMB_LENGTH - drop) / ENDERMAN_LIMB_LENGTH);
        // The result is never above -0.9: an arm at 0.5 would reach -0.4 and is held at -0.9,
        // while one at -0.5 goes to -1.4.
        rightArm.xRot = Math.min(-0.9F, rightArm.xRot - 0.9F);
        leftArm.xRot = Math.min(-0.9F, leftArm.xRot - 0.9F);
    }

    private static float validInheritedScale(float inheritedScale) {
        // Keeps the scale in a range that still gives valid matrices.
        return Mth.clamp(inheritedScale, 0.01F, 100.0F);
    }
}
