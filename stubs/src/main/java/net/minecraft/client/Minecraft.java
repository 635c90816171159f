// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.function.Function;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The client: one instance (the launcher creates it; {@link #getInstance()} returns it). Holds the
 * local player, client level, options, open screen, HUD, font, window, renderers, textures and
 * resources. Headless: {@link #tick()} runs a client tick, {@link #renderFrame(float)} "draws" a
 * frame into a recording {@link GuiGraphics} ({@link #lastFrame()}).
 */
public class Minecraft {
    /**
     * Fixed to false in this stub, unlike the game, which sets it from the operating system it
     * runs on.
     */
    public static final boolean ON_OSX = false;
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options;
    public final Font font;
    public final Gui gui;
    public final GameRenderer gameRenderer;
    public final LevelRenderer levelRenderer;
    public final ParticleEngine particleEngine;
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public HitResult hitResult;
    public Entity crosshairPickEntity;
    public MultiPlayerGameMode gameMode;
    public boolean noRender;
    /** Where the mouse pointer is, in GUI coordinates (the launcher's "mouse X Y"). */
    public double mouseX = -1, mouseY = -1;

    private final Window window;
    private final ResourceManager resourceManager;
    private final TextureManager textureManager;
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final BlockColors blockColors = new BlockColors();
    private final ItemColors itemColors = new ItemColors();
    private final BlockRenderDispatcher blockRenderer;
    private final ItemRenderer itemRenderer;
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher;
    private final SkinManager skinManager = new SkinManager();
    private final DeltaTracker.Timer timer = new DeltaTracker.Timer();
    private final RenderTarget mainRenderTarget;
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private ClientPacketListener connection;
    private Entity cameraEntity;
    private Overlay overlay;
    private boolean pause;
    private boolean windowActive = true;
    private GuiGraphics lastFrame;
    private long clientTickCount;

    public Minecraft(File gameDirectory, int windowWidth, int windowHeight, double guiScale, ResourceManager resourceManager) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.window = new Window(windowWidth, windowHeight, guiScale);
        this.resourceManager = resourceManager;
        this.options = new Options(this, gameDirectory);
        this.font = new Font();
        this.gui = new Gui(this);
        this.textureManager = new TextureManager(resourceManager);
        this.gameRenderer = new GameRenderer(this);
        this.levelRenderer = new LevelRenderer(this);
        this.particleEngine = new ParticleEngine(null);
        this.blockRenderer = new BlockRenderDispatcher(blockColors);
        this.itemRenderer = new ItemRenderer(this, textureManager, itemColors);
        this.entityRenderDispatcher = new EntityRenderDispatcher(this, textureManager, itemRenderer, blockRenderer, font, options, entityModels);
        this.blockEntityRenderDispatcher = new BlockEntityRenderDispatcher(font, entityModels, () -> blockRenderer, () -> itemRenderer,
                () -> entityRenderDispatcher);
        this.mainRenderTarget = new TextureTarget(windowWidth, windowHeight, true, ON_OSX);
        // Component.keybind("key.jump") shows the key bound to that mapping.
        net.minecraft.network.chat.contents.KeybindContents.nameResolver = name -> {
            KeyMapping mapping = KeyMapping.byName(name);
            return mapping == null ? name : mapping.getTranslatedKeyMessage().getString();
        };
    }

    /** A client with a 854x480 window at GUI scale 2 (427x240 GUI pixels), reading assets from the classpath. */
    public Minecraft(File gameDirectory) { this(gameDirectory, 854, 480, 2.0, ResourceManager.CLASSPATH); }

    public static Minecraft getInstance() { return instance; }
    public static void setInstance(Minecraft minecraft) { instance = minecraft; }

    // ---- world and connection (the launcher attaches these) ----
    public void setLevel(ClientLevel level) {
        this.level = level;
        this.particleEngine.setLevel(level);
    }
    public void setConnection(ClientPacketListener connection) { this.connection = connection; }
    public ClientPacketListener getConnection() { return player == null ? null : connection; }

    /** Whether an entity is drawn with the glowing outline (its glowing flag). */
    public boolean shouldEntityAppearGlowing(Entity entity) { return entity.isCurrentlyGlowing(); }

    /**
     * The mouse wheel outside screens: posts InputEvent.MouseScrollingEvent; unless cancelled the
     * hotbar slot moves. Returns true when not cancelled.
     */
    public boolean scrollMouse(double delta) {
        var event = new net.neoforged.neoforge.client.event.InputEvent.MouseScrollingEvent(0.0, delta, false, false, false, 0.0, 0.0);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) return false;
        // This stub ignores the mouse-wheel sensitivity and discrete-scroll options, unlike the
        // game's mouse handler, which applies both before moving the hotbar slot.
        if (player != null && delta != 0.0) {
            var inventory = player.getInventory();
            inventory.selected = Math.floorMod(inventory.selected - (int) Math.signum(delta), 9);
        }
        return true;
    }

    public Entity getCameraEntity() { return cameraEntity != null ? cameraEntity : player; }
    public void setCameraEntity(Entity entity) { this.cameraEntity = entity; }

    // ---- screens ----
    public void setScreen(Screen next) {
        // A null screen with no level stays null in this stub, unlike the game, which opens the
        // title screen in that case.
        if (next == null && level == null) next = null;
        Screen old = this.screen;
        if (old != null && next != old) old.removed();
        this.screen = next;
        // This stub does not release held key mappings when a screen opens, unlike the game, which
        // releases them all before adding the screen.
        if (next != null) {
            next.added();
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
        updatePause();
    }
    public Overlay getOverlay() { return overlay; }
    public void setOverlay(Overlay overlay) { this.overlay = overlay; }
    /**
     * This stub pauses whenever the open screen is a pause screen, unlike the game, which pauses
     * only in single player on a server that is not published to the LAN.
     */
    private void updatePause() { pause = screen != null && screen.isPauseScreen(); timer.updatePauseState(pause); }
    public boolean isPaused() { return pause; }
    /**
     * This stub is always active, unlike the game, which follows the window's focus.
     */
    public boolean isWindowActive() { return windowActive; }

    // ---- parts ----
    public Window getWindow() { return window; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public TextureManager getTextureManager() { return textureManager; }
    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation atlas) {
        return ((TextureAtlas) textureManager.getTexture(atlas))::getSprite;
    }
    public RenderBuffers renderBuffers() { return renderBuffers; }
    public EntityModelSet getEntityModels() { return entityModels; }
    public BlockColors getBlockColors() { return blockColors; }
    public ItemColors getItemColors() { return itemColors; }
    public BlockRenderDispatcher getBlockRenderer() { return blockRenderer; }
    public ItemRenderer getItemRenderer() { return itemRenderer; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() { return blockEntityRenderDispatcher; }
    public SkinManager getSkinManager() { return skinManager; }
    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }
    public DeltaTracker.Timer timer() { return timer; }
    public long clientTickCount() { return clientTickCount; }

    // ---- tasks ----
    public void execute(Runnable task) { synchronized (tasks) { tasks.add(task); } }
    public void tell(Runnable task) { execute(task); }
    /**
     * This stub is always true, unlike the game, which compares the calling thread with the client
     * thread.
     */
    public boolean isSameThread() { return true; }
    public void runAllTasks() {
        Runnable task;
        while (true) {
            synchronized (tasks) { task = tasks.poll(); }
            if (task == null) return;
            task.run();
        }
    }

    // ---- the client's tick and frame ----
    /** One client tick: ClientTickEvent.Pre, tasks, interaction keys, screen/HUD/player/level ticks, ClientTickEvent.Post. */
    public void tick() {
        clientTickCount++;
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ClientTickEvent.Pre());
        runAllTasks();
        if (screen != null) screen.tick();
        gui.tick(pause);
        gameRenderer.tick();
        if (!pause && level != null) {
            if (player != null && screen == null) handleKeybinds();
            if (player != null) player.tickInput();
            levelRenderer.tick();
            level.tickEntities();
            particleEngine.tick();
        }
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ClientTickEvent.Post());
    }

    /**
     * This stub handles only the attack, use, pick, perspective, hotbar and inventory keys, unlike
     * the game, which also handles drop, swap offhand, chat, command and other keys here.
     */
    private void handleKeybinds() {
        while (options.keyAttack.consumeClick()) interact(0, options.keyAttack);
        while (options.keyUse.consumeClick()) interact(1, options.keyUse);
        while (options.keyPickItem.consumeClick()) interact(2, options.keyPickItem);
        while (options.keyTogglePerspective.consumeClick()) options.setCameraType(options.getCameraType().cycle());
        for (int slot = 0; slot < 9; slot++) while (options.keyHotbarSlots[slot].consumeClick()) player.getInventory().selected = slot;
        while (options.keyInventory.consumeClick()) setScreen(new net.minecraft.client.gui.screens.inventory.InventoryScreen(player));
    }

    /** Posts InputEvent.InteractionKeyMappingTriggered for a mouse interaction; true when not cancelled. */
    public boolean interact(int button, KeyMapping key) {
        var event = new net.neoforged.neoforge.client.event.InputEvent.InteractionKeyMappingTriggered(button, key,
                net.minecraft.world.InteractionHand.MAIN_HAND);
        NeoForge.EVENT_BUS.post(event);
        if (!event.isCanceled() && event.shouldSwingHand() && player != null) player.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
        // Use with nothing aimed at: the item in hand is used, first on the client (RightClickItem).
        if (button == 1 && !event.isCanceled() && player != null
                && (hitResult == null || hitResult.getType() == net.minecraft.world.phys.HitResult.Type.MISS)) {
            var item = NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickItem(player,
                    net.minecraft.world.InteractionHand.MAIN_HAND));
            // Then on the server, when the client's event was not cancelled.
            if (!item.isCanceled() && connection != null) connection.send(new net.minecraft.network.protocol.game.ServerboundUseItemPacket(
                    net.minecraft.world.InteractionHand.MAIN_HAND));
        }
        return !event.isCanceled();
    }

    /** What the crosshair is on: the nearest entity within the entity reach, else the block within the block reach. */
    private void pick(Entity viewer, float partialTick) {
        double blockReach = viewer instanceof net.minecraft.world.entity.player.Player p ? p.blockInteractionRange() : 4.5D;
        double entityReach = viewer instanceof net.minecraft.world.entity.player.Player p ? p.entityInteractionRange() : 3.0D;
        hitResult = viewer.pick(blockReach, partialTick, false);
        crosshairPickEntity = null;
        net.minecraft.world.phys.Vec3 eye = viewer.getEyePosition(partialTick);
        net.minecraft.world.phys.Vec3 look = viewer.getViewVector(partialTick).scale(entityReach);
        var entityHit = net.minecraft.world.entity.projectile.ProjectileUtil.getEntityHitResult(viewer, eye, eye.add(look),
                viewer.getBoundingBox().expandTowards(look).inflate(1.0D), e -> !e.isSpectator() && e.isPickable(), entityReach * entityReach);
        if (entityHit != null && (hitResult == null || hitResult.getType() == net.minecraft.world.phys.HitResult.Type.MISS
                || eye.distanceToSqr(entityHit.getLocation()) < eye.distanceToSqr(hitResult.getLocation()))) {
            hitResult = entityHit;
            crosshairPickEntity = entityHit.getEntity();
        }
    }

    /** Draws one frame headless: HUD (with RenderGuiEvent) and the open screen, into a recording GuiGraphics. */
    public GuiGraphics renderFrame(float partialTick) {
        timer.setPartialTick(partialTick);
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderFrameEvent.Pre(timer));
        GuiGraphics graphics = new GuiGraphics(this, renderBuffers.bufferSource());
        if (player != null && !options.hideGui) {
            var pre = new net.neoforged.neoforge.client.event.RenderGuiEvent.Pre(graphics, timer);
            NeoForge.EVENT_BUS.post(pre);
            if (!pre.isCanceled()) gui.render(graphics, timer);
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderGuiEvent.Post(graphics, timer));
        }
        if (screen != null) screen.render(graphics, (int) mouseX, (int) mouseY, partialTick);
        graphics.flush();
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderFrameEvent.Post(timer));
        lastFrame = graphics;
        return graphics;
    }
    public GuiGraphics lastFrame() { return lastFrame; }

    /**
     * Renders the level headless, as a frame would before the HUD: updates the light map, sets up
     * the camera, posts the fog and camera-angle viewport events, renders each entity in view
     * through its renderer (RenderLivingEvent fires for living ones; a glowing one into the outline
     * buffers), the particles, and posts RenderLevelStageEvent for every stage.
     */
    public void renderLevel(float partialTick) {
        Entity viewer = getCameraEntity();
        if (level == null || viewer == null) return;
        timer.setPartialTick(partialTick);
        gameRenderer.lightTexture().updateLightTexture(partialTick);
        mainRenderTarget.bindWrite(true);
        net.minecraft.client.Camera camera = gameRenderer.getMainCamera();
        CameraType type = options.getCameraType();
        camera.setup(level, viewer, !type.isFirstPerson(), type.isMirrored(), partialTick);
        pick(viewer, partialTick);
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ViewportEvent.ComputeCameraAngles(gameRenderer, camera, partialTick,
                camera.getYRot(), camera.getXRot(), camera.getRoll()));
        // A fixed fog colour in this stub, unlike the game, which computes it from the sky, biome
        // and any fluid the camera is in.
        float[] fog = {0.5F, 0.7F, 1.0F};
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ViewportEvent.ComputeFogColor(camera, partialTick, fog[0], fog[1], fog[2]));
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ViewportEvent.RenderFog(camera.getFluidInCamera(), camera, partialTick,
                0.0F, gameRenderer.getRenderDistance(), com.mojang.blaze3d.shaders.FogShape.SPHERE));
        org.joml.Matrix4f projection = gameRenderer.getProjectionMatrix(options.fov);
        org.joml.Matrix4f modelView = new org.joml.Matrix4f().rotation(new org.joml.Quaternionf(camera.rotation()).conjugate());
        levelRenderer.prepareCullFrustum(camera.getPosition(), modelView, projection);
        entityRenderDispatcher.prepare(level, camera, crosshairPickEntity);
        blockEntityRenderDispatcher.prepare(level, camera, hitResult);
        levelRenderer.renderLevel(timer, false, camera, gameRenderer, gameRenderer.lightTexture(), modelView, projection);
        com.mojang.blaze3d.vertex.PoseStack pose = new com.mojang.blaze3d.vertex.PoseStack();
        net.minecraft.client.renderer.MultiBufferSource.BufferSource buffers = renderBuffers.bufferSource();
        var cam = camera.getPosition();
        for (Entity entity : level.entitiesForRendering()) {
            if (entity == viewer && !camera.isDetached()) continue;
            var renderer = entityRenderDispatcher.getRenderer(entity);
            if (renderer == null || !renderer.shouldRender(entity, levelRenderer.getFrustum(), cam.x, cam.y, cam.z)) continue;
            net.minecraft.client.renderer.MultiBufferSource source = buffers;
            // A glowing entity is drawn into the outline buffers, in its team's colour.
            if (shouldEntityAppearGlowing(entity)) {
                int color = entity.getTeamColor();
                renderBuffers.outlineBufferSource().setColor(color >> 16 & 255, color >> 8 & 255, color & 255, 255);
                source = renderBuffers.outlineBufferSource();
            }
            entityRenderDispatcher.render(entity, entity.getX() - cam.x, entity.getY() - cam.y, entity.getZ() - cam.z, entity.getYRot(), partialTick,
                    pose, source, entityRenderDispatcher.getPackedLightCoords(entity, partialTick));
        }
        particleEngine.render(gameRenderer.lightTexture(), camera, partialTick);
        for (var stage : net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage.values()) {
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderLevelStageEvent(stage, levelRenderer, pose, modelView, projection,
                    levelRenderer.getTicks(), timer, camera, levelRenderer.getFrustum()));
        }
        // The outline of the entity under the crosshair, then (first person) the screen effects and the hands.
        if (hitResult instanceof net.minecraft.world.phys.EntityHitResult entityHit) {
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderHighlightEvent.Entity(levelRenderer, camera, entityHit, timer, pose, buffers));
        }
        if (!camera.isDetached() && viewer == player && player != null) {
            net.minecraft.core.BlockPos eye = net.minecraft.core.BlockPos.containing(player.getEyePosition(partialTick));
            net.minecraft.world.level.block.state.BlockState inside = level.getBlockState(eye);
            if (inside.isViewBlocking(level, eye)) {
                NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderBlockScreenEffectEvent(player, pose,
                        net.neoforged.neoforge.client.event.RenderBlockScreenEffectEvent.OverlayType.BLOCK, inside, eye));
            }
            if (player.isEyeInFluid(net.minecraft.tags.FluidTags.WATER)) {
                NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderBlockScreenEffectEvent(player, pose,
                        net.neoforged.neoforge.client.event.RenderBlockScreenEffectEvent.OverlayType.WATER, net.minecraft.world.level.block.Blocks.WATER.defaultBlockState(), eye));
            }
            if (player.isOnFire()) {
                NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderBlockScreenEffectEvent(player, pose,
                        net.neoforged.neoforge.client.event.RenderBlockScreenEffectEvent.OverlayType.FIRE, net.minecraft.world.level.block.Blocks.FIRE.defaultBlockState(), eye));
            }
            for (net.minecraft.world.InteractionHand hand : net.minecraft.world.InteractionHand.values()) {
                NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderHandEvent(hand, pose, buffers,
                        entityRenderDispatcher.getPackedLightCoords(player, partialTick), partialTick, player.getViewXRot(partialTick),
                        player.getAttackAnim(partialTick), 0.0F, player.getItemInHand(hand)));
            }
        }
        buffers.endBatch();
    }
}
