/*
 * Ordered necromancy modes, each tying a lowercase id and a translation key to one GodAbility.
 * next steps through the modes in declaration order and wraps around. byId maps stored ids back to
 * modes, with fallbacks for odd input.
 */
package com.cyrivan.game.undeath;

import com.cyrivan.game.ability.GodAbility;

import java.util.Locale;

public enum NecromancyMode {
  GRIP("grip", "cyrivan.necromancy_mode.grip", GodAbility.UNDEATHS_GRIP),
  MEND("mend", "cyrivan.necromancy_mode.mend", GodAbility.UNDEAD_MEND),
  POSSESS("possess", "cyrivan.necromancy_mode.possess", GodAbility.UNDEAD_POSSESSION),
  SENSE("sense", "cyrivan.necromancy_mode.sense", GodAbility.SENSE_MINIONS),
  STORE("store", "cyrivan.necromancy_mode.store", GodAbility.STORE_MINIONS),
  RECALL("recall", "cyrivan.necromancy_mode.recall", GodAbility.RECALL_MINIONS),
  RELEASE("release", "cyrivan.necromancy_mode.release", GodAbility.MINION_STORAGE);

  private final String id;
  private final String translationKey;
  private final GodAbility ability;

  NecromancyMode(String id,
                 String translationKey,
                 GodAbility ability) {
    this.id = id;
    this.translationKey = translationKey;
    this.ability = ability;
  }

  public String id() {
    return id;
  }

  public String translationKey() {
    return translationKey;
  }

  public GodAbility ability() {
    return ability;
  }

  public NecromancyMode next() {
    NecromancyMode[] modes = values();
    // After RELEASE this wraps back to GRIP.
    return modes[(ordinal() + 1) % modes.length];
  }

  public static NecromancyMode byId(String id) {
    if (id == null) return GRIP;
    // Ids match case-insensitively. recall and release are folded into STORE before the loop runs,
    // so byId never returns RECALL or RELEASE.
    String canonical = id.toLowerCase(Locale.ROOT);
    if ("recall".equals(canonical) || "release".equals(canonical)) return STORE;
    for (NecromancyMode mode : values()) {
      if (mode.id.equals(canonical)) return mode;
    }
    // Null or unknown ids fall back to GRIP.
    return GRIP;
  }
}
