// Stand-in of the host (the game's part): a headless singleplayer game that the launcher drives.
package launcher;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * One headless singleplayer game: the mods loaded as on a physical client, an integrated server
 * with a flat overworld, the local player {@code Dev} logged in with the client attached, and a
 * loopback connection that really encodes and decodes every payload with its codec. Every line the
 * game would show is printed to {@code out} and kept, so that a caller can read what one action
 * printed.
 */
public final class Game implements AutoCloseable {
    public static final String LOCAL_PLAYER = "Dev";
    private static final int FLOOR_RADIUS = 48;

    private final PrintStream out;
    private final StringBuilder printed = new StringBuilder();
    private final Map<String, Integer> deliveredPackets = new LinkedHashMap<>();
    public final List<ModLoader.LoadedMod> mods;
    public final MinecraftServer server;
    public final ServerLevel overworld;
    public ServerPlayer player;
    public final ClientSide client;

    private Game(PrintStream out, java.io.File gameDirectory) throws Exception {
        this.out = out;
        FMLEnvironment.dist = Dist.CLIENT;
        PayloadRegistrar.clearRegistrations();
        net.minecraft.client.Minecraft minecraft = ClientSide.create(gameDirectory);
        this.mods = new ArrayList<>();
        for (ModLoader.FoundMod found : ModLoader.find()) {
            mods.add(ModLoader.construct(found, Dist.CLIENT));
        }
        ConfigFiles.load(mods, minecraft.gameDirectory.toPath().resolve("config"));
        ModBusEvents.postLoading(mods);
        DataTags.load();
        ClientSide.postModBusEvents(mods, minecraft);

        this.server = new MinecraftServer();
        server.setConsole(message -> print("[Server] " + message.getString()));
        this.overworld = Level.createOverworld(server);
        server.addLevel(Level.OVERWORLD, overworld);
        server.addLevel(Level.NETHER, new ServerLevel(server, Level.NETHER));
        server.addLevel(Level.END, new ServerLevel(server, Level.END));
        for (net.minecraft.resources.ResourceLocation dimension : DataTags.DIMENSIONS) {
            net.minecraft.resources.ResourceKey<Level> key = net.minecraft.resources.ResourceKey.create(
                    net.minecraft.core.registries.Registries.DIMENSION, dimension);
            if (server.getLevel(key) == null) {
                server.addLevel(key, new ServerLevel(server, key));
            }
        }
        for (int x = -FLOOR_RADIUS; x <= FLOOR_RADIUS; x++) {
            for (int z = -FLOOR_RADIUS; z <= FLOOR_RADIUS; z++) {
                overworld.setBlock(new BlockPos(x, -1, z), Blocks.GRASS_BLOCK.defaultBlockState(), 3);
            }
        }
        server.getPlayerList().setAllowCommandsForAllPlayers(true);
        server.start();
        this.client = ClientSide.attach(this, minecraft);
        login(LOCAL_PLAYER, true);
        tick(1);
        flushPackets();
    }

    /** Loads the mods and starts the game, printing to {@code out}. */
    public static Game start(PrintStream out) throws Exception {
        return new Game(out, null);
    }

    /** The same, with the game folder {@code gameDirectory} (null: a fresh one). */
    public static Game start(PrintStream out, java.io.File gameDirectory) throws Exception {
        return new Game(out, gameDirectory);
    }

    // ---- output ----

    void print(String line) {
        out.println(line);
        printed.append(line).append('\n');
    }

    /** Everything printed so far, and forgets it. */
    public String takePrinted() {
        String text = printed.toString();
        printed.setLength(0);
        return text;
    }

    private void flushPackets() {
        for (Map.Entry<String, Integer> entry : deliveredPackets.entrySet()) {
            print("[packet] " + entry.getKey() + (entry.getValue() > 1 ? " x" + entry.getValue() : ""));
        }
        deliveredPackets.clear();
    }

    // ---- players and the loopback ----

