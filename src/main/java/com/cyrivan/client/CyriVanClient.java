package com.cyrivan.client;

import com.cyrivan.client.hud.AbilityIconRenderer;
import com.cyrivan.client.hud.EndRiftGuidanceHud;
import com.cyrivan.client.hud.UndeathSenseHud;
import com.cyrivan.client.player.ClientPlayerFormResolver;
import com.cyrivan.client.renderer.fire.BaptismFireRenderer;
import com.cyrivan.client.renderer.fire.FireDetonationVisuals;
import com.cyrivan.client.renderer.fire.SoulfireEchoRenderer;
import com.cyrivan.client.renderer.fungal.FungalContactRippleRenderer;
import com.cyrivan.client.renderer.fungal.FungalInfectedSkinTextures;
import com.cyrivan.client.renderer.fungal.FungalInfectionGrowthClientState;
import com.cyrivan.client.renderer.fungal.FungalInfectionInventoryButton;
import com.cyrivan.client.renderer.fungal.FungalPlayerTendrilControl;
import com.cyrivan.client.renderer.fungal.FungalPlayerTendrilRenderer;
import com.cyrivan.client.renderer.fungal.FungalScourgeFormRenderer;
import com.cyrivan.client.renderer.fungal.FungalSporeMarkRenderer;
import com.cyrivan.client.renderer.fungal.TorchBreakerStareOverlay;
import com.cyrivan.client.renderer.plant.FloraWispSparkles;
import com.cyrivan.client.renderer.plant.RootedPlantSelectionRenderer;
import com.cyrivan.client.renderer.plant.SpiritWispFlameMaterial;
import com.cyrivan.client.renderer.player.EndermanEyeTexture;
import com.cyrivan.client.renderer.player.GodPlayerDisguiseRenderer;
import com.cyrivan.client.renderer.undeath.UndeadMendBeamVisuals;
import com.cyrivan.client.renderer.undeath.UndeathAscendedTextures;
import com.cyrivan.client.renderer.water.WaterAbyssClientVisuals;
import com.cyrivan.client.renderer.water.WaterBloodSeaVisuals;
import com.cyrivan.client.renderer.water.WaterLeviathanCamera;
import com.cyrivan.client.renderer.water.WaterLeviathanClingRenderer;
import com.cyrivan.client.renderer.water.WaterLeviathanFormRenderer;
import com.cyrivan.client.renderer.wind.WindTornadoRenderer;
import com.cyrivan.client.spirit.DeathCallingClient;
import com.cyrivan.client.spirit.DeathSoulMaterial;
import com.cyrivan.client.spirit.HeathenCurseClient;
import com.cyrivan.client.spirit.SpiritCultivationHud;
import com.cyrivan.client.spirit.SpiritDreamClient;
import com.cyrivan.client.spirit.SpiritDreamSkyRenderer;
import com.cyrivan.client.spirit.SpiritDreamVisitClient;
import com.cyrivan.client.spirit.SpiritWispReflectionView;
import com.cyrivan.client.ui.ConsecratedGroundClientState;
import com.cyrivan.client.ui.CyriVanHudState;
import com.cyrivan.client.ui.end.EndFormClientState;
import com.cyrivan.client.ui.fungal.FungalMantleClientState;
import com.cyrivan.client.ui.guide.GodGuideClientInteraction;
import com.cyrivan.client.ui.undeath.UndeathSenseClientState;
import com.cyrivan.client.ui.water.WaterDolphinFormClientState;
import com.cyrivan.client.ui.water.WaterSizeCrankClient;
import com.cyrivan.client.ui.wind.WindElytraClientState;
import com.cyrivan.client.ui.wind.WindWingClientState;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.compat.VampirismCompatibility;
import com.cyrivan.game.end.EndMorphMode;
import com.cyrivan.game.end.EndMorphProfile;
import com.cyrivan.game.fungal.GodFungalLogic;
import com.cyrivan.game.plant.grapple.BloomlingCrawlLogic;
import com.cyrivan.game.player.form.PlayerFormKind;
import com.cyrivan.game.water.WaterMiningLogic;
import com.cyrivan.game.water.surface.WaterSurfaceSupportLogic;
import com.cyrivan.network.PlayerHudStatePacket;
import com.cyrivan.network.fungal.FungalBiomassCarrierVisualPacket;
import com.cyrivan.network.plant.PlantGrappleSyncPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client entry point. CyriVan calls init on a physical client only; it joins every client handler
 * to its bus, and holds the few visuals that no client state class keeps (plant grapple vines and
 * Bloomling feet, fungal biomass carriers, wind flight poses, Enderman vision). Shared game code
 * reaches some members here by name through reflection, so their names and signatures are fixed.
 */
