// Stand-in of the host (the game client's part): the local player's client, headless.
package launcher;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The client half of the singleplayer game: the one {@link Minecraft}, the local player on the
 * far end of the loopback, the key mappings the player holds, the screen it sees and the client
 * tick with the render and GUI events of each frame (drawn into nothing).
 */
final class ClientSide {
    private final Game game;
    final Minecraft minecraft;
    private final ClientMirror mirror = new ClientMirror();
    private boolean shiftSent;

    private ClientSide(Game game, Minecraft minecraft) {
        this.game = game;
        this.minecraft = minecraft;
    }

    /** Makes the client before any mod code runs, as the game does. */
    static Minecraft create(File gameDirectory) {
        try {
            if (gameDirectory == null) gameDirectory = java.nio.file.Files.createTempDirectory("headless-game").toFile();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        Minecraft minecraft = new Minecraft(gameDirectory);
        Minecraft.setInstance(minecraft);
        return minecraft;
    }

    static ClientSide attach(Game game, Minecraft minecraft) {
        ClientSide client = new ClientSide(game, minecraft);
        PacketDistributor.setServerSender(game::sendToServer);
        minecraft.gui.setOverlayListener(message -> game.print("[action bar] " + message.getString()));
        return client;
    }

    /** The client's mod-bus events of loading, and what the client builds from them. */
    static void postModBusEvents(List<ModLoader.LoadedMod> mods, Minecraft minecraft) {
        ModBusEvents.post(mods, new RegisterKeyMappingsEvent(minecraft.options));
        EntityRenderersEvent.RegisterLayerDefinitions layers = new EntityRenderersEvent.RegisterLayerDefinitions();
        ModBusEvents.post(mods, layers);
        layers.getDefinitions().forEach((location, definition) -> minecraft.getEntityModels().register(location, definition.get()));
        EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
        ModBusEvents.post(mods, renderers);
        minecraft.getEntityRenderDispatcher().createRenderers(renderers.getEntityRenderers());
        minecraft.getBlockEntityRenderDispatcher().createRenderers(renderers.getBlockEntityRenderers());
        ModBusEvents.post(mods, new EntityRenderersEvent.AddLayers(minecraft.getEntityRenderDispatcher().getRenderers(),
                minecraft.getEntityRenderDispatcher().getSkinMap()));
        RegisterGuiLayersEvent gui = new RegisterGuiLayersEvent();
        ModBusEvents.post(mods, gui);
        for (RegisterGuiLayersEvent.Entry entry : gui.getLayers()) {
            if (entry.layer() != null) {
                minecraft.gui.addLayer(entry.id(), entry.layer());
            }
        }
        ResourceManager resources = minecraft.getResourceManager();
        RegisterShadersEvent shaders = new RegisterShadersEvent(resources);
        ModBusEvents.post(mods, shaders);
        RegisterColorHandlersEvent.Block blockColors = new RegisterColorHandlersEvent.Block();
        ModBusEvents.post(mods, blockColors);
        blockColors.getColors().forEach((block, color) -> minecraft.getBlockColors().register(color, block));
        RegisterColorHandlersEvent.Item itemColors = new RegisterColorHandlersEvent.Item();
        ModBusEvents.post(mods, itemColors);
        itemColors.getColors().forEach((item, color) -> minecraft.getItemColors().register(color, item));
        ModBusEvents.post(mods, new ModelEvent.ModifyBakingResult(new HashMap<>()));
        RegisterClientReloadListenersEvent reload = new RegisterClientReloadListenersEvent();
        ModBusEvents.post(mods, reload);
        for (PreparableReloadListener listener : reload.getListeners()) {
            listener.reload(new PreparableReloadListener.PreparationBarrier() {
                @Override
                public <T> java.util.concurrent.CompletableFuture<T> wait(T value) {
                    return java.util.concurrent.CompletableFuture.completedFuture(value);
                }
            }, resources, Runnable::run, Runnable::run).join();
        }
    }

    /** The local player's client: its connection end, level and player, made before the login. */
    Connection connect(GameProfile profile) {
        Connection connection = new Connection(PacketFlow.CLIENTBOUND);
        ClientPacketListener listener = new ClientPacketListener(minecraft, connection, profile);
        listener.setSenders(command -> game.command("/" + command), chat -> game.print("<" + profile.getName() + "> " + chat));
        ClientLevel level = new ClientLevel(listener, Level.OVERWORLD);
        listener.setLevel(level);
        LocalPlayer player = new LocalPlayer(minecraft, level, listener);
        level.addEntity(player);
        minecraft.player = player;
        minecraft.setLevel(level);
        minecraft.setConnection(listener);
        minecraft.gameMode = new MultiPlayerGameMode(minecraft, listener);
        minecraft.gui.getChat().setListener(message -> game.print("[chat] " + message.getString()));
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(player, connection));
        return connection;
    }

