package com.cyrivan.client.renderer.player;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Set;

import net.minecraft.client.model.geom.ModelPart;

/**
 * Draws a player limb cube with enderman proportions: scaled in width by the
 * given factor, halved in depth, stretched by the length scale and shifted by
 * the given offsets.
 */
public final class EndSkinLimbCube extends ModelPart.Cube {
    private final ModelPart.Cube source;
    private final float widthScale;
    private final float lengthScale;
    private final float offsetX;
    private final float offsetY;
    /**
     * Reused by every compile on this instance; each call overwrites its single entry.
     */
    private final PoseStack local = new PoseStack();

    public EndSkinLimbCube(ModelPart.Cube source, float widthScale, float offsetX, float offsetY) {
        this(source, widthScale, EndPlayerRenderGeometry.limbLengthScale(), offsetX, offsetY);
    }

    /**
     * Uses an explicit length scale instead of the default enderman limb
     * length.
     */
    EndSkinLimbCube(ModelPart.Cube source, float widthScale, float lengthScale,
                    float offsetX, float offsetY) {
        // These bounds equal the source bounds after the scale and shift applied in compile. With
        // an empty face set the cube has no polygons of its own; all drawing goes through compile.
        super(0, 0,
                source.minX * widthScale + offsetX,
                source.minY * lengthScale + offsetY,
                source.minZ * 0.5F,
                (source.maxX - source.minX) * widthScale,
                (source.maxY - source.minY) * lengthScale,
                (source.maxZ - source.minZ) * 0.5F,
                0, 0, 0,
                false, 64, 64, Set.of());
        this.source = source;
        this.widthScale = widthScale;
        this.lengthScale = lengthScale;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    @Override
    public void compile(PoseStack.Pose pose, VertexConsumer buffer, int light, int overlay, int color) {
        // Overwrites the entry instead of pushing, so transforms from the previous call never
        // build up.
        local.last().pose().set(pose.pose());
        local.last().normal().set(pose.normal());
        // The translation comes before the scale, so the offsets, in 1/16-block units, are not
        // scaled. A point p lands at offset + scale * p, matching the bounds passed to super.
        local.translate(offsetX / 16.0F, offsetY / 16.0F, 0.0F);
        local.scale(widthScale, lengthScale, 0.5F);
        source.compile(local.last(), buffer, light, overlay, color);
    }
}
