/*
 * Routes each incoming client-bound packet to a public static method of the same name on a handler
 * class. That class is looked up by its fully qualified name at run time instead of being
 * imported. Every public entry method passes its handler name and its packet's class to invoke.
 * invoke resolves the target once through resolveHandler, caches the Method in a shared concurrent
 * map keyed by name and parameter type, and calls it statically. The handler class is loaded only
 * at the first dispatch, so nothing here refers to it at compile time. The cache is the only
 * shared state.
 */
package com.cyrivan.network;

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

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Forwards packets to the client-side handler class by reflection, caching each resolved method. */
public final class CyriVanClientPacketBridge {

    /**
     * Loaded with Class.forName on each cache miss. A rename or move of the handler class
     * therefore shows up only as an IllegalStateException at the first packet of each kind, not as
     * a build error.
     */
    private static final String CLIENT_HANDLER_CLASS = "com.cyrivan.client.CyriVanClientPackets";
    /**
     * Shared by every dispatching thread. computeIfAbsent on a ConcurrentHashMap applies the
     * resolver at most once per key, so concurrent first calls for the same packet get the same
     * Method. Entries are never removed, so the map holds at most one entry per entry method
     * below.
     */
    private static final Map<HandlerKey, Method> HANDLERS = new ConcurrentHashMap<>();

    /**
     * Private and empty, so the class is used only through its static methods.
     */
    private CyriVanClientPacketBridge() {
    }

