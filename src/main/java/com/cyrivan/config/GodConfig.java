/*
 * Declares the mod's common and client settings as two NeoForge config schemas and gives the rest
 * of the code one static accessor per setting. The static initializer builds each schema by
 * running a section class's constructor against a fresh builder and then calling build(). That
 * leaves the public spec fields holding the finished schemas and COMMON and CLIENT holding the
 * value handles. Most accessors return the current value unchanged. Two scale a caller's default
 * by a configured multiplier and round it up, and one accessor keeps the regrowth maximum from
 * falling below the minimum.
 */
package com.cyrivan.config;

import net.minecraft.util.Mth;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class GodConfig {
    /**
     * Built schema for the common settings, assigned only after the Common constructor has defined
     * every entry on the same builder.
     */
    public static final ModConfigSpec COMMON_SPEC;
    public static final Common COMMON;
    /**
     * Built schema for the client settings, kept apart from the common schema so client-only keys
     * never mix with gameplay values.
     */
    public static final ModConfigSpec CLIENT_SPEC;
    public static final Client CLIENT;

    static {
        // The Common constructor must run before build(), because the spec built here contains
        // only the entries defined on this builder up to that point.
        ModConfigSpec.Builder commonBuilder = new ModConfigSpec.Builder();
        COMMON = new Common(commonBuilder);
        COMMON_SPEC = commonBuilder.build();

        // A second builder keeps the client entries in their own spec instead of appending them to
        // the common one.
        ModConfigSpec.Builder clientBuilder = new ModConfigSpec.Builder();
        CLIENT = new Client(clientBuilder);
        CLIENT_SPEC = clientBuilder.build();
    }

    /**
     * Everything here is static, so the private constructor stops the class from being
     * instantiated.
     */
    private GodConfig() {
    }

    /**
     * Scales a built-in cooldown by the configured multiplier and rounds up. A non-positive
     * default returns 0, so abilities with no cooldown stay free. For example, 25 ticks at 0.5
     * gives 12.5, which ceil makes 13. At the lowest multiplier of 0.05, 10 ticks gives 0.5, which
     * rounds up to 1, and Math.max keeps a positive cooldown at one tick or more.
     */
    public static int abilityCooldownTicks(int defaultTicks) {
        if (defaultTicks <= 0) {
            return 0;
        }
        return Math.max(1, Mth.ceil(defaultTicks * COMMON.abilityCooldownMultiplier.get()));
    }

    /**
     * Same scheme as the cooldown scaling, but this multiplier may be 0.0. With a cost of 5 and a
     * multiplier of 0.0 the product is 0, and Math.max raises it to 1, so a positive cost is never
     * made free. A cost of 7 at 1.5 gives 10.5, which becomes 11. A non-positive default stays 0.
     */
    public static int followerFaithCost(int defaultCost) {
        if (defaultCost <= 0) {
            return 0;
        }
        return Math.max(1, Mth.ceil(defaultCost * COMMON.followerFaithCostMultiplier.get()));
    }

    /**
     * The value comes straight from the config, whose range of 1 to 12000 keeps the pulse interval
     * from ever being zero.
     */
    public static int passiveFaithRegenTicks(int fallback) {
        return COMMON.passiveFaithRegenTicks.get();
    }

    /**
     * The distance is returned as configured, between 0 and 256 blocks; 0 is allowed.
     */
    public static double godNearbyFaithRange(double fallback) {
        return COMMON.godNearbyFaithRange.get();
    }

    /**
     * Read on every call, so the result reflects the config as it stands at that moment.
     */
    public static boolean naturalChurchesEnabled() {
        return COMMON.naturalChurchesEnabled.get();
    }

    /**
     * Weight from 0 to 2000; 0 is a valid value.
     */
    public static int churchVillageWeight() {
        return COMMON.churchVillageWeight.get();
    }

    /**
     * The spacing floor of 1.0 in the spec means this never returns zero or less.
     */
    public static double consecratedGroundSpacing(double fallback) {
        return COMMON.consecratedGroundSpacing.get();
    }

    public static double consecratedGroundDefenderRange(double fallback) {
        return COMMON.consecratedGroundDefenderRange.get();
    }

    /**
     * A double threshold from 0 up to one billion, returned as configured.
     */
    public static double ageMinimumReligionScore() {
        return COMMON.ageMinimumReligionScore.get();
    }

    /**
     * At least 1, so an Age always needs at least one anchor altar.
     */
    public static int ageMinimumAnchorAltars() {
        return COMMON.ageMinimumAnchorAltars.get();
    }

    public static int ageMinimumAnchorLevel() {
        return COMMON.ageMinimumAnchorLevel.get();
    }

    public static int ageCapitalAltarLevel() {
        return COMMON.ageCapitalAltarLevel.get();
    }

    /**
     * Per-territory creature limits live in the territory section under keys without the
     * consecrated prefix; 0 is a valid value.
     */
    public static int consecratedLifeGolemMax(int fallback) {
        return COMMON.consecratedLifeGolemMax.get();
    }

    public static int consecratedUndeathUndeadMax(int fallback) {
        return COMMON.consecratedUndeathUndeadMax.get();
    }

    public static int consecratedTerraBloomlingMax(int fallback) {
        return COMMON.consecratedTerraBloomlingMax.get();
    }

    public static int consecratedWindBreezeMax(int fallback) {
        return COMMON.consecratedWindBreezeMax.get();
    }

    /**
     * The base cap is at least 1. Any devotee bonus from the next accessor is combined by the
     * caller.
     */
    public static int territoryBaseRadiusCap(int fallback) {
        return COMMON.territoryBaseRadiusCap.get();
    }

    public static int territoryRadiusCapPerDevotee(int fallback) {
        return COMMON.territoryRadiusCapPerDevotee.get();
    }

    public static int plantGrappleMaxDurationTicks(int fallback) {
        return COMMON.plantGrappleMaxDurationTicks.get();
    }

    /**
     * The spec stores a double, and floatValue() narrows it for callers that work in float.
     */
    public static float plantBrambleEnemyBreakSpeedMultiplier(float fallback) {
        return COMMON.plantBrambleEnemyBreakSpeedMultiplier.get().floatValue();
    }

    public static int plantRegrowthMinTicks(int fallback) {
        return COMMON.plantRegrowthMinTicks.get();
    }

    /**
     * The minimum and maximum are validated separately, so a config can set the maximum below the
     * minimum. Taking the larger of the two keeps the interval ordered. For example, a minimum of
     * 200 and a maximum of 120 returns 200, so both bounds become 200.
     */
    public static int plantRegrowthMaxTicks(int fallback) {
        return Math.max(plantRegrowthMinTicks(fallback), COMMON.plantRegrowthMaxTicks.get());
    }

    public static double endTeleportRange(double fallback) {
        return COMMON.endTeleportRange.get();
    }

    /**
     * The fungal accessors below each return their entry from the fungal section with no scaling
     * or conversion.
     */
    public static int fungalInfectionDurationTicks(int fallback) {
        return COMMON.fungalInfectionDurationTicks.get();
    }

    public static int fungalCrawlerLifetimeTicks(int fallback) {
        return COMMON.fungalCrawlerLifetimeTicks.get();
    }

    public static int fungalBiomassFeastCost(int fallback) {
        return COMMON.fungalBiomassFeastCost.get();
    }

    public static int fungalCarrionMassMaxCount(int fallback) {
        return COMMON.fungalCarrionMassMaxCount.get();
    }

    public static int fungalCarrionRaiseMaxCount(int fallback) {
        return COMMON.fungalCarrionRaiseMaxCount.get();
    }

    public static int fungalCarrionMassLifetimeTicks(int fallback) {
        return COMMON.fungalCarrionMassLifetimeTicks.get();
    }

    /**
     * The minimum of 1 in the spec means spread work is never scheduled every zero ticks.
     */
    public static int fungalSpreadIntervalTicks(int fallback) {
        return COMMON.fungalSpreadIntervalTicks.get();
    }

    public static int fungalCoreSpreadAttempts(int fallback) {
        return COMMON.fungalCoreSpreadAttempts.get();
    }

    /**
     * May return 0, which callers receive unchanged.
     */
    public static int fungalCoreSpreadPlacements(int fallback) {
        return COMMON.fungalCoreSpreadPlacements.get();
    }

    public static int fungalBodySpreadAttempts(int fallback) {
        return COMMON.fungalBodySpreadAttempts.get();
    }

    public static int fungalBodyDecompositionBaseTicks(int fallback) {
        return COMMON.fungalBodyDecompositionBaseTicks.get();
    }

    public static int fungalBodyRemainsTicks(int fallback) {
        return COMMON.fungalBodyRemainsTicks.get();
    }

    /**
     * Returned in the units the config entry describes, not converted to ticks.
     */
    public static int fungalGiantMushroomBiomassInterval(int fallback) {
        return COMMON.fungalGiantMushroomBiomassInterval.get();
    }

    public static int fungalLesserMushroomBiomassInterval(int fallback) {
        return COMMON.fungalLesserMushroomBiomassInterval.get();
    }

    public static int fungalTreeSpreadInterval(int fallback) {
        return COMMON.fungalTreeSpreadInterval.get();
    }

    public static int fungalTreeLogConversionsPerTick(int fallback) {
        return COMMON.fungalTreeLogConversionsPerTick.get();
    }

    public static int fungalTreeCapConversionsPerTick(int fallback) {
        return COMMON.fungalTreeCapConversionsPerTick.get();
    }

    public static int fungalBiomassGuardianCost(int fallback) {
        return COMMON.fungalBiomassGuardianCost.get();
    }

    /**
     * Stored as an int even though it is a distance; the spec allows 1 to 256.
     */
    public static int fungalBiomassGuardianRange(int fallback) {
        return COMMON.fungalBiomassGuardianRange.get();
    }

    /**
     * Bounded to 8 through 256 by the spec.
     */
    public static double fungalActivePlayerRange(double fallback) {
        return COMMON.fungalActivePlayerRange.get();
    }

    public static int fungalClusterLinkIntervalTicks(int fallback) {
        return COMMON.fungalClusterLinkIntervalTicks.get();
    }

    public static int fungalActiveCrawlerSoftCap(int fallback) {
        return COMMON.fungalActiveCrawlerSoftCap.get();
    }

    /**
     * The water accessors read the water section; the hydration maximum is at least 1 tick.
     */
    public static int waterHydrationMaxTicks(int fallback) {
        return COMMON.waterHydrationMaxTicks.get();
    }

    public static int waterHydrationRefillProgressPerPoint(int fallback) {
        return COMMON.waterHydrationRefillProgressPerPoint.get();
    }

    /**
     * Can be 0, while the progress-per-point value above is at least 1.
     */
    public static int waterHydrationRefillPoints(int fallback) {
        return COMMON.waterHydrationRefillPoints.get();
    }

    public static boolean waterWeaknessEnabled() {
        return COMMON.waterWeaknessEnabled.get();
    }

    /**
     * Damage is stored as a double and narrowed to float, from 0 to 100; 0 is allowed.
     */
    public static float waterWeaknessInWaterDamage() {
        return COMMON.waterWeaknessInWaterDamage.get().floatValue();
    }

    public static float waterWeaknessRainDamage() {
        return COMMON.waterWeaknessRainDamage.get().floatValue();
    }

    /**
     * The light accessors read the light section; charge time is at least 1 tick.
     */
    public static int lightBeamChargeTicks(int fallback) {
        return COMMON.lightBeamChargeTicks.get();
    }

    public static double lightBeamRange(double fallback) {
        return COMMON.lightBeamRange.get();
    }

    public static float lightBeamBaseDamage(float fallback) {
        return COMMON.lightBeamBaseDamage.get().floatValue();
    }

    /**
     * A double multiplier from 0 to 100, returned without narrowing, unlike the base damage.
     */
    public static double lightBeamUndeadDamageMultiplier() {
        return COMMON.lightBeamUndeadDamageMultiplier.get();
    }

    /**
     * Reads the client spec rather than the common one, within 0.0 to 2.0.
     */
    public static double clientVisualIntensity() {
        return CLIENT.visualIntensity.get();
    }

    public static boolean clientFancyAbilityRenderers() {
        return CLIENT.fancyAbilityRenderers.get();
    }

    /**
     * Holds the value handle for each common setting. The fields are private, and only the
     * enclosing class's static accessors read them, which a nested class permits. Each handle's
     * get() returns the value currently loaded for its key.
     */
    public static final class Common {
        private final ModConfigSpec.DoubleValue abilityCooldownMultiplier;
        private final ModConfigSpec.DoubleValue followerFaithCostMultiplier;
        private final ModConfigSpec.IntValue passiveFaithRegenTicks;
        private final ModConfigSpec.DoubleValue godNearbyFaithRange;
        private final ModConfigSpec.BooleanValue naturalChurchesEnabled;
        private final ModConfigSpec.IntValue churchVillageWeight;
        private final ModConfigSpec.DoubleValue consecratedGroundSpacing;
        private final ModConfigSpec.DoubleValue consecratedGroundDefenderRange;
        private final ModConfigSpec.DoubleValue ageMinimumReligionScore;
        private final ModConfigSpec.IntValue ageMinimumAnchorAltars;
        private final ModConfigSpec.IntValue ageMinimumAnchorLevel;
        private final ModConfigSpec.IntValue ageCapitalAltarLevel;
        private final ModConfigSpec.IntValue consecratedLifeGolemMax;
        private final ModConfigSpec.IntValue consecratedUndeathUndeadMax;
        private final ModConfigSpec.IntValue consecratedTerraBloomlingMax;
        private final ModConfigSpec.IntValue consecratedWindBreezeMax;
        private final ModConfigSpec.IntValue territoryBaseRadiusCap;
        private final ModConfigSpec.IntValue territoryRadiusCapPerDevotee;
        private final ModConfigSpec.IntValue plantGrappleMaxDurationTicks;
        private final ModConfigSpec.DoubleValue plantBrambleEnemyBreakSpeedMultiplier;
        private final ModConfigSpec.IntValue plantRegrowthMinTicks;
        private final ModConfigSpec.IntValue plantRegrowthMaxTicks;
        private final ModConfigSpec.DoubleValue endTeleportRange;
        private final ModConfigSpec.IntValue fungalInfectionDurationTicks;
        private final ModConfigSpec.IntValue fungalCrawlerLifetimeTicks;
        private final ModConfigSpec.IntValue fungalBiomassFeastCost;
        private final ModConfigSpec.IntValue fungalCarrionMassMaxCount;
        private final ModConfigSpec.IntValue fungalCarrionRaiseMaxCount;
        private final ModConfigSpec.IntValue fungalCarrionMassLifetimeTicks;
        private final ModConfigSpec.IntValue fungalSpreadIntervalTicks;
        private final ModConfigSpec.IntValue fungalCoreSpreadAttempts;
        private final ModConfigSpec.IntValue fungalCoreSpreadPlacements;
        private final ModConfigSpec.IntValue fungalBodySpreadAttempts;
        private final ModConfigSpec.IntValue fungalBodyDecompositionBaseTicks;
        private final ModConfigSpec.IntValue fungalBodyRemainsTicks;
        private final ModConfigSpec.IntValue fungalGiantMushroomBiomassInterval;
        private final ModConfigSpec.IntValue fungalLesserMushroomBiomassInterval;
        private final ModConfigSpec.IntValue fungalTreeSpreadInterval;
        private final ModConfigSpec.IntValue fungalTreeLogConversionsPerTick;
        private final ModConfigSpec.IntValue fungalTreeCapConversionsPerTick;
        private final ModConfigSpec.IntValue fungalBiomassGuardianCost;
        private final ModConfigSpec.IntValue fungalBiomassGuardianRange;
        private final ModConfigSpec.DoubleValue fungalActivePlayerRange;
        private final ModConfigSpec.IntValue fungalClusterLinkIntervalTicks;
        private final ModConfigSpec.IntValue fungalActiveCrawlerSoftCap;
        private final ModConfigSpec.IntValue waterHydrationMaxTicks;
        private final ModConfigSpec.IntValue waterHydrationRefillProgressPerPoint;
        private final ModConfigSpec.IntValue waterHydrationRefillPoints;
        private final ModConfigSpec.BooleanValue waterWeaknessEnabled;
        private final ModConfigSpec.DoubleValue waterWeaknessInWaterDamage;
        private final ModConfigSpec.DoubleValue waterWeaknessRainDamage;
        private final ModConfigSpec.IntValue lightBeamChargeTicks;
        private final ModConfigSpec.DoubleValue lightBeamRange;
        private final ModConfigSpec.DoubleValue lightBeamBaseDamage;
        private final ModConfigSpec.DoubleValue lightBeamUndeadDamageMultiplier;

        /**
         * Defines the entries in the order they appear. Each push/pop pair groups keys under a
         * section name, so the file path of a key is section plus key, such as
         * abilities.cooldownMultiplier. Every push needs its pop before the next push, or later
         * sections would nest inside the earlier one. Renaming a key or moving it to another
         * section changes the path it is stored under.
         */
        private Common(ModConfigSpec.Builder builder) {
            builder.push("abilities");
            // defineInRange records the default followed by the minimum and maximum that the spec
            // validates against.
            abilityCooldownMultiplier = builder
                    .comment("Multiplies every ability cooldown. 1.0 keeps the mod default, 0.5 halves cooldowns, 2.0 doubles them.")
                    .defineInRange("cooldownMultiplier", 1.0D, 0.05D, 20.0D);
            // The lower bound of 0.0 is why followerFaithCost needs its floor of 1.
            followerFaithCostMultiplier = builder
                    .comment("Multiplies follower faith costs for abilities. Gods still use their normal god rules.")
                    .defineInRange("followerFaithCostMultiplier", 1.0D, 0.0D, 20.0D);
            passiveFaithRegenTicks = builder
                    .comment("Ticks between passive faith regeneration pulses.")
                    .defineInRange("passiveFaithRegenTicks", 120, 1, 12_000);
            godNearbyFaithRange = builder
                    .comment("Range where nearby faithful can contribute to god faith behavior.")
                    .defineInRange("godNearbyFaithRange", 24.0D, 0.0D, 256.0D);
            builder.pop();

            // The territory section also holds the Age thresholds and the per-territory creature
            // limits defined below.
            builder.push("territory");
            naturalChurchesEnabled = builder
                    .comment("If false, churches will not be injected into village structure pools.")
                    .define("naturalChurchesEnabled", true);
            churchVillageWeight = builder
                    .comment("Village pool weight for churches. Higher means churches appear more often in villages.")
                    .defineInRange("churchVillageWeight", 500, 0, 2_000);
            consecratedGroundSpacing = builder
                    .comment("Minimum spacing used by territory overlap checks.")
                    .defineInRange("consecratedGroundSpacing", 30.0D, 1.0D, 512.0D);
            consecratedGroundDefenderRange = builder
                    .comment("Extra range defenders use around their territory.")
                    .defineInRange("consecratedGroundDefenderRange", 20.0D, 0.0D, 256.0D);
            // The default is 2500, within a range of 0 to one billion.
            ageMinimumReligionScore = builder
                    .comment("Minimum combined altar and congregation score required before the leading religion can enter its Age.")
                    .defineInRange("ageMinimumReligionScore", 2_500.0D, 0.0D, 1_000_000_000.0D);
            ageMinimumAnchorAltars = builder
                    .comment("Number of developed anchor altars required to maintain a faith Age.")
                    .defineInRange("ageMinimumAnchorAltars", 3, 1, 256);
            ageMinimumAnchorLevel = builder
                    .comment("Minimum level for an altar to count as a Great Work anchor.")
                    .defineInRange("ageMinimumAnchorLevel", 30, 0, 1_000_000);
            ageCapitalAltarLevel = builder
                    .comment("Minimum level of the religion's highest altar, which serves as its Ascendant capital.")
                    .defineInRange("ageCapitalAltarLevel", 50, 0, 1_000_000);
            // These entries have no comment text, and their keys differ from the field names;
            // deathUndeadMax is the key stored in the file for the undeath limit.
            consecratedLifeGolemMax = builder.defineInRange("lifeGolemMax", 1, 0, 256);
            consecratedUndeathUndeadMax = builder.defineInRange("deathUndeadMax", 8, 0, 512);
            consecratedTerraBloomlingMax = builder.defineInRange("terraBloomlingMax", 6, 0, 256);
            consecratedWindBreezeMax = builder.defineInRange("windBreezeMax", 4, 0, 256);
            // The key is baseRadiusCap, with no territory prefix, though it sits inside the
            // territory section.
            territoryBaseRadiusCap = builder
                    .comment("Base maximum territory radius before devotee bonuses.")
                    .defineInRange("baseRadiusCap", 100, 1, 1_000);
            territoryRadiusCapPerDevotee = builder
                    .comment("Extra possible territory radius per follower/god assigned to that faith.")
                    .defineInRange("radiusCapPerDevotee", 20, 0, 500);
            builder.pop();

            // The flora section; each entry is defined without comment text.
            builder.push("flora");
            plantGrappleMaxDurationTicks = builder.defineInRange("grappleMaxDurationTicks", 60, 1, 1_200);
            plantBrambleEnemyBreakSpeedMultiplier = builder.defineInRange("brambleEnemyBreakSpeedMultiplier", 3.0D, 0.1D, 100.0D);
            // Both regrowth bounds share the same 1 to 72000 range and are not checked against
            // each other here, which is why plantRegrowthMaxTicks reorders them.
            plantRegrowthMinTicks = builder.defineInRange("regrowthMinTicks", 40, 1, 72_000);
            plantRegrowthMaxTicks = builder.defineInRange("regrowthMaxTicks", 120, 1, 72_000);
            builder.pop();

            // The end section holds a single key, teleportRange.
            builder.push("end");
            endTeleportRange = builder.defineInRange("teleportRange", 25.0D, 1.0D, 256.0D);
            builder.pop();

            // The fungal section, the largest group of settings.
            builder.push("fungal");
            fungalInfectionDurationTicks = builder.defineInRange("infectionDurationTicks", 400, 1, 72_000);
            fungalCrawlerLifetimeTicks = builder.defineInRange("crawlerLifetimeTicks", 900, 1, 72_000);
            fungalBiomassFeastCost = builder.defineInRange("biomassFeastCost", 8, 1, 1_000);
            fungalCarrionMassMaxCount = builder.defineInRange("carrionMassMaxCount", 4, 0, 256);
            fungalCarrionRaiseMaxCount = builder.defineInRange("carrionRaiseMaxCount", 8, 0, 256);
            fungalCarrionMassLifetimeTicks = builder.defineInRange("carrionMassLifetimeTicks", 1_800, 1, 72_000);
            fungalSpreadIntervalTicks = builder
                    .comment("How often fungal biomass blocks attempt spread work. Higher is cheaper and slower.")
                    .defineInRange("spreadIntervalTicks", 20, 1, 1_200);
            fungalCoreSpreadAttempts = builder
                    .comment("Frontier search attempts per colony core spread cycle. This affects reliability and server cost, not the successful spread limit.")
                    .defineInRange("coreSpreadAttempts", 12, 0, 128);
            // A value of 0 is allowed here, as it is for the attempt counts.
            fungalCoreSpreadPlacements = builder
                    .comment("Maximum successful terrain conversions per colony core spread cycle. Keep this low for gradual, server-friendly growth.")
                    .defineInRange("coreSpreadPlacements", 1, 0, 16);
            fungalBodySpreadAttempts = builder
                    .comment("Spread attempts per non-core biomass/body spread tick.")
                    .defineInRange("bodySpreadAttempts", 8, 0, 128);
            fungalBodyDecompositionBaseTicks = builder
                    .comment("Base digestion time for corpse biomass blocks before body size/biomass are added.")
                    .defineInRange("bodyDecompositionBaseTicks", 3_600, 1, 72_000);
            fungalBodyRemainsTicks = builder
                    .comment("How long fully digested remains can be harvested before becoming mulch.")
                    .defineInRange("bodyRemainsTicks", 24_000, 1, 144_000);
            fungalGiantMushroomBiomassInterval = builder
                    .comment("Minutes between a giant fungal mushroom's biomass delivery attempts. Lower is faster.")
                    .defineInRange("giantMushroomBiomassInterval", 3, 1, 10_000);
            fungalLesserMushroomBiomassInterval = builder
                    .comment("Minutes between a lesser fungal mushroom's biomass delivery attempts. Default is one third of giant output.")
                    .defineInRange("lesserMushroomBiomassInterval", 9, 1, 10_000);
            fungalTreeSpreadInterval = builder
                    .comment("Random-tick interval for infected wood to advance through a tree. Higher makes conversion slower and cheaper.")
                    .defineInRange("treeSpreadInterval", 3, 1, 10_000);
            // Capped at 6 by the spec, while the cap conversions just below allow up to 64.
            fungalTreeLogConversionsPerTick = builder
                    .comment("Maximum touching tree logs, including diagonal branches, one infected wood block converts per successful spread tick.")
                    .defineInRange("treeLogConversionsPerTick", 1, 0, 6);
            fungalTreeCapConversionsPerTick = builder
                    .comment("Maximum leaf-cap blocks one infected wood block converts per successful spread tick. Caps follow vanilla leaf-support distance from infected stems.")
                    .defineInRange("treeCapConversionsPerTick", 3, 0, 64);
            fungalBiomassGuardianCost = builder
                    .comment("Biomass a colony core spends to raise one defensive mycelial sentinel.")
                    .defineInRange("biomassGuardianCost", 18, 1, 10_000);
            fungalBiomassGuardianRange = builder
                    .comment("Distance a mycelial sentinel protects around its colony core.")
                    .defineInRange("biomassGuardianRange", 14, 1, 256);
            fungalActivePlayerRange = builder
                    .comment("Range in which fungal crawlers and assembled defenders remain visibly active. Default matches their eight-chunk client tracking range; away from players their work is resolved into stored/block state.")
                    .defineInRange("activePlayerRange", 128.0D, 8.0D, 256.0D);
            // Has a higher floor of 20 ticks than the other fungal interval settings.
            fungalClusterLinkIntervalTicks = builder
                    .comment("Ticks between expensive connected-colony biomass linking passes. Higher is cheaper; touching colonies take longer to merge.")
                    .defineInRange("clusterLinkIntervalTicks", 400, 20, 12_000);
            fungalActiveCrawlerSoftCap = builder
                    .comment("Maximum ordinary moving fungal crawlers near one outbreak before additional infected bodies settle directly into digestion blocks. Biomass is preserved.")
                    .defineInRange("activeCrawlerSoftCap", 24, 0, 512);
            builder.pop();

            // The water section mixes uncommented hydration entries with the weakness toggle and
            // its two damage values.
            builder.push("water");
            waterHydrationMaxTicks = builder.defineInRange("hydrationMaxTicks", 600, 1, 12_000);
            waterHydrationRefillProgressPerPoint = builder.defineInRange("hydrationRefillProgressPerPoint", 3, 1, 1_200);
            // The lower bound is 0, unlike the progress-per-point entry above, which needs at
            // least 1.
            waterHydrationRefillPoints = builder.defineInRange("hydrationRefillPoints", 4, 0, 1_200);
            waterWeaknessEnabled = builder
                    .comment("If true, fire and end players take damage from water/rain unless protected by dominance or immunity.")
                    .define("waterWeaknessEnabled", true);
            waterWeaknessInWaterDamage = builder.defineInRange("waterWeaknessInWaterDamage", 1.5D, 0.0D, 100.0D);
            waterWeaknessRainDamage = builder.defineInRange("waterWeaknessRainDamage", 1.0D, 0.0D, 100.0D);
            builder.pop();

            // The light section; base damage may be 0.0 while charge time and range have positive
            // floors.
            builder.push("light");
            lightBeamChargeTicks = builder.defineInRange("beamChargeTicks", 18, 1, 1_200);
            lightBeamRange = builder.defineInRange("beamRange", 32.0D, 1.0D, 256.0D);
            lightBeamBaseDamage = builder.defineInRange("beamBaseDamage", 8.0D, 0.0D, 1_000.0D);
            lightBeamUndeadDamageMultiplier = builder.defineInRange("beamUndeadDamageMultiplier", 1.2D, 0.0D, 100.0D);
            builder.pop();
        }
    }

    /**
     * Holds the value handles for the client spec, built from its own builder in the static
     * initializer.
     */
    public static final class Client {
        private final ModConfigSpec.DoubleValue visualIntensity;
        private final ModConfigSpec.BooleanValue fancyAbilityRenderers;

        /**
         * Groups both client entries under the visuals section, with the pop closing it before
         * build() runs.
         */
        private Client(ModConfigSpec.Builder builder) {
            builder.push("visuals");
            visualIntensity = builder
                    .comment("Client-side multiplier for expensive decorative ability visuals as future renderers opt into it.")
                    .defineInRange("visualIntensity", 1.0D, 0.0D, 2.0D);
            fancyAbilityRenderers = builder
                    .comment("Master toggle for custom client ability renderers where supported.")
                    .define("fancyAbilityRenderers", true);
            // Closes the visuals section so that build() sees balanced push and pop calls.
            builder.pop();
        }
    }
}
