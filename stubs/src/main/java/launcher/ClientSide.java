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
    private ClientMirror mirror = new ClientMirror();
    private boolean shiftSent, sprintSent;
    private int selectedSent;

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
            if (minecraft.screen != null) minecraft.screen.mouseClicked(minecraft.mouseX, minecraft.mouseY, 0);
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
            if (minecraft.screen != null) minecraft.screen.mouseReleased(minecraft.mouseX, minecraft.mouseY, 0);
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

    /** The mouse moves to (x, y), in GUI coordinates, over the open screen. */
    void mouse(double x, double y) {
        minecraft.mouseX = x;
        minecraft.mouseY = y;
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

    /** The open screen, its widgets and the text it draws; with none open, the text of the last frame's HUD. */
    void printScreen() {
        Screen screen = minecraft.screen;
        game.print(screen == null ? "[screen] none" : "[screen] " + screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\"");
        for (GuiEventListener child : screen == null ? List.<GuiEventListener>of() : screen.children()) {
            if (child instanceof AbstractWidget widget && widget.visible) {
                game.print("  [" + widget.getClass().getSimpleName() + (widget.active ? "" : ", inactive") + "] "
                        + widget.getMessage().getString());
            }
        }
        GuiGraphics frame = screen == null ? minecraft.lastFrame() : minecraft.renderFrame(0.0F);
        Set<String> text = new LinkedHashSet<>(frame.drawnText());
        for (String line : text) {
            if (!line.isBlank()) {
                game.print("  | " + line);
            }
        }
    }

    void click(String label) {
        Screen screen = minecraft.screen;
        // "click X Y [left|right|middle]": a click at a point of the screen, for screens that draw their own slots.
        if (screen != null && label.matches("-?[0-9.]+\\s+-?[0-9.]+(\\s+(left|right|middle))?")) {
            String[] at = label.split("\\s+");
            double x = Double.parseDouble(at[0]);
            double y = Double.parseDouble(at[1]);
            int button = at.length > 2 ? List.of("left", "right", "middle").indexOf(at[2]) : 0;
            minecraft.mouseX = x;
            minecraft.mouseY = y;
            screen.mouseMoved(x, y);
            screen.mouseClicked(x, y, button);
            screen.mouseReleased(x, y, button);
            game.print("[click] at " + label);
            game.tick(1);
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
                    game.tick(1);
                    return;
                }
            }
        }
        game.print("No widget " + label + (screen == null ? " (no screen)" : " on " + screen.getClass().getSimpleName()));
    }

    /** A key by its name ("escape", "e", "backspace"): to the open screen, else to the key mappings bound to it. */
    void typeKey(String name) {
        for (int code = 32; code <= 348; code++) {
            com.mojang.blaze3d.platform.InputConstants.Key key = com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM.getOrCreate(code);
            if (key.getName().equals("key.keyboard." + name.toLowerCase(Locale.ROOT))) {
                Screen screen = minecraft.screen;
                if (screen != null) {
                    screen.keyPressed(code, 0, 0);
                    screen.keyReleased(code, 0, 0);
                } else {
                    KeyMapping.click(key);
                    KeyMapping.set(key, true);
                    game.tick(1);
                    KeyMapping.set(key, false);
                }
                game.tick(1);
                return;
            }
        }
        game.print("No key " + name);
    }

    /** Text typed into the open screen, one character at a time. */
    void type(String text) {
        Screen screen = minecraft.screen;
        if (screen == null) {
            game.print("No screen to type into");
            return;
        }
        for (char c : text.toCharArray()) {
            screen.charTyped(c, 0);
        }
    }

    /** The player turns to a view (degrees); the game sends the rotation to the server. */
    void look(float yaw, float pitch) {
        minecraft.player.setYRot(yaw);
        minecraft.player.setXRot(pitch);
        minecraft.getConnection().send(new net.minecraft.network.protocol.game.ServerboundMovePlayerPacket.Rot(yaw, pitch, minecraft.player.onGround()));
    }

    /**
     * The movement keys as the game sends them: riding, the input goes to the server for the vehicle;
     * walking, the player moves along the view at walking or sprinting speed, stopped by the blocks of
     * the level it is in (the server's level of that dimension, which the client level mirrors) but
     * stepping up onto one no taller than its {@code maxUpStep()}, and the position goes to the server.
     */
    private void walk(ServerPlayer server, LocalPlayer local) {
        net.minecraft.client.player.Input input = local.input;
        if (server.isPassenger()) {
            local.connection.send(new net.minecraft.network.protocol.game.ServerboundPlayerInputPacket(input.leftImpulse, input.forwardImpulse, input.jumping, input.shiftKeyDown));
            return;
        }
        boolean sprinting = minecraft.options.keySprint.isDown() && input.forwardImpulse > 0.0F;
        if (sprinting != sprintSent) {
            // The game's sprint packet: the server learns when the local player starts or stops sprinting.
            sprintSent = sprinting;
            server.setSprinting(sprinting);
        }
        net.minecraft.world.phys.Vec3 step = new net.minecraft.world.phys.Vec3(input.leftImpulse, 0.0D, input.forwardImpulse);
        if (step.lengthSqr() > 0.0D) {
            double yaw = Math.toRadians(local.getYRot());
            step = step.normalize().scale(sprinting ? 0.28D : 0.2158D);
            step = new net.minecraft.world.phys.Vec3(step.x * Math.cos(yaw) - step.z * Math.sin(yaw), 0.0D, step.z * Math.cos(yaw) + step.x * Math.sin(yaw));
            var wanted = step;
            var box = local.getBoundingBox();
            Level level = server.level();
            step = net.minecraft.world.entity.Entity.collideBoundingBox(local, wanted, box, level, List.of());
            // The step height the server keeps for the player (the game sends it to the client).
            float stepHeight = server.maxUpStep();
            if ((step.x != wanted.x || step.z != wanted.z) && local.onGround() && stepHeight > 0.0F) {
                // Stopped on the ground: the same walk from as high as the player steps, then down
                // onto what is there, so a block no taller than the step height is stepped onto.
                var up = net.minecraft.world.entity.Entity.collideBoundingBox(local, new net.minecraft.world.phys.Vec3(0.0D, stepHeight, 0.0D), box, level, List.of());
                var across = net.minecraft.world.entity.Entity.collideBoundingBox(local, wanted, box.move(up), level, List.of());
                var down = net.minecraft.world.entity.Entity.collideBoundingBox(local, up.scale(-1.0D), box.move(up).move(across), level, List.of());
                if (across.horizontalDistanceSqr() > step.horizontalDistanceSqr()) step = new net.minecraft.world.phys.Vec3(across.x, up.y + down.y, across.z);
            }
            local.setPos(local.getX() + step.x, local.getY() + step.y, local.getZ() + step.z);
            local.connection.send(new net.minecraft.network.protocol.game.ServerboundMovePlayerPacket.PosRot(local.getX(), local.getY(), local.getZ(),
                    local.getYRot(), local.getXRot(), local.onGround()));
        }
    }

    /**
     * The game's respawn packet, sent when the local player's server level changes: the client gets
     * a new level of that dimension (its clock going on) with the local player in it, and mirrors it.
     */
    private void changeLevel(ServerPlayer server) {
        ClientLevel level = new ClientLevel(minecraft.getConnection(), server.level().dimension());
        level.setGameTime(minecraft.level.getGameTime());
        level.setDayTime(minecraft.level.getDayTime());
        minecraft.getConnection().setLevel(level);
        level.addEntity(minecraft.player);
        minecraft.setLevel(level);
        minecraft.setCameraEntity(minecraft.player);
        mirror = new ClientMirror();
    }

    /** The client's tick after the server's, then one frame: level render and HUD, into nothing. */
    void tick(ServerPlayer server) {
        if (minecraft.level != null && minecraft.level.dimension() != server.level().dimension()) changeLevel(server);
        follow(server);
        if (minecraft.level != null) mirror.update(game.server.getLevel(minecraft.level.dimension()), minecraft.level, minecraft.player, server);
        minecraft.tick();
        if (minecraft.player != null && minecraft.player.isShiftKeyDown() != shiftSent) {
            // The game's shift-key packet: the server learns when the local player starts or stops sneaking.
            shiftSent = minecraft.player.isShiftKeyDown();
            server.setShiftKeyDown(shiftSent);
        }
        if (minecraft.player != null && minecraft.player.getInventory().selected != selectedSent) {
            // The game's carried-item packet: the server learns the hotbar slot the player picked.
            selectedSent = minecraft.player.getInventory().selected;
            server.getInventory().selected = selectedSent;
        }
        if (minecraft.player != null) walk(server, minecraft.player);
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
