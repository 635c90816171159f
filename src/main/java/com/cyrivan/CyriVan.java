/*
 * Mod entry point: NeoForge builds this class once at load and passes it the mod event bus and
 * container, and the constructor does all setup in a single pass. It registers the common and
 * client config specs, then hooks network payload registration and the content registries onto the
 * mod bus. It forces the mode game rule to register, and on a physical client hands the mod bus to
 * the client initialiser. Last, it registers static handler classes on the game event bus, adding
 * the Vampirism handlers only when that mod is loaded. No state is kept beyond the shared id and
 * logger constants.
 */
package com.cyrivan;

import com.cyrivan.client.CyriVanClient;
import com.cyrivan.command.GodCommands;
import com.cyrivan.config.GodConfig;
import com.cyrivan.game.GodEvents;
import com.cyrivan.game.alignment.FaithDeathLootLogic;
import com.cyrivan.game.alignment.GodAlignmentTeams;
import com.cyrivan.game.compat.VampirismCompatibility;
import com.cyrivan.game.curse.HeathenCurses;
import com.cyrivan.game.end.rift.EndRiftNavigation;
import com.cyrivan.game.end.rift.SpatialRiftEvents;
import com.cyrivan.game.fire.FireDetonateLogic;
import com.cyrivan.game.fire.FireSprintLogic;
import com.cyrivan.game.fungal.FungalBlessingLogic;
import com.cyrivan.game.fungal.FungalScourgeCombat;
import com.cyrivan.game.spirit.DeathCalling;
import com.cyrivan.game.spirit.EndWispEncounters;
import com.cyrivan.game.spirit.FireWispEncounters;
import com.cyrivan.game.spirit.FungalWispEncounters;
import com.cyrivan.game.spirit.LightWispEncounters;
import com.cyrivan.game.spirit.PlayerMorality;
import com.cyrivan.game.spirit.SpiritCultivation;
import com.cyrivan.game.spirit.SpiritDreamInvitations;
import com.cyrivan.game.spirit.SpiritSoulSync;
import com.cyrivan.game.spirit.WaterWispEncounters;
import com.cyrivan.game.spirit.WindWispEncounters;
import com.cyrivan.game.undeath.DeathsHeartLogic;
import com.cyrivan.game.undeath.UndeadMendLogic;
import com.cyrivan.game.undeath.UndeathFriendlyEffects;
import com.cyrivan.game.undeath.UndeathKillCredit;
import com.cyrivan.game.undeath.UndeathMinionRecovery;
import com.cyrivan.game.undeath.UndeathNativeDeath;
import com.cyrivan.game.undeath.UndeathSenseLogic;
import com.cyrivan.game.undeath.UndeathSummonAllegiance;
import com.cyrivan.game.water.WaterBloodSeaLogic;
import com.cyrivan.game.water.WaterTerritoryVillagers;
import com.cyrivan.game.water.form.LeviathansScales;
import com.cyrivan.game.wind.WindCarryDropSuppression;
import com.cyrivan.game.world.FloraTerritoryThreats;
import com.cyrivan.game.world.GodGameRules;
import com.cyrivan.game.world.GodVillageStructureInjection;
import com.cyrivan.game.world.NaturalAltarGrowth;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.registry.GodBlockEntities;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.registry.GodCreativeTabs;
import com.cyrivan.registry.GodEffects;
import com.cyrivan.registry.GodEntities;
import com.cyrivan.registry.GodItems;
import com.cyrivan.registry.GodPotions;
import com.cyrivan.registry.GodSounds;
import com.mojang.logging.LogUtils;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

/**
 * Main mod class — entry point for Faith and Gods.
 *
 * Registers configs, network payloads and all content, then subscribes the
 * gameplay event handlers to the game event bus.
 */
@Mod(CyriVan.MOD_ID)
public final class CyriVan {

    public static final String MOD_ID = "cyrivan";
    /**
     * LogUtils.getLogger() names the logger after the calling class, so all output from this
     * shared logger appears under this class's name.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * NeoForge injects both arguments when it builds the mod instance. This code runs during mod
     * construction, before registries freeze, which is why registry and listener hookups are done
     * here rather than in later events.
     */
    public CyriVan(IEventBus modEventBus, ModContainer modContainer) {

        // ── Config ────────────────────────────────────────────────────────────
        modContainer.registerConfig(ModConfig.Type.COMMON, GodConfig.COMMON_SPEC);
        // COMMON configs load on both sides and CLIENT configs only on a physical client, so
        // client-only options belong in CLIENT_SPEC.
        modContainer.registerConfig(ModConfig.Type.CLIENT, GodConfig.CLIENT_SPEC);

        // The listener's event type is inferred from the parameter of CyriVanNetwork.register, so
        // payloads are registered when NeoForge fires that event on the mod bus, not at this
        // point.
        modEventBus.addListener(CyriVanNetwork::register);
        // ── Registries ────────────────────────────────────────────────────────
        GodBlocks.register(modEventBus);
        // Every content class receives the mod bus here. Client code elsewhere reads entries
        // through .get() only inside later event handlers, such as colour and renderer
        // registration, which run after registration.
        GodBlockEntities.register(modEventBus);
        GodEffects.register(modEventBus);
        // Attribute registration is its own mod-bus event, so it is subscribed separately from the
        // GodEntities.register hookup on the next line.
        modEventBus.addListener(GodEntities::registerAttributes);
        GodEntities.register(modEventBus);
        GodItems.register(modEventBus);
        GodCreativeTabs.register(modEventBus);
        GodPotions.register(modEventBus);
        GodSounds.register(modEventBus);
        // The host copies the game rules registered so far into each world's rules when it makes
        // them, so the mode rule is registered now.
        GodGameRules.MODE.getId();

        // The dist check means CyriVanClient and the client classes it reaches are only loaded on
        // a physical client. A dedicated server never touches them.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            CyriVanClient.init(modEventBus);
        }

