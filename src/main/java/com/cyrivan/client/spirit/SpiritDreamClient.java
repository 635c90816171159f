/*
 * Runs a client-side dream view: static state holds the current world, a scene built over several
 * ticks, and the animated populations that live in it. Each client tick advances the scene builder
 * when needed, then ticks every population against the scene's currents and terrain clearance,
 * creating each one lazily the first time a scene exists. Drawing happens either at the
 * after-particles level stage or as a full replacement frame from renderIsolated, and both paths
 * go through renderScene. A mirror passage tracks whether the soul is inside a hyperform; each
 * crossing sends a numbered request to the server, and only the reply carrying the latest number
 * is acted on. reset() clears this state and the state of the collaborating renderers and clients.
 */
package com.cyrivan.client.spirit;

import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.spirit.SpiritDreamAtmosphere;
import com.cyrivan.game.spirit.SpiritDreamCurrentTrails;
import com.cyrivan.game.spirit.SpiritDreamCurrents;
import com.cyrivan.game.spirit.SpiritDreamMesh;
import com.cyrivan.game.spirit.SpiritDreamSky;
import com.cyrivan.game.spirit.SpiritFloraGatherings;
import com.cyrivan.game.spirit.SpiritGreatSpirit;
import com.cyrivan.game.spirit.SpiritHyperform;
import com.cyrivan.game.spirit.SpiritHyperforms;
import com.cyrivan.game.spirit.SpiritLights;
import com.cyrivan.game.spirit.SpiritMirrorPassage;
import com.cyrivan.game.spirit.SpiritTerrainClearance;
import com.cyrivan.game.spirit.SpiritWayfarers;
import com.cyrivan.game.spirit.SpiritWraithFronds;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.SpiritRefractionCrossPacket;
import com.mojang.blaze3d.platform.GlConst;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderBlockScreenEffectEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;

/**
 * Static-only holder; all state lives in the static fields below and is shared by the event
 * handlers, the render paths and the package-level helpers.
 */
public final class SpiritDreamClient {
    private static boolean enabled;
    /**
     * Kept so active() can compare it with the current level by identity; after a level change
     * active() turns false, and the next tick calls reset().
     */
    private static ClientLevel world;
    private static SpiritDreamScene scene;
    /**
     * Non-null only while a scene rebuild is in progress; it spans several ticks, and the old
     * scene keeps being drawn until finish() replaces it.
     */
    private static SpiritDreamScene.Builder builder;
    private static Vec3 realmOrigin;
    private static List<SpiritDreamAtmosphere.Drift> atmosphere = List.of();
    private static SpiritAtmosphereDrawOrder atmosphereOrder;
    /**
     * Reused scratch list for far-to-near sorting of details; atmosphere() fills it and empties it
     * in its finally block, so it is empty between frames.
     */
    private static final ArrayList<SpiritDreamScene.Detail> ORDERED_DETAILS = new ArrayList<>(16);
    private static SpiritDreamCurrentTrails trails;
    private static SpiritWayfarers wayfarers;
    private static SpiritLights lights;
    private static SpiritGreatSpirit greatSpirit;
    private static SpiritWraithFronds wraithFronds;
    private static SpiritHyperforms hyperforms;
    private static SpiritDreamSky sky;
    /**
     * One grey value used for the fog colour, the frame clear colour and the colour distant faces
     * fade toward, so all three blend; 0.055 * 255 is about 14 per channel.
     */
    private static final float HAZE = 0.055F;
    private static final SpiritMirrorPassage mirror = new SpiritMirrorPassage();
    /**
     * Only grows; it is pre-incremented before use, so the first request id is 1.
     */
    private static long refractionSequence;
    /**
     * Id of the crossing request still awaiting a server reply; 0 after reset, which no sent
     * request ever uses.
     */
    private static long pendingRefraction;

    private SpiritDreamClient() {
    }

