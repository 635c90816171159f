/*
 * Client-only wiring for rendering. One method attaches the colour, masked-bramble model, entity
 * renderer, model layer and render-layer listeners to the mod bus, and another adds the HUD
 * overlays to the GUI layer stack. The private handlers run when NeoForge fires the matching
 * renderer events. Model meshes are supplied in their own event, and extra render layers are
 * appended to player and living-entity renderers once those renderers have been built.
 */
package com.cyrivan.client;

import com.cyrivan.CyriVan;
import com.cyrivan.client.hud.GodHudRenderer;
import com.cyrivan.client.model.plant.PlantMaskedBrambleModel;
import com.cyrivan.client.model.plant.TerraBloomlingModel;
import com.cyrivan.client.model.plant.TerraBloomlingVineModel;
import com.cyrivan.client.model.wind.WindGuardianModel;
import com.cyrivan.client.renderer.blockentity.fungal.FungalBiomassBlockEntityRenderer;
import com.cyrivan.client.renderer.blockentity.plant.TerraBloomlingFlowerBlockEntityRenderer;
import com.cyrivan.client.renderer.blockentity.wind.WindCloudBlockEntityRenderer;
import com.cyrivan.client.renderer.blockentity.wind.WindGuardianDormantBlockEntityRenderer;
import com.cyrivan.client.renderer.end.SpatialRiftRenderer;
import com.cyrivan.client.renderer.fire.FireBrandLayer;
import com.cyrivan.client.renderer.fungal.FungalCrawlerRenderer;
import com.cyrivan.client.renderer.fungal.FungalInfectionGrowthLayer;
import com.cyrivan.client.renderer.fungal.TorchBreakerRenderer;
import com.cyrivan.client.renderer.fungal.TorchBreakerStareOverlay;
import com.cyrivan.client.renderer.plant.FloraWispRenderer;
import com.cyrivan.client.renderer.plant.TerraBloomlingRenderer;
import com.cyrivan.client.renderer.player.EndermanEyeLayer;
import com.cyrivan.client.renderer.undeath.DeathSoulGuardianRenderer;
import com.cyrivan.client.renderer.water.WaterLeviathanClingLayer;
import com.cyrivan.client.renderer.wind.WindGuardianRenderer;
import com.cyrivan.registry.GodBlockEntities;
import com.cyrivan.registry.GodEntities;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

final class ClientRenderRegistration {
    private ClientRenderRegistration() {
    }

    /**
     * This only attaches listeners. Nothing happens until NeoForge fires each event, and each
     * listener's event type is taken from its method's parameter.
     */
    static void registerWorldRendering(IEventBus modEventBus) {
        modEventBus.addListener(ClientBlockColors::registerBlockColors);
        modEventBus.addListener(PlantMaskedBrambleModel::register);
        modEventBus.addListener(ClientBlockColors::registerItemColors);
        modEventBus.addListener(ClientRenderRegistration::registerEntityRenderers);
        modEventBus.addListener(ClientRenderRegistration::registerLayerDefinitions);
        modEventBus.addListener(ClientRenderRegistration::registerEntityLayers);
    }

    static void registerGuiLayers(RegisterGuiLayersEvent event) {
        // Both overlays are inserted above the vanilla experience bar, so they draw over it. This
        // one receives the game-time partial tick so the stare overlay can interpolate between
        // ticks.
        event.registerAbove(
                VanillaGuiLayers.EXPERIENCE_BAR,
                ResourceLocation.fromNamespaceAndPath(CyriVan.MOD_ID, "torch_breaker_stare"),
                (graphics, delta) -> TorchBreakerStareOverlay.render(
                        graphics,
                        delta.getGameTimeDeltaPartialTick(false)
                )
        );
        // Screen size is read from the window on every draw, so the HUD follows window resizes and
        // GUI scale changes without caching anything.
        LayeredDraw.Layer hudLayer = (guiGraphics, deltaTracker) -> GodHudRenderer.render(
                guiGraphics,
                Minecraft.getInstance().getWindow().getGuiScaledWidth(),
                Minecraft.getInstance().getWindow().getGuiScaledHeight()
        );
        event.registerAbove(
                VanillaGuiLayers.EXPERIENCE_BAR,
                GodHudRenderer.LAYER_ID,
                hudLayer
        );
    }

