/*
 * Defines a beneficial status effect with a fixed colour and no added behaviour.
 */
package com.cyrivan.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class FungalImmunityMobEffect extends MobEffect {
  public FungalImmunityMobEffect() { super(MobEffectCategory.BENEFICIAL, 0xB7CC84); }
}
