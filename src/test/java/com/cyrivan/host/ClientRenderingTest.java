/*
 * Checks from the client side that the mod's rendering hooks are registered and are called. It
 * covers a renderer for every cyrivan entity type, a cyrivan layer on each player skin renderer,
 * the GUI layer, the shaders and the colour handlers. Private fields are read by reflection
 * through the three helpers at the end, so renaming any field named here breaks these tests only
 * when they run. The frame tests place the player at the origin, put entities or blocks in view
 * and tick once, then inspect the state the renderers left behind.
 */
package com.cyrivan.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import com.cyrivan.TestGame;
import com.cyrivan.client.model.plant.TerraBloomlingModel;
import com.cyrivan.client.renderer.wind.WindTornadoRenderer;
import com.cyrivan.client.spirit.DeathSoulMaterial;
import com.cyrivan.client.spirit.SpiritDreamSkyRenderer;
import com.cyrivan.registry.GodBlockEntities;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.registry.GodEntities;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.AnimationState;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import org.junit.jupiter.api.Test;

/** The client's renderers, layers, GUI layers, shaders and colour handlers are registered and called. */
class ClientRenderingTest {
    @Test
    void clientBuildsTheModsRenderingAndCallsIt() throws Exception {
        launcher.Game game = TestGame.get();
        Minecraft minecraft = Minecraft.getInstance();
        // Entity and block entity renderers, built by the launcher from the mod-bus registration.
        BuiltInRegistries.ENTITY_TYPE.stream().filter(type -> BuiltInRegistries.ENTITY_TYPE.getKey(type).getNamespace().equals("cyrivan"))
                .forEach(type -> assertNotNull(minecraft.getEntityRenderDispatcher().getRenderers().get(type),
                        "no renderer for " + BuiltInRegistries.ENTITY_TYPE.getKey(type)));
        assertNotNull(minecraft.getBlockEntityRenderDispatcher().getRenderers().get(GodBlockEntities.FUNGAL_BIOMASS.get()));
        assertTrue(minecraft.getEntityModels().has(TerraBloomlingModel.LAYER_LOCATION));
        // Player layers (AddLayers), GUI layers, shaders, colours.
        assertTrue(minecraft.getEntityRenderDispatcher().getSkinMap().values().stream().allMatch(renderer ->
                layers((LivingEntityRenderer<?, ?>) renderer).stream().anyMatch(layer -> layer.getClass().getName().startsWith("com.cyrivan."))));
        assertTrue(minecraft.gui.layerIds().contains(ResourceLocation.fromNamespaceAndPath("cyrivan", "torch_breaker_stare")));
        // A non-null static shader field is taken as proof that the shader callback ran.
        assertNotNull(staticField(DeathSoulMaterial.class, "shader"), "the shader callback did not run");
        // Shaders load from their definitions, which declare the uniforms the mod sets.
        assertNotNull(((ShaderInstance) staticField(SpiritDreamSkyRenderer.class, "brush")).getUniform("NearAnchor"));
        assertNotNull(minecraft.getBlockColors().get((Block) GodBlocks.WIND_CLOUD.get()));
        // For tint index 0, the cloud item's colour is the ARGB value 0xFFDDF6FF, with full alpha.
        assertEquals(0xFFDDF6FF, minecraft.getItemColors().getColor(new ItemStack(((Block) GodBlocks.WIND_CLOUD.get()).asItem()), 0));
        // A render-stage handler runs in the frame the launcher renders after each tick.
        Field world = WindTornadoRenderer.class.getDeclaredField("world");
        world.setAccessible(true);
        // Clearing the static world field first means a non-null value after the tick can only
        // have come from the render handler.
        world.set(null, null);
        game.tick(1);
        assertSame(minecraft.level, world.get(null), "RenderLevelStageEvent did not reach WindTornadoRenderer.render");
    }

    @Test
    void aFrameWithTheModsEntitiesBlockEntitiesAndHudInViewCallsTheirRenderers() throws Exception {
        launcher.Game game = TestGame.get();
        // This puts the player at the origin with yaw 0 and pitch 0, facing positive z, so
        // anything placed at z 4 is in view.
        game.run("/tp @s 0 0 0 0 0");
        game.run("/cyrivan fire @s");
        game.run("/summon cyrivan:spatial_rift 0 1 4");
        game.run("/setblock -2 0 4 cyrivan:wind_guardian_dormant");
        game.tick(1);
        // The Fire god has an ability bar, and '| Z' in the screen output shows that its key
        // labels were drawn.
        assertTrue(game.run("screen").contains("| Z"), "the HUD layer drew the ability bar's keys");
        Minecraft minecraft = Minecraft.getInstance();
        Object rift = minecraft.getEntityRenderDispatcher().getRenderers().get(GodEntities.SPATIAL_RIFT.get());
        // The rift renderer's private tearShapes map only gains entries once the renderer has
        // drawn the tear.
        assertFalse(((Map<?, ?>) field(rift, "tearShapes")).isEmpty(), "the rift's renderer drew its tear");
        Object dormant = minecraft.getBlockEntityRenderDispatcher().getRenderers().get(GodBlockEntities.WIND_GUARDIAN_DORMANT.get());
        // Reads the renderer's model and then its dormantAnimationState by reflection; a started
        // state shows that the renderer posed the dormant guardian.
        assertTrue(((AnimationState) field(field(dormant, "model"), "dormantAnimationState")).isStarted(), "the dormant guardian's renderer posed it");
    }

    @Test
    void theCloudInTheHotbarAndNearTheCameraTakesTheModsColours() throws Exception {
        launcher.Game game = TestGame.get();
        game.run("/tp @s 0 0 0 0 0");
        game.run("/setblock 2 2 4 cyrivan:wind_cloud");
        game.player.getInventory().setItem(0, new ItemStack(((Block) GodBlocks.WIND_CLOUD.get()).asItem()));
        game.tick(1);
        Minecraft minecraft = Minecraft.getInstance();
        // Each recorded draw carries its kind and colour, so an item drawn in 0xFFDDF6FF shows the
        // hotbar used the item colour handler.
        assertTrue(minecraft.lastFrame().drawn().stream().anyMatch(d -> d.kind().equals("item") && d.color() == 0xFFDDF6FF),
                "the hotbar did not draw the cloud in its item colour");
        // The cloud's block colour reads its block entity's tint (white without one).
        assertEquals(0xFFDDF6FF, ((Map<?, ?>) field(minecraft.levelRenderer, "sectionTints")).get(new BlockPos(2, 2, 4)));
    }

    /**
     * Looks the field up on LivingEntityRenderer itself, because getDeclaredField does not search
     * superclasses and the renderer passed in may be a subclass. Reflection failures are turned
     * into assertion errors.
     */
    private static List<?> layers(LivingEntityRenderer<?, ?> renderer) {
        try {
            Field field = LivingEntityRenderer.class.getDeclaredField("layers");
            field.setAccessible(true);
            return (List<?>) field.get(renderer);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Reads a private static field, for which get takes null in place of an instance.
     */
    private static Object staticField(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Looks the field up on the object's runtime class, so it finds only fields declared by that
     * exact class and not inherited ones.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
