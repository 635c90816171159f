/*
 * Defines a harmful mob effect with the colour 0xB6A06D and no overrides.
 */
package com.cyrivan.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class FungalInfectionMobEffect extends MobEffect {
    public FungalInfectionMobEffect() {
        super(MobEffectCategory.HARMFUL, 0xB6A06D);
    }
}
