/*
 * Shows a live picture of a prepared dream scene inside a small disc on a nearby fading wisp, and
 * keeps that scene ready to be handed over. The client tick picks the closest eligible wisp near
 * the player. It builds a SpiritDreamScene around the player one step per tick, then ticks the
 * scene's sky, great spirit, fronds and lights. After particles, the level render draws that scene
 * from SpiritWispWindow's view into an offscreen square texture and maps the texture onto a flat
 * disc at the wisp. All state is static and shared by both event handlers: reset clears it when
 * the wisp, level or dream state changes, and takeArrival moves the built scene out once the
 * player stands near where it was built.
 */
package com.cyrivan.client.spirit;

import com.cyrivan.CyriVan;
import com.cyrivan.game.spirit.SpiritDreamSky;
import com.cyrivan.game.spirit.SpiritGreatSpirit;
import com.cyrivan.game.spirit.SpiritLights;
import com.cyrivan.game.spirit.SpiritWispWindow;
import com.cyrivan.game.spirit.SpiritWraithFronds;
import com.cyrivan.world.entity.plant.FloraWispEntity;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Quaternionf;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

/**
 * Static holder with no instances; every field belongs to the single reflection being prepared for
 * the current level.
 */
public final class SpiritWispReflectionView {
    /**
     * Level the state was built for; render and takeArrival ignore the state when it no longer
     * matches Minecraft's current level.
     */
    private static ClientLevel world;
    /**
     * Wisp being reflected; once it dies or is more than 12 blocks from the player, the tick drops
     * everything and searches again.
     */
    private static FloraWispEntity wisp;
    /**
     * Non-null only while the scene is still being built; it is advanced once per unpaused tick.
     */
    private static SpiritDreamScene.Builder builder;
    private static SpiritDreamScene scene;
    private static SpiritDreamSky sky;
    private static SpiritGreatSpirit whale;
    private static SpiritWraithFronds fronds;
    private static SpiritLights lights;
    /**
     * Offscreen colour and depth target holding the latest capture; it is square, sized by
     * SpiritWispWindow.textureSize, and recreated when that size changes.
     */
    private static TextureTarget target;
    /**
     * Player position when the wisp was chosen; the scene, great spirit and lights are built
     * around it.
     */
    private static Vec3 origin;
    /**
     * Set when a capture throws; it blocks further captures until reset, which runs when the wisp,
     * level or dream state changes.
     */
    private static boolean unavailable;

