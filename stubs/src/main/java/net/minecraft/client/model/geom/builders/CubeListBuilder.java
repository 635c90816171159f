// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.Direction;

/** Builds the boxes of a part. */
public class CubeListBuilder {
    private static final Set<Direction> ALL_VISIBLE = EnumSet.allOf(Direction.class);
    private final List<CubeDefinition> cubes = new ArrayList<>();
    private int xTexOffs;
    private int yTexOffs;
    private boolean mirror;

    public static CubeListBuilder create() { return new CubeListBuilder(); }

    public CubeListBuilder texOffs(int x, int y) { xTexOffs = x; yTexOffs = y; return this; }
    public CubeListBuilder mirror() { return mirror(true); }
    public CubeListBuilder mirror(boolean mirror) { this.mirror = mirror; return this; }

    /**
     * Minecraft's version also sets the builder's texture offset to texU and texV, so later boxes
     * inherit it. This stub leaves the builder's offset unchanged.
     */
    public CubeListBuilder addBox(String comment, float x, float y, float z, int w, int h, int d, CubeDeformation grow, int texU, int texV) {
        cubes.add(new CubeDefinition(comment, texU, texV, x, y, z, w, h, d, grow, mirror, ALL_VISIBLE));
        return this;
    }
    public CubeListBuilder addBox(String comment, float x, float y, float z, int w, int h, int d, int texU, int texV) {
        return addBox(comment, x, y, z, w, h, d, CubeDeformation.NONE, texU, texV);
    }
    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d) { return addBox(x, y, z, w, h, d, CubeDeformation.NONE); }
    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d, Set<Direction> visibleFaces) {
        cubes.add(new CubeDefinition(null, xTexOffs, yTexOffs, x, y, z, w, h, d, CubeDeformation.NONE, mirror, visibleFaces));
        return this;
    }
    public CubeListBuilder addBox(String comment, float x, float y, float z, float w, float h, float d) {
        cubes.add(new CubeDefinition(comment, xTexOffs, yTexOffs, x, y, z, w, h, d, CubeDeformation.NONE, mirror, ALL_VISIBLE));
        return this;
    }
    public CubeListBuilder addBox(String comment, float x, float y, float z, float w, float h, float d, CubeDeformation grow) {
        cubes.add(new CubeDefinition(comment, xTexOffs, yTexOffs, x, y, z, w, h, d, grow, mirror, ALL_VISIBLE));
        return this;
    }
    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d, boolean mirror) {
        cubes.add(new CubeDefinition(null, xTexOffs, yTexOffs, x, y, z, w, h, d, CubeDeformation.NONE, mirror, ALL_VISIBLE));
        return this;
    }
    /**
     * texScaleU and texScaleV are ignored here. Minecraft keeps them and scales the texture size
     * by them when baking, so the cloak's 1.0 and 0.5 have no effect in this stub.
     */
    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d, CubeDeformation grow, float texScaleU, float texScaleV) {
        cubes.add(new CubeDefinition(null, xTexOffs, yTexOffs, x, y, z, w, h, d, grow, mirror, ALL_VISIBLE));
        return this;
    }
    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d, CubeDeformation grow) {
        cubes.add(new CubeDefinition(null, xTexOffs, yTexOffs, x, y, z, w, h, d, grow, mirror, ALL_VISIBLE));
        return this;
    }

    public List<CubeDefinition> getCubes() { return List.copyOf(cubes); }
}
