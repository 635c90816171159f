/*
 * Defines the catalogue of god abilities as immutable records, each with an id, a translation key,
 * a base cooldown in ticks, a follower faith cost, a HUD icon and a HUD key hint. The constants
 * are built through small profile helpers, which give shared cooldowns to menus, essence forging,
 * size shifting and plant placement. Every ability listed in ALL_ABILITIES is indexed by its id,
 * and an alias table maps alternate ids onto current ones before lookup. Which abilities a god
 * type and role receive comes from FaithProfiles. The cooldown and cost used at runtime come from
 * GodConfig, which is given the base values stored here.
 */
package com.cyrivan.game.ability;

import com.cyrivan.config.GodConfig;
import com.cyrivan.data.DivineRole;
import com.cyrivan.game.alignment.FaithProfiles;
import com.cyrivan.game.alignment.GodType;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Each instance is a fixed definition shared by all players. The cooldownTicks and
 * followerFaithCost components hold unadjusted defaults, and callers that need the effective
 * values go through the configured accessors.
 */
public record GodAbility(String id, String translationKey, int cooldownTicks, int followerFaithCost, String hudIcon, String hudKeyHint) {
    /**
     * Menu-style abilities start with no cooldown, and menuProfile also gives them a faith cost of
     * zero.
     */
    private static final int MENU_COOLDOWN_TICKS = 0;
    /**
     * All six forge essence abilities share this 600-tick base cooldown and the "V" key hint
     * through forgeEssenceProfile; only their HUD icons differ.
     */
    private static final int FORGE_ESSENCE_COOLDOWN_TICKS = 600;
    private static final int SIZE_SHIFT_COOLDOWN_TICKS = 20;
    private static final int PLANT_PLACEMENT_COOLDOWN_TICKS = 20;

    /**
     * Groups the four fields other than the id and key so that helpers can build them once and the
     * constants can share them.
     */
    private record AbilityProfile(int cooldownTicks, int followerFaithCost, String hudIcon, String hudKeyHint) {
    }

    /**
     * Unpacks the profile into the record's components. The profile object itself is not kept.
     */
    private static GodAbility ability(String id, String translationKey, AbilityProfile profile) {
        return new GodAbility(id, translationKey, profile.cooldownTicks(), profile.followerFaithCost(), profile.hudIcon(), profile.hudKeyHint());
    }

    private static AbilityProfile profile(int cooldownTicks, int followerFaithCost, String hudIcon, String hudKeyHint) {
        return new AbilityProfile(cooldownTicks, followerFaithCost, hudIcon, hudKeyHint);
    }

    /**
     * Gives a zero cooldown and a zero faith cost. The menu's icon and key hint are passed in.
     */
    private static AbilityProfile menuProfile(String hudIcon, String hudKeyHint) {
        return profile(MENU_COOLDOWN_TICKS, 0, hudIcon, hudKeyHint);
    }

    private static AbilityProfile forgeEssenceProfile(String hudIcon) {
        return profile(FORGE_ESSENCE_COOLDOWN_TICKS, 0, hudIcon, "V");
    }

    private static AbilityProfile sizeShiftProfile() {
        return profile(SIZE_SHIFT_COOLDOWN_TICKS, 0, "Sz", "B");
    }

    /**
     * Used by GROW_VINE, PLANT_SNARE, BRAMBLE_HEDGE and WATER_BLOOM, which all get the 20-tick
     * cooldown but set their own faith costs of 6, 10, 5 and 8.
     */
    private static AbilityProfile plantPlacementProfile(int followerFaithCost, String hudIcon, String hudKeyHint) {
        return profile(PLANT_PLACEMENT_COOLDOWN_TICKS, followerFaithCost, hudIcon, hudKeyHint);
    }

    // Config accessors applied at runtime
    public int configuredCooldownTicks()     { return GodConfig.abilityCooldownTicks(cooldownTicks); }
    /**
     * Like configuredCooldownTicks above, this hands the base value to GodConfig and returns
     * whatever it yields. Gameplay code that charges faith should call this rather than read
     * followerFaithCost directly.
     */
    public int configuredFollowerFaithCost() { return GodConfig.followerFaithCost(followerFaithCost); }

