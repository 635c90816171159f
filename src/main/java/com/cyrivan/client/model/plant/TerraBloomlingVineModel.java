/*
 * Builds and animates a vine model with four tentacles on an empty base_vines pivot, each tentacle
 * carrying a tip child, plus a separate strand_segment cube used to draw stretched strands.
 * createLayer defines the mesh and the constructor looks up its parts by the same names, so the
 * two must stay in step. setupAnim and setupPlayerAnim each reset every part under base_vines to
 * its bind pose and then add pitch offsets. renderToBuffer draws only the base_vines subtree.
 * renderAnchoredStrand samples a sagging, sideways-bowed curve between two points and draws one
 * scaled strand_segment per step through curvePoint and renderSegment.
 */
package com.cyrivan.client.model.plant;

import com.cyrivan.world.entity.plant.TerraBloomlingEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Terra Bloomling tentacles/vines.
 */
public class TerraBloomlingVineModel extends EntityModel<TerraBloomlingEntity> {
    /**
     * Identifies the layer whose baked parts this model's constructor expects.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("cyrivan", "terrabloomling_vines"), "main");

    /**
     * Holds the base_vines child rather than the root passed in, so resetPose and renderToBuffer
     * reach only the tentacles and their tips.
     */
    private final ModelPart root;
    private final ModelPart tentacleFrontRight;
    private final ModelPart tentacleFrontRightTip;
    private final ModelPart tentacleFrontLeft;
    private final ModelPart tentacleFrontLeftTip;
    private final ModelPart tentacleBackRight;
    private final ModelPart tentacleBackRightTip;
    private final ModelPart tentacleBackLeft;
    private final ModelPart tentacleBackLeftTip;
    /**
     * A sibling of base_vines, so the pose reset and renderToBuffer never touch it; only
     * renderSegment draws it.
     */
    private final ModelPart strandSegment;

    /**
     * Expects the part tree baked from createLayer; every name looked up here must match one added
     * there.
     */
    public TerraBloomlingVineModel(ModelPart root) {
        this.root = root.getChild("base_vines");
        this.tentacleFrontRight = this.root.getChild("tentacle_front_right");
        this.tentacleFrontRightTip = tentacleFrontRight.getChild("tentacle_front_right_tip");
        this.tentacleFrontLeft = this.root.getChild("tentacle_front_left");
        this.tentacleFrontLeftTip = tentacleFrontLeft.getChild("tentacle_front_left_tip");
        this.tentacleBackRight = this.root.getChild("tentacle_back_right");
        this.tentacleBackRightTip = tentacleBackRight.getChild("tentacle_back_right_tip");
        this.tentacleBackLeft = this.root.getChild("tentacle_back_left");
        this.tentacleBackLeftTip = tentacleBackLeft.getChild("tentacle_back_left_tip");
        // Read from the constructor parameter, not from the field, because strand_segment hangs
        // off the mesh root, not off base_vines.
        this.strandSegment = root.getChild("strand_segment");
    }

    /**
     * Texture is 32 by 32; base_vines has no cubes and serves only as the shared pivot for the
     * four tentacles.
     */
    public static LayerDefinition createLayer() {
        MeshDefinition meshDefinition = new MeshDefinition();
        PartDefinition root = meshDefinition.getRoot();

        PartDefinition baseVines = root.addOrReplaceChild("base_vines", CubeListBuilder.create(), PartPose.ZERO);

        // The bar runs 4 units along z, centred on the origin, which is 0.25 blocks; renderSegment
        // relies on this when it scales z by length / 0.25. The second box is a small knob at the
        // +z end.
        root.addOrReplaceChild("strand_segment", CubeListBuilder.create()
                .texOffs(6, 20).addBox(-0.5F, -0.5F, -2.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F))
                .texOffs(24, 29).addBox(-0.85F, -0.65F, 1.25F, 1.7F, 1.3F, 0.75F, new CubeDeformation(0.0F)), PartPose.ZERO);

        // Four tentacle quadrants, each with a tip child.
        PartDefinition tentacleFrontRight = baseVines.addOrReplaceChild("tentacle_front_right",
                CubeListBuilder.create()
                        .texOffs(6, 20)
                        .addBox(-0.3F, -0.2F, -3.6F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F))
                        .texOffs(24, 28)
                        .addBox(-0.8F, -0.45F, -4.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(-0.9F, 2.0F, 0.9F, 0.18F, -0.55F, -0.15F));
        // Pivot at z -3.3 sits near the far end of the parent bar, which spans z -3.6 to 0.4, so
        // the tip bends from the end of the tentacle.
        tentacleFrontRight.addOrReplaceChild("tentacle_front_right_tip", CubeListBuilder.create()
                        .texOffs(6, 20)
                        .addBox(-0.3F, -0.2F, -2.8F, 1.0F, 1.0F, 3.0F, new CubeDeformation(0.0F))
                        .texOffs(24, 29)
                        .addBox(-0.75F, -0.4F, -3.55F, 2.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, -3.3F, 0.22F, -0.18F, 0.0F));