    private SpiritWispReflectionView() {}

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft client = Minecraft.getInstance();
        // Nothing is kept without a level or player, or while a dream session is active.
        if (client.level == null
            || client.player == null
            || SpiritDreamClient.active()) {
            reset();
            return;
        }
        // A level change discards state built for the old level before recording the new one.
        if (world != client.level) {
            reset();
            world = client.level;
        }
        // Paused ticks leave the state untouched, so building, searching and animation all wait.
        if (client.isPaused()) {
            return;
        }
        // 144 is 12 squared, so a wisp more than 12 blocks from the player counts as lost, just as
        // a dead one does.
        if (wisp == null
            || !wisp.isAlive()
            || wisp.distanceToSqr(client.player) > 144.0) {
            reset();
            // reset also clears world; it is restored at once because the search below queries it.
            world = client.level;
            // The search runs only on every tenth player tick, so with no wisp nearby the entity
            // query runs once per ten ticks.
            if (client.player.tickCount % 10 != 0) {
                return;
            }
            // Candidates must be alive, still fading and not death-calling, and lie in the
            // player's box grown 12 blocks each way; the closest by squared distance is chosen.
            List<FloraWispEntity> candidates = world.getEntitiesOfClass(
                FloraWispEntity.class,
                client.player.getBoundingBox().inflate(12.0),
                current -> !current.deathCalling()
                    && current.fadingTicks() > 0
                    && current.isAlive()
            );
            wisp = candidates.stream()
                .min(Comparator.comparingDouble(current ->
                    current.distanceToSqr(client.player)
                ))
                .orElse(null);
            if (wisp == null) {
                return;
            }
            // The scene is built around the player's block and position at selection time, not
            // around the wisp.
            origin = client.player.position();
            builder = new SpiritDreamScene.Builder(
                world,
                client.player.blockPosition(),
                null,
                origin
            );
        }
        // The builder advances one step per tick; on the tick it reports true, the finished scene
        // yields its sky, great spirit, fronds and lights, all anchored at origin.
        if (builder != null && builder.advance()) {
            scene = builder.finish();
            builder = null;
            sky = scene.createSky(origin, world.getGameTime());
            whale = scene.createGreatSpirit(origin);
            fronds = new SpiritWraithFronds();
            lights = scene.createLights(origin);
        }
        if (scene != null) {
            // Ecology is refreshed once every 20 player ticks; the other systems tick every tick.
            if (client.player.tickCount % 20 == 0) {
                scene.refreshEcology(world, world.getGameTime());
            }
            whale.tickClient(
                scene.currents,
                client.player.tickCount,
                world.getGameTime(),
                scene.terrainClearance
            );
            scene.placeWraithFronds(
                world,
                client.player.position(),
                fronds
            );
            fronds.tick(
                scene.currents,
                world.getGameTime(),
                scene.terrainClearance
            );
            lights.tick(
                scene.currents,
                scene.terrainClearance,
                world.getGameTime(),
                scene.gatherings
            );
            scene.currents.setGreatSpirit(whale);
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Draws only in the after-particles stage, with a built scene for the current level and a
        // wisp faded in for more than 20 ticks; that cutoff keeps aperture's life value above
        // zero.
        if (event.getStage() != RenderLevelStageEvent.Stage
            .AFTER_PARTICLES
            || SpiritDreamClient.active()
            || unavailable
            || wisp == null
            || !wisp.isAlive()
            || scene == null
            || world != Minecraft.getInstance().level
            || wisp.fadingTicks() <= 20) {
            return;
        }
        // Skips the costly capture when the wisp's box, grown by half a block, is outside the
        // frustum.
        if (!event.getFrustum().isVisible(
            wisp.getBoundingBox().inflate(0.5)
        )) {
            return;
        }
        Vec3 camera = event.getCamera().getPosition();
        Vec3 center = wisp.position();
        // Same 12-block limit as the tick, measured here from the camera rather than the player.
        if (camera.distanceToSqr(center) > 144.0) {
            return;
        }
        SpiritWispWindow.View view = SpiritWispWindow.view(
            camera,
            center
        );
        // When SpiritWispWindow.view returns null, neither the capture nor the disc is drawn.
        if (view == null) {
            return;
        }
        // Partial tick between game ticks; both the capture and the disc use it to interpolate
        // animation.
        float time = event.getPartialTick()
            .getGameTimeDeltaPartialTick(false);
        // While paused, the last captured reflection is reused
        if ((target == null
            || !Minecraft.getInstance().isPaused())
            && !capture(view, time)) {
            // A failed capture has already released the target, so the disc is not drawn without a
            // texture.
            return;
        }
        aperture(event, camera, center, time);
    }

