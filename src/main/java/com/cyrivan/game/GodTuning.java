/*
 * Gathers the tuning values for god and follower mechanics in one place: ResourceLocation ids in
 * the cyrivan namespace, health, scale and range totals, tick counts, damage numbers and string
 * keys. Many values are private constants that static accessors return unchanged. Some accessors
 * instead hand their built-in default to GodConfig and return whatever comes back, so callers must
 * use the accessor, not the constant, to see that result. Many constants are derived from others
 * when the class initializes, so changing a base value moves every value built on it, while
 * decimal literals stay where they are. The only state is static finals, and the class cannot be
 * instantiated.
 */
package com.cyrivan.game;

import com.cyrivan.config.GodConfig;

import net.minecraft.resources.ResourceLocation;

/**
 * A static-only holder: every field is static final, every method is a static getter, and the
 * private constructor below prevents instances.
 */
public final class GodTuning {
    /**
     * Each id here uses the cyrivan namespace with a path that differs from every other id in this
     * class, so no two of them compare equal. A new id that reused one of these paths would be
     * equal to the existing one.
     */
    public static final ResourceLocation GOD_MAX_HEALTH_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("cyrivan", "god_max_health");
    public static final ResourceLocation GOD_SCALE_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("cyrivan", "god_scale");
    public static final ResourceLocation GOD_CROUCH_SCALE_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("cyrivan", "god_crouch_scale");
    public static final ResourceLocation GOD_STEP_HEIGHT_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("cyrivan", "god_step_height");
    /**
     * Four separate step-height ids (rooted plant, divine size, fungal mantle, endermite) sit
     * alongside GOD_STEP_HEIGHT_MODIFIER_ID. Their distinct paths keep them from matching one
     * another.
     */
    public static final ResourceLocation ROOTED_PLANT_STEP_HEIGHT_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("cyrivan", "rooted_plant_step_height");
    public static final ResourceLocation DIVINE_SIZE_STEP_HEIGHT_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("cyrivan", "divine_size_step_height");
    public static final ResourceLocation FUNGAL_MANTLE_STEP_HEIGHT_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("cyrivan", "fungal_mantle_step_height");
    public static final ResourceLocation ENDERMITE_STEP_HEIGHT_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("cyrivan", "endermite_step_height");
    public static final ResourceLocation DIVINE_SPEED_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("cyrivan", "divine_speed");
    public static final ResourceLocation FIRE_OVERDRIVE_SPEED_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("cyrivan", "fire_overdrive_speed");
    /**
     * This is the only numeric amount placed among the ids. It is public and has no getter. The
     * matching duration, FIRE_OVERDRIVE_DURATION_TICKS, is private and is read through
     * fireOverdriveDurationTicks().
     */
    public static final double FIRE_OVERDRIVE_SPEED_BONUS = 0.25;
    public static final ResourceLocation DIVINE_ATTACK_DAMAGE_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("cyrivan", "divine_attack_damage");
    public static final ResourceLocation DIVINE_ATTACK_KNOCKBACK_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("cyrivan", "divine_attack_knockback");
    public static final ResourceLocation DIVINE_ENTITY_REACH_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("cyrivan", "divine_entity_reach");
    public static final ResourceLocation DIVINE_BLOCK_REACH_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("cyrivan", "divine_block_reach");
    public static final ResourceLocation WIND_SPEED_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("cyrivan", "wind_speed");
    public static final ResourceLocation UNDEATH_LIGHT_PENALTY_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("cyrivan", "undeath_light_penalty");
    public static final ResourceLocation LIFE_DARK_PENALTY_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("cyrivan", "life_dark_penalty");

    /**
     * These are the base totals the health getters build on. Follower totals add a per-element
     * bonus to 20, and god totals add one to BASE_GOD_HEALTH_TOTAL (30), for example
     * lifeFollowerHealthTotal() = 20 + 5 = 25.
     */
    public static final double BASE_FOLLOWER_HEALTH_TOTAL = 20.0;
    public static final double BASE_GOD_HEALTH_TOTAL = 30.0;
    /**
     * DEFAULT_GOD_HEALTH_BONUS feeds many derived values: GOD_MAX_HEALTH_TOTAL (60),
     * LIFE_GOD_HEALTH_BONUS (40), the life dark penalty (20), the fire, water and fungal god weak
     * and strong bonuses (20 and 40), and the undeath god light penalty (10). Changing it shifts
     * all of them together.
     */
    public static final double DEFAULT_GOD_HEALTH_BONUS = 30.0;
    /**
     * 30 + 30 = 60. defaultGodHealthTotal() returns this total, not the bonus.
     */
    public static final double GOD_MAX_HEALTH_TOTAL = BASE_GOD_HEALTH_TOTAL + DEFAULT_GOD_HEALTH_BONUS;
    public static final double DEFAULT_PLAYER_SCALE_TOTAL = 1.0;
    /**
     * Both operands are double literals, so this is about 1.389. Written as 25 / 18, integer
     * division would give 1 before widening.
     */
    public static final double GOD_SCALE_TOTAL = 25.0 / 18.0;
    /**
     * 31/24 is about 1.292, a little below GOD_SCALE_TOTAL. Like the line above, it uses double
     * operands so the division is not truncated.
     */
    public static final double GOD_CROUCH_FIT_SCALE_TOTAL = 31.0 / 24.0;
    public static final double LIFE_FOLLOWER_SCALE_TOTAL = 1.25;
    /**
     * This literal equals GOD_SCALE_TOTAL × 1.1 (25/18 × 1.1 = 1.52777…). It is written as a
     * number rather than derived, so it will not follow a change to GOD_SCALE_TOTAL.
     */
    public static final double LIFE_GOD_SCALE_TOTAL = 1.5277777777777777;
    /**
     * This is 5/3 written as a decimal. END_GOD_SCALE_TOTAL (20/9) is 4/3 of it. Both are
     * literals, so each must be edited on its own.
     */
    public static final double END_FOLLOWER_SCALE_TOTAL = 1.6666666666666665;
    public static final double END_GOD_SCALE_TOTAL = 2.2222222222222223;
    /**
     * These are plain totals, follower 4.0 and god 4.5. Nothing in this class ties them to the
     * scale values above.
     */
    public static final double END_FOLLOWER_ENTITY_REACH_TOTAL = 4.0;
    public static final double END_GOD_ENTITY_REACH_TOTAL = 4.5;

    /**
     * 5/9 is about 0.556, below DEFAULT_PLAYER_SCALE_TOTAL. It is also smaller than the wind
     * follower value (about 0.833, or 5/6) on the next line, so the wind god total is the smaller
     * of the two.
     */
    public static final double WIND_GOD_SCALE_TOTAL = 5.0 / 9.0;
    public static final double WIND_FOLLOWER_SCALE_TOTAL = 0.8333333333333333;

    /**
     * These are totals, not increments: 1.1 for gods and 1.15 for the rooted plant case.
     */
    public static final double GOD_STEP_HEIGHT_TOTAL = 1.1;
    public static final double ROOTED_PLANT_STEP_HEIGHT_TOTAL = 1.15;

    /**
     * The life bonuses lead to totals of 20 + 5 = 25 for followers and 30 + 40 = 70 for gods
     * through the getters below.
     */
    public static final double LIFE_FOLLOWER_HEALTH_BONUS = 5.0;
    /**
     * This builds on DEFAULT_GOD_HEALTH_BONUS: 30 + 10 = 40. With BASE_GOD_HEALTH_TOTAL it gives
     * lifeGodHealthTotal() = 70.
     */
    public static final double LIFE_GOD_HEALTH_BONUS = DEFAULT_GOD_HEALTH_BONUS + 10.0;

    /**
     * Follower penalty: 20 × 0.25 = 5. God penalty: 30 × 2/3 = 20. The compact god penalty is a
     * fixed 9 that is not derived from anything.
     */
    public static final double LIFE_FOLLOWER_DARK_PENALTY_HEALTH = BASE_FOLLOWER_HEALTH_TOTAL * 0.25;
    public static final double LIFE_GOD_DARK_PENALTY_HEALTH = DEFAULT_GOD_HEALTH_BONUS * (2.0 / 3.0);
    public static final double LIFE_COMPACT_GOD_DARK_PENALTY_HEALTH = 9.0;