    /**
     * Runs after renderers are built, so layers are appended to existing renderer instances. A
     * living renderer draws its layers in the order they were added.
     */
    private static void registerEntityLayers(EntityRenderersEvent.AddLayers event) {
        // There is one player renderer per skin model, and each gets the same six layers. The null
        // check skips a skin model that has no renderer.
        for (PlayerSkin.Model skin : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skin);
            if (renderer != null) {
                renderer.addLayer(new PlantHeartCoreLayer(renderer));
                renderer.addLayer(new EndermanEyeLayer(renderer));
                renderer.addLayer(new FireBrandLayer<>(renderer));
                renderer.addLayer(new WindWingLayer(renderer));
                renderer.addLayer(new FungalInfectionGrowthLayer<>(renderer));
                renderer.addLayer(new WaterLeviathanClingLayer<>(renderer));
            }
        }

        // Non-player living renderers get the fire, fungal and water overlays too.
        for (EntityType<?> type : event.getEntityTypes()) {
            // The cast to Object lets the pattern test any renderer type. Renderers for entities
            // that are not living fail the instanceof check and get no layers.
            if ((Object) event.getRenderer(type) instanceof LivingEntityRenderer renderer) {
                renderer.addLayer(new FireBrandLayer<>(renderer));
                renderer.addLayer(new FungalInfectionGrowthLayer<>(renderer));
                renderer.addLayer(new WaterLeviathanClingLayer<>(renderer));
            }
        }
    }


    /**
     * Constructor references act as providers. NeoForge builds the renderers later from the
     * renderer context, not at registration time.
     */
    private static void registerEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(GodEntities.DEATH_SOUL_GUARDIAN.get(), DeathSoulGuardianRenderer::new);
        event.registerEntityRenderer(GodEntities.FLORA_WISP.get(), FloraWispRenderer::new);
        event.registerEntityRenderer(GodEntities.TORCH_BREAKER.get(), TorchBreakerRenderer::new);
        event.registerEntityRenderer(GodEntities.SPATIAL_RIFT.get(), SpatialRiftRenderer::new);
        event.registerEntityRenderer(GodEntities.TERRA_BLOOMLING.get(), TerraBloomlingRenderer::new);
        event.registerEntityRenderer(GodEntities.FUNGAL_CRAWLER.get(), FungalCrawlerRenderer::new);
        event.registerEntityRenderer(GodEntities.WIND_GUARDIAN.get(), WindGuardianRenderer::new);
        event.registerBlockEntityRenderer(GodBlockEntities.TERRA_BLOOMLING_FLOWER.get(), TerraBloomlingFlowerBlockEntityRenderer::new);
        event.registerBlockEntityRenderer(GodBlockEntities.FUNGAL_BIOMASS.get(), FungalBiomassBlockEntityRenderer::new);
        event.registerBlockEntityRenderer(GodBlockEntities.WIND_CLOUD.get(), WindCloudBlockEntityRenderer::new);
        event.registerBlockEntityRenderer(GodBlockEntities.WIND_GUARDIAN_DORMANT.get(), WindGuardianDormantBlockEntityRenderer::new);
    }

    /**
     * Each model layer location is paired with a factory that produces its mesh. A model whose
     * location is not registered here cannot be baked when its renderer is built.
     */
    private static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(TerraBloomlingModel.LAYER_LOCATION, TerraBloomlingModel::createBodyLayer);
        event.registerLayerDefinition(TerraBloomlingVineModel.LAYER_LOCATION, TerraBloomlingVineModel::createLayer);
        event.registerLayerDefinition(WindGuardianModel.LAYER_LOCATION, WindGuardianModel::createBodyLayer);
    }
}