    /**
     * Renders the scene into target from the view's eye and returns true on success. It first
     * records each piece of GL and RenderSystem state it will touch, and the finally block puts
     * each one back, so the main world render continues with its own state whether rendering
     * succeeds or throws.
     */
    private static boolean capture(
        SpiritWispWindow.View view,
        float time
    ) {
        int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        int texture = GL11.glGetInteger(
            GL11.GL_TEXTURE_BINDING_2D
        );
        int shaderTexture = RenderSystem.getShaderTexture(0);
        int cull = GL11.glGetInteger(GL11.GL_CULL_FACE_MODE);
        int sourceRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        int destinationRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        int sourceAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        int destinationAlpha = GL11.glGetInteger(
            GL14.GL_BLEND_DST_ALPHA
        );
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean backfaces = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean depthWrite = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        ShaderInstance shader = RenderSystem.getShader();
        float[] color = RenderSystem.getShaderColor().clone();
        float fogStart = RenderSystem.getShaderFogStart();
        float fogEnd = RenderSystem.getShaderFogEnd();
        int[] viewport = new int[4];
        float[] clear = new float[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, clear);
        // The projection is backed up and the model-view stack pushed before try, so the finally
        // block can always pop and restore them.
        RenderSystem.backupProjectionMatrix();
        Matrix4fStack pose = RenderSystem.getModelViewStack();
        pose.pushMatrix();
        try {
            // Texture size depends on the window height and the wisp's height above the eye; a
            // change in size rebuilds the target rather than resizing it.
            int size = SpiritWispWindow.textureSize(
                Minecraft.getInstance().getWindow().getHeight(),
                wisp.getY() - view.eye().y
            );
            if (target != null
                && target.width != size) {
                target.destroyBuffers();
                target = null;
            }
            if (target == null) {
                // Square target with a depth buffer, so the scene's geometry occludes itself;
                // linear filtering smooths it when stretched over the disc.
                target = new TextureTarget(
                    size,
                    size,
                    true,
                    Minecraft.ON_OSX
                );
                target.setFilterMode(GL11.GL_LINEAR);
            }
            // bindWrite(true) also sets the viewport to the target, which is why the viewport was
            // saved for the finally block.
            target.bindWrite(true);
            // Depth writes must be on for the depth part of the clear to take effect.
            RenderSystem.depthMask(true);
            RenderSystem.clearColor(
                0.055F,
                0.055F,
                0.055F,
                1.0F
            );
            RenderSystem.clear(
                GL11.GL_COLOR_BUFFER_BIT
                    | GL11.GL_DEPTH_BUFFER_BIT,
                Minecraft.ON_OSX
            );
            // The view's projection replaces the world one and the model view becomes identity;
            // camera placement comes only from view.rotation in the PoseStack and the view.eye
            // passed to each renderer.
            RenderSystem.setProjectionMatrix(
                view.projection(),
                VertexSorting.DISTANCE_TO_ORIGIN
            );
            pose.identity();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            // Pushes fog out of reach so the reflected scene stays clear
            RenderSystem.setShaderFogStart(10_000.0F);
            RenderSystem.setShaderFogEnd(10_001.0F);
            PoseStack stack = new PoseStack();
            stack.mulPose(view.rotation());
            RenderSystem.enableDepthTest();
            RenderSystem.disableCull();
            // Depth test stays on and culling off for the whole capture; the sky goes down first
            // and later passes are depth-tested against each other on the same target.
            RenderSystem.disableBlend();
            SpiritDreamSkyRenderer.render(
                stack,
                view.eye(),
                sky,
                (double) world.getGameTime() + time,
                scene.currents,
                origin
            );
            // Terrain faces are batched into one triangle list at full alpha 255 with the
            // position-colour shader.
            RenderSystem.setShader(GameRenderer::getPositionColorShader);
            BufferBuilder cells = Tesselator.getInstance().begin(
                VertexFormat.Mode.TRIANGLES,
                DefaultVertexFormat.POSITION_COLOR
            );
            for (SpiritDreamScene.Face face : scene.faces) {
                SpiritDreamClient.triangle(
                    cells,
                    stack.last().pose(),
                    view.eye(),
                    face.triangle(),
                    face.color(),
                    255
                );
            }
            MeshData terrain = cells.build();
            // build() returns null when no vertex was added, for example when scene.faces is
            // empty, so the draw is skipped.
            if (terrain != null) {
                BufferUploader.drawWithShader(terrain);
            }
            SpiritTerrainTraceRenderer.render(
                stack,
                view.eye(),
                (double) world.getGameTime() + time,
                scene
            );
            SpiritFloraGatheringRenderer.render(
                stack,
                view.eye(),
                time,
                world.getGameTime(),
                scene.gatherings
            );
            SpiritGreatSpiritRenderer.render(
                stack,
                view.eye(),
                time,
                whale
            );
            SpiritWraithFrondRenderer.render(
                stack,
                view.eye(),
                time,
                fronds
            );
            SpiritTerrainCloudRenderer.render(
                stack,
                view.eye(),
                (double) world.getGameTime() + time,
                scene
            );
            // The light renderer receives the camera's orientation, the inverse of the view
            // rotation, as a quaternion.
            SpiritLightRenderer.render(
                stack,
                view.eye(),
                new Matrix4f(view.rotation())
                    .invert()
                    .getNormalizedRotation(
                        new Quaternionf()
                    ),
                time,
                lights
            );
            return true;
        } catch (RuntimeException error) {
            // Any runtime failure disables capture for this wisp: the flag stops render from
            // retrying every frame and the target is freed; reset clears the flag for the next
            // encounter.
            unavailable = true;
            releaseTarget();
            CyriVan.LOGGER.warn(
                "Live wisp reflection unavailable for this encounter",
                error
            );
            return false;
        } finally {
            // The pop must come before applyModelViewMatrix so the uploaded model view is the
            // outer one again.
            pose.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.restoreProjectionMatrix();
            // Read and draw framebuffers are rebound separately because they were saved separately
            // and can differ.
            GL30.glBindFramebuffer(
                GL30.GL_READ_FRAMEBUFFER,
                read
            );
            GL30.glBindFramebuffer(
                GL30.GL_DRAW_FRAMEBUFFER,
                draw
            );
            RenderSystem.viewport(
                viewport[0],
                viewport[1],
                viewport[2],
                viewport[3]
            );
            RenderSystem.clearColor(
                clear[0],
                clear[1],
                clear[2],
                clear[3]
            );
            RenderSystem.depthMask(depthWrite);
            RenderSystem.setShaderFogStart(fogStart);
            RenderSystem.setShaderFogEnd(fogEnd);
            if (depth) {
                RenderSystem.enableDepthTest();
            } else {
                RenderSystem.disableDepthTest();
            }
            if (blend) {
                RenderSystem.enableBlend();
            } else {
                RenderSystem.disableBlend();
            }
            if (backfaces) {
                RenderSystem.enableCull();
            } else {
                RenderSystem.disableCull();
            }
            GL11.glCullFace(cull);
            GlStateManager._blendFuncSeparate(
                sourceRgb,
                destinationRgb,
                sourceAlpha,
                destinationAlpha
            );
            RenderSystem.setShaderColor(
                color[0],
                color[1],
                color[2],
                color[3]
            );
            RenderSystem.setShaderTexture(
                0,
                shaderTexture
            );
            RenderSystem.setShader(() -> shader);
            // The active unit is restored before rebinding, so the saved 2D texture goes back onto
            // the unit it came from.
            GlStateManager._activeTexture(activeTexture);
            GlStateManager._bindTexture(texture);
        }
    }