public final class CyriVanClient {
    /** Vanilla's Enderman view: the post effect a spectator sees through an Enderman's eyes. */
    private static final ResourceLocation ENDERMAN_VISION = ResourceLocation.withDefaultNamespace("shaders/post/invert.json");
    private static final int MAX_CARRIERS = 64;
    private static final double VISUAL_RANGE_SQUARED = 64.0D * 64.0D;

    private record GrappleVine(Vec3 start, Vec3 end) {}

    private record Carrier(FungalBiomassCarrierVisualPacket packet, long started) {}

    /** Grapple vines and Bloomling feet per player, keyed by the vine index the server sends. */
    private static final Map<UUID, Map<Integer, GrappleVine>> PLANT_GRAPPLES = new HashMap<>();
    private static final List<Carrier> CARRIERS = new ArrayList<>();
    /** Per player: bank angle of the last two ticks, previous then current. */
    private static final Map<UUID, float[]> ELYTRA_BANK = new HashMap<>();
    /** Per player: fairy flight lean of the last two ticks, previous then current. */
    private static final Map<UUID, float[]> FAIRY_LEAN = new HashMap<>();
    private static ClientLevel visualLevel;
    private static boolean endermanVisionApplied;

    private CyriVanClient() {
    }

    public static void init(IEventBus modEventBus) {
        // ── Mod bus: models, renderers, layers, colours, GUI layers, keys, shaders, reloads ──
        ClientRenderRegistration.registerWorldRendering(modEventBus);
        modEventBus.addListener(ClientRenderRegistration::registerGuiLayers);
        modEventBus.addListener(GodClientInputHandler::registerKeyMappings);
        modEventBus.addListener(AbilityIconRenderer::registerReloadListener);
        modEventBus.addListener(FungalInfectedSkinTextures::registerReloadListener);
        modEventBus.addListener(EndermanEyeTexture::registerReloadListener);
        modEventBus.addListener(UndeathAscendedTextures::registerReloadListener);
        // SpiritDreamSkyRenderer registers every spirit shader it and its renderers need.
        modEventBus.addListener(SpiritDreamSkyRenderer::registerShader);
        modEventBus.addListener(SpiritWispFlameMaterial::registerShader);
        modEventBus.addListener(DeathSoulMaterial::register);

        // ── Game bus ──
        IEventBus bus = NeoForge.EVENT_BUS;
        // Classes whose handlers carry @SubscribeEvent (some with a priority) join as a whole.
        bus.register(DeathCallingClient.class);
        bus.register(HeathenCurseClient.class);
        bus.register(SpiritCultivationHud.class);
        bus.register(SpiritDreamClient.class);
        bus.register(SpiritDreamVisitClient.class);
        bus.register(SpiritWispReflectionView.class);
        bus.register(WaterSizeCrankClient.class);
        bus.addListener(SpiritDreamClient::render);
        bus.addListener(GodClientSyncedStateLifecycle::onLogin);
        bus.addListener(GodClientSyncedStateLifecycle::onLogout);
        bus.addListener(GodClientSyncedStateLifecycle::onClone);
        bus.addListener(GodPlayerFormRenderDispatcher::onRenderHand);
        bus.addListener(GodPlayerFormRenderDispatcher::onRenderLivingPre);
        bus.addListener(GodPlayerFormRenderDispatcher::onRenderLivingPost);
        bus.addListener(BaptismFireRenderer::onCameraAngles);
        bus.addListener(FungalInfectionInventoryButton::onInit);
        bus.addListener(FungalPlayerTendrilControl::onInteraction);
        bus.addListener(FungalPlayerTendrilControl::onTick);
        bus.addListener(TorchBreakerStareOverlay::tick);
        bus.addListener(FloraWispSparkles::tick);
        bus.addListener(RootedPlantSelectionRenderer::onHighlight);
        bus.addListener(SpiritWispFlameMaterial::beginFrame);
        bus.addListener(WaterLeviathanCamera::onDetachedDistance);
        bus.addListener(WaterLeviathanClingRenderer::onClientTick);
        bus.addListener(WaterLeviathanClingRenderer::onMovementInput);
        bus.addListener(GodGuideClientInteraction::onRightClickItem);
        bus.addListener(UndeathSenseClientState::movement);
        bus.addListener(CyriVanClient::renderLevel);
        bus.addListener(CyriVanClient::renderFog);
        bus.addListener(CyriVanClient::fogColor);
        bus.addListener(CyriVanClient::renderHud);
        bus.addListener(CyriVanClient::tick);
        bus.addListener(GodClientInputHandler::tick);
        bus.addListener(GodClientInputHandler::onInteraction);
        bus.addListener(GodClientInputHandler::onMouseScroll);
        // Highest, so the input is read before anything zeroes it and zeroed before others see it.
        bus.addListener(EventPriority.HIGHEST, GodClientInputHandler::onMovementInput);

        // Shared game code asks these on a client-side level, where no saved data exists.
        WaterMiningLogic.setClientWaterPlayer(CyriVanClient::isLocalWaterPlayer);
        WaterSurfaceSupportLogic.setClientWalker(player -> isLocalWaterPlayer(player)
                && !WaterDolphinFormClientState.isDolphin(player.getUUID())
                && !WaterDolphinFormClientState.isLeviathan(player.getUUID()));
        VampirismCompatibility.setClientSunShelter(CyriVanClient::onLocalUndeathGround);
    }