    /**
     * The follower bonuses are fixed ±4, giving totals of 16 (weak) and 24 (empowered). The god
     * bonuses scale DEFAULT_GOD_HEALTH_BONUS by 2/3 and 4/3 (20 and 40), giving god totals of 50
     * and 70 on top of the base 30. The weak god total of 50 is therefore below the default 60.
     */
    public static final double FIRE_FOLLOWER_WEAK_HEALTH_BONUS = -4.0;
    public static final double FIRE_FOLLOWER_EMPOWERED_HEALTH_BONUS = 4.0;
    public static final double FIRE_GOD_WEAK_HEALTH_BONUS = DEFAULT_GOD_HEALTH_BONUS * (2.0 / 3.0);
    public static final double FIRE_GOD_EMPOWERED_HEALTH_BONUS = DEFAULT_GOD_HEALTH_BONUS * (4.0 / 3.0);

    /**
     * Water uses the same pattern as fire: follower totals of 16 when dry and 24 when wet, god
     * totals of 50 and 70.
     */
    public static final double WATER_FOLLOWER_DRY_HEALTH_BONUS = -4.0;
    public static final double WATER_FOLLOWER_WET_HEALTH_BONUS = 4.0;
    public static final double WATER_GOD_DRY_HEALTH_BONUS = DEFAULT_GOD_HEALTH_BONUS * (2.0 / 3.0);
    public static final double WATER_GOD_WET_HEALTH_BONUS = DEFAULT_GOD_HEALTH_BONUS * (4.0 / 3.0);

    /**
     * Fungal uses the same numbers as fire and water. Since all three sets are written separately,
     * changing one element's bonus leaves the other two as they are.
     */
    public static final double FUNGAL_FOLLOWER_STRAY_HEALTH_BONUS = -4.0;
    public static final double FUNGAL_FOLLOWER_TERRITORY_HEALTH_BONUS = 4.0;
    public static final double FUNGAL_GOD_STRAY_HEALTH_BONUS = DEFAULT_GOD_HEALTH_BONUS * (2.0 / 3.0);
    public static final double FUNGAL_GOD_TERRITORY_HEALTH_BONUS = DEFAULT_GOD_HEALTH_BONUS * (4.0 / 3.0);

    /**
     * The dolphin values are fixed totals: 10 health and a scale of 1/3. They are not derived from
     * the follower or god bases.
     */
    public static final double WATER_DOLPHIN_HEALTH_TOTAL = 10.0;
    public static final double WATER_DOLPHIN_SCALE_TOTAL = 0.3333333333333333;
    /**
     * 20/9 for followers and 10/3 for gods, as literals. The god cap is 1.5 times the follower
     * cap.
     */
    public static final double WATER_FOLLOWER_MAX_SCALE_TOTAL = 2.2222222222222223;
    public static final double WATER_GOD_MAX_SCALE_TOTAL = 3.333333333333333;

    /**
     * The totals work out to 20 - 5 = 15 for followers and 30 + 0 = 30 for gods. The wind god
     * total is half of GOD_MAX_HEALTH_TOTAL.
     */
    public static final double WIND_FOLLOWER_HEALTH_BONUS = -5.0;
    public static final double WIND_GOD_HEALTH_BONUS = 0.0;

    /**
     * These public rates are stated per extra block of size. The two jump values are block
     * distances, and this class does not combine them with anything.
     */
    public static final double SIZE_SPEED_SENSITIVITY = 0.35;
    public static final double SIZE_HEALTH_PER_EXTRA_BLOCK = 4.0;
    public static final double SIZE_STEP_HEIGHT_PER_EXTRA_BLOCK = 0.5;
    public static final double SIZE_SPEED_PER_EXTRA_BLOCK = 0.04;
    public static final double SIZE_JUMP_LEVEL_THRESHOLD_BLOCKS = 0.5;
    public static final double SIZE_JUMP_BLOCKS_PER_LEVEL = 1.5;