    /**
     * Draws target's texture on a flat disc of radius 0.39 at the wisp, ringed by a rim that fades
     * to transparent at 0.43. Depth test is on but depth writes are off, so world geometry can
     * hide the disc without the disc writing depth.
     */
    private static void aperture(
        RenderLevelStageEvent event,
        Vec3 camera,
        Vec3 center,
        float time
    ) {
        ShaderInstance shader = RenderSystem.getShader();
        int texture = RenderSystem.getShaderTexture(0);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean depthWrite = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        // life counts ticks since the wisp passed the 20-tick threshold; opacity ramps in over 20
        // ticks and out over the 40 ticks before life reaches 2400. For example, fadingTicks 30
        // with no partial tick gives life 10 and opacity 0.5, and life 2380 also gives 0.5; past
        // 2400 the product goes negative and point clamps alpha to 0.
        float life = wisp.fadingTicks() + time - 20.0F;
        float opacity = Math.min(1.0F, life / 20.0F)
            * Math.min(1.0F, (2_400.0F - life) / 40.0F);
        try {
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShader(
                GameRenderer::getPositionTexColorShader
            );
            RenderSystem.setShaderTexture(0, target.getColorTextureId());
            BufferBuilder materialized = Tesselator.getInstance().begin(
                VertexFormat.Mode.TRIANGLES,
                DefaultVertexFormat.POSITION_TEX_COLOR
            );
            // Each of the 64 segments spans 2π/64; a and b are its start and end angles, since
            // dividing by 32 makes index 64 equal 2π.
            int segments = 64;
            for (int index = 0; index < segments; index++) {
                double a = Math.PI * index / (segments / 2.0);
                double b = Math.PI * (index + 1) / (segments / 2.0);
                // Centre triangle: the disc centre plus the inner edge at a and at b.
                point(materialized, event, camera, center, 0.0, 0.0, opacity);
                point(
                    materialized,
                    event,
                    camera,
                    center,
                    Math.cos(a) * 0.39,
                    Math.sin(a) * 0.39,
                    opacity
                );
                point(
                    materialized,
                    event,
                    camera,
                    center,
                    Math.cos(b) * 0.39,
                    Math.sin(b) * 0.39,
                    opacity
                );
                // Outer rim fades from the disc edge to transparent
                for (int ignored = 0; ignored < EDGE_CORNERS.length; ignored++) {
                    // EDGE_CORNERS splits the rim quad into two triangles: corners 0 and 1 sit at
                    // angle a, and 2 and 3 at b; corners 0 and 3 lie on the 0.39 inner edge with
                    // the disc's opacity, while 1 and 2 lie on the 0.43 outer edge with alpha 0.
                    double angle = EDGE_CORNERS[ignored] < 2 ? a : b;
                    double vertical = EDGE_CORNERS[ignored] == 0
                        || EDGE_CORNERS[ignored] == 3 ? 0.39 : 0.43F;
                    point(
                        materialized,
                        event,
                        camera,
                        center,
                        Math.cos(angle) * vertical,
                        Math.sin(angle) * vertical,
                        vertical < 0.4 ? opacity : 0.0F
                    );
                }
            }
            MeshData sphere = materialized.build();
            if (sphere != null) {
                BufferUploader.drawWithShader(sphere);
            }
        } finally {
            RenderSystem.depthMask(depthWrite);
            if (depth) {
                RenderSystem.enableDepthTest();
            } else {
                RenderSystem.disableDepthTest();
            }
            if (blend) {
                RenderSystem.enableBlend();
            } else {
                RenderSystem.disableBlend();
            }
            if (cull) {
                RenderSystem.enableCull();
            } else {
                RenderSystem.disableCull();
            }
            RenderSystem.setShader(() -> shader);
            RenderSystem.setShaderTexture(0, texture);
        }
    }

