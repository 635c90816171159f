/*
 * Routes server-to-client packets to the client code that handles them, with one static method per
 * packet type. Most methods pass the packet unchanged to a per-domain handler class (shared,
 * undeath, plant, wind, end, light, water, fungal). Others pass it straight to a renderer,
 * visual-effect class, client state holder or screen. The class keeps no state of its own, so
 * whatever a packet changes lives in the target class. Only the god combat settings handler adds
 * its own logic: it checks the cached HUD state and the open screen before doing anything.
 */
package com.cyrivan.client;

import com.cyrivan.client.hud.EndRiftGuidanceHud;
import com.cyrivan.client.hud.GodAbilitySettingsScreen;
import com.cyrivan.client.hud.GodCombatSettingsScreen;
import com.cyrivan.client.network.EndClientPacketHandler;
import com.cyrivan.client.network.FungalClientPacketHandler;
import com.cyrivan.client.network.LightClientPacketHandler;
import com.cyrivan.client.network.PlantClientPacketHandler;
import com.cyrivan.client.network.SharedClientPacketHandler;
import com.cyrivan.client.network.UndeathClientPacketHandler;
import com.cyrivan.client.network.WaterClientPacketHandler;
import com.cyrivan.client.network.WindClientPacketHandler;
import com.cyrivan.client.renderer.fire.BaptismFireRenderer;
import com.cyrivan.client.renderer.fire.FireDetonationVisuals;
import com.cyrivan.client.renderer.fire.SoulfireEchoRenderer;
import com.cyrivan.client.renderer.fungal.FungalInfectionGrowthClientState;
import com.cyrivan.client.renderer.fungal.FungalPlayerTendrilRenderer;
import com.cyrivan.client.renderer.fungal.FungalSporeMarkRenderer;
import com.cyrivan.client.renderer.undeath.DeathsHeartVisuals;
import com.cyrivan.client.renderer.undeath.UndeadMendBeamVisuals;
import com.cyrivan.client.renderer.water.WaterBloodSeaVisuals;
import com.cyrivan.client.renderer.water.WaterLeviathanClingRenderer;
import com.cyrivan.client.renderer.wind.WindTornadoRenderer;
import com.cyrivan.client.spirit.DeathCallingClient;
import com.cyrivan.client.spirit.HeathenCurseClient;
import com.cyrivan.client.spirit.SpiritCallingClient;
import com.cyrivan.client.spirit.SpiritCultivationClient;
import com.cyrivan.client.spirit.SpiritDreamClient;
import com.cyrivan.client.spirit.SpiritDreamVisitClient;
import com.cyrivan.client.spirit.SpiritOrbClient;
import com.cyrivan.client.spirit.SpiritSoulClient;
import com.cyrivan.client.ui.CyriVanHudState;
import com.cyrivan.client.ui.end.EndPortalRulePickerScreen;
import com.cyrivan.client.ui.end.EndRiftDirectoryScreen;
import com.cyrivan.client.ui.undeath.UndeathSenseClientState;
import com.cyrivan.network.ChurchAltarSyncPacket;
import com.cyrivan.network.ConsecratedGroundSyncPacket;
import com.cyrivan.network.DeathCallingStatePacket;
import com.cyrivan.network.GodCombatSettingsPacket;
import com.cyrivan.network.HeathenCursePacket;
import com.cyrivan.network.OpenAltarWarMapPacket;
import com.cyrivan.network.OpenChurchAltarScreenPacket;
import com.cyrivan.network.OpenPantheonSelectionPacket;
import com.cyrivan.network.PlayerHudStatePacket;
import com.cyrivan.network.SpiritCallingStatePacket;
import com.cyrivan.network.SpiritCultivationStatePacket;
import com.cyrivan.network.SpiritDreamPreviewPacket;
import com.cyrivan.network.SpiritDreamVisitPacket;
import com.cyrivan.network.SpiritOrbSnapshotPacket;
import com.cyrivan.network.SpiritRefractionStatePacket;
import com.cyrivan.network.SpiritSoulSnapshotPacket;
import com.cyrivan.network.end.EndFormSyncPacket;
import com.cyrivan.network.end.EndRiftDirectoryPacket;
import com.cyrivan.network.end.EndRiftRoutePacket;
import com.cyrivan.network.end.OpenEndFormEditorPacket;
import com.cyrivan.network.end.ServerPlayerSearchResultsPacket;
import com.cyrivan.network.fire.BaptismFirePacket;
import com.cyrivan.network.fire.FireDetonationPacket;
import com.cyrivan.network.fire.SoulfireEchoPacket;
import com.cyrivan.network.fungal.FungalBiomassCarrierVisualPacket;
import com.cyrivan.network.fungal.FungalContactRipplePacket;
import com.cyrivan.network.fungal.FungalInfectionGrowthPacket;
import com.cyrivan.network.fungal.FungalMantleSyncPacket;
import com.cyrivan.network.fungal.FungalSporeMarkPacket;
import com.cyrivan.network.fungal.FungalTendrilVisualPacket;
import com.cyrivan.network.life.LightBeamVisualPacket;
import com.cyrivan.network.plant.PlantGrappleSyncPacket;
import com.cyrivan.network.plant.PlantHeartCoreSyncPacket;
import com.cyrivan.network.plant.PlantVineLashVisualPacket;
import com.cyrivan.network.plant.RootedPlantSyncPacket;
import com.cyrivan.network.undeath.DeathsHeartPulsePacket;
import com.cyrivan.network.undeath.UndeadMendBeamPacket;
import com.cyrivan.network.undeath.UndeathCorpseSyncPacket;
import com.cyrivan.network.undeath.UndeathMinionRosterPacket;
import com.cyrivan.network.undeath.UndeathMinionVisualPacket;
import com.cyrivan.network.undeath.UndeathPossessionSyncPacket;
import com.cyrivan.network.undeath.UndeathSensePacket;
import com.cyrivan.network.undeath.UndeathSettingsPacket;
import com.cyrivan.network.water.OpenWaterLeviathanEditorPacket;
import com.cyrivan.network.water.WaterBloodSeaPacket;
import com.cyrivan.network.water.WaterDolphinFormSyncPacket;
import com.cyrivan.network.water.WaterLeviathanClingPacket;
import com.cyrivan.network.water.WaterSnakeVisualPacket;
import com.cyrivan.network.water.WaterUndertowVisualPacket;
import com.cyrivan.network.wind.OpenWindWingEditorPacket;
import com.cyrivan.network.wind.WindCarrySyncPacket;
import com.cyrivan.network.wind.WindElytraStatePacket;
import com.cyrivan.network.wind.WindSwirlVisualPacket;
import com.cyrivan.network.wind.WindWingTextureSyncPacket;

