/*
 * Renders the Terra Bloomling mob as its body model plus a vine layer drawn in the body's base
 * space. While the tongue phase is non-zero, the layer adds a tongue strand. It then either
 * stretches four vines to the entity's tentacle anchor blocks or draws the default vine pose.
 * Anchored vine ends ease toward grip points stored per entity id, and each entity's entry is
 * dropped once it has no anchors. Grip points and reach progress come from the static helpers
 * above the layer.
 */
package com.cyrivan.client.renderer.plant;

import com.cyrivan.client.model.plant.TerraBloomlingModel;
import com.cyrivan.client.model.plant.TerraBloomlingVineModel;
import com.cyrivan.world.entity.plant.TerraBloomlingEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public class TerraBloomlingRenderer extends MobRenderer<TerraBloomlingEntity, TerraBloomlingModel> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("cyrivan", "textures/entity/terra_bloomling.png");
    /**
     * This rest gap follows the 8-tick prepare and 8-tick lunge stages, giving a 17-tick reach
     * cycle.
     */
    private static final int VINE_REST_TICKS = 1;
    /**
     * These are vine root offsets in base-local space, indexed by vine number. The array length
     * sets how many vines are checked and how many smoothed slots each entity gets.
     */
    private static final Vec3[] BASE_VINE_ROOTS = {
        new Vec3(-0.056D, 0.245D, 0.056D),
        new Vec3(-0.125D, 0.245D, 0.056D),
        new Vec3(-0.056D, 0.245D, 0.069D),
        new Vec3(-0.125D, 0.245D, 0.069D)
    };

    public TerraBloomlingRenderer(EntityRendererProvider.Context context) {
        // 0.35 is the shadow radius.
        super(context, new TerraBloomlingModel(context.bakeLayer(TerraBloomlingModel.LAYER_LOCATION)), 0.35F);
        addLayer(new VineLayer(this, new TerraBloomlingVineModel(context.bakeLayer(TerraBloomlingVineModel.LAYER_LOCATION))));
    }

    @Override
    public ResourceLocation getTextureLocation(TerraBloomlingEntity entity) {
        return TEXTURE;
    }

    /**
     * Outside drag phase 1 the vines count as fully reached. In phase 1, progress rises over the
     * first 8 ticks of each 17-tick cycle: tickCount 20 gives tick 3, and with partial tick 0.5
     * that is 3.5 / 8 = 0.4375. Tick 0 clamps up to 0.22, and ticks 8 to 16 hold at 1.
     */
    private static float getReachProgress(TerraBloomlingEntity bloomling, float partialTick) {
        if (bloomling.getGroundDragPhase() != 1) {
            return 1.0F;
        }

        int prepareTicks = Math.max(1, 8);
        int lungeTicks = Math.max(1, 8);
        int cycleTicks = prepareTicks + lungeTicks + VINE_REST_TICKS;
        int tick = Math.floorMod(bloomling.tickCount, cycleTicks);
        return Mth.clamp((tick + partialTick) / prepareTicks, 0.22F, 1.0F);
    }

    /**
     * The collision shape is tried first, then the outline shape, then the block center. Clamping
     * the body's mid-height center into each box gives that box's nearest point; a full block
     * under a center at y 65.3 yields a point on its top face at y 65. The nearest point over all
     * boxes wins.
     */
    private static Vec3 getAnchorGripPoint(TerraBloomlingEntity bloomling, BlockPos anchor) {
        BlockState state = bloomling.level().getBlockState(anchor);
        VoxelShape shape = state.getCollisionShape(bloomling.level(), anchor, CollisionContext.empty());
        if (shape.isEmpty()) {
            shape = state.getShape(bloomling.level(), anchor);
        }
        if (shape.isEmpty()) {
            return Vec3.atCenterOf(anchor);
        }

        Vec3 bodyCenter = bloomling.position().add(0.0D, bloomling.getBbHeight() * 0.5D, 0.0D);
        Vec3 closest = null;
        double closestDistance = Double.MAX_VALUE;
        for (AABB box : shape.toAabbs()) {
            AABB worldBox = box.move(anchor);
            Vec3 point = new Vec3(
                Mth.clamp(bodyCenter.x, worldBox.minX, worldBox.maxX),
                Mth.clamp(bodyCenter.y, worldBox.minY, worldBox.maxY),
                Mth.clamp(bodyCenter.z, worldBox.minZ, worldBox.maxZ)
            );
            double distance = point.distanceToSqr(bodyCenter);
            if (distance < closestDistance) {
                closestDistance = distance;
                closest = point;
            }
        }

        return closest != null ? closest : Vec3.atCenterOf(anchor);
    }

    /**
     * Using w = 1 treats the value as a position, so the matrix's translation applies.
     */
    private static Vec3 toBaseLocal(Matrix4f entityToBase, Vec3 entityLocalPoint) {
        Vector4f point = new Vector4f((float) entityLocalPoint.x, (float) entityLocalPoint.y, (float) entityLocalPoint.z, 1.0F);
        point.mul(entityToBase);
        return new Vec3(point.x(), point.y(), point.z());
    }

    private static final class VineLayer extends RenderLayer<TerraBloomlingEntity, TerraBloomlingModel> {
        private final TerraBloomlingVineModel vineModel;
        /**
         * Smoothed world-space grip points are kept per entity id, one slot per vine. A null slot
         * makes the next anchor for that vine snap instead of easing.
         */
        private final Map<Integer, Vec3[]> smoothedAnchors = new HashMap<>();

        private VineLayer(RenderLayerParent<TerraBloomlingEntity, TerraBloomlingModel> parent, TerraBloomlingVineModel vineModel) {
            super(parent);
            this.vineModel = vineModel;
        }

        @Override
        public void render(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, TerraBloomlingEntity livingEntity, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
            poseStack.pushPose();
            this.getParentModel().translateToBase(poseStack);
            VertexConsumer buffer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
            this.vineModel.setupAnim(livingEntity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);

            if (livingEntity.getTonguePhase() != 0) {
                // The pose maps base-local points into camera-relative space, so inverting it
                // converts camera-relative world points into base-local ones.
                Matrix4f baseToWorld = new Matrix4f(poseStack.last().pose());
                Matrix4f entityToBase = baseToWorld.invert();
                Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
                // The tongue leaves from 70% of body height. In phase 2 with a target present it
                // ends at the target's mid-height; otherwise it ends at the stored aim.
                Vec3 mouth = livingEntity.getPosition(partialTick).add(0.0D, livingEntity.getBbHeight() * 0.70D, 0.0D);
                Entity victim = livingEntity.getTongueTarget();
                Vec3 tongueTarget = livingEntity.getTonguePhase() == 2 && victim != null
                        ? victim.getPosition(partialTick).add(0.0D, victim.getBbHeight() * 0.50D, 0.0D)
                        : livingEntity.getTongueAim();
                // Reach is 1 in phase 2 and 0.12 in other phases, except phase 3, where it follows
                // a sine over a 6-tick window. Tongue ticks of 3 give sin(pi * 0.5) = 1, while 6
                // and 0 both give 0.
                float reach = livingEntity.getTonguePhase() == 2 ? 1.0F : 0.12F;
                if (livingEntity.getTonguePhase() == 3) {
                    reach = (float) Math.sin(Math.PI * Mth.clamp(1.0F - (livingEntity.getTongueTicks() - partialTick) / 6.0F, 0.0F, 1.0F));
                }
                this.vineModel.renderAnchoredStrand(livingEntity, poseStack, buffer, packedLight, OverlayTexture.NO_OVERLAY,
                        toBaseLocal(entityToBase, mouth.subtract(camera)), toBaseLocal(entityToBase, tongueTarget.subtract(camera)), 4, reach, true);
            }

            // Returning early keeps the default vines from being drawn over the anchored ones, and
            // both branches pop the pose pushed above.
            if (TerraBloomlingVineModel.hasAnyTentacleAnchor(livingEntity)) {
                this.renderAnchoredVines(livingEntity, partialTick, poseStack, buffer, packedLight);
                poseStack.popPose();
                return;
            }

            // Dropping the entry means the next anchoring starts from empty slots and snaps
            // straight to its grip points.
            this.smoothedAnchors.remove(livingEntity.getId());
            this.vineModel.renderToBuffer(poseStack, buffer, packedLight, OverlayTexture.NO_OVERLAY, -1);
            poseStack.popPose();
        }

        private void renderAnchoredVines(TerraBloomlingEntity livingEntity, float partialTick, PoseStack poseStack, VertexConsumer buffer, int packedLight) {
            Vec3 cameraPosition = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
            Matrix4f baseToWorld = new Matrix4f(poseStack.last().pose());
            Matrix4f worldToBase = baseToWorld.invert();
            // Drag phase 2 counts as gripping, which speeds the smoothing and is passed to the
            // strand renderer.
            boolean gripping = livingEntity.getGroundDragPhase() == 2;
            if (!this.smoothedAnchors.containsKey(livingEntity.getId())) {
                // Bloomlings that died or unloaded while anchored leave their entries behind; they
                // go whenever a new one comes in, so the map never outgrows the live bloomlings.
                this.smoothedAnchors.keySet().removeIf(id -> {
                    Entity tracked = livingEntity.level().getEntity(id);
                    return tracked == null || tracked.isRemoved();
                });
            }
            Vec3[] vineState = this.smoothedAnchors.computeIfAbsent(livingEntity.getId(), id -> new Vec3[BASE_VINE_ROOTS.length]);
            for (int vine = 0; vine < BASE_VINE_ROOTS.length; vine++) {
                BlockPos anchor = livingEntity.getTentacleAnchor(vine).orElse(null);
                if (anchor == null) {
                    vineState[vine] = null;
                    continue;
                }

                Vec3 root = BASE_VINE_ROOTS[vine];
                Vec3 target = getAnchorGripPoint(livingEntity, anchor);
                vineState[vine] = smoothAnchor(vineState[vine], target, gripping);
                // Smoothing runs in world space, and only its result is made camera-relative and
                // then base-local, so camera movement does not feed into the easing.
                Vec3 cameraRelative = vineState[vine].subtract(cameraPosition);
                Vec3 baseLocal = toBaseLocal(worldToBase, cameraRelative);
                this.vineModel.renderAnchoredStrand(livingEntity, poseStack, buffer, packedLight, OverlayTexture.NO_OVERLAY, root, baseLocal, vine, getReachProgress(livingEntity, partialTick), gripping);
            }
        }

        // Eases toward the grip point; snaps when there is no previous point or it is more than 3 blocks away.
        private static Vec3 smoothAnchor(Vec3 previous, Vec3 target, boolean gripping) {
            if (previous == null || previous.distanceToSqr(target) > 9.0D) {
                return target;
            }
            // The blend applies once per rendered frame, covering 38% of the remaining gap while
            // gripping and 24% otherwise. A point 1 block off is therefore 0.62 blocks off after
            // one gripping frame.
            double blend = gripping ? 0.38D : 0.24D;
            return previous.lerp(target, blend);
        }
    }
}
