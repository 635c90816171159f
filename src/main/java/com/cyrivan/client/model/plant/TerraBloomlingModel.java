/*
 * Defines the mesh of a small plant creature and poses it each frame. createBodyLayer builds a
 * part tree in which every part hangs under one bulb part, and the constructor pulls the bulb,
 * center and base parts back out of the baked root by name, so those names must match between the
 * two. setupAnim is driven by entity state and setupPlayerAnim by plain parameters; both first
 * reset every pose and then add offsets, rotations and scale deltas on top of the defaults.
 * translateToBase moves a pose stack into the base part's frame, and renderToBuffer draws the
 * whole tree from the bulb down.
 */
package com.cyrivan.client.model.plant;

import com.cyrivan.world.entity.plant.TerraBloomlingEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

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

public class TerraBloomlingModel extends EntityModel<TerraBloomlingEntity> {
    /**
     * Layer id built from namespace cyrivan, path terrabloomling and layer name main.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("cyrivan", "terrabloomling"), "main");
    /**
     * Bulb is the only child of the mesh root, so it is the ancestor of every part; resetting,
     * posing or rendering it reaches the whole model.
     */
    private final ModelPart bulb;
    private final ModelPart center;
    private final ModelPart base;

    /**
     * Follows the tree built in createBodyLayer: bulb under the root, center under bulb, base
     * under center. A part that is renamed or moved to another parent there makes these lookups
     * fail.
     */
    public TerraBloomlingModel(ModelPart root) {
        this.bulb = root.getChild("bulb");
        this.center = this.bulb.getChild("center");
        this.base = this.center.getChild("base");
    }