    /**
     * Follower penalty: 20 × 0.2 = 4. God penalty: 30 × 1/3 = 10.
     */
    public static final double UNDEATH_FOLLOWER_LIGHT_PENALTY_HEALTH = BASE_FOLLOWER_HEALTH_TOTAL * 0.2;
    public static final double UNDEATH_GOD_LIGHT_PENALTY_HEALTH = DEFAULT_GOD_HEALTH_BONUS * (1.0 / 3.0);
    /**
     * The pressure range of 48 sets the other two: the god range is 48 × 2/3 = 32 and the defender
     * range is 48 × 5/12 = 20. The defender range is then passed through GodConfig by
     * consecratedGroundDefenderRange().
     */
    public static final double CONSECRATED_GROUND_PRESSURE_RANGE = 48.0;
    public static final double CONSECRATED_GROUND_GOD_RANGE = CONSECRATED_GROUND_PRESSURE_RANGE * 2.0 / 3.0;
    public static final double CONSECRATED_GROUND_DEFENDER_RANGE = CONSECRATED_GROUND_PRESSURE_RANGE * 5.0 / 12.0;
    /**
     * These integer radius values are public and used directly. There are no getters for them and
     * no GodConfig call.
     */
    public static final int CONSECRATED_GROUND_EXPANSION_STEP = 6;
    public static final int CONSECRATED_GROUND_BASE_RADIUS_CAP = 100;
    public static final int CONSECRATED_GROUND_RADIUS_CAP_PER_DEVOTEE = 20;
    /**
     * These are counts and ranges for the consecrated terra and wind defenders. The terra cap is 6
     * and the wind cap is 4.
     */
    public static final int CONSECRATED_TERRA_BLOOMLING_MAX = 6;
    public static final int CONSECRATED_WIND_BREEZE_MAX = 4;
    public static final double CONSECRATED_WIND_BREEZE_RANGE = 14.0;
    /**
     * Wind junk timing and volley sizes. The pressured volley is one larger than the normal volley
     * of 2. The projectile lifetime and the breeze attack interval are both 70 ticks, but they are
     * separate constants.
     */
    public static final int CONSECRATED_WIND_BREEZE_JUNK_ATTACK_TICKS = 70;
    public static final int CONSECRATED_WIND_JUNK_GATHER_TICKS = 22;
    public static final int CONSECRATED_WIND_JUNK_VOLLEY_SPACING_TICKS = 5;
    public static final int CONSECRATED_WIND_JUNK_VOLLEY_SIZE = 2;
    public static final int CONSECRATED_WIND_JUNK_PRESSURED_VOLLEY_SIZE = 3;
    public static final int CONSECRATED_WIND_JUNK_PROJECTILE_TICKS = 70;
    public static final int CONSECRATED_WIND_JUNK_SWIRL_TICKS = 34;
    public static final double CONSECRATED_WIND_JUNK_SPEED = 1.05;
    public static final double CONSECRATED_WIND_JUNK_SWIRL_RADIUS = 0.17;
    public static final double CONSECRATED_WIND_JUNK_SWIRL_UPWARD = 0.155;
    /**
     * Altar gust settings: a range of 6 blocks, a strength of 0.58, and 30 ticks, which is 1.5
     * seconds at the game's 20 ticks per second.
     */
    public static final double CONSECRATED_WIND_ALTAR_GUST_RANGE = 6.0;
    public static final double CONSECRATED_WIND_ALTAR_GUST_STRENGTH = 0.58;
    public static final int CONSECRATED_WIND_ALTAR_GUST_TICKS = 30;
    public static final double CONSECRATED_TERRA_BLOOMLING_RANGE = 8.0;
    public static final double CONSECRATED_TERRA_BLOOMLING_TONGUE_RANGE = 4.5;
    public static final double CONSECRATED_TERRA_BLOOMLING_MOVE_SPEED = 1.15;
    public static final double CONSECRATED_TERRA_BLOOMLING_COVER_RANGE = 6.0;
    public static final int CONSECRATED_TERRA_BLOOMLING_ATTACK_TICKS = 15;
    /**
     * 4.5 × 7/6 = 5.25. That is beyond the tongue range of 4.5 but inside
     * CONSECRATED_TERRA_BLOOMLING_RANGE of 8.0.
     */
    public static final double CONSECRATED_TERRA_BLOOMLING_WINDUP_RANGE = CONSECRATED_TERRA_BLOOMLING_TONGUE_RANGE * 7.0 / 6.0;
    public static final int CONSECRATED_BLOOMLING_FOLIAGE_REACH = 2;
    /**
     * The prepare and lunge phases are each 8 ticks long. The drag speed is per tick.
     */
    public static final int CONSECRATED_BLOOMLING_DRAG_PREPARE_TICKS = 8;
    public static final int CONSECRATED_BLOOMLING_DRAG_LUNGE_TICKS = 8;
    public static final double CONSECRATED_BLOOMLING_DRAG_SPEED = 0.24;
    /**
     * These public string keys all share the cyrivan_ prefix and are all different from each
     * other, as are the private keys further down. A new key that reused one of these strings
     * would collide with the existing one.
     */
    public static final String CONSECRATED_DEFENDER_NODE = "cyrivan_consecrated_node";
    public static final String CONSECRATED_DEFENDER_GOD = "cyrivan_consecrated_god";
    public static final String CONSECRATED_WIND_GUARDIAN_DORMANT = "cyrivan_wind_guardian_dormant";
    public static final String CONSECRATED_WIND_GUARDIAN_IDLE_SINCE = "cyrivan_wind_guardian_idle_since";
    public static final int CONSECRATED_WIND_GUARDIAN_SETTLE_TICKS = 80;
    public static final String CONSECRATED_DEFENDER_ROLE = "cyrivan_consecrated_role";
    public static final String CONSECRATED_BLOOMLING_COOLDOWN_UNTIL = "cyrivan_consecrated_bloomling_cooldown_until";
    public static final String CONSECRATED_BLOOMLING_DRAG_UNTIL = "cyrivan_consecrated_bloomling_drag_until";
    public static final String UNDEATH_CORPSE_LOOT_RELEASE = "cyrivan_undeath_corpse_loot_release";
    /**
     * 300 ticks is 15 seconds. passiveEffectDurationTicks() returns it unchanged.
     */
    private static final int PASSIVE_EFFECT_DURATION_TICKS = 300;
    /**
     * These private keys for undeath minion data are exposed only through the ...Key() getters
     * near the end of the class.
     */
    private static final String UNDEATH_MINION_OWNER = "cyrivan_undeath_minion_owner";
    private static final String UNDEATH_MINION_KILLS = "cyrivan_undeath_minion_kills";
    private static final String UNDEATH_MINION_BASE_ATTACK = "cyrivan_undeath_minion_base_attack";
    private static final String UNDEATH_MINION_BASE_SPEED = "cyrivan_undeath_minion_base_speed";
    private static final String UNDEATH_MINION_BASE_HEALTH = "cyrivan_undeath_minion_base_health";
    private static final String UNDEATH_MINION_BASE_SCALE = "cyrivan_undeath_minion_base_scale";
    private static final String UNDEATH_MINION_COMMAND_MODE = "cyrivan_undeath_minion_command_mode";
    private static final String UNDEATH_MINION_EXPERIENCE = "cyrivan_undeath_minion_experience";
    private static final String UNDEATH_MINION_EXPERIENCE_MULTIPLIER = "cyrivan_undeath_minion_experience_multiplier";
    /**
     * The minion growth values: a minimum attack of 1.0, a per-kill growth of 0.08, and a level
     * experience base of 20 with a growth factor of 1.25. They are only returned here; this class
     * does not turn them into levels.
     */
    private static final double UNDEATH_MINION_MIN_ATTACK_DAMAGE = 1.0;
    private static final double UNDEATH_MINION_GROWTH_PER_KILL = 0.08;
    private static final double UNDEATH_MINION_BASE_LEVEL_EXPERIENCE = 20.0;
    private static final double UNDEATH_MINION_LEVEL_EXPERIENCE_GROWTH = 1.25;
    private static final int UNDEATH_POSSESSION_ATTACK_INTERVAL_TICKS = 10;
    /**
     * Multipliers for possessed movement: walking at 0.5, sprinting at 1.15, and crouching at
     * 0.55.
     */
    private static final double UNDEATH_POSSESSION_MOVE_SPEED_MULTIPLIER = 0.5;
    private static final double UNDEATH_POSSESSION_SPRINT_MULTIPLIER = 1.15;
    private static final double UNDEATH_POSSESSION_CROUCH_MULTIPLIER = 0.55;
    /**
     * The caps are 5 for followers and 10 for gods. The extra storage slots are 3 and 5
     * respectively.
     */
    private static final int UNDEATH_MINION_FOLLOWER_LIMIT = 5;
    private static final int UNDEATH_MINION_GOD_LIMIT = 10;
    private static final int UNDEATH_MINION_FOLLOWER_STORAGE_EXTRA_SLOTS = 3;
    private static final int UNDEATH_MINION_GOD_STORAGE_EXTRA_SLOTS = 5;
    private static final int PLANT_VINE_FOLLOWER_LIMIT = 5;
    private static final int PLANT_VINE_GOD_LIMIT = 15;
    private static final int PLANT_VINE_MAX_HEIGHT = 20;
    /**
     * 13650 ticks is 682.5 seconds. It is returned unchanged, with no GodConfig call.
     */
    private static final int PLANT_VINE_GROWTH_TICKS = 13650;
    private static final int PLANT_VINE_ATTACK_INTERVAL_TICKS = 5;
    /**
     * 5 × 3 + 3 = 18 ticks, which is three attack intervals plus 3. Changing
     * PLANT_VINE_ATTACK_INTERVAL_TICKS also changes this value.
     */
    private static final int PLANT_VINE_LASH_MAX_DURATION_TICKS = PLANT_VINE_ATTACK_INTERVAL_TICKS * 3 + 3;
    private static final double PLANT_VINE_ATTACK_RANGE = 3.0;
    private static final double PLANT_VINE_AWARENESS_RANGE_BONUS = 5.0;
    /**
     * 3.0 × 10.0 / 3.0 = 10.0. The hive link range is tied to the attack range, so it rises or
     * falls with it.
     */
    private static final double PLANT_VINE_HIVE_LINK_RANGE = PLANT_VINE_ATTACK_RANGE * 10.0 / 3.0;
    private static final double PLANT_VINE_LASH_BREAK_RADIUS = 0.7;
    private static final double PLANT_VINE_TENTACLE_TIP_SPEED = 0.85;
    private static final double PLANT_VINE_TENTACLE_SEGMENT_SPACING = 0.9;
    private static final int PLANT_VINE_TENTACLE_SEGMENTS = 7;
    /**
     * These are float, while the ranges around them are double. The getters return the same float
     * types.
     */
    private static final float PLANT_VINE_ATTACK_DAMAGE = 1.0f;
    private static final float PLANT_VINE_ATTACK_KNOCKBACK = 0.45f;
    private static final double PLANT_VINE_MOB_AGGRO_RANGE = 12.0;
    /**
     * The snare holds for 40 ticks (2 seconds) with a 100-tick cooldown. The range is 1.6 blocks.
     */
    private static final int PLANT_SNARE_HOLD_TICKS = 40;
    private static final int PLANT_SNARE_COOLDOWN_TICKS = 100;
    private static final double PLANT_SNARE_RANGE = 1.6;
    /**
     * These are only the defaults for the regrowth window. The getters pass each bound to
     * GodConfig on its own, and this class does not compare the two results.
     */
    private static final int PLANT_REGROWTH_MIN_TICKS = 40;
    private static final int PLANT_REGROWTH_MAX_TICKS = 120;
    private static final double PLANT_GRAPPLE_RANGE = 16.0;
    private static final double PLANT_GRAPPLE_PULL_SPEED = 1.15;
    private static final double PLANT_GRAPPLE_ENTITY_RELEASE_DISTANCE = 2.0;
    private static final int PLANT_GRAPPLE_MAX_DURATION_TICKS = 60;
    private static final int PLANT_WATER_BLOOM_RANGE = 4;
    private static final int PLANT_WATER_BLOOM_INTERVAL_TICKS = 6;
    /**
     * The three multipliers are of different types: an int of 3, a double of 1.5 for brambles, and
     * a float of 3.0f for bramble break speed. Only the float one goes through GodConfig.
     */
    private static final int PLANT_ENEMY_BREAK_REGROWTH_MULTIPLIER = 3;
    private static final double PLANT_BRAMBLE_ENEMY_BREAK_REGROWTH_MULTIPLIER = 1.5;
    private static final float PLANT_BRAMBLE_ENEMY_BREAK_SPEED_MULTIPLIER = 3.0f;
    /**
     * LIFE_BLESSING_RANGE (8.0) sets several other values: LIFE_PURIFY_RADIUS (8 × 9/16 = 4.5),
     * UNDEAD_MEND_RANGE (8), GOD_NEARBY_FAITH_RANGE (24) and MINION_LEASH_RANGE (30).
     */
    private static final double LIFE_BLESSING_RANGE = 8.0;
    private static final float LIFE_HEAL_BLESSING_AMOUNT = 8.0f;
    /**
     * These are written as seconds × 20 ticks: 100 ticks for the heal regeneration, 160 for the
     * guardian blessing and 160 for the light weapon.
     */
    private static final int LIFE_HEAL_BLESSING_REGEN_TICKS = 5 * 20;
    private static final int LIFE_GUARDIAN_BLESSING_DURATION_TICKS = 8 * 20;
    private static final int LIFE_LIGHT_WEAPON_DURATION_TICKS = 8 * 20;
    private static final double LIFE_PURIFY_RADIUS = LIFE_BLESSING_RANGE * 9.0 / 16.0;
    /**
     * These two values are aliases of the life blessing values rather than separate numbers.
     * Changing the life range or heal amount changes undead mend as well.
     */
    private static final double UNDEAD_MEND_RANGE = LIFE_BLESSING_RANGE;
    private static final float UNDEAD_MEND_AMOUNT = LIFE_HEAL_BLESSING_AMOUNT;
    /**
     * Arrow guidance lasts 60 ticks within 64 blocks. If the lock value is compared as a cosine
     * between unit vectors, 0.965 allows only about 15 degrees off the aim line.
     */
    private static final int WIND_ARROW_GUIDANCE_TICKS = 60;
    private static final double WIND_ARROW_GUIDANCE_RANGE = 64.0;
    private static final double WIND_ARROW_GUIDANCE_STRENGTH = 0.28;
    private static final double WIND_ARROW_GUIDANCE_MIN_SPEED = 1.6;
    private static final double WIND_ARROW_LOCK_RADIUS = 2.25;
    private static final double WIND_ARROW_LOCK_MIN_DOT = 0.965;
    private static final double WIND_DASH_PUSH = 1.5;
    private static final double WIND_DASH_VERTICAL_BOOST = 0.14;
    /**
     * These are the bounds for wind strength, from 0.2 to 1.8. The getters only return them; any
     * clamping happens in the caller.
     */
    private static final double WIND_STRENGTH_MIN = 0.2;
    private static final double WIND_STRENGTH_MAX = 1.8;
    /**
     * A lunge costs 2 faith. The exhausted power value of 0.55 is a separate factor.
     */
    private static final int WIND_LUNGE_FAITH_COST = 2;
    private static final double WIND_LUNGE_EXHAUSTED_POWER = 0.55;
    private static final double WIND_HOLY_SWIM_DRAG = 0.88;
    private static final double WIND_HOLY_SWIM_ACCELERATION = 0.24;
    /**
     * The control range of 100 is much larger than the cast range of 24.
     */
    private static final double UNDEATH_POSSESSION_CAST_RANGE = 24.0;
    private static final double UNDEATH_POSSESSION_CONTROL_RANGE = 100.0;
    private static final double UNDEATH_FIRE_ESCAPE_SEARCH_RANGE = 64.0;
    private static final double UNDEATH_FIRE_ESCAPE_SPEED = 1.25;
    /**
     * The brand lasts 120 ticks (6 seconds) and stacks up to 3. Several fire and undeath timings
     * below are derived from this duration.
     */
    private static final int FIRE_BRAND_DURATION_TICKS = 120;
    private static final int FIRE_BRAND_MAX_STACKS = 3;
    /**
     * If the dot value is compared as a cosine between unit vectors, 0.5 gives a 60-degree
     * half-angle cone.
     */
    private static final double FIRE_BREATH_RANGE = 8.0;
    private static final double FIRE_BREATH_MIN_DOT = 0.5;
    /**
     * Channel: 12 × 5 = 60 ticks. Full charge: 10 × 20 = 200 ticks. Minimum start charge: 200 / 4
     * = 50, computed with exact integer division. Minimum range: 8.0 / 4.0 = 2.0.
     */
    private static final int FIRE_BREATH_CHANNEL_DURATION_TICKS = 12 * 5;
    private static final int FIRE_BREATH_MAX_CHARGE_TICKS = 10 * 20;
    private static final int FIRE_BREATH_MIN_START_TICKS = FIRE_BREATH_MAX_CHARGE_TICKS / 4;
    private static final int FIRE_BREATH_RANGE_RAMP_TICKS = 20;
    private static final double FIRE_BREATH_MIN_RANGE = FIRE_BREATH_RANGE / 4.0;
    private static final int FIRE_BREATH_RECHARGE_TICKS_PER_CHARGE = 2;
    private static final int FIRE_BREATH_TICK_INTERVAL = 4;
    private static final int FIRE_BREATH_BLOCK_IGNITE_TICKS = 40;
    /**
     * Combustion needs 4 hits, and the freeze then lasts 8 × 5 = 40 ticks.
     */
    private static final int FIRE_BREATH_COMBUSTION_HITS = 4;
    private static final int FIRE_BREATH_COMBUSTION_FREEZE_TICKS = 8 * 5;
    private static final int FIRE_BREATH_FAITH_DRAIN_TICKS = 20;
    private static final float FIRE_BREATH_DAMAGE = 1.5f;
    private static final double FIRE_BREATH_KNOCKBACK = 0.3;
    private static final float FIRE_DETONATE_DAMAGE = 7.0f;
    private static final float FIRE_DETONATE_STACK_DAMAGE = 2.5f;
    private static final float FIRE_DETONATE_PLAYER_BASE_DAMAGE = 4.0f;
    /**
     * 2.5f × 1.8f gives about 4.5f. The multiplication is done in float, so it can differ from the
     * exact decimal in the last bits.
     */
    private static final float FIRE_DETONATE_PLAYER_STACK_DAMAGE = FIRE_DETONATE_STACK_DAMAGE * 1.8f;
    /**
     * 7.0f × 6.0f / 7.0f is evaluated left to right as 42.0f / 7.0f, which is exactly 6.0f.
     */
    private static final float FIRE_DETONATE_SELF_DAMAGE = FIRE_DETONATE_DAMAGE * 6.0f / 7.0f;
    private static final float FIRE_DETONATE_MIN_HEALTH = 4.0f;
    private static final double FIRE_DETONATE_RANGE = 16.0;
    private static final double FIRE_DETONATE_RADIUS = 3.0;
    private static final double FIRE_DETONATE_LOCK_DOT = 0.45;
    private static final float FIRE_DETONATE_EXPLOSION_POWER = 3.5f;
    private static final int FIRE_DETONATE_FIRE_SPOTS = 10;
    private static final double FIRE_DASH_PUSH = 1.5;
    private static final double FIRE_DASH_VERTICAL_BOOST = 0.08;
    private static final double FIRE_DASH_SWEEP_RANGE = 5.0;
    private static final float FIRE_DASH_DAMAGE = 4.0f;
    /**
     * 6 × 20 × 4 = 480 ticks, which is 24 seconds.
     */
    private static final int FIRE_OVERDRIVE_DURATION_TICKS = 6 * 20 * 4;
    private static final double WATER_WAVE_RANGE = 8.0;
    private static final double WATER_WAVE_MIN_DOT = 0.45;
    /**
     * The water wave repeats the fire breath timing: a 60-tick channel, a 200-tick full charge and
     * a 50-tick minimum start.
     */
    private static final int WATER_WAVE_CHANNEL_DURATION_TICKS = 12 * 5;
    private static final int WATER_WAVE_MAX_CHARGE_TICKS = 10 * 20;
    private static final int WATER_WAVE_MIN_START_TICKS = WATER_WAVE_MAX_CHARGE_TICKS / 4;
    /**
     * This is an alias of the fire breath recharge value. Changing
     * FIRE_BREATH_RECHARGE_TICKS_PER_CHARGE changes the water recharge too.
     */
    private static final int WATER_WAVE_RECHARGE_TICKS_PER_CHARGE = FIRE_BREATH_RECHARGE_TICKS_PER_CHARGE;
    private static final int WATER_WAVE_TICK_INTERVAL = 4;
    private static final int WATER_WAVE_FAITH_DRAIN_TICKS = 20;
    /**
     * Breath costs 6 charge to start and 1 for each tick after that. Creations are spaced at least
     * 14 ticks apart.
     */
    private static final int WATER_BREATH_START_CHARGE_COST = 6;
    private static final int WATER_BREATH_CHARGE_COST_PER_TICK = 1;
    private static final int WATER_BREATH_CREATION_COOLDOWN_TICKS = 14;
    private static final double WATER_WAVE_PUSH_STRENGTH = 0.85;
    private static final double WATER_WAVE_VERTICAL_PUSH = 0.08;
    private static final double WATER_BREATH_RANGE = 24.0;
    /**
     * The breath train has 12 segments, moves at 0.475 per tick and lingers for 75 ticks. The hit
     * cooldown is 4 ticks.
     */
    private static final double WATER_BREATH_TRAIN_SPEED = 0.475;
    private static final int WATER_BREATH_TRAIN_SEGMENTS = 12;
    private static final int WATER_BREATH_TRAIN_LINGER_TICKS = 75;
    private static final double WATER_BREATH_TRAIN_STEER_STRENGTH = 0.42;
    private static final int WATER_BREATH_TRAIN_HIT_COOLDOWN_TICKS = 4;
    private static final double WATER_BREATH_LOCK_RADIUS = 2.0;
    private static final double WATER_BREATH_LOCK_MIN_DOT = 0.45;
    /**
     * The control wave is emitted every 3 ticks as 6 segments spaced 1.05 blocks apart.
     */
    private static final double WATER_CONTROL_WAVE_SPEED = 1.2;
    private static final int WATER_CONTROL_WAVE_EMIT_INTERVAL_TICKS = 3;
    private static final int WATER_CONTROL_WAVE_SEGMENTS = 6;
    private static final double WATER_CONTROL_WAVE_SEGMENT_SPACING = 1.05;
    private static final double WATER_CONTROL_WAVE_HEAD_PUSH = 1.0;
    private static final double WATER_CONTROL_WAVE_VERTICAL_PUSH = 0.16;
    /**
     * The undertow reaches 16 blocks and needs a water depth of at least 3.
     */
    private static final double WATER_UNDERTOW_RANGE = 16.0;
    private static final double WATER_UNDERTOW_VERTICAL_PULL = 0.22;
    private static final int WATER_UNDERTOW_MIN_DEPTH = 3;
    /**
     * 10 × 20 × 3 = 600 ticks, which is 30 seconds. This is only the default passed to GodConfig
     * by waterHydrationMaxTicks().
     */
    private static final int WATER_HYDRATION_MAX_TICKS = 10 * 20 * 3;
    private static final int WATER_HYDRATION_REFILL_PROGRESS_PER_POINT = 3;
    private static final int WATER_HYDRATION_REFILL_POINTS = 4;
    /**
     * Dryout triggers at 100 ticks and caps at 240 ticks, with no GodConfig call for either.
     */
    private static final int WATER_DRYOUT_TRIGGER_TICKS = 5 * 20;
    private static final int WATER_DRYOUT_MAX_TICKS = 12 * 20;
    /**
     * Swimming scales horizontal speed by 1.03 and sprinting by 1.08, with an extra sink of 0.02.
     * Surface walking uses a drag of 0.96 and a speed scale of 0.94.
     */
    private static final double WATER_SWIM_HORIZONTAL_SCALE = 1.03;
    private static final double WATER_SWIM_SPRINT_SCALE = 1.08;
    private static final double WATER_SWIM_EXTRA_SINK = 0.02;
    private static final double WATER_SURFACE_WALK_DRAG = 0.96;
    private static final double WATER_SURFACE_WALK_SPEED_SCALE = 0.94;
    /**
     * 120 / 3 = 40 ticks. The scorch warmup below is 120 / 2 = 60. Both follow
     * FIRE_BRAND_DURATION_TICKS, so changing the brand duration retimes territory jets.
     */
    private static final int FIRE_TERRITORY_JET_INTERVAL_TICKS = FIRE_BRAND_DURATION_TICKS / 3;
    private static final float FIRE_TERRITORY_PLAYER_JET_CHANCE = 0.15f;
    private static final float FIRE_TERRITORY_JET_DAMAGE = 5.0f;
    private static final double FIRE_TERRITORY_JET_UPWARD_BOOST = 0.72;
    private static final int FIRE_TERRITORY_SCORCH_WARMUP_TICKS = FIRE_BRAND_DURATION_TICKS / 2;
    /**
     * ABILITY_DURATION_TICKS (100) feeds UNDEAD_MEND_FORTIFY_TICKS and PASSIVE_FAITH_REGEN_TICKS,
     * which are both 100 × 6 / 5 = 120.
     */
    private static final int ABILITY_DURATION_TICKS = 5 * 20;
    /**
     * Derived from the brand duration: the heart is 120 × 2 = 240 ticks, the grip 120 × 5 / 2 =
     * 300 and the corpse 120 × 5 = 600. Integer math runs left to right, so the grip multiplies
     * before it divides, giving 600 / 2.
     */
    private static final int UNDEATHS_HEART_DURATION_TICKS = FIRE_BRAND_DURATION_TICKS * 2;
    private static final int UNDEATH_MINION_REGEN_INTERVAL_TICKS = 100;
    private static final int UNDEATHS_GRIP_DURATION_TICKS = FIRE_BRAND_DURATION_TICKS * 5 / 2;
    private static final int UNDEATHS_GRIP_DEBUFF_TICKS = 100;
    private static final int UNDEATH_CORPSE_DURATION_TICKS = FIRE_BRAND_DURATION_TICKS * 5;
    private static final int UNDEATH_MINION_SENSE_DURATION_TICKS = 600;
    private static final float UNDEATH_REANIMATION_CHANCE = 0.35f;
    private static final double UNDEATHS_HEART_RADIUS = 8.0;
    private static final int UNDEAD_MEND_FORTIFY_TICKS = ABILITY_DURATION_TICKS * 6 / 5;
    private static final int PASSIVE_FAITH_REGEN_TICKS = ABILITY_DURATION_TICKS * 6 / 5;

