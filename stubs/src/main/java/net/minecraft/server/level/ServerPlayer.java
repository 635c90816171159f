// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Plain stand-in of a server-side player: the server, its level, the client connection (a public
 * field; messages go to it, and are also kept in a list), its game mode, client information,
 * statistics, respawn point, dimension changes and commands run as it.
 */
public class ServerPlayer extends Player implements net.minecraft.commands.CommandSource {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode;
    private ClientInformation clientInformation;
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private final net.minecraft.stats.ServerRecipeBook recipeBook = new net.minecraft.stats.ServerRecipeBook();
    private final List<Component> receivedMessages = new ArrayList<>();
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;
    private BlockPos respawnPosition;
    private float respawnAngle;
    private boolean respawnForced;
    private boolean isChangingDimension;
    private boolean disconnected;
    public boolean wonGame;
    private Entity camera;
    private int lastActionTime;
    /** Ticks left of the protection a freshly placed player has against ordinary damage. */
    private int spawnInvulnerableTime = 60;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation clientInformation) {
        super(level, level.getSharedSpawnPos(), level.getSharedSpawnAngle(), profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        this.clientInformation = clientInformation == null ? ClientInformation.createDefault() : clientInformation;
        this.camera = this;
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    public void setServerLevel(ServerLevel level) { setLevel(level); gameMode.setLevel(level); }
    @Override public MinecraftServer getServer() { return server; }
    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }
    @Override public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }

    public boolean setGameMode(GameType mode) {
        if (!gameMode.changeGameModeForPlayer(mode)) return false;
        if (mode == GameType.SPECTATOR) stopRiding();
        else setCamera(this);
        onUpdateAbilities();
        return true;
    }

    public ClientInformation clientInformation() { return clientInformation; }
    public int requestedViewDistance() { return clientInformation.viewDistance(); }
    public ServerStatsCounter getStats() { return stats; }
    @Override public void awardStat(Stat<?> stat, int amount) { stats.increment(this, stat, amount); }
    @Override public void resetStat(Stat<?> stat) { stats.setValue(this, stat, 0); }

    public net.minecraft.stats.ServerRecipeBook getRecipeBook() { return recipeBook; }

    public int awardRecipesByKey(List<ResourceLocation> recipes) {
        int n = 0;
        for (ResourceLocation id : recipes) if (!recipeBook.contains(id)) { recipeBook.add(id); n++; }
        return n;
    }

    // ---- messages ----
    @Override public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }

    /** Delivers to the client connection when there is one; every message is also kept in a list. */
    public void sendSystemMessage(Component message, boolean overlay) {
        receivedMessages.add(message);
        if (connection != null) connection.send(new ClientboundSystemChatPacket(message, overlay));
    }

    @Override public void displayClientMessage(Component message, boolean actionBar) { sendSystemMessage(message, actionBar); }

    // ---- permissions and commands ----
    public int getPermissionLevel() { return server == null ? 0 : server.getProfilePermissions(getGameProfile()); }
    @Override public boolean hasPermissions(int level) { return getPermissionLevel() >= level; }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), new Vec2(getXRot(), getYRot()), serverLevel(), getPermissionLevel(),
                getName().getString(), getDisplayName(), server, this);
    }

    @Override
    public boolean canHarmPlayer(Player other) { return (server == null || server.isPvpAllowed()) && super.canHarmPlayer(other); }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        // Minecraft still lets fall damage through this spawn protection on a dedicated server
        // with PvP allowed; this stub blocks every source that does not bypass invulnerability
        // while the timer runs.
        if (spawnInvulnerableTime > 0 && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        Entity attacker = source.getEntity();
        if (attacker instanceof Player player && !canHarmPlayer(player)) return false;
        return super.hurt(source, amount);
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        if (!isDeadOrDying()) return;
        // Minecraft sends the death message according to the team's death-message visibility; this
        // stub sends it to every player alike.
        if (serverLevel().getGameRules().getBoolean(GameRules.RULE_SHOWDEATHMESSAGES)) {
            Component message = source.getLocalizedDeathMessage(this);
            for (ServerPlayer other : server.getPlayerList().getPlayers()) other.sendSystemMessage(message);
        }
        setCamera(this);
    }

    @Override public boolean acceptsSuccess() { return true; }
    @Override public boolean acceptsFailure() { return true; }
    @Override public boolean shouldInformAdmins() { return true; }

    /** A sound only this player hears (the stand-in plays it at the player's position). */
    public void playNotifySound(net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        // Minecraft sends the sound in a packet to this player's connection alone; this stub hands
        // it to the level instead.
        level().playSound(null, getX(), getY(), getZ(), sound, source, volume, pitch);
    }

    /** The chat text filter of this player's connection (none here: it lets everything through). */
    public net.minecraft.server.network.TextFilter getTextFilter() { return net.minecraft.server.network.TextFilter.DUMMY; }

    @Override
    public void awardKillScore(Entity killed, int score, DamageSource source) {
        super.awardKillScore(killed, score, source);
        awardStat(killed instanceof Player ? net.minecraft.stats.Stats.PLAYER_KILLS : net.minecraft.stats.Stats.MOB_KILLS);
    }

    // ---- camera ----
    public Entity getCamera() { return camera == null ? this : camera; }
    public void setCamera(Entity entity) { this.camera = entity == null ? this : entity; }

    /**
     * Copies what a respawned (or returning) player keeps from the old one and posts
     * PlayerEvent.Clone. keepEverything: returning from the End (no death).
     */
    public void restoreFrom(ServerPlayer old, boolean keepEverything) {
        gameMode.setGameModeForPlayer(old.gameMode.getGameModeForPlayer(), old.gameMode.getPreviousGameModeForPlayer());
        onUpdateAbilities();
        // Minecraft keeps health, food, effects and air only when keepEverything is set, and with
        // keepInventory or a spectator carries over just inventory and experience; this stub
        // copies all of them in any of the three cases.
        if (keepEverything || serverLevel().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY) || old.isSpectator()) {
            getInventory().replaceWith(old.getInventory());
            setHealth(old.getHealth());
            foodData = old.foodData;
            for (var effect : old.getActiveEffects()) addEffect(new net.minecraft.world.effect.MobEffectInstance(effect));
            experienceLevel = old.experienceLevel;
            totalExperience = old.totalExperience;
            experienceProgress = old.experienceProgress;
            setAirSupply(old.getAirSupply());
        }
        respawnDimension = old.respawnDimension;
        respawnPosition = old.respawnPosition;
        respawnAngle = old.respawnAngle;
        respawnForced = old.respawnForced;
        recipeBook.copyOverData(old.recipeBook);
        for (String tag : old.getTags()) addTag(tag);
        CompoundTag persisted = old.getPersistentData().getCompound(PERSISTED_NBT_TAG);
        if (!persisted.isEmpty()) getPersistentData().put(PERSISTED_NBT_TAG, persisted.copy());
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(this, old, !keepEverything));
    }

    public static final String PERSISTED_NBT_TAG = "PlayerPersisted";

    // ---- moving between places ----
    public boolean isChangingDimension() { return isChangingDimension; }
    public void disconnect() { disconnected = true; ejectPassengers(); if (isSleeping()) stopSleepInBed(true, false); }

    @Override
    public void teleportTo(double x, double y, double z) {
        moveTo(x, y, z, getYRot(), getXRot());
        for (Entity passenger : getPassengers()) positionRider(passenger);
    }

    public void teleportTo(ServerLevel target, double x, double y, double z, float yRot, float xRot) {
        teleportTo(target, x, y, z, Set.of(), yRot, xRot);
    }

    @Override
    public boolean teleportTo(ServerLevel target, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        if (isSleeping()) stopSleepInBed(true, true);
        setCamera(this);
        if (target == level()) {
            moveTo(x, y, z, yRot, xRot);
            setYHeadRot(yRot);
            return true;
        }
        return changeDimension(new DimensionTransition(target, new Vec3(x, y, z), Vec3.ZERO, yRot, xRot, DimensionTransition.DO_NOTHING)) != null;
    }

    /** Moves this same player object into the other level (as the game does for players). */
    @Override
    public Entity changeDimension(DimensionTransition transition) {
        if (isRemoved()) return null;
        ServerLevel newLevel = transition.newLevel();
        ServerLevel oldLevel = serverLevel();
        ResourceKey<Level> from = oldLevel.dimension();
        if (newLevel == oldLevel) {
            moveTo(transition.pos().x, transition.pos().y, transition.pos().z, transition.yRot(), transition.xRot());
            setDeltaMovement(transition.speed());
            return this;
        }
        // Unlike Minecraft, no packets go to the client and no cancellable travel-to-dimension
        // event is posted before the move.
        isChangingDimension = true;
        stopRiding();
        ejectPassengers();
        oldLevel.removePlayerImmediately(this, RemovalReason.CHANGED_DIMENSION);
        unsetRemoved();
        setServerLevel(newLevel);
        moveTo(transition.pos().x, transition.pos().y, transition.pos().z, transition.yRot(), transition.xRot());
        setDeltaMovement(transition.speed());
        newLevel.addDuringTeleport(this);
        transition.postDimensionTransition().onTransition(this);
        isChangingDimension = false;
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from, newLevel.dimension()));
        return this;
    }

    /** Movement keys the client sent (strafe, forward, jump, sneak). */
    public void setPlayerInput(float strafe, float forward, boolean jumping, boolean sneaking) {
        if (isPassenger()) {
            if (strafe >= -1.0F && strafe <= 1.0F) xxa = strafe;
            if (forward >= -1.0F && forward <= 1.0F) zza = forward;
            this.jumping = jumping;
            setShiftKeyDown(sneaking);
        }
    }

    // ---- ticking ----
    @Override
    public void tick() {
        if (spawnInvulnerableTime > 0) spawnInvulnerableTime--;
        gameMode.tick();
        if (camera != this && (camera == null || !camera.isAlive())) setCamera(this);
        // In Minecraft, tick() leaves out the player's own entity update, which doTick() runs;
        // this stub runs super.tick() here, and doTick() only calls tick().
        super.tick();
    }

    public void doTick() { tick(); }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("playerGameType", gameMode.getGameModeForPlayer().getId());
        if (respawnPosition != null) {
            tag.putInt("SpawnX", respawnPosition.getX());
            tag.putInt("SpawnY", respawnPosition.getY());
            tag.putInt("SpawnZ", respawnPosition.getZ());
            tag.putBoolean("SpawnForced", respawnForced);
            tag.putFloat("SpawnAngle", respawnAngle);
            tag.putString("SpawnDimension", respawnDimension.location().toString());
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("playerGameType")) gameMode.setGameModeForPlayer(GameType.byId(tag.getInt("playerGameType")), null);
        // Minecraft also reads back the spawn dimension and the previous game mode; this stub
        // restores neither.
        if (tag.contains("SpawnX")) {
            respawnPosition = new BlockPos(tag.getInt("SpawnX"), tag.getInt("SpawnY"), tag.getInt("SpawnZ"));
            respawnForced = tag.getBoolean("SpawnForced");
            respawnAngle = tag.getFloat("SpawnAngle");
        }
    }
}