        // Yaw and roll carry the opposite signs of the front-right tentacle (0.55 against -0.55,
        // 0.15 against -0.15), so the pair splays apart.
        PartDefinition tentacleFrontLeft = baseVines.addOrReplaceChild("tentacle_front_left",
                CubeListBuilder.create()
                        .texOffs(6, 20)
                        .addBox(-0.7F, -0.2F, -3.6F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F))
                        .texOffs(24, 28)
                        .addBox(-1.2F, -0.45F, -4.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(-2.0F, 2.0F, 0.9F, 0.18F, 0.55F, 0.15F));
        tentacleFrontLeft.addOrReplaceChild("tentacle_front_left_tip", CubeListBuilder.create()
                        .texOffs(6, 20)
                        .addBox(-0.7F, -0.2F, -2.8F, 1.0F, 1.0F, 3.0F, new CubeDeformation(0.0F))
                        .texOffs(24, 29)
                        .addBox(-1.15F, -0.4F, -3.55F, 2.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, -3.3F, 0.22F, 0.18F, 0.0F));

        // Back tentacles reach toward +z, with their bar spanning z -0.4 to 3.6, and a negative
        // bind pitch; their tips pivot at +3.3.
        PartDefinition tentacleBackRight = baseVines.addOrReplaceChild("tentacle_back_right",
                CubeListBuilder.create()
                        .texOffs(6, 20)
                        .addBox(-0.3F, -0.2F, -0.4F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F))
                        .texOffs(24, 28)
                        .addBox(-0.8F, -0.45F, 3.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(-0.9F, 2.0F, 1.1F, -0.18F, 0.55F, -0.15F));
        tentacleBackRight.addOrReplaceChild("tentacle_back_right_tip", CubeListBuilder.create()
                        .texOffs(6, 20)
                        .addBox(-0.3F, -0.2F, -0.2F, 1.0F, 1.0F, 3.0F, new CubeDeformation(0.0F))
                        .texOffs(24, 29)
                        .addBox(-0.75F, -0.4F, 2.75F, 2.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, 3.3F, -0.22F, 0.18F, 0.0F));

        PartDefinition tentacleBackLeft = baseVines.addOrReplaceChild("tentacle_back_left",
                CubeListBuilder.create()
                        .texOffs(6, 20)
                        .addBox(-0.7F, -0.2F, -0.4F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F))
                        .texOffs(24, 28)
                        .addBox(-1.2F, -0.45F, 3.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(-2.0F, 2.0F, 1.1F, -0.18F, -0.55F, 0.15F));
        tentacleBackLeft.addOrReplaceChild("tentacle_back_left_tip", CubeListBuilder.create()
                        .texOffs(6, 20)
                        .addBox(-0.7F, -0.2F, -0.2F, 1.0F, 1.0F, 3.0F, new CubeDeformation(0.0F))
                        .texOffs(24, 29)
                        .addBox(-1.15F, -0.4F, 2.75F, 2.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, 3.3F, -0.22F, -0.18F, 0.0F));