    /** A packet that is no payload reaches the client: chat, action bar and titles go to the HUD. */
    void receive(Packet<?> packet) {
        ClientPacketListener listener = minecraft.getConnection();
        if (listener != null) {
            listener.handleHudPacket(packet);
        }
    }

    Player player() {
        return minecraft.player;
    }

    /** Copies what the server decided of the local player onto the client's copy of it. */
    void follow(ServerPlayer server) {
        LocalPlayer local = minecraft.player;
        if (local == null) {
            return;
        }
        local.setPos(server.getX(), server.getY(), server.getZ());
        local.setYRot(server.getYRot());
        local.setXRot(server.getXRot());
        local.setDeltaMovement(server.getDeltaMovement());
        local.setOnGround(server.onGround());
        local.setHealth(server.getHealth());
        // The server's game-mode change event: the client's player info learns the new mode.
        var info = minecraft.getConnection() == null ? null : minecraft.getConnection().getPlayerInfo(server.getUUID());
        if (info != null) info.setGameMode(server.gameMode.getGameModeForPlayer());
        // The server's slot updates: the client's copy of the inventory.
        for (int slot = 0; slot < server.getInventory().items.size(); slot++) {
            local.getInventory().items.set(slot, server.getInventory().items.get(slot).copy());
        }
        // The server's effect updates and removals: the client's copy of the player's effects.
        for (net.minecraft.world.effect.MobEffectInstance effect : local.getActiveEffects()) {
            if (!server.hasEffect(effect.getEffect())) {
                local.removeEffectNoUpdate(effect.getEffect());
            }
        }
        for (net.minecraft.world.effect.MobEffectInstance effect : server.getActiveEffects()) {
            local.forceAddEffect(new net.minecraft.world.effect.MobEffectInstance(effect), null);
        }
    }

    // ---- keys, screens and ticks ----

    /** Finds a key mapping by its name, or by the last part of it ("activate_ability"). */
    static KeyMapping key(String name) {
        KeyMapping exact = KeyMapping.byName(name);
        if (exact != null) {
            return exact;
        }
        for (KeyMapping mapping : KeyMapping.all()) {
            String full = mapping.getName().toLowerCase(Locale.ROOT);
            if (full.endsWith("." + name.toLowerCase(Locale.ROOT))) {
                return mapping;
            }
        }
        return null;
    }

    void press(String name, int ticks) {
        KeyMapping mapping = keyDown(name);
        if (mapping != null) {
            game.tick(Math.max(1, ticks));
            keyUp(mapping);
            game.tick(1);
        }
    }

    /** Holds a key down (one press) until {@link #release}. */
    void hold(String name) {
        // "hold mouse": the left button goes down on the open screen, at the pointer "mouse X Y" set.
        if (name.equals("mouse")) {
            org.lwjgl.glfw.GLFW.setMouseButton(0, true);
            if (minecraft.screen != null) minecraft.screen.mouseClicked(mouseX, mouseY, 0);
            game.tick(1);
        } else if (keyDown(name) != null) {
            game.tick(1);
        }
    }

    /** The key goes down with one press; null, said on the console, when no mapping has that name. */
    private KeyMapping keyDown(String name) {
        KeyMapping mapping = key(name);
        if (mapping == null) {
            game.print("No key mapping " + name);
            return null;
        }
        mapping.press();
        mapping.setDown(true);
        return mapping;
    }

    void release(String name) {
        if (name.equals("mouse")) {
            org.lwjgl.glfw.GLFW.setMouseButton(0, false);
            if (minecraft.screen != null) minecraft.screen.mouseReleased(mouseX, mouseY, 0);
            game.tick(1);
            return;
        }
        KeyMapping mapping = key(name);
        if (mapping == null) {
            game.print("No key mapping " + name);
            return;
        }
        keyUp(mapping);
        game.tick(1);
    }

