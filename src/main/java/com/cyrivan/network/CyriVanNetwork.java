/*
 * Registers the mod's custom payloads with NeoForge under one protocol version, and wraps the two
 * send calls that move them once registered. NeoForge's RegisterPayloadHandlersEvent drives
 * register, which takes a versioned registrar and binds each payload's TYPE and STREAM_CODEC to a
 * direction and a handler. Each server-bound payload is handled by a static handle method on its
 * own class, which gets both the payload and the network context. Each client-bound payload goes
 * to a method on CyriVanClientPacketBridge. Only WaterLeviathanClingPacket is registered for both
 * directions. After registration, sendToServer and sendToPlayer pass payloads to
 * PacketDistributor, which encodes them with the codec bound here.
 */
package com.cyrivan.network;

import com.cyrivan.network.end.EndFormSyncPacket;
import com.cyrivan.network.end.EndRiftDirectoryPacket;
import com.cyrivan.network.end.EndRiftDirectoryRequestPacket;
import com.cyrivan.network.end.EndRiftRoutePacket;
import com.cyrivan.network.end.EndRiftRouteRequestPacket;
import com.cyrivan.network.end.OpenEndFormEditorPacket;
import com.cyrivan.network.end.SaveEndFormPacket;
import com.cyrivan.network.end.SaveEndPortalRulesPacket;
import com.cyrivan.network.end.SelectEndMorphModePacket;
import com.cyrivan.network.end.ServerPlayerSearchPacket;
import com.cyrivan.network.end.ServerPlayerSearchResultsPacket;
import com.cyrivan.network.fire.BaptismFirePacket;
import com.cyrivan.network.fire.FireBreathControlPacket;
import com.cyrivan.network.fire.FireDetonationPacket;
import com.cyrivan.network.fire.FireSprintControlPacket;
import com.cyrivan.network.fire.SoulfireEchoPacket;
import com.cyrivan.network.fungal.FungalBiomassCarrierVisualPacket;
import com.cyrivan.network.fungal.FungalContactRipplePacket;
import com.cyrivan.network.fungal.FungalInfectionChoicePacket;
import com.cyrivan.network.fungal.FungalInfectionGrowthPacket;
import com.cyrivan.network.fungal.FungalMantleControlPacket;
import com.cyrivan.network.fungal.FungalMantleSyncPacket;
import com.cyrivan.network.fungal.FungalSporeMarkPacket;
import com.cyrivan.network.fungal.FungalTendrilControlPacket;
import com.cyrivan.network.fungal.FungalTendrilVisualPacket;
import com.cyrivan.network.life.LightBeamVisualPacket;
import com.cyrivan.network.life.SelectBlessingModePacket;
import com.cyrivan.network.life.SelectLightVowPacket;
import com.cyrivan.network.plant.PlantBrambleClimbControlPacket;
import com.cyrivan.network.plant.PlantGrappleControlPacket;
import com.cyrivan.network.plant.PlantGrappleSyncPacket;
import com.cyrivan.network.plant.PlantHeartCoreSyncPacket;
import com.cyrivan.network.plant.PlantVineLashVisualPacket;
import com.cyrivan.network.plant.PlantVineSteeringPacket;
import com.cyrivan.network.plant.RootedPlantSyncPacket;
import com.cyrivan.network.plant.SelectPlantBrambleMaskPacket;
import com.cyrivan.network.plant.SelectPlantHeartCorePacket;
import com.cyrivan.network.plant.SelectPlantPlacementModePacket;
import com.cyrivan.network.undeath.DeathsHeartPulsePacket;
import com.cyrivan.network.undeath.SaveUndeathSettingsPacket;
import com.cyrivan.network.undeath.SelectNecromancyModePacket;
import com.cyrivan.network.undeath.SelectUndeathCommandModePacket;
import com.cyrivan.network.undeath.UndeadMendBeamPacket;
import com.cyrivan.network.undeath.UndeadMendControlPacket;
import com.cyrivan.network.undeath.UndeathCorpseSyncPacket;
import com.cyrivan.network.undeath.UndeathMinionRosterActionPacket;
import com.cyrivan.network.undeath.UndeathMinionRosterPacket;
import com.cyrivan.network.undeath.UndeathMinionVisualPacket;
import com.cyrivan.network.undeath.UndeathPartyActionPacket;
import com.cyrivan.network.undeath.UndeathPossessionControlPacket;
import com.cyrivan.network.undeath.UndeathPossessionSyncPacket;
import com.cyrivan.network.undeath.UndeathSensePacket;
import com.cyrivan.network.undeath.UndeathSenseViewPacket;
import com.cyrivan.network.undeath.UndeathSettingsPacket;
import com.cyrivan.network.water.OpenWaterLeviathanEditorPacket;
import com.cyrivan.network.water.SaveWaterLeviathanAppearancePacket;
import com.cyrivan.network.water.SelectWaterSizePacket;
import com.cyrivan.network.water.WaterBloodSeaPacket;
import com.cyrivan.network.water.WaterDolphinFormSyncPacket;
import com.cyrivan.network.water.WaterLeviathanClingPacket;
import com.cyrivan.network.water.WaterLeviathanControlPacket;
import com.cyrivan.network.water.WaterSnakeVisualPacket;
import com.cyrivan.network.water.WaterUndertowVisualPacket;
import com.cyrivan.network.water.WaterWaveControlPacket;
import com.cyrivan.network.wind.OpenWindWingEditorPacket;
import com.cyrivan.network.wind.SaveWindWingSlotsPacket;
import com.cyrivan.network.wind.SaveWindWingTexturePacket;
import com.cyrivan.network.wind.WindCarrySyncPacket;
import com.cyrivan.network.wind.WindChickenJumpPacket;
import com.cyrivan.network.wind.WindDoubleJumpPacket;
import com.cyrivan.network.wind.WindDoubleJumpSlowFallPacket;
import com.cyrivan.network.wind.WindElytraStatePacket;
import com.cyrivan.network.wind.WindFlutterControlPacket;
import com.cyrivan.network.wind.WindHolySwimControlPacket;
import com.cyrivan.network.wind.WindSwirlVisualPacket;
import com.cyrivan.network.wind.WindWingTextureSyncPacket;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Single place where every CyriVan payload is bound to its direction, codec and handler, plus
 * thin helpers for sending. A payload has to be registered in register before either helper can
 * send it.
 */
