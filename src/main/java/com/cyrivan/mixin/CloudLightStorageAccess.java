/*
 * Exposes four private light-storage methods of LayerLightSectionStorage to mod code, letting the
 * sky light engine mixin check a section's light state and read or write a stored block level.
 */
package com.cyrivan.mixin;

import net.minecraft.world.level.lighting.LayerLightSectionStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LayerLightSectionStorage.class)
public interface CloudLightStorageAccess {
    @Invoker("storingLightForSection")
    boolean cyrivan$storingLightForSection(long sectionPos);

    @Invoker("lightOnInSection")
    boolean cyrivan$lightOnInSection(long sectionPos);

    @Invoker("getStoredLevel")
    int cyrivan$getStoredLevel(long blockPos);

    @Invoker("setStoredLevel")
    void cyrivan$setStoredLevel(long blockPos, int level);
}