    /**
     * Every entry method follows one pattern. The string must equal the handler method's name
     * exactly, and the class literal must equal its declared parameter type, because getMethod
     * matches by exact name and parameter types. To add a packet, add a line like this and a
     * public static method of that name, taking that packet type, on the handler class.
     */
    public static void handlePlayerHudState(PlayerHudStatePacket packet) { invoke("handlePlayerHudState", PlayerHudStatePacket.class, packet); }
    public static void handleOpenPantheonSelection(OpenPantheonSelectionPacket packet) { invoke("handleOpenPantheonSelection", OpenPantheonSelectionPacket.class, packet); }
    public static void handleOpenChurchAltarScreen(OpenChurchAltarScreenPacket packet) { invoke("handleOpenChurchAltarScreen", OpenChurchAltarScreenPacket.class, packet); }
    public static void handleOpenAltarWarMap(OpenAltarWarMapPacket packet) { invoke("handleOpenAltarWarMap", OpenAltarWarMapPacket.class, packet); }
    public static void handleOpenWindWingEditor(OpenWindWingEditorPacket packet) { invoke("handleOpenWindWingEditor", OpenWindWingEditorPacket.class, packet); }
    public static void handleOpenEndFormEditor(OpenEndFormEditorPacket packet) { invoke("handleOpenEndFormEditor", OpenEndFormEditorPacket.class, packet); }
    public static void handleOpenWaterLeviathanEditor(OpenWaterLeviathanEditorPacket packet) { invoke("handleOpenWaterLeviathanEditor", OpenWaterLeviathanEditorPacket.class, packet); }
    public static void handleConsecratedGroundSync(ConsecratedGroundSyncPacket packet) { invoke("handleConsecratedGroundSync", ConsecratedGroundSyncPacket.class, packet); }
    public static void handleChurchAltarSync(ChurchAltarSyncPacket packet) { invoke("handleChurchAltarSync", ChurchAltarSyncPacket.class, packet); }
    public static void handleUndeathPossessionSync(UndeathPossessionSyncPacket packet) { invoke("handleUndeathPossessionSync", UndeathPossessionSyncPacket.class, packet); }
    public static void handleUndeathCorpseSync(UndeathCorpseSyncPacket packet) { invoke("handleUndeathCorpseSync", UndeathCorpseSyncPacket.class, packet); }
    public static void handleUndeathMinionVisual(UndeathMinionVisualPacket packet) { invoke("handleUndeathMinionVisual", UndeathMinionVisualPacket.class, packet); }
    public static void handleUndeathMinionRoster(UndeathMinionRosterPacket packet) { invoke("handleUndeathMinionRoster", UndeathMinionRosterPacket.class, packet); }
    public static void handleUndeathSettings(UndeathSettingsPacket packet) { invoke("handleUndeathSettings", UndeathSettingsPacket.class, packet); }
    public static void handleUndeadMendBeam(UndeadMendBeamPacket packet) { invoke("handleUndeadMendBeam", UndeadMendBeamPacket.class, packet); }
    public static void handleDeathsHeartPulse(DeathsHeartPulsePacket packet) { invoke("handleDeathsHeartPulse", DeathsHeartPulsePacket.class, packet); }
    public static void handleUndeathSense(UndeathSensePacket packet) { invoke("handleUndeathSense", UndeathSensePacket.class, packet); }
    public static void handleRootedPlantSync(RootedPlantSyncPacket packet) { invoke("handleRootedPlantSync", RootedPlantSyncPacket.class, packet); }
    public static void handlePlantHeartCoreSync(PlantHeartCoreSyncPacket packet) { invoke("handlePlantHeartCoreSync", PlantHeartCoreSyncPacket.class, packet); }
    public static void handlePlantGrappleSync(PlantGrappleSyncPacket packet) { invoke("handlePlantGrappleSync", PlantGrappleSyncPacket.class, packet); }
    public static void handlePlantVineLashVisual(PlantVineLashVisualPacket packet) { invoke("handlePlantVineLashVisual", PlantVineLashVisualPacket.class, packet); }
    public static void handleWindCarrySync(WindCarrySyncPacket packet) { invoke("handleWindCarrySync", WindCarrySyncPacket.class, packet); }
    public static void handleWindElytraState(WindElytraStatePacket packet) { invoke("handleWindElytraState", WindElytraStatePacket.class, packet); }
    public static void handleWindWingTextureSync(WindWingTextureSyncPacket packet) { invoke("handleWindWingTextureSync", WindWingTextureSyncPacket.class, packet); }
    public static void handleEndFormSync(EndFormSyncPacket packet) { invoke("handleEndFormSync", EndFormSyncPacket.class, packet); }
    public static void handleLightBeamVisual(LightBeamVisualPacket packet) { invoke("handleLightBeamVisual", LightBeamVisualPacket.class, packet); }
    public static void handleWaterSnakeVisual(WaterSnakeVisualPacket packet) { invoke("handleWaterSnakeVisual", WaterSnakeVisualPacket.class, packet); }
    public static void handleWaterUndertowVisual(WaterUndertowVisualPacket packet) { invoke("handleWaterUndertowVisual", WaterUndertowVisualPacket.class, packet); }
    public static void handleWaterDolphinFormSync(WaterDolphinFormSyncPacket packet) { invoke("handleWaterDolphinFormSync", WaterDolphinFormSyncPacket.class, packet); }
    public static void handleFungalBiomassCarrierVisual(FungalBiomassCarrierVisualPacket packet) { invoke("handleFungalBiomassCarrierVisual", FungalBiomassCarrierVisualPacket.class, packet); }
    public static void handleFungalContactRipple(FungalContactRipplePacket packet) { invoke("handleFungalContactRipple", FungalContactRipplePacket.class, packet); }
    public static void handleFungalSporeMark(FungalSporeMarkPacket packet) { invoke("handleFungalSporeMark", FungalSporeMarkPacket.class, packet); }
    public static void handleFungalInfectionGrowth(FungalInfectionGrowthPacket packet) { invoke("handleFungalInfectionGrowth", FungalInfectionGrowthPacket.class, packet); }
    public static void handleFungalMantleSync(FungalMantleSyncPacket packet) { invoke("handleFungalMantleSync", FungalMantleSyncPacket.class, packet); }
    public static void handleHeathenCurse(HeathenCursePacket packet) { invoke("handleHeathenCurse", HeathenCursePacket.class, packet); }
    public static void handleEndRiftDirectory(EndRiftDirectoryPacket packet) { invoke("handleEndRiftDirectory", EndRiftDirectoryPacket.class, packet); }
    public static void handleEndRiftRoute(EndRiftRoutePacket packet) { invoke("handleEndRiftRoute", EndRiftRoutePacket.class, packet); }
    public static void handleGodCombatSettings(GodCombatSettingsPacket packet) { invoke("handleGodCombatSettings", GodCombatSettingsPacket.class, packet); }
    public static void handleFireDetonation(FireDetonationPacket packet) { invoke("handleFireDetonation", FireDetonationPacket.class, packet); }
    /**
     * The handler name need not match the packet name. This one looks up handleDeathCalling taking
     * DeathCallingStatePacket, so renaming either side alone breaks the lookup, and only at run
     * time.
     */
    public static void handleDeathCalling(DeathCallingStatePacket packet) { invoke("handleDeathCalling", DeathCallingStatePacket.class, packet); }
    public static void handleSpiritRefraction(SpiritRefractionStatePacket packet) { invoke("handleSpiritRefraction", SpiritRefractionStatePacket.class, packet); }
    public static void handleSpiritCalling(SpiritCallingStatePacket packet) { invoke("handleSpiritCalling", SpiritCallingStatePacket.class, packet); }
    public static void handleSpiritCultivation(SpiritCultivationStatePacket packet) { invoke("handleSpiritCultivation", SpiritCultivationStatePacket.class, packet); }
    public static void handleSpiritOrbs(SpiritOrbSnapshotPacket packet) { invoke("handleSpiritOrbs", SpiritOrbSnapshotPacket.class, packet); }
    public static void handleSpiritVisit(SpiritDreamVisitPacket packet) { invoke("handleSpiritVisit", SpiritDreamVisitPacket.class, packet); }
    public static void handleSpiritSouls(SpiritSoulSnapshotPacket packet) { invoke("handleSpiritSouls", SpiritSoulSnapshotPacket.class, packet); }
    public static void handleSpiritDreamPreview(SpiritDreamPreviewPacket packet) { invoke("handleSpiritDreamPreview", SpiritDreamPreviewPacket.class, packet); }
    public static void handleFungalTendrilVisual(FungalTendrilVisualPacket packet) { invoke("handleFungalTendrilVisual", FungalTendrilVisualPacket.class, packet); }
    public static void handleWindSwirlVisual(WindSwirlVisualPacket packet) { invoke("handleWindSwirlVisual", WindSwirlVisualPacket.class, packet); }
    public static void handleSoulfireEcho(SoulfireEchoPacket packet) { invoke("handleSoulfireEcho", SoulfireEchoPacket.class, packet); }
    public static void handleBaptismFire(BaptismFirePacket packet) { invoke("handleBaptismFire", BaptismFirePacket.class, packet); }
    public static void handleWaterBloodSea(WaterBloodSeaPacket packet) { invoke("handleWaterBloodSea", WaterBloodSeaPacket.class, packet); }
    public static void handleServerPlayerSearchResults(ServerPlayerSearchResultsPacket packet) { invoke("handleServerPlayerSearchResults", ServerPlayerSearchResultsPacket.class, packet); }
    public static void handleWaterLeviathanCling(WaterLeviathanClingPacket packet) { invoke("handleWaterLeviathanCling", WaterLeviathanClingPacket.class, packet); }