import net.minecraft.client.Minecraft;

/**
 * A final class with a private constructor, used only through its static methods. To add a packet,
 * add a method here that forwards to whichever class should own that packet's effect.
 */
public final class CyriVanClientPackets {
    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private CyriVanClientPackets() {
    }

    /**
     * HUD state goes to the shared handler, like the other general packets in this group that open
     * screens or sync altar and ground data.
     */
    public static void handlePlayerHudState(PlayerHudStatePacket packet) {
        SharedClientPacketHandler.handlePlayerHudState(packet);
    }

    public static void handleOpenPantheonSelection(OpenPantheonSelectionPacket packet) {
        SharedClientPacketHandler.handleOpenPantheonSelection(packet);
    }

    public static void handleOpenChurchAltarScreen(OpenChurchAltarScreenPacket packet) {
        SharedClientPacketHandler.handleOpenChurchAltarScreen(packet);
    }

    public static void handleOpenAltarWarMap(OpenAltarWarMapPacket packet) {
        SharedClientPacketHandler.handleOpenAltarWarMap(packet);
    }

    /**
     * Editor-opening packets go to the handler of their own domain. The handler method names there
     * omit the domain prefix, for example handleOpenWingEditor rather than
     * handleOpenWindWingEditor.
     */
    public static void handleOpenWindWingEditor(OpenWindWingEditorPacket packet) {
        WindClientPacketHandler.handleOpenWingEditor(packet);
    }

    public static void handleOpenEndFormEditor(OpenEndFormEditorPacket packet) {
        EndClientPacketHandler.handleOpenFormEditor(packet);
    }

    public static void handleOpenWaterLeviathanEditor(OpenWaterLeviathanEditorPacket packet) {
        WaterClientPacketHandler.handleOpenLeviathanEditor(packet);
    }

    public static void handleConsecratedGroundSync(ConsecratedGroundSyncPacket packet) {
        SharedClientPacketHandler.handleConsecratedGroundSync(packet);
    }

    public static void handleChurchAltarSync(ChurchAltarSyncPacket packet) {
        SharedClientPacketHandler.handleChurchAltarSync(packet);
    }

    /**
     * Possession, corpse, minion and settings packets go through UndeathClientPacketHandler. The
     * mend beam, Death's Heart pulse and sense packets further down skip that handler and go
     * directly to their visual or state classes.
     */
    public static void handleUndeathPossessionSync(UndeathPossessionSyncPacket packet) {
        UndeathClientPacketHandler.handlePossessionSync(packet);
    }

    public static void handleUndeathCorpseSync(UndeathCorpseSyncPacket packet) {
        UndeathClientPacketHandler.handleCorpseSync(packet);
    }

