/*
 * Builds one immutable profile per GodType when the class loads. Each profile holds the faith's
 * id, display name, alignment, colour, guide and translation keys and ability id lists, and
 * profiles are served by enum or by text id. buildProfiles fills an EnumMap through add, then
 * fails class initialisation if any GodType was left out, so get's IllegalArgumentException cannot
 * fire for a real GodType. byId maps user text back to a GodType by lower-casing it, rewriting
 * three aliases and scanning the profile ids.
 */
package com.cyrivan.game.alignment;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;

/** Gameplay vocabulary and abilities tied to each faith. */
public final class FaithProfiles {
    /**
     * The map is built during static initialisation; an IllegalStateException from buildProfiles
     * makes the class unusable rather than leaving a partial map.
     */
    private static final Map<GodType, FaithProfile> PROFILES = buildProfiles();

    private FaithProfiles() {}

    public static FaithProfile get(GodType godType) {
        FaithProfile profile = PROFILES.get(godType);
        if (profile == null) throw new IllegalArgumentException("Missing faith profile for " + godType);
        return profile;
    }

    public static GodType byId(String id) {
        if (id == null) return null;
        String normalized = id.toLowerCase(Locale.ROOT);
        // The aliases are the names that differ from the stored ids: the undeath enum name and the
        // Flora and Light display names. For example, "Flora" becomes "flora", then "plant", and
        // returns GodType.PLANT.
        if ("undeath".equals(normalized)) normalized = "death";
        else if ("flora".equals(normalized)) normalized = "plant";
        else if ("light".equals(normalized)) normalized = "life";
        // The id lookup is a linear scan over the profiles; unknown text returns null rather than
        // throwing, unlike get.
        for (FaithProfile profile : PROFILES.values()) {
            if (profile.id().equals(normalized)) return profile.godType();
        }
        return null;
    }

