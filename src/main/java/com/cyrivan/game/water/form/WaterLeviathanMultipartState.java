/*
 * Each tick, this places the owner's part hitboxes from one of two frames, or turns them all off.
 * A null owner, a non-Leviathan owner or missing body dimensions deactivates every part and clears
 * the pose and saddle offset. While clinging, parts follow a frame built from the surface normal
 * and are moved to the contact point, with no saddle. Otherwise the procedural pose is advanced
 * from movement, yaw and pitch, segment transforms come from it, and each part is placed around
 * the owner's position. Parts past the layout's spec count are deactivated on both active paths.
 */
package com.cyrivan.game.water.form;

import com.cyrivan.world.entity.water.LeviathanPlayerPart;

import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/// Keeps every named hitbox synchronised with the authoritative position, rotation and pose.
public final class WaterLeviathanMultipartState {
    /**
     * One pose is reused across ticks: update advances it and clear resets it.
     */
    private final WaterLeviathanProceduralPose pose = new WaterLeviathanProceduralPose();
    /**
     * True only if the previous call placed parts, so the not-Leviathan branch clears the pose
     * once on leaving and not on every later tick.
     */
    private boolean wasActive;
    /**
     * Non-null only after a free-swimming tick; the clinging and inactive paths reset it, so
     * callers must handle null.
     */
    private Vec3 saddleOffset;

    public WaterLeviathanProceduralPose pose() {
        return pose;
    }

    public Vec3 saddleOffset() {
        return saddleOffset;
    }

    public void tick(Player owner, LeviathanPlayerPart[] parts) {
        if (owner == null || parts == null || !WaterFormLogic.isLeviathan(owner)) {
            // With a null owner but real parts, the parts still get switched off; with null parts
            // there is nothing to deactivate.
            if (parts != null) {
                for (LeviathanPlayerPart part : parts) {
                    part.deactivate();
                }
            }
            if (wasActive) {
                pose.clear();
            }
            wasActive = false;
            saddleOffset = null;
            return;
        }
        EntityDimensions bodyDimensions = WaterFormLogic.getLeviathanBodyDimensions(owner);
        if (bodyDimensions == null) {
            for (LeviathanPlayerPart part : parts) {
                part.deactivate();
            }
            pose.clear();
            wasActive = false;
            saddleOffset = null;
            return;
        }

        boolean god = WaterFormLogic.isLeviathanGod(owner);
        // Layout length scales linearly with the Leviathan scale, so a scale of 2 doubles it.
        float bodyLength = WaterLeviathanMultipartLayout.bodyLength(god) * WaterFormLogic.getLeviathanScale(owner);
        var attachedFrame = WaterLeviathanClingLogic.frame(owner, 1.0f);
        if (attachedFrame != null) {
            Matrix4f[] frame = WaterLeviathanCombatGeometry.attachedTransforms(
                    attachedFrame.normal(), bodyLength, owner.tickCount + 1);
            List<WaterLeviathanMultipartLayout.PartSpec> attachedParts = WaterLeviathanMultipartLayout.parts();
            // Part i pairs with spec i, and the minimum keeps either list from being read past its
            // end.
            int attachedCount = Math.min(parts.length, attachedParts.size());
            for (int index = 0; index < attachedCount; index++) {
                AABB local = WaterLeviathanCombatGeometry.bounds(attachedParts.get(index), frame);
                // Frame bounds are local and are shifted to the cling point rather than to the
                // owner's position.
                parts[index].place(local.move(attachedFrame.point()));
            }
            for (int index = attachedCount; index < parts.length; index++) {
                parts[index].deactivate();
            }
            // The pose is cleared while clinging, so swimming resumes from a fresh pose; wasActive
            // stays true because parts were placed.
            pose.clear();
            saddleOffset = null;
            wasActive = true;
            return;
        }

        Vec3 movement = owner.position().subtract(new Vec3(owner.xOld, owner.yOld, owner.zOld));
        // Blocks moved since last tick times 7, clamped to 0..1: moving 0.1 gives 0.7, and
        // anything above about 0.143 gives 1.
        float speed = Mth.clamp((float) movement.length() * 7.0f, 0.0f, 1.0f);
        float bodyYaw = WaterLeviathanPoseLogic.bodyYaw(owner.getYRot(), owner.getDeltaMovement());
        float bodyPitch = WaterLeviathanPoseLogic.bodyPitch(
                owner.getXRot(), owner.getDeltaMovement(), owner.isInWaterOrBubble());
        // Both position arguments get the current position, and the time arguments use the same
        // 1.0 passed to frame and segmentTransforms.
        pose.update(
                owner.tickCount,
                1.0f,
                owner.position(),
                owner.position(),
                bodyYaw,
                bodyPitch,
                owner.isInWaterOrBubble(),
                bodyLength / 14.0f,
                speed,
                owner.swinging);

        Matrix4f[] frame = WaterLeviathanCombatGeometry.segmentTransforms(
                pose, bodyLength, owner.tickCount + 1.0f, 1.0f);
        // Read from the same transforms that place the hitboxes; this is the only path that leaves
        // it non-null.
        saddleOffset = WaterLeviathanCombatGeometry.saddleOffset(frame);
        List<WaterLeviathanMultipartLayout.PartSpec> specs = WaterLeviathanMultipartLayout.parts();
        int limit = Math.min(parts.length, specs.size());
        for (int index = 0; index < limit; index++) {
            WaterLeviathanMultipartLayout.PartSpec spec = specs.get(index);
            AABB local = WaterLeviathanCombatGeometry.bounds(spec, frame);
            // Unlike the clinging path, bounds here are offset from the owner's own position.
            parts[index].place(local.move(owner.position()));
        }
        for (int index = limit; index < parts.length; index++) {
            parts[index].deactivate();
        }
        wasActive = true;
    }

}
