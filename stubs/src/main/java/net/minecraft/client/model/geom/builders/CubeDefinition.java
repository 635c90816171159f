// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.model.geom.builders;

import java.util.Set;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.Direction;

/** One box of a part definition. */
public final class CubeDefinition {
    private final String comment;
    private final float originX, originY, originZ, dimX, dimY, dimZ;
    private final CubeDeformation grow;
    private final boolean mirror;
    private final int texU, texV;
    private final Set<Direction> visibleFaces;

    CubeDefinition(String comment, int texU, int texV, float originX, float originY, float originZ, float dimX, float dimY, float dimZ,
            CubeDeformation grow, boolean mirror, Set<Direction> visibleFaces) {
        this.comment = comment;
        this.texU = texU;
        this.texV = texV;
        this.originX = originX;
        this.originY = originY;
        this.originZ = originZ;
        this.dimX = dimX;
        this.dimY = dimY;
        this.dimZ = dimZ;
        this.grow = grow;
        this.mirror = mirror;
        this.visibleFaces = visibleFaces;
    }

    /**
     * Passes texWidth and texHeight unscaled. Minecraft multiplies them by the cube's texture
     * scale, which this stub does not store.
     */
    public ModelPart.Cube bake(int texWidth, int texHeight) {
        return new ModelPart.Cube(texU, texV, originX, originY, originZ, dimX, dimY, dimZ, grow.growX, grow.growY, grow.growZ, mirror,
                texWidth, texHeight, visibleFaces);
    }
}