        return LayerDefinition.create(meshDefinition, 32, 32);
    }

    @Override
    public void setupAnim(TerraBloomlingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Reset to the bind pose before adding this frame's offsets.
        root.getAllParts().forEach(ModelPart::resetPose);

        // Phase 1 is read as preparing and phase 2 as lunging; any other value counts as neither.
        boolean preparing = entity.getGroundDragPhase() == 1;
        boolean lunging = entity.getGroundDragPhase() == 2;
        boolean anchored = hasAnyTentacleAnchor(entity);

        float time = ageInTicks;
        // Offsets each entity's sine waves by its id so that neighbouring mobs do not move in
        // lockstep.
        float entityPhase = entity.getId() * 0.37F;
        // Anchored tentacles reach less at the front and brace forward at the back; free ones lift
        // the back pair with negative offsets.
        float frontReach = anchored ? 0.18F : 0.25F;
        float frontTipReach = anchored ? 0.08F : 0.15F;
        float backBrace = anchored ? 0.05F : -0.18F;
        float backTipBrace = anchored ? 0.02F : -0.08F;
        // Zero while anchored or when limbSwingAmount is at most 0.05; otherwise ±0.05 with a
        // period of about 35 ticks (2π / 0.18).
        float sway = (!anchored && !(limbSwingAmount <= 0.05F)) ? (float) Math.sin(time * 0.18F + entityPhase) * 0.05F : 0.0F;
        // Faster and stronger than sway: ±0.16 with a period of about 8.4 ticks, and only while
        // anchored during phase 1 or 2.
        float crawlPull = anchored && (preparing || lunging)
                ? (float) Math.sin(time * 0.75F + entityPhase) * 0.16F
                : 0.0F;

        // Left and right sides swing in opposition; the crawl pull only applies while anchored
        // and preparing or lunging.
        tentacleFrontRight.xRot += frontReach + sway + crawlPull;
        // Example, free and moving with sway at 0.05: front-right pitch becomes 0.18 bind + 0.25 +
        // 0.05 = 0.48, while front-left gets 0.18 + 0.25 - 0.05 = 0.38.
        tentacleFrontRightTip.xRot += frontTipReach + sway * 0.5F + crawlPull * 0.7F;
        tentacleFrontLeft.xRot += frontReach - sway - crawlPull;
        tentacleFrontLeftTip.xRot += frontTipReach - sway * 0.5F - crawlPull * 0.7F;
        // Back tentacles take the opposite sign to the front one on the same side, with the pull
        // scaled down to 0.65 and then 0.45 at the tip.
        tentacleBackRight.xRot += backBrace - sway - crawlPull * 0.65F;
        tentacleBackRightTip.xRot += backTipBrace - sway * 0.5F - crawlPull * 0.45F;
        tentacleBackLeft.xRot += backBrace + sway + crawlPull * 0.65F;
        tentacleBackLeftTip.xRot += backTipBrace + sway * 0.5F + crawlPull * 0.45F;

        // The stride wave is added only when the mob is free, in neither drag phase, and moving;
        // it stacks on top of the sway set above.
        if (!anchored && !preparing && !lunging && limbSwingAmount > 0.05F) {
            // Amplitude grows with speed up to a cap: limbSwingAmount 0.3 gives 0.27, and anything
            // from 0.5 up gives 0.45.
            float crawlSwing = Math.min(0.45F, limbSwingAmount * 0.9F);
            float crawlWave = (float) Math.sin(limbSwing * 1.2F + entityPhase) * crawlSwing;
            tentacleFrontRight.xRot += crawlWave;
            tentacleFrontLeft.xRot -= crawlWave;
            tentacleBackRight.xRot -= crawlWave * 0.7F;
            tentacleBackLeft.xRot += crawlWave * 0.7F;
        }
    }

    /**
     * Returns true if any of the four tentacles currently has an anchor.
     */
    public static boolean hasAnyTentacleAnchor(TerraBloomlingEntity entity) {
        // Checks slots 0 to 3 and returns at the first present anchor.
        for (int i = 0; i < 4; i++) {
            if (entity.getTentacleAnchor(i).isPresent()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Crawl-style swing driven by stride and speed. When {@code settled} is true the tentacles
     * stay in their bind pose instead of swinging.
     */
    public void setupPlayerAnim(float stride, float speed, boolean settled) {
        // Unlike setupAnim, this path has no entity phase, the back pair uses the full amplitude
        // instead of 0.7, and the tips join the swing.
        root.getAllParts().forEach(ModelPart::resetPose);

        // Front and back pairs swing in opposition; amplitude grows with speed up to a cap.
        float crawlSwing = settled ? 0.0F : Mth.sin(stride * 1.2F) * Math.min(0.45F, speed * 0.9F);
        tentacleFrontRight.xRot += crawlSwing;
        tentacleFrontLeft.xRot -= crawlSwing;
        tentacleBackRight.xRot -= crawlSwing;
        tentacleBackLeft.xRot += crawlSwing;
        // Tips bend a little further in the same direction.
        tentacleFrontRightTip.xRot += crawlSwing * 0.5F;
        tentacleFrontLeftTip.xRot -= crawlSwing * 0.5F;
        tentacleBackRightTip.xRot -= crawlSwing * 0.5F;
        tentacleBackLeftTip.xRot += crawlSwing * 0.5F;
    }

    /**
     * Draws one strand from start toward end in the current pose-stack space, bowed sideways and
     * sagging unless pulling.
     */
    public void renderAnchoredStrand(Entity entity, PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight,
            int packedOverlay, Vec3 start, Vec3 end, int strandIndex, float reachProgress, boolean pulling) {
        // reachProgress is clamped to 0 to 1, so 0.5 draws the strand halfway toward end and
        // out-of-range values cannot overshoot.
        Vec3 visibleEnd = start.lerp(end, Mth.clamp(reachProgress, 0.0F, 1.0F));
        double distance = start.distanceTo(visibleEnd);
        // Strands shorter than 0.05 are skipped, which also keeps the normalize below off a
        // near-zero vector.
        if (distance < 0.05) {
            return;
        }

        Vec3 direction = visibleEnd.subtract(start).normalize();
        // Crossing with world up gives a horizontal sideways axis; a nearly vertical strand gives
        // a zero cross product, so the x axis is used instead.
        Vec3 side = direction.cross(new Vec3(0.0, 1.0, 0.0));
        if (side.lengthSqr() < 0.0001) {
            side = new Vec3(1.0, 0.0, 0.0);
        } else {
            side = side.normalize();
        }
        // Even and odd strand indices bow to opposite sides so that adjacent strands do not
        // overlap.
        double curveSign = (strandIndex & 1) == 0 ? 1.0 : -1.0;
        // A pulling strand is drawn taut: sag 0.025 and bow 0.025, against 0.09 and 0.06 when
        // slack.
        double slack = pulling ? 0.025 : 0.09;
        double sideCurve = pulling ? 0.025 : 0.06;
        // About one piece per 0.22 blocks, kept between 2 and 7: length 1.0 gives ceil(4.55) = 5,
        // length 0.1 gives 2, and length 3.0 is capped at 7.
        int segments = Math.max(2, Math.min(7, Mth.ceil(distance / 0.22)));
        Vec3 previous = curvePoint(start, visibleEnd, side, curveSign, slack, sideCurve, 0.0);

        // t runs from 1/segments to 1, and each piece starts where the last ended, so the pieces
        // join with no gaps.
        for (int segment = 1; segment <= segments; segment++) {
            double t = segment / (double) segments;
            Vec3 next = curvePoint(start, visibleEnd, side, curveSign, slack, sideCurve, t);
            renderSegment(entity, poseStack, vertexConsumer, packedLight, packedOverlay, previous, next, strandIndex,
                    segment);
            previous = next;
        }
    }

    private void renderSegment(Entity entity, PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight,
            int packedOverlay, Vec3 start, Vec3 end, int strandIndex, int segmentIndex) {
        Vec3 offset = end.subtract(start);
        double length = offset.length();
        // A near-zero piece would give a zero z scale and undefined angles, so it is skipped.
        if (length < 0.0001) {
            return;
        }

        Vec3 midpoint = start.add(offset.scale(0.5));
        double horizontalLength = Math.sqrt(offset.x * offset.x + offset.z * offset.z);
        // Yaw and then pitch turn the cube's +z axis onto the piece's direction; pitch is negated
        // so that a rising offset tilts it upward.
        float yaw = (float) Math.atan2(offset.x, offset.z);
        float pitch = (float) -Math.atan2(offset.y, horizontalLength);
        // Thickness pulse of ±0.025 that widens x while narrowing y, shifted by tick, entity,
        // strand and segment so that it ripples along the strand.
        float pulse = (float) Math.sin(entity.tickCount * 0.52F + entity.getId() * 0.41F + strandIndex * 1.7F
                + segmentIndex * 0.45F) * 0.025F;

        poseStack.pushPose();
        poseStack.translate(midpoint.x, midpoint.y, midpoint.z);
        poseStack.mulPose(Axis.YP.rotation(yaw));
        poseStack.mulPose(Axis.XP.rotation(pitch));
        // Z stretches the 0.25-block cube to the piece's length; for example, a length of 0.2
        // gives a z scale of 0.8.
        poseStack.scale(1.0F + pulse, 1.0F - pulse, (float) (length / 0.25));
        // Colour 0xFFFFFFFF is opaque white, so the texture is drawn untinted.
        strandSegment.render(poseStack, vertexConsumer, packedLight, packedOverlay, 0xFFFFFFFF);
        poseStack.popPose();
    }

    private static Vec3 curvePoint(Vec3 start, Vec3 end, Vec3 side, double curveSign, double slack, double sideCurve,
            double t) {
        Vec3 point = start.lerp(end, t);
        // sin(tπ) is 0 at both ends and 1 at the midpoint, so the endpoints stay exact; at t = 0.5
        // while slack, the point moves 0.06 sideways and 0.09 down.
        double arc = Math.sin(t * Math.PI);
        return point.add(side.scale(arc * sideCurve * curveSign))
                .add(0.0, -arc * slack, 0.0);
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight,
            int packedOverlay, int packedColor) {
        // Draws base_vines and its tentacles with the caller's colour; the strand segment is drawn
        // separately through renderAnchoredStrand.
        root.render(poseStack, vertexConsumer, packedLight, packedOverlay, packedColor);
    }
}