    private static Map<GodType, FaithProfile> buildProfiles() {
        EnumMap<GodType, FaithProfile> profiles = new EnumMap<>(GodType.class);
        // Each god list below holds all of that faith's follower ids plus its forge-essence id and
        // size_shift, which water followers already have. LIFE is the only GOOD faith, UNDEATH and
        // FUNGAL are EVIL, and the rest are NEUTRAL.
        add(profiles, GodType.LIFE, "life", "Light", FaithAlignment.GOOD, 0xFFF2A8,
                ChatFormatting.YELLOW,
                "cyrivan.guide.passive.life",
                "cyrivan.guide.holy_ground.effects.life",
                "forge_life_essence", "item.cyrivan.life_essence",
                List.of("life_aura", "light_beam", "light_weapon", "purify", "heal_blessing", "guardian_blessing"),
                List.of("life_aura", "light_beam", "light_weapon", "purify", "heal_blessing", "guardian_blessing", "forge_life_essence", "size_shift"),
                List.of());
        // The stored id is "death" while the enum constant is UNDEATH, which is why byId rewrites
        // "undeath".
        add(profiles, GodType.UNDEATH, "death", "Death", FaithAlignment.EVIL, 0x8C72B7,
                ChatFormatting.DARK_PURPLE,
                "cyrivan.guide.passive.undeath",
                "cyrivan.guide.holy_ground.effects.undeath",
                "forge_death_essence", "item.cyrivan.death_essence",
                List.of("undead_command", "deaths_heart", "deaths_grip", "undead_mend", "undead_possession", "sense_minions", "store_minions", "recall_minions", "release_minion"),
                List.of("undead_command", "deaths_heart", "deaths_grip", "undead_mend", "undead_possession", "sense_minions", "store_minions", "recall_minions", "release_minion", "forge_death_essence", "size_shift"),
                List.of());
        add(profiles, GodType.PLANT, "plant", "Flora", FaithAlignment.NEUTRAL, 0x79C461,
                ChatFormatting.GREEN,
                "cyrivan.guide.passive.plant",
                "cyrivan.guide.holy_ground.effects.plant",
                "forge_plant_essence", "item.cyrivan.plant_essence",
                List.of("grow_vine", "vine_grapple", "fertilize", "plant_snare", "bramble_hedge", "water_bloom", "heart_core"),
                List.of("grow_vine", "vine_grapple", "fertilize", "plant_snare", "bramble_hedge", "water_bloom", "forge_plant_essence", "size_shift", "heart_core"),
                List.of());
        // Water and wind share ChatFormatting.AQUA, so the scoreboard colour alone does not tell
        // these two faiths apart.
        add(profiles, GodType.WATER, "water", "Water", FaithAlignment.NEUTRAL, 0x74B6FF,
                ChatFormatting.AQUA,
                "cyrivan.guide.passive.water",
                "cyrivan.guide.holy_ground.effects.water",
                "forge_water_essence", "item.cyrivan.water_essence",
                List.of("tidal_wave", "wave_control", "undertow", "blood_sea", "size_shift"),
                List.of("tidal_wave", "wave_control", "undertow", "blood_sea", "forge_water_essence", "size_shift"),
                List.of());
        // Wind and end are the only faiths whose extra guide list is not empty.
        add(profiles, GodType.WIND, "wind", "Wind", FaithAlignment.NEUTRAL, 0x8BDAFF,
                ChatFormatting.AQUA,
                "cyrivan.guide.passive.wind",
                "cyrivan.guide.holy_ground.effects.wind",
                "forge_wind_essence", "item.cyrivan.wind_essence",
                List.of("wind_blast", "wind_jump", "wind_dash", "wind_swirl"),
                List.of("wind_blast", "wind_jump", "wind_dash", "wind_swirl", "forge_wind_essence", "size_shift"),
                List.of("wind_carry"));
        add(profiles, GodType.FIRE, "fire", "Fire", FaithAlignment.NEUTRAL, 0xFF8A47,
                ChatFormatting.GOLD,
                "cyrivan.guide.passive.fire",
                "cyrivan.guide.holy_ground.effects.fire",
                "forge_fire_essence", "item.cyrivan.fire_essence",
                List.of("fire_dash", "fire_breath", "detonate", "fire_overdrive"),
                List.of("fire_dash", "fire_breath", "detonate", "fire_overdrive", "forge_fire_essence", "size_shift"),
                List.of());
        add(profiles, GodType.END, "end", "End", FaithAlignment.NEUTRAL, 0xD7A0FF,
                ChatFormatting.LIGHT_PURPLE,
                "cyrivan.guide.passive.end",
                "cyrivan.guide.holy_ground.effects.end",
                "forge_end_essence", "item.cyrivan.end_essence",
                List.of("end_teleport", "void_anchor", "end_shapeshift", "spatial_rift"),
                List.of("end_teleport", "void_anchor", "end_shapeshift", "forge_end_essence", "size_shift", "spatial_rift"),
                List.of("shulker_bullet"));
        add(profiles, GodType.FUNGAL, "fungal", "Fungal", FaithAlignment.EVIL, 0xA87848,
                ChatFormatting.DARK_RED,
                "cyrivan.guide.passive.fungal",
                "cyrivan.guide.holy_ground.effects.fungal",
                "forge_fungal_essence", "item.cyrivan.fungal_essence",
                List.of("spore_burst", "biomass_feast", "corpse_recall", "hive_hunt", "fungal_blessing", "mushroom_shift", "cordyceps"),
                List.of("spore_burst", "biomass_feast", "corpse_recall", "hive_hunt", "forge_fungal_essence", "size_shift", "fungal_blessing", "mushroom_shift", "cordyceps"),
                List.of());
        // Completeness is checked against GodType itself, so an enum constant without a matching
        // add call fails at class load and not at first lookup.
        EnumSet<GodType> missing = EnumSet.allOf(GodType.class);
        missing.removeAll(profiles.keySet());
        if (!missing.isEmpty()) throw new IllegalStateException("Missing faith profiles for " + missing);
        // Map.copyOf returns an unmodifiable map, so callers of get cannot change the stored
        // profiles.
        return Map.copyOf(profiles);
    }

    private static void add(EnumMap<GodType, FaithProfile> profiles,
                            GodType godType,
                            String id,
                            String displayName,
                            FaithAlignment alignment,
                            int rgb,
                            ChatFormatting scoreboardColor,
                            String passiveGuideKey,
                            String holyGroundGuideKey,
                            String forgeEssenceAbilityId,
                            String essenceTranslationKey,
                            List<String> followerAbilityIds,
                            List<String> godAbilityIds,
                            List<String> extraGuideAbilityIds) {
        // List.copyOf makes the lists unmodifiable and throws NullPointerException on a null
        // element; a second add for the same GodType would replace the first without any error.
        profiles.put(godType, new FaithProfile(godType, id, displayName, alignment, rgb,
                scoreboardColor,
                passiveGuideKey, holyGroundGuideKey,
                forgeEssenceAbilityId, essenceTranslationKey,
                List.copyOf(followerAbilityIds), List.copyOf(godAbilityIds), List.copyOf(extraGuideAbilityIds)));
    }
}