    public static void handleUndeathMinionVisual(UndeathMinionVisualPacket packet) {
        UndeathClientPacketHandler.handleMinionVisual(packet);
    }

    public static void handleUndeathMinionRoster(UndeathMinionRosterPacket packet) {
        UndeathClientPacketHandler.handleMinionRoster(packet);
    }

    public static void handleUndeathSettings(UndeathSettingsPacket packet) {
        UndeathClientPacketHandler.handleSettings(packet);
    }

    /**
     * Shows or refreshes the god combat settings screen, but only for a player whose cached HUD
     * state is aligned and is not a follower. Those checks use the client's current HUD snapshot,
     * not anything in this packet.
     */
    public static void handleGodCombatSettings(GodCombatSettingsPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        // Reads the client's cached HUD packet rather than asking the server, so the gate reflects
        // the last HUD state this client received.
        PlayerHudStatePacket state = CyriVanHudState.current();
        // Returns without effect when the player is unaligned or is a follower. For example,
        // aligned=true with follower=true stops here even if packet.open() is true.
        if (!state.aligned() || state.follower()) {
            return;
        }
        // If the combat settings screen is already showing, it is updated in place whatever open()
        // says. A later packet can therefore refresh visible values without reopening the screen.
        if (mc.screen instanceof GodCombatSettingsScreen settings) {
            settings.update(packet);
        } else if (packet.open() && mc.screen instanceof GodAbilitySettingsScreen parent) {
            // The ability settings screen is passed in as the parent, so the new screen is built
            // on top of it rather than replacing it with no way back.
            mc.setScreen(new GodCombatSettingsScreen(parent, packet));
        }
    }

    /**
     * The undeath visual and sense packets are handed straight to their classes' static accept or
     * state methods, with no handler in between.
     */
    public static void handleUndeadMendBeam(UndeadMendBeamPacket packet) {
        UndeadMendBeamVisuals.accept(packet);
    }

    public static void handleDeathsHeartPulse(DeathsHeartPulsePacket packet) {
        DeathsHeartVisuals.accept(packet);
    }

    public static void handleUndeathSense(UndeathSensePacket packet) {
        UndeathSenseClientState.accept(packet);
    }

    /**
     * All four plant packets go through PlantClientPacketHandler, using method names identical to
     * the ones here.
     */
    public static void handleRootedPlantSync(RootedPlantSyncPacket packet) {
        PlantClientPacketHandler.handleRootedPlantSync(packet);
    }

    public static void handlePlantHeartCoreSync(PlantHeartCoreSyncPacket packet) {
        PlantClientPacketHandler.handlePlantHeartCoreSync(packet);
    }

    public static void handlePlantGrappleSync(PlantGrappleSyncPacket packet) {
        PlantClientPacketHandler.handlePlantGrappleSync(packet);
    }

    public static void handlePlantVineLashVisual(PlantVineLashVisualPacket packet) {
        PlantClientPacketHandler.handlePlantVineLashVisual(packet);
    }

    /**
     * Carry, elytra and wing texture packets go through WindClientPacketHandler. The swirl visual
     * further down goes directly to WindTornadoRenderer.
     */
    public static void handleWindCarrySync(WindCarrySyncPacket packet) {
        WindClientPacketHandler.handleCarrySync(packet);
    }

    public static void handleWindElytraState(WindElytraStatePacket packet) {
        WindClientPacketHandler.handleElytraState(packet);
    }

    public static void handleWindWingTextureSync(WindWingTextureSyncPacket packet) {
        WindClientPacketHandler.handleWingTextureSync(packet);
    }

    public static void handleEndFormSync(EndFormSyncPacket packet) {
        EndClientPacketHandler.handleFormSync(packet);
    }

    /**
     * The packet type comes from the life network package but is handled by
     * LightClientPacketHandler.
     */
    public static void handleLightBeamVisual(LightBeamVisualPacket packet) {
        LightClientPacketHandler.handleBeamVisual(packet);
    }

    /**
     * The snake, undertow and dolphin form packets use WaterClientPacketHandler. The blood sea and
     * leviathan cling packets go directly to their visual and renderer classes.
     */
    public static void handleWaterSnakeVisual(WaterSnakeVisualPacket packet) {
        WaterClientPacketHandler.handleSnakeVisual(packet);
    }

    public static void handleWaterUndertowVisual(WaterUndertowVisualPacket packet) {
        WaterClientPacketHandler.handleUndertowVisual(packet);
    }

    public static void handleWaterDolphinFormSync(WaterDolphinFormSyncPacket packet) {
        WaterClientPacketHandler.handleDolphinFormSync(packet);
    }

    /**
     * Biomass carrier, contact ripple and mantle sync go through FungalClientPacketHandler. Spore
     * mark, infection growth and tendril packets skip it.
     */
    public static void handleFungalBiomassCarrierVisual(FungalBiomassCarrierVisualPacket packet) {
        FungalClientPacketHandler.handleBiomassCarrierVisual(packet);
    }

