/*
 * Builds and poses the mesh for the wind guardian entity: a root part holding a body with a beak,
 * and two wing chains of shoulder, segment and tip. createBodyLayer defines the geometry on a
 * 128x128 texture, and the constructor fetches the same part names from the baked root, so names
 * in both places must match. On each frame, setupAnim resets every pose and then plays one
 * animation chosen from the entity's state. setupDormant poses the model from a tick count alone,
 * using an animation state held by the model.
 */
package com.cyrivan.client.model.wind;

import com.cyrivan.client.animation.wind.WindGuardianAnimation;
import com.cyrivan.world.entity.wind.WindGuardianEntity;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.AnimationState;

public final class WindGuardianModel extends HierarchicalModel<WindGuardianEntity> {
    public static final float RENDER_SCALE = 1.15F;

    /**
     * Layer key under namespace "cyrivan", path "wind_guardian", layer "main"; the constructor's
     * getChild calls expect the part names that createBodyLayer gives this layer.
     */
    public static final ModelLayerLocation LAYER_LOCATION =
            new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("cyrivan", "wind_guardian"), "main");

    private final ModelPart wholeThing;
    private final ModelPart leftShoulderWing;
    private final ModelPart leftWingSegment;
    private final ModelPart leftWingTip;
    private final ModelPart mainBody;
    private final ModelPart beak;
    private final ModelPart rightShoulderWing;
    private final ModelPart rightWingSegment;
    private final ModelPart rightWingTip;
    /**
     * Owned by the model rather than an entity, so setupDormant can play an animation with no
     * entity, and every call on this model instance shares the one state.
     */
    private final AnimationState dormantAnimationState = new AnimationState();

    /**
     * Each lookup walks one level down the tree, e.g. wholeThing, then leftShoulderWing,
     * leftWingSegment and leftWingTip, so a part renamed in createBodyLayer makes construction
     * fail here.
     */
    public WindGuardianModel(ModelPart root) {
        this.wholeThing = root.getChild("wholeThing");
        this.leftShoulderWing = wholeThing.getChild("leftShoulderWing");
        this.leftWingSegment = leftShoulderWing.getChild("leftWingSegment");
        this.leftWingTip = leftWingSegment.getChild("leftWingTip");
        this.mainBody = wholeThing.getChild("mainBody");
        this.beak = mainBody.getChild("beak");
        this.rightShoulderWing = wholeThing.getChild("rightShoulderWing");
        this.rightWingSegment = rightShoulderWing.getChild("rightWingSegment");
        this.rightWingTip = rightWingSegment.getChild("rightWingTip");
    }

    /**
     * Offsets are relative to the parent's pivot in model units. Each wing tip and the beak have
     * no boxes of their own; they serve as pivots, so an animation that turns a tip moves its
     * whole fan of feather children together.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshdefinition = new MeshDefinition();
        PartDefinition partdefinition = meshdefinition.getRoot();

        // Root pivot at (0, 15, 2.0833); every other part hangs below it, and root() returns it.
        PartDefinition wholeThing = partdefinition.addOrReplaceChild("wholeThing", CubeListBuilder.create(), PartPose.offset(0.0F, 15.0F, 2.0833F));

        PartDefinition leftShoulderWing = wholeThing.addOrReplaceChild("leftShoulderWing", CubeListBuilder.create().texOffs(0, 44).addBox(-0.7261F, -1.45F, -2.25F, 11.0F, 3.0F, 5.0F, new CubeDeformation(0.0F))
                .texOffs(0, 17).addBox(-0.6978F, -0.7F, 0.3639F, 11.0F, 1.0F, 14.0F, new CubeDeformation(0.0F)), PartPose.offset(4.4761F, -0.3F, -0.9583F));

        PartDefinition leftWingSegment = leftShoulderWing.addOrReplaceChild("leftWingSegment", CubeListBuilder.create().texOffs(32, 44).addBox(-1.0F, -0.95F, -2.0F, 11.0F, 2.0F, 4.0F, new CubeDeformation(0.0F))
                .texOffs(0, 0).addBox(-1.0717F, -0.2F, 0.3639F, 11.0F, 1.0F, 16.0F, new CubeDeformation(0.0F)), PartPose.offset(10.0239F, -0.25F, 0.0F));

        PartDefinition leftWingTip = leftWingSegment.addOrReplaceChild("leftWingTip", CubeListBuilder.create(), PartPose.offset(8.6686F, -0.45F, 0.0F));

        // Left feathers turn only about Y: -1.4399, -1.0036, -0.5672, -0.1745 and 0.1309 rad,
        // about -82.5, -57.5, -32.5, -10 and 7.5 degrees. The right tip's feathers use the same
        // angles with the signs flipped.
        PartDefinition cube_r1 = leftWingTip.addOrReplaceChild("cube_r1", CubeListBuilder.create().texOffs(41, 40).addBox(-9.0F, -0.5F, -1.5F, 18.0F, 1.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.7494F, 0.25F, 7.1304F, 0.0F, -1.4399F, 0.0F));

        PartDefinition cube_r2 = leftWingTip.addOrReplaceChild("cube_r2", CubeListBuilder.create().texOffs(42, 36).addBox(-8.5F, -0.5F, -1.5F, 17.0F, 1.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(3.9394F, 0.25F, 6.7191F, 0.0F, -1.0036F, 0.0F));

        PartDefinition cube_r3 = leftWingTip.addOrReplaceChild("cube_r3", CubeListBuilder.create().texOffs(0, 40).addBox(-9.0F, -0.5F, -1.5F, 18.0F, 1.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(6.8099F, 0.25F, 4.8451F, 0.0F, -0.5672F, 0.0F));

        PartDefinition cube_r4 = leftWingTip.addOrReplaceChild("cube_r4", CubeListBuilder.create().texOffs(0, 32).addBox(-10.0F, -0.5F, -1.5F, 20.0F, 1.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(9.1078F, 0.25F, 2.1802F, 0.0F, -0.1745F, 0.0F));

        PartDefinition cube_r5 = leftWingTip.addOrReplaceChild("cube_r5", CubeListBuilder.create().texOffs(0, 36).addBox(-9.0F, -0.5F, -1.5F, 18.0F, 1.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(9.3282F, 0.25F, -1.4235F, 0.0F, 0.1309F, 0.0F));

        PartDefinition mainBody = wholeThing.addOrReplaceChild("mainBody", CubeListBuilder.create().texOffs(50, 17).addBox(-3.0F, -2.75F, -2.75F, 6.0F, 6.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -0.25F, -0.3333F));

        PartDefinition beak = mainBody.addOrReplaceChild("beak", CubeListBuilder.create(), PartPose.offset(0.0F, -0.55F, -2.35F));

        // Tilted 0.6545 rad, about 37.5 degrees, about X, under an unrotated beak pivot that an
        // animation can move separately from the body.
        PartDefinition Beak_r1 = beak.addOrReplaceChild("Beak_r1", CubeListBuilder.create().texOffs(50, 29).addBox(-1.0F, -0.5F, -1.0F, 2.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.3F, -0.4F, 0.6545F, 0.0F, 0.0F));

        // Mirrors the left shoulder's x offset, but its boxes are shorter: 4 units wide against
        // 11, and 8 deep against 14, with the segment and feathers shortened to match.
        PartDefinition rightShoulderWing = wholeThing.addOrReplaceChild("rightShoulderWing", CubeListBuilder.create().texOffs(58, 50).addBox(-3.2739F, -1.45F, -2.25F, 4.0F, 3.0F, 5.0F, new CubeDeformation(0.0F))
                .texOffs(0, 52).addBox(-3.3022F, -0.7F, 0.3639F, 4.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offset(-4.4761F, -0.3F, -0.9583F));

        PartDefinition rightWingSegment = rightShoulderWing.addOrReplaceChild("rightWingSegment", CubeListBuilder.create().texOffs(58, 58).addBox(-3.3F, -0.95F, -2.0F, 4.0F, 2.0F, 4.0F, new CubeDeformation(0.0F))
                .texOffs(32, 50).addBox(-3.2783F, -0.2F, 0.3639F, 4.0F, 1.0F, 9.0F, new CubeDeformation(0.0F)), PartPose.offset(-2.7239F, -0.35F, 0.0F));

        PartDefinition rightWingTip = rightWingSegment.addOrReplaceChild("rightWingTip", CubeListBuilder.create(), PartPose.offset(-2.4686F, -0.35F, -0.8F));

        PartDefinition cube_r6 = rightWingTip.addOrReplaceChild("cube_r6", CubeListBuilder.create().texOffs(54, 8).addBox(-9.0F, -2.0F, -1.0F, 11.0F, 1.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.8314F, 1.55F, 0.925F, 0.0F, 1.4399F, 0.0F));

        PartDefinition cube_r7 = rightWingTip.addOrReplaceChild("cube_r7", CubeListBuilder.create().texOffs(54, 4).addBox(-5.0F, -0.5F, -1.5F, 10.0F, 1.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.5589F, 0.05F, 4.5672F, 0.0F, 1.0036F, 0.0F));

        PartDefinition cube_r8 = rightWingTip.addOrReplaceChild("cube_r8", CubeListBuilder.create().texOffs(54, 0).addBox(-5.0F, -0.5F, -1.5F, 10.0F, 1.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-3.9363F, 0.05F, 3.4959F, 0.0F, 0.5672F, 0.0F));

        PartDefinition cube_r9 = rightWingTip.addOrReplaceChild("cube_r9", CubeListBuilder.create().texOffs(46, 32).addBox(-5.0F, -0.5F, -1.5F, 10.0F, 1.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.6838F, 0.05F, 2.112F, 0.0F, 0.1745F, 0.0F));

        PartDefinition cube_r10 = rightWingTip.addOrReplaceChild("cube_r10", CubeListBuilder.create().texOffs(54, 12).addBox(-4.5F, -0.5F, -1.5F, 9.0F, 1.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-5.3667F, 0.05F, -0.0361F, 0.0F, -0.1309F, 0.0F));

        // Every texOffs above must fall inside this 128x128 texture.
        return LayerDefinition.create(meshdefinition, 128, 128);
    }

    @Override
    public ModelPart root() {
        // Returns wholeThing rather than the mesh root; animation channels are resolved against
        // this part and the parts below it.
        return this.wholeThing;
    }

    @Override
    public void setupAnim(WindGuardianEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Resetting first matters because keyframe animation adds offsets to the current pose;
        // without it, offsets would pile up from frame to frame.
        this.wholeThing.getAllParts().forEach(ModelPart::resetPose);
        // Branch order decides the pose: dormant beats airborne, airborne beats walking, and
        // anything else sits. A dormant entity in mid-air therefore sits, and a grounded one with
        // limbSwingAmount 0.03 also sits.
        if (entity.isDormant()) {
            animate(entity.idleAnimationState, WindGuardianAnimation.SITTING, ageInTicks);
        } else if (!entity.onGround()) {
            animate(entity.flightAnimationState, WindGuardianAnimation.FLIGHT, ageInTicks);
        } else if (limbSwingAmount > 0.04F) {
            // Walk progress comes from limbSwing and its strength from limbSwingAmount, with max
            // speed and scale both 1.
            animateWalk(WindGuardianAnimation.WALKING, limbSwing, limbSwingAmount, 1.0F, 1.0F);
        } else {
            animate(entity.idleAnimationState, WindGuardianAnimation.SITTING, ageInTicks);
        }
    }

    /**
     * The state starts only on the first call, at tick 0, and is never stopped, so the sitting
     * loop's time follows ageInTicks from zero.
     */
    public void setupDormant(float ageInTicks) {
        this.wholeThing.getAllParts().forEach(ModelPart::resetPose);
        this.dormantAnimationState.startIfStopped(0);
        animate(this.dormantAnimationState, WindGuardianAnimation.SITTING, ageInTicks);
    }
}