public final class CyriVanNetwork {
    /**
     * Passed to event.registrar, so every payload registered below shares this one version string.
     * NeoForge compares it with the peer's string during connection negotiation, and a peer with a
     * different value does not match these payloads. A change to any payload's codec, or to the
     * set of payloads registered here, therefore goes with a new value so that mismatched builds
     * are not matched.
     */
    public static final String PROTOCOL_VERSION = "23";

    /**
     * All members are static, and the private constructor keeps the class from being instantiated.
     */
    private CyriVanNetwork() {
    }

    /**
     * Has to run while NeoForge's payload registration event is being fired, because the registrar
     * it obtains is only open for registration during that event. Each call pairs a payload's
     * TYPE, which identifies it on the wire, with its STREAM_CODEC, which writes and reads its
     * fields. It also sets the direction and the handler. Payloads are told apart by TYPE, so the
     * order of the calls below does not change how they are matched.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        // One registrar serves the whole mod, stamped with PROTOCOL_VERSION. No options such as
        // executesOn are set on it, so its handlers keep NeoForge's default and run on the
        // receiving side's main game thread rather than the network thread. Game state can then be
        // touched directly inside handle and the bridge methods.
        PayloadRegistrar registrar = event.registrar(PROTOCOL_VERSION);
        // Client-bound handlers receive only the payload and pass it on to
        // CyriVanClientPacketBridge. The context is dropped, so those bridge methods have no
        // connection to answer on. Sending a reply means going through sendToServer with a
        // separately registered server-bound payload. Client-side work stays behind the bridge,
        // and this class names no client-only type.
        registrar.playToClient(
                HeathenCursePacket.TYPE,
                HeathenCursePacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handleHeathenCurse(payload));
        // Both End rift requests are server-bound and keep the context, whose player() gives the
        // sending player. The client-bound EndRiftDirectoryPacket and EndRiftRoutePacket follow
        // directly, so both directions of this exchange are registered together. If either
        // client-bound entry were removed, sendToPlayer could no longer carry that type.
        registrar.playToServer(
                EndRiftDirectoryRequestPacket.TYPE,
                EndRiftDirectoryRequestPacket.STREAM_CODEC,
                (payload, context) -> EndRiftDirectoryRequestPacket.handle(payload, context));
        // Registered separately from the directory request, because the registrar binds exactly
        // one codec and one handler per TYPE. Two payloads serving the same feature still each
        // need their own entry.
        registrar.playToServer(
                EndRiftRouteRequestPacket.TYPE,
                EndRiftRouteRequestPacket.STREAM_CODEC,
                (payload, context) -> EndRiftRouteRequestPacket.handle(payload, context));
        // Client-bound counterpart of the directory request above. The bridge method is the
        // payload name with the Packet suffix dropped, as with most client-bound entries here.
        registrar.playToClient(
                EndRiftDirectoryPacket.TYPE,
                EndRiftDirectoryPacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handleEndRiftDirectory(payload));
        registrar.playToClient(
                EndRiftRoutePacket.TYPE,
                EndRiftRoutePacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handleEndRiftRoute(payload));
        // The settings request travels to the server. GodCombatSettingsPacket, registered next, is
        // a client-bound type, and without its entry sendToPlayer could not carry it.
        registrar.playToServer(
                GodCombatSettingsRequestPacket.TYPE,
                GodCombatSettingsRequestPacket.STREAM_CODEC,
                (payload, context) -> GodCombatSettingsRequestPacket.handle(payload, context));
        registrar.playToClient(
                GodCombatSettingsPacket.TYPE,
                GodCombatSettingsPacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handleGodCombatSettings(payload));
        // The bridge method is handleDeathCalling, without the State suffix, so search the bridge
        // by that name rather than the payload's.
        registrar.playToClient(
                DeathCallingStatePacket.TYPE,
                DeathCallingStatePacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handleDeathCalling(payload));
        // Server-bound partner of the death-calling state above. Its handle receives the context,
        // so the accepting player is known from the connection rather than from the payload's
        // fields.
        registrar.playToServer(
                AcceptDeathCallingPacket.TYPE,
                AcceptDeathCallingPacket.STREAM_CODEC,
                (payload, context) -> AcceptDeathCallingPacket.handle(payload, context));
        // Fire sprint control goes from client to server, while FireDetonationPacket right below
        // is registered only for clients to receive.
        registrar.playToServer(
                FireSprintControlPacket.TYPE,
                FireSprintControlPacket.STREAM_CODEC,
                (payload, context) -> FireSprintControlPacket.handle(payload, context));
        registrar.playToClient(
                FireDetonationPacket.TYPE,
                FireDetonationPacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handleFireDetonation(payload));
        // UndeathSensePacket is client-bound, but UndeathSenseViewPacket, registered next, goes
        // the other way. The two share a prefix but not a direction, so each can only be sent in
        // the direction it is bound to.
        registrar.playToClient(
                UndeathSensePacket.TYPE,
                UndeathSensePacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handleUndeathSense(payload));
        registrar.playToServer(
                UndeathSenseViewPacket.TYPE,
                UndeathSenseViewPacket.STREAM_CODEC,
                (payload, context) -> UndeathSenseViewPacket.handle(payload, context));
        registrar.playToClient(
                DeathsHeartPulsePacket.TYPE,
                DeathsHeartPulsePacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handleDeathsHeartPulse(payload));
        // Mend control is server-bound input, and the mend beam below is client-bound. They are
        // separate types with separate codecs, so changing one wire format leaves the other
        // untouched.
        registrar.playToServer(
                UndeadMendControlPacket.TYPE,
                UndeadMendControlPacket.STREAM_CODEC,
                (payload, context) -> UndeadMendControlPacket.handle(payload, context));
        registrar.playToClient(
                UndeadMendBeamPacket.TYPE,
                UndeadMendBeamPacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handleUndeadMendBeam(payload));
        // Saving undeath settings and receiving them are two payload types. The save is
        // server-bound and handled with context, and UndeathSettingsPacket is client-bound and
        // handled by handleUndeathSettings.
        registrar.playToServer(
                SaveUndeathSettingsPacket.TYPE,
                SaveUndeathSettingsPacket.STREAM_CODEC,
                (payload, context) -> SaveUndeathSettingsPacket.handle(payload, context));
        registrar.playToClient(
                UndeathSettingsPacket.TYPE,
                UndeathSettingsPacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handleUndeathSettings(payload));
        // Crossing is server-bound, and the refraction state below is client-bound, handled by
        // handleSpiritRefraction, which again drops the State suffix.
        registrar.playToServer(
                SpiritRefractionCrossPacket.TYPE,
                SpiritRefractionCrossPacket.STREAM_CODEC,
                (payload, context) -> SpiritRefractionCrossPacket.handle(payload, context));
        registrar.playToClient(
                SpiritRefractionStatePacket.TYPE,
                SpiritRefractionStatePacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handleSpiritRefraction(payload));
        // Meditation is server-bound, and its handle receives the context like the other
        // server-bound entries.
        registrar.playToServer(
                SpiritMeditationPacket.TYPE,
                SpiritMeditationPacket.STREAM_CODEC,
                (payload, context) -> SpiritMeditationPacket.handle(payload, context));
        // SpiritOrbSnapshotPacket maps to handleSpiritOrbs. The bridge name follows the content
        // rather than the payload class, which matters when searching for its client-side
        // handling.
        registrar.playToClient(
                SpiritOrbSnapshotPacket.TYPE,
                SpiritOrbSnapshotPacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handleSpiritOrbs(payload));
        // Accepting the spirit calling is server-bound. The state payload registered next is
        // handled by handleSpiritCalling, not by a method named after SpiritCallingStatePacket.
        registrar.playToServer(
                AcceptSpiritCallingPacket.TYPE,
                AcceptSpiritCallingPacket.STREAM_CODEC,
                (payload, context) -> AcceptSpiritCallingPacket.handle(payload, context));
        registrar.playToClient(
                SpiritCallingStatePacket.TYPE,
                SpiritCallingStatePacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handleSpiritCalling(payload));
        // The cultivation request and SpiritCultivationStatePacket form another server-bound and
        // client-bound pair, each needing its own entry.
        registrar.playToServer(
                RequestSpiritCultivationPacket.TYPE,
                RequestSpiritCultivationPacket.STREAM_CODEC,
                (payload, context) -> RequestSpiritCultivationPacket.handle(payload, context));
        registrar.playToClient(
                SpiritCultivationStatePacket.TYPE,
                SpiritCultivationStatePacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handleSpiritCultivation(payload));
        // SpiritDreamVisitPacket is handled by handleSpiritVisit, with Dream left out of the
        // bridge name. SpiritDreamReturnPacket, registered next, is the server-bound type for the
        // same dream feature.
        registrar.playToClient(
                SpiritDreamVisitPacket.TYPE,
                SpiritDreamVisitPacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handleSpiritVisit(payload));
        registrar.playToServer(
                SpiritDreamReturnPacket.TYPE,
                SpiritDreamReturnPacket.STREAM_CODEC,
                (payload, context) -> SpiritDreamReturnPacket.handle(payload, context));
        // SpiritSoulSnapshotPacket maps to handleSpiritSouls. The snapshot payloads here all use a
        // plural content name for their bridge method.
        registrar.playToClient(
                SpiritSoulSnapshotPacket.TYPE,
                SpiritSoulSnapshotPacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handleSpiritSouls(payload));
        registrar.playToClient(
                SpiritDreamPreviewPacket.TYPE,
                SpiritDreamPreviewPacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handleSpiritDreamPreview(payload));
        // Tendril control is server-bound input, and the tendril visual below is client-bound.
        // Both must stay registered for the feature's traffic to flow each way.
        registrar.playToServer(
                FungalTendrilControlPacket.TYPE,
                FungalTendrilControlPacket.STREAM_CODEC,
                (payload, context) -> FungalTendrilControlPacket.handle(payload, context));
        registrar.playToClient(
                FungalTendrilVisualPacket.TYPE,
                FungalTendrilVisualPacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handleFungalTendrilVisual(payload));
        // The infection choice is handled on the server with the sending player available through
        // the context. FungalInfectionGrowthPacket, registered next, goes only to clients.
        registrar.playToServer(
                FungalInfectionChoicePacket.TYPE,
                FungalInfectionChoicePacket.STREAM_CODEC,
                (payload, context) -> FungalInfectionChoicePacket.handle(payload, context));
        registrar.playToClient(
                FungalInfectionGrowthPacket.TYPE,
                FungalInfectionGrowthPacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handleFungalInfectionGrowth(payload));
        // This entry and the next three are client-bound only, with no server-bound twin
        // registered in this group. The client cannot send them, and they reach the bridge methods
        // named after them.
        registrar.playToClient(
                BaptismFirePacket.TYPE,
                BaptismFirePacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handleBaptismFire(payload));
        registrar.playToClient(
                WindSwirlVisualPacket.TYPE,
                WindSwirlVisualPacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handleWindSwirlVisual(payload));
        registrar.playToClient(
                SoulfireEchoPacket.TYPE,
                SoulfireEchoPacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handleSoulfireEcho(payload));
        registrar.playToClient(
                WaterBloodSeaPacket.TYPE,
                WaterBloodSeaPacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handleWaterBloodSea(payload));
        // The player search is split like the End rift requests. The query is server-bound and
        // handled with context, and the results are client-bound and passed to
        // handleServerPlayerSearchResults.
        registrar.playToServer(
                ServerPlayerSearchPacket.TYPE,
                ServerPlayerSearchPacket.STREAM_CODEC,
                (payload, context) -> ServerPlayerSearchPacket.handle(payload, context));
        registrar.playToClient(
                ServerPlayerSearchResultsPacket.TYPE,
                ServerPlayerSearchResultsPacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handleServerPlayerSearchResults(payload));
        // The only playBidirectional entry, so the same handler runs on whichever side receives
        // the payload. Unlike the other client-bound traffic, it is not routed through
        // CyriVanClientPacketBridge, and on the client it still gets the context, whose flow()
        // tells which direction it arrived from. Either helper can send it.
        registrar.playBidirectional(
                WaterLeviathanClingPacket.TYPE,
                WaterLeviathanClingPacket.STREAM_CODEC,
                (payload, context) -> WaterLeviathanClingPacket.handle(payload, context));
        // Handled by the payload's own handle with the context, like the other server-bound
        // entries.
        registrar.playToServer(
                ActivateAbilityPacket.TYPE,
                ActivateAbilityPacket.STREAM_CODEC,
                (payload, context) -> ActivateAbilityPacket.handle(payload, context));
        // The water size selection is server-bound, and its handle receives the sending player's
        // context.
        registrar.playToServer(
                SelectWaterSizePacket.TYPE,
                SelectWaterSizePacket.STREAM_CODEC,
                (payload, context) -> SelectWaterSizePacket.handle(payload, context));
        // HUD state is client-bound only and handled by handlePlayerHudState.
        registrar.playToClient(
                PlayerHudStatePacket.TYPE,
                PlayerHudStatePacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handlePlayerHudState(payload));
        // The Open… payloads in this run are all client-bound. A screen request from the client,
        // such as RequestAltarWarMapPacket or RequestFaithEditorPacket at the end of register, is
        // a separate server-bound type.
        registrar.playToClient(
                OpenPantheonSelectionPacket.TYPE,
                OpenPantheonSelectionPacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handleOpenPantheonSelection(payload));
        registrar.playToClient(
                OpenChurchAltarScreenPacket.TYPE,
                OpenChurchAltarScreenPacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handleOpenChurchAltarScreen(payload));
        registrar.playToClient(
                OpenAltarWarMapPacket.TYPE,
                OpenAltarWarMapPacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handleOpenAltarWarMap(payload));
        // The editors for wind wings, End forms and the water leviathan are opened on the client.
        // Their Save… counterparts are registered server-bound further down, so an editor's full
        // exchange spans both parts of this method.
        registrar.playToClient(
                OpenWindWingEditorPacket.TYPE,
                OpenWindWingEditorPacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handleOpenWindWingEditor(payload));
        registrar.playToClient(
                OpenEndFormEditorPacket.TYPE,
                OpenEndFormEditorPacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handleOpenEndFormEditor(payload));
        registrar.playToClient(
                OpenWaterLeviathanEditorPacket.TYPE,
                OpenWaterLeviathanEditorPacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handleOpenWaterLeviathanEditor(payload));
        // From here to the fungal mantle sync, every entry is client-bound sync or visual data,
        // and each goes to a bridge method named after its payload without the Packet suffix.
        registrar.playToClient(
                ChurchAltarSyncPacket.TYPE,
                ChurchAltarSyncPacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handleChurchAltarSync(payload));
        registrar.playToClient(
                ConsecratedGroundSyncPacket.TYPE,
                ConsecratedGroundSyncPacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handleConsecratedGroundSync(payload));
        // Possession sync is client-bound, and the server-bound UndeathPossessionControlPacket is
        // registered later among the control inputs.
        registrar.playToClient(
                UndeathPossessionSyncPacket.TYPE,
                UndeathPossessionSyncPacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handleUndeathPossessionSync(payload));
        registrar.playToClient(
                UndeathCorpseSyncPacket.TYPE,
                UndeathCorpseSyncPacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handleUndeathCorpseSync(payload));
        registrar.playToClient(
                UndeathMinionVisualPacket.TYPE,
                UndeathMinionVisualPacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handleUndeathMinionVisual(payload));
        // The roster is client-bound, and UndeathMinionRosterActionPacket, registered near the
        // end, is the server-bound type for roster actions.
        registrar.playToClient(
                UndeathMinionRosterPacket.TYPE,
                UndeathMinionRosterPacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handleUndeathMinionRoster(payload));
        registrar.playToClient(
                RootedPlantSyncPacket.TYPE,
                RootedPlantSyncPacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handleRootedPlantSync(payload));
        registrar.playToClient(
                PlantHeartCoreSyncPacket.TYPE,
                PlantHeartCoreSyncPacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handlePlantHeartCoreSync(payload));
        // Grapple sync is client-bound, and the server-bound PlantGrappleControlPacket is
        // registered with the other plant inputs below.
        registrar.playToClient(
                PlantGrappleSyncPacket.TYPE,
                PlantGrappleSyncPacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handlePlantGrappleSync(payload));
        registrar.playToClient(
                PlantVineLashVisualPacket.TYPE,
                PlantVineLashVisualPacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handlePlantVineLashVisual(payload));
        registrar.playToClient(
                WindCarrySyncPacket.TYPE,
                WindCarrySyncPacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handleWindCarrySync(payload));
        registrar.playToClient(
                WindElytraStatePacket.TYPE,
                WindElytraStatePacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handleWindElytraState(payload));
        // Texture sync is client-bound, and the texture save is a separate server-bound type
        // registered below.
        registrar.playToClient(
                WindWingTextureSyncPacket.TYPE,
                WindWingTextureSyncPacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handleWindWingTextureSync(payload));
        // End form sync is client-bound, and SaveEndFormPacket is its server-bound counterpart
        // below.
        registrar.playToClient(
                EndFormSyncPacket.TYPE,
                EndFormSyncPacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handleEndFormSync(payload));
        registrar.playToClient(
                LightBeamVisualPacket.TYPE,
                LightBeamVisualPacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handleLightBeamVisual(payload));
        registrar.playToClient(
                WaterDolphinFormSyncPacket.TYPE,
                WaterDolphinFormSyncPacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handleWaterDolphinFormSync(payload));
        registrar.playToClient(
                WaterSnakeVisualPacket.TYPE,
                WaterSnakeVisualPacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handleWaterSnakeVisual(payload));
        registrar.playToClient(
                WaterUndertowVisualPacket.TYPE,
                WaterUndertowVisualPacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handleWaterUndertowVisual(payload));
        registrar.playToClient(
                FungalBiomassCarrierVisualPacket.TYPE,
                FungalBiomassCarrierVisualPacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handleFungalBiomassCarrierVisual(payload));
        registrar.playToClient(
                FungalContactRipplePacket.TYPE,
                FungalContactRipplePacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handleFungalContactRipple(payload));
        registrar.playToClient(
                FungalSporeMarkPacket.TYPE,
                FungalSporeMarkPacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handleFungalSporeMark(payload));
        // Mantle sync is client-bound, and FungalMantleControlPacket further down carries the
        // mantle input the other way.
        registrar.playToClient(
                FungalMantleSyncPacket.TYPE,
                FungalMantleSyncPacket.STREAM_CODEC,
                (payload, context) -> CyriVanClientPacketBridge.handleFungalMantleSync(payload));
        // From here to the end of register, every entry is server-bound. Each one binds the
        // payload class's own handle with the context, which is how handlers reach the sending
        // player.
        registrar.playToServer(
                UndeathPossessionControlPacket.TYPE,
                UndeathPossessionControlPacket.STREAM_CODEC,
                (payload, context) -> UndeathPossessionControlPacket.handle(payload, context));
        registrar.playToServer(
                FireBreathControlPacket.TYPE,
                FireBreathControlPacket.STREAM_CODEC,
                (payload, context) -> FireBreathControlPacket.handle(payload, context));
        registrar.playToServer(
                FungalMantleControlPacket.TYPE,
                FungalMantleControlPacket.STREAM_CODEC,
                (payload, context) -> FungalMantleControlPacket.handle(payload, context));
        // Special interaction is server-bound, and its handle receives the context.
        registrar.playToServer(
                SpecialInteractionPacket.TYPE,
                SpecialInteractionPacket.STREAM_CODEC,
                (payload, context) -> SpecialInteractionPacket.handle(payload, context));
        registrar.playToServer(
                WaterWaveControlPacket.TYPE,
                WaterWaveControlPacket.STREAM_CODEC,
                (payload, context) -> WaterWaveControlPacket.handle(payload, context));
        registrar.playToServer(
                WaterLeviathanControlPacket.TYPE,
                WaterLeviathanControlPacket.STREAM_CODEC,
                (payload, context) -> WaterLeviathanControlPacket.handle(payload, context));
        registrar.playToServer(
                SaveWaterLeviathanAppearancePacket.TYPE,
                SaveWaterLeviathanAppearancePacket.STREAM_CODEC,
                (payload, context) -> SaveWaterLeviathanAppearancePacket.handle(payload, context));
        // The wind movement inputs from here through the flutter control are separate server-bound
        // types, each with its own codec. One of them cannot be decoded as another.
        registrar.playToServer(
                WindDoubleJumpPacket.TYPE,
                WindDoubleJumpPacket.STREAM_CODEC,
                (payload, context) -> WindDoubleJumpPacket.handle(payload, context));
        registrar.playToServer(
                WindDoubleJumpSlowFallPacket.TYPE,
                WindDoubleJumpSlowFallPacket.STREAM_CODEC,
                (payload, context) -> WindDoubleJumpSlowFallPacket.handle(payload, context));
        registrar.playToServer(
                WindChickenJumpPacket.TYPE,
                WindChickenJumpPacket.STREAM_CODEC,
                (payload, context) -> WindChickenJumpPacket.handle(payload, context));
        registrar.playToServer(
                WindHolySwimControlPacket.TYPE,
                WindHolySwimControlPacket.STREAM_CODEC,
                (payload, context) -> WindHolySwimControlPacket.handle(payload, context));
        registrar.playToServer(
                WindFlutterControlPacket.TYPE,
                WindFlutterControlPacket.STREAM_CODEC,
                (payload, context) -> WindFlutterControlPacket.handle(payload, context));
        // The two wind wing saves are separate types, so texture data and slot data use different
        // codecs and handlers.
        registrar.playToServer(
                SaveWindWingTexturePacket.TYPE,
                SaveWindWingTexturePacket.STREAM_CODEC,
                (payload, context) -> SaveWindWingTexturePacket.handle(payload, context));
        registrar.playToServer(
                SaveWindWingSlotsPacket.TYPE,
                SaveWindWingSlotsPacket.STREAM_CODEC,
                (payload, context) -> SaveWindWingSlotsPacket.handle(payload, context));
        // The End form save and the portal rules save are separate server-bound types with
        // separate handlers.
        registrar.playToServer(
                SaveEndFormPacket.TYPE,
                SaveEndFormPacket.STREAM_CODEC,
                (payload, context) -> SaveEndFormPacket.handle(payload, context));
        registrar.playToServer(
                SaveEndPortalRulesPacket.TYPE,
                SaveEndPortalRulesPacket.STREAM_CODEC,
                (payload, context) -> SaveEndPortalRulesPacket.handle(payload, context));
        // Plant grapple, vine steering and bramble climb control are each registered as
        // server-bound inputs with their own handlers.
        registrar.playToServer(
                PlantGrappleControlPacket.TYPE,
                PlantGrappleControlPacket.STREAM_CODEC,
                (payload, context) -> PlantGrappleControlPacket.handle(payload, context));
        registrar.playToServer(
                PlantVineSteeringPacket.TYPE,
                PlantVineSteeringPacket.STREAM_CODEC,
                (payload, context) -> PlantVineSteeringPacket.handle(payload, context));
        registrar.playToServer(
                PlantBrambleClimbControlPacket.TYPE,
                PlantBrambleClimbControlPacket.STREAM_CODEC,
                (payload, context) -> PlantBrambleClimbControlPacket.handle(payload, context));
        // The Select… payloads from here on carry client choices to the server. Each handle gets
        // the context of the player who sent it.
        registrar.playToServer(
                SelectPlantPlacementModePacket.TYPE,
                SelectPlantPlacementModePacket.STREAM_CODEC,
                (payload, context) -> SelectPlantPlacementModePacket.handle(payload, context));
        registrar.playToServer(
                SelectPlantHeartCorePacket.TYPE,
                SelectPlantHeartCorePacket.STREAM_CODEC,
                (payload, context) -> SelectPlantHeartCorePacket.handle(payload, context));
        registrar.playToServer(
                SelectPlantBrambleMaskPacket.TYPE,
                SelectPlantBrambleMaskPacket.STREAM_CODEC,
                (payload, context) -> SelectPlantBrambleMaskPacket.handle(payload, context));
        registrar.playToServer(
                SelectBlessingModePacket.TYPE,
                SelectBlessingModePacket.STREAM_CODEC,
                (payload, context) -> SelectBlessingModePacket.handle(payload, context));
        registrar.playToServer(
                SelectLightVowPacket.TYPE,
                SelectLightVowPacket.STREAM_CODEC,
                (payload, context) -> SelectLightVowPacket.handle(payload, context));
        registrar.playToServer(
                SelectNecromancyModePacket.TYPE,
                SelectNecromancyModePacket.STREAM_CODEC,
                (payload, context) -> SelectNecromancyModePacket.handle(payload, context));
        registrar.playToServer(
                SelectEndMorphModePacket.TYPE,
                SelectEndMorphModePacket.STREAM_CODEC,
                (payload, context) -> SelectEndMorphModePacket.handle(payload, context));
        registrar.playToServer(
                SelectUndeathCommandModePacket.TYPE,
                SelectUndeathCommandModePacket.STREAM_CODEC,
                (payload, context) -> SelectUndeathCommandModePacket.handle(payload, context));
        // Roster actions are server-bound, the reverse of UndeathMinionRosterPacket registered
        // earlier as client-bound.
        registrar.playToServer(
                UndeathMinionRosterActionPacket.TYPE,
                UndeathMinionRosterActionPacket.STREAM_CODEC,
                (payload, context) -> UndeathMinionRosterActionPacket.handle(payload, context));
        registrar.playToServer(
                UndeathPartyActionPacket.TYPE,
                UndeathPartyActionPacket.STREAM_CODEC,
                (payload, context) -> UndeathPartyActionPacket.handle(payload, context));
        // Pantheon divinity selection is server-bound. The client-bound
        // OpenPantheonSelectionPacket, registered earlier, is a different type.
        registrar.playToServer(
                SelectPantheonDivinityPacket.TYPE,
                SelectPantheonDivinityPacket.STREAM_CODEC,
                (payload, context) -> SelectPantheonDivinityPacket.handle(payload, context));
        // The altar war map request is server-bound, and OpenAltarWarMapPacket is its client-bound
        // counterpart registered earlier.
        registrar.playToServer(
                RequestAltarWarMapPacket.TYPE,
                RequestAltarWarMapPacket.STREAM_CODEC,
                (payload, context) -> RequestAltarWarMapPacket.handle(payload, context));
        registrar.playToServer(
                RequestFaithEditorPacket.TYPE,
                RequestFaithEditorPacket.STREAM_CODEC,
                (payload, context) -> RequestFaithEditorPacket.handle(payload, context));
    }

    /**
     * A client-side helper. PacketDistributor.sendToServer writes the payload to the client's own
     * connection, using the codec bound in register. Only payloads registered with playToServer or
     * playBidirectional belong here, and a client-bound-only type has no server handler to receive
     * it.
     */
    public static void sendToServer(CustomPacketPayload payload) {
        PacketDistributor.sendToServer(payload);
    }

    /**
     * A server-side helper that reaches only the given player's connection. The payload must be
     * registered with playToClient or playBidirectional. Reaching several players means calling
     * this once per player, since this wrapper targets exactly one.
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }
}