    /**
     * Constant names do not always match ids, and lookups only use the id string. For example,
     * UNDEATH_COMMAND has the id "undead_command".
     */
    public static final GodAbility UNDEATH_COMMAND = ability("undead_command", "cyrivan.ability.undead_command", profile(20, 0, "Cm", "Z"));
    /**
     * The id here is "deaths_heart"; byId also resolves "undeaths_heart" to this instance through
     * ABILITY_ID_ALIASES.
     */
    public static final GodAbility UNDEATHS_HEART = ability("deaths_heart", "cyrivan.ability.deaths_heart", profile(480, 60, "O", "X"));
    public static final GodAbility NECROMANCY_MENU = ability("necromancy_menu", "cyrivan.ability.necromancy_menu", menuProfile("Ne", "C"));
    public static final GodAbility UNDEATHS_GRIP = ability("deaths_grip", "cyrivan.ability.deaths_grip", profile(200, 20, "S", "C"));
    public static final GodAbility UNDEAD_MEND = ability("undead_mend", "cyrivan.ability.undead_mend", profile(160, 18, "Um", "C"));
    public static final GodAbility UNDEAD_POSSESSION = ability("undead_possession", "cyrivan.ability.undead_possession", profile(40, 12, "Ps", "C"));
    public static final GodAbility SENSE_MINIONS = ability("sense_minions", "cyrivan.ability.sense_minions", profile(400, 10, "Se", "C"));
    public static final GodAbility STORE_MINIONS = ability("store_minions", "cyrivan.ability.store_minions", profile(20, 0, "St", "C"));
    public static final GodAbility RECALL_MINIONS = ability("recall_minions", "cyrivan.ability.recall_minions", profile(60, 0, "Rc", "C"));
    /**
     * MINION_STORAGE below is the same instance, not a copy, so it shares this id and appears only
     * once in ALL_ABILITIES.
     */
    public static final GodAbility RELEASE_MINION = ability("release_minion", "cyrivan.ability.release_minion", profile(20, 0, "Rl", "C"));
    /**
     * Minion Storage kept the id of the ability it replaced, so loadouts saved with
     * "release_minion" still find it.
     */
    public static final GodAbility MINION_STORAGE = RELEASE_MINION;
    public static final GodAbility FORGE_UNDEATH_ESSENCE = ability("forge_death_essence", "cyrivan.ability.forge_death_essence", forgeEssenceProfile("Ur"));
    public static final GodAbility LIFE_AURA = ability("life_aura", "cyrivan.ability.life_aura", profile(240, 35, "Th", "Z"));
    public static final GodAbility BLESSING_MENU = ability("blessing_menu", "cyrivan.ability.blessing_menu", menuProfile("Bl", "C"));
    public static final GodAbility LIGHT_WEAPON = ability("light_weapon", "cyrivan.ability.light_weapon", profile(200, 35, "L", "C"));
    public static final GodAbility PURIFY = ability("purify", "cyrivan.ability.purify", profile(160, 22, "Pu", "C"));
    public static final GodAbility HEAL_BLESSING = ability("heal_blessing", "cyrivan.ability.heal_blessing", profile(160, 26, "He", "C"));
    public static final GodAbility GUARDIAN_BLESSING = ability("guardian_blessing", "cyrivan.ability.guardian_blessing", profile(240, 28, "Gb", "C"));
    public static final GodAbility LIGHT_BEAM = ability("light_beam", "cyrivan.ability.light_beam", profile(140, 27, "Ph", "X"));
    public static final GodAbility FORGE_LIFE_ESSENCE = ability("forge_life_essence", "cyrivan.ability.forge_life_essence", forgeEssenceProfile("An"));
    public static final GodAbility VINE_GRAPPLE = ability("vine_grapple", "cyrivan.ability.vine_grapple", profile(60, 8, "Gh", "X"));
    public static final GodAbility PLANT_MENU = ability("plant_menu", "cyrivan.ability.plant_menu", menuProfile("Pl", "Z"));
    /**
     * HEART_CORE has an empty key hint, as do BLOOD_SEA, WIND_SWIRL, WIND_CARRY, FIRE_OVERDRIVE
     * and the fungal abilities HIVE_HUNT through CORDYCEPS.
     */
    public static final GodAbility HEART_CORE = ability("heart_core", "cyrivan.ability.heart_core", menuProfile("Hc", ""));
    /**
     * Reuses PLANT_MENU's translation key and icon but has its own id. It is not listed in
     * ALL_ABILITIES, so byId("plant_placement") returns null, and this constant is reachable only
     * by direct reference.
     */
    public static final GodAbility PLANT_PLACEMENT = ability("plant_placement", "cyrivan.ability.plant_menu", profile(PLANT_PLACEMENT_COOLDOWN_TICKS, 0, "Pl", "Z"));
    /**
     * The translation key names plant growth blessing while the id is "fertilize", so renaming
     * either one leaves the other unchanged.
     */
    public static final GodAbility FERTILIZE = ability("fertilize", "cyrivan.ability.plant_growth_blessing", profile(20, 4, "Fe", "C"));
    public static final GodAbility GROW_VINE = ability("grow_vine", "cyrivan.ability.grow_vine", plantPlacementProfile(6, "V", "Z"));
    public static final GodAbility PLANT_SNARE = ability("plant_snare", "cyrivan.ability.plant_snare", plantPlacementProfile(10, "Sn", "C"));
    public static final GodAbility BRAMBLE_HEDGE = ability("bramble_hedge", "cyrivan.ability.bramble_hedge", plantPlacementProfile(5, "Br", "V"));
    public static final GodAbility WATER_BLOOM = ability("water_bloom", "cyrivan.ability.water_bloom", plantPlacementProfile(8, "Wa", "B"));
    public static final GodAbility FORGE_PLANT_ESSENCE = ability("forge_plant_essence", "cyrivan.ability.forge_plant_essence", forgeEssenceProfile("Se"));
    public static final GodAbility TIDAL_WAVE = ability("tidal_wave", "cyrivan.ability.tidal_wave", profile(160, 16, "Wb", "Z"));
    public static final GodAbility WAVE_CONTROL = ability("wave_control", "cyrivan.ability.wave_control", profile(200, 24, "Wc", "X"));
    public static final GodAbility UNDERTOW = ability("undertow", "cyrivan.ability.undertow", profile(240, 20, "Un", "C"));
    /**
     * A zero cooldown and a zero faith cost, before GodConfig adjusts them. WIND_CARRY and
     * FIRE_OVERDRIVE are defined the same way.
     */
    public static final GodAbility BLOOD_SEA = ability("blood_sea", "cyrivan.ability.blood_sea", profile(0, 0, "Bs", ""));
    public static final GodAbility FORGE_WATER_ESSENCE = ability("forge_water_essence", "cyrivan.ability.forge_water_essence", forgeEssenceProfile("Ti"));
    public static final GodAbility WIND_BLAST = ability("wind_blast", "cyrivan.ability.wind_blast", profile(80, 10, "Wi", "Z"));
    public static final GodAbility WIND_JUMP = ability("wind_jump", "cyrivan.ability.wind_jump", profile(80, 10, "Up", "X"));
    public static final GodAbility WIND_DASH = ability("wind_dash", "cyrivan.ability.wind_dash", profile(60, 8, "Da", "C"));
    public static final GodAbility WIND_SWIRL = ability("wind_swirl", "cyrivan.ability.wind_swirl", profile(240, 18, "Ws", ""));
    public static final GodAbility WIND_CARRY = ability("wind_carry", "cyrivan.ability.wind_carry", profile(0, 0, "Ca", ""));
    public static final GodAbility FORGE_WIND_ESSENCE = ability("forge_wind_essence", "cyrivan.ability.forge_wind_essence", forgeEssenceProfile("Ga"));
    public static final GodAbility FIRE_DASH = ability("fire_dash", "cyrivan.ability.fire_dash", profile(80, 10, "Fd", "Z"));
    public static final GodAbility FIRE_BREATH = ability("fire_breath", "cyrivan.ability.fire_breath", profile(200, 18, "Fb", "X"));
    /**
     * At 1200 ticks this is the longest base cooldown in the catalogue, twice that of the forge
     * essence abilities.
     */
    public static final GodAbility DETONATE = ability("detonate", "cyrivan.ability.detonate", profile(1200, 22, "Dt", "C"));
    public static final GodAbility FIRE_OVERDRIVE = ability("fire_overdrive", "cyrivan.ability.fire_overdrive", profile(0, 0, "Ov", ""));
    public static final GodAbility FORGE_FIRE_ESSENCE = ability("forge_fire_essence", "cyrivan.ability.forge_fire_essence", forgeEssenceProfile("Py"));
    public static final GodAbility END_TELEPORT = ability("end_teleport", "cyrivan.ability.end_teleport", profile(100, 12, "Et", "Z"));
    public static final GodAbility SHULKER_BULLET = ability("shulker_bullet", "cyrivan.ability.shulker_bullet", profile(65, 18, "Sb", "X"));
    public static final GodAbility SHAPESHIFT = ability("end_shapeshift", "cyrivan.ability.end_shapeshift", menuProfile("Sh", "C"));
    public static final GodAbility VOID_ANCHOR = ability("void_anchor", "cyrivan.ability.void_anchor", profile(200, 16, "Va", "X"));
    public static final GodAbility SPATIAL_RIFT = ability("spatial_rift", "cyrivan.ability.spatial_rift", profile(400, 28, "Sr", "X"));
    public static final GodAbility FORGE_END_ESSENCE = ability("forge_end_essence", "cyrivan.ability.forge_end_essence", forgeEssenceProfile("En"));
    public static final GodAbility SPORE_BURST = ability("spore_burst", "cyrivan.ability.spore_burst", profile(160, 18, "Sp", "Z"));
    public static final GodAbility BIOMASS_FEAST = ability("biomass_feast", "cyrivan.ability.biomass_feast", profile(20, 8, "Bm", "X"));
    public static final GodAbility CORPSE_RECALL = ability("corpse_recall", "cyrivan.ability.corpse_recall", profile(240, 24, "Cr", "C"));
    public static final GodAbility HIVE_HUNT = ability("hive_hunt", "cyrivan.ability.hive_hunt", profile(100, 0, "Hh", ""));
    public static final GodAbility FUNGAL_BLESSING = ability("fungal_blessing", "cyrivan.ability.fungal_blessing", profile(400, 20, "Fg", ""));
    public static final GodAbility MUSHROOM_SHIFT = ability("mushroom_shift", "cyrivan.ability.mushroom_shift", profile(20, 0, "Ms", ""));
    public static final GodAbility CORDYCEPS = ability("cordyceps", "cyrivan.ability.cordyceps", profile(600, 24, "Cy", ""));
    public static final GodAbility FORGE_FUNGAL_ESSENCE = ability("forge_fungal_essence", "cyrivan.ability.forge_fungal_essence", forgeEssenceProfile("My"));
    /**
     * Built by sizeShiftProfile: 20 ticks, no faith cost, icon "Sz", key "B".
     */
    public static final GodAbility SIZE_SHIFT = ability("size_shift", "cyrivan.ability.size_shift", sizeShiftProfile());