    // ── Forms, read by the renderers and, by name, by shared game code ──

    public static boolean isClientWaterDolphinForm(Player player) {
        return player != null && WaterDolphinFormClientState.isDolphin(player.getUUID());
    }

    public static boolean isClientWaterLeviathanForm(Player player) {
        return player != null && WaterDolphinFormClientState.isLeviathan(player.getUUID());
    }

    public static boolean isClientWaterLeviathanGodForm(Player player) {
        return player != null && WaterDolphinFormClientState.isLeviathanGod(player.getUUID());
    }

    /** The morph the player is drawn as; Enderman when nothing is known. */
    public static EndMorphMode getRenderedEndMorph(Player player) {
        return player == null ? EndMorphMode.ENDERMAN : EndMorphMode.byId(EndFormClientState.morphId(player.getUUID()));
    }

    /** True when the End form wins and is the Enderman, which is drawn on the player model's rig. */
    public static boolean shouldRenderEndBody(Player player) {
        return player != null
                && ClientPlayerFormResolver.resolveKind(player) == PlayerFormKind.END_MORPH
                && getRenderedEndMorph(player) == EndMorphMode.ENDERMAN;
    }

    /** Null when no End body applies, so the normal player size stays. */
    public static EntityDimensions getClientEndMorphDimensions(Player player, Pose pose) {
        if (player == null || !EndFormClientState.isBodyActive(player.getUUID())) {
            return null;
        }
        return EndMorphProfile.dimensions(getRenderedEndMorph(player), EndFormClientState.isFollower(player.getUUID()), pose);
    }