    /**
     * These public thresholds are 12 for bright and 7 for dark, which leaves the values 8 through
     * 11 between them.
     */
    public static final int BRIGHT_LIGHT_THRESHOLD = 12;
    public static final int DARK_LIGHT_THRESHOLD = 7;
    /**
     * 120 × 5 / 4 = 150 ticks. It is built from the private constant, not from
     * passiveFaithRegenTicks(), so a different GodConfig result does not change it.
     */
    public static final int LIGHT_RESERVE_MAX_TICKS = PASSIVE_FAITH_REGEN_TICKS * 5 / 4;
    /**
     * 8 × 3 = 24 is only the default handed to GodConfig. Leash: 8 × 15 / 4 = 30.
     */
    private static final double GOD_NEARBY_FAITH_RANGE = LIFE_BLESSING_RANGE * 3.0;
    private static final double MINION_LEASH_RANGE = LIFE_BLESSING_RANGE * 15.0 / 4.0;
    /**
     * Spacing, golem count and undead count are only defaults for their GodConfig getters. The
     * golem power of 100 is returned as is.
     */
    private static final double CONSECRATED_GROUND_SPACING = 30.0;
    private static final int CONSECRATED_LIFE_GOLEM_MAX = 1;
    private static final int CONSECRATED_GOLEM_POWER = 100;
    private static final int CONSECRATED_UNDEATH_UNDEAD_MAX = 8;
    private static final String UNDEATH_POSSESSION_LAST_ATTACK_TICK = "cyrivan_undeath_possession_last_attack_tick";