    public static void handleFungalContactRipple(FungalContactRipplePacket packet) {
        FungalClientPacketHandler.handleContactRipple(packet);
    }

    public static void handleFungalSporeMark(FungalSporeMarkPacket packet) {
        // Spore marks are added to the renderer's static collection through add rather than
        // accept.
        FungalSporeMarkRenderer.add(packet);
    }

    public static void handleFungalInfectionGrowth(FungalInfectionGrowthPacket packet) {
        // Infection growth goes to a client state class through update, not to a renderer.
        FungalInfectionGrowthClientState.update(packet);
    }

    public static void handleFungalMantleSync(FungalMantleSyncPacket packet) {
        FungalClientPacketHandler.handleMantleSync(packet);
    }

    public static void handleFungalTendrilVisual(FungalTendrilVisualPacket packet) {
        FungalPlayerTendrilRenderer.accept(packet);
    }

    /**
     * Goes to the tornado renderer instead of the wind handler, so wind swirl visuals do not pass
     * through WindClientPacketHandler.
     */
    public static void handleWindSwirlVisual(WindSwirlVisualPacket packet) {
        WindTornadoRenderer.accept(packet);
    }

    public static void handleWaterBloodSea(WaterBloodSeaPacket packet) {
        WaterBloodSeaVisuals.accept(packet);
    }

    /**
     * Fire-domain packets have no handler class here. Soulfire echo, baptism fire and detonation
     * each go directly to a renderer or visuals class.
     */
    public static void handleSoulfireEcho(SoulfireEchoPacket packet) {
        SoulfireEchoRenderer.accept(packet);
    }

    public static void handleBaptismFire(BaptismFirePacket packet) {
        BaptismFireRenderer.accept(packet);
    }

    /**
     * Player search results go to the end portal rule picker screen's static accept, so they reach
     * the screen class whether or not an instance is currently open.
     */
    public static void handleServerPlayerSearchResults(ServerPlayerSearchResultsPacket packet) {
        EndPortalRulePickerScreen.accept(packet);
    }

    public static void handleWaterLeviathanCling(WaterLeviathanClingPacket packet) {
        WaterLeviathanClingRenderer.accept(packet);
    }

    public static void handleFireDetonation(FireDetonationPacket packet) {
        FireDetonationVisuals.accept(packet);
    }

    /**
     * Spirit packets go to separate client classes, one per feature: cultivation, orbs, dream,
     * death calling, spirit calling, dream visits, souls and curse.
     */
    public static void handleSpiritCultivation(SpiritCultivationStatePacket packet) {
        SpiritCultivationClient.accept(packet);
    }

    public static void handleSpiritOrbs(SpiritOrbSnapshotPacket packet) {
        SpiritOrbClient.accept(packet);
    }

    public static void handleSpiritRefraction(SpiritRefractionStatePacket packet) {
        // Only two fields are passed on, the sequence value and the inside flag, not the whole
        // packet. This is a different method from the one the preview packet below uses on the
        // same class.
        SpiritDreamClient.refractionResult(packet.sequence(), packet.inside());
    }

    public static void handleDeathCalling(DeathCallingStatePacket packet) {
        DeathCallingClient.accept(packet);
    }

    public static void handleSpiritCalling(SpiritCallingStatePacket packet) {
        SpiritCallingClient.accept(packet);
    }

    public static void handleSpiritVisit(SpiritDreamVisitPacket packet) {
        SpiritDreamVisitClient.accept(packet);
    }

    public static void handleSpiritSouls(SpiritSoulSnapshotPacket packet) {
        SpiritSoulClient.accept(packet);
    }

    public static void handleSpiritDreamPreview(SpiritDreamPreviewPacket packet) {
        // The preview packet carries only an enabled flag, which is applied to SpiritDreamClient.
        // That is the same class that receives refraction results above.
        SpiritDreamClient.setEnabled(packet.enabled());
    }

    public static void handleHeathenCurse(HeathenCursePacket packet) {
        HeathenCurseClient.accept(packet);
    }

    /**
     * The packet type is written with its full package name even though the class is imported
     * above. Both name the same type, so either form compiles.
     */
    public static void handleEndRiftDirectory(com.cyrivan.network.end.EndRiftDirectoryPacket packet) {
        EndRiftDirectoryScreen.accept(packet);
    }

    /**
     * Route packets go to the rift guidance HUD, while directory packets go to the directory
     * screen, so the two rift packet types update different client components.
     */
    public static void handleEndRiftRoute(com.cyrivan.network.end.EndRiftRoutePacket packet) {
        EndRiftGuidanceHud.accept(packet);
    }
}