    public static float getClientEndMorphEyeHeight(Player player, Pose pose) {
        if (player == null || !EndFormClientState.isBodyActive(player.getUUID())) {
            return player == null ? 0.0F : player.getEyeHeight();
        }
        return EndMorphProfile.eyeHeight(getRenderedEndMorph(player), EndFormClientState.isFollower(player.getUUID()), pose);
    }

    /** The carrion mantle's fixed size while the synced mantle is on, otherwise null. */
    public static EntityDimensions getClientCarrionMantleDimensions(Player player) {
        return player != null && FungalMantleClientState.get(player.getUUID()) != null
                ? EntityDimensions.fixed(GodFungalLogic.CARRION_MANTLE_WIDTH, GodFungalLogic.CARRION_MANTLE_HEIGHT)
                : null;
    }

    /**
     * Applies or removes the Enderman view for the local player after its End form changed. Only
     * a change acts, so an effect set by something else is left alone.
     */
    public static void refreshEndermanVision() {
        Minecraft minecraft = Minecraft.getInstance();
        boolean wanted = minecraft.player != null && EndFormClientState.isVisionActive(minecraft.player.getUUID());
        if (wanted == endermanVisionApplied || minecraft.gameRenderer == null) {
            return;
        }
        if (wanted) {
            minecraft.gameRenderer.loadEffect(ENDERMAN_VISION);
        } else {
            minecraft.gameRenderer.shutdownEffect();
        }
        endermanVisionApplied = wanted;
    }

    // ── Plant grapple vines and Bloomling feet ──

    public static void updatePlantGrappleVisual(PlantGrappleSyncPacket packet) {
        if (packet.playerId() == null) {
            return;
        }
        prepareVisuals(Minecraft.getInstance().level);
        if (packet.active()) {
            PLANT_GRAPPLES.computeIfAbsent(packet.playerId(), ignored -> new HashMap<>())
                    .put(packet.vineIndex(), new GrappleVine(packet.start(), packet.end()));
            return;
        }
        Map<Integer, GrappleVine> vines = PLANT_GRAPPLES.get(packet.playerId());
        if (vines != null) {
            vines.remove(packet.vineIndex());
            if (vines.isEmpty()) {
                PLANT_GRAPPLES.remove(packet.playerId());
            }
        }
    }

    /** The world point foot 0-3 of a Bloomling player grips, or null when that foot is free. */
    public static Vec3 bloomlingFoot(UUID playerId, int index) {
        Map<Integer, GrappleVine> vines = PLANT_GRAPPLES.get(playerId);
        GrappleVine foot = vines == null ? null : vines.get(BloomlingCrawlLogic.FIRST_FOOT_INDEX + index);
        return foot == null ? null : foot.end();
    }

    /** Whether the player has the grapple vine with this index out. */
    static boolean hasPlantGrappleVine(UUID playerId, int index) {
        Map<Integer, GrappleVine> vines = PLANT_GRAPPLES.get(playerId);
        return vines != null && vines.containsKey(index);
    }

    /** Whether any grapple vine (not a Bloomling foot) is out. */
    static boolean hasPlantGrapple(UUID playerId) {
        Map<Integer, GrappleVine> vines = PLANT_GRAPPLES.get(playerId);
        return vines != null && vines.keySet().stream().anyMatch(index -> index < BloomlingCrawlLogic.FIRST_FOOT_INDEX);
    }

    // ── Fungal biomass carriers ──

    /** Starts a stream of biomass flowing from the packet's start to its end. */
    public static void addFungalBiomassCarrierVisual(FungalBiomassCarrierVisualPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        prepareVisuals(level);
        if (level == null || packet.amount() <= 0 || !Double.isFinite(packet.start().lengthSqr())
                || !Double.isFinite(packet.end().lengthSqr())) {
            return;
        }
        if (CARRIERS.size() >= MAX_CARRIERS) {
            CARRIERS.removeFirst();
        }
        CARRIERS.add(new Carrier(packet, level.getGameTime()));
    }

