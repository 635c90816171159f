// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.Entity;

/** The endermite: four segments that wiggle. */
public class EndermiteModel<T extends Entity> extends HierarchicalModel<T> {
    private static final int SEGMENTS = 4;
    private final ModelPart root;
    private final ModelPart[] bodyParts = new ModelPart[SEGMENTS];

    public EndermiteModel(ModelPart root) {
        this.root = root;
        for (int i = 0; i < SEGMENTS; i++) bodyParts[i] = root.getChild("segment" + i);
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        float z = -3.5F;
        int[][] size = {{4, 3, 2}, {6, 4, 5}, {3, 3, 1}, {1, 2, 1}};
        for (int i = 0; i < SEGMENTS; i++) {
            // Texture rows are spaced a fixed 4 apart per segment here. Minecraft's endermite
            // takes each segment's texture offset from its own table, so the later segments here
            // map different parts of the texture.
            root.addOrReplaceChild("segment" + i, CubeListBuilder.create().texOffs(0, i * 4)
                    .addBox(size[i][0] * -0.5F, 0.0F, size[i][2] * -0.5F, size[i][0], size[i][1], size[i][2]), PartPose.offset(0.0F, 24 - size[i][1], z));
            if (i < SEGMENTS - 1) z += (size[i][2] + size[i + 1][2]) * 0.5F;
        }
        return LayerDefinition.create(mesh, 64, 32);
    }

    @Override public ModelPart root() { return root; }

    @Override public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        for (int i = 0; i < bodyParts.length; i++) {
            bodyParts[i].yRot = net.minecraft.util.Mth.cos(ageInTicks * 0.9F + i * 0.15F * (float) Math.PI) * (float) Math.PI * 0.01F * (1 + Math.abs(i - 2));
            bodyParts[i].x = net.minecraft.util.Mth.sin(ageInTicks * 0.9F + i * 0.15F * (float) Math.PI) * (float) Math.PI * 0.1F * Math.abs(i - 2);
        }
    }
}
