// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.slf4j.Logger;

/**
 * The server: its levels by dimension key, the player list, the command tree, game rules,
 * scoreboard and a tick counter. No world is loaded and nothing listens on a socket: the
 * launcher adds the levels, calls start(), then tickServer() once per tick.
 */
public class MinecraftServer implements CommandSource, Executor {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final ServerScoreboard scoreboard;
    private final GameProfileCache profileCache = new GameProfileCache();
    private final GameRules gameRules = new GameRules();
    private final RecipeManager recipeManager = new RecipeManager();
    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder();
    private final Queue<Runnable> pendingTasks = new ArrayDeque<>();
    private final Thread serverThread;
    private final net.minecraft.world.item.alchemy.PotionBrewing potionBrewing;
    private RegistryAccess.Frozen registryAccess = RegistryAccess.BUILTIN;
    private Commands commands;
    private Path worldPath;
    private Difficulty difficulty = Difficulty.NORMAL;
    private boolean difficultyLocked;
    private boolean pvp = true;
    private boolean running;
    private int tickCount;
    private int runningTask;
    private Consumer<Component> console = message -> System.out.println("[Server] " + message.getString());

    public MinecraftServer() {
        this.serverThread = Thread.currentThread();
        this.playerList = new PlayerList(this);
        this.scoreboard = new ServerScoreboard(this);
        // The brewing mixes are built with the server, where the game posts RegisterBrewingRecipesEvent.
        net.minecraft.world.item.alchemy.PotionBrewing.Builder brewing = new net.minecraft.world.item.alchemy.PotionBrewing.Builder();
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.brewing.RegisterBrewingRecipesEvent(brewing));
        this.potionBrewing = brewing.build();
    }

    public net.minecraft.world.item.alchemy.PotionBrewing potionBrewing() { return potionBrewing; }

    // ---- lifecycle ----
    /** Posts the start-up events, builds the command tree (RegisterCommandsEvent) and marks the server current. */
    public void start() {
        ServerLifecycleHooks.setCurrentServer(this);
        loadVillageCenterPools();
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(this));
        getCommands();
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(this));
        running = true;
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /** The game's data pack gives the village center pools; the stand-in's are plain pools with no elements. */
    private void loadVillageCenterPools() {
        net.minecraft.core.Registry<net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool> pools =
                registryAccess.registryOrThrow(net.minecraft.core.registries.Registries.TEMPLATE_POOL);
        for (String biome : new String[] {"desert", "plains", "savanna", "snowy", "taiga"}) {
            net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.withDefaultNamespace("village/" + biome + "/town_centers");
            if (!pools.containsKey(id)) net.minecraft.core.Registry.register(pools, id, new net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool(List.of()));
        }
    }

    /** Posts the stopping events, logs every player out and forgets the current server. */
    public void stopServer() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        playerList.removeAll();
        for (ServerLevel level : levels.values()) NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        running = false;
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        ServerLifecycleHooks.setCurrentServer(null);
    }

    public boolean isRunning() { return running; }

    // ---- levels ----
    /** Adds a level under its dimension key and posts LevelEvent.Load for it. */
    public void addLevel(ResourceKey<Level> key, ServerLevel level) {
        levels.put(key, level);
        NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
    }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public Iterable<ServerLevel> getAllLevels() { return Collections.unmodifiableCollection(levels.values()); }

    // ---- ticking and tasks ----
    public int getTickCount() { return tickCount; }

    /** One server tick: ServerTickEvent.Pre, queued tasks, every level's tick, ServerTickEvent.Post. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(hasTimeLeft, this));
        runQueuedTasks();
        for (ServerLevel level : new ArrayList<>(levels.values())) level.tick(hasTimeLeft);
        playerList.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTimeLeft, this));
    }

    /** Runs the tasks queued before this call; tasks they queue wait for the next one. */
    public void runQueuedTasks() {
        List<Runnable> tasks;
        synchronized (pendingTasks) {
            tasks = new ArrayList<>(pendingTasks);
            pendingTasks.clear();
        }
        for (Runnable task : tasks) {
            try {
                runAsTask(task);
            } catch (RuntimeException e) {
                LOGGER.error("Error executing task on Server", e);
            }
        }
    }

    /**
     * Runs work the way the server runs a queued task or an incoming packet: while it runs,
     * execute() queues instead of running at once (so "later" work waits for the next tick).
     */
    public void runAsTask(Runnable work) {
        runningTask++;
        try {
            work.run();
        } finally {
            runningTask--;
        }
    }

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /** Queues the task for the next tick. */
    public void tell(Runnable task) {
        synchronized (pendingTasks) { pendingTasks.add(task); }
    }

    /** Runs the task now when on the server thread outside a task; otherwise it is queued. */
    @Override
    public void execute(Runnable task) {
        if (isSameThread() && runningTask == 0) task.run();
        else tell(task);
    }

    // ---- parts ----
    public PlayerList getPlayerList() { return playerList; }
    public int getPlayerCount() { return playerList.getPlayerCount(); }
    public int getMaxPlayers() { return playerList.getMaxPlayers(); }
    public ServerScoreboard getScoreboard() { return scoreboard; }
    public GameProfileCache getProfileCache() { return profileCache; }
    public GameRules getGameRules() { return gameRules; }
    /** The saved world's data; its overworldData() is the overworld's time and weather. */
    public WorldData getWorldData() { return WorldData.forLevel(this::overworld); }
    public RecipeManager getRecipeManager() { return recipeManager; }
    public ReloadableServerRegistries.Holder reloadableRegistries() { return reloadableRegistries; }
    public RegistryAccess.Frozen registryAccess() { return registryAccess; }

    public Commands getCommands() {
        if (commands == null) commands = new Commands(Commands.CommandSelection.INTEGRATED);
        return commands;
    }

    public Path getWorldPath(LevelResource resource) {
        if (worldPath == null) {
            try {
                worldPath = Files.createTempDirectory("world");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return worldPath.resolve(resource.getId()).normalize();
    }

    public boolean isPvpAllowed() { return pvp; }
    public void setPvpAllowed(boolean pvp) { this.pvp = pvp; }

    public Difficulty getDifficulty() { return difficulty; }

    public void setDifficulty(Difficulty difficulty, boolean forced) {
        if (forced || !difficultyLocked) this.difficulty = difficulty;
    }

    /** 4 for operators (every player when commands are allowed for all), else 0. */
    public int getProfilePermissions(GameProfile profile) { return playerList.isOp(profile) ? 4 : 0; }

    // ---- console ----
    public CommandSourceStack createCommandSourceStack() {
        ServerLevel overworld = overworld();
        return new CommandSourceStack(this, Vec3.ZERO, Vec2.ZERO, overworld, 4, "Server", Component.literal("Server"), this, null);
    }

    /** Where console output goes (the launcher may print it its own way). */
    public void setConsole(Consumer<Component> console) { this.console = console; }

    @Override
    public void sendSystemMessage(Component message) { console.accept(message); }

    public void logCommandOutput(Component message) { LOGGER.info(message.getString()); }

    @Override public boolean acceptsSuccess() { return true; }
    @Override public boolean acceptsFailure() { return true; }
    @Override public boolean shouldInformAdmins() { return true; }
}