    // ── Wind flight poses ──

    public static boolean isWindElytraVisualActive(Player player) {
        if (player == null || !player.isFallFlying()) {
            return false;
        }
        return player == Minecraft.getInstance().player
                ? WindElytraClientState.active()
                : WindWingClientState.isActive(player.getUUID());
    }

    /** Roll of a gliding Wind player into its turn, in degrees. */
    public static float windElytraBankDegrees(Player player) {
        float[] bank = player == null ? null : ELYTRA_BANK.get(player.getUUID());
        return bank == null ? 0.0F : bank[1];
    }

    /** Fairy flight is the weightless holy swim over allied consecrated ground. */
    public static boolean isWindFairyFlightVisualActive(Player player) {
        return player != null
                && isWindPlayer(player)
                && player.isNoGravity()
                && !player.onGround()
                && !player.isFallFlying()
                && !player.isPassenger()
                && !player.getAbilities().flying;
    }

    /** Forward lean of a fairy-flying player, growing with its speed, in degrees. */
    public static float windFairyFlightLeanDegrees(Player player, float partialTick) {
        float[] lean = player == null ? null : FAIRY_LEAN.get(player.getUUID());
        return lean == null ? 0.0F : Mth.lerp(partialTick, lean[0], lean[1]);
    }

    // ── Session ──