        // ── Event bus subscriptions ───────────────────────────────────────────
        NeoForge.EVENT_BUS.register(GodEvents.class);
        // Passing a Class rather than an instance registers only its static @SubscribeEvent
        // methods. None of these classes are instantiated here, so their handlers must be static
        // to run.
        NeoForge.EVENT_BUS.register(FaithDeathLootLogic.class);

        // ── Faith gameplay systems ──────────────────────────────────────────
        NeoForge.EVENT_BUS.register(FungalBlessingLogic.class);
        // Registration order on the game bus sets the call order among handlers of equal priority
        // for the same event, so moving a line can change which system sees an event first.
        NeoForge.EVENT_BUS.register(FungalScourgeCombat.class);
        NeoForge.EVENT_BUS.register(UndeathSummonAllegiance.class);
        NeoForge.EVENT_BUS.register(UndeathFriendlyEffects.class);
        NeoForge.EVENT_BUS.register(UndeathNativeDeath.class);
        NeoForge.EVENT_BUS.register(UndeathKillCredit.class);
        NeoForge.EVENT_BUS.register(UndeathMinionRecovery.class);
        NeoForge.EVENT_BUS.register(UndeadMendLogic.class);
        NeoForge.EVENT_BUS.register(DeathsHeartLogic.class);
        NeoForge.EVENT_BUS.register(UndeathSenseLogic.class);
        NeoForge.EVENT_BUS.register(SpatialRiftEvents.class);
        NeoForge.EVENT_BUS.register(EndRiftNavigation.class);
        NeoForge.EVENT_BUS.register(WaterBloodSeaLogic.class);
        NeoForge.EVENT_BUS.register(LeviathansScales.class);
        NeoForge.EVENT_BUS.register(WaterTerritoryVillagers.class);
        NeoForge.EVENT_BUS.register(WindCarryDropSuppression.class);
        NeoForge.EVENT_BUS.register(FireDetonateLogic.class);
        NeoForge.EVENT_BUS.register(FireSprintLogic.class);

        // ── Vampirism compatibility (only if loaded) ────────────────────────
        if (ModList.get().isLoaded("vampirism")) {
            // The check runs once at construction. When no mod with the id "vampirism" is present,
            // this class is never registered and none of its handlers run.
            NeoForge.EVENT_BUS.register(VampirismCompatibility.class);
        }

        // ── Spirit & morality systems ────────────────────────────────────────
        NeoForge.EVENT_BUS.register(SpiritSoulSync.class);
        NeoForge.EVENT_BUS.register(SpiritDreamInvitations.class);
        NeoForge.EVENT_BUS.register(SpiritCultivation.class);
        NeoForge.EVENT_BUS.register(PlayerMorality.class);
        NeoForge.EVENT_BUS.register(HeathenCurses.class);
        NeoForge.EVENT_BUS.register(WaterWispEncounters.class);
        NeoForge.EVENT_BUS.register(FireWispEncounters.class);
        NeoForge.EVENT_BUS.register(WindWispEncounters.class);
        NeoForge.EVENT_BUS.register(LightWispEncounters.class);
        NeoForge.EVENT_BUS.register(EndWispEncounters.class);
        NeoForge.EVENT_BUS.register(FungalWispEncounters.class);
        NeoForge.EVENT_BUS.register(DeathCalling.class);

        // ── Flora world systems ──────────────────────────────────────────────
        NeoForge.EVENT_BUS.register(NaturalAltarGrowth.class);
        NeoForge.EVENT_BUS.register(FloraTerritoryThreats.class);

        // ── Commands ─────────────────────────────────────────────────────────
        NeoForge.EVENT_BUS.register(GodCommands.class);

        // ── Alignment team infrastructure ──────────────────────────────────────────
        NeoForge.EVENT_BUS.register(GodAlignmentTeams.class);

        // ── Village structure injection ────────────────────────────────────
        NeoForge.EVENT_BUS.register(GodVillageStructureInjection.class);


        // Logged only after every registration call above has returned without throwing.
        LOGGER.info("Faith and Gods initialized.");
    }
}
