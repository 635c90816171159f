package com.cyrivan.mixin.client;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ModelPart.class)
public interface ModelPartCubesAccessor {
    @Accessor("cubes")
    List<ModelPart.Cube> cyrivan$getCubes();

    @Mutable
    @Accessor("cubes")
    void cyrivan$setCubes(List<ModelPart.Cube> cubes);
}