    /**
     * The empty private constructor exists only to stop instantiation.
     */
    private GodTuning() {
    }

    public static int plantVineFollowerLimit() {
        return PLANT_VINE_FOLLOWER_LIMIT;
    }

    public static int plantVineGodLimit() {
        return PLANT_VINE_GOD_LIMIT;
    }

    public static int plantVineMaxHeight() {
        return PLANT_VINE_MAX_HEIGHT;
    }

    public static int plantVineGrowthTicks() {
        return PLANT_VINE_GROWTH_TICKS;
    }

    public static int plantVineAttackIntervalTicks() {
        return PLANT_VINE_ATTACK_INTERVAL_TICKS;
    }

    public static int plantVineLashMaxDurationTicks() {
        return PLANT_VINE_LASH_MAX_DURATION_TICKS;
    }

    public static double plantVineAttackRange() {
        return PLANT_VINE_ATTACK_RANGE;
    }

    public static double plantVineAwarenessRangeBonus() {
        return PLANT_VINE_AWARENESS_RANGE_BONUS;
    }

    public static double plantVineHiveLinkRange() {
        return PLANT_VINE_HIVE_LINK_RANGE;
    }

    public static double plantVineLashBreakRadius() {
        return PLANT_VINE_LASH_BREAK_RADIUS;
    }

    public static double plantVineTentacleTipSpeed() {
        return PLANT_VINE_TENTACLE_TIP_SPEED;
    }

    public static double plantVineTentacleSegmentSpacing() {
        return PLANT_VINE_TENTACLE_SEGMENT_SPACING;
    }

    public static int plantVineTentacleSegments() {
        return PLANT_VINE_TENTACLE_SEGMENTS;
    }

    public static float plantVineAttackDamage() {
        return PLANT_VINE_ATTACK_DAMAGE;
    }

    public static float plantVineAttackKnockback() {
        return PLANT_VINE_ATTACK_KNOCKBACK;
    }

    public static double plantVineMobAggroRange() {
        return PLANT_VINE_MOB_AGGRO_RANGE;
    }

    public static double plantBrambleEnemyBreakRegrowthMultiplier() {
        return PLANT_BRAMBLE_ENEMY_BREAK_REGROWTH_MULTIPLIER;
    }

