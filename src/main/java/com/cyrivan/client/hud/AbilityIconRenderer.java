/*
 * Maps a god ability to an icon texture and draws only the measured region of that texture into a
 * square slot. textureFor turns an ability id into a custom icon path and checks that it exists
 * through a cached predicate, falling back to a few built-in sprites or to null. render measures
 * each texture once through readBounds, caches the bounds, and lets AbilityIconGeometry work out
 * where the icon goes. Both caches are cleared on every client resource reload, so changed
 * resource packs are measured again.
 */
package com.cyrivan.client.hud;

import com.cyrivan.CyriVan;
import com.cyrivan.client.ui.life.BlessingClientState;
import com.cyrivan.client.ui.undeath.NecromancyClientState;
import com.cyrivan.game.ability.GodAbility;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

/**
 * Draws ability icons without distorting rectangular artwork and without leaving transparent slot
 * padding inside a button or hotbar tile.
 */
public final class AbilityIconRenderer {
    /**
     * Measured bounds per texture, filled lazily by render and cleared on resource reload.
     */
    private static final Map<ResourceLocation, AbilityIconGeometry.Bounds> BOUNDS = new ConcurrentHashMap<>();
    /**
     * Whether a custom icon resource exists, cached per location so the resource manager is asked
     * once per texture until the next reload.
     */
    private static final Map<ResourceLocation, Boolean> AVAILABLE = new ConcurrentHashMap<>();

    private AbilityIconRenderer() {}

    /**
     * Must be registered on the client reload-listener event; without it BOUNDS and AVAILABLE
     * would keep stale results after resource packs change.
     */
    public static void registerReloadListener(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) manager -> {
            BOUNDS.clear();
            AVAILABLE.clear();
        });
    }

    /**
     * Supplies the cached existence lookup; the package-private overload takes the predicate so
     * the mapping can run without a live resource manager.
     */
    public static ResourceLocation textureFor(GodAbility ability) {
        return textureFor(ability, texture -> AVAILABLE.computeIfAbsent(
                texture, key -> Minecraft.getInstance().getResourceManager().getResource(key).isPresent()));
    }

    /**
     * Menu abilities resolve to the icon of their currently selected option, and every essence
     * forge shares one icon. For example, "forge_fire_essence" becomes
     * "cyrivan:textures/gui/abilities/forge_essence.png". Returns null when the custom icon is
     * absent and no fallback is listed.
     */
    static ResourceLocation textureFor(GodAbility ability, Predicate<ResourceLocation> exists) {
        String id = switch (ability.id()) {
            case "blessing_menu" -> switch (BlessingClientState.selected()) {
                case PURIFY -> "purify";
                case HEAL -> "heal_blessing";
                case LIGHT_WEAPON -> "light_weapon";
                case GUARDIAN -> "guardian_blessing";
            };
            case "necromancy_menu" -> switch (NecromancyClientState.selected()) {
                case SENSE -> "sense_minions";
                case GRIP -> "deaths_grip";
                case MEND -> "undead_mend";
                case POSSESS -> "undead_possession";
                case STORE -> "store_minions";
                case RECALL -> "recall_minions";
                case RELEASE -> "release_minion";
            };
            case "plant_placement", "heart_core" -> "plant_menu";
            case "forge_life_essence" -> "forge_essence";
            case "forge_death_essence" -> "forge_essence";
            case "forge_wind_essence" -> "forge_essence";
            case "forge_plant_essence" -> "forge_essence";
            case "forge_fire_essence" -> "forge_essence";
            case "forge_water_essence" -> "forge_essence";
            case "forge_end_essence" -> "forge_essence";
            case "forge_fungal_essence" -> "forge_essence";
            default -> ability.id();
        };
        ResourceLocation custom = ResourceLocation.fromNamespaceAndPath(
                "cyrivan", "textures/gui/abilities/" + id + ".png");
        // Custom artwork wins over the fallback sprites below, and the fallback switch keys on the
        // original ability id, not on the remapped one.
        if (exists.test(custom)) return custom;
        return switch (ability.id()) {
            case "blood_sea" -> vanillaSprite("item/redstone");
            case "hive_hunt" -> vanillaSprite("item/fermented_spider_eye");
            case "mushroom_shift" -> vanillaSprite("block/red_mushroom");
            case "wind_carry" -> vanillaSprite("item/feather");
            case "wind_swirl" -> vanillaSprite("item/wind_charge");
            case "fungal_blessing" -> fungalEffectSprite("fungal_immunity");
            case "cordyceps" -> fungalEffectSprite("fungal_infection");
            default -> null;
        };
    }

    private static ResourceLocation vanillaSprite(String sprite) {
        return ResourceLocation.withDefaultNamespace("textures/" + sprite + ".png");
    }

    private static ResourceLocation fungalEffectSprite(String sprite) {
        return ResourceLocation.fromNamespaceAndPath("cyrivan", "textures/mob_effect/" + sprite + ".png");
    }

    public static void render(GuiGraphics graphics, ResourceLocation texture, int x, int y, int size) {
        // A size of zero or less draws nothing and skips measuring.
        if (size <= 0) return;
        // Measured once per texture; a failed read caches the fallback bounds too, so its warning
        // is logged once per reload.
        AbilityIconGeometry.Bounds bounds = BOUNDS.computeIfAbsent(texture, AbilityIconRenderer::readBounds);
        AbilityIconGeometry.Placement placement = AbilityIconGeometry.place(bounds, x, y, size);
        // Blending lets the icon's alpha show; it is turned off again so later HUD draws are not
        // blended.
        RenderSystem.enableBlend();
        // Draws the measured source rectangle of the texture into the computed destination
        // rectangle, scaling from the bounds size to the placement size.
        graphics.blit(
                texture,
                placement.x(), placement.y(), placement.width(), placement.height(),
                bounds.x(), bounds.y(), bounds.width(), bounds.height(),
                bounds.textureWidth(), bounds.textureHeight());
        RenderSystem.disableBlend();
    }

    private static AbilityIconGeometry.Bounds readBounds(ResourceLocation texture) {
        try (InputStream stream = Minecraft.getInstance().getResourceManager().getResourceOrThrow(texture).open();
             NativeImage image = NativeImage.read(stream)) {
            // Opacity is measured from the alpha channel: the unsigned shift by 24 leaves the top
            // byte, a value from 0 to 255.
            return AbilityIconGeometry.measure(
                    image.getWidth(), image.getHeight(), (x, y) -> image.getPixelRGBA(x, y) >>> 24);
        } catch (IOException | RuntimeException exception) {
            CyriVan.LOGGER.warn("Cannot measure ability icon {}; using its full texture", texture, exception);
            // Fallback bounds are used when the texture cannot be opened or decoded, so render
            // still draws instead of throwing.
            return new AbilityIconGeometry.Bounds(32, 32, 0, 0, 32, 32);
        }
    }
}