    /**
     * Builds the part tree once, with positions in model pixels and rotations in radians. Nothing
     * here is animated; the setup methods only change poses on the baked parts afterwards.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshdefinition = new MeshDefinition();
        PartDefinition partdefinition = meshdefinition.getRoot();

        // The bulb has no cubes of its own. Its pose alone places the model and turns it 1.5882
        // radians, about 91 degrees, around X, and every child inherits that tilt.
        PartDefinition bulb = partdefinition.addOrReplaceChild(
                "bulb",
                CubeListBuilder.create(),
                PartPose.offsetAndRotation(0.0635F, 18.0223F, -0.7848F, 1.5882F, 0.0F, 0.0F));

        // Empty pivot grouping the three petals and the spit_particles cube, so scaling it in
        // setupAnim widens all of them together around this point.
        PartDefinition petals = bulb.addOrReplaceChild(
                "petals",
                CubeListBuilder.create(),
                PartPose.offset(0.1F, 5.75F, 1.75F));

        petals.addOrReplaceChild(
                "spit_particles",
                CubeListBuilder.create()
                        .texOffs(0, 14).addBox(-1.0F, -2.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)),
                PartPose.offset(0.4365F, -8.2723F, -0.1152F));

        // Each petal is an empty pivot with only a rotation; its structure child holds the cubes,
        // so the petals differ in placement while reusing one cube layout.
        PartDefinition petal1 = petals.addOrReplaceChild(
                "petal_1",
                CubeListBuilder.create(),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -3.125F, 0.8411F, -3.1106F));

        // Several boxes have a zero size on one axis, which makes them flat planes rather than
        // solids. The same texOffs list repeats in structure5 and structure4, so all three petals
        // sample the same texture areas.
        PartDefinition structure = petal1.addOrReplaceChild(
                "structure",
                CubeListBuilder.create()
                        .texOffs(28, 18).addBox(1.15F, -11.0F, -0.5F, 0.0F, 2.0F, 2.0F, new CubeDeformation(0.0F))
                        .texOffs(18, -1).addBox(1.35F, -11.0F, -0.5F, 0.0F, 2.0F, 2.0F, new CubeDeformation(0.0F))
                        .texOffs(28, 22).addBox(-0.65F, -11.0F, 1.3F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F))
                        .texOffs(18, 1).addBox(-0.65F, -11.0F, 1.5F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F))
                        .texOffs(18, 9).addBox(-0.619F, -9.0F, 1.4692F, 2.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .texOffs(12, 24).addBox(-1.25F, -7.0F, 2.0F, 3.0F, 4.0F, 1.0F, new CubeDeformation(0.0F))
                        .texOffs(22, 0).addBox(-1.25F, -7.0F, 3.0F, 4.0F, 4.0F, 1.0F, new CubeDeformation(0.0F))
                        .texOffs(22, 20).addBox(2.75F, -7.0F, -1.0F, 1.0F, 4.0F, 4.0F, new CubeDeformation(0.0F))
                        .texOffs(24, 3).addBox(3.75F, -6.0F, -1.0F, 1.0F, 2.0F, 3.0F, new CubeDeformation(0.0F))
                        .texOffs(25, 5).addBox(-1.25F, -6.0F, 4.0F, 3.0F, 2.0F, 1.0F, new CubeDeformation(0.0F))
                        .texOffs(12, 16).addBox(1.75F, -7.0F, -1.0F, 1.0F, 4.0F, 3.0F, new CubeDeformation(0.0F))
                        .texOffs(17, 3).addBox(1.75F, -7.0F, 2.0F, 1.0F, 4.0F, 1.0F, new CubeDeformation(0.0F))
                        .texOffs(20, 11).addBox(0.75F, -3.0F, -1.0F, 2.0F, 1.0F, 4.0F, new CubeDeformation(0.0F))
                        .texOffs(24, 8).addBox(-1.25F, -3.0F, 1.0F, 2.0F, 1.0F, 2.0F, new CubeDeformation(0.0F))
                        .texOffs(24, 16).addBox(-1.25F, -2.0F, 1.0F, 3.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .texOffs(20, 6).addBox(0.75F, -2.0F, -1.0F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F))
                        .texOffs(28, 11).addBox(-0.25F, -2.0F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .texOffs(24, 18).addBox(-0.75F, -8.0F, 2.5F, 3.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .texOffs(18, 20).addBox(2.25F, -8.0F, -0.5F, 1.0F, 1.0F, 3.0F, new CubeDeformation(0.0F))
                        .texOffs(6, 20).addBox(1.25F, -9.0F, -0.5F, 1.0F, 1.0F, 3.0F, new CubeDeformation(0.0F)),
                PartPose.offset(0.0429F, 0.5277F, -0.2969F));

        // A turn of -0.48 radians, about 27.5 degrees, around Z. A single rotated cube needs its
        // own child part because a PartPose rotates a whole part, not one box.
        structure.addOrReplaceChild(
                "cube_r1",
                CubeListBuilder.create().texOffs(18, 27).addBox(5.4618F, -4.887F, 3.0F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(-1.95F, -4.05F, -3.5F, 0.0F, 0.0F, -0.48F));

        // 0.7854 radians is a quarter of pi, a 45 degree turn around X.
        structure.addOrReplaceChild(
                "cube_r2",
                CubeListBuilder.create().texOffs(19, 17).addBox(5.0F, -4.7071F, 3.7071F, 2.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(-5.65F, -4.8F, 1.5F, 0.7854F, 0.0F, 0.0F));

        // Same rotation as petal_2; these two petals end up apart only through the different poses
        // of structure5 and structure4 beneath them.
        PartDefinition petal3 = petals.addOrReplaceChild(
                "petal_3",
                CubeListBuilder.create(),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -3.1407F, -1.4711F, 3.1264F));

        // Most box coordinates are those of structure shifted by a constant per axis; for example
        // x 1.15 becomes 0.8194 and -0.65 becomes -0.9806, both a shift of -0.3306.
        PartDefinition structure5 = petal3.addOrReplaceChild(
                "structure5",
                CubeListBuilder.create()
                        .texOffs(28, 18).addBox(0.8194F, -11.1803F, -1.6224F, 0.0F, 2.0F, 2.0F, new CubeDeformation(0.0F))
                        .texOffs(18, -1).addBox(1.0194F, -11.1803F, -1.6224F, 0.0F, 2.0F, 2.0F, new CubeDeformation(0.0F))
                        .texOffs(28, 22).addBox(-0.9806F, -11.1803F, 0.2776F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F))
                        .texOffs(18, 1).addBox(-0.9806F, -11.1803F, 0.3776F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F))
                        .texOffs(18, 9).addBox(-0.9496F, -9.1803F, 0.3468F, 2.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .texOffs(12, 24).addBox(-1.5806F, -7.1803F, 0.8776F, 3.0F, 4.0F, 1.0F, new CubeDeformation(0.0F))
                        .texOffs(22, 0).addBox(-1.5806F, -7.1803F, 1.8776F, 4.0F, 4.0F, 1.0F, new CubeDeformation(0.0F))
                        .texOffs(22, 20).addBox(2.4194F, -7.1803F, -2.1224F, 1.0F, 4.0F, 4.0F, new CubeDeformation(0.0F))
                        .texOffs(24, 3).addBox(3.4194F, -6.1803F, -2.1224F, 1.0F, 2.0F, 3.0F, new CubeDeformation(0.0F))
                        .texOffs(25, 5).addBox(-1.5806F, -6.1803F, 2.8776F, 3.0F, 2.0F, 1.0F, new CubeDeformation(0.0F))
                        .texOffs(12, 16).addBox(1.4194F, -7.1803F, -2.1224F, 1.0F, 4.0F, 3.0F, new CubeDeformation(0.0F))
                        .texOffs(17, 3).addBox(1.4194F, -7.1803F, 0.8776F, 1.0F, 4.0F, 1.0F, new CubeDeformation(0.0F))
                        .texOffs(20, 11).addBox(0.4194F, -3.1804F, -2.1224F, 2.0F, 1.0F, 4.0F, new CubeDeformation(0.0F))
                        .texOffs(24, 8).addBox(-1.5806F, -3.1804F, -0.1224F, 2.0F, 1.0F, 2.0F, new CubeDeformation(0.0F))
                        .texOffs(24, 16).addBox(-1.5806F, -2.1803F, -0.1224F, 3.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .texOffs(20, 6).addBox(0.4194F, -2.1803F, -2.1224F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F))
                        .texOffs(28, 11).addBox(-0.5806F, -2.1803F, -1.1224F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .texOffs(24, 18).addBox(-1.0806F, -8.1803F, 1.3776F, 3.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .texOffs(18, 20).addBox(1.9194F, -8.1803F, -1.6224F, 1.0F, 1.0F, 3.0F, new CubeDeformation(0.0F))
                        .texOffs(6, 20).addBox(0.9194F, -9.1803F, -1.6224F, 1.0F, 1.0F, 3.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(0.1126F, 0.6305F, 0.3015F, -0.0646F, -0.2166F, 0.0429F));

        // Same cube and the same -0.48 Z turn as cube_r1. Only the pivot offset differs, following
        // the shift of this petal's boxes.
        structure5.addOrReplaceChild(
                "cube_r3",
                CubeListBuilder.create().texOffs(18, 27).addBox(5.4618F, -4.887F, 3.0F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(-2.2806F, -4.2303F, -4.6224F, 0.0F, 0.0F, -0.48F));

        structure5.addOrReplaceChild(
                "cube_r4",
                CubeListBuilder.create().texOffs(19, 17).addBox(5.0F, -4.7071F, 3.7071F, 2.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(-5.9806F, -4.9803F, 0.3776F, 0.7854F, 0.0F, 0.0F));

        PartDefinition petal2 = petals.addOrReplaceChild(
                "petal_2",
                CubeListBuilder.create(),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -3.1407F, -1.4711F, 3.1264F));

        // The pose turns this petal 1.2217 radians, about 70 degrees, around Y, on top of the
        // rotation of petal_2.
        PartDefinition structure4 = petal2.addOrReplaceChild(
                "structure4",
                CubeListBuilder.create()
                        .texOffs(28, 18).addBox(1.3606F, -10.8884F, -0.7052F, 0.0F, 2.0F, 2.0F, new CubeDeformation(0.0F))
                        .texOffs(18, -1).addBox(1.6606F, -10.8884F, -0.6052F, 0.0F, 2.0F, 2.0F, new CubeDeformation(0.0F))
                        .texOffs(28, 22).addBox(-0.4394F, -10.8884F, 1.1948F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F))
                        .texOffs(18, 1).addBox(-0.3394F, -10.8884F, 1.3948F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F))
                        .texOffs(18, 9).addBox(-0.4084F, -8.8884F, 1.264F, 2.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .texOffs(12, 24).addBox(-1.0394F, -6.8884F, 1.7948F, 3.0F, 4.0F, 1.0F, new CubeDeformation(0.0F))
                        .texOffs(22, 0).addBox(-1.0394F, -6.8884F, 2.7948F, 4.0F, 4.0F, 1.0F, new CubeDeformation(0.0F))
                        .texOffs(22, 20).addBox(2.9606F, -6.8884F, -1.2052F, 1.0F, 4.0F, 4.0F, new CubeDeformation(0.0F))
                        .texOffs(24, 3).addBox(3.9606F, -5.8884F, -1.2052F, 1.0F, 2.0F, 3.0F, new CubeDeformation(0.0F))
                        .texOffs(25, 5).addBox(-1.0394F, -5.8884F, 3.7948F, 3.0F, 2.0F, 1.0F, new CubeDeformation(0.0F))
                        .texOffs(12, 16).addBox(1.9606F, -6.8884F, -1.2052F, 1.0F, 4.0F, 3.0F, new CubeDeformation(0.0F))
                        .texOffs(17, 3).addBox(1.9606F, -6.8884F, 1.7948F, 1.0F, 4.0F, 1.0F, new CubeDeformation(0.0F))
                        .texOffs(20, 11).addBox(0.9606F, -2.8884F, -1.2052F, 2.0F, 1.0F, 4.0F, new CubeDeformation(0.0F))
                        .texOffs(24, 8).addBox(-1.0394F, -2.8884F, 0.7948F, 2.0F, 1.0F, 2.0F, new CubeDeformation(0.0F))
                        .texOffs(24, 16).addBox(-1.0394F, -1.8884F, 0.7948F, 3.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .texOffs(20, 6).addBox(0.9606F, -1.8884F, -1.2052F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F))
                        .texOffs(28, 11).addBox(-0.0394F, -1.8884F, -0.2052F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .texOffs(24, 18).addBox(-0.5394F, -7.8884F, 2.2948F, 3.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                        .texOffs(18, 20).addBox(2.4606F, -7.8884F, -0.7052F, 1.0F, 1.0F, 3.0F, new CubeDeformation(0.0F))
                        .texOffs(6, 20).addBox(1.4606F, -8.8884F, -0.7052F, 1.0F, 1.0F, 3.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(0.0429F, 0.5277F, 0.2031F, 3.0985F, 1.2217F, 3.1327F));

        structure4.addOrReplaceChild(
                "cube_r5",
                CubeListBuilder.create().texOffs(18, 27).addBox(5.4618F, -4.887F, 3.0F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(-1.7394F, -3.9384F, -3.6052F, 0.0F, 0.0F, -0.48F));

        structure4.addOrReplaceChild(
                "cube_r6",
                CubeListBuilder.create().texOffs(19, 17).addBox(5.0F, -4.7071F, 3.7071F, 2.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(-5.3394F, -4.6884F, 1.2948F, 0.7854F, 0.0F, 0.0F));

        // Center sits under the bulb, so it inherits the bulb's tilt. Its first three cubes stack
        // into a 2 by 2 column from y -2 to 2, and a 1-pixel cube is placed near the column's top.
        PartDefinition center = bulb.addOrReplaceChild(
                "center",
                CubeListBuilder.create()
                        .texOffs(24, 29).addBox(-3.0F, -1.0F, 0.0F, 2.0F, 1.0F, 2.0F, new CubeDeformation(0.0F))
                        .texOffs(24, 28).addBox(-3.0F, 0.0F, 0.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F))
                        .texOffs(0, 29).addBox(-3.0F, -2.0F, 0.0F, 2.0F, 1.0F, 2.0F, new CubeDeformation(0.0F))
                        .texOffs(0, 0).addBox(-2.5F, -2.25F, 0.5F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)),
                PartPose.offset(1.9365F, 4.9777F, 0.7848F));

        // A zero offset gives base the same pivot as center. Its cube starts 1.4 pixels down in
        // local Y. translateToBase ends at this part's frame.
        center.addOrReplaceChild(
                "base",
                CubeListBuilder.create()
                        .texOffs(0, 29).addBox(-2.2F, 1.4F, -0.2F, 2.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)),
                PartPose.offset(0.0F, 0.0F, 0.0F));

        // Each leaf is a flat 3 by 0 by 3 plane. leaf_r1 and leaf_r2 reuse the same box and
        // texture area, each turned -1.9635 radians, about 112.5 degrees, around Y, so three
        // planes spread out from one texture patch.
        PartDefinition leaves = center.addOrReplaceChild(
                "leaves",
                CubeListBuilder.create()
                        .texOffs(1, 0).addBox(-1.0F, 0.0F, -1.0F, 3.0F, 0.0F, 3.0F, new CubeDeformation(0.0F)),
                PartPose.offset(-1.0F, 1.0F, 2.0F));

        leaves.addOrReplaceChild(
                "leaf_r1",
                CubeListBuilder.create().texOffs(1, 0).addBox(-1.0F, 0.0F, -1.0F, 3.0F, 0.0F, 3.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(1.0F, 0.9F, -2.0F, 0.0F, -1.9635F, 0.0F));

        leaves.addOrReplaceChild(
                "leaf_r2",
                CubeListBuilder.create().texOffs(1, 0).addBox(-1.0F, 0.0F, -1.0F, 3.0F, 0.0F, 3.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(-2.0F, 0.75F, 0.0F, 0.0F, -1.9635F, 0.0F));

        // 32 by 32 is the texture size that every texOffs above is measured against; changing it
        // changes how those offsets map onto the texture.
        return LayerDefinition.create(meshdefinition, 32, 32);
    }

    /**
     * The limb and head arguments are not read. The pose comes only from age and the entity's
     * tentacle, tongue and spit state. Each effect adds to the reset pose, so a charge and a spit
     * pulse in the same frame stack.
     */
    @Override
    public void setupAnim(TerraBloomlingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Restores every part under the bulb, the bulb included, to its default pose; without this
        // the += changes below would pile up from frame to frame.
        bulb.getAllParts().forEach(ModelPart::resetPose);

        boolean anchored = hasAnyTentacleAnchor(entity);
        // sin(age × 0.12) repeats about every 52 ticks (2π / 0.12) and moves the bulb up to 0.03
        // pixels. The sway at rate 0.06 repeats about every 105 ticks and tilts up to 0.015
        // radians.
        if (!anchored) {
            // Idle bob and sway while no tentacle anchor is set.
            float idleBob = (float) Math.sin(ageInTicks * 0.12F) * 0.03F;
            bulb.y += idleBob;
            bulb.zRot += (float) Math.sin(ageInTicks * 0.06F) * 0.015F;
        }

        // spitTicks is divided by 12, so 12 ticks maps to 1.0 and 6 ticks maps to 0.5.
        float spitPulse = entity.getSpitTicks() / 12.0F;

        // Charge grows as tongueTicks falls: 12 ticks gives charge 0, 6 gives 0.5 and 0 gives 1.
        // At 0.5 the bulb widens by 0.09 on X and Z, flattens by 0.06 on Y, and the petals widen
        // by 0.15. A tongueTicks above 12 makes charge negative and narrows the bulb instead.
        if (entity.getTonguePhase() == 1) {
            // Charging: widen bulb and petals while squashing the bulb vertically.
            float charge = 1.0F - (entity.getTongueTicks() / 12.0F);
            bulb.xScale += charge * 0.18F;
            bulb.zScale += charge * 0.18F;
            bulb.yScale -= charge * 0.12F;
            // The petals part is looked up by name on each call, so it must keep that name in
            // createBodyLayer.
            bulb.getChild("petals").xScale += charge * 0.3F;
            bulb.getChild("petals").zScale += charge * 0.3F;
        }

        // sin(spitPulse × π) rises from 0 to 1 at spitPulse 0.5 and falls back to 0 at 1.0. So 6
        // spit ticks gives the full stretch: yScale +0.22, xScale and zScale +0.12, and xRot -0.16
        // radians. A value of 0 or below skips the pulse.
        if (spitPulse > 0.0F) {
            float pulse = (float) Math.sin(spitPulse * Math.PI);
            bulb.yScale += pulse * 0.22F;
            bulb.xScale += pulse * 0.12F;
            bulb.zScale += pulse * 0.12F;
            bulb.xRot -= pulse * 0.16F;
        }
    }

