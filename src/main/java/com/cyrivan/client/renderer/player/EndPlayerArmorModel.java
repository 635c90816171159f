/*
 * Builds armor models whose limbs are rebuilt to line up with the enderman-proportioned player
 * body. bake picks a deformation by slot, bakes a fresh vanilla humanoid armor layer and copies
 * its seven named parts into an ordered map. It then swaps the chosen limbs for copies made by
 * fitLimb, whose cubes are EndSkinLimbCube wrappers around the originals. needsFit reports which
 * slots get refitted; any other slot comes back as an unchanged vanilla copy.
 */
package com.cyrivan.client.renderer.player;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.geom.LayerDefinitions;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

/**
 * Clones the vanilla humanoid armor parts and refits the limbs of the
 * chest, leg and feet pieces to the enderman body.
 */
public final class EndPlayerArmorModel {
    /**
     * Child names read from the baked vanilla root; the LinkedHashMap in bake keeps this order, so
     * the rebuilt root has the same children as the vanilla layer.
     */
    private static final List<String> PARTS = List.of(
            "head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg");

    private EndPlayerArmorModel() {
    }

    public static boolean needsFit(EquipmentSlot slot) {
        return slot == EquipmentSlot.CHEST || slot == EquipmentSlot.LEGS || slot == EquipmentSlot.FEET;
    }

    public static HumanoidArmorModel<LivingEntity> bake(EquipmentSlot slot) {
        // Leggings take the thinner inner deformation and every other slot the outer one, matching
        // the two vanilla armor layers.
        CubeDeformation deformation = slot == EquipmentSlot.LEGS
                ? LayerDefinitions.INNER_ARMOR_DEFORMATION
                : LayerDefinitions.OUTER_ARMOR_DEFORMATION;
        // Baking a fresh 64x32 layer on each call gives parts that can be replaced without
        // touching any shared vanilla model.
        ModelPart vanilla = LayerDefinition.create(HumanoidArmorModel.createBodyLayer(deformation), 64, 32).bakeRoot();
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        for (String name : PARTS) {
            parts.put(name, vanilla.getChild(name));
        }
        switch (slot) {
            case CHEST -> {
                // Arms keep their length and are only narrowed and shifted toward the shoulder.
                parts.computeIfPresent("right_arm", (name, part) -> fitLimb(part, 1.0F,
                        EndPlayerRenderGeometry.armCubeOffset(false, false), 0.0F));
                parts.computeIfPresent("left_arm", (name, part) -> fitLimb(part, 1.0F,
                        EndPlayerRenderGeometry.armCubeOffset(false, true), 0.0F));
            }
            // Leggings stretch by limbLengthScale, 30 / 12 = 2.5, with no shift, so they cover the
            // whole enderman leg.
            case LEGS -> fitLegs(parts, EndPlayerRenderGeometry.limbLengthScale(), 0.0F);
            case FEET -> {
                // Boots keep their length but move down to the end of the stretched legs.
                float ridePull = 12.0F * (EndPlayerRenderGeometry.limbLengthScale() - 1.0F);
                fitLegs(parts, 1.0F, ridePull);
            }
            default -> {
            }
        }
        // The new root holds no cubes of its own; the humanoid model finds its parts by child
        // name, so the refitted limbs take the place of the originals.
        return new HumanoidArmorModel<>(new ModelPart(List.of(), parts));
    }

    private static void fitLegs(Map<String, ModelPart> parts, float lengthScale, float offsetY) {
        parts.computeIfPresent("right_leg", (name, part) -> fitLimb(part, lengthScale, 0.0F, offsetY));
        parts.computeIfPresent("left_leg", (name, part) -> fitLimb(part, lengthScale, 0.0F, offsetY));
    }

    /**
     * Each cube of the original limb becomes an EndSkinLimbCube with the non-slim width factor 2 /
     * 4 = 0.5 and the given length scale and offsets. The copy takes the original's initial pose
     * and then its current pose, so pivot and rotation stay where vanilla put the limb.
     */
    private static ModelPart fitLimb(ModelPart original, float lengthScale, float offsetX, float offsetY) {
        ArrayList<ModelPart.Cube> cubes = new ArrayList<>();
        original.visit(new PoseStack(), (pose, path, index, cube) -> cubes.add(
                new EndSkinLimbCube(cube, EndPlayerRenderGeometry.limbWidthScale(false), lengthScale,
                        offsetX, offsetY)));
        ModelPart part = new ModelPart(cubes, Map.of());
        part.setInitialPose(original.getInitialPose());
        part.copyFrom(original);
        return part;
    }
}
