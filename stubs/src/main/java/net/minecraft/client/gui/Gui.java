// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/** The in-game HUD: chat, the action bar (overlay message), title, the hotbar's items, hearts; layers drawn through {@link LayeredDraw}. */
public class Gui {
    private final Minecraft minecraft;
    private final ChatComponent chat = new ChatComponent();
    private final LayeredDraw layers = new LayeredDraw();
    /** The HUD layers by id, in drawing order; a null layer is the vanilla one of that id. */
    private final java.util.LinkedHashMap<ResourceLocation, LayeredDraw.Layer> namedLayers = new java.util.LinkedHashMap<>();
    private Component overlayMessageString;
    private int overlayMessageTime;
    private boolean animateOverlayMessageColor;
    private Component title;
    private Component subtitle;
    private int tickCount;
    public int leftHeight = 39;
    public int rightHeight = 39;
    private java.util.function.Consumer<Component> overlayListener = message -> {};

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        for (ResourceLocation id : new ResourceLocation[] {VanillaGuiLayers.CAMERA_OVERLAYS, VanillaGuiLayers.CROSSHAIR, VanillaGuiLayers.HOTBAR,
                VanillaGuiLayers.PLAYER_HEALTH, VanillaGuiLayers.AIR_LEVEL, VanillaGuiLayers.EFFECTS, VanillaGuiLayers.OVERLAY_MESSAGE,
                VanillaGuiLayers.TITLE, VanillaGuiLayers.CHAT}) {
            namedLayers.put(id, null);
        }
    }

    public void addLayer(ResourceLocation id, LayeredDraw.Layer layer) { namedLayers.put(id, layer); }
    public java.util.List<ResourceLocation> layerIds() { return java.util.List.copyOf(namedLayers.keySet()); }

    private LayeredDraw.Layer vanillaLayer(ResourceLocation id) {
        if (id.equals(VanillaGuiLayers.HOTBAR)) return (graphics, delta) -> renderHotbar(graphics);
        if (id.equals(VanillaGuiLayers.PLAYER_HEALTH)) return (graphics, delta) -> renderPlayerHealth(graphics);
        if (id.equals(VanillaGuiLayers.OVERLAY_MESSAGE)) return this::renderOverlayMessage;
        if (id.equals(VanillaGuiLayers.TITLE)) return this::renderTitle;
        // Other listed layers, chat and crosshair among them, draw nothing here, while the game
        // renders each one.
        return (graphics, delta) -> {};
    }

    public ChatComponent getChat() { return chat; }
    public LayeredDraw getLayers() { return layers; }

    public void setOverlayMessage(Component message, boolean animateColor) {
        this.overlayMessageString = message;
        this.overlayMessageTime = 60;
        this.animateOverlayMessageColor = animateColor;
        overlayListener.accept(message);
    }
    /** The launcher's hook: called with each action-bar message. */
    public void setOverlayListener(java.util.function.Consumer<Component> listener) { this.overlayListener = listener; }

    /**
     * Titles stay until clear() is called; the game fades them out after its fade-in, stay and
     * fade-out times.
     */
    public void setTitle(Component title) { this.title = title; }
    public void setSubtitle(Component subtitle) { this.subtitle = subtitle; }
    public Component getTitle() { return title; }
    public void clear() {
        title = null;
        subtitle = null;
        overlayMessageString = null;
        overlayMessageTime = 0;
    }

    public void tick(boolean paused) {
        // This counts down even while paused; the game advances the message and title timers only
        // when not paused.
        if (overlayMessageTime > 0) overlayMessageTime--;
        if (!paused) tickCount++;
    }

    public void render(GuiGraphics graphics, DeltaTracker delta) {
        leftHeight = 39;
        rightHeight = 39;
        layers.render(graphics, delta);
        for (var entry : java.util.List.copyOf(namedLayers.entrySet())) {
            LayeredDraw.Layer layer = entry.getValue() != null ? entry.getValue() : vanillaLayer(entry.getKey());
            var pre = new net.neoforged.neoforge.client.event.RenderGuiLayerEvent.Pre(graphics, delta, entry.getKey(), layer);
            if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(pre).isCanceled()) continue;
            layer.render(graphics, delta);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderGuiLayerEvent.Post(graphics, delta, entry.getKey(), layer));
        }
    }

    private void renderTitle(GuiGraphics graphics, DeltaTracker delta) {
        // Drawn unscaled; the game draws the title four times and the subtitle twice as large.
        if (title != null) graphics.drawCenteredString(minecraft.font, title, graphics.guiWidth() / 2, graphics.guiHeight() / 2 - 30, 0xFFFFFFFF);
        if (subtitle != null) graphics.drawCenteredString(minecraft.font, subtitle, graphics.guiWidth() / 2, graphics.guiHeight() / 2 - 10, 0xFFFFFFFF);
    }

    /** The action bar text above the hotbar. */
    private void renderOverlayMessage(GuiGraphics graphics, DeltaTracker delta) {
        if (overlayMessageString == null || overlayMessageTime <= 0) return;
        int width = minecraft.font.width(overlayMessageString);
        // Always opaque white here; the game fades the message out over its last ticks.
        graphics.drawStringWithBackdrop(minecraft.font, overlayMessageString, -width / 2 + graphics.guiWidth() / 2, graphics.guiHeight() - 68, width, 0xFFFFFFFF);
    }

    /** The items in the hotbar's nine slots. */
    private void renderHotbar(GuiGraphics graphics) {
        net.minecraft.world.entity.player.Player player = minecraft.player;
        if (player == null) return;
        for (int slot = 0; slot < 9; slot++) {
            graphics.renderItem(player.getInventory().getItem(slot), graphics.guiWidth() / 2 - 88 + slot * 20, graphics.guiHeight() - 19);
        }
    }

    /** Hearts and the air bubbles (shown while the player is short of air). */
    private void renderPlayerHealth(GuiGraphics graphics) {
        net.minecraft.world.entity.player.Player player = minecraft.player;
        if (player == null) return;
        int left = graphics.guiWidth() / 2 - 91;
        int top = graphics.guiHeight() - 39;
        int hearts = net.minecraft.util.Mth.ceil(player.getMaxHealth() / 2.0F);
        int health = net.minecraft.util.Mth.ceil(player.getHealth());
        for (int i = 0; i < hearts; i++) {
            int x = left + i % 10 * 8;
            int y = top - i / 10 * 10;
            renderHeart(graphics, HeartType.CONTAINER, x, y, false, false, false);
            if (i * 2 < health) renderHeart(graphics, HeartType.NORMAL, x, y, false, false, i * 2 + 1 == health);
        }
        // Air bubbles are drawn in the health layer here, leaving AIR_LEVEL empty, and hearts add
        // nothing to leftHeight; in the game air has its own layer and health raises leftHeight.
        int air = player.getAirSupply();
        int maxAir = player.getMaxAirSupply();
        if (air < maxAir) {
            int bubbles = net.minecraft.util.Mth.ceil((air - 2) * 10.0 / maxAir);
            for (int i = 0; i < bubbles; i++) graphics.blitSprite(ResourceLocation.withDefaultNamespace("hud/air"), left + 182 - i * 8 - 9, top - 10, 9, 9);
            rightHeight += 10;
        }
    }

    private void renderHeart(GuiGraphics graphics, HeartType type, int x, int y, boolean hardcore, boolean blinking, boolean halfHeart) {
        graphics.blitSprite(type.getSprite(hardcore, halfHeart, blinking), x, y, 9, 9);
    }

    public enum HeartType {
        CONTAINER("container"), NORMAL("full"), POISIONED("poisoned"), WITHERED("withered"), ABSORBING("absorbing"), FROZEN("frozen");

        private final String name;
        HeartType(String name) { this.name = name; }

        public ResourceLocation getSprite(boolean hardcore, boolean halfHeart, boolean blinking) {
            String path = "hud/heart/" + (hardcore && this != CONTAINER ? "hardcore_" : "") + (this == CONTAINER ? "container" : name.equals("full") ? (halfHeart ? "half" : "full") : name + (halfHeart ? "_half" : "_full"))
                    + (blinking ? "_blinking" : "");
            return ResourceLocation.withDefaultNamespace(path);
        }
    }
}