    /**
     * Checks tentacle anchor slots 0 through 3 and returns on the first one present. The slot
     * count of 4 is written into the loop.
     */
    private static boolean hasAnyTentacleAnchor(TerraBloomlingEntity entity) {
        for (int i = 0; i < 4; i++) {
            if (entity.getTentacleAnchor(i).isPresent()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Poses the model from raw values instead of an entity. Like setupAnim, it resets all poses
     * first and then adds on top.
     */
    public void setupPlayerAnim(float age,
                                float stride,
                                float speed,
                                boolean settled,
                                float pitch,
                                float attack) {
        bulb.getAllParts().forEach(ModelPart::resetPose);

        // When settled, the bulb gets a fixed 1.2-pixel Y offset and no bob. Otherwise it bobs up
        // to 0.08 pixels at the same 0.12 rate as the idle bob in setupAnim.
        bulb.y += settled ? 1.2F : (float) Math.sin(age * 0.12F) * 0.08F;
        if (!settled) {
            // Speed is capped at 0.5, so the sway never exceeds 0.5 × 0.08 = 0.04 radians,
            // whatever speed is passed.
            bulb.zRot += (float) Math.sin(stride * 1.2F) * Math.min(speed, 0.5F) * 0.08F;
        }
        // Pitch is taken in degrees, clamped to ±40, converted to radians and quartered. For
        // example, 40 becomes 0.698 radians × 0.25 ≈ 0.175 radians, about 10 degrees.
        bulb.xRot += net.minecraft.util.Mth.clamp(pitch, -40.0F, 40.0F) * Mth.DEG_TO_RAD * 0.25F;

        // No greater-than-zero check here. Attack 0 gives sin 0 and leaves the pose unchanged, 0.5
        // gives the full stretch as in setupAnim, and values between 1 and 2 give a negative pulse
        // that shrinks the bulb.
        float pulse = (float) Math.sin(attack * Math.PI);
        bulb.yScale += pulse * 0.22F;
        bulb.xScale += pulse * 0.12F;
        bulb.zScale += pulse * 0.12F;
        bulb.xRot -= pulse * 0.16F;
    }

    /**
     * Applies the three transforms parent first, in tree order, because each pose is relative to
     * its parent. The stack is left in base's frame; nothing is pushed or popped here.
     */
    public void translateToBase(PoseStack poseStack) {
        this.bulb.translateAndRotate(poseStack);
        this.center.translateAndRotate(poseStack);
        this.base.translateAndRotate(poseStack);
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int packedColor) {
        // Rendering the bulb draws its children recursively, so this one call draws every part.
        this.bulb.render(poseStack, vertexConsumer, packedLight, packedOverlay, packedColor);
    }
}