    /**
     * All conditions must hold: no body-window capture in progress, enabled, a level and player
     * present, the level is the one captured on enable, and the player is in creative or on a
     * dream visit.
     */
    public static boolean active() {
        Minecraft minecraft = Minecraft.getInstance();
        return !SpiritBodyWindow.capturing()
                && enabled
                && minecraft.level != null
                && minecraft.level == world
                && minecraft.player != null
                && (minecraft.player.isCreative() || SpiritDreamVisitClient.active());
    }

    public static boolean soulSpaceActive() {
        return active() && SoulSpaceClient.active();
    }

    /**
     * Always resets first, so passing false simply turns the view off; enabling needs a creative
     * player, and a failed preview start resets again, leaving the view disabled.
     */
    public static void setEnabled(boolean value) {
        reset();
        Minecraft minecraft = Minecraft.getInstance();
        if (value && minecraft.level != null && minecraft.player != null && minecraft.player.isCreative()) {
            enabled = true;
            world = minecraft.level;
            realmOrigin = minecraft.player.position();
            prepareAtmosphere();
            if (!SpiritDreamVisitClient.startPreview()) {
                reset();
            }
        }
    }

    /**
     * Unlike setEnabled, this neither resets nor checks creative mode; when an arrival exists, its
     * scene, sky, whale, fronds, lights and origin replace the current ones, and everything else
     * keeps its earlier value.
     */
    static void enableInvitedView(Vec3 origin) {
        enabled = true;
        world = Minecraft.getInstance().level;
        SpiritWispReflectionView.Arrival arrival = SpiritWispReflectionView.takeArrival(origin);
        if (arrival != null) {
            scene = arrival.scene();
            sky = arrival.sky();
            greatSpirit = arrival.whale();
            wraithFronds = arrival.fronds();
            lights = arrival.lights();
            realmOrigin = arrival.origin();
        } else {
            realmOrigin = origin;
        }
        prepareAtmosphere();
    }

    /**
     * Needs realmOrigin set first; the draw order object is built from the same drift list it
     * later sorts.
     */
    private static void prepareAtmosphere() {
        atmosphere = SpiritDreamAtmosphere.drifting(realmOrigin);
        atmosphereOrder = new SpiritAtmosphereDrawOrder(atmosphere);
    }

    /**
     * Resets the collaborating renderers and clients as well as the local fields; the mirror
     * object is reset in place because it is final.
     */
    public static void reset() {
        SpiritBodyWindow.reset();
        SpiritTerrainCloudRenderer.reset();
        SpiritTerrainLandformRenderer.reset();
        SpiritTerrainVeilRenderer.reset();
        SpiritCallingClient.reset();
        SpiritCultivationClient.flow().reset();
        SpiritCultivationClient.plant().reset();
        SpiritDreamVisitClient.resetCamera();
        enabled = false;
        world = null;
        scene = null;
        builder = null;
        realmOrigin = null;
        atmosphere = List.of();
        atmosphereOrder = null;
        ORDERED_DETAILS.clear();
        trails = null;
        wayfarers = null;
        lights = null;
        greatSpirit = null;
        wraithFronds = null;
        SpiritWraithFrondRenderer.reset();
        hyperforms = null;
        SpiritFeedbackRenderer.reset();
        mirror.reset();
        SpiritMirrorExteriorView.reset();
        pendingRefraction = 0L;
        sky = null;
        SpiritSoulClient.reset();
    }

    /**
     * A player clone event drops the whole dream state, so nothing carries over to the new player.
     */
    @SubscribeEvent
    public static void clonePlayer(ClientPlayerNetworkEvent.Clone event) {
        reset();
    }

    /**
     * Suppresses block overlay effects while the dream view is shown.
     */
    @SubscribeEvent
    public static void screenEffect(RenderBlockScreenEffectEvent event) {
        if (active()) {
            event.setCanceled(true);
        }
    }

