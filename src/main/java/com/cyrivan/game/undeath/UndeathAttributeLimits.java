/*
 * Marks a fixed set of minion attributes with a zero-value permanent modifier. enabled reports
 * whether an instance carries that marker and belongs to the same set. sanitize clamps a requested
 * value into a finite range. An attribute reads as enabled only after enable has run on the
 * minion.
 */
package com.cyrivan.game.undeath;

import com.cyrivan.game.player.GodCombatLogic;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

public final class UndeathAttributeLimits {
  private static final ResourceLocation UNBOUNDED = ResourceLocation.fromNamespaceAndPath(
      "cyrivan", "undeath_unbounded_stat");

  private UndeathAttributeLimits() {
  }

  public static void enable(Mob minion) {
    if (!GodCombatLogic.isUndeathMinion(minion)) return;
    // This list matches the one in enabled, and the two must stay in sync.
    for (var attribute : List.of(Attributes.MAX_HEALTH, Attributes.ATTACK_DAMAGE,
        Attributes.MOVEMENT_SPEED, Attributes.FLYING_SPEED, Attributes.ARMOR,
        Attributes.ARMOR_TOUGHNESS, Attributes.ATTACK_SPEED, Attributes.ATTACK_KNOCKBACK)) {
      AttributeInstance instance = minion.getAttribute(attribute);
      // Absent attributes are skipped. The hasModifier check keeps repeat calls from adding the
      // marker twice.
      if (instance == null || instance.hasModifier(UNBOUNDED)) continue;
      // A zero-valued modifier marks the attribute as unbounded without changing its value.
      instance.addPermanentModifier(new AttributeModifier(UNBOUNDED, 0, AttributeModifier.Operation.ADD_VALUE));
    }
  }

  public static boolean enabled(AttributeInstance instance) {
    return instance.hasModifier(UNBOUNDED)
        && List.of(Attributes.MAX_HEALTH, Attributes.ATTACK_DAMAGE,
            Attributes.MOVEMENT_SPEED, Attributes.FLYING_SPEED, Attributes.ARMOR,
            Attributes.ARMOR_TOUGHNESS, Attributes.ATTACK_SPEED, Attributes.ATTACK_KNOCKBACK)
            .contains(instance.getAttribute());
  }

  public static double sanitize(Attribute attribute, double requested) {
    // Ranged attributes keep their own minimum, and others floor at 0. The cap is Float.MAX_VALUE,
    // not the attribute's own maximum.
    double minimum = attribute instanceof RangedAttribute ranged
        ? ranged.getMinValue()
        : 0.0D;
    return finiteValue(requested, minimum, attribute.getDefaultValue());
  }

  static double finiteValue(double requested, double minimum, double fallback) {
    // NaN becomes the fallback. Infinities are clamped, so positive infinity becomes
    // Float.MAX_VALUE and negative infinity becomes the minimum.
    if (Double.isNaN(requested)) return fallback;
    return Math.clamp(requested, minimum, Float.MAX_VALUE);
  }
}
