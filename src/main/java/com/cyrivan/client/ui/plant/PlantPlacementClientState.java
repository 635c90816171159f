/*
 * Holds the planting mode the client last chose, defaulting to VINE. setSelected maps null to
 * VINE, so selected never returns null, and reset restores the default.
 */
package com.cyrivan.client.ui.plant;

import com.cyrivan.game.plant.PlantPlacementMode;

public final class PlantPlacementClientState {
    private static PlantPlacementMode selected = PlantPlacementMode.VINE;

    private PlantPlacementClientState() {
    }

    public static PlantPlacementMode selected() {
        return selected;
    }

    public static void setSelected(PlantPlacementMode mode) {
        selected = mode == null ? PlantPlacementMode.VINE : mode;
    }

    public static void reset() {
        selected = PlantPlacementMode.VINE;
    }
}