    /** Logs a player in; the local one gets the client on the other end of its connection. */
    public ServerPlayer login(String name, boolean local) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()), name);
        ServerPlayer joined = new ServerPlayer(server, overworld, profile, ClientInformation.createDefault());
        joined.setPos(0.5D, 0.0D, 0.5D);
        if (local) {
            this.player = joined;
            client.connect(profile).setPacketSink(this::fromClient);
        }
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        connection.setPacketSink(packet -> toClient(joined, packet, local));
        server.getPlayerList().placeNewPlayer(connection, joined, CommonListenerCookie.createInitial(profile, false));
        return joined;
    }

    private void toClient(ServerPlayer target, Packet<?> packet, boolean local) {
        if (local && !(packet instanceof ClientboundCustomPayloadPacket)) {
            client.receive(packet);
        } else if (packet instanceof ClientboundSystemChatPacket chat) {
            String who = local ? "" : target.getGameProfile().getName() + " ";
            print("[" + who + (chat.overlay() ? "action bar" : "chat") + "] " + chat.content().getString());
        } else if (packet instanceof ClientboundSetActionBarTextPacket bar) {
            print("[" + (local ? "" : target.getGameProfile().getName() + " ") + "action bar] " + bar.text().getString());
        } else if (packet instanceof ClientboundCustomPayloadPacket custom && local) {
            CustomPacketPayload payload = roundTrip(custom.payload());
            // The connection hands the payload to the client's thread: it is handled on the next client tick.
            client.minecraft.execute(() -> {
                deliveredPackets.merge("server->client " + payload.type().id(), 1, Integer::sum);
                PayloadRegistrar.Registration<?> registration = PayloadRegistrar.registration(payload.type().id());
                registration.handle(payload, context(client.player(), PacketFlow.CLIENTBOUND, reply -> sendToServer(reply)));
            });
        }
    }

    /** A packet the local client sends: payloads go through their codec, movement to the player's listener. */
    private void fromClient(Packet<?> packet) {
        // Serverbound packets of any other kind are dropped, whereas the game's packet listener
        // handles each kind it receives.
        if (packet instanceof net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket custom) {
            sendToServer(custom.payload());
        } else if (packet instanceof net.minecraft.network.protocol.game.ServerboundMovePlayerPacket move) {
            player.connection.handleMovePlayer(move);
        } else if (packet instanceof net.minecraft.network.protocol.game.ServerboundPlayerInputPacket input) {
            player.connection.handlePlayerInput(input);
        } else if (packet instanceof net.minecraft.network.protocol.game.ServerboundUseItemPacket use) {
            print("[use] " + player.gameMode.useItem(player, player.level(), player.getItemInHand(use.getHand()), use.getHand()));
        }
    }

    /** The local client sends a payload: encoded, decoded, then handled on the server. */
    public void sendToServer(CustomPacketPayload sent) {
        CustomPacketPayload payload = roundTrip(sent);
        deliveredPackets.merge("client->server " + payload.type().id(), 1, Integer::sum);
        PayloadRegistrar.Registration<?> registration = PayloadRegistrar.registration(payload.type().id());
        server.runAsTask(() -> registration.handle(payload, context(player, PacketFlow.SERVERBOUND,
                reply -> PacketDistributor.sendToPlayer(player, reply))));
    }

    /** Writes the payload with its type's codec and reads it back, as the wire would. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private CustomPacketPayload roundTrip(CustomPacketPayload payload) {
        PayloadRegistrar.Registration registration = PayloadRegistrar.registration(payload.type().id());
        if (registration == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered");
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
        registration.codec().encode(buf, payload);
        CustomPacketPayload read = (CustomPacketPayload) registration.codec().decode(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
        }
        return read;
    }

    private static IPayloadContext context(Player who, PacketFlow flow, java.util.function.Consumer<CustomPacketPayload> replies) {
        return new IPayloadContext() {
            @Override
            public Player player() {
                return who;
            }

            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                // Runs the task at once on the calling thread and returns an already finished
                // future; NeoForge's context instead queues the task on the game thread of its
                // side and completes the future once it has run there.
                task.run();
                return CompletableFuture.completedFuture(null);
            }

            @Override
            public void reply(CustomPacketPayload payload) {
                replies.accept(payload);
            }

            @Override
            public void disconnect(Component reason) {
                // Only a server player that still has a connection is disconnected; for the
                // client-side player this does nothing, whereas NeoForge's context closes the
                // connection on either side.
                if (who instanceof ServerPlayer serverPlayer && serverPlayer.connection != null) {
                    serverPlayer.connection.disconnect(reason);
                }
            }

            @Override
            public PacketFlow flow() {
                return flow;
            }
        };
    }

    // ---- what a user does ----

    /** Runs one console line and returns what it printed. */
    public String run(String line) {
        takePrinted();
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> { }
                case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                case "join" -> login(words[1], false);
                case "leave" -> {
                    ServerPlayer leaving = server.getPlayerList().getPlayerByName(words[1]);
                    if (leaving == null) {
                        print("No player " + words[1]);
                    } else {
                        server.getPlayerList().remove(leaving);
                    }
                }
                case "press" -> client.press(words[1], words.length > 2 ? Integer.parseInt(words[2]) : 1);
                case "hold" -> client.hold(words[1]);
                case "release" -> client.release(words[1]);
                case "scroll" -> client.scroll(Double.parseDouble(words[1]));
                case "respawn" -> respawn();
                case "mouse" -> client.mouse(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                case "use" -> {
                    if (words.length == 1) client.press("key.use", 1);
                    else if (words.length == 2) interact(words[1]);
                    else use(blockPos(words));
                }
                case "break" -> breakBlock(blockPos(words));
                case "attack" -> attack(words[1]);
                case "screen" -> client.printScreen();
                case "click" -> client.click(line.trim().substring(5).trim());
                case "file" -> org.lwjgl.util.tinyfd.TinyFileDialogs.setAnswer(line.trim().substring(4).trim());
                case "key" -> client.typeKey(words[1]);
                case "type" -> client.type(line.stripLeading().substring(4).replaceFirst("^ ", ""));
                case "look" -> client.look(Float.parseFloat(words[1]), Float.parseFloat(words[2]));
                default -> {
                    if (words[0].startsWith("/")) {
                        command(line.trim());
                    } else {
                        print("Unknown console line: " + line.trim());
                    }
                }
            }
        } catch (RuntimeException | LinkageError e) {
            print("[error] " + e);
            e.printStackTrace(out);
        }
        flushPackets();
        return takePrinted();
    }

    /** The local player, dead, clicks Respawn on the death screen: the server respawns it. */
    public void respawn() {
        if (player.isAlive()) {
            print("[respawn] " + LOCAL_PLAYER + " is alive");
            return;
        }
        player = server.getPlayerList().respawn(player, false, Entity.RemovalReason.KILLED);
        print("[respawn] " + LOCAL_PLAYER);
        tick(1);
    }

    /** The local player types a command into chat. */
    public void command(String typed) {
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), typed);
    }

    /** Advances the server and the client by {@code ticks} ticks. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer(() -> true);
            client.tick(player);
        }
    }

    private static BlockPos blockPos(String[] words) {
        return new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
    }

    /** The local player right-clicks the top face of a block with its main hand. */
    public void use(BlockPos pos) {
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).add(0, 0.5D, 0), Direction.UP, pos, false);
        print("[use] " + player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND, hit));
        tick(1);
    }

    /** The local player right-clicks an entity: the entity-interact event, then the entity itself. */
    public void interact(String target) {
        Entity entity = entity(target);
        if (entity != null) {
            var event = NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, entity));
            print("[use] " + (event.isCanceled() ? event.getCancellationResult() : entity.interact(player, InteractionHand.MAIN_HAND)));
        }
    }

    /** The local player breaks a block (digging: an unbreakable one only in Creative). */
    public void breakBlock(BlockPos pos) {
        var state = player.level().getBlockState(pos);
        String before = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
        boolean broken = (player.gameMode.isCreative() || state.getDestroySpeed(player.level(), pos) >= 0.0F) && player.gameMode.destroyBlock(pos);
        print("[break] " + before + (broken ? " broken" : " not broken"));
    }

    /** The local player attacks an entity (or an entity's part), named by its name, UUID or id. */
    public void attack(String target) {
        Entity entity = entity(target);
        if (entity != null) {
            player.attack(entity);
            print("[attack] " + entity.getName().getString() + " health " + (entity instanceof net.minecraft.world.entity.LivingEntity living ? living.getHealth() : 0));
        }
    }

    /** An entity (or part) of the player's level by its name, type, UUID or id; said on the console when none is. */
    private Entity entity(String target) {
        List<Entity> all = player.serverLevel().entitiesForStandIn();
        all.addAll(player.serverLevel().getPartEntities());
        for (Entity entity : all) {
            String type = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString();
            if (entity != player && (entity.getName().getString().equalsIgnoreCase(target)
                    || type.equals(target) || type.equals("minecraft:" + target)
                    || entity.getStringUUID().equals(target) || String.valueOf(entity.getId()).equals(target))) {
                return entity;
            }
        }
        print("No entity " + target);
        return null;
    }

    @Override
    public void close() {
        server.stopServer();
        client.detach();
    }
}