    /**
     * Resolves and calls the handler in one step. The packet is passed as the single argument and
     * is not checked here, so a null packet reaches the handler as null.
     */
    private static void invoke(String methodName, Class<?> parameterType, Object packet) {
        try {
            // Example: the first handleEndRiftRoute call builds the key ("handleEndRiftRoute",
            // EndRiftRoutePacket.class), misses, then resolves and stores the Method; later calls
            // build an equal record key and hit the cache. If resolveHandler throws, its
            // IllegalStateException leaves this method unwrapped, because the catch below takes
            // only reflective exceptions. Nothing is stored in that case, so the next packet of
            // that kind tries again.
            Method method = HANDLERS.computeIfAbsent(new HandlerKey(methodName, parameterType), CyriVanClientPacketBridge::resolveHandler);
            // The null receiver makes this a static call, since Method.invoke ignores the receiver
            // for static methods; an instance method would fail with a NullPointerException. An
            // exception thrown by the handler itself arrives here wrapped in
            // InvocationTargetException.
            method.invoke(null, packet);
        } catch (ReflectiveOperationException exception) {
            // Catches IllegalAccessException and InvocationTargetException from the call above. It
            // rethrows them unchecked with the handler name and keeps the original as the cause,
            // so the handler's own stack trace stays reachable.
            throw new RuntimeException("Failed to dispatch client packet handler: " + methodName, exception);
        }
    }

    /**
     * Called only from computeIfAbsent, so it runs once for each key that resolves successfully.
     * getMethod sees only public methods, including ones the handler class inherits.
     */
    private static Method resolveHandler(HandlerKey key) {
        try {
            // Class.forName uses this class's defining loader and initializes the handler class on
            // the first lookup. That class's static initializers therefore run on the thread of
            // the first dispatched packet.
            return Class.forName(CLIENT_HANDLER_CLASS).getMethod(key.methodName(), key.parameterType());
        } catch (ReflectiveOperationException exception) {
            // Covers both a missing class (ClassNotFoundException) and a missing or non-public
            // method (NoSuchMethodException). It is unchecked so it can escape the mapping
            // function passed to computeIfAbsent.
            throw new IllegalStateException("Missing client packet handler: " + key.methodName(), exception);
        }
    }

    /**
     * Record equality and hashing over both components let two separately built keys with the same
     * name and class find the same cache entry.
     */
    private record HandlerKey(String methodName, Class<?> parameterType) {
    }
}
