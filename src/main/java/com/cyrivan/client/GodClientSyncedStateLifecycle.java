/*
 * Clears client-side synced state when the client's network session changes. Logging in and
 * logging out both run one reset that clears every listed state holder, HUD state, input handler
 * and visual effect cache, plus CyriVanClient's connection visual state. As a result, nothing
 * carried over from an earlier world or server shows up in the next one. A player clone only
 * refreshes the new player's dimensions and clears undeath sense state, leaving the rest intact.
 */
package com.cyrivan.client;

import com.cyrivan.client.renderer.fire.FireDetonationVisuals;
import com.cyrivan.client.renderer.fire.SoulfireEchoRenderer;
import com.cyrivan.client.renderer.fungal.TorchBreakerStareOverlay;
import com.cyrivan.client.renderer.undeath.DeathsHeartVisuals;
import com.cyrivan.client.renderer.undeath.UndeadMendBeamVisuals;
import com.cyrivan.client.renderer.water.WaterBloodSeaVisuals;
import com.cyrivan.client.spirit.SpiritCallingClient;
import com.cyrivan.client.spirit.SpiritCultivationClient;
import com.cyrivan.client.spirit.SpiritDreamClient;
import com.cyrivan.client.spirit.SpiritWispReflectionView;
import com.cyrivan.client.ui.ConsecratedGroundClientState;
import com.cyrivan.client.ui.CyriVanHudState;
import com.cyrivan.client.ui.church.ChurchAltarClientState;
import com.cyrivan.client.ui.end.EndFormClientState;
import com.cyrivan.client.ui.end.EndMorphClientState;
import com.cyrivan.client.ui.fungal.FungalMantleClientState;
import com.cyrivan.client.ui.life.BlessingClientState;
import com.cyrivan.client.ui.life.LightBeamClientState;
import com.cyrivan.client.ui.plant.PlantHeartCoreClientState;
import com.cyrivan.client.ui.plant.PlantPlacementClientState;
import com.cyrivan.client.ui.plant.PlantVineLashClientState;
import com.cyrivan.client.ui.plant.RootedPlantClientState;
import com.cyrivan.client.ui.undeath.NecromancyClientState;
import com.cyrivan.client.ui.undeath.UndeathCommandClientState;
import com.cyrivan.client.ui.undeath.UndeathCorpseClientState;
import com.cyrivan.client.ui.undeath.UndeathMinionVisualClientState;
import com.cyrivan.client.ui.undeath.UndeathPossessionClientState;
import com.cyrivan.client.ui.undeath.UndeathSenseClientState;
import com.cyrivan.client.ui.water.WaterDolphinFormClientState;
import com.cyrivan.client.ui.water.WaterSnakeClientState;
import com.cyrivan.client.ui.water.WaterUndertowClientState;
import com.cyrivan.client.ui.wind.WindCarryClientState;
import com.cyrivan.client.ui.wind.WindElytraClientState;
import com.cyrivan.client.ui.wind.WindWingClientState;

import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

public final class GodClientSyncedStateLifecycle {
    private GodClientSyncedStateLifecycle() {
    }

    /**
     * Login and logout call the same reset, so the state is empty both when a session starts and
     * after it ends.
     */
    public static void onLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        reset();
    }

    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        reset();
    }

    /**
     * Clone fires when the local player object is replaced, for example on respawn or a dimension
     * change. refreshDimensions recomputes the new player's size, and of all the state holders
     * only the undeath sense state is cleared here.
     */
    public static void onClone(ClientPlayerNetworkEvent.Clone event) {
        event.getNewPlayer().refreshDimensions();
        UndeathSenseClientState.reset();
    }

    /**
     * A client state holder that is not listed here keeps its values across logout and into the
     * next login.
     */
    static void reset() {
        SpiritCultivationClient.reset();
        SpiritCallingClient.reset();
        SpiritDreamClient.reset();
        SpiritWispReflectionView.reset();
        TorchBreakerStareOverlay.reset();
        CyriVanHudState.reset();
        ConsecratedGroundClientState.reset();
        ChurchAltarClientState.reset();
        BlessingClientState.reset();
        LightBeamClientState.reset();
        PlantPlacementClientState.reset();
        RootedPlantClientState.reset();
        PlantHeartCoreClientState.reset();
        PlantVineLashClientState.reset();
        NecromancyClientState.reset();
        UndeathCommandClientState.reset();
        UndeathPossessionClientState.reset();
        UndeathCorpseClientState.reset();
        UndeathMinionVisualClientState.reset();
        UndeathSenseClientState.reset();
        UndeadMendBeamVisuals.reset();
        DeathsHeartVisuals.reset();
        WindCarryClientState.reset();
        WindElytraClientState.reset();
        WindWingClientState.reset();
        EndFormClientState.reset();
        EndMorphClientState.reset();
        WaterDolphinFormClientState.reset();
        WaterSnakeClientState.reset();
        WaterUndertowClientState.reset();
        WaterBloodSeaVisuals.reset();
        SoulfireEchoRenderer.reset();
        FireDetonationVisuals.reset();
        FungalMantleClientState.reset();
        GodClientInputHandler.reset();
        CyriVanClient.resetConnectionVisualState();
    }
}
