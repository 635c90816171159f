// Stand-in of the host (NeoForge): a plain replacement, written from the mod's calls.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/** Mod-bus event: HUD layers, placed relative to the vanilla ones. */
public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    /** One HUD layer; vanilla layers have no drawing here (layer is null). */
    public record Entry(ResourceLocation id, LayeredDraw.Layer layer) {
    }

    private final List<Entry> layers = new ArrayList<>();

    public RegisterGuiLayersEvent() {
        for (ResourceLocation id : new ResourceLocation[] { VanillaGuiLayers.CAMERA_OVERLAYS, VanillaGuiLayers.CROSSHAIR,
                VanillaGuiLayers.HOTBAR, VanillaGuiLayers.JUMP_METER, VanillaGuiLayers.EXPERIENCE_BAR,
                VanillaGuiLayers.PLAYER_HEALTH, VanillaGuiLayers.ARMOR_LEVEL, VanillaGuiLayers.FOOD_LEVEL,
                VanillaGuiLayers.VEHICLE_HEALTH, VanillaGuiLayers.AIR_LEVEL, VanillaGuiLayers.SELECTED_ITEM_NAME,
                VanillaGuiLayers.SPECTATOR_TOOLTIP, VanillaGuiLayers.EXPERIENCE_LEVEL, VanillaGuiLayers.EFFECTS,
                VanillaGuiLayers.BOSS_OVERLAY, VanillaGuiLayers.SLEEP_OVERLAY, VanillaGuiLayers.DEMO_OVERLAY,
                VanillaGuiLayers.DEBUG_OVERLAY, VanillaGuiLayers.SCOREBOARD_SIDEBAR, VanillaGuiLayers.OVERLAY_MESSAGE,
                VanillaGuiLayers.TITLE, VanillaGuiLayers.CHAT, VanillaGuiLayers.TAB_LIST,
                VanillaGuiLayers.SUBTITLE_OVERLAY, VanillaGuiLayers.SAVING_INDICATOR }) {
            // Vanilla entries hold a null layer in this stub, so nothing draws them, whereas
            // NeoForge's vanilla layers carry their drawing code.
            layers.add(new Entry(id, null));
        }
    }

    private int indexOf(ResourceLocation id) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).id().equals(id)) {
                return i;
            }
        }
        throw new IllegalArgumentException("No GUI layer " + id);
    }

    private void checkNew(ResourceLocation id) {
        for (Entry entry : layers) {
            if (entry.id().equals(id)) {
                throw new IllegalArgumentException("GUI layer " + id + " is already registered");
            }
        }
    }

    /**
     * Only placement above another layer exists here, whereas NeoForge also offers registerBelow,
     * registerAboveAll and registerBelowAll.
     */
    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        checkNew(id);
        layers.add(indexOf(other) + 1, new Entry(id, layer));
    }

    /** Every layer in drawing order. */
    public List<Entry> getLayers() {
        return Collections.unmodifiableList(layers);
    }
}
