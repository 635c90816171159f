/*
 * Defines a beneficial mob effect with the colour 0xD66B2A and no overrides.
 */
package com.cyrivan.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class WaterImmunityMobEffect extends MobEffect {
    public WaterImmunityMobEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xD66B2A);
    }
}