    public static float plantBrambleEnemyBreakSpeedMultiplier() {
        // Hands the 3.0f default to GodConfig and returns its result, so this can differ from
        // PLANT_BRAMBLE_ENEMY_BREAK_SPEED_MULTIPLIER.
        return GodConfig.plantBrambleEnemyBreakSpeedMultiplier(PLANT_BRAMBLE_ENEMY_BREAK_SPEED_MULTIPLIER);
    }

    public static int plantEnemyBreakRegrowthMultiplier() {
        return PLANT_ENEMY_BREAK_REGROWTH_MULTIPLIER;
    }

    public static int plantWaterBloomIntervalTicks() {
        return PLANT_WATER_BLOOM_INTERVAL_TICKS;
    }

    public static int plantWaterBloomRange() {
        return PLANT_WATER_BLOOM_RANGE;
    }

    public static int plantSnareHoldTicks() {
        return PLANT_SNARE_HOLD_TICKS;
    }

    public static int plantSnareCooldownTicks() {
        return PLANT_SNARE_COOLDOWN_TICKS;
    }

    public static double plantSnareRange() {
        return PLANT_SNARE_RANGE;
    }

    public static int plantRegrowthMinTicks() {
        // Returns GodConfig's answer for the 40-tick default. The maximum bound below goes through
        // its own separate call.
        return GodConfig.plantRegrowthMinTicks(PLANT_REGROWTH_MIN_TICKS);
    }

    public static int plantRegrowthMaxTicks() {
        return GodConfig.plantRegrowthMaxTicks(PLANT_REGROWTH_MAX_TICKS);
    }

    public static double plantGrappleRange() {
        return PLANT_GRAPPLE_RANGE;
    }

    public static double plantGrapplePullSpeed() {
        return PLANT_GRAPPLE_PULL_SPEED;
    }

    public static double plantGrappleEntityReleaseDistance() {
        return PLANT_GRAPPLE_ENTITY_RELEASE_DISTANCE;
    }

    public static int plantGrappleMaxDurationTicks() {
        // The 60-tick default goes to GodConfig, and the caller gets GodConfig's value.
        return GodConfig.plantGrappleMaxDurationTicks(PLANT_GRAPPLE_MAX_DURATION_TICKS);
    }

    public static double undeathsHeartRadius() {
        return UNDEATHS_HEART_RADIUS;
    }

    public static int undeathsHeartDurationTicks() {
        return UNDEATHS_HEART_DURATION_TICKS;
    }

    public static int undeathsGripDurationTicks() {
        return UNDEATHS_GRIP_DURATION_TICKS;
    }

    public static int undeathsGripDebuffTicks() {
        return UNDEATHS_GRIP_DEBUFF_TICKS;
    }

    public static int undeathCorpseDurationTicks() {
        return UNDEATH_CORPSE_DURATION_TICKS;
    }

    public static double undeadMendRange() {
        return UNDEAD_MEND_RANGE;
    }

    public static int undeathMinionSenseDurationTicks() {
        return UNDEATH_MINION_SENSE_DURATION_TICKS;
    }

    public static double minionLeashRange() {
        return MINION_LEASH_RANGE;
    }

    public static double undeathPossessionControlRange() {
        return UNDEATH_POSSESSION_CONTROL_RANGE;
    }

    public static double undeathPossessionCastRange() {
        return UNDEATH_POSSESSION_CAST_RANGE;
    }

    public static int undeathPossessionAttackIntervalTicks() {
        return UNDEATH_POSSESSION_ATTACK_INTERVAL_TICKS;
    }

    public static int passiveEffectDurationTicks() {
        return PASSIVE_EFFECT_DURATION_TICKS;
    }

    public static int abilityDurationTicks() {
        return ABILITY_DURATION_TICKS;
    }

    public static double lifeBlessingRange() {
        return LIFE_BLESSING_RANGE;
    }

    public static float lifeHealBlessingAmount() {
        return LIFE_HEAL_BLESSING_AMOUNT;
    }

    public static int lifeHealBlessingRegenTicks() {
        return LIFE_HEAL_BLESSING_REGEN_TICKS;
    }

    public static int lifeGuardianBlessingDurationTicks() {
        return LIFE_GUARDIAN_BLESSING_DURATION_TICKS;
    }

    public static int lifeLightWeaponDurationTicks() {
        return LIFE_LIGHT_WEAPON_DURATION_TICKS;
    }

    public static double lifePurifyRadius() {
        return LIFE_PURIFY_RADIUS;
    }

    public static double baseFollowerHealthTotal() {
        return BASE_FOLLOWER_HEALTH_TOTAL;
    }

    /**
     * Returns 30, the base before any bonus is added. defaultGodHealthTotal() returns 60.
     */
    public static double baseGodHealthTotal() {
        return BASE_GOD_HEALTH_TOTAL;
    }

    public static double defaultGodHealthTotal() {
        return GOD_MAX_HEALTH_TOTAL;
    }

    /**
     * 20 + 5 = 25.
     */
    public static double lifeFollowerHealthTotal() {
        return BASE_FOLLOWER_HEALTH_TOTAL + LIFE_FOLLOWER_HEALTH_BONUS;
    }

    /**
     * 30 + 40 = 70, which is 10 more than the default god total.
     */
    public static double lifeGodHealthTotal() {
        return BASE_GOD_HEALTH_TOTAL + LIFE_GOD_HEALTH_BONUS;
    }

    public static double lifeFollowerDarkPenaltyHealth() {
        return LIFE_FOLLOWER_DARK_PENALTY_HEALTH;
    }

    public static double lifeGodDarkPenaltyHealth() {
        return LIFE_GOD_DARK_PENALTY_HEALTH;
    }

    public static double lifeCompactGodDarkPenaltyHealth() {
        return LIFE_COMPACT_GOD_DARK_PENALTY_HEALTH;
    }

    public static double undeathFollowerLightPenaltyHealth() {
        return UNDEATH_FOLLOWER_LIGHT_PENALTY_HEALTH;
    }

    public static double undeathGodLightPenaltyHealth() {
        return UNDEATH_GOD_LIGHT_PENALTY_HEALTH;
    }

    public static double undeathMinionMinAttackDamage() {
        return UNDEATH_MINION_MIN_ATTACK_DAMAGE;
    }

    public static double undeathMinionGrowthPerKill() {
        return UNDEATH_MINION_GROWTH_PER_KILL;
    }

    public static int undeathMinionRegenIntervalTicks() {
        return UNDEATH_MINION_REGEN_INTERVAL_TICKS;
    }

    public static int undeathMinionFollowerLimit() {
        return UNDEATH_MINION_FOLLOWER_LIMIT;
    }

    public static int undeathMinionGodLimit() {
        return UNDEATH_MINION_GOD_LIMIT;
    }

    public static int undeathMinionFollowerStorageExtraSlots() {
        return UNDEATH_MINION_FOLLOWER_STORAGE_EXTRA_SLOTS;
    }

    public static int undeathMinionGodStorageExtraSlots() {
        return UNDEATH_MINION_GOD_STORAGE_EXTRA_SLOTS;
    }

    public static float undeathReanimationChance() {
        return UNDEATH_REANIMATION_CHANCE;
    }

    public static double undeathFireEscapeSearchRange() {
        return UNDEATH_FIRE_ESCAPE_SEARCH_RANGE;
    }

    public static double undeathFireEscapeSpeed() {
        return UNDEATH_FIRE_ESCAPE_SPEED;
    }

    public static double godNearbyFaithRange() {
        // Passes 24 to GodConfig and returns its value.
        return GodConfig.godNearbyFaithRange(GOD_NEARBY_FAITH_RANGE);
    }

    public static int fireBrandDurationTicks() {
        return FIRE_BRAND_DURATION_TICKS;
    }

    public static int fireBrandMaxStacks() {
        return FIRE_BRAND_MAX_STACKS;
    }

    public static double fireBreathRange() {
        return FIRE_BREATH_RANGE;
    }

    public static double fireBreathMinDot() {
        return FIRE_BREATH_MIN_DOT;
    }

    public static int fireBreathChannelDurationTicks() {
        return FIRE_BREATH_CHANNEL_DURATION_TICKS;
    }

    public static int fireBreathMaxChargeTicks() {
        return FIRE_BREATH_MAX_CHARGE_TICKS;
    }

    public static int passiveFaithRegenTicks() {
        // Returns GodConfig's value for the 120-tick default. LIGHT_RESERVE_MAX_TICKS is computed
        // from the constant and does not follow this result.
        return GodConfig.passiveFaithRegenTicks(PASSIVE_FAITH_REGEN_TICKS);
    }