    /** Clears every visual and renderer cache that belongs to the connection that just ended. */
    public static void resetConnectionVisualState() {
        PLANT_GRAPPLES.clear();
        CARRIERS.clear();
        ELYTRA_BANK.clear();
        FAIRY_LEAN.clear();
        visualLevel = null;
        if (endermanVisionApplied) {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.gameRenderer != null) {
                minecraft.gameRenderer.shutdownEffect();
            }
            endermanVisionApplied = false;
        }
        GodPlayerFormRenderDispatcher.resetSessionState();
        GodPlayerDisguiseRenderer.resetSessionState();
        WaterLeviathanFormRenderer.resetSessionState();
        FungalScourgeFormRenderer.resetSessionState();
        WaterLeviathanClingRenderer.reset();
        FungalInfectionGrowthClientState.clear();
        FungalPlayerTendrilControl.clear();
        EndRiftGuidanceHud.clear();
    }

    /** The local player's faith from the synced HUD state, or null while unaligned. */
    static GodType localFaith() {
        PlayerHudStatePacket state = CyriVanHudState.current();
        return state.aligned() ? GodType.byId(state.godId()).orElse(null) : null;
    }

    private static boolean isLocalWaterPlayer(Player player) {
        return player != null && player == Minecraft.getInstance().player && localFaith() == GodType.WATER;
    }

    private static boolean onLocalUndeathGround(Player player) {
        ConsecratedGroundClientState.ConsecratedSiteView site = player == null ? null
                : ConsecratedGroundClientState.dominantSiteAt(player.level().dimension().location(), player.blockPosition());
        return site != null && site.godType() == GodType.UNDEATH;
    }

    /** The local player by its synced faith; others by their synced Wind wings. */
    private static boolean isWindPlayer(Player player) {
        return player == Minecraft.getInstance().player
                ? localFaith() == GodType.WIND
                : WindWingClientState.isActive(player.getUUID());
    }

    private static void prepareVisuals(ClientLevel level) {
        // A level change drops everything that was placed in the old one.
        if (level != visualLevel) {
            PLANT_GRAPPLES.clear();
            CARRIERS.clear();
            ELYTRA_BANK.clear();
            FAIRY_LEAN.clear();
            visualLevel = level;
        }
    }

    // ── Handlers joined in init ──

    private static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        prepareVisuals(minecraft.level);
        FungalInfectedSkinTextures.tick();
        UndeathSenseClientState.tick();
        WaterSizeCrankClient.tick();
        refreshEndermanVision();
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }
        WaterAbyssClientVisuals.tick(minecraft);
        if (!minecraft.isPaused()) {
            tickFlightPoses(minecraft.level);
            tickCarriers(minecraft.level, minecraft.gameRenderer.getMainCamera().getPosition());
        }
    }

    private static void tickFlightPoses(ClientLevel level) {
        for (Player player : level.players()) {
            UUID id = player.getUUID();
            if (isWindElytraVisualActive(player)) {
                // Turning right rolls right: the roll follows the yaw change of the last tick.
                float turn = Mth.wrapDegrees(player.getYRot() - player.yRotO);
                float[] bank = ELYTRA_BANK.computeIfAbsent(id, ignored -> new float[2]);
                bank[0] = bank[1];
                bank[1] = Mth.lerp(0.3F, bank[1], Mth.clamp(-turn * 3.0F, -45.0F, 45.0F));
            } else {
                ELYTRA_BANK.remove(id);
            }
            if (isWindFairyFlightVisualActive(player)) {
                // 1.35 blocks a tick is the fairy flight speed cap; at the cap the body lies 70
                // degrees forward, like a swimmer.
                double dx = player.getX() - player.xo;
                double dz = player.getZ() - player.zo;
                double speed = Math.sqrt(dx * dx + dz * dz);
                float[] lean = FAIRY_LEAN.computeIfAbsent(id, ignored -> new float[2]);
                lean[0] = lean[1];
                lean[1] = Mth.lerp(0.25F, lean[1], (float) Mth.clamp(speed / 1.35D * 70.0D, 0.0D, 70.0D));
            } else {
                FAIRY_LEAN.remove(id);
            }
        }
    }

    /**
     * Each carrier sends a short stream of mycelium motes along an arc from start to end. It takes
     * two ticks per block, between half a second and two seconds, and then ends.
     */
    private static void tickCarriers(ClientLevel level, Vec3 camera) {
        long now = level.getGameTime();
        Iterator<Carrier> iterator = CARRIERS.iterator();
        while (iterator.hasNext()) {
            Carrier carrier = iterator.next();
            FungalBiomassCarrierVisualPacket packet = carrier.packet();
            double distance = packet.start().distanceTo(packet.end());
            int duration = Mth.clamp((int) Math.ceil(distance * 2.0D), 10, 40);
            long age = now - carrier.started();
            if (age < 0 || age > duration) {
                iterator.remove();
                continue;
            }
            Vec3 midpoint = packet.start().add(packet.end()).scale(0.5D);
            if (midpoint.distanceToSqr(camera) > VISUAL_RANGE_SQUARED) {
                continue;
            }
            // One seed per carrier keeps every viewer's stream alike.
            Random random = new Random(packet.seed() + age);
            int motes = Mth.clamp(packet.amount(), 1, 6);
            for (int mote = 0; mote < motes; mote++) {
                double progress = Mth.clamp((age - mote * 0.8D) / duration, 0.0D, 1.0D);
                Vec3 point = packet.start().lerp(packet.end(), progress)
                        .add(0.0D, Math.sin(Math.PI * progress) * Math.min(1.2D, distance * 0.15D), 0.0D);
                level.addParticle(ParticleTypes.MYCELIUM,
                        point.x + (random.nextDouble() - 0.5D) * 0.3D,
                        point.y + (random.nextDouble() - 0.5D) * 0.3D,
                        point.z + (random.nextDouble() - 0.5D) * 0.3D,
                        0.0D, 0.0D, 0.0D);
            }
        }
    }

    /**
     * Renderers without a stage check of their own draw once per frame, after particles, so
     * translucent effects sort over the world.
     */
    private static void renderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        BaptismFireRenderer.render(event);
        FireDetonationVisuals.render(event);
        SoulfireEchoRenderer.render(event);
        FungalContactRippleRenderer.render(event);
        FungalPlayerTendrilRenderer.render(event);
        FungalSporeMarkRenderer.render(event);
        UndeadMendBeamVisuals.render(event);
        WaterBloodSeaVisuals.render(event);
        WindTornadoRenderer.render(event);
        renderPlantGrapples(event);
    }

    /** Grapple vines are taut green strips from the owner's chest to the anchor. */
    private static void renderPlantGrapples(RenderLevelStageEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null || PLANT_GRAPPLES.isEmpty()) {
            return;
        }
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        VertexConsumer vertices = buffers.getBuffer(RenderType.lightning());
        PoseStack.Pose pose = event.getPoseStack().last();
        for (Map.Entry<UUID, Map<Integer, GrappleVine>> owner : PLANT_GRAPPLES.entrySet()) {
            Player player = level.getPlayerByUUID(owner.getKey());
            for (Map.Entry<Integer, GrappleVine> vine : owner.getValue().entrySet()) {
                // Bloomling feet are drawn by the Bloomling renderer as its own strands.
                if (vine.getKey() >= BloomlingCrawlLogic.FIRST_FOOT_INDEX) {
                    continue;
                }
                Vec3 start = player == null ? vine.getValue().start()
                        : player.getPosition(partial).add(0.0D, player.getBbHeight() * 0.62D, 0.0D);
                Vec3 end = vine.getValue().end();
                if (start.distanceToSqr(camera) > VISUAL_RANGE_SQUARED) {
                    continue;
                }
                Vec3 axis = end.subtract(start);
                Vec3 side = axis.cross(camera.subtract(start)).normalize();
                if (side.lengthSqr() < 0.01D) {
                    side = new Vec3(1.0D, 0.0D, 0.0D);
                }
                strip(vertices, pose, start.subtract(camera), end.subtract(camera), side.scale(0.05D), 52, 120, 48, 220);
                strip(vertices, pose, start.subtract(camera), end.subtract(camera), side.scale(0.02D), 120, 196, 92, 235);
            }
        }
        buffers.endBatch(RenderType.lightning());
    }

    private static void strip(VertexConsumer vertices, PoseStack.Pose pose, Vec3 a, Vec3 b, Vec3 side,
                              int red, int green, int blue, int alpha) {
        vertex(vertices, pose, a.add(side), red, green, blue, alpha);
        vertex(vertices, pose, b.add(side), red, green, blue, alpha);
        vertex(vertices, pose, b.subtract(side), red, green, blue, alpha);
        vertex(vertices, pose, a.subtract(side), red, green, blue, alpha);
    }

    private static void vertex(VertexConsumer vertices, PoseStack.Pose pose, Vec3 point,
                               int red, int green, int blue, int alpha) {
        vertices.addVertex(pose.pose(), (float) point.x, (float) point.y, (float) point.z).setColor(red, green, blue, alpha);
    }

    /** The dream's own fog wins, then the abyss murk. */
    private static void renderFog(ViewportEvent.RenderFog event) {
        if (!SpiritDreamClient.fog(event)) {
            WaterAbyssClientVisuals.applyFog(event);
        }
    }

    /** The dream's colour wins, then the Blood Sea's crimson, then the abyss murk. */
    private static void fogColor(ViewportEvent.ComputeFogColor event) {
        if (!SpiritDreamClient.fogColor(event) && !WaterBloodSeaVisuals.applyFogColor(event)) {
            WaterAbyssClientVisuals.applyFogColor(event);
        }
    }

    private static void renderHud(RenderGuiEvent.Post event) {
        GuiGraphics graphics = event.getGuiGraphics();
        UndeathSenseHud.render(graphics, graphics.guiWidth(), graphics.guiHeight());
        EndRiftGuidanceHud.render(graphics, graphics.guiWidth());
    }
}