    /**
     * Adds one disc vertex at offset (x, z) from the wisp, lifted 0.004 above its position and
     * made camera-relative for the event's model-view matrix. UVs are divided by 0.86, so radius
     * 0.43 reaches the texture edge at 0 or 1 and the 0.39 inner edge spans about 0.047 to 0.953;
     * negative opacity becomes alpha 0.
     */
    private static void point(
        BufferBuilder materialized,
        RenderLevelStageEvent event,
        Vec3 camera,
        Vec3 center,
        double x,
        double z,
        float opacity
    ) {
        materialized.addVertex(
            event.getModelViewMatrix(),
            (float) (center.x + x - camera.x),
            (float) (center.y + 0.004 - camera.y),
            (float) (center.z + z - camera.z)
        ).setUv(
            0.5F + (float) x / 0.86F,
            0.5F + (float) z / 0.86F
        ).setColor(
            255,
            255,
            255,
            (int) (255.0F * Math.max(0.0F, opacity))
        );
    }

    /**
     * Clears all state and frees the target. The terrain cloud, landform and veil renderers are
     * reset only when this view had a scene and no dream is running; after takeArrival the scene
     * is null, so a later reset leaves those renderers alone.
     */
    public static void reset() {
        if (SpiritWispReflectionView.scene != null
            && !SpiritDreamClient.active()) {
            SpiritTerrainCloudRenderer.reset();
            SpiritTerrainLandformRenderer.reset();
            SpiritTerrainVeilRenderer.reset();
        }
        world = null;
        wisp = null;
        builder = null;
        scene = null;
        sky = null;
        whale = null;
        fronds = null;
        lights = null;
        origin = null;
        unavailable = false;
        releaseTarget();
    }

    /**
     * The field is cleared before destroying, so the static never points at a destroyed target;
     * off the render thread the destroy is queued with recordRenderCall.
     */
    private static void releaseTarget() {
        RenderTarget released = target;
        target = null;
        if (released == null) {
            return;
        }
        if (RenderSystem.isOnRenderThread()) {
            released.destroyBuffers();
        } else {
            RenderSystem.recordRenderCall(released::destroyBuffers);
        }
    }

    /**
     * Hands the built scene and its systems to the caller if they belong to the current level and
     * the player is within 8 blocks (64 squared) of origin, else returns null. scene is checked
     * before origin, so origin is set whenever it is read. The taken fields are cleared so the
     * same objects are not handed out twice, while wisp, origin, world and target stay.
     */
    static Arrival takeArrival(Vec3 player) {
        if (world != Minecraft.getInstance().level
            || scene == null
            || origin.distanceToSqr(player) > 64.0) {
            return null;
        }
        Arrival arrival = new Arrival(
            scene,
            sky,
            whale,
            fronds,
            lights,
            origin
        );
        scene = null;
        sky = null;
        whale = null;
        fronds = null;
        lights = null;
        builder = null;
        return arrival;
    }

    /**
     * Corner order for the two rim triangles of each segment, read by aperture.
     */
    private static final int[] EDGE_CORNERS = {0, 1, 2, 0, 2, 3};

    /**
     * Everything takeArrival moves out: the built scene, its sky, great spirit, fronds and lights,
     * and the origin they were built around.
     */
    record Arrival(
        SpiritDreamScene scene,
        SpiritDreamSky sky,
        SpiritGreatSpirit whale,
        SpiritWraithFronds fronds,
        SpiritLights lights,
        Vec3 origin
    ) {}
}