    public static int fireBreathMinStartTicks() {
        return FIRE_BREATH_MIN_START_TICKS;
    }

    public static int fireBreathRangeRampTicks() {
        return FIRE_BREATH_RANGE_RAMP_TICKS;
    }

    public static double fireBreathMinRange() {
        // Returns 2.0, a quarter of FIRE_BREATH_RANGE.
        return FIRE_BREATH_MIN_RANGE;
    }

    public static int fireBreathRechargeTicksPerCharge() {
        return FIRE_BREATH_RECHARGE_TICKS_PER_CHARGE;
    }

    public static int fireBreathTickInterval() {
        return FIRE_BREATH_TICK_INTERVAL;
    }

    public static int fireBreathBlockIgniteTicks() {
        return FIRE_BREATH_BLOCK_IGNITE_TICKS;
    }

    public static int fireBreathCombustionHits() {
        return FIRE_BREATH_COMBUSTION_HITS;
    }

    public static int fireBreathCombustionFreezeTicks() {
        return FIRE_BREATH_COMBUSTION_FREEZE_TICKS;
    }

    public static int fireBreathFaithDrainTicks() {
        return FIRE_BREATH_FAITH_DRAIN_TICKS;
    }

    public static float fireBreathDamage() {
        return FIRE_BREATH_DAMAGE;
    }

    public static double fireBreathKnockback() {
        return FIRE_BREATH_KNOCKBACK;
    }

    public static float fireDetonateDamage() {
        return FIRE_DETONATE_DAMAGE;
    }

    public static float fireDetonateStackDamage() {
        return FIRE_DETONATE_STACK_DAMAGE;
    }

    public static float fireDetonatePlayerBaseDamage() {
        return FIRE_DETONATE_PLAYER_BASE_DAMAGE;
    }

    public static float fireDetonatePlayerStackDamage() {
        // Returns about 4.5f, which is 1.8 times the non-player stack damage.
        return FIRE_DETONATE_PLAYER_STACK_DAMAGE;
    }

    public static float fireDetonateSelfDamage() {
        // Returns 6.0f, which is 6/7 of the 7.0f detonate damage.
        return FIRE_DETONATE_SELF_DAMAGE;
    }

    public static float fireDetonateMinHealth() {
        return FIRE_DETONATE_MIN_HEALTH;
    }

    public static double fireDetonateRange() {
        return FIRE_DETONATE_RANGE;
    }

    public static double fireDetonateRadius() {
        return FIRE_DETONATE_RADIUS;
    }

    public static double fireDetonateLockDot() {
        return FIRE_DETONATE_LOCK_DOT;
    }

    public static float fireDetonateExplosionPower() {
        return FIRE_DETONATE_EXPLOSION_POWER;
    }

    public static int fireDetonateFireSpots() {
        return FIRE_DETONATE_FIRE_SPOTS;
    }

    public static double fireDashPush() {
        return FIRE_DASH_PUSH;
    }

    public static double fireDashVerticalBoost() {
        return FIRE_DASH_VERTICAL_BOOST;
    }

    public static double fireDashSweepRange() {
        return FIRE_DASH_SWEEP_RANGE;
    }

    public static float fireDashDamage() {
        return FIRE_DASH_DAMAGE;
    }

    public static int fireOverdriveDurationTicks() {
        return FIRE_OVERDRIVE_DURATION_TICKS;
    }

    public static double fireFollowerWeakHealthTotal() {
        // 20 - 4 = 16. The empowered total below is 20 + 4 = 24.
        return BASE_FOLLOWER_HEALTH_TOTAL + FIRE_FOLLOWER_WEAK_HEALTH_BONUS;
    }

    public static double fireFollowerEmpoweredHealthTotal() {
        return BASE_FOLLOWER_HEALTH_TOTAL + FIRE_FOLLOWER_EMPOWERED_HEALTH_BONUS;
    }

    public static double fireGodWeakHealthTotal() {
        // 30 + 20 = 50. The empowered total below is 30 + 40 = 70.
        return BASE_GOD_HEALTH_TOTAL + FIRE_GOD_WEAK_HEALTH_BONUS;
    }

    public static double fireGodEmpoweredHealthTotal() {
        return BASE_GOD_HEALTH_TOTAL + FIRE_GOD_EMPOWERED_HEALTH_BONUS;
    }

    public static double waterFollowerDryHealthTotal() {
        return BASE_FOLLOWER_HEALTH_TOTAL + WATER_FOLLOWER_DRY_HEALTH_BONUS;
    }

    public static double waterFollowerWetHealthTotal() {
        return BASE_FOLLOWER_HEALTH_TOTAL + WATER_FOLLOWER_WET_HEALTH_BONUS;
    }

    public static double waterGodDryHealthTotal() {
        return BASE_GOD_HEALTH_TOTAL + WATER_GOD_DRY_HEALTH_BONUS;
    }

    public static double waterGodWetHealthTotal() {
        return BASE_GOD_HEALTH_TOTAL + WATER_GOD_WET_HEALTH_BONUS;
    }

    public static double fungalFollowerStrayHealthTotal() {
        return BASE_FOLLOWER_HEALTH_TOTAL + FUNGAL_FOLLOWER_STRAY_HEALTH_BONUS;
    }

    public static double fungalFollowerTerritoryHealthTotal() {
        return BASE_FOLLOWER_HEALTH_TOTAL + FUNGAL_FOLLOWER_TERRITORY_HEALTH_BONUS;
    }

    public static double fungalGodStrayHealthTotal() {
        return BASE_GOD_HEALTH_TOTAL + FUNGAL_GOD_STRAY_HEALTH_BONUS;
    }

    public static double fungalGodTerritoryHealthTotal() {
        return BASE_GOD_HEALTH_TOTAL + FUNGAL_GOD_TERRITORY_HEALTH_BONUS;
    }

    public static double waterDolphinHealthTotal() {
        return WATER_DOLPHIN_HEALTH_TOTAL;
    }

    public static double waterDolphinScaleTotal() {
        return WATER_DOLPHIN_SCALE_TOTAL;
    }

    public static double waterWaveRange() {
        return WATER_WAVE_RANGE;
    }

    public static double waterWaveMinDot() {
        return WATER_WAVE_MIN_DOT;
    }

    public static int waterWaveChannelDurationTicks() {
        return WATER_WAVE_CHANNEL_DURATION_TICKS;
    }

    public static int waterWaveMaxChargeTicks() {
        return WATER_WAVE_MAX_CHARGE_TICKS;
    }

    public static int waterWaveMinStartTicks() {
        return WATER_WAVE_MIN_START_TICKS;
    }

    public static int waterWaveRechargeTicksPerCharge() {
        // Returns the fire breath recharge value through its alias.
        return WATER_WAVE_RECHARGE_TICKS_PER_CHARGE;
    }

    public static int waterWaveTickInterval() {
        return WATER_WAVE_TICK_INTERVAL;
    }

    public static int waterWaveFaithDrainTicks() {
        return WATER_WAVE_FAITH_DRAIN_TICKS;
    }

    public static int waterBreathStartChargeCost() {
        return WATER_BREATH_START_CHARGE_COST;
    }

    public static int waterBreathChargeCostPerTick() {
        return WATER_BREATH_CHARGE_COST_PER_TICK;
    }

    public static int waterBreathCreationCooldownTicks() {
        return WATER_BREATH_CREATION_COOLDOWN_TICKS;
    }

    public static double waterWavePushStrength() {
        return WATER_WAVE_PUSH_STRENGTH;
    }

    public static double waterWaveVerticalPush() {
        return WATER_WAVE_VERTICAL_PUSH;
    }

    public static double waterBreathRange() {
        return WATER_BREATH_RANGE;
    }

    public static double waterBreathTrainSpeed() {
        return WATER_BREATH_TRAIN_SPEED;
    }

    public static int waterBreathTrainSegments() {
        return WATER_BREATH_TRAIN_SEGMENTS;
    }

    public static int waterBreathTrainLingerTicks() {
        return WATER_BREATH_TRAIN_LINGER_TICKS;
    }

    public static double waterBreathTrainSteerStrength() {
        return WATER_BREATH_TRAIN_STEER_STRENGTH;
    }

    public static int waterBreathTrainHitCooldownTicks() {
        return WATER_BREATH_TRAIN_HIT_COOLDOWN_TICKS;
    }

    public static double waterBreathLockRadius() {
        return WATER_BREATH_LOCK_RADIUS;
    }

    public static double waterBreathLockMinDot() {
        return WATER_BREATH_LOCK_MIN_DOT;
    }