    /**
     * The visit client ticks even while disabled; the rest runs only once the view is enabled.
     */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        SpiritDreamVisitClient.tick();
        Minecraft minecraft = Minecraft.getInstance();
        if (!enabled) {
            return;
        }
        // Enabled but no longer active, for example after a level change or leaving creative
        // without a visit, tears everything down.
        if (!active()) {
            reset();
            return;
        }
        if (minecraft.isPaused()) {
            return;
        }
        // Uses the camera entity when there is one, so the scene follows a detached camera rather
        // than the player body.
        BlockPos anchor = minecraft.getCameraEntity() == null
                ? minecraft.player.blockPosition()
                : minecraft.getCameraEntity().blockPosition();
        // A rebuild starts only when none is running and the scene is missing, the anchor has
        // moved far enough from the scene centre, or terrain changed; the previous scene is handed
        // to the builder.
        if (builder == null && (scene == null
                || SpiritDreamScene.needsRebuild(scene.center, anchor)
                || scene.terrainChanged(world))) {
            builder = new SpiritDreamScene.Builder(world, anchor, scene, realmOrigin);
        }
        // advance() is called once per tick and returns true when done; only then is the new scene
        // swapped in.
        if (builder != null && builder.advance()) {
            scene = builder.finish();
            builder = null;
        }
        // The populations below are created only while null, so they survive scene rebuilds and
        // are recreated only after reset or, for some, from an invited arrival.
        if (scene != null) {
            scene.refreshEcology(world, world.getGameTime());
            if (sky == null) {
                sky = scene.createSky(realmOrigin, world.getGameTime());
            }
            if (hyperforms == null) {
                hyperforms = scene.createHyperforms(realmOrigin);
            }
            hyperforms.update(world.getGameTime());
            if (greatSpirit == null) {
                greatSpirit = scene.createGreatSpirit(realmOrigin);
            }
            greatSpirit.tickClient(scene.currents, minecraft.player.tickCount,
                    world.getGameTime(), scene.terrainClearance);
            if (wraithFronds == null) {
                wraithFronds = new SpiritWraithFronds();
            }
            scene.placeWraithFronds(world, Vec3.atBottomCenterOf(anchor), wraithFronds);
            wraithFronds.tick(scene.currents, world.getGameTime(), scene.terrainClearance);
            if (lights == null) {
                lights = scene.createLights(realmOrigin);
            }
            lights.tick(scene.currents, scene.terrainClearance, world.getGameTime(), scene.gatherings);
            // Hands the great spirit to the currents after its own tick, so later ticks in this
            // pass sample currents that know about it.
            scene.currents.setGreatSpirit(greatSpirit);
            if (trails == null) {
                trails = new SpiritDreamCurrentTrails(realmOrigin);
            }
            trails.tick(scene.currents, world.getGameTime());
            for (SpiritDreamAtmosphere.Drift particles : atmosphere) {
                particles.tick(scene.currents, world.getGameTime());
            }
            SpiritSoulClient.tick(scene, world.getGameTime());
            Vec3 eye = minecraft.gameRenderer.getMainCamera().getPosition();
            Vec3 heading = new Vec3(minecraft.gameRenderer.getMainCamera().getLookVector());
            // Flora gatherings count as tended only when cultivation is confirmed with plant
            // energy and the soul is outside the mirror.
            boolean naturalTending = SpiritCultivationClient.confirmed()
                    && SpiritCultivationClient.snapshot().energy().equals(GodType.PLANT.id())
                    && !mirror.inside();
            // The soul position is the camera entity's feet position, unlike eye, which is the
            // camera position used for look-based updates.
            Vec3 soul = minecraft.getCameraEntity() == null ? eye : minecraft.getCameraEntity().position();
            SpiritCallingClient.tick(soul);
            SpiritCultivationClient.plant().tick(SpiritCultivationClient.tending()
                            ? SpiritCultivationClient.snapshot().tending() : null,
                    soul, minecraft.player.getLookAngle(),
                    world.getGameTime(), scene.terrainClearance);
            SpiritCultivationClient.flow().tick(soul,
                    SpiritCultivationClient.confirmed()
                            && !SpiritCultivationClient.tending(),
                    world.getGameTime(),
                    mirror.inside() ? SpiritTerrainClearance.EMPTY : scene.terrainClearance);
            for (SpiritFloraGatherings.Site gathering : scene.gatherings) {
                gathering.tick(naturalTending, soul);
            }
            if (wayfarers == null) {
                // Wayfarers are seeded 1.62 blocks above the realm origin, facing the current
                // camera heading.
                wayfarers = scene.createWayfarers(realmOrigin.add(0, 1.62, 0), heading);
            }
            // The placement test needs both terrain clearance for the wayfarer body and an empty
            // collision box 1.8 wide, 1.3 tall and 1.8 deep around the point.
            wayfarers.tick(scene.currents, eye, heading, world.getGameTime(), scene.destinations,
                    point -> scene.terrainClearance.clear(point, SpiritWayfarers.TERRAIN_BODY)
                            && scene.collision.clear(new AABB(point.x - 0.9, point.y - 0.65, point.z - 0.9,
                            point.x + 0.9, point.y + 0.65, point.z + 0.9)),
                    greatSpirit, scene.terrainClearance);
            for (SpiritDreamScene.Detail detail : scene.details) {
                detail.update(eye, heading, world.getGameTime());
            }
        }
    }

    /**
     * Picks the nearest visible source point within 6 blocks (squared limit 36) whose straight
     * path to near is clear. Fronds are checked first and only for plant or wind faith, and any
     * frond hit wins without checking wayfarers; for example, a frond crown 5 blocks away (25 <
     * 36) beats a wayfarer 2 blocks away. Returns null when there is no scene or world, or the
     * soul is inside the mirror.
     */
    static Vec3 wispSource(Vec3 near, GodType faith) {
        if (scene == null || world == null || mirror.inside()) {
            return null;
        }
        Vec3 best = null;
        double bestDistance = 36;
        if (wraithFronds != null && (faith == GodType.PLANT || faith == GodType.WIND)) {
            for (SpiritWraithFronds.Frond frond : wraithFronds.fronds()) {
                // Samples a point 0.4 times the frond scale below its position, and only fronds
                // above 0.3 opacity in suitable habitat qualify.
                Vec3 crown = frond.position(1).add(0, -0.4 * frond.scale(), 0);
                double distance = crown.distanceToSqr(near);
                if (frond.opacity() > 0.3F && distance < bestDistance && scene.wispHabitat(world, crown, faith)
                        && clearWispPath(crown, near)) {
                    bestDistance = distance;
                    best = crown;
                }
            }
        }
        if (best != null || wayfarers == null) {
            return best;
        }
        for (SpiritWayfarers.Spirit spirit : wayfarers.spirits()) {
            // Uses a point 0.4 blocks behind the wayfarer along its facing; a matching faith
            // qualifies it even outside suitable habitat.
            Vec3 tail = spirit.position(1).subtract(spirit.facing(1).scale(0.4));
            double distance = tail.distanceToSqr(near);
            if (spirit.opacity() > 0.3F && distance < bestDistance
                    && (spirit.faith() == faith || scene.wispHabitat(world, tail, faith))
                    && clearWispPath(tail, near)) {
                bestDistance = distance;
                best = tail;
            }
        }
        return best;
    }

    /**
     * Checks five evenly spaced points, fractions 0, 0.25, 0.5, 0.75 and 1, so both ends must be
     * clear too.
     */
    private static boolean clearWispPath(Vec3 start, Vec3 target) {
        final int samples = 4;
        for (int i = 0; i <= samples; i++) {
            if (!scene.terrainClearance.clear(start.lerp(target, i / (double) samples), SpiritLights.BODY)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Hides the first-person hand while the dream view is shown.
     */
    @SubscribeEvent
    public static void hand(RenderHandEvent event) {
        if (active()) {
            event.setCanceled(true);
        }
    }

    /**
     * Returns whether it took over the fog so the caller can skip other fog handling; cancelling
     * the event is what applies the new 4 to 40 block spherical fog.
     */
    public static boolean fog(ViewportEvent.RenderFog event) {
        if (!active()) {
            return false;
        }
        event.setNearPlaneDistance(4);
        event.setFarPlaneDistance(40);
        event.setFogShape(FogShape.SPHERE);
        event.setCanceled(true);
        return true;
    }

    /**
     * Sets the fog to the same haze grey used for clearing and for distance fading.
     */
    public static boolean fogColor(ViewportEvent.ComputeFogColor event) {
        if (!active()) {
            return false;
        }
        event.setRed(HAZE);
        event.setGreen(HAZE);
        event.setBlue(HAZE);
        return true;
    }

    /**
     * Draws only at the after-particles stage, and as a non-frozen frame, so the mirror interior
     * is never drawn from this path.
     */
    public static void render(RenderLevelStageEvent event) {
        if (!active() || scene == null
                || event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        PoseStack view = new PoseStack();
        view.mulPose(event.getModelViewMatrix());
        renderScene(view, event.getCamera(),
                event.getPartialTick().getGameTimeDeltaPartialTick(false), false);
    }

    /**
     * Returns false when inactive so the caller renders normally; otherwise it clears the frame
     * and draws the dream itself. When soul space is off, age is 0 and warmth is -1. A separate
     * soul skips the body-window capture and the scene, and clears to its own colour instead of
     * haze.
     */
    public static boolean renderIsolated(DeltaTracker deltaTracker, Camera stageCamera,
            Matrix4f viewMatrix) {
        if (!active()) {
            return false;
        }
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        boolean soulSpace = SoulSpaceClient.active();
        double age = soulSpace ? SoulSpaceClient.age(world.getGameTime(), partialTick) : 0.0;
        double warmth = soulSpace ? SoulSpaceClient.ending(world.getGameTime(), partialTick) : -1.0;
        boolean separateSoul = soulSpace && SoulSpaceRenderer.separate(age, warmth);
        if (!separateSoul && !SpiritDreamVisitClient.bodyless()) {
            SpiritBodyWindow.capture(deltaTracker, stageCamera, viewMatrix);
        }
        // Pending light updates are processed before drawing.
        world.pollLightUpdates();
        world.getChunkSource().getLightEngine().runLightUpdates();
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.getMainRenderTarget().bindWrite(false);
        // Depth writes must be on for the clear below to reset the depth buffer.
        RenderSystem.depthMask(true);
        if (separateSoul) {
            RenderSystem.clearColor(0.0627451F, 0.09019608F, 0.105882354F, 1F);
        } else {
            RenderSystem.clearColor(HAZE, HAZE, HAZE, 1F);
        }
        RenderSystem.clear(GlConst.GL_COLOR_BUFFER_BIT | GlConst.GL_DEPTH_BUFFER_BIT,
                Minecraft.ON_OSX);
        if (!separateSoul && scene != null) {
            PoseStack view = new PoseStack();
            view.mulPose(viewMatrix);
            renderScene(view, stageCamera, partialTick, true);
        }
        // Inspection takes precedence over the normal soul-space drawing.
        if (SoulSpaceClient.inspecting()) {
            SoulSpaceRenderer.drawInspection(age, SpiritCultivationClient.state());
        } else if (soulSpace) {
            SoulSpaceRenderer.draw(
                    age, warmth,
                    SoulSpaceClient.faith(), SoulSpaceClient.level(),
                    SoulSpaceClient.memories(), SoulSpaceClient.unlocked());
        }
        return true;
    }

    /**
     * Draws the dream layers in a fixed order: sky, opaque faces, traces, hyperforms, gatherings,
     * whale, fronds, blended atmosphere, wayfarers, soul, clouds, lights, tether, mirror interior,
     * orbs, body window. Later layers rely on the depth written by earlier ones. The finally block
     * restores culling, shader colour and shader, but not depth test or blend.
     */
    private static void renderScene(PoseStack view, Camera stageCamera, float partialTick,
            boolean frozenFrame) {
        ShaderInstance previousShader = RenderSystem.getShader();
        // Copied so the restore in finally uses the colour from before this method, not the white
        // set next.
        float[] color = RenderSystem.getShaderColor().clone();
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        RenderSystem.disableCull();
        try {
            if (sky != null) {
                SpiritDreamSkyRenderer.render(view, stageCamera.getPosition(), sky,
                        (double) world.getGameTime() + partialTick, scene.currents, realmOrigin);
            }
            BufferBuilder builder = Tesselator.getInstance().begin(
                    VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
            Matrix4f matrix = view.last().pose();
            Vec3 eye = stageCamera.getPosition();
            // Terrain faces are fully opaque (alpha 255), so distance fades only their colour;
            // each face takes its colour by index from the soul client.
            for (int index = 0; index < scene.faces.size(); index++) {
                SpiritDreamScene.Face face = scene.faces.get(index);
                triangle(builder, matrix, eye, face.triangle(),
                        SpiritSoulClient.color(scene, index), 255);
            }
            // Building may yield null when nothing was added, and then nothing is drawn.
            MeshData mesh = builder.build();
            if (mesh != null) {
                BufferUploader.drawWithShader(mesh);
            }
            SpiritTerrainTraceRenderer.render(view, eye, (double) world.getGameTime() + partialTick, scene);
            if (hyperforms != null) {
                SpiritHyperformRenderer.render(view, eye, partialTick, hyperforms, scene,
                        world.getGameTime(), frozenFrame);
            }
            SpiritFloraGatheringRenderer.render(view, eye, partialTick,
                    world.getGameTime(), scene.gatherings, scene.terrainClearance);
            if (greatSpirit != null) {
                SpiritGreatSpiritRenderer.render(view, eye, partialTick, greatSpirit);
            }
            if (wraithFronds != null) {
                SpiritWraithFrondRenderer.render(view, eye, partialTick, wraithFronds);
            }
            atmosphere(view, eye, partialTick);
            if (wayfarers != null) {
                SpiritWayfarerRenderer.render(view, stageCamera, partialTick,
                        world.getGameTime(), wayfarers);
            }
            SpiritSoulRenderer.render(view, stageCamera, partialTick);
            SpiritTerrainCloudRenderer.render(view, eye, (double) world.getGameTime() + partialTick, scene);
            if (lights != null) {
                SpiritLightRenderer.render(view, eye, stageCamera.rotation(), partialTick, lights);
            }
            SpiritTetherRenderer.render(view, stageCamera);
            // The mirror interior is drawn only in isolated frames; if it cannot be drawn, the
            // mirror state is dropped so the soul counts as outside.
            if (frozenFrame && mirror.inside()) {
                int faceColor = scene.currents.sample(
                        mirror.form().center(), world.getGameTime()).color();
                if (SpiritRecursiveInteriorRenderer.drawInside(
                        view, eye, mirror, faceColor, (double) world.getGameTime() + partialTick)) {
                    SpiritTetherRenderer.renderInside(view, stageCamera);
                } else {
                    mirror.reset();
                }
            }
            SpiritOrbRenderer.render(view, eye, (double) world.getGameTime() + partialTick);
            if (!SpiritDreamVisitClient.bodyless()) {
                SpiritBodyWindow.draw(view, stageCamera);
            }
        } finally {
            RenderSystem.enableCull();
            RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
            RenderSystem.setShader(() -> previousShader);
        }
    }

    /**
     * Gives each detail a slow sway: the phase is the seed mod 6283 times 0.001, about 0 to 2π,
     * with amplitude 0.12 horizontally and 0.18 vertically. Shifting the eye by -sway moves the
     * geometry by +sway. Pieces are drawn at alpha 110, so they also fade with distance.
     */
    private static void detail(BufferBuilder builder, Matrix4f matrix, Vec3 eye,
            SpiritDreamScene.Detail detail, double ticks) {
        double phase = Math.floorMod(detail.seed(), 6283) * 0.001;
        Vec3 sway = new Vec3(
                Math.sin(ticks * 0.005 + phase) * 0.12,
                Math.sin(ticks * 0.008 + phase) * 0.18,
                Math.cos(ticks * 0.005 + phase) * 0.12);
        Vec3 localEye = eye.subtract(sway);
        for (SpiritDreamMesh.Triangle item : detail.pieces) {
            triangle(builder, matrix, localEye, item,
                    SpiritDreamScene.tone(detail.color, item.tone()), 110);
        }
    }

    /**
     * With no scene nothing can be occupied.
     */
    static boolean canOccupy(AABB body) {
        return scene != null && scene.collision.clear(body);
    }

    static boolean mirrorInside() {
        return mirror.inside();
    }

    /**
     * Replies to older requests are ignored. When the server's answer differs from the local
     * state, the local crossing is undone and cultivation stops; for example, a reply for request
     * 3 with accepted false while inside resets the mirror.
     */
    public static void refractionResult(long request, boolean accepted) {
        if (request != pendingRefraction) {
            return;
        }
        if (accepted != mirror.inside()) {
            mirror.reset();
            SpiritCultivationClient.stop();
        }
    }

    static SpiritHyperform mirrorForm() {
        return mirror.form();
    }

    static Vec3 mirrorEntrance() {
        return mirror.entrancePoint();
    }

    /**
     * Returns true when there are no hyperforms to cross. Entering when the body or flora would be
     * out of reach is undone and returns false, before any request is sent. Any other crossing
     * during a cultivable visit stops cultivation and sends a new numbered request.
     */
    static boolean moveMirror(Vec3 previousSoul, Vec3 nextSoul, Vec3 body, Vec3 flora) {
        if (hyperforms == null) {
            return true;
        }
        boolean wasInside = mirror.inside();
        mirror.move(previousSoul, nextSoul, hyperforms.forms(), world.getGameTime());
        if (!wasInside && mirror.inside()
                && !mirror.withinReach(body, flora, SpiritCultivationClient.range())) {
            mirror.reset();
            return false;
        }
        if (wasInside != mirror.inside() && SpiritDreamVisitClient.cultivable()) {
            SpiritCultivationClient.stop();
            pendingRefraction = ++refractionSequence;
            CyriVanNetwork.sendToServer(new SpiritRefractionCrossPacket(
                    pendingRefraction, world.getGameTime(),
                    previousSoul, nextSoul, mirror.inside()));
        }
        return true;
    }

    /**
     * Always true outside the mirror. Inside, the mirror is updated first, then checked from the
     * camera eye when a camera entity exists, or by plain reach otherwise.
     */
    static boolean mirrorWithinReach(Vec3 body, Vec3 flora) {
        if (!mirror.inside()) {
            return true;
        }
        mirror.update(world.getGameTime());
        var camera = Minecraft.getInstance().getCameraEntity();
        return camera == null
                ? mirror.withinReach(body, flora, SpiritCultivationClient.range())
                : mirror.canMove(body, camera.getEyePosition(), flora, SpiritCultivationClient.range());
    }

    static double tetherDistance(Vec3 body, Vec3 flora) {
        return mirror.tetherLength(body, flora);
    }

    /**
     * Gives the current velocity at a point: zero inside the mirror or without a scene, the raw
     * velocity when bodyless, and otherwise the velocity tethered by the point's offset from the
     * realm origin and the cultivation range.
     */
    static Vec3 current(Vec3 point) {
        if (mirror.inside()) {
            return Vec3.ZERO;
        }
        if (scene == null || world == null || realmOrigin == null) {
            return Vec3.ZERO;
        }
        Vec3 velocity = scene.currents.sample(point, world.getGameTime()).velocity();
        return SpiritDreamVisitClient.bodyless()
                ? velocity
                : SpiritDreamCurrents.tether(velocity, point.subtract(realmOrigin),
                        SpiritCultivationClient.range());
    }

    /**
     * Draws translucent layers with blending on and depth writes off, so they are hidden by
     * terrain but do not hide each other. Details are sorted far to near, then wisps in the draw
     * order's sequence, all into one buffer and one draw call. Trails are drawn after the blend
     * state is restored.
     */
    private static void atmosphere(PoseStack view, Vec3 eye, float partialTick) {
        double ticks = (double) world.getGameTime() + partialTick;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(false);
        try {
            BufferBuilder details = Tesselator.getInstance().begin(
                    VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
            ORDERED_DETAILS.addAll(scene.details);
            ORDERED_DETAILS.sort(Comparator
                    .comparingDouble((SpiritDreamScene.Detail detail) -> detail.base.distanceToSqr(eye))
                    .reversed());
            for (SpiritDreamScene.Detail detail : ORDERED_DETAILS) {
                detail(details, view.last().pose(), eye, detail, ticks);
            }
            for (SpiritAtmosphereDrawOrder.Entry entry : atmosphereOrder.sorted(eye, ticks, partialTick)) {
                SpiritDreamAtmosphere.Drift drift = entry.drift;
                SpiritDreamAtmosphere.Wisp wisp = drift.wisp();
                Vec3 localEye = eye.subtract(entry.offset);
                // Wisp alpha flickers between 80% and 100% of its base value.
                int visibleAlpha = (int) (wisp.alpha()
                        * (0.9 + 0.1 * Math.sin(ticks * 0.012 + wisp.phase())));
                int wispColor = drift.color(partialTick);
                for (SpiritDreamMesh.Triangle face : wisp.mesh()) {
                    triangle(details, view.last().pose(), localEye, face, wispColor, visibleAlpha);
                }
            }
            MeshData mesh = details.build();
            if (mesh != null) {
                BufferUploader.drawWithShader(mesh);
            }
        } finally {
            ORDERED_DETAILS.clear();
            RenderSystem.depthMask(true);
            RenderSystem.disableBlend();
        }
        if (trails != null) {
            SpiritCurrentTrailRenderer.render(view, eye, trails, partialTick, ticks);
        }
    }

    /**
     * Fades by the distance from the eye to the triangle's centroid: full colour up to 8 blocks,
     * reaching haze at 40 blocks. For example, 24 blocks gives (24 - 8) / 32 = 0.5, so the fade is
     * 0.5.
     */
    static void triangle(BufferBuilder builder, Matrix4f matrix, Vec3 eye,
            SpiritDreamMesh.Triangle item, int rgb, int alpha) {
        Vec3 a = item.a().point();
        Vec3 b = item.b().point();
        Vec3 c = item.c().point();
        double distance = Math.sqrt(
                ((a.x + b.x + c.x) / 3 - eye.x) * ((a.x + b.x + c.x) / 3 - eye.x)
                        + ((a.y + b.y + c.y) / 3 - eye.y) * ((a.y + b.y + c.y) / 3 - eye.y)
                        + ((a.z + b.z + c.z) / 3 - eye.z) * ((a.z + b.z + c.z) / 3 - eye.z));
        float atmosphericFade = (float) (1 - Mth.clamp((distance - 8) / 32, 0, 1));
        vertex(builder, matrix, eye, item.a(), rgb, alpha, atmosphericFade);
        vertex(builder, matrix, eye, item.b(), rgb, alpha, atmosphericFade);
        vertex(builder, matrix, eye, item.c(), rgb, alpha, atmosphericFade);
    }

    /**
     * Blends each channel from haze to the shaded colour by the fade; for channel 200, shade 1 and
     * fade 0.5 that is 14.025 + (200 - 14.025) * 0.5, or 107. Alpha 255 stays opaque, while any
     * other alpha is also scaled by the fade. Positions are written relative to the eye.
     */
    private static void vertex(BufferBuilder builder, Matrix4f matrix, Vec3 eye,
            SpiritDreamMesh.Vertex vertex, int rgb, int alpha, float atmosphericFade) {
        Vec3 point = vertex.point();
        float shade = vertex.shade();
        int red = (int) (HAZE * 255 + ((rgb >> 16 & 255) * shade - HAZE * 255)
                * atmosphericFade);
        int green = (int) (HAZE * 255 + ((rgb >> 8 & 255) * shade - HAZE * 255)
                * atmosphericFade);
        int blue = (int) (HAZE * 255 + ((rgb & 255) * shade - HAZE * 255)
                * atmosphericFade);
        builder.addVertex(matrix,
                        (float) (point.x - eye.x),
                        (float) (point.y - eye.y),
                        (float) (point.z - eye.z))
                .setColor(red, green, blue,
                        (int) (alpha * vertex.opacity() * (alpha == 255 ? 1 : atmosphericFade)));
    }
}