    /** The key comes up; an open screen hears the release, as the game's keyboard handler does. */
    private void keyUp(KeyMapping mapping) {
        mapping.setDown(false);
        Screen screen = minecraft.screen;
        if (screen != null) {
            com.mojang.blaze3d.platform.InputConstants.Key key = mapping.getKey();
            if (key.getType() == com.mojang.blaze3d.platform.InputConstants.Type.MOUSE) {
                screen.mouseReleased(screen.width / 2.0D, screen.height / 2.0D, key.getValue());
            } else {
                screen.keyReleased(key.getValue(), 0, 0);
            }
        }
    }

    private double mouseX, mouseY;

    /** The mouse moves to (x, y), in GUI coordinates, over the open screen. */
    void mouse(double x, double y) {
        mouseX = x;
        mouseY = y;
        Screen screen = minecraft.screen;
        if (screen != null) {
            screen.mouseMoved(x, y);
        }
        game.print("[mouse] " + x + " " + y + (screen == null ? "" : " of " + screen.width + "x" + screen.height));
    }

    /** The mouse wheel: on the open screen, or in game (hotbar and scroll handlers). */
    void scroll(double delta) {
        Screen screen = minecraft.screen;
        if (screen != null) {
            screen.mouseScrolled(screen.width / 2.0D, screen.height / 2.0D, 0.0D, delta);
        } else {
            minecraft.scrollMouse(delta);
        }
        game.tick(1);
    }

    void printScreen() {
        Screen screen = minecraft.screen;
        if (screen == null) {
            game.print("[screen] none");
            return;
        }
        game.print("[screen] " + screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\"");
        for (GuiEventListener child : screen.children()) {
            if (child instanceof AbstractWidget widget && widget.visible) {
                game.print("  [" + widget.getClass().getSimpleName() + (widget.active ? "" : ", inactive") + "] "
                        + widget.getMessage().getString());
            }
        }
        GuiGraphics frame = minecraft.renderFrame(0.0F);
        Set<String> text = new LinkedHashSet<>(frame.drawnText());
        for (String line : text) {
            if (!line.isBlank()) {
                game.print("  | " + line);
            }
        }
    }

    void click(String label) {
        Screen screen = minecraft.screen;
        // "click X Y": a click at a point of the screen, for screens that draw their own slots.
        if (screen != null && label.matches("-?[0-9.]+\\s+-?[0-9.]+")) {
            String[] at = label.split("\\s+");
            double x = Double.parseDouble(at[0]);
            double y = Double.parseDouble(at[1]);
            screen.mouseMoved(x, y);
            screen.mouseClicked(x, y, 0);
            screen.mouseReleased(x, y, 0);
            game.print("[click] at " + label);
            return;
        }
        if (screen != null) {
            for (GuiEventListener child : List.copyOf(screen.children())) {
                if (child instanceof AbstractWidget widget && widget.visible
                        && widget.getMessage().getString().equalsIgnoreCase(label)) {
                    double x = widget.getX() + widget.getWidth() / 2.0D;
                    double y = widget.getY() + widget.getHeight() / 2.0D;
                    screen.mouseClicked(x, y, 0);
                    screen.mouseReleased(x, y, 0);
                    game.print("[click] " + widget.getMessage().getString());
                    return;
                }
            }
        }
        game.print("No widget " + label + (screen == null ? " (no screen)" : " on " + screen.getClass().getSimpleName()));
    }

    /** The client's tick after the server's, then one frame: level render and HUD, into nothing. */
    void tick(ServerPlayer server) {
        follow(server);
        if (minecraft.level != null) mirror.update(game.server.getLevel(minecraft.level.dimension()), minecraft.level, minecraft.player, server);
        minecraft.tick();
        if (minecraft.player != null && minecraft.player.isShiftKeyDown() != shiftSent) {
            // The game's shift-key packet: the server learns when the local player starts or stops sneaking.
            shiftSent = minecraft.player.isShiftKeyDown();
            server.setShiftKeyDown(shiftSent);
        }
        minecraft.renderLevel(1.0F);
        minecraft.renderFrame(1.0F);
    }

    void detach() {
        LocalPlayer player = minecraft.player;
        if (player != null) {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player, null));
        }
    }

}