    public static double waterControlWaveSpeed() {
        return WATER_CONTROL_WAVE_SPEED;
    }

    public static int waterControlWaveEmitIntervalTicks() {
        return WATER_CONTROL_WAVE_EMIT_INTERVAL_TICKS;
    }

    public static int waterControlWaveSegments() {
        return WATER_CONTROL_WAVE_SEGMENTS;
    }

    public static double waterControlWaveSegmentSpacing() {
        return WATER_CONTROL_WAVE_SEGMENT_SPACING;
    }

    public static double waterControlWaveHeadPush() {
        return WATER_CONTROL_WAVE_HEAD_PUSH;
    }

    public static double waterControlWaveVerticalPush() {
        return WATER_CONTROL_WAVE_VERTICAL_PUSH;
    }

    public static double waterUndertowRange() {
        return WATER_UNDERTOW_RANGE;
    }

    public static double waterUndertowVerticalPull() {
        return WATER_UNDERTOW_VERTICAL_PULL;
    }

    public static int waterUndertowMinDepth() {
        return WATER_UNDERTOW_MIN_DEPTH;
    }

    public static int waterHydrationMaxTicks() {
        // Each hydration getter hands its default (600, 3 and 4 in turn) to its own GodConfig
        // method and returns the result.
        return GodConfig.waterHydrationMaxTicks(WATER_HYDRATION_MAX_TICKS);
    }

    public static int waterHydrationRefillProgressPerPoint() {
        return GodConfig.waterHydrationRefillProgressPerPoint(WATER_HYDRATION_REFILL_PROGRESS_PER_POINT);
    }

    public static int waterHydrationRefillPoints() {
        return GodConfig.waterHydrationRefillPoints(WATER_HYDRATION_REFILL_POINTS);
    }

    public static int waterDryoutTriggerTicks() {
        return WATER_DRYOUT_TRIGGER_TICKS;
    }

    public static int waterDryoutMaxTicks() {
        return WATER_DRYOUT_MAX_TICKS;
    }

    public static double waterSwimHorizontalScale() {
        return WATER_SWIM_HORIZONTAL_SCALE;
    }

    public static double waterSwimSprintScale() {
        return WATER_SWIM_SPRINT_SCALE;
    }

    public static double waterSwimExtraSink() {
        return WATER_SWIM_EXTRA_SINK;
    }

    public static double waterSurfaceWalkDrag() {
        return WATER_SURFACE_WALK_DRAG;
    }

    public static double waterSurfaceWalkSpeedScale() {
        return WATER_SURFACE_WALK_SPEED_SCALE;
    }

    public static int fireTerritoryJetIntervalTicks() {
        return FIRE_TERRITORY_JET_INTERVAL_TICKS;
    }

    public static float fireTerritoryPlayerJetChance() {
        return FIRE_TERRITORY_PLAYER_JET_CHANCE;
    }

    public static float fireTerritoryJetDamage() {
        return FIRE_TERRITORY_JET_DAMAGE;
    }

    public static double fireTerritoryJetUpwardBoost() {
        return FIRE_TERRITORY_JET_UPWARD_BOOST;
    }

    public static int fireTerritoryScorchWarmupTicks() {
        return FIRE_TERRITORY_SCORCH_WARMUP_TICKS;
    }

    public static double windDashPush() {
        return WIND_DASH_PUSH;
    }

    public static double windDashVerticalBoost() {
        return WIND_DASH_VERTICAL_BOOST;
    }

    public static double windStrengthMin() {
        return WIND_STRENGTH_MIN;
    }

    public static double windStrengthMax() {
        return WIND_STRENGTH_MAX;
    }

    public static int windArrowGuidanceTicks() {
        return WIND_ARROW_GUIDANCE_TICKS;
    }

    public static double windArrowGuidanceRange() {
        return WIND_ARROW_GUIDANCE_RANGE;
    }

    public static double windArrowGuidanceStrength() {
        return WIND_ARROW_GUIDANCE_STRENGTH;
    }

    public static double windArrowGuidanceMinSpeed() {
        return WIND_ARROW_GUIDANCE_MIN_SPEED;
    }

    public static double windArrowLockRadius() {
        return WIND_ARROW_LOCK_RADIUS;
    }

    public static double windArrowLockMinDot() {
        return WIND_ARROW_LOCK_MIN_DOT;
    }

    public static int windLungeFaithCost() {
        return WIND_LUNGE_FAITH_COST;
    }

    public static double windLungeExhaustedPower() {
        return WIND_LUNGE_EXHAUSTED_POWER;
    }

    public static double windFollowerHealthTotal() {
        // 20 + (-5) = 15.
        return BASE_FOLLOWER_HEALTH_TOTAL + WIND_FOLLOWER_HEALTH_BONUS;
    }

    public static double windGodHealthTotal() {
        // 30 + 0 = 30.
        return BASE_GOD_HEALTH_TOTAL + WIND_GOD_HEALTH_BONUS;
    }

    public static double windHolySwimDrag() {
        return WIND_HOLY_SWIM_DRAG;
    }

    public static double windHolySwimAcceleration() {
        return WIND_HOLY_SWIM_ACCELERATION;
    }

    public static float undeadMendAmount() {
        // Same value as lifeHealBlessingAmount(), because the constant is an alias.
        return UNDEAD_MEND_AMOUNT;
    }

    public static int undeadMendFortifyTicks() {
        return UNDEAD_MEND_FORTIFY_TICKS;
    }

    public static double consecratedGroundDefenderRange() {
        // Hands the derived default of 20 to GodConfig.
        return GodConfig.consecratedGroundDefenderRange(CONSECRATED_GROUND_DEFENDER_RANGE);
    }

    public static int consecratedLifeGolemMax() {
        // The 1-golem and 8-undead caps are each returned through GodConfig.
        // consecratedGolemPower() is not.
        return GodConfig.consecratedLifeGolemMax(CONSECRATED_LIFE_GOLEM_MAX);
    }

    public static int consecratedGolemPower() {
        return CONSECRATED_GOLEM_POWER;
    }

    public static int consecratedUndeathUndeadMax() {
        return GodConfig.consecratedUndeathUndeadMax(CONSECRATED_UNDEATH_UNDEAD_MAX);
    }

    public static double undeathPossessionMoveSpeedMultiplier() {
        return UNDEATH_POSSESSION_MOVE_SPEED_MULTIPLIER;
    }

    public static double undeathPossessionSprintMultiplier() {
        return UNDEATH_POSSESSION_SPRINT_MULTIPLIER;
    }

    public static double undeathPossessionCrouchMultiplier() {
        return UNDEATH_POSSESSION_CROUCH_MULTIPLIER;
    }

    public static String undeathPossessionLastAttackTickKey() {
        // This and the ...Key() getters below return the private string keys unchanged, so every
        // caller reads and writes under the same names.
        return UNDEATH_POSSESSION_LAST_ATTACK_TICK;
    }

    public static String undeathMinionBaseSpeedKey() {
        return UNDEATH_MINION_BASE_SPEED;
    }

    public static String undeathMinionKillsKey() {
        return UNDEATH_MINION_KILLS;
    }

    public static String undeathMinionBaseAttackKey() {
        return UNDEATH_MINION_BASE_ATTACK;
    }

    public static String undeathMinionBaseHealthKey() {
        return UNDEATH_MINION_BASE_HEALTH;
    }

    public static String undeathMinionBaseScaleKey() {
        return UNDEATH_MINION_BASE_SCALE;
    }

    public static String undeathMinionCommandModeKey() {
        return UNDEATH_MINION_COMMAND_MODE;
    }

    public static String undeathMinionOwnerKey() {
        return UNDEATH_MINION_OWNER;
    }

    public static String undeathMinionExperienceKey() {
        return UNDEATH_MINION_EXPERIENCE;
    }

    public static String undeathMinionExperienceMultiplierKey() {
        return UNDEATH_MINION_EXPERIENCE_MULTIPLIER;
    }

    public static double undeathMinionBaseLevelExperience() {
        return UNDEATH_MINION_BASE_LEVEL_EXPERIENCE;
    }

    public static double undeathMinionLevelExperienceGrowth() {
        return UNDEATH_MINION_LEVEL_EXPERIENCE_GROWTH;
    }

    public static String consecratedDefenderGodKey() {
        return CONSECRATED_DEFENDER_GOD;
    }

    public static String consecratedDefenderNodeKey() {
        return CONSECRATED_DEFENDER_NODE;
    }

    public static double consecratedGroundSpacing() {
        // Passes the 30-block default spacing to GodConfig and returns its value.
        return GodConfig.consecratedGroundSpacing(CONSECRATED_GROUND_SPACING);
    }
}