    /**
     * Static fields initialise in textual order, so every constant above is already set when this
     * runs; List.of would throw on a null element. A new ability must be added here, or byId
     * cannot find it. The order here is the order allAbilities returns.
     */
    private static final List<GodAbility> ALL_ABILITIES = List.of(
        UNDEATH_COMMAND,
        UNDEATHS_HEART,
        NECROMANCY_MENU,
        UNDEATHS_GRIP,
        UNDEAD_MEND,
        UNDEAD_POSSESSION,
        SENSE_MINIONS,
        STORE_MINIONS,
        RECALL_MINIONS,
        RELEASE_MINION,
        FORGE_UNDEATH_ESSENCE,
        LIFE_AURA,
        BLESSING_MENU,
        LIGHT_WEAPON,
        PURIFY,
        HEAL_BLESSING,
        GUARDIAN_BLESSING,
        LIGHT_BEAM,
        FORGE_LIFE_ESSENCE,
        PLANT_MENU,
        HEART_CORE,
        VINE_GRAPPLE,
        FERTILIZE,
        GROW_VINE,
        PLANT_SNARE,
        BRAMBLE_HEDGE,
        WATER_BLOOM,
        FORGE_PLANT_ESSENCE,
        TIDAL_WAVE,
        WAVE_CONTROL,
        UNDERTOW,
        BLOOD_SEA,
        FORGE_WATER_ESSENCE,
        WIND_BLAST,
        WIND_JUMP,
        WIND_DASH,
        WIND_SWIRL,
        WIND_CARRY,
        FORGE_WIND_ESSENCE,
        FIRE_DASH,
        FIRE_BREATH,
        DETONATE,
        FIRE_OVERDRIVE,
        FORGE_FIRE_ESSENCE,
        END_TELEPORT,
        SHULKER_BULLET,
        SHAPESHIFT,
        VOID_ANCHOR,
        SPATIAL_RIFT,
        FORGE_END_ESSENCE,
        SPORE_BURST,
        BIOMASS_FEAST,
        CORPSE_RECALL,
        HIVE_HUNT,
        FUNGAL_BLESSING,
        MUSHROOM_SHIFT,
        CORDYCEPS,
        FORGE_FUNGAL_ESSENCE,
        SIZE_SHIFT
    );

