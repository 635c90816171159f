package com.cyrivan.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.cyrivan.TestGame;
import com.cyrivan.client.model.plant.TerraBloomlingModel;
import com.cyrivan.client.renderer.wind.WindTornadoRenderer;
import com.cyrivan.client.spirit.DeathSoulMaterial;
import com.cyrivan.client.spirit.SpiritDreamSkyRenderer;
import com.cyrivan.registry.GodBlockEntities;
import com.cyrivan.registry.GodBlocks;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/** Job 38: the client's renderers, layers, GUI layers, shaders and colour handlers are registered and called. */
class ClientRenderingTest {
    /** The static client event handlers of the first commit that CyriVanClient.init must join (file, method, event). */
    private static final String HANDLERS = """
            client/ClientBlockColors.java registerBlockColors(RegisterColorHandlersEvent.Block)
            client/ClientBlockColors.java registerItemColors(RegisterColorHandlersEvent.Item)
            client/ClientRenderRegistration.java registerEntityLayers(EntityRenderersEvent.AddLayers)
            client/ClientRenderRegistration.java registerEntityRenderers(EntityRenderersEvent.RegisterRenderers)
            client/ClientRenderRegistration.java registerGuiLayers(RegisterGuiLayersEvent)
            client/ClientRenderRegistration.java registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions)
            client/GodClientSyncedStateLifecycle.java onClone(ClientPlayerNetworkEvent.Clone)
            client/GodClientSyncedStateLifecycle.java onLogin(ClientPlayerNetworkEvent.LoggingIn)
            client/GodClientSyncedStateLifecycle.java onLogout(ClientPlayerNetworkEvent.LoggingOut)
            client/GodPlayerFormRenderDispatcher.java onRenderHand(RenderHandEvent)
            client/GodPlayerFormRenderDispatcher.java onRenderLivingPost(RenderLivingEvent.Post)
            client/GodPlayerFormRenderDispatcher.java onRenderLivingPre(RenderLivingEvent.Pre)
            client/hud/AbilityIconRenderer.java registerReloadListener(RegisterClientReloadListenersEvent)
            client/model/plant/PlantMaskedBrambleModel.java register(ModelEvent.ModifyBakingResult)
            client/renderer/fire/BaptismFireRenderer.java onCameraAngles(ViewportEvent.ComputeCameraAngles)
            client/renderer/fire/BaptismFireRenderer.java render(RenderLevelStageEvent)
            client/renderer/fire/FireDetonationVisuals.java render(RenderLevelStageEvent)
            client/renderer/fire/SoulfireEchoRenderer.java render(RenderLevelStageEvent)
            client/renderer/fungal/FungalContactRippleRenderer.java render(RenderLevelStageEvent)
            client/renderer/fungal/FungalInfectedSkinTextures.java registerReloadListener(RegisterClientReloadListenersEvent)
            client/renderer/fungal/FungalInfectionInventoryButton.java onInit(ScreenEvent.Init.Post)
            client/renderer/fungal/FungalPlayerTendrilControl.java onInteraction(InputEvent.InteractionKeyMappingTriggered)
            client/renderer/fungal/FungalPlayerTendrilControl.java onTick(ClientTickEvent.Post)
            client/renderer/fungal/FungalPlayerTendrilRenderer.java render(RenderLevelStageEvent)
            client/renderer/fungal/FungalSporeMarkRenderer.java render(RenderLevelStageEvent)
            client/renderer/fungal/TorchBreakerStareOverlay.java tick(ClientTickEvent.Post)
            client/renderer/plant/FloraWispSparkles.java tick(ClientTickEvent.Post)
            client/renderer/plant/RootedPlantSelectionRenderer.java onHighlight(RenderHighlightEvent.Entity)
            client/renderer/plant/SpiritWispFlameMaterial.java beginFrame(RenderFrameEvent.Pre)
            client/renderer/plant/SpiritWispFlameMaterial.java registerShader(RegisterShadersEvent)
            client/renderer/player/EndermanEyeTexture.java registerReloadListener(RegisterClientReloadListenersEvent)
            client/renderer/undeath/UndeadMendBeamVisuals.java render(RenderLevelStageEvent)
            client/renderer/undeath/UndeathAscendedTextures.java registerReloadListener(RegisterClientReloadListenersEvent)
            client/renderer/water/WaterBloodSeaVisuals.java render(RenderLevelStageEvent)
            client/renderer/water/WaterLeviathanCamera.java onDetachedDistance(CalculateDetachedCameraDistanceEvent)
            client/renderer/water/WaterLeviathanClingRenderer.java onClientTick(ClientTickEvent.Post)
            client/renderer/water/WaterLeviathanClingRenderer.java onMovementInput(MovementInputUpdateEvent)
            client/renderer/wind/WindTornadoRenderer.java render(RenderLevelStageEvent)
            client/spirit/DeathCallingClient.java fog(ViewportEvent.RenderFog)
            client/spirit/DeathCallingClient.java fogColour(ViewportEvent.ComputeFogColor)
            client/spirit/DeathCallingClient.java hud(RenderGuiEvent.Post)
            client/spirit/DeathCallingClient.java render(RenderLevelStageEvent)
            client/spirit/DeathCallingClient.java tick(ClientTickEvent.Post)
            client/spirit/DeathSoulMaterial.java register(RegisterShadersEvent)
            client/spirit/HeathenCurseClient.java logout(ClientPlayerNetworkEvent.LoggingOut)
            client/spirit/HeathenCurseClient.java render(RenderLevelStageEvent)
            client/spirit/HeathenCurseClient.java tick(ClientTickEvent.Post)
            client/spirit/SpiritBodyWindow.java registerShader(RegisterShadersEvent)
            client/spirit/SpiritCultivationHud.java hideVanillaLayers(RenderGuiLayerEvent.Pre)
            client/spirit/SpiritCultivationHud.java render(RenderGuiEvent.Post)
            client/spirit/SpiritCurrentTrailRenderer.java registerShader(RegisterShadersEvent)
            client/spirit/SpiritDreamClient.java clonePlayer(ClientPlayerNetworkEvent.Clone)
            client/spirit/SpiritDreamClient.java hand(RenderHandEvent)
            client/spirit/SpiritDreamClient.java render(RenderLevelStageEvent)
            client/spirit/SpiritDreamClient.java screenEffect(RenderBlockScreenEffectEvent)
            client/spirit/SpiritDreamClient.java tick(ClientTickEvent.Post)
            client/spirit/SpiritDreamSkyRenderer.java registerShader(RegisterShadersEvent)
            client/spirit/SpiritDreamVisitClient.java input(MovementInputUpdateEvent)
            client/spirit/SpiritDreamVisitClient.java interaction(InputEvent.InteractionKeyMappingTriggered)
            client/spirit/SpiritDreamVisitClient.java preventAccidentalDrops(ClientTickEvent.Pre)
            client/spirit/SpiritFloraGatheringRenderer.java registerShader(RegisterShadersEvent)
            client/spirit/SpiritGreatSpiritRenderer.java registerShader(RegisterShadersEvent)
            client/spirit/SpiritHyperformRenderer.java registerShader(RegisterShadersEvent)
            client/spirit/SpiritInterferenceRenderer.java registerShader(RegisterShadersEvent)
            client/spirit/SpiritRecursiveInteriorRenderer.java registerShader(RegisterShadersEvent)
            client/spirit/SpiritSanctuaryRenderer.java registerShader(RegisterShadersEvent)
            client/spirit/SpiritTerrainCloudRenderer.java registerShader(RegisterShadersEvent)
            client/spirit/SpiritTerrainLandformRenderer.java registerShader(RegisterShadersEvent)
            client/spirit/SpiritTerrainTraceRenderer.java registerShader(RegisterShadersEvent)
            client/spirit/SpiritTerrainVeilRenderer.java registerShader(RegisterShadersEvent)
            client/spirit/SpiritWispReflectionView.java render(RenderLevelStageEvent)
            client/spirit/SpiritWispReflectionView.java tick(ClientTickEvent.Post)
            client/spirit/SpiritWraithFrondRenderer.java registerShader(RegisterShadersEvent)
            client/ui/guide/GodGuideClientInteraction.java onRightClickItem(PlayerInteractEvent.RightClickItem)
            client/ui/undeath/UndeathSenseClientState.java movement(MovementInputUpdateEvent)
            client/ui/water/WaterSizeCrankClient.java hideCrosshair(RenderGuiLayerEvent.Pre)
            client/ui/water/WaterSizeCrankClient.java render(RenderGuiEvent.Post)
            """;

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
        assertNotNull(staticField(DeathSoulMaterial.class, "shader"), "the shader callback did not run");
        // Shaders load from their definitions, which declare the uniforms the mod sets.
        assertNotNull(((ShaderInstance) staticField(SpiritDreamSkyRenderer.class, "brush")).getUniform("NearAnchor"));
        assertNotNull(minecraft.getBlockColors().get((Block) GodBlocks.WIND_CLOUD.get()));
        assertEquals(0xFFDDF6FF, minecraft.getItemColors().getColor(new ItemStack(((Block) GodBlocks.WIND_CLOUD.get()).asItem()), 0));
        // A render-stage handler runs in the frame the launcher renders after each tick.
        Field world = WindTornadoRenderer.class.getDeclaredField("world");
        world.setAccessible(true);
        world.set(null, null);
        game.tick(1);
        assertSame(minecraft.level, world.get(null), "RenderLevelStageEvent did not reach WindTornadoRenderer.render");
    }

    @Test
    void everyListedClientHandlerIsJoinedByInit() throws IOException {
        Set<String> joined = new HashSet<>();
        Deque<String[]> handlers = new ArrayDeque<>();
        scanInit("com/cyrivan/client/CyriVanClient", "init", joined, handlers, new HashSet<>());
        // A handler that hands its event on to another static method joins that one too.
        while (!handlers.isEmpty()) {
            String[] handler = handlers.pop();
            String event = Type.getArgumentTypes(handler[2])[0].getDescriptor();
            for (MethodNode method : methods(handler[0], handler[1])) {
                for (AbstractInsnNode insn : method.instructions) {
                    if (insn instanceof MethodInsnNode call && call.getOpcode() == Opcodes.INVOKESTATIC
                            && call.owner.startsWith("com/cyrivan/") && call.desc.contains(event)
                            && joined.add(call.owner + "." + call.name)) {
                        handlers.push(new String[] {call.owner, call.name, call.desc});
                    }
                }
            }
        }
        List<String> missing = new ArrayList<>();
        for (String line : HANDLERS.strip().split("\\n")) {
            String[] parts = line.trim().split("\\s+");
            String owner = "com/cyrivan/" + parts[0].substring(0, parts[0].length() - ".java".length());
            String name = parts[1].substring(0, parts[1].indexOf('('));
            if (!joined.contains(owner + "." + name)) {
                missing.add(line.trim());
            }
        }
        assertEquals(List.of(), missing, "client handlers that CyriVanClient.init does not join");
    }

    /** Follows init: method references and registered classes join handlers; static calls taking the bus are followed. */
    private static void scanInit(String owner, String name, Set<String> joined, Deque<String[]> handlers, Set<String> seen) throws IOException {
        if (!seen.add(owner + "." + name)) {
            return;
        }
        for (MethodNode method : methods(owner, name)) {
            for (AbstractInsnNode insn : method.instructions) {
                if (insn instanceof InvokeDynamicInsnNode indy) {
                    for (Object arg : indy.bsmArgs) {
                        if (arg instanceof Handle handle && handle.getOwner().startsWith("com/cyrivan/")
                                && Type.getArgumentTypes(handle.getDesc()).length == 1
                                && joined.add(handle.getOwner() + "." + handle.getName())) {
                            handlers.push(new String[] {handle.getOwner(), handle.getName(), handle.getDesc()});
                        }
                    }
                } else if (insn instanceof LdcInsnNode ldc && ldc.cst instanceof Type type
                        && insn.getNext() instanceof MethodInsnNode call && call.name.equals("register")
                        && call.owner.equals("net/neoforged/bus/api/IEventBus")) {
                    for (MethodNode subscriber : classNode(type.getInternalName()).methods) {
                        if (subscriber.visibleAnnotations != null && subscriber.visibleAnnotations.stream()
                                .map(annotation -> annotation.desc).anyMatch("Lnet/neoforged/bus/api/SubscribeEvent;"::equals)
                                && joined.add(type.getInternalName() + "." + subscriber.name)) {
                            handlers.push(new String[] {type.getInternalName(), subscriber.name, subscriber.desc});
                        }
                    }
                } else if (insn instanceof MethodInsnNode call && call.getOpcode() == Opcodes.INVOKESTATIC
                        && call.owner.startsWith("com/cyrivan/client/") && call.desc.contains("Lnet/neoforged/bus/api/IEventBus;")) {
                    scanInit(call.owner, call.name, joined, handlers, seen);
                }
            }
        }
    }

    private static List<MethodNode> methods(String owner, String name) throws IOException {
        return classNode(owner).methods.stream().filter(method -> method.name.equals(name)).toList();
    }

    private static ClassNode classNode(String internalName) throws IOException {
        try (InputStream in = ClientRenderingTest.class.getClassLoader().getResourceAsStream(internalName + ".class")) {
            assertNotNull(in, internalName + " is not compiled");
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, ClassReader.SKIP_FRAMES);
            return node;
        }
    }

    private static List<?> layers(LivingEntityRenderer<?, ?> renderer) {
        try {
            Field field = LivingEntityRenderer.class.getDeclaredField("layers");
            field.setAccessible(true);
            return (List<?>) field.get(renderer);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Object staticField(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
