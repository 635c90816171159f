package com.cyrivan.client.renderer.fungal;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;

/** Access to a model part's fungal growth cubes. */
public interface FungalGrowthSurfaceAccess {
    /**
     * Returns the fungal growth cubes held for this model part.
     */
    List<ModelPart.Cube> cyrivan$growthCubes();
}