    /**
     * Collectors.toUnmodifiableMap throws IllegalStateException on a duplicate key. Two abilities
     * sharing an id would therefore make class initialisation fail instead of letting one silently
     * replace the other.
     */
    private static final Map<String, GodAbility> ABILITIES_BY_ID = ALL_ABILITIES.stream()
        .collect(Collectors.toUnmodifiableMap(GodAbility::id, ability -> ability));

    /**
     * Maps alternate ids to current ids, for example "undeaths_grip" to "deaths_grip". Only the
     * key side is checked for duplicates by Map.ofEntries, and each value must be an id present in
     * ABILITIES_BY_ID for the alias to resolve.
     */
    private static final Map<String, String> ABILITY_ID_ALIASES = Map.ofEntries(
        Map.entry("undeaths_heart", UNDEATHS_HEART.id()),
        Map.entry("undeaths_grip", UNDEATHS_GRIP.id()),
        Map.entry("forge_undeath_essence", FORGE_UNDEATH_ESSENCE.id())
    );

    /**
     * Returns the unmodifiable list itself, so callers share one instance and any attempt to add
     * or remove throws.
     */
    public static List<GodAbility> allAbilities() {
        return ALL_ABILITIES;
    }

    /**
     * The per-role list comes from the faith profile for the given god type; this class does not
     * filter it.
     */
    public static List<GodAbility> forAlignment(GodType godType, DivineRole role) {
        return FaithProfiles.get(godType).abilities(role);
    }

    /**
     * Convenience overload: true selects DivineRole.FOLLOWER and false selects DivineRole.GOD.
     */
    public static List<GodAbility> forAlignment(GodType godType, boolean follower) {
        return forAlignment(godType, follower ? DivineRole.FOLLOWER : DivineRole.GOD);
    }

    /**
     * Returns null for a null id as well as for any id that is neither an alias nor a known id, so
     * callers must null-check the result.
     */
    public static GodAbility byId(String id) {
        if (id == null) {
            return null;
        }
        // The alias is resolved first and the id falls back to itself. For example,
        // "undeaths_heart" becomes "deaths_heart" and yields UNDEATHS_HEART, while "deaths_heart"
        // is not an alias key and is looked up unchanged.
        return ABILITIES_BY_ID.get(ABILITY_ID_ALIASES.getOrDefault(id, id));
    }
}
