/*
 * Runs the server side of the undeath alignment: it turns kills into timed corpses, raises owned
 * corpses as levelling minions, stores minions as entity snapshots in world data and brings them
 * back, and drives minion behaviour from command modes or from a player's possession input.
 * Short-lived state lives in static concurrent maps keyed by player UUID or entity UUID. Settings
 * that must survive are written through CyriVanSavedData and CyriVanWorldData. Death-event
 * handlers create corpses, tickUndeathCorpse keeps them until they expire, and tryReanimateCorpse
 * or tryReleaseCorpseLoot consumes them. Minions leave the world through
 * createDormantUndeathMinionTag and return through restoreDormantUndeathMinion, and
 * recountOwnedUndeathMinions refreshes the cached totals after either move.
 */
package com.cyrivan.game.undeath;

import com.cyrivan.CyriVan;
import com.cyrivan.data.DivineRole;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.GodEvents;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.alignment.GodAlignmentTeams;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.fungal.GodFungalLogic;
import com.cyrivan.game.player.GodAttributeLogic;
import com.cyrivan.game.player.GodCombatLogic;
import com.cyrivan.game.player.GodPlayerStateLogic;
import com.cyrivan.game.player.GodSharedLogic;
import com.cyrivan.game.player.ServerPlayerInputSanitizer;
import com.cyrivan.game.support.GodSupportLogic;
import com.cyrivan.game.world.FaithAgeLogic;
import com.cyrivan.game.world.GodConsecrationLogic;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.undeath.UndeathCorpseSyncPacket;
import com.cyrivan.network.undeath.UndeathMinionRosterPacket;
import com.cyrivan.network.undeath.UndeathMinionVisualPacket;
import com.cyrivan.network.undeath.UndeathPartyActionPacket;
import com.cyrivan.network.undeath.UndeathPossessionControlPacket;
import com.cyrivan.network.undeath.UndeathPossessionSyncPacket;
import com.cyrivan.network.undeath.UndeathSettingsPacket;
import com.cyrivan.registry.GodItems;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * Has only static members and a private constructor. The maps below are in-memory only, so they
 * start empty with each server run. Anything that must persist is written to the saved-data and
 * world-data stores, and some selections are reloaded from there on first read.
 */
public final class GodUndeathLogic {
    /**
     * Scoreboard tag on a corpse entity. isUndeathCorpse also requires either an entry in
     * ACTIVE_UNDEATH_CORPSES or the persisted expiry key, so the tag alone is not enough.
     */
    public static final String UNDEATH_CORPSE_TAG = "cyrivan_undeath_corpse";
    /**
     * Persistent-data key holding the game time at which a corpse expires. tickUndeathCorpse falls
     * back to it when the corpse has no entry in the in-memory map.
     */
    private static final String UNDEATH_CORPSE_EXPIRES_AT = "cyrivan_undeath_corpse_expires_at";
    /**
     * Flag written on the zombie body made for a slain player, so that body can be told apart from
     * ordinary mob corpses.
     */
    private static final String UNDEATH_PLAYER_CORPSE = "cyrivan_undeath_player_corpse";
    /**
     * Holds the slain player's profile name. Both display-name helpers return "Fallen " plus this
     * name ahead of any other name, and the roster snapshot copies it across.
     */
    private static final String UNDEATH_PLAYER_CORPSE_NAME = "cyrivan_undeath_player_corpse_name";
    /**
     * Favourite flag. It lives in a live minion's persistent data and is copied into its dormant
     * snapshot and back when the minion is restored.
     */
    private static final String UNDEATH_MINION_FAVORITE = "cyrivan_undeath_minion_favorite";
    /**
     * The three keys below form part of a roster summary written into each dormant snapshot. The
     * roster can show a stored minion from the tag alone, without loading the entity. The "level"
     * key holds the kills counter, which this class uses as the minion's level.
     */
    private static final String UNDEATH_MINION_ROSTER_NAME = "cyrivan_undeath_minion_roster_name";
    private static final String UNDEATH_MINION_ROSTER_LEVEL = "cyrivan_undeath_minion_roster_level";
    private static final String UNDEATH_MINION_ROSTER_XP_MULTIPLIER = "cyrivan_undeath_minion_roster_xp_multiplier";
    /**
     * Fixed modifier id for the ascended bonus. Because the id never changes,
     * applyAscendedStatBonus can find the modifier, compare it and replace it instead of stacking
     * a second copy.
     */
    private static final ResourceLocation ASCENDED_STAT_BONUS =
            ResourceLocation.fromNamespaceAndPath("cyrivan", "ascended_stats");
    /**
     * Health, maximum health and attack values are captured when the snapshot is written. They are
     * floored so the roster never shows negative health or a zero maximum.
     */
    private static final String UNDEATH_MINION_ROSTER_HEALTH = "cyrivan_undeath_minion_roster_health";
    private static final String UNDEATH_MINION_ROSTER_MAX_HEALTH = "cyrivan_undeath_minion_roster_max_health";
    private static final String UNDEATH_MINION_ROSTER_ATTACK = "cyrivan_undeath_minion_roster_attack";
    /**
     * When this flag is set on a dying minion, storeDeadUndeathMinion leaves it alone, so the body
     * dies normally instead of being saved for revival.
     */
    private static final String UNDEATH_MINION_RELEASE_FOR_LOOT = "cyrivan_undeath_minion_release_for_loot";
    /**
     * Health 0 makes the vanilla death tick advance deathTime every tick. The corpse code lifts
     * health to 1 once deathTime reaches this value minus one, which takes the mob out of the
     * dying state, and pins deathTime here so the body stays in its final pose.
     */
    private static final int CORPSE_DEATH_ANIMATION_TICKS = 20;
    /**
     * Interval passed to UndeathMinionTargetPolicy.shouldScan. It thins out the area search for
     * ambient targets, the costliest step in target resolution.
     */
    private static final int UNDEATH_AMBIENT_TARGET_SCAN_INTERVAL_TICKS = 10;
    /**
     * Resolved once, when the class is initialised. If the lookup fails, the IllegalStateException
     * makes class initialisation fail, so no method of this class can run.
     */
    private static final Field LIVING_ENTITY_DEATH_TIME = resolveLivingEntityDeathTime();

    /**
     * center is fixed when the ability is cast. getActiveHeartZone returns a copy centred on the
     * current anchor instead, so the zone moves with the caster. untilTick is compared with the
     * player's own tickCount.
     */
    public record UndeathsHeartZone(BlockPos center, ResourceKey<Level> dimension, int untilTick) {
    }

    /**
     * Stored under the target's UUID. untilTick is checked against the owner's tickCount, not the
     * target's, so expiry follows the caster's clock.
     */
    record UndeathsGripMark(UUID ownerId, int untilTick) {
    }

    /**
     * Keyed by player UUID. An entry is dropped once its untilTick passes, in
     * cleanupExpiredAbilities, or when the player's state is cleared.
     */
    private static final Map<UUID, UndeathsHeartZone> ACTIVE_UNDEATHS_HEART = new ConcurrentHashMap<>();
    /**
     * Keyed by the marked entity's UUID, so each entity carries at most one mark. A new grip
     * replaces the earlier mark whoever cast it.
     */
    private static final Map<UUID, UndeathsGripMark> ACTIVE_UNDEATHS_GRIP = new ConcurrentHashMap<>();
    /**
     * Cache of each player's necromancy choice, filled lazily from saved data by
     * getSelectedNecromancyMode.
     */
    private static final Map<UUID, NecromancyMode> SELECTED_NECROMANCY = new ConcurrentHashMap<>();
    /**
     * Cache of each player's command mode, filled lazily from saved data, in the same way as the
     * necromancy cache.
     */
    private static final Map<UUID, UndeathCommandMode> SELECTED_UNDEATH_COMMANDS = new ConcurrentHashMap<>();
    /**
     * Maps an owner to one entity UUID that all of that owner's minions prefer as a target, ahead
     * of threats and grip marks.
     */
    private static final Map<UUID, UUID> ACTIVE_UNDEATH_DIRECT_TARGETS = new ConcurrentHashMap<>();
    /**
     * Maps a possessing player to the UUID of the host minion. isPossessingHost scans the values,
     * which is the only reverse lookup from host to player.
     */
    private static final Map<UUID, UUID> ACTIVE_UNDEATH_POSSESSIONS = new ConcurrentHashMap<>();
    /**
     * The latest sanitised control packet from each possessing player, stamped with the player's
     * tickCount so stale input can be detected.
     */
    private static final Map<UUID, UndeathPossessionControlState> UNDEATH_POSSESSION_INPUTS = new ConcurrentHashMap<>();
    /**
     * A cached total of active plus dormant minions per owner. recountOwnedUndeathMinions
     * overwrites it, and the increment and decrement helpers adjust it between recounts.
     */
    private static final Map<UUID, Integer> ACTIVE_MINION_COUNTS = new ConcurrentHashMap<>();
    /**
     * Keyed by corpse entity UUID. Holds the owner who may raise the corpse, its dimension and its
     * expiry time. Client corpse syncs are built from this map.
     */
    private static final Map<UUID, UndeathCorpseState> ACTIVE_UNDEATH_CORPSES = new ConcurrentHashMap<>();

    private GodUndeathLogic() {
    }

    /**
     * Looks the field up by its literal name and makes it accessible, so the death timer can be
     * read and written from outside the entity class.
     */
    private static Field resolveLivingEntityDeathTime() {
        try {
            Field field = LivingEntity.class.getDeclaredField("deathTime");
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Unable to access LivingEntity deathTime", exception);
        }
    }

    /**
     * Reads the current death timer through the reflected field. An access failure becomes an
     * IllegalStateException instead of a checked exception.
     */
    private static int getLivingDeathTime(LivingEntity entity) {
        try {
            return LIVING_ENTITY_DEATH_TIME.getInt(entity);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Unable to read LivingEntity deathTime", exception);
        }
    }

    /**
     * Writes the death timer. The corpse code uses it to hold, restart or clear the death
     * animation.
     */
    private static void setLivingDeathTime(LivingEntity entity, int deathTime) {
        try {
            LIVING_ENTITY_DEATH_TIME.setInt(entity, deathTime);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Unable to write LivingEntity deathTime", exception);
        }
    }

    /**
     * Applies a translatable name but keeps it hidden, so in vanilla it shows only when the entity
     * is looked at. Any Throwable is logged and swallowed, so a mob type that rejects names cannot
     * abort corpse creation or reanimation.
     */
    private static void tryApplyUndeathCustomName(Mob mob, Component customName) {
        if (mob == null) {
            return;
        }
        try {
            mob.setCustomName(customName);
            mob.setCustomNameVisible(false);
        } catch (Throwable throwable) {
            CyriVan.LOGGER.warn("Skipping undeath custom name for entity type {} because the name update failed.", mob.getType(), throwable);
        }
    }

    /**
     * Removes the custom name with the same guard. It runs before a corpse is killed for loot, so
     * the dead mob no longer carries the corpse label.
     */
    private static void tryClearUndeathCustomName(Mob mob) {
        if (mob == null) {
            return;
        }
        try {
            mob.setCustomName(null);
            mob.setCustomNameVisible(false);
        } catch (Throwable throwable) {
            CyriVan.LOGGER.warn("Skipping undeath custom name clear for entity type {} because the name update failed.", mob.getType(), throwable);
        }
    }

    /**
     * Drops every per-player in-memory entry here and in the helper logic classes. Grip marks
     * (keyed by target), corpses, minions and saved data are left alone;
     * clearOwnedUndeathMinionsAfterAlignmentLoss handles those.
     */
    public static void clearPlayerState(UUID playerId) {
        DeathsHeartLogic.clearOwner(playerId);
        UndeadMendLogic.clear(playerId);
        ACTIVE_UNDEATHS_HEART.remove(playerId);
        UndeathSenseLogic.clear(playerId);
        SELECTED_NECROMANCY.remove(playerId);
        SELECTED_UNDEATH_COMMANDS.remove(playerId);
        ACTIVE_UNDEATH_DIRECT_TARGETS.remove(playerId);
        ACTIVE_UNDEATH_POSSESSIONS.remove(playerId);
        UNDEATH_POSSESSION_INPUTS.remove(playerId);
        ACTIVE_MINION_COUNTS.remove(playerId);
    }

    /**
     * Tears down everything a former undeath player owns. Possession is released first, so no
     * entry points at a host that is about to be discarded. Loaded minions are then removed from
     * teams and the registry before they are discarded. Dormant snapshots, party layouts and the
     * guard point are reset in storage.
     */
    public static void clearOwnedUndeathMinionsAfterAlignmentLoss(ServerPlayer player) {
        UUID ownerId = player.getUUID();
        MinecraftServer server = player.serverLevel().getServer();
        releaseUndeathPossession(player, false);
        for (Mob mob : listActiveOwnedUndeathMinions(player)) {
            GodAlignmentTeams.removeEntityFromAlignmentTeams(server, mob);
            UndeathMinionRegistry.forget(mob);
            mob.discard();
        }
        CyriVanWorldData.get(player.serverLevel()).clearDormantUndeathMinions(ownerId);
        CyriVanSavedData.get(player.serverLevel()).setUndeathParties(ownerId, UndeathPartyLayouts.DEFAULT);
        CyriVanSavedData.get(player.serverLevel()).setUndeathGuardPoint(ownerId, null);
        // Grip marks are keyed by target, so each is matched by owner id instead of being removed
        // by key.
        ACTIVE_UNDEATHS_GRIP.entrySet().removeIf(entry -> ownerId.equals(entry.getValue().ownerId()));
        // The predicate also discards the corpse entity when it is loaded. A corpse whose level or
        // chunk is not loaded only loses its map entry. Its tag and expiry key stay, and
        // tickUndeathCorpse expires it later through the persisted-expiry path.
        ACTIVE_UNDEATH_CORPSES.entrySet().removeIf(entry -> {
            UndeathCorpseState corpse = entry.getValue();
            if (!ownerId.equals(corpse.ownerId())) {
                return false;
            }
            ServerLevel corpseLevel = server.getLevel(corpse.dimension());
            Entity corpseEntity = corpseLevel == null ? null : corpseLevel.getEntity(entry.getKey());
            if (corpseEntity != null) {
                corpseEntity.discard();
            }
            return true;
        });
        // Runs last, after the loops above have read the per-player maps, and is followed by a
        // corpse sync so clients drop the removed markers.
        clearPlayerState(ownerId);
        syncUndeathCorpseStatesForAll(server);
    }

    public static void clearGripMark(UUID entityId) {
        ACTIVE_UNDEATHS_GRIP.remove(entityId);
    }

    /**
     * A null server clears every mark. Otherwise a mark goes when its owner is offline or dead,
     * its untilTick is not ahead of the owner's tickCount, or the owner no longer has the undeath
     * alignment.
     */
    public static void cleanupExpiredGripMarks(MinecraftServer server) {
        if (server == null) {
            ACTIVE_UNDEATHS_GRIP.clear();
            return;
        }
        ACTIVE_UNDEATHS_GRIP.entrySet().removeIf(entry -> {
            UndeathsGripMark mark = entry.getValue();
            if (mark == null) {
                return true;
            }
            ServerPlayer owner = server.getPlayerList().getPlayer(mark.ownerId());
            if (owner == null || !owner.isAlive() || mark.untilTick() <= owner.tickCount) {
                return true;
            }
            CyriVanSavedData.DivineAlignment alignment = CyriVanSavedData.get(owner.serverLevel()).getAlignment(owner.getUUID()).orElse(null);
            return alignment == null || alignment.godType() != GodType.UNDEATH;
        });
    }

    /**
     * Removes every owner's directed target that refers to this entity, so no minion keeps chasing
     * a stale id.
     */
    public static void clearDirectedTargetReferences(UUID entityId) {
        ACTIVE_UNDEATH_DIRECT_TARGETS.entrySet().removeIf(entry -> entry.getValue().equals(entityId));
    }

    public static boolean hasActivePossession(ServerPlayer player) {
        return player != null && ACTIVE_UNDEATH_POSSESSIONS.containsKey(player.getUUID());
    }

    public static UUID getPossessedHostId(ServerPlayer player) {
        return player == null ? null : ACTIVE_UNDEATH_POSSESSIONS.get(player.getUUID());
    }

    /**
     * Tells the client whether it is possessing and, if so, the host's network entity id. It sends
     * -1 when no owned host resolves. The map entry itself is left to maintainUndeathPossession to
     * release.
     */
    public static void syncUndeathPossessionState(ServerPlayer player) {
        if (player == null) {
            return;
        }
        UUID hostId = getPossessedHostId(player);
        Mob host = hostId == null ? null : findOwnedUndeathMinion(player, hostId);
        if (host == null) {
            CyriVanNetwork.sendToPlayer(player, new UndeathPossessionSyncPacket(false, -1));
            return;
        }
        CyriVanNetwork.sendToPlayer(player, new UndeathPossessionSyncPacket(true, host.getId()));
    }

    /**
     * Sends the viewer only the corpses in the viewer's current dimension, with that dimension's
     * id, so the client can mark bodies near it. The dimension keys are compared by reference.
     */
    public static void syncUndeathCorpseStates(ServerPlayer viewer) {
        if (viewer == null) {
            return;
        }
        List<UUID> corpses = new ArrayList<>();
        ResourceKey<Level> viewerDimension = viewer.serverLevel().dimension();
        for (var entry : ACTIVE_UNDEATH_CORPSES.entrySet()) {
            if (entry.getValue().dimension() == viewerDimension) {
                corpses.add(entry.getKey());
            }
        }
        CyriVanNetwork.sendToPlayer(viewer, new UndeathCorpseSyncPacket(viewerDimension.location().toString(), corpses));
    }

    /**
     * Re-sends each online player's own filtered list. It is called after every change to the
     * corpse map.
     */
    public static void syncUndeathCorpseStatesForAll(MinecraftServer server) {
        if (server == null) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            syncUndeathCorpseStates(player);
        }
    }

    /**
     * Checks whether any player possesses this host. It scans all possession values, so the cost
     * grows with the number of possessing players.
     */
    public static boolean isPossessingHost(UUID hostId) {
        return hostId != null && ACTIVE_UNDEATH_POSSESSIONS.containsValue(hostId);
    }

    /**
     * Puts every loaded minion of the player into dormant storage. It starts from the records
     * already stored and appends a snapshot of each active minion. Each minion is released from
     * possession, removed from the registry and discarded. The list is written back in one
     * replace, and the cached count is dropped.
     */
    public static void storeDormantUndeathMinions(ServerPlayer player) {
        MinecraftServer server = player.serverLevel().getServer();
        CyriVanWorldData worldData = CyriVanWorldData.get(player.serverLevel());
        List<CyriVanWorldData.DormantUndeathMinion> dormantMinions = new ArrayList<>(storedMinions(player));
        for (Mob mob : listActiveOwnedUndeathMinions(player)) {
            CompoundTag entityTag = createDormantUndeathMinionTag(mob);
            dormantMinions.add(new CyriVanWorldData.DormantUndeathMinion(player.getUUID(), mob.level().dimension(), entityTag));
            if (isPossessingHost(mob.getUUID())) {
                releaseUndeathPossessionForHost(mob.getUUID(), server);
            }
            UndeathMinionRegistry.forget(mob);
            mob.discard();
        }
        worldData.replaceDormantUndeathMinions(player.getUUID(), dormantMinions);
        ACTIVE_MINION_COUNTS.remove(player.getUUID());
    }

    /**
     * Moves an undeath player's loaded minions that sit in another dimension to the player. Each
     * one is snapshotted, discarded and then restored at once next to the player. Minions already
     * in the player's dimension are skipped. Transfers that cannot be placed are kept as manually
     * stored records, so they are not lost.
     */
    public static void transferActiveUndeathMinionsToPlayerDimension(ServerPlayer player) {
        CyriVanSavedData.DivineAlignment alignment = CyriVanSavedData.get(player.serverLevel()).getAlignment(player.getUUID()).orElse(null);
        if (alignment == null || alignment.godType() != GodType.UNDEATH) {
            return;
        }
        MinecraftServer server = player.serverLevel().getServer();
        CyriVanWorldData worldData = CyriVanWorldData.get(player.serverLevel());
        List<CyriVanWorldData.DormantUndeathMinion> failedTransfers = new ArrayList<>();
        for (Mob mob : listActiveOwnedUndeathMinions(player)) {
            if (mob.level().dimension() == player.serverLevel().dimension()) {
                continue;
            }
            CompoundTag entityTag = createDormantUndeathMinionTag(mob);
            if (isPossessingHost(mob.getUUID())) {
                releaseUndeathPossessionForHost(mob.getUUID(), server);
            }
            UndeathMinionRegistry.forget(mob);
            mob.discard();
            CyriVanWorldData.DormantUndeathMinion transferred = new CyriVanWorldData.DormantUndeathMinion(
                    player.getUUID(), player.serverLevel().dimension(), entityTag, 0L, true);
            if (!restoreDormantUndeathMinion(player, server, transferred)) {
                failedTransfers.add(transferred);
            }
        }
        for (CyriVanWorldData.DormantUndeathMinion failedTransfer : failedTransfers) {
            worldData.addDormantUndeathMinion(failedTransfer);
        }
        recountOwnedUndeathMinions(player);
    }

    /**
     * Brings stored minions back, for example when the player joins. A player without the undeath
     * alignment has all dormant records wiped. Otherwise the records are sorted by the current
     * party's ranking and restored in that order. Each successful restore uses up one free active
     * slot, and everything left over is written back as the new dormant list.
     */
    public static void restoreDormantUndeathMinions(ServerPlayer player, CyriVanSavedData data, CyriVanWorldData worldData) {
        CyriVanSavedData.DivineAlignment alignment = data.getAlignment(player.getUUID()).orElse(null);
        if (alignment == null || alignment.godType() != GodType.UNDEATH) {
            worldData.clearDormantUndeathMinions(player.getUUID());
            return;
        }
        List<CyriVanWorldData.DormantUndeathMinion> dormantMinions = storedMinions(player);
        if (dormantMinions.isEmpty()) {
            return;
        }
        MinecraftServer server = player.serverLevel().getServer();
        long gameTime = player.serverLevel().getGameTime();
        int activeSlots = UndeathMinionRosterPolicy.availableActiveSlots(
                getUndeathActiveMinionLimit(alignment),
                countActiveOwnedUndeathMinions(player));
        UndeathPartyLayouts.Party party = partyLayouts(player).current();
        dormantMinions = orderedPartyMinions(dormantMinions, party);
        List<CyriVanWorldData.DormantUndeathMinion> remainingMinions = new ArrayList<>();
        for (CyriVanWorldData.DormantUndeathMinion dormantMinion : dormantMinions) {
            // A record stays stored if the player stored it by hand, if its revive time is still
            // ahead, or if it is a fallen minion (revive tick above 0) outside the current party.
            // Ready fallen minions therefore come back only with their party. Records that are
            // neither manual nor fallen come back whatever the party.
            if (dormantMinion.manuallyStored()
                    || dormantMinion.reviveAtTick() > gameTime
                    || (dormantMinion.reviveAtTick() > 0L
                    && !party.includes(getDormantUndeathMinionSlotId(dormantMinion)))) {
                remainingMinions.add(dormantMinion);
                continue;
            }
            if (activeSlots <= 0) {
                remainingMinions.add(dormantMinion);
                continue;
            }
            if (!restoreDormantUndeathMinion(player, server, dormantMinion)) {
                remainingMinions.add(dormantMinion);
                continue;
            }
            activeSlots--;
        }
        worldData.replaceDormantUndeathMinions(player.getUUID(), remainingMinions);
        recountOwnedUndeathMinions(player);
    }

    /**
     * Returns true only when a live minion for this record ends up in the world. Callers keep the
     * record in storage on false.
     */
    private static boolean restoreDormantUndeathMinion(
            ServerPlayer player,
            MinecraftServer server,
            CyriVanWorldData.DormantUndeathMinion dormantMinion) {

        // Guards against duplicates. If any loaded level holds an entity with the snapshot's UUID,
        // a non-owned or non-mob entity blocks the restore. A live, uncommitted owned minion is
        // counted as already restored. A committed or dead body is discarded before a fresh copy
        // is loaded.
        UUID savedId = dormantMinion.entityId();
        if (savedId != null) {
            for (ServerLevel loadedLevel : server.getAllLevels()) {
                Entity existing = loadedLevel.getEntity(savedId);
                if (existing == null) {
                    continue;
                }
                if (!(existing instanceof Mob old) || !GodCombatLogic.isOwnedUndeathMinion(player, old)) {
                    return false;
                }
                // storeDeadUndeathMinion sets this flag once a dying body has been snapshotted, so
                // such a body is never treated as the live copy.
                if (old.isAlive()
                        && !old.getPersistentData().getBoolean(
                        "cyrivan_undeath_recovery_committed")) {
                    UndeathMinionRegistry.observe(old);
                    return true;
                }
                old.discard();
            }
        }
        ServerLevel level = player.serverLevel();
        CompoundTag restoredTag = dormantMinion.entityTag();
        // The tag passed on is the record's own object, not a copy.
        UndeathMinionRecovery.cleanSnapshot(restoredTag);

        // Builds the entity, with any passengers, from the snapshot without adding it to the
        // level. The identity callback returns the loaded entity unchanged.
        Entity entity = EntityType.loadEntityRecursive(restoredTag, level, loaded -> loaded);
        if (entity instanceof Mob mob) {
            // Clears the committed flag carried over from the death snapshot and re-stamps the
            // owner, so the body is treated as a live minion of this player.
            mob.getPersistentData().remove("cyrivan_undeath_recovery_committed");
            mob.getPersistentData().putUUID(GodTuning.undeathMinionOwnerKey(), player.getUUID());
            initializeUndeathMinionStats(mob);
            // A fallen minion returns at full health. A stored minion gets the health
            // UndeathStorageRecovery works out from the time it has spent in storage, measured on
            // the overworld clock.
            mob
                    .setHealth(
                            (float)
                                    (dormantMinion.reviveAtTick() > 0L
                                            ? mob.getMaxHealth()
                                            : UndeathStorageRecovery.healthAt(
                                            dormantMinion.entityTag(),
                                            storageTime(player),
                                            mob.getMaxHealth(),
                                            mob.getHealth())));
            // Saves health as a fraction of the maximum, with a denominator of at least 1. After
            // the mob joins the level it is reapplied, so a change in maximum health on joining
            // keeps the proportion. For example, 14 of 20 gives 0.7, which becomes 21 if the
            // maximum turns out to be 30.
            float recoveredFraction = mob.getHealth() / Math.max(1.0F, mob.getMaxHealth());
            if (dormantMinion.entityTag().getBoolean(UNDEATH_MINION_FAVORITE)) {
                mob.getPersistentData().putBoolean(UNDEATH_MINION_FAVORITE, true);
            }

            // On failure the mob was never added to the level, so nothing needs discarding.
            if (!placeDormantMinionNearPlayer(level, player, mob)) {
                return false;
            }

            GodAlignmentTeams.bindMinionToOwnerTeam(level, player, mob);
            // The team binding is undone on failure, so a rejected mob does not stay listed on the
            // owner's team.
            if (!level.addFreshEntity(mob)) {
                UndeathMinionRegistry.forget(mob);
                GodAlignmentTeams.removeEntityFromAlignmentTeams(server, mob);
                return false;
            }
            mob.setHealth(mob.getMaxHealth() * recoveredFraction);
            // Joining can succeed and still leave the mob dead, or leave another entity under this
            // UUID. In either case the registry and team entries are undone and the copy is
            // discarded.
            if (!mob.isAlive() || level.getEntity(mob.getUUID()) != mob) {
                UndeathMinionRegistry.forget(mob);
                GodAlignmentTeams.removeEntityFromAlignmentTeams(server, mob);
                if (!mob.isRemoved()) {
                    mob.discard();
                }
                return false;
            }
            UndeathMinionRegistry.observe(mob);
            return true;
        }
        return false;
    }

    /**
     * Searches square rings of radius 1 to 4 around the player's block. Only the perimeter cells
     * of each ring are tried, since the inside was covered by smaller radii. Each cell is tried at
     * heights -1 to 2, which makes 80 columns and 320 positions in all. The first clear box wins;
     * otherwise the mob is tried once, 1.5 blocks behind the player's horizontal look.
     */
    private static boolean placeDormantMinionNearPlayer(
            ServerLevel level, ServerPlayer player, Mob mob) {

        BlockPos origin = player.blockPosition();
        for (int radius = 1; radius <= 4; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Skips cells inside the ring. At radius 2, only the 16 cells with |dx| or
                    // |dz| equal to 2 are tried.
                    if (Math.abs(dx) != radius && Math.abs(dz) != radius) {
                        continue;
                    }
                    for (int dy = -1; dy <= 2; dy++) {
                        double x = origin.getX() + dx + 0.5D;
                        double y = origin.getY() + dy;
                        double z = origin.getZ() + dz + 0.5D;
                        mob.moveTo(x, y, z, player.getYRot(), player.getXRot());
                        if (isMinionPlacementClear(level, mob)) {
                            return true;
                        }
                    }
                }
            }
        }
        Vec3 look = player.getLookAngle();
        mob.moveTo(
                player.getX() - look.x * 1.5D,
                player.getY(),
                player.getZ() - look.z * 1.5D,
                player.getYRot(),
                player.getXRot());
        return isMinionPlacementClear(level, mob);
    }

    /**
     * A position counts as clear only if the mob's box lies within build height and the world
     * border, every chunk under the box is loaded, and the box collides with nothing.
     */
    private static boolean isMinionPlacementClear(
            ServerLevel level, Mob mob) {

        AABB box = mob.getBoundingBox();
        return box.minY >= level.getMinBuildHeight()
                && box.maxY <= level.getMaxBuildHeight()
                && level.getWorldBorder().isWithinBounds(box)
                && level.hasChunksAt(
                BlockPos.containing(
                        box.minX,
                        box.minY,
                        box.minZ),
                BlockPos.containing(
                        box.maxX,
                        box.maxY,
                        box.maxZ))
                && level.noCollision(mob, box);
    }

    /**
     * Builds the snapshot that dormant storage keeps. saveWithoutId leaves out the type id, so it
     * is added back for EntityType.loadEntityRecursive. Death, hurt, fall and fire timers are
     * removed so a restored mob starts clean. Health is floored at 1 so a dying minion does not
     * come back at 0. The roster summary, the size recovery cap and the storage start time are
     * written last.
     */
    static CompoundTag createDormantUndeathMinionTag(Mob mob) {
        CompoundTag entityTag = new CompoundTag();
        mob.saveWithoutId(entityTag);
        entityTag.putString("id", EntityType.getKey(mob.getType()).toString());
        UndeathMinionRecovery.cleanSnapshot(entityTag);
        entityTag.remove("DeathTime");
        entityTag.remove("HurtTime");
        entityTag.remove("HurtByTimestamp");
        entityTag.remove("FallDistance");
        entityTag.remove("Fire");
        entityTag.putFloat("Health", Math.max(1.0F, mob.getHealth()));
        writeUndeathMinionRosterSummary(mob, entityTag);
        entityTag.putDouble(
                "cyrivan_undeath_recovery_maximum",
                UndeathMinionSize.recoveryMaximum(mob));
        UndeathStorageRecovery.initialize(entityTag, storageTime(mob));
        return entityTag;
    }

    /**
     * Every storage timestamp comes from the overworld clock, so stored and restored times agree
     * whichever dimension the minion was in. It requires a server-side entity.
     */
    private static long storageTime(Entity entity) {
        return entity.getServer().overworld().getGameTime();
    }

    /**
     * Reads the player's dormant records through world data, passing the current storage time
     * along with the owner.
     */
    private static List<CyriVanWorldData.DormantUndeathMinion> storedMinions(
            ServerPlayer player) {

        return CyriVanWorldData.get(player.serverLevel())
                .dormantUndeathMinionsFor(
                        player.getUUID(),
                        storageTime(player));
    }

    /**
     * Lists every slot id the player owns, dormant first and then active. It is the membership set
     * that party layouts are reconciled against.
     */
    private static List<UUID> partyMemberIds(ServerPlayer player) {
        ArrayList<UUID> members = new ArrayList<>();
        for (CyriVanWorldData.DormantUndeathMinion minion : storedMinions(player)) {
            members.add(getDormantUndeathMinionSlotId(minion));
        }
        for (Mob mob : listActiveOwnedUndeathMinions(player)) {
            members.add(mob.getUUID());
        }
        return members;
    }

    /**
     * Reconciles the saved layouts with the current members and writes the result straight back,
     * so even a read of the layouts stores them.
     */
    private static UndeathPartyLayouts partyLayouts(ServerPlayer player) {
        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        UndeathPartyLayouts layouts = data.getUndeathParties(player.getUUID())
                .observe(partyMemberIds(player));
        data.setUndeathParties(player.getUUID(), layouts);
        return layouts;
    }

    /**
     * Sorts records by their rank in the given party. The sort is stable, so records with equal
     * rank keep their stored order. The returned list cannot be modified.
     */
    private static List<CyriVanWorldData.DormantUndeathMinion> orderedPartyMinions(
            List<CyriVanWorldData.DormantUndeathMinion> minions,
            UndeathPartyLayouts.Party party) {

        return minions.stream()
                .sorted(Comparator.comparingInt(minion -> party.rank(getDormantUndeathMinionSlotId(minion))))
                .toList();
    }

    /**
     * Applies a client party edit for an undeath player. Only party indexes 0 to 2 are accepted.
     * Move and toggle act only on members the player owns; other requests leave the layouts
     * unchanged. The roster is sent back even for rejected packets, so the client returns to the
     * server's view.
     */
    public static void handlePartyAction(
            ServerPlayer player,
            UndeathPartyActionPacket packet) {

        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        CyriVanSavedData.DivineAlignment alignment = data.getAlignment(player.getUUID()).orElse(null);
        if (alignment == null || alignment.godType() != GodType.UNDEATH) {
            return;
        }
        UndeathPartyLayouts layouts = partyLayouts(player);
        if (packet.party() >= 0 && packet.party() < 3) {
            HashSet<UUID> owned = new HashSet<>(partyMemberIds(player));
            layouts =
                    switch (packet.action()) {
                        case SELECT -> layouts.select(packet.party());
                        case RENAME -> layouts.rename(packet.party(), packet.name());
                        case UP -> owned.contains(packet.member())
                                ? layouts.move(packet.party(), packet.member(), -1, owned)
                                : layouts;
                        case DOWN -> owned.contains(packet.member())
                                ? layouts.move(packet.party(), packet.member(), 1, owned)
                                : layouts;
                        case TOGGLE -> owned.contains(packet.member())
                                ? layouts.toggle(packet.party(), packet.member())
                                : layouts;
                    };
            data.setUndeathParties(player.getUUID(), layouts);
        }
        sendUndeathMinionRoster(player, alignment);
    }

    /**
     * Removes a member from every saved party layout after it is released, so its slot id stops
     * affecting ordering.
     */
    private static void forgetPartyMember(ServerPlayer player, UUID member) {
        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        data.setUndeathParties(player.getUUID(), data.getUndeathParties(player.getUUID()).forget(member));
    }

    /**
     * Copies the stats the roster shows into the snapshot. The multiplier is floored at 0.1,
     * health at 0, maximum health at 1 and attack at 0. The favourite key is written or removed to
     * match the live flag, so an old value cannot linger.
     */
    private static void writeUndeathMinionRosterSummary(Mob mob, CompoundTag entityTag) {
        entityTag.put(
                "cyrivan_undeath_roster_details",
                UndeathMinionStats.capture(mob).save());
        CompoundTag persistentData = mob.getPersistentData();
        entityTag.putString(UNDEATH_MINION_ROSTER_NAME, getUndeathMinionDisplayName(mob));
        entityTag.putInt(UNDEATH_MINION_ROSTER_LEVEL, getUndeathMinionKills(mob));
        entityTag.putDouble(
                UNDEATH_MINION_ROSTER_XP_MULTIPLIER,
                Math.max(
                        0.1D,
                        persistentData.getDouble(GodTuning.undeathMinionExperienceMultiplierKey())));
        entityTag.putDouble(UNDEATH_MINION_ROSTER_HEALTH, Math.max(0.0D, mob.getHealth()));
        entityTag.putDouble(UNDEATH_MINION_ROSTER_MAX_HEALTH, Math.max(1.0D, mob.getMaxHealth()));
        entityTag.putDouble(
                UNDEATH_MINION_ROSTER_ATTACK,
                Math.max(0.0D, GodCombatLogic.getUndeathMinionAttackDamage(mob)));
        if (persistentData.getBoolean(UNDEATH_MINION_FAVORITE)) {
            entityTag.putBoolean(UNDEATH_MINION_FAVORITE, true);
        } else {
            entityTag.remove(UNDEATH_MINION_FAVORITE);
        }
        if (persistentData.contains(UNDEATH_PLAYER_CORPSE_NAME)) {
            entityTag.putString(
                    UNDEATH_PLAYER_CORPSE_NAME,
                    persistentData.getString(UNDEATH_PLAYER_CORPSE_NAME));
        }
    }

    /**
     * Counts loaded minions plus dormant records and caches the total. A total of 0 removes the
     * cache entry instead of storing a zero.
     */
    public static int recountOwnedUndeathMinions(ServerPlayer player) {
        UUID ownerId = player.getUUID();
        int count = countActiveOwnedUndeathMinions(player);
        count += storedMinions(player).size();
        if (count <= 0) {
            ACTIVE_MINION_COUNTS.remove(ownerId);
            return 0;
        }
        ACTIVE_MINION_COUNTS.put(ownerId, count);
        return count;
    }

    private static int countActiveOwnedUndeathMinions(ServerPlayer player) {
        return listActiveOwnedUndeathMinions(player).size();
    }

    /**
     * Only minions the registry sees as loaded are listed; unloaded ones are not counted as
     * active.
     */
    private static List<Mob> listActiveOwnedUndeathMinions(ServerPlayer player) {
        return UndeathMinionRegistry.loadedMinions(player.serverLevel().getServer(), player.getUUID());
    }

    /**
     * Gods and followers get separate limits on how many minions can be in the world at once.
     */
    private static int getUndeathActiveMinionLimit(
            CyriVanSavedData.DivineAlignment alignment) {

        return alignment.role() == DivineRole.GOD
                ? GodTuning.undeathMinionGodLimit()
                : GodTuning.undeathMinionFollowerLimit();
    }

    /**
     * The total limit is the active limit plus role-specific storage slots. Dormant minions count
     * against it along with active ones.
     */
    static int getUndeathTotalMinionLimit(
            CyriVanSavedData.DivineAlignment alignment) {

        int storageSlots =
                alignment.role() == DivineRole.GOD
                        ? GodTuning.undeathMinionGodStorageExtraSlots()
                        : GodTuning.undeathMinionFollowerStorageExtraSlots();
        return getUndeathActiveMinionLimit(alignment) + storageSlots;
    }

    /**
     * Runs a roster button press for an undeath player. A null action or "refresh" is treated as
     * "open", and an unknown action changes nothing. A failed change shows an "entry changed"
     * message, except for open, and for recall, which shows its own messages. The roster is always
     * resent.
     */
    public static void handleUndeathMinionRosterAction(ServerPlayer player, String action, UUID slotId) {
        CyriVanSavedData.DivineAlignment alignment = CyriVanSavedData.get(player.serverLevel()).getAlignment(player.getUUID()).orElse(null);
        if (alignment == null || alignment.godType() != GodType.UNDEATH) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.wrong_god", GodType.UNDEATH.displayName()));
            return;
        }

        String normalizedAction = action != null && !"refresh".equals(action) ? action : "open";
        boolean changed =
                switch (normalizedAction) {
                    case "store" -> storeRosterMinion(player, slotId);
                    case "recall" -> recallRosterMinion(player, alignment, slotId);
                    case "release" -> releaseRosterMinion(player, slotId);
                    case "favorite" -> toggleRosterMinionFavorite(player, slotId);
                    case "normal_size" -> resizeRosterMinion(player, slotId, true);
                    case "full_growth" -> resizeRosterMinion(player, slotId, false);
                    default -> false;
                };

        if (changed) {
            recountOwnedUndeathMinions(player);
        } else if (!"open".equals(normalizedAction) && !"recall".equals(normalizedAction)) {
            GodSupportLogic.showTransientPlayerMessage(
                    player,
                    Component.translatable("cyrivan.undeath_roster.entry_changed"));
        }
        sendUndeathMinionRoster(player, alignment);
    }

    private static void sendUndeathMinionRoster(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        CyriVanNetwork.sendToPlayer(player, minionRoster(player, alignment));
    }

    /**
     * Builds the roster packet. Active minions are read from their live data and dormant ones from
     * their snapshot summary. All entries are then sorted by rank in the current party. The packet
     * carries the active and total counts against their limits, plus the layouts.
     */
    public static UndeathMinionRosterPacket minionRoster(
            ServerPlayer player,
            CyriVanSavedData.DivineAlignment alignment) {

        long gameTime = player.serverLevel().getGameTime();
        int activeLimit = getUndeathActiveMinionLimit(alignment);
        int totalLimit = getUndeathTotalMinionLimit(alignment);
        List<Mob> activeMinions = listActiveOwnedUndeathMinions(player);
        List<CyriVanWorldData.DormantUndeathMinion> dormantMinions = storedMinions(player);

        List<UndeathMinionRosterPacket.Entry> entries = new ArrayList<>(activeMinions.size() + dormantMinions.size());
        // A missing multiplier is shown as 1.0, not as the floor, since a live minion may not have
        // rolled one yet.
        for (Mob mob : activeMinions) {
            CompoundTag persistentData = mob.getPersistentData();
            double multiplier =
                    persistentData.contains(GodTuning.undeathMinionExperienceMultiplierKey())
                            ? persistentData.getDouble(GodTuning.undeathMinionExperienceMultiplierKey())
                            : 1.0D;
            entries.add(new UndeathMinionRosterPacket.Entry(
                    mob.getUUID(),
                    getUndeathMinionDisplayName(mob),
                    "active",
                    getUndeathMinionKills(mob),
                    Math.max(0.1D, multiplier),
                    Math.max(0.0D, mob.getHealth()),
                    Math.max(1.0D, mob.getMaxHealth()),
                    Math.max(0.0D, GodCombatLogic.getUndeathMinionAttackDamage(mob)),
                    0L,
                    persistentData.getBoolean(UNDEATH_MINION_FAVORITE),
                    UndeathMinionStats.capture(mob)));
        }

        for (CyriVanWorldData.DormantUndeathMinion dormantMinion : dormantMinions) {
            CompoundTag entityTag = dormantMinion.entityTag();
            // Rounds the remaining revive time up to whole seconds and never goes below 0. For
            // example, 41 ticks left gives (41 + 19) / 20 = 3 seconds, and a past revive tick
            // gives 0.
            long reviveSeconds = Math.max(0L, (dormantMinion.reviveAtTick() - gameTime + 19L) / 20L);
            entries.add(new UndeathMinionRosterPacket.Entry(
                    getDormantUndeathMinionSlotId(dormantMinion),
                    getDormantUndeathMinionDisplayName(entityTag),
                    reviveSeconds > 0L ? "fallen" : "stored",
                    entityTag.getInt(UNDEATH_MINION_ROSTER_LEVEL),
                    Math.max(0.1D, entityTag.getDouble(UNDEATH_MINION_ROSTER_XP_MULTIPLIER)),
                    dormantMinion.reviveAtTick() > 0L && reviveSeconds == 0L
                            ? Math.max(1.0D, entityTag.getDouble(UNDEATH_MINION_ROSTER_MAX_HEALTH))
                            : UndeathStorageRecovery.healthAt(
                                    entityTag,
                                    storageTime(player),
                                    Math.max(1.0D, entityTag.getDouble(UNDEATH_MINION_ROSTER_MAX_HEALTH)),
                                    entityTag.getDouble(UNDEATH_MINION_ROSTER_HEALTH)),
                    Math.max(1.0D, entityTag.getDouble(UNDEATH_MINION_ROSTER_MAX_HEALTH)),
                    Math.max(0.0D, entityTag.getDouble(UNDEATH_MINION_ROSTER_ATTACK)),
                    reviveSeconds,
                    entityTag.getBoolean(UNDEATH_MINION_FAVORITE),
                    UndeathMinionStats.loadStored(
                            entityTag,
                            entityTag.getInt(UNDEATH_MINION_ROSTER_LEVEL))));
        }

        UndeathPartyLayouts layouts = partyLayouts(player);
        entries.sort(Comparator.comparingInt(entry -> layouts.current().rank(entry.slotId())));
        return new UndeathMinionRosterPacket(
                activeMinions.size(),
                activeLimit,
                activeMinions.size() + dormantMinions.size(),
                totalLimit,
                entries,
                layouts);
    }

    /**
     * Changes a minion's size setting. The slot id must match exactly one active or stored minion.
     * A live match is resized in place. A stored match is loaded as a detached copy, resized,
     * snapshotted again and put back at the same index with the same revive time and manual flag.
     */
    static boolean resizeRosterMinion(ServerPlayer player, UUID slotId, boolean normal) {
        if (slotId == null) {
            return false;
        }
        List<Mob> active =
                listActiveOwnedUndeathMinions(player).stream()
                        .filter(activeMob -> slotId.equals(activeMob.getUUID()))
                        .toList();
        List<CyriVanWorldData.DormantUndeathMinion> stored = storedMinions(player);
        List<CyriVanWorldData.DormantUndeathMinion> matching =
                stored.stream()
                        .filter(dormant -> slotId.equals(getDormantUndeathMinionSlotId(dormant)))
                        .toList();
        if (active.size() + matching.size() != 1) {
            return false;
        }
        if (!active.isEmpty()) {
            return active.getFirst().isAlive() && resizeOwnedMinion(player, active.getFirst(), normal, true);
        }

        CyriVanWorldData.DormantUndeathMinion record = matching.getFirst();
        long now = storageTime(player);
        // A fallen minion that is still waiting reports its wait time and returns true, so the
        // caller does not also show "entry changed".
        if (record.reviveAtTick() > now) {
            GodSupportLogic.showTransientPlayerMessage(
                    player,
                    Component.translatable(
                            "cyrivan.ability.recall_minions.wait",
                            Math.max(1L, (record.reviveAtTick() - now + 19L) / 20L)));
            return true;
        }
        CompoundTag before = record.entityTag().copy();
        // Passengers are removed so loading the copy creates only this mob. The copy is never
        // added to a level.
        before.remove("Passengers");
        Entity loaded = EntityType.loadEntityRecursive(before.copy(), player.serverLevel(), entity -> entity);
        if (loaded instanceof Mob mob && GodCombatLogic.isOwnedUndeathMinion(player, mob)) {
            // Without a scale attribute, resizeOwnedMinion only shows the "unsupported" message
            // and returns true, so no new snapshot is written.
            if (mob.getAttribute(Attributes.SCALE) == null) {
                return resizeOwnedMinion(player, mob, normal, false);
            }
            UndeathStorageRecovery.initialize(before, now);
            mob
                    .setHealth(
                            (float)
                                    (record.reviveAtTick() > 0L
                                            ? mob.getMaxHealth()
                                            : UndeathStorageRecovery.healthAt(
                                            before,
                                            now,
                                            mob.getMaxHealth(),
                                            mob.getHealth())));
            if (!resizeOwnedMinion(player, mob, normal, false)) {
                return false;
            }

            // The new snapshot records the resized stats. The storage and recovery keys are then
            // copied over from the earlier copy, replacing those createDormantUndeathMinionTag
            // wrote, so the record keeps the earlier copy's recovery values.
            CompoundTag after = createDormantUndeathMinionTag(mob);
            for (String key :
                    List.of(
                            "cyrivan_undeath_storage_started_at",
                            "cyrivan_undeath_storage_initial_fraction",
                            "cyrivan_undeath_recovery_maximum")) {
                if (before.contains(key)) {
                    after.put(key, before.get(key).copy());
                }
            }
            ArrayList<CyriVanWorldData.DormantUndeathMinion> replacement = new ArrayList<>(stored);
            replacement.set(stored.indexOf(record), new CyriVanWorldData.DormantUndeathMinion(
                    record.ownerId(), record.dimension(), after, record.reviveAtTick(), record.manuallyStored()));
            CyriVanWorldData.get(player.serverLevel()).replaceDormantUndeathMinions(player.getUUID(), replacement);
            return true;
        }
        return false;
    }

    /**
     * Always returns true. Failures appear only as messages, so callers treat the action as
     * handled and skip the "entry changed" message. checkRoom is true only for live mobs, whose
     * new size must fit where they stand.
     */
    private static boolean resizeOwnedMinion(
            ServerPlayer player, Mob mob, boolean normal, boolean checkRoom) {
        if (mob.getAttribute(Attributes.SCALE) == null) {
            GodSupportLogic.showTransientPlayerMessage(
                    player, Component.translatable("cyrivan.undeath_stats.size_unsupported"));
        } else if (!UndeathMinionSize.set(mob, normal, checkRoom)) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.undeath_stats.size_no_room"));
        }
        return true;
    }

    /**
     * Stores one active minion, marking the record as manual so the automatic restore leaves it
     * stored. Possession of that host is released before the mob is discarded.
     */
    private static boolean storeRosterMinion(ServerPlayer player, UUID slotId) {
        if (slotId == null) {
            return false;
        }
        CyriVanWorldData worldData = CyriVanWorldData.get(player.serverLevel());
        for (Mob mob : listActiveOwnedUndeathMinions(player)) {
            if (!slotId.equals(mob.getUUID())) {
                continue;
            }
            worldData.addDormantUndeathMinion(new CyriVanWorldData.DormantUndeathMinion(
                    player.getUUID(), mob.level().dimension(), createDormantUndeathMinionTag(mob), 0L, true));
            if (isPossessingHost(mob.getUUID())) {
                releaseUndeathPossessionForHost(mob.getUUID(), player.serverLevel().getServer());
            }
            UndeathMinionRegistry.forget(mob);
            mob.discard();
            return true;
        }
        return false;
    }

    /**
     * Brings one stored minion back. It is refused when the active count has reached the limit,
     * when the slot id no longer matches a record, while a fallen minion is still waiting, or when
     * no spawn space is found. Each refusal shows its own message.
     */
    private static boolean recallRosterMinion(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment, UUID slotId) {
        if (slotId == null) {
            GodSupportLogic.showTransientPlayerMessage(
                    player,
                    Component.translatable("cyrivan.undeath_roster.entry_changed"));
            return false;
        }
        if (countActiveOwnedUndeathMinions(player) >= getUndeathActiveMinionLimit(alignment)) {
            GodSupportLogic.showTransientPlayerMessage(
                    player,
                    Component.translatable("cyrivan.ability.recall_minions.full"));
            return false;
        }
        CyriVanWorldData worldData = CyriVanWorldData.get(player.serverLevel());
        List<CyriVanWorldData.DormantUndeathMinion> dormantMinions = storedMinions(player);
        CyriVanWorldData.DormantUndeathMinion selected = null;
        for (CyriVanWorldData.DormantUndeathMinion dormantMinion : dormantMinions) {
            if (slotId.equals(getDormantUndeathMinionSlotId(dormantMinion))) {
                selected = dormantMinion;
                break;
            }
        }
        if (selected == null) {
            GodSupportLogic.showTransientPlayerMessage(
                    player,
                    Component.translatable("cyrivan.undeath_roster.entry_changed"));
            return false;
        }
        long gameTime = player.serverLevel().getGameTime();
        if (selected.reviveAtTick() > gameTime) {
            // The wait is rounded up to seconds, with a floor of 1, so a minion that is only a few
            // ticks from ready never shows 0.
            long seconds = Math.max(1L, (selected.reviveAtTick() - gameTime + 19L) / 20L);
            GodSupportLogic.showTransientPlayerMessage(
                    player,
                    Component.translatable("cyrivan.ability.recall_minions.wait", seconds));
            return false;
        }
        if (!restoreDormantUndeathMinion(
                player, player.serverLevel().getServer(), selected)) {
            GodSupportLogic.showTransientPlayerMessage(
                    player,
                    Component.translatable("cyrivan.undeath_roster.no_spawn_room"));
            return false;
        }
        List<CyriVanWorldData.DormantUndeathMinion> remainingMinions = new ArrayList<>();
        // The record is removed by identity from the list read before the restore, so only that
        // record leaves storage.
        for (CyriVanWorldData.DormantUndeathMinion dormantMinion : dormantMinions) {
            if (dormantMinion == selected) {
                continue;
            }
            remainingMinions.add(dormantMinion);
        }
        worldData.replaceDormantUndeathMinions(player.getUUID(), remainingMinions);
        return true;
    }

    /**
     * Releases a minion for good. A live match is released from possession and dismissed.
     * Otherwise the first stored record with that slot id is dropped, along with its party
     * membership.
     */
    private static boolean releaseRosterMinion(ServerPlayer player, UUID slotId) {
        if (slotId == null) {
            return false;
        }
        for (Mob mob : listActiveOwnedUndeathMinions(player)) {
            if (!slotId.equals(mob.getUUID())) {
                continue;
            }
            if (isPossessingHost(mob.getUUID())) {
                releaseUndeathPossessionForHost(mob.getUUID(), player.serverLevel().getServer());
            }
            dismissUndeathMinion(player, mob);
            return true;
        }

        CyriVanWorldData worldData = CyriVanWorldData.get(player.serverLevel());
        List<CyriVanWorldData.DormantUndeathMinion> remainingMinions = new ArrayList<>();
        boolean released = false;
        for (CyriVanWorldData.DormantUndeathMinion dormantMinion : storedMinions(player)) {
            if (!released && slotId.equals(getDormantUndeathMinionSlotId(dormantMinion))) {
                released = true;
                forgetPartyMember(player, getDormantUndeathMinionSlotId(dormantMinion));
                continue;
            }
            remainingMinions.add(dormantMinion);
        }
        if (released) {
            worldData.replaceDormantUndeathMinions(player.getUUID(), remainingMinions);
        }
        return released;
    }

    /**
     * Removes a live minion from the party layouts, the alignment teams and the registry before
     * discarding it, so none of them keep a stale entry.
     */
    private static void dismissUndeathMinion(ServerPlayer player, Mob mob) {
        forgetPartyMember(player, mob.getUUID());
        GodAlignmentTeams.removeEntityFromAlignmentTeams(player.getServer(), mob);
        UndeathMinionRegistry.forget(mob);
        mob.discard();
    }

    /**
     * Flips the favourite flag on a live minion's persistent data. For a stored minion it copies
     * the tag, flips the flag in the copy and replaces the record, keeping its revive time and
     * manual flag.
     */
    private static boolean toggleRosterMinionFavorite(ServerPlayer player, UUID slotId) {
        if (slotId == null) {
            return false;
        }
        for (Mob mob : listActiveOwnedUndeathMinions(player)) {
            if (slotId.equals(mob.getUUID())) {
                CompoundTag persistentData = mob.getPersistentData();
                persistentData.putBoolean(
                        UNDEATH_MINION_FAVORITE,
                        !persistentData.getBoolean(UNDEATH_MINION_FAVORITE));
                return true;
            }
        }

        CyriVanWorldData worldData = CyriVanWorldData.get(player.serverLevel());
        List<CyriVanWorldData.DormantUndeathMinion> replacements = new ArrayList<>();
        boolean toggled = false;
        for (CyriVanWorldData.DormantUndeathMinion dormantMinion : storedMinions(player)) {
            if (!toggled && slotId.equals(getDormantUndeathMinionSlotId(dormantMinion))) {
                CompoundTag entityTag = dormantMinion.entityTag().copy();
                entityTag.putBoolean(
                        UNDEATH_MINION_FAVORITE,
                        !entityTag.getBoolean(UNDEATH_MINION_FAVORITE));
                replacements.add(new CyriVanWorldData.DormantUndeathMinion(
                        dormantMinion.ownerId(),
                        dormantMinion.dimension(),
                        entityTag,
                        dormantMinion.reviveAtTick(),
                        dormantMinion.manuallyStored()));
                toggled = true;
            } else {
                replacements.add(dormantMinion);
            }
        }
        if (toggled) {
            worldData.replaceDormantUndeathMinions(player.getUUID(), replacements);
        }
        return toggled;
    }

    /**
     * Uses the snapshot's saved UUID when there is one. Otherwise it derives a name-based UUID
     * from the tag's text, so the id changes whenever the tag's content changes.
     */
    private static UUID getDormantUndeathMinionSlotId(CyriVanWorldData.DormantUndeathMinion dormantMinion) {
        CompoundTag entityTag = dormantMinion.entityTag();
        if (entityTag.hasUUID("UUID")) {
            return entityTag.getUUID("UUID");
        }
        return UUID.nameUUIDFromBytes(entityTag.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A minion raised from a player corpse is shown as "Fallen" plus that player's name. Any other
     * minion uses its normal display name.
     */
    private static String getUndeathMinionDisplayName(Mob mob) {
        CompoundTag persistentData = mob.getPersistentData();
        if (persistentData.contains(UNDEATH_PLAYER_CORPSE_NAME)) {
            return "Fallen " + persistentData.getString(UNDEATH_PLAYER_CORPSE_NAME);
        }
        return mob.getDisplayName().getString();
    }

    /**
     * Falls back in turn to the player corpse name, the stored roster name, and the path of the
     * type id. For example, "minecraft:zombie" becomes "zombie". With none of these it returns a
     * fixed label.
     */
    private static String getDormantUndeathMinionDisplayName(CompoundTag entityTag) {
        if (entityTag.contains(UNDEATH_PLAYER_CORPSE_NAME)) {
            return "Fallen " + entityTag.getString(UNDEATH_PLAYER_CORPSE_NAME);
        }
        if (entityTag.contains(UNDEATH_MINION_ROSTER_NAME)) {
            return entityTag.getString(UNDEATH_MINION_ROSTER_NAME);
        }
        if (entityTag.contains("id")) {
            String id = entityTag.getString("id");
            int split = id.lastIndexOf(':');
            return split >= 0 ? id.substring(split + 1) : id;
        }
        return "Unknown minion";
    }

    public static void incrementMinionCount(UUID ownerId) {
        // Starts an absent owner at 1. recountOwnedUndeathMinions later replaces the value with a
        // full recount.
        ACTIVE_MINION_COUNTS.merge(ownerId, 1, Integer::sum);
    }

    public static void decrementMinionCount(UUID ownerId, boolean removeIfZero) {
        // Does nothing for an absent owner and never goes below 0. With removeIfZero, reaching 0
        // removes the entry instead of storing 0.
        ACTIVE_MINION_COUNTS.computeIfPresent(ownerId, (ignored, current) -> {
            int next = Math.max(0, current - 1);
            return next == 0 && removeIfZero ? null : next;
        });
    }

    public static void clearMinionCount(UUID ownerId) {
        ACTIVE_MINION_COUNTS.remove(ownerId);
    }

    /**
     * Takes the snapshot while the mob is dying but no longer alive, then passes it on. Other mobs
     * and calls on the client are ignored.
     */
    public static void storeDeadUndeathMinion(Mob minion) {
        if (!(minion.level() instanceof ServerLevel)
                || !GodCombatLogic.isUndeathMinion(minion)
                || !minion.isDeadOrDying()
                || minion.isAlive()) {
            return;
        }
        storeDeadUndeathMinion(minion, createDormantUndeathMinionTag(minion));
    }

    static boolean isReleasedForLoot(Mob minion) {
        return minion.getPersistentData().getBoolean(UNDEATH_MINION_RELEASE_FOR_LOOT);
    }

    /**
     * Saves a dying owned minion as a fallen record that revives later. Bodies released for loot
     * are skipped. A body already committed is only retired, so the same death never stores twice.
     * The snapshot must carry this mob's UUID and a type id, or nothing is stored.
     */
    static void storeDeadUndeathMinion(Mob minion, CompoundTag snapshot) {
        if (!(minion.level() instanceof ServerLevel level)
                || !GodCombatLogic.isUndeathMinion(minion)
                || !minion.isDeadOrDying()
                || minion.isAlive()) {
            return;
        }
        CompoundTag persistentData = minion.getPersistentData();
        if (isReleasedForLoot(minion)) {
            return;
        }
        if (persistentData.getBoolean("cyrivan_undeath_recovery_committed")) {
            UndeathMinionRecovery.retireCommittedBody(minion);
            return;
        }
        if (!persistentData.hasUUID(GodTuning.undeathMinionOwnerKey())) {
            return;
        }

        UUID ownerId = persistentData.getUUID(GodTuning.undeathMinionOwnerKey());
        if (!snapshot.hasUUID("UUID") || !minion.getUUID().equals(snapshot.getUUID("UUID")) || !snapshot.contains("id")) {
            return;
        }

        CompoundTag entityTag = snapshot.copy();
        UndeathMinionRecovery.cleanSnapshot(entityTag);
        // Stores 35% of maximum health, with a floor of 1; for example, a maximum of 40 gives 14.
        // Restoring a fallen minion heals it fully, so this value is seen only through the stored
        // tag.
        entityTag.putFloat("Health", Math.max(1.0F, minion.getMaxHealth() * 0.35F));
        // The revive tick depends on the current game time and the minion's size-based recovery
        // cap.
        long reviveAtTick =
                UndeathStorageRecovery.reviveAtTick(
                        level.getGameTime(),
                        UndeathMinionSize.recoveryMaximum(minion));
        CyriVanWorldData.get(level).addDormantUndeathMinion(new CyriVanWorldData.DormantUndeathMinion(
                ownerId,
                level.dimension(),
                entityTag,
                reviveAtTick));
        // Set after the record is added, so a second call for this body retires it instead of
        // storing a duplicate. The cached count is dropped, and possession of this host ends
        // before the body is retired.
        persistentData.putBoolean("cyrivan_undeath_recovery_committed", true);
        clearMinionCount(ownerId);
        if (isPossessingHost(minion.getUUID())) {
            releaseUndeathPossessionForHost(minion.getUUID(), level.getServer());
        }
        UndeathMinionRecovery.retireCommittedBody(minion);
    }

    /**
     * When a player is killed by an undeath player or one of that player's summons, and the
     * owner's corpse preference is on, a corpse is left at the spot. The corpse is a zombie
     * wearing the victim's head, with no AI, invulnerable, silent, persistent and kept at 1
     * health. It gets the same expiry, map entry, kill-credit hook, client sync and particles as a
     * mob corpse. Killing yourself leaves no corpse.
     */
    public static void tryCreatePlayerUndeathCorpse(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer victim) || victim.level().isClientSide) {
            return;
        }

        Entity killer = event.getSource().getEntity();
        ServerPlayer owner = resolveUndeathCorpseOwner(killer, victim.serverLevel());
        if (owner == null || owner.getUUID().equals(victim.getUUID()) || !leavesUndeathCorpses(owner)) {
            return;
        }

        // create may return null, and then no corpse is made.
        Zombie corpse = EntityType.ZOMBIE.create(victim.serverLevel());
        if (corpse == null) {
            return;
        }

        corpse.moveTo(victim.getX(), victim.getY(), victim.getZ(), victim.getYRot(), victim.getXRot());
        corpse.setNoAi(true);
        corpse.setInvulnerable(true);
        corpse.setSilent(true);
        corpse.setPersistenceRequired();
        // Unlike mob corpses, this body is not set to 0 health; it stands at 1 health and never
        // plays the death animation.
        corpse.setHealth(1.0F);
        corpse.addTag(UNDEATH_CORPSE_TAG);
        corpse.getPersistentData().putBoolean(UNDEATH_PLAYER_CORPSE, true);
        corpse.getPersistentData().putString(UNDEATH_PLAYER_CORPSE_NAME, victim.getGameProfile().getName());
        equipPlayerCorpseHead(corpse, victim.getGameProfile());
        tryApplyUndeathCustomName(corpse, Component.translatable("cyrivan.undeath.player_corpse", victim.getDisplayName()));
        long expiresAtGameTime = victim.serverLevel().getGameTime() + GodTuning.undeathCorpseDurationTicks();
        corpse.getPersistentData().putLong(UNDEATH_CORPSE_EXPIRES_AT, expiresAtGameTime);
        victim.serverLevel().addFreshEntity(corpse);
        ACTIVE_UNDEATH_CORPSES.put(corpse.getUUID(), new UndeathCorpseState(owner.getUUID(), victim.serverLevel().dimension(), expiresAtGameTime));
        UndeathKillCredit.corpseCreated(corpse);
        syncUndeathCorpseStatesForAll(victim.serverLevel().getServer());
        GodEvents.broadcastServerParticles(
                victim.serverLevel(),
                ParticleTypes.SOUL,
                victim.getX(),
                victim.getY() + 0.5D,
                victim.getZ(),
                18,
                0.35D,
                0.4D,
                0.35D,
                0.02D);
        GodEvents.broadcastServerParticles(
                victim.serverLevel(),
                ParticleTypes.SQUID_INK,
                victim.getX(),
                victim.getY() + 0.9D,
                victim.getZ(),
                12,
                0.25D,
                0.35D,
                0.25D,
                0.0D);
    }

    /**
     * A killer who is a player counts only with the undeath alignment. Any other killer is traced
     * to its summoner, who must be online, alive and undeath. Everything else yields null.
     */
    private static ServerPlayer resolveUndeathCorpseOwner(Entity killer, ServerLevel level) {
        if (killer instanceof ServerPlayer player) {
            CyriVanSavedData.DivineAlignment alignment = CyriVanSavedData.get(player.serverLevel()).getAlignment(player.getUUID()).orElse(null);
            return alignment != null && alignment.godType() == GodType.UNDEATH ? player : null;
        }
        UUID ownerId = UndeathSummonAllegiance.resolveOwner(killer);
        if (ownerId != null) {
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerId);
            if (owner == null || !owner.isAlive()) {
                return null;
            }
            CyriVanSavedData.DivineAlignment alignment = CyriVanSavedData.get(owner.serverLevel()).getAlignment(owner.getUUID()).orElse(null);
            return alignment != null && alignment.godType() == GodType.UNDEATH ? owner : null;
        }
        return null;
    }

    /**
     * Builds a player head from the victim's profile. A drop chance of 0 means the head is never
     * dropped from the corpse.
     */
    private static void equipPlayerCorpseHead(Mob corpse, GameProfile profile) {
        ItemStack head = new ItemStack(Items.PLAYER_HEAD);
        head.set(DataComponents.PROFILE, new ResolvableProfile(profile));
        corpse.setItemSlot(EquipmentSlot.HEAD, head);
        corpse.setDropChance(EquipmentSlot.HEAD, 0.0F);
    }

    /**
     * Returns true only when it cancels the death and turns the victim into a corpse. Mobs killed
     * for corpse loot are let through once, because the flag is removed here. If the killer is
     * unknown, fire credit is checked. A god owner gets strength and speed whatever the corpse
     * setting. A victim that uses native death is remembered and its death continues; every other
     * corpse-eligible victim has its death cancelled.
     */
    public static boolean tryConvertLivingDeathToCorpse(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof Mob victim) || event.getEntity() instanceof ServerPlayer || event.getEntity().level().isClientSide) {
            return false;
        }
        if (victim.getPersistentData().getBoolean("cyrivan_undeath_corpse_loot_release")) {
            victim.getPersistentData().remove("cyrivan_undeath_corpse_loot_release");
            return false;
        }
        if (!isEligibleUndeathCorpseVictim(victim) || isUndeathCorpse(victim)) {
            return false;
        }

        Entity killer = event.getSource().getEntity();
        if (killer == null) {
            killer = UndeathIgnitionCredit.owner(victim, event.getSource());
        }
        ServerPlayer owner = resolveUndeathCorpseOwner(killer, (ServerLevel) victim.level());
        if (owner == null) {
            return false;
        }

        // This never throws, because the owner is only returned when an alignment is present.
        DivineRole role = CyriVanSavedData.get(owner.serverLevel()).getAlignment(owner.getUUID()).orElseThrow().role();
        boolean leaveCorpse = leavesUndeathCorpses(owner);
        boolean nativeDeath = UndeathNativeDeath.usesNativeDeath(victim);
        // Only a minion's kill that leaves a normal corpse grants it experience here.
        if (leaveCorpse && !nativeDeath && killer instanceof Mob minion && GodCombatLogic.isUndeathMinion(minion)) {
            growUndeathMinion(minion, victim);
        }

        if (role == DivineRole.GOD) {
            // Hidden buffs of 200 ticks at amplifier 1 reward a god for each kill credited to
            // them.
            owner.addEffect(GodSharedLogic.hiddenSelfEffect(MobEffects.DAMAGE_BOOST, 200, 1), owner);
            owner.addEffect(GodSharedLogic.hiddenSelfEffect(MobEffects.MOVEMENT_SPEED, 200, 1), owner);
        }
        if (!leaveCorpse) {
            return false;
        }
        if (nativeDeath) {
            UndeathNativeDeath.remember(victim, owner);
            return false;
        }

        // Cancelling the death keeps the mob in the world so maybeCreateUndeathCorpse can turn it
        // into a corpse.
        event.setCanceled(true);
        maybeCreateUndeathCorpse(owner, victim);
        return true;
    }

    /**
     * Rechecks that the victim is a dying mob, that the player allows corpses and that the victim
     * is eligible before registering it, so it can be called directly as well as from the death
     * hook.
     */
    public static void maybeCreateUndeathCorpse(ServerPlayer player, LivingEntity victim) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        if (!(victim instanceof Mob corpse) || !victim.isDeadOrDying()) {
            return;
        }
        if (!leavesUndeathCorpses(player) || !isEligibleUndeathCorpseVictim(victim)) {
            return;
        }
        registerUndeathCorpse(player, corpse);
    }

    /**
     * Registers the body, then overrides the health of 0 and death timer of 1 that registration
     * sets. Health 1 and a timer at the animation's end make the body appear already fallen
     * instead of playing the animation again.
     */
    public static void registerNativeDeathCorpse(ServerPlayer owner, Mob corpse) {
        registerUndeathCorpse(owner, corpse);
        corpse.setHealth(1.0F);
        setLivingDeathTime(corpse, CORPSE_DEATH_ANIMATION_TICKS);
    }

    /**
     * Freezes a dying mob as a corpse. Moving it to its own position also resets its
     * previous-position fields. AI, damage, sound and its target are switched off. Health is set
     * to 0 with a death timer of 1 so the death animation starts; tickUndeathCorpse lifts it to
     * health 1 near the end.
     */
    private static void registerUndeathCorpse(ServerPlayer player, Mob corpse) {
        ServerLevel level = (ServerLevel) corpse.level();
        LivingEntity victim = corpse;
        corpse.moveTo(victim.getX(), victim.getY(), victim.getZ(), victim.getYRot(), victim.getXRot());
        corpse.clearFire();
        corpse.setNoAi(true);
        corpse.setInvulnerable(true);
        corpse.setSilent(true);
        corpse.setTarget(null);
        corpse.addTag(UNDEATH_CORPSE_TAG);
        long expiresAtGameTime = level.getGameTime() + GodTuning.undeathCorpseDurationTicks();
        corpse.getPersistentData().putLong(UNDEATH_CORPSE_EXPIRES_AT, expiresAtGameTime);
        tryApplyUndeathCustomName(corpse, Component.translatable("cyrivan.corpse.name", victim.getDisplayName()));
        corpse.setHealth(0.0F);
        corpse.hurtTime = 0;
        corpse.hurtDuration = 0;
        setLivingDeathTime(corpse, 1);
        ACTIVE_UNDEATH_CORPSES.put(corpse.getUUID(), new UndeathCorpseState(player.getUUID(), level.dimension(), expiresAtGameTime));
        UndeathKillCredit.corpseCreated(corpse);
        syncUndeathCorpseStatesForAll(level.getServer());
        GodEvents.broadcastServerParticles(
                level,
                ParticleTypes.SOUL,
                victim.getX(),
                victim.getY() + 0.5D,
                victim.getZ(),
                18,
                0.35D,
                0.4D,
                0.35D,
                0.02D);
        GodEvents.broadcastServerParticles(
                level,
                ParticleTypes.SQUID_INK,
                victim.getX(),
                victim.getY() + 0.9D,
                victim.getZ(),
                12,
                0.25D,
                0.35D,
                0.25D,
                0.0D);
    }

    /**
     * Strength is kept up only for a god in full (not compact) form. Speed is kept up while the
     * dark reserve is not depleted.
     */
    public static void applyUndeathPassive(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        boolean fullUndeathGod =
                alignment != null
                        && alignment.role() == DivineRole.GOD
                        && !GodSharedLogic.isCompactGodForm(player, alignment);
        GodSharedLogic.maintainPassiveEffect(player, MobEffects.DAMAGE_BOOST, 0, fullUndeathGod);
        GodSharedLogic.maintainPassiveEffect(player, MobEffects.MOVEMENT_SPEED, 0, hasUndeathEmpowerment(player));
    }

    public static boolean hasUndeathEmpowerment(ServerPlayer player) {
        return !DarkReserveLogic.isDepleted(player);
    }

    /**
     * Sends the saved undeath settings and the open flag to an undeath player. Other players get
     * nothing.
     */
    public static void sendUndeathPreferences(ServerPlayer player, boolean open) {
        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        if (data.getAlignment(player.getUUID()).map(alignment -> alignment.godType() == GodType.UNDEATH).orElse(false)) {
            UndeathPlayerPreferences preferences = data.getUndeathPreferences(player.getUUID());
            CyriVanNetwork.sendToPlayer(player, new UndeathSettingsPacket(
                    preferences.hostileMobs(), preferences.nightVision(), preferences.leaveCorpses(), open));
        }
    }

    public static boolean leavesUndeathCorpses(ServerPlayer player) {
        return CyriVanSavedData.get(player.serverLevel()).getUndeathPreferences(player.getUUID()).leaveCorpses();
    }

    /**
     * Rejects players without the undeath alignment. After saving, it reapplies the passive
     * effects, syncs the HUD and echoes the settings back with open set to false.
     */
    public static boolean saveUndeathPreferences(ServerPlayer player, UndeathPlayerPreferences preferences) {
        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        CyriVanSavedData.DivineAlignment alignment = data.getAlignment(player.getUUID()).orElse(null);
        if (alignment == null || alignment.godType() != GodType.UNDEATH) {
            return false;
        }
        data.setUndeathPreferences(player.getUUID(), preferences);
        applyUndeathPassive(player, alignment);
        GodPlayerStateLogic.syncHud(player, data);
        sendUndeathPreferences(player, false);
        return true;
    }

    /**
     * Darkness charges the reserve unless a life aura is on the player. Bright light or a life
     * aura drains it. Allied consecrated ground or an active faith age counts as sanctuary. When
     * the tick reports a change, maximum health and the passive effects are resynced.
     */
    public static void tickDarkReserve(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        boolean sanctuary = GodSharedLogic.isOnAlliedConsecratedGround(player, GodType.UNDEATH)
                || FaithAgeLogic.isActive(player.serverLevel(), GodType.UNDEATH);
        boolean lightAura = GodSharedLogic.hasCondition(player, GodSharedLogic.DivineCondition.LIFE_AURA);
        boolean charging = !lightAura && DeathLightLogic.isInDarkness(player);
        boolean draining = lightAura || DeathLightLogic.isInBrightLight(player);
        if (DarkReserveLogic.tick(player, charging, draining, sanctuary)) {
            GodAttributeLogic.syncDivineMaxHealth(player);
            applyUndeathPassive(player, alignment);
        }
    }

    /**
     * Non-minions report 0. The kills counter doubles as the minion's level.
     */
    public static int getUndeathMinionKills(LivingEntity entity) {
        if (!(entity instanceof Mob mob) || !GodCombatLogic.isUndeathMinion(mob)) {
            return 0;
        }
        return Math.max(0, mob.getPersistentData().getInt(GodTuning.undeathMinionKillsKey()));
    }

    /**
     * Sets a minion up on first use and keeps it steady on later calls. Kills and experience are
     * clamped to be non-negative. The experience multiplier and WANDER command are written only if
     * missing. Base attack, speed, health and scale are recorded once and reused, so level
     * multipliers never compound on already scaled values. Level stats (with healing) and visuals
     * are applied last.
     */
    public static void initializeUndeathMinionStats(Mob minion) {
        CompoundTag persistentData = minion.getPersistentData();
        persistentData.putBoolean("cyrivan_undeath_summon_no_rewards", true);
        persistentData.putInt(
                GodTuning.undeathMinionKillsKey(),
                Math.max(0, persistentData.getInt(GodTuning.undeathMinionKillsKey())));
        persistentData.putDouble(
                GodTuning.undeathMinionExperienceKey(),
                Math.max(0.0D, persistentData.getDouble(GodTuning.undeathMinionExperienceKey())));
        if (!persistentData.contains(GodTuning.undeathMinionExperienceMultiplierKey())) {
            persistentData.putDouble(
                    GodTuning.undeathMinionExperienceMultiplierKey(), rollUndeathMinionExperienceMultiplier(minion));
        }
        if (!persistentData.contains(GodTuning.undeathMinionCommandModeKey())) {
            persistentData.putString(GodTuning.undeathMinionCommandModeKey(), UndeathCommandMode.WANDER.id());
        }

        AttributeInstance attack = minion.getAttribute(Attributes.ATTACK_DAMAGE);
        // Order of precedence: the stored base, then the attribute's base value, then 0. A result
        // of 0 or less is replaced with the tuned minimum, so even a mob with no attack attribute
        // gets a positive stored base.
        double baseAttack = persistentData.contains(GodTuning.undeathMinionBaseAttackKey())
                ? persistentData.getDouble(GodTuning.undeathMinionBaseAttackKey())
                : attack != null ? attack.getBaseValue() : 0.0D;
        if (baseAttack <= 0.0D) {
            baseAttack = GodTuning.undeathMinionMinAttackDamage();
        }
        persistentData.putDouble(GodTuning.undeathMinionBaseAttackKey(), baseAttack);

        AttributeInstance speed = minion.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            double baseSpeed = persistentData.contains(GodTuning.undeathMinionBaseSpeedKey())
                    ? persistentData.getDouble(GodTuning.undeathMinionBaseSpeedKey())
                    : speed.getBaseValue();
            persistentData.putDouble(GodTuning.undeathMinionBaseSpeedKey(), baseSpeed);
        }

        AttributeInstance maxHealth = minion.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            double baseHealth = persistentData.contains(GodTuning.undeathMinionBaseHealthKey())
                    ? persistentData.getDouble(GodTuning.undeathMinionBaseHealthKey())
                    : maxHealth.getBaseValue();
            persistentData.putDouble(GodTuning.undeathMinionBaseHealthKey(), baseHealth);
        }

        AttributeInstance scale = minion.getAttribute(Attributes.SCALE);
        if (scale != null) {
            double baseScale = persistentData.contains(GodTuning.undeathMinionBaseScaleKey())
                    ? persistentData.getDouble(GodTuning.undeathMinionBaseScaleKey())
                    : scale.getBaseValue();
            persistentData.putDouble(GodTuning.undeathMinionBaseScaleKey(), baseScale);
        }

        applyUndeathMinionLevelStats(minion, true);
        applyUndeathMinionVisuals(minion);
    }

    /**
     * Adds kill experience and levels up while the total covers the next threshold. Kills of
     * summoned-origin victims grant nothing. For example, with a base threshold of 20 and growth
     * of 1.5, 50 experience at level 0 pays 20 to reach level 1, then the remaining 30 pays 30 to
     * reach level 2, leaving 0.
     */
    public static void growUndeathMinion(Mob minion, LivingEntity victim) {
        if (victim != null && UndeathSummonAllegiance.hasSummonedOrigin(victim)) {
            return;
        }
        CompoundTag persistentData = minion.getPersistentData();
        ensureUndeathMinionExperienceMultiplier(minion);
        double experience = persistentData.getDouble(GodTuning.undeathMinionExperienceKey()) + getUndeathKillExperience(victim, persistentData);
        int level = Math.max(0, persistentData.getInt(GodTuning.undeathMinionKillsKey()));
        int gainedLevels = 0;

        // Caps a single kill at 100 levels, which bounds the loop even if thresholds stop growing.
        final int maxLevelsPerKill = 100;
        while (experience >= getUndeathMinionNextLevelExperience(level) && gainedLevels < maxLevelsPerKill) {
            experience -= getUndeathMinionNextLevelExperience(level);
            level++;
            gainedLevels++;
        }

        persistentData.putDouble(GodTuning.undeathMinionExperienceKey(), experience);
        persistentData.putInt(GodTuning.undeathMinionKillsKey(), level);
        applyUndeathMinionLevelStats(minion, true);
        applyUndeathMinionVisuals(minion);
    }

    /**
     * Rebuilds attack, speed and maximum health from the stored bases times 1 + level × growth per
     * kill. It then adds the ascended bonus and the normal-size penalty. Flying speed gets only
     * the ascended bonus, with no level scaling or size penalty.
     */
    private static void applyUndeathMinionLevelStats(Mob minion, boolean healGainedHealth) {
        UndeathAttributeLimits.enable(minion);
        CompoundTag persistentData = minion.getPersistentData();
        double multiplier = getUndeathMinionStatMultiplier(Math.max(0, persistentData.getInt(GodTuning.undeathMinionKillsKey())));
        boolean ascended =
                UndeathAscensionPolicy.isAscended(
                        persistentData.getDouble(GodTuning.undeathMinionExperienceMultiplierKey()));

        AttributeInstance attack = minion.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attack != null) {
            double baseAttack = persistentData.contains(GodTuning.undeathMinionBaseAttackKey())
                    ? persistentData.getDouble(GodTuning.undeathMinionBaseAttackKey())
                    : attack.getBaseValue();
            if (baseAttack <= 0.0D) {
                baseAttack = GodTuning.undeathMinionMinAttackDamage();
            }
            persistentData.putDouble(GodTuning.undeathMinionBaseAttackKey(), baseAttack);
            attack.setBaseValue(baseAttack * multiplier);
            applyAscendedStatBonus(attack, ascended);
            UndeathMinionSize.applyPenalty(attack, UndeathMinionSize.normalSize(minion));
        }

        AttributeInstance speed = minion.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            double baseSpeed =
                    persistentData.contains(GodTuning.undeathMinionBaseSpeedKey())
                            ? persistentData.getDouble(GodTuning.undeathMinionBaseSpeedKey())
                            : speed.getBaseValue();
            persistentData.putDouble(GodTuning.undeathMinionBaseSpeedKey(), baseSpeed);
            speed.setBaseValue(baseSpeed * multiplier);
            applyAscendedStatBonus(speed, ascended);
            UndeathMinionSize.applyPenalty(speed, UndeathMinionSize.normalSize(minion));
        }

        applyAscendedStatBonus(minion.getAttribute(Attributes.FLYING_SPEED), ascended);
        AttributeInstance maxHealth = minion.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            double baseHealth = persistentData.contains(GodTuning.undeathMinionBaseHealthKey())
                    ? persistentData.getDouble(GodTuning.undeathMinionBaseHealthKey())
                    : maxHealth.getBaseValue();
            persistentData.putDouble(GodTuning.undeathMinionBaseHealthKey(), baseHealth);

            // Read before any change, so the gain in maximum health can be measured.
            double previousMaxHealth = maxHealth.getValue();
            maxHealth.setBaseValue(baseHealth * multiplier);
            applyAscendedStatBonus(maxHealth, ascended);
            UndeathMinionSize.applyPenalty(maxHealth, UndeathMinionSize.normalSize(minion));

            double newMaxHealth = maxHealth.getValue();
            // With healing, current health rises by the gain, up to the new maximum; for example,
            // a maximum of 20 rising to 26 takes health from 10 to 16. Without healing, health is
            // only clamped.
            if (healGainedHealth) {
                minion.setHealth((float) Math.min(newMaxHealth, minion.getHealth() + Math.max(0.0D, newMaxHealth - previousMaxHealth)));
            } else {
                minion.setHealth((float) Math.min(newMaxHealth, minion.getHealth()));
            }
        }
    }

    /**
     * Rolls the multiplier only if the minion has none yet, so growth always uses a fixed roll.
     */
    private static void ensureUndeathMinionExperienceMultiplier(Mob minion) {
        CompoundTag persistentData = minion.getPersistentData();
        if (!persistentData.contains(GodTuning.undeathMinionExperienceMultiplierKey())) {
            persistentData.putDouble(
                    GodTuning.undeathMinionExperienceMultiplierKey(), rollUndeathMinionExperienceMultiplier(minion));
        }
    }

    /**
     * Makes sure the ascended modifier is present exactly when it should be. An existing modifier
     * of +0.5 multiply-total is left alone. Any other modifier with this id is replaced.
     * ADD_MULTIPLIED_TOTAL multiplies the final value by 1.5, after every other modifier.
     */
    private static void applyAscendedStatBonus(
            AttributeInstance attribute, boolean ascended) {
        if (attribute == null) {
            return;
        }

        AttributeModifier existing = attribute.getModifier(ASCENDED_STAT_BONUS);
        if (!ascended) {
            if (existing != null) {
                attribute.removeModifier(ASCENDED_STAT_BONUS);
            }
            return;
        }
        if (existing != null
                && existing.amount() == 0.5D
                && existing.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) {
            return;
        }
        attribute.removeModifier(ASCENDED_STAT_BONUS);
        attribute.addPermanentModifier(
                new AttributeModifier(
                        ASCENDED_STAT_BONUS,
                        0.5D,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    /**
     * Reapplies ascended bonuses and size penalties without touching the base values. Visuals are
     * reapplied only at normal size, and health is clamped if the new maximum is lower.
     */
    public static void refreshAscendedStatBonuses(Mob minion) {
        UndeathAttributeLimits.enable(minion);
        boolean ascended = isAscendedUndeathMinion(minion);
        applyAscendedStatBonus(
                minion.getAttribute(Attributes.ATTACK_DAMAGE), ascended);
        applyAscendedStatBonus(
                minion.getAttribute(Attributes.MOVEMENT_SPEED), ascended);
        applyAscendedStatBonus(
                minion.getAttribute(Attributes.FLYING_SPEED), ascended);
        applyAscendedStatBonus(
                minion.getAttribute(Attributes.MAX_HEALTH), ascended);
        for (Holder<Attribute> attribute :
                List.of(
                        Attributes.ATTACK_DAMAGE,
                        Attributes.MOVEMENT_SPEED,
                        Attributes.MAX_HEALTH)) {
            UndeathMinionSize.applyPenalty(
                    minion.getAttribute(attribute),
                    UndeathMinionSize.normalSize(minion));
        }
        if (UndeathMinionSize.normalSize(minion)) {
            applyUndeathMinionVisuals(minion);
        }
        if (minion.getHealth() > minion.getMaxHealth()) {
            minion.setHealth(minion.getMaxHealth());
        }
    }

    /**
     * Starts uniform in 0.75 to 1.25. Each bonus round happens with a chance that starts at 0.32
     * and shrinks by a factor of 0.82, and adds between step and twice step, where step starts at
     * 0.7 and grows by 1.55 each time. So the first bonus adds 0.7 to 1.4, and the second, at
     * chance 0.2624, adds 1.085 to 2.17. The result is capped at 50.
     */
    private static double rollUndeathMinionExperienceMultiplier(Mob minion) {
        double multiplier = 0.75D + minion.getRandom().nextDouble() * 0.5D;
        double bonusStep = 0.7D;
        double chance = 0.32D;
        while (minion.getRandom().nextDouble() < chance && multiplier < 50.0D) {
            multiplier += bonusStep + minion.getRandom().nextDouble() * bonusStep;
            bonusStep *= 1.55D;
            chance *= 0.82D;
        }
        return Math.min(50.0D, multiplier);
    }

    /**
     * True only for minions whose stored multiplier meets UndeathAscensionPolicy's ascension test.
     */
    public static boolean isAscendedUndeathMinion(Mob minion) {
        return GodCombatLogic.isUndeathMinion(minion)
                && UndeathAscensionPolicy.isAscended(
                        minion.getPersistentData()
                                .getDouble(GodTuning.undeathMinionExperienceMultiplierKey()));
    }

    /**
     * Experience equals the victim's maximum health (at least 1), or the base level threshold when
     * there is no victim, times the multiplier floored at 0.1.
     */
    private static double getUndeathKillExperience(LivingEntity victim, CompoundTag persistentData) {
        double baseExperience = victim == null
                ? GodTuning.undeathMinionBaseLevelExperience()
                : Math.max(1.0D, victim.getMaxHealth());
        double experienceMultiplier = Math.max(0.1D, persistentData.getDouble(GodTuning.undeathMinionExperienceMultiplierKey()));
        return baseExperience * experienceMultiplier;
    }

    /**
     * Threshold is base × growth^level, so level 0 costs exactly the base amount.
     */
    static double getUndeathMinionNextLevelExperience(int level) {
        return GodTuning.undeathMinionBaseLevelExperience()
                * Math.pow(GodTuning.undeathMinionLevelExperienceGrowth(), Math.max(0, level));
    }

    /**
     * Unlike the level-only overload used for stats, this one also applies the ascension
     * multiplier. Only the regeneration interval uses it.
     */
    private static double getUndeathMinionStatMultiplier(Mob minion) {
        CompoundTag data = minion.getPersistentData();
        int level = Math.max(0, data.getInt(GodTuning.undeathMinionKillsKey()));
        return getUndeathMinionStatMultiplier(level)
                * UndeathAscensionPolicy.statMultiplier(
                        data.getDouble(
                                GodTuning.undeathMinionExperienceMultiplierKey()));
    }

    private static double getUndeathMinionStatMultiplier(int level) {
        return 1.0D + Math.max(0, level) * GodTuning.undeathMinionGrowthPerKill();
    }

    /**
     * Divides the tuned interval by the stat multiplier and rounds it, never going below 20 ticks,
     * then doubles it at normal size. For example, a tuned 100 ticks with multiplier 2 gives 50,
     * or 100 at normal size.
     */
    public static int getUndeathMinionRegenInterval(Mob minion) {
        double multiplier = getUndeathMinionStatMultiplier(minion);
        int interval =
                Math.max(20, (int) Math.round(GodTuning.undeathMinionRegenIntervalTicks() / multiplier));
        return UndeathMinionSize.normalSize(minion) ? interval * 2 : interval;
    }

    /**
     * Both the active limit and the total limit must have room. The total check runs a recount,
     * which also refreshes the cached count.
     */
    public static boolean hasMinionCapacity(ServerPlayer player) {
        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        CyriVanSavedData.DivineAlignment alignment = data.getAlignment(player.getUUID()).orElse(null);
        if (alignment == null || alignment.godType() != GodType.UNDEATH) {
            return false;
        }
        return countActiveOwnedUndeathMinions(player) < getUndeathActiveMinionLimit(alignment)
                && recountOwnedUndeathMinions(player) < getUndeathTotalMinionLimit(alignment);
    }

    /**
     * Requires the corpse tag and either a map entry or the persisted expiry key, so a corpse
     * still counts after the map has been emptied.
     */
    public static boolean isUndeathCorpse(Entity entity) {
        if (!(entity instanceof Mob mob) || !mob.getTags().contains(UNDEATH_CORPSE_TAG)) {
            return false;
        }
        return ACTIVE_UNDEATH_CORPSES.containsKey(mob.getUUID())
                || mob.getPersistentData().contains(UNDEATH_CORPSE_EXPIRES_AT);
    }

    /**
     * Runs once per tick per corpse. A missing tag or expiry drops the map entry. A corpse without
     * an entry is handled only through its persisted expiry. Corpses with an entry are discarded
     * if they move to another dimension, killed for loot when they expire, and otherwise held
     * frozen at the end of their death animation.
     */
    public static void tickUndeathCorpse(Mob mob) {
        UndeathCorpseState corpse = ACTIVE_UNDEATH_CORPSES.get(mob.getUUID());
        long expiresAtGameTime = corpse != null
                ? corpse.expiresAtGameTime()
                : mob.getPersistentData().getLong(UNDEATH_CORPSE_EXPIRES_AT);
        if (!mob.getTags().contains(UNDEATH_CORPSE_TAG) || expiresAtGameTime <= 0L) {
            ACTIVE_UNDEATH_CORPSES.remove(mob.getUUID());
            return;
        }
        // Without a map entry no owner can raise or loot this corpse. It stays frozen until its
        // stored expiry, then drops its loot.
        if (corpse == null) {
            if (mob.level() instanceof ServerLevel level) {
                if (level.getGameTime() >= expiresAtGameTime) {
                    clearCorpseLifetimeState(mob);
                    destroyCorpseForLoot(null, level, mob);
                } else {
                    mob.setNoAi(true);
                    mob.setInvulnerable(true);
                    mob.setSilent(true);
                    mob.setTarget(null);
                }
            } else {
                clearCorpseLifetimeState(mob);
            }
            return;
        }
        if (!(mob.level() instanceof ServerLevel level)) {
            ACTIVE_UNDEATH_CORPSES.remove(mob.getUUID());
            clearCorpseLifetimeState(mob);
            if (mob.isAlive()) {
                mob.discard();
            }
            return;
        }
        // A corpse that changed dimension loses its entry and is discarded, so an owner never sees
        // a marker in the wrong dimension.
        if (corpse.dimension() != level.dimension()) {
            ACTIVE_UNDEATH_CORPSES.remove(mob.getUUID());
            syncUndeathCorpseStatesForAll(level.getServer());
            if (mob.isAlive()) {
                mob.discard();
            }
            return;
        }
        // On expiry, clients are synced before the body is killed for loot, and a few soul
        // particles mark the spot.
        if (level.getGameTime() >= corpse.expiresAtGameTime()) {
            ACTIVE_UNDEATH_CORPSES.remove(mob.getUUID());
            syncUndeathCorpseStatesForAll(level.getServer());
            GodEvents.broadcastServerParticles(level, ParticleTypes.SOUL, mob.getX(), mob.getY() + 0.6D, mob.getZ(), 8, 0.2D, 0.3D, 0.2D, 0.01D);
            destroyCorpseForLoot(null, level, mob);
            return;
        }

        mob.setNoAi(true);
        mob.setInvulnerable(true);
        mob.setSilent(true);
        mob.setTarget(null);

        int deathTime = getLivingDeathTime(mob);
        // Near the end of the animation, health 1 takes the mob out of the dying state so it is
        // not removed, and the timer is held at the final frame.
        if (deathTime >= CORPSE_DEATH_ANIMATION_TICKS - 1) {
            if (mob.getHealth() <= 0.0F) {
                mob.setHealth(1.0F);
            }
            setLivingDeathTime(mob, CORPSE_DEATH_ANIMATION_TICKS);
        }
        mob.hurtTime = 0;
        mob.hurtDuration = 0;
        // Every 20 ticks, a little smoke and dark red dust rises from the body.
        if (mob.tickCount % 20 == 0) {
            GodEvents.broadcastServerParticles(level, ParticleTypes.SMOKE, mob.getX(), mob.getY() + 0.2D, mob.getZ(), 2, 0.15D, 0.05D, 0.15D, 0.0D);
            DustParticleOptions fadingBlood = new DustParticleOptions(new Vector3f(0.75F, 0.08F, 0.08F), 0.8F);
            GodEvents.broadcastServerParticles(level, fadingBlood, mob.getX(), mob.getY() + 0.15D, mob.getZ(), 2, 0.18D, 0.04D, 0.18D, 0.0D);
        }
    }

    public static void clearUndeathCorpse(UUID entityId) {
        ACTIVE_UNDEATH_CORPSES.remove(entityId);
    }

    /**
     * Passes the corpse's maximum health, attack, armour, toughness and knockback resistance (0
     * when an attribute is missing), plus whether the undeath faith age is active, to
     * UndeathResurrectionPolicy.
     */
    static float reanimationChance(ServerLevel level, Mob corpseMob) {
        AttributeInstance attack = corpseMob.getAttribute(Attributes.ATTACK_DAMAGE);
        AttributeInstance armor = corpseMob.getAttribute(Attributes.ARMOR);
        AttributeInstance toughness = corpseMob.getAttribute(Attributes.ARMOR_TOUGHNESS);
        AttributeInstance knockback = corpseMob.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        return UndeathResurrectionPolicy.successChance(
                FaithAgeLogic.isActive(level, GodType.UNDEATH),
                corpseMob.getMaxHealth(),
                attack == null ? 0.0D : attack.getValue(),
                armor == null ? 0.0D : armor.getValue(),
                toughness == null ? 0.0D : toughness.getValue(),
                knockback == null ? 0.0D : knockback.getValue());
    }

    /**
     * Returns true whenever the grip cast is used up: when fungal or consecrated protection blocks
     * it, when capacity is full, or when the roll fails or succeeds. It returns false only when
     * the target is not a corpse of this player, so the caller goes on to mark the target instead.
     */
    public static boolean tryReanimateCorpse(ServerPlayer player, LivingEntity target) {
        if (GodFungalLogic.blocksDeathResurrection(player, target)) {
            return true;
        }
        if (GodConsecrationLogic.isConsecratedDefender(target)) {
            return true;
        }
        if (!(player.level() instanceof ServerLevel level) || !(target instanceof Mob corpseMob)) {
            return false;
        }
        UndeathCorpseState corpse = ACTIVE_UNDEATH_CORPSES.get(corpseMob.getUUID());
        if (corpse == null || !corpse.ownerId().equals(player.getUUID())) {
            return false;
        }
        if (!hasMinionCapacity(player)) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.deaths_grip.no_capacity"));
            return true;
        }

        // The corpse leaves the map and loses its corpse markers before the roll, so success and
        // failure both consume it.
        ACTIVE_UNDEATH_CORPSES.remove(corpseMob.getUUID());
        syncUndeathCorpseStatesForAll(level.getServer());
        corpseMob.removeTag(UNDEATH_CORPSE_TAG);
        corpseMob.getPersistentData().remove(UNDEATH_CORPSE_EXPIRES_AT);
        corpseMob.getPersistentData().remove("cyrivan_undeath_detached_corpse");
        float chance = reanimationChance(level, corpseMob);
        // nextFloat lies in [0, 1), so a chance of 0.6 succeeds 60% of the time. A failed body is
        // discarded and drops no loot.
        if (ThreadLocalRandom.current().nextFloat() >= chance) {
            GodEvents.broadcastServerParticles(level, ParticleTypes.SMOKE, corpseMob.getX(),
                    corpseMob.getY() + 0.8D, corpseMob.getZ(), 14, 0.25D, 0.35D, 0.25D, 0.0D);
            GodEvents.broadcastServerParticles(level, ParticleTypes.SQUID_INK, corpseMob.getX(),
                    corpseMob.getY() + 0.8D, corpseMob.getZ(), 10, 0.2D, 0.3D, 0.2D, 0.0D);
            corpseMob.discard();
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.deaths_grip.fail"));
            return true;
        }
        corpseMob.setInvulnerable(false);
        corpseMob.setNoAi(false);
        corpseMob.setSilent(false);
        corpseMob.setPersistenceRequired();
        tryApplyUndeathCustomName(corpseMob, Component.translatable("cyrivan.minion.name", corpseMob.getType().getDescription()));
        // Resets the death and hurt timers so the raised mob no longer looks dying or hurt.
        setLivingDeathTime(corpseMob, 0);
        corpseMob.hurtTime = 0;
        corpseMob.hurtDuration = 0;
        corpseMob.getPersistentData().putUUID(GodTuning.undeathMinionOwnerKey(), player.getUUID());
        // Registers a new life for kill credit, then sets up stats; health is filled to the new
        // maximum only after stats are set up.
        UndeathKillCredit.newLife(corpseMob);
        initializeUndeathMinionStats(corpseMob);
        corpseMob.setHealth(corpseMob.getMaxHealth());
        GodAlignmentTeams.bindMinionToOwnerTeam(level, player, corpseMob);
        UndeathMinionRegistry.observe(corpseMob);
        // Tells every client tracking the mob to show minion visuals, including whether it is
        // ascended.
        PacketDistributor.sendToPlayersTrackingEntity(
                corpseMob,
                new UndeathMinionVisualPacket(
                        corpseMob.getUUID(),
                        true,
                        isAscendedUndeathMinion(corpseMob)));
        incrementMinionCount(player.getUUID());

        GodEvents.broadcastServerParticles(level, ParticleTypes.SOUL, corpseMob.getX(), corpseMob.getY() + 0.5D, corpseMob.getZ(), 18, 0.35D, 0.4D, 0.35D, 0.02D);
        GodEvents.broadcastServerParticles(level, ParticleTypes.SQUID_INK, corpseMob.getX(), corpseMob.getY() + 0.9D, corpseMob.getZ(), 12, 0.25D, 0.35D, 0.25D, 0.0D);
        GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.deaths_grip.raise"));
        return true;
    }

    /**
     * Finds this player's corpse along the cast ray and tries to raise it. It returns false when
     * no corpse is hit.
     */
    public static boolean tryReanimateTargetedCorpse(ServerPlayer player, LivingEntity castAnchor, double range) {
        Mob corpse = findTargetedOwnedUndeathCorpse(player, castAnchor, range);
        return corpse != null && tryReanimateCorpse(player, corpse);
    }

    /**
     * Only the owner of a tracked corpse can release it. Untracking it before the kill means the
     * loot-release death is not intercepted again.
     */
    public static boolean tryReleaseCorpseLoot(ServerPlayer player, LivingEntity target) {
        if (!(player.level() instanceof ServerLevel level) || !(target instanceof Mob corpseMob)) {
            return false;
        }
        UndeathCorpseState corpse = ACTIVE_UNDEATH_CORPSES.get(corpseMob.getUUID());
        if (corpse == null || !corpse.ownerId().equals(player.getUUID())) {
            return false;
        }
        ACTIVE_UNDEATH_CORPSES.remove(corpseMob.getUUID());
        syncUndeathCorpseStatesForAll(level.getServer());
        destroyCorpseForLoot(player, level, corpseMob);
        GodEvents.broadcastServerParticles(level, ParticleTypes.SMOKE, corpseMob.getX(),
                corpseMob.getY() + 0.6D, corpseMob.getZ(), 8, 0.2D, 0.25D, 0.2D, 0.0D);
        GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.deaths_grip.loot_release"));
        return true;
    }

    /**
     * Runs the same ray search as reanimation, but kills the corpse for loot instead.
     */
    public static boolean tryReleaseTargetedCorpseLoot(ServerPlayer player, LivingEntity castAnchor, double range) {
        Mob corpse = findTargetedOwnedUndeathCorpse(player, castAnchor, range);
        return corpse != null && tryReleaseCorpseLoot(player, corpse);
    }

    /**
     * Checks only this player's corpses in the current dimension. Each box is grown by at least 1
     * block sideways and 1 up and down, which makes small bodies easier to hit; a 0.6-wide mob
     * grows by max(1, 0.3) = 1. Among bodies the ray hits, or whose box contains the eye, the
     * closest centre within the range wins.
     */
    private static Mob findTargetedOwnedUndeathCorpse(ServerPlayer player, LivingEntity castAnchor, double range) {
        if (!(player.level() instanceof ServerLevel level) || castAnchor == null) {
            return null;
        }
        Vec3 start = castAnchor.getEyePosition();
        Vec3 end = start.add(castAnchor.getLookAngle().scale(range));
        Mob closest = null;
        double closestDistance = range * range;
        for (Map.Entry<UUID, UndeathCorpseState> entry : ACTIVE_UNDEATH_CORPSES.entrySet()) {
            UndeathCorpseState corpse = entry.getValue();
            if (!corpse.ownerId().equals(player.getUUID()) || corpse.dimension() != level.dimension()) {
                continue;
            }
            Entity entity = level.getEntity(entry.getKey());
            if (!(entity instanceof Mob mob) || !isUndeathCorpse(mob)) {
                continue;
            }
            AABB targetBox = mob.getBoundingBox().inflate(Math.max(1.0D, mob.getBbWidth() * 0.5D), 1.0D, Math.max(1.0D, mob.getBbWidth() * 0.5D));
            if (!targetBox.contains(start) && targetBox.clip(start, end).isEmpty()) {
                continue;
            }
            double distance = start.distanceToSqr(mob.position().add(0.0D, mob.getBbHeight() * 0.5D, 0.0D));
            if (distance < closestDistance) {
                closestDistance = distance;
                closest = mob;
            }
        }
        return closest;
    }

    /**
     * Detached corpses are discarded without drops. Any other corpse loses its corpse state first,
     * which also makes it vulnerable again, and is flagged so the death hook lets this death
     * through. It is then given health above 0 and killed with maximum damage. Player-attack
     * damage when a player is given, otherwise magic damage, so loot follows vanilla rules for
     * that source. A body that survives is discarded.
     */
    private static void destroyCorpseForLoot(ServerPlayer player, ServerLevel level, Mob corpseMob) {
        if (corpseMob.getPersistentData().getBoolean("cyrivan_undeath_detached_corpse")) {
            clearCorpseLifetimeState(corpseMob);
            corpseMob.discard();
            return;
        }
        clearCorpseLifetimeState(corpseMob);
        corpseMob.getPersistentData().putBoolean("cyrivan_undeath_corpse_loot_release", true);
        tryClearUndeathCustomName(corpseMob);
        corpseMob.hurtTime = 0;
        corpseMob.hurtDuration = 0;
        setLivingDeathTime(corpseMob, 0);
        if (corpseMob.getHealth() <= 0.0F) {
            corpseMob.setHealth(1.0F);
        }
        if (player != null) {
            corpseMob.hurt(player.damageSources().playerAttack(player), Float.MAX_VALUE);
        } else {
            corpseMob.hurt(level.damageSources().magic(), Float.MAX_VALUE);
        }
        if (corpseMob.isAlive()) {
            corpseMob.discard();
        }
    }

    /**
     * Scales the effects with level, up to level 10. The smoke interval is max(6, 18 − level), so
     * level 4 emits every 14 ticks, 2 particles with a spread of 0.24. Minions with at least one
     * kill also show two red eye dots every 8 ticks, set apart by the mob's width.
     */
    public static void emitUndeathMinionParticles(ServerLevel level, Mob minion) {
        int kills = Math.max(0, minion.getPersistentData().getInt(GodTuning.undeathMinionKillsKey()));
        int visualLevel = Math.min(10, kills);
        int smokeRate = Math.max(6, 18 - visualLevel);

        if (minion.tickCount % smokeRate == 0) {
            double spread = 0.18D + visualLevel * 0.015D;
            int count = 1 + Math.max(0, visualLevel / 3);
            GodEvents.broadcastServerParticles(level, ParticleTypes.SQUID_INK, minion.getX(), minion.getY() + 0.9D, minion.getZ(), count, spread, 0.25D, spread, 0.0D);
            GodEvents.broadcastServerParticles(level, ParticleTypes.SMOKE, minion.getX(), minion.getY() + 1.0D, minion.getZ(), count, spread, 0.3D, spread, 0.0D);
        }

        if (kills > 0 && minion.tickCount % 8 == 0) {
            double eyeY = minion.getY() + minion.getBbHeight() * 0.78D;
            double eyeOffset = Math.max(0.08D, minion.getBbWidth() * 0.18D);
            DustParticleOptions redEyes = new DustParticleOptions(new Vector3f(1.0F, 0.1F, 0.1F), 0.7F);
            GodEvents.broadcastServerParticles(level, redEyes, minion.getX() - eyeOffset, eyeY, minion.getZ() + 0.02D, 1, 0.01D, 0.01D, 0.01D, 0.0D);
            GodEvents.broadcastServerParticles(level, redEyes, minion.getX() + eyeOffset, eyeY, minion.getZ() + 0.02D, 1, 0.01D, 0.01D, 0.01D, 0.0D);
        }
    }

    /**
     * The light penalty applies only to undeath players whose reserve is depleted and who are
     * neither under an active faith age nor on allied consecrated ground.
     */
    public static boolean shouldApplyUndeathLightPenalty(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        return alignment != null
                && alignment.godType() == GodType.UNDEATH
                && DarkReserveLogic.isDepleted(player)
                && !FaithAgeLogic.isActive(player.serverLevel(), GodType.UNDEATH)
                && !GodSharedLogic.isOnAlliedConsecratedGround(player, GodType.UNDEATH);
    }

    /**
     * Uses the effective role of the current form, so a god in a lesser form takes the follower
     * amount.
     */
    public static double getUndeathLightPenaltyHealth(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        if (alignment == null || alignment.godType() != GodType.UNDEATH) {
            return 0.0D;
        }
        DivineRole effectiveRole = GodSharedLogic.getFormContext(player, alignment).effectiveRole(alignment);
        return effectiveRole == DivineRole.GOD ? GodTuning.undeathGodLightPenaltyHealth() : GodTuning.undeathFollowerLightPenaltyHealth();
    }

    /**
     * Clears a mob's target only when it targets an undeath player it should ignore.
     */
    public static void pacifyUndeathAlignedAggro(Mob mob) {
        if (!(mob.getTarget() instanceof ServerPlayer player)) {
            return;
        }
        if (shouldIgnoreUndeathAlignedPlayer(mob, player)) {
            mob.setTarget(null);
        }
    }

    /**
     * If the player has turned hostile mobs on, nothing is ignored. Otherwise smite-sensitive
     * mobs, creepers and spiders ignore undeath players.
     */
    public static boolean shouldIgnoreUndeathAlignedPlayer(Mob mob, ServerPlayer player) {
        if (!(mob.level() instanceof ServerLevel level)) {
            return false;
        }
        CyriVanSavedData data = CyriVanSavedData.get(level);
        CyriVanSavedData.DivineAlignment alignment = data.getAlignment(player.getUUID()).orElse(null);
        if (alignment == null || alignment.godType() != GodType.UNDEATH || data.getUndeathPreferences(player.getUUID()).hostileMobs()) {
            return false;
        }
        if (GodSupportLogic.isSmiteSensitiveMob(mob) || mob instanceof Creeper || mob instanceof Spider) {
            return true;
        }
        return false;
    }

    /**
     * Sets non-undead minions on fire in daylight, much as vanilla burns undead. Nothing happens
     * if the minion is protected, already burning, wet, in powder snow, out of the sky, on undeath
     * ground, or the faith age is active.
     */
    public static void igniteSunlightVulnerableUndeathMinion(Mob mob) {
        if (!(mob.level() instanceof ServerLevel level)
                || !GodCombatLogic.isUndeathMinion(mob)
                || GodSupportLogic.isUndead(mob)
                || isConsecratedUndeathUndead(mob)
                || FaithAgeLogic.isActive(level, GodType.UNDEATH)
                || mob.isOnFire()
                || mob.fireImmune()
                || mob.isInWaterRainOrBubble()
                || mob.isInPowderSnow
                || mob.wasInPowderSnow
                || !level.canSeeSky(mob.blockPosition())
                || !level.isDay()
                || GodConsecrationLogic.isOnConsecratedGround(level, mob.blockPosition(), GodType.UNDEATH)) {
            return;
        }

        BlockPos eyePos = BlockPos.containing(mob.getX(), mob.getEyeY(), mob.getZ());
        if (!level.canSeeSky(eyePos)) {
            return;
        }

        float brightness = mob.getLightLevelDependentMagicValue();
        if (brightness <= 0.5F) {
            return;
        }

        // Burns with probability (brightness − 0.4) × 2 / 30 per call, so full brightness of 1.0
        // gives 1.2 / 30, or 4%. The earlier threshold at 0.5 keeps the chance at least 0.2 / 30.
        if (level.random.nextFloat() * 30.0F < (brightness - 0.4F) * 2.0F) {
            mob.igniteForSeconds(8.0F);
        }
    }

    /**
     * True for consecrated undeath defenders, or for kin standing on undeath consecrated ground.
     * The && parts bind tighter than ||, so the ground check applies only to the second case.
     */
    public static boolean shouldProtectUndeadFromFire(Mob mob) {
        return isConsecratedUndeathUndead(mob)
                || mob.level() instanceof ServerLevel level
                && DeathTerritoryLogic.isKin(mob)
                && GodConsecrationLogic.isOnConsecratedGround(level, mob.blockPosition(), GodType.UNDEATH);
    }

    /**
     * Burning undead away from undeath ground should head toward it.
     */
    public static boolean shouldBurningUndeadSeekUndeathGround(Mob mob) {
        return mob.level() instanceof ServerLevel level
                && GodSupportLogic.isUndead(mob)
                && !GodConsecrationLogic.isOnConsecratedGround(level, mob.blockPosition(), GodType.UNDEATH);
    }

    /**
     * Returns true whenever a core lies within the escape range. The mob's target is then cleared
     * and its path renewed every 5 ticks, aimed one block above the core block.
     */
    public static boolean moveBurningUndeadTowardUndeathGround(Mob mob) {
        if (!(mob.level() instanceof ServerLevel level)) {
            return false;
        }
        BlockPos target = GodCombatLogic.findNearestConsecratedCore(level, mob.blockPosition(), GodType.UNDEATH, GodTuning.undeathFireEscapeSearchRange());
        if (target == null) {
            return false;
        }
        mob.setTarget(null);
        if (mob.tickCount % 5 == 0) {
            mob.getNavigation().moveTo(target.getX() + 0.5D, target.getY() + 1.0D, target.getZ() + 0.5D, GodTuning.undeathFireEscapeSpeed());
        }
        return true;
    }

    /**
     * Only kin standing on undeath consecrated ground are healed.
     */
    public static boolean shouldHealUndeadOnUndeathGround(Mob mob) {
        return mob.level() instanceof ServerLevel level
                && DeathTerritoryLogic.isKin(mob)
                && GodConsecrationLogic.isOnConsecratedGround(level, mob.blockPosition(), GodType.UNDEATH);
    }

    public static void tickUndeadUndeathGroundHealing(Mob mob) {
        DeathTerritoryLogic.recover(mob);
    }

    /**
     * Any living minion this player owns can be mended, whatever its type. Other undead qualify
     * only as consecrated undeath defenders. The player can never mend itself.
     */
    public static boolean canReceiveUndeadMend(ServerPlayer player, LivingEntity entity) {
        if (entity == null || !entity.isAlive() || entity == player) {
            return false;
        }
        CompoundTag persistentData = entity.getPersistentData();
        if (persistentData.hasUUID(GodTuning.undeathMinionOwnerKey())
                && player.getUUID().equals(persistentData.getUUID(GodTuning.undeathMinionOwnerKey()))) {
            return true;
        }
        if (!GodSupportLogic.isUndead(entity)) {
            return false;
        }
        return entity instanceof Mob mob
                && isConsecratedUndeathUndead(mob);
    }

    /**
     * Each pulse heals, puts out fire, removes slowness, weakness and wither, and grants hidden
     * resistance and speed for the fortify duration.
     */
    public static void healUndeadTarget(ServerLevel level, LivingEntity entity) {
        entity.heal(UndeadMendLogic.healPerPulse(entity.getMaxHealth()));
        entity.clearFire();
        entity.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
        entity.removeEffect(MobEffects.WEAKNESS);
        entity.removeEffect(MobEffects.WITHER);
        entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, GodTuning.undeadMendFortifyTicks(), 0, true, false, false));
        entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, GodTuning.undeadMendFortifyTicks(), 0, true, false, false));
        GodEvents.broadcastServerParticles(level, ParticleTypes.SOUL, entity.getX(), entity.getY() + entity.getBbHeight() * 0.5D, entity.getZ(), 2, 0.25D, 0.45D, 0.25D, 0.01D);
    }

    public static void spawnUndeathConsecratedDefenders(ServerLevel level, CyriVanWorldData.ConsecratedGroundNode node) {
        DeathTerritoryLogic.spawnGarrison(level, node);
    }

    /**
     * Requires an undead mob whose consecration key names the undeath god.
     */
    public static boolean isConsecratedUndeathUndead(Mob mob) {
        return GodSupportLogic.isUndead(mob)
                && mob.getPersistentData().contains(GodTuning.consecratedDefenderGodKey())
                && GodType.UNDEATH.id().equals(mob.getPersistentData().getString(GodTuning.consecratedDefenderGodKey()));
    }

    /**
     * Run every tick during possession. Possession ends when the host is missing, dead or in
     * another dimension. The player is kept off any mount, and an exception while dismounting also
     * ends possession.
     */
    public static void maintainUndeathPossession(ServerPlayer player) {
        UUID hostId = getPossessedHostId(player);
        if (hostId == null) {
            return;
        }
        Mob host = findOwnedUndeathMinion(player, hostId);
        if (host == null || !host.isAlive() || host.level().dimension() != player.level().dimension()) {
            releaseUndeathPossession(player, false);
            return;
        }
        try {
            if (player.isPassenger()) {
                player.stopRiding();
            }
        } catch (Throwable throwable) {
            failUndeathPossession(player, host, throwable);
        }
    }

    /**
     * Searches every loaded level, because a host may be in another dimension from its owner.
     */
    public static Mob findOwnedUndeathMinion(ServerPlayer player, UUID hostId) {
        for (ServerLevel level : player.serverLevel().getServer().getAllLevels()) {
            Entity entity = level.getEntity(hostId);
            if (entity instanceof Mob mob && GodCombatLogic.isOwnedUndeathMinion(player, mob)) {
                return mob;
            }
        }
        return null;
    }

    /**
     * Records the host first and clears old input, so driving does nothing until fresh packets
     * arrive. If filtering the host throws, possession is released before the client hears of it.
     * Otherwise sneaking and minion sense are turned off and the client gets the host's network
     * id.
     */
    public static void beginUndeathPossession(ServerPlayer player, Mob host) {
        ACTIVE_UNDEATH_POSSESSIONS.put(player.getUUID(), host.getUUID());
        UNDEATH_POSSESSION_INPUTS.remove(player.getUUID());
        if (player.isPassenger()) {
            player.stopRiding();
        }
        try {
            applyPossessionInputFilter(host);
        } catch (Throwable throwable) {
            failUndeathPossession(player, host, throwable);
            return;
        }
        player.setShiftKeyDown(false);
        UndeathSenseLogic.stopViewing(player);
        CyriVanNetwork.sendToPlayer(player, new UndeathPossessionSyncPacket(true, host.getId()));
    }

    /**
     * Clears the host and the input, dismounts the player and tells the client possession ended,
     * showing a message only when notify is set.
     */
    public static void releaseUndeathPossession(ServerPlayer player, boolean notify) {
        ACTIVE_UNDEATH_POSSESSIONS.remove(player.getUUID());
        UNDEATH_POSSESSION_INPUTS.remove(player.getUUID());
        if (player.isPassenger()) {
            player.stopRiding();
        }
        CyriVanNetwork.sendToPlayer(player, new UndeathPossessionSyncPacket(false, -1));
        if (notify) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.undead_possession.release"));
        }
    }

    /**
     * Ends possession for every online player whose host is this minion. It is used when the host
     * is stored, moved or dies.
     */
    public static void releaseUndeathPossessionForHost(UUID hostId, MinecraftServer server) {
        if (server == null) {
            return;
        }
        for (ServerPlayer onlinePlayer : server.getPlayerList().getPlayers()) {
            UUID possessedHost = ACTIVE_UNDEATH_POSSESSIONS.get(onlinePlayer.getUUID());
            if (hostId.equals(possessedHost)) {
                releaseUndeathPossession(onlinePlayer, false);
            }
        }
    }

    public static void clearUndeathPossessionInput(ServerPlayer player) {
        if (player != null) {
            UNDEATH_POSSESSION_INPUTS.remove(player.getUUID());
        }
    }

    /**
     * Ignores input from players who are not possessing. Axes and angles are sanitised, and the
     * player's tickCount is stored so driving can tell how old the input is.
     */
    public static void updateUndeathPossessionControl(ServerPlayer player, UndeathPossessionControlPacket packet) {
        if (player == null || packet == null || !hasActivePossession(player)) {
            return;
        }
        UNDEATH_POSSESSION_INPUTS.put(player.getUUID(), new UndeathPossessionControlState(
                ServerPlayerInputSanitizer.axis(packet.forward()),
                ServerPlayerInputSanitizer.axis(packet.strafe()),
                ServerPlayerInputSanitizer.yaw(packet.yaw()),
                ServerPlayerInputSanitizer.pitch(packet.pitch()),
                packet.crouching(),
                packet.jumping(),
                packet.sprinting(),
                packet.attacking(),
                player.tickCount));
    }

    /**
     * Returns false when this mob is not the owner's possessed host, so the caller's normal minion
     * AI runs. No input, or input older than 10 ticks, stops horizontal movement. Otherwise the
     * mob turns to the player's view and moves relative to its yaw, held back at the leash edge.
     * Flying hosts steer in 3D. An exception ends possession and still returns true.
     */
    public static boolean driveUndeathPossessedMinion(ServerPlayer owner, Mob mob) {
        UUID possessedHost = ACTIVE_UNDEATH_POSSESSIONS.get(owner.getUUID());
        if (possessedHost == null || !possessedHost.equals(mob.getUUID())) {
            return false;
        }

        try {
            UndeathPossessionControlState control = UNDEATH_POSSESSION_INPUTS.get(owner.getUUID());
            if (control == null || owner.tickCount - control.updatedTick() > 10) {
                mob.setTarget(null);
                mob.getNavigation().stop();
                mob.setSpeed(0.0F);
                mob.setZza(0.0F);
                mob.setXxa(0.0F);
                Vec3 current = mob.getDeltaMovement();
                mob.setDeltaMovement(0.0D, current.y, 0.0D);
                return true;
            }

            mob.setTarget(null);
            mob.getNavigation().stop();

            float targetYaw = control.yaw();
            // Pitch is clamped to ±65°, so a host never faces straight up or down.
            float targetPitch = Mth.clamp(control.pitch(), -65.0F, 65.0F);
            mob.setYRot(targetYaw);
            mob.yRotO = targetYaw;
            mob.setYBodyRot(targetYaw);
            mob.yBodyRotO = targetYaw;
            mob.setYHeadRot(targetYaw);
            mob.yHeadRotO = targetYaw;
            mob.setXRot(targetPitch);
            mob.xRotO = targetPitch;
            mob.setShiftKeyDown(control.crouching());

            // The horizontal facing vector from yaw. At yaw 0 forward is +Z and right is −X, which
            // matches vanilla's convention that positive strafe input means left.
            Vec3 forward = Vec3.directionFromRotation(0.0F, targetYaw).multiply(1.0D, 0.0D, 1.0D).normalize();
            Vec3 right = new Vec3(-forward.z, 0.0D, forward.x);
            Vec3 move = forward.scale(control.forward()).add(right.scale(control.strafe()));
            // Diagonal input is normalised, so moving diagonally is no faster than moving
            // straight.
            if (move.lengthSqr() > 1.0D) {
                move = move.normalize();
            }

            Vec3 ownerPos = owner.position();
            Vec3 hostPos = mob.position();
            double leashRangeSq =
                    GodTuning.undeathPossessionControlRange()
                            * GodTuning.undeathPossessionControlRange();
            Vec3 offsetFromOwner = hostPos.subtract(ownerPos);
            Vec3 horizontalOffset = new Vec3(offsetFromOwner.x, 0.0D, offsetFromOwner.z);
            // At or past the control range, the outward part of the move is removed and only
            // sideways or inward motion remains. For example, with the host 12 blocks east and a
            // range of 10, a move of (0.707, 0, −0.707) becomes (0, 0, −0.707).
            if (horizontalOffset.lengthSqr() >= leashRangeSq && move.lengthSqr() > 1.0E-6D) {
                Vec3 outward = horizontalOffset.normalize();
                double outwardIntent = move.dot(outward);
                if (outwardIntent > 0.0D) {
                    move = move.subtract(outward.scale(outwardIntent));
                    if (move.lengthSqr() < 1.0E-6D) {
                        move = Vec3.ZERO;
                    }
                }
            }

            double baseSpeed = getUndeathPossessionMoveSpeed(mob);
            boolean crouching = control.crouching();
            // Sprinting needs forward input above 0.05 and no crouch. Crouch and sprint
            // multipliers both apply to the base attribute speed.
            boolean sprinting = control.sprinting() && !crouching && control.forward() > 0.05F;
            float moveSpeed = (float) (baseSpeed * GodTuning.undeathPossessionMoveSpeedMultiplier());
            if (sprinting) {
                moveSpeed *= (float) GodTuning.undeathPossessionSprintMultiplier();
            }
            if (crouching) {
                moveSpeed *= (float) GodTuning.undeathPossessionCrouchMultiplier();
            }

            float appliedForward = (float) move.dot(forward);
            float appliedStrafe = (float) (-move.dot(right));
            mob.setSpeed(moveSpeed);
            mob.setSprinting(sprinting);
            // The AI's forward and strafe inputs are zeroed, because movement is applied directly
            // through travel or velocity below.
            mob.setZza(0.0F);
            mob.setXxa(0.0F);
            if (control.jumping() && mob.onGround()) {
                mob.getJumpControl().jump();
                mob.hasImpulse = true;
            }

            // With no input, a flying host glides to a stop, keeping 72% of its velocity each
            // tick, while a walking host stops horizontally at once.
            if (move.lengthSqr() < 1.0E-6D) {
                Vec3 current = mob.getDeltaMovement();
                if (isUndeathPossessionFlyingHost(mob)) {
                    mob.setDeltaMovement(current.scale(0.72D));
                } else {
                    mob.setDeltaMovement(0.0D, current.y, 0.0D);
                }
            } else {
                if (isUndeathPossessionFlyingHost(mob)) {
                    Vec3 lookForward = Vec3.directionFromRotation(targetPitch, targetYaw);
                    Vec3 strafeRight = Vec3.directionFromRotation(0.0F, targetYaw + 90.0F);
                    // Flight follows the full look vector. Jump adds 0.55 upward and crouch 0.55
                    // downward. Velocity moves 35% of the way toward the target each tick, which
                    // smooths turns.
                    Vec3 flightMove = lookForward.scale(control.forward()).add(strafeRight.scale(control.strafe()));
                    if (control.jumping()) {
                        flightMove = flightMove.add(0.0D, 0.55D, 0.0D);
                    }
                    if (control.crouching()) {
                        flightMove = flightMove.add(0.0D, -0.55D, 0.0D);
                    }
                    if (flightMove.lengthSqr() > 1.0D) {
                        flightMove = flightMove.normalize();
                    }
                    if (flightMove.lengthSqr() > 1.0E-6D) {
                        Vec3 desired = flightMove.normalize().scale(moveSpeed);
                        Vec3 current = mob.getDeltaMovement();
                        mob.setDeltaMovement(
                                Mth.lerp(0.35D, current.x, desired.x),
                                Mth.lerp(0.35D, current.y, desired.y),
                                Mth.lerp(0.35D, current.z, desired.z));
                    }
                } else {
                    mob.travel(new Vec3(appliedStrafe, mob.getDeltaMovement().y, appliedForward));
                }
                // Marks the velocity as changed so the server sends the new motion to clients.
                mob.hasImpulse = true;
                mob.hurtMarked = true;
            }

            if (control.attacking()) {
                tryUndeathPossessedAttack(owner, mob);
            }
            return true;
        } catch (Throwable throwable) {
            failUndeathPossession(owner, mob, throwable);
            return true;
        }
    }

    /**
     * Tries to stop the host's target and path, ignoring any errors. It then releases possession,
     * tells the player and logs the host type with the cause.
     */
    private static void failUndeathPossession(ServerPlayer player, Mob host, Throwable throwable) {
        if (host != null) {
            try {
                host.setTarget(null);
                PathNavigation navigation = host.getNavigation();
                if (navigation != null) {
                    navigation.stop();
                }
            } catch (Throwable ignored) {
                // Best effort; the release below runs regardless.
            }
        }
        releaseUndeathPossession(player, false);
        GodSupportLogic.showTransientPlayerMessage(
                player,
                Component.translatable("cyrivan.ability.undead_possession.failed"));
        CyriVan.LOGGER.warn("Undeath possession failed for host type {}", host == null ? "unknown" : host.getType(), throwable);
    }

    /**
     * A host counts as a flier if any of its class, navigation or move control is a flying one.
     */
    private static boolean isUndeathPossessionFlyingHost(Mob host) {
        if (host == null) {
            return false;
        }
        PathNavigation navigation = host.getNavigation();
        return host instanceof FlyingMob
                || navigation instanceof FlyingPathNavigation
                || host.getMoveControl() instanceof FlyingMoveControl;
    }

    /**
     * Clears the host's current target so the player has sole control of it.
     */
    private static void applyPossessionInputFilter(Mob host) {
        if (host == null) {
            return;
        }
        LivingEntity currentTarget = host.getTarget();
        if (currentTarget != null) {
            host.setTarget(null);
        }
    }

    /**
     * Runs at most once per tuned interval, measured on the host's tickCount. It picks the entity
     * under the view within 4.5 blocks, or else the nearest valid target in front. The target must
     * be in line of sight and within reach. Mobs needing the fallback attack deal their computed
     * attack damage directly; others use the vanilla melee attack.
     */
    private static void tryUndeathPossessedAttack(ServerPlayer owner, Mob host) {
        CompoundTag persistentData = host.getPersistentData();
        int lastAttackTick = persistentData.getInt(GodTuning.undeathPossessionLastAttackTickKey());
        if (host.tickCount - lastAttackTick < GodTuning.undeathPossessionAttackIntervalTicks()) {
            return;
        }

        LivingEntity target = GodCombatLogic.findTargetedLivingEntity(host, owner, 4.5D, living -> GodCombatLogic.isValidUndeathMinionTarget(owner, host, host, living, 4.5D));
        if (target == null) {
            target = findNearestPossessionAttackTarget(owner, host, 4.5D);
        }
        if (target == null || !host.hasLineOfSight(target)) {
            return;
        }

        if (host.distanceToSqr(target) > GodCombatLogic.getUndeathFallbackAttackReachSqr(host, target)) {
            return;
        }

        persistentData.putInt(GodTuning.undeathPossessionLastAttackTickKey(), host.tickCount);
        host.swing(InteractionHand.MAIN_HAND);
        if (GodCombatLogic.shouldUseFallbackUndeathMinionAttack(host)) {
            target.hurt(host.damageSources().mobAttack(host), (float) GodCombatLogic.getUndeathMinionAttackDamage(host));
        } else {
            host.doHurtTarget(target);
        }
        host.setTarget(target);
        host.hurtMarked = true;
    }

    /**
     * Only candidates within a cosine of 0.85 of the look direction, about 32°, count. Candidates
     * at zero distance are skipped, since they have no direction.
     */
    private static LivingEntity findNearestPossessionAttackTarget(ServerPlayer owner, Mob host, double range) {
        AABB searchBox = host.getBoundingBox().inflate(range);
        Vec3 look = host.getLookAngle().normalize();
        LivingEntity best = null;
        double bestDistanceSq = Double.MAX_VALUE;

        for (LivingEntity candidate : host.level().getEntitiesOfClass(LivingEntity.class, searchBox, living -> GodCombatLogic.isValidUndeathMinionTarget(owner, host, host, living, range))) {
            Vec3 toTarget = candidate.position().add(0.0D, candidate.getBbHeight() * 0.5D, 0.0D)
                    .subtract(host.position().add(0.0D, host.getBbHeight() * 0.5D, 0.0D));
            double distanceSq = toTarget.lengthSqr();
            if (distanceSq > range * range || distanceSq < 1.0E-6D) {
                continue;
            }
            Vec3 direction = toTarget.normalize();
            if (look.dot(direction) < 0.85D) {
                continue;
            }
            if (distanceSq < bestDistanceSq) {
                bestDistanceSq = distanceSq;
                best = candidate;
            }
        }

        return best;
    }

    /**
     * Prefers the live attribute value. If it is 0 or missing, the stored base (at least 0.23) is
     * used, and otherwise 0.23.
     */
    private static double getUndeathPossessionMoveSpeed(Mob mob) {
        AttributeInstance speed = mob.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null && speed.getValue() > 0.0D) {
            return speed.getValue();
        }
        CompoundTag persistentData = mob.getPersistentData();
        if (persistentData.contains(GodTuning.undeathMinionBaseSpeedKey())) {
            return Math.max(0.23D, persistentData.getDouble(GodTuning.undeathMinionBaseSpeedKey()));
        }
        return 0.23D;
    }

    /**
     * Only the heart zone expires here, and only once its untilTick is not ahead of the given
     * tick.
     */
    public static void cleanupExpiredAbilities(int currentTick, UUID playerId) {
        UndeathsHeartZone heartZone = ACTIVE_UNDEATHS_HEART.get(playerId);
        if (heartZone != null && heartZone.untilTick() <= currentTick) {
            ACTIVE_UNDEATHS_HEART.remove(playerId);
        }
    }

    /**
     * A null mode becomes GRIP. The choice is cached, saved, announced with its own hint and
     * reflected on the HUD.
     */
    public static void setSelectedNecromancyMode(ServerPlayer player, NecromancyMode mode) {
        NecromancyMode selected = mode == null ? NecromancyMode.GRIP : mode;
        SELECTED_NECROMANCY.put(player.getUUID(), selected);
        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        data.setSelectedNecromancy(player.getUUID(), selected.id());
        GodSupportLogic.showTransientPlayerMessage(
                player,
                Component.translatable(getNecromancySelectionHintKey(selected), Component.translatable(selected.translationKey())));
        GodPlayerStateLogic.syncHud(player, data);
    }

    private static String getNecromancySelectionHintKey(NecromancyMode selected) {
        return switch (selected) {
            case GRIP -> "cyrivan.ability.necromancy_menu.selected_grip_hint";
            case MEND -> "cyrivan.ability.necromancy_menu.selected_mend_hint";
            case POSSESS -> "cyrivan.ability.necromancy_menu.selected_possess_hint";
            case SENSE -> "cyrivan.ability.necromancy_menu.selected_sense_hint";
            case STORE -> "cyrivan.ability.necromancy_menu.selected_store_hint";
            case RECALL -> "cyrivan.ability.necromancy_menu.selected_recall_hint";
            case RELEASE -> "cyrivan.ability.necromancy_menu.selected_release_hint";
        };
    }

    /**
     * Falls back to the saved choice, and to GRIP when nothing is saved, caching the result for
     * later reads.
     */
    public static NecromancyMode getSelectedNecromancyMode(ServerPlayer player) {
        NecromancyMode selected = SELECTED_NECROMANCY.get(player.getUUID());
        if (selected != null) {
            return selected;
        }
        selected = NecromancyMode.byId(CyriVanSavedData.get(player.serverLevel()).getSelectedNecromancy(player.getUUID(), NecromancyMode.GRIP.id()));
        SELECTED_NECROMANCY.put(player.getUUID(), selected);
        return selected;
    }

    /**
     * A null mode becomes WANDER. It is cached and saved, announced only when asked, and the HUD
     * is always synced.
     */
    public static void setSelectedUndeathCommandMode(ServerPlayer player, UndeathCommandMode mode, boolean announce) {
        UndeathCommandMode selected = mode == null ? UndeathCommandMode.WANDER : mode;
        SELECTED_UNDEATH_COMMANDS.put(player.getUUID(), selected);
        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        data.setSelectedUndeathCommand(player.getUUID(), selected.id());
        if (announce) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.undead_command.selected", Component.translatable(selected.translationKey())));
        }
        GodPlayerStateLogic.syncHud(player, data);
    }

    /**
     * Falls back to the saved choice, and to WANDER when nothing is saved, then caches it.
     */
    public static UndeathCommandMode getSelectedUndeathCommandMode(ServerPlayer player) {
        UndeathCommandMode selected = SELECTED_UNDEATH_COMMANDS.get(player.getUUID());
        if (selected != null) {
            return selected;
        }
        selected = UndeathCommandMode.byId(CyriVanSavedData.get(player.serverLevel())
                .getSelectedUndeathCommand(player.getUUID(), UndeathCommandMode.WANDER.id()));
        SELECTED_UNDEATH_COMMANDS.put(player.getUUID(), selected);
        return selected;
    }

    /**
     * Any change of command drops the directed target. STAY fixes the guard point at the anchor's
     * current block and dimension, and reselecting STAY moves it there again.
     */
    public static void selectUndeathCommandMode(ServerPlayer player, UndeathCommandMode mode) {
        CyriVanSavedData.DivineAlignment alignment = CyriVanSavedData.get(player.serverLevel()).getAlignment(player.getUUID()).orElse(null);
        if (alignment == null || alignment.godType() != GodType.UNDEATH) {
            return;
        }
        UndeathCommandMode selected = mode == null ? UndeathCommandMode.WANDER : mode;
        ACTIVE_UNDEATH_DIRECT_TARGETS.remove(player.getUUID());
        if (selected == UndeathCommandMode.STAY) {
            LivingEntity anchor = GodSharedLogic.getUndeathMinionAnchor(player);
            CyriVanSavedData.get(player.serverLevel()).setUndeathGuardPoint(
                    player.getUUID(),
                    GlobalPos.of(
                            anchor.level().dimension(),
                            anchor.blockPosition().immutable()));
        }
        setSelectedUndeathCommandMode(player, selected, true);
    }

    /**
     * Stores the zone, then starts the heart logic for the player.
     */
    public static void activateUndeathsHeart(ServerPlayer player, BlockPos center, int untilTick) {
        ACTIVE_UNDEATHS_HEART.put(player.getUUID(), new UndeathsHeartZone(center, player.level().dimension(), untilTick));
        DeathsHeartLogic.begin(player);
    }

    /**
     * Replaces any earlier mark on the target, including another owner's.
     */
    public static void markUndeathsGrip(ServerPlayer owner, LivingEntity target, int untilTick) {
        ACTIVE_UNDEATHS_GRIP.put(target.getUUID(), new UndeathsGripMark(owner.getUUID(), untilTick));
    }

    /**
     * A mark counts only for its owner and only while its untilTick is ahead of that owner's
     * tickCount.
     */
    public static boolean hasOwnedGripMark(ServerPlayer player, UUID targetId) {
        if (player == null || targetId == null) {
            return false;
        }
        UndeathsGripMark mark = ACTIVE_UNDEATHS_GRIP.get(targetId);
        return mark != null && mark.ownerId().equals(player.getUUID()) && mark.untilTick() > player.tickCount;
    }

    /**
     * Minions, summoned mobs and consecrated defenders never become corpses.
     */
    private static boolean isEligibleUndeathCorpseVictim(LivingEntity victim) {
        if (!(victim instanceof Mob mobVictim)) {
            return false;
        }
        return !GodCombatLogic.isUndeathMinion(mobVictim)
                && !UndeathSummonAllegiance.hasSummonedOrigin(mobVictim)
                && !GodConsecrationLogic.isConsecratedDefender(mobVictim);
    }

    /**
     * Converts the absolute end tick into a remaining duration.
     */
    public static void activateMinionSense(ServerPlayer player, int untilTick) {
        UndeathSenseLogic.start(player, untilTick - player.tickCount);
    }

    /**
     * Returns 1 when the ability is used and 0 when refused. The heart centres on the block just
     * above the cast anchor's head.
     */
    public static int activateUndeathsHeartAbility(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        if (alignment.godType() != GodType.UNDEATH) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.wrong_god", GodType.UNDEATH.displayName()));
            return 0;
        }
        LivingEntity castAnchor = undeathsHeartAnchor(player);
        BlockPos center = undeathsHeartVisualPosition(castAnchor);
        activateUndeathsHeart(player, center, player.tickCount + GodTuning.undeathsHeartDurationTicks());
        GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.deaths_heart"));
        return 1;
    }

    /**
     * Looks up to 20 blocks from the cast anchor. With no entity in view, an owned corpse along
     * the ray is tried instead. An entity in view is first tried as a corpse; otherwise it is
     * marked with grip, slowness II and hidden glowing.
     */
    public static int activateUndeathsGripAbility(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        if (alignment.godType() != GodType.UNDEATH) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.wrong_god", GodType.UNDEATH.displayName()));
            return 0;
        }
        if (!(player.level() instanceof ServerLevel level)) {
            return 0;
        }
        LivingEntity castAnchor = GodCombatLogic.getUndeathCastAnchor(player);
        LivingEntity target = GodCombatLogic.findTargetedLivingEntity(castAnchor, player, 20.0D, living -> living != player && living != castAnchor);
        if (target == null) {
            if (tryReanimateTargetedCorpse(player, castAnchor, 20.0D)) {
                return 1;
            }
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.no_target.grip"));
            return 0;
        }
        if (tryReanimateCorpse(player, target)) {
            return 1;
        }
        markUndeathsGrip(player, target, player.tickCount + GodTuning.undeathsGripDurationTicks());
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, GodTuning.undeathsGripDebuffTicks(), 1), player);
        target.addEffect(new MobEffectInstance(MobEffects.GLOWING, GodTuning.undeathsGripDebuffTicks(), 0, true, false, false), player);
        GodEvents.broadcastServerParticles(level, ParticleTypes.SMOKE, target.getX(), target.getY() + 1.0D, target.getZ(), 14, 0.35D, 0.6D, 0.35D, 0.0D);
        GodEvents.broadcastServerParticles(level, ParticleTypes.SQUID_INK, target.getX(), target.getY() + 1.0D, target.getZ(), 10, 0.25D, 0.5D, 0.25D, 0.0D);
        GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.deaths_grip"));
        return 1;
    }

    /**
     * Checks the god type, then leaves the activation to UndeadMendLogic.
     */
    public static int activateUndeadMendAbility(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        if (alignment.godType() != GodType.UNDEATH) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.wrong_god", GodType.UNDEATH.displayName()));
            return 0;
        }
        return UndeadMendLogic.activate(player);
    }

    /**
     * Refused when no minion is loaded or sense cannot start. The message reports the loaded
     * minion count.
     */
    public static int activateSenseMinionsAbility(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        if (alignment.godType() != GodType.UNDEATH) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.wrong_god", GodType.UNDEATH.displayName()));
            return 0;
        }
        int minionCount = listActiveOwnedUndeathMinions(player).size();
        if (minionCount <= 0 || !UndeathSenseLogic.canStart(player)) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.undeath_sense.unavailable"));
            return 0;
        }
        activateMinionSense(player, player.tickCount + GodTuning.undeathMinionSenseDurationTicks());
        GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.sense_minions.count", minionCount));
        return 1;
    }

    /**
     * Stores every loaded minion as a manual record, so none comes back on its own. It returns 1
     * only if at least one was stored.
     */
    public static int activateStoreMinionsAbility(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        if (alignment.godType() != GodType.UNDEATH) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.wrong_god", GodType.UNDEATH.displayName()));
            return 0;
        }
        MinecraftServer server = player.serverLevel().getServer();
        CyriVanWorldData worldData = CyriVanWorldData.get(player.serverLevel());
        int stored = 0;
        for (Mob mob : listActiveOwnedUndeathMinions(player)) {
            worldData.addDormantUndeathMinion(new CyriVanWorldData.DormantUndeathMinion(
                    player.getUUID(), mob.level().dimension(), createDormantUndeathMinionTag(mob), 0L, true));
            if (isPossessingHost(mob.getUUID())) {
                releaseUndeathPossessionForHost(mob.getUUID(), server);
            }
            UndeathMinionRegistry.forget(mob);
            mob.discard();
            stored++;
        }
        recountOwnedUndeathMinions(player);
        GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.store_minions.count", stored));
        return stored > 0 ? 1 : 0;
    }

    /**
     * Recalls ready members of the current party in party order until the free active slots are
     * used up. Unlike the automatic restore, this also brings back minions stored by hand.
     */
    public static int activateRecallMinionsAbility(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        if (alignment.godType() != GodType.UNDEATH) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.wrong_god", GodType.UNDEATH.displayName()));
            return 0;
        }
        CyriVanWorldData worldData = CyriVanWorldData.get(player.serverLevel());
        List<CyriVanWorldData.DormantUndeathMinion> dormantMinions = storedMinions(player);
        if (dormantMinions.isEmpty()) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.recall_minions.empty"));
            return 0;
        }
        long gameTime = player.serverLevel().getGameTime();
        MinecraftServer server = player.serverLevel().getServer();
        int activeSlots =
                UndeathMinionRosterPolicy.availableActiveSlots(
                        getUndeathActiveMinionLimit(alignment),
                        countActiveOwnedUndeathMinions(player));
        if (activeSlots <= 0) {
            GodSupportLogic.showTransientPlayerMessage(
                    player,
                    Component.translatable("cyrivan.ability.recall_minions.full"));
            return 0;
        }
        int recalled = 0;
        UndeathPartyLayouts.Party party = partyLayouts(player).current();
        dormantMinions = orderedPartyMinions(dormantMinions, party);
        long soonestReady = Long.MAX_VALUE;
        List<CyriVanWorldData.DormantUndeathMinion> remainingMinions = new ArrayList<>();
        for (CyriVanWorldData.DormantUndeathMinion dormantMinion : dormantMinions) {
            // Once the slots are filled, or for minions outside the party, records are kept
            // unchanged.
            if (recalled >= activeSlots
                    || !party.includes(getDormantUndeathMinionSlotId(dormantMinion))) {
                remainingMinions.add(dormantMinion);
                continue;
            }
            if (dormantMinion.reviveAtTick() > gameTime) {
                soonestReady = Math.min(soonestReady, dormantMinion.reviveAtTick());
                remainingMinions.add(dormantMinion);
                continue;
            }
            if (!restoreDormantUndeathMinion(player, server, dormantMinion)) {
                remainingMinions.add(dormantMinion);
                continue;
            }
            recalled++;
        }
        worldData.replaceDormantUndeathMinions(player.getUUID(), remainingMinions);
        recountOwnedUndeathMinions(player);
        // The wait message appears only when nothing came back and at least one candidate was
        // still waiting. The earliest revive is rounded up; for example, 45 ticks gives (45 + 19)
        // / 20 = 3 seconds.
        if (recalled <= 0 && soonestReady != Long.MAX_VALUE) {
            long seconds = Math.max(1L, (soonestReady - gameTime + 19L) / 20L);
            GodSupportLogic.showTransientPlayerMessage(
                    player,
                    Component.translatable("cyrivan.ability.recall_minions.wait", seconds));
            return 0;
        }
        GodSupportLogic.showTransientPlayerMessage(
                player,
                Component.translatable(recalled > 0
                        ? "cyrivan.ability.recall_minions.count"
                        : "cyrivan.undeath_party.no_ready", recalled));
        return recalled > 0 ? 1 : 0;
    }

    /**
     * Only opens the roster by sending it; nothing is changed.
     */
    public static int activateMinionStorageAbility(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        if (alignment.godType() != GodType.UNDEATH) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.wrong_god", GodType.UNDEATH.displayName()));
            return 0;
        }
        sendUndeathMinionRoster(player, alignment);
        return 1;
    }

    /**
     * Only undeath gods may create the essence item.
     */
    public static int activateForgeUndeathEssenceAbility(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        if (alignment.godType() != GodType.UNDEATH || alignment.role() != DivineRole.GOD) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.wrong_god", GodType.UNDEATH.displayName()));
            return 0;
        }
        GodSupportLogic.giveEssenceToPlayer(player, new ItemStack(GodItems.UNDEATH_ESSENCE.get()), "cyrivan.ability.forge_death_essence");
        return 1;
    }

    /**
     * Reapplies the current command. For STAY this also moves the guard point to where the anchor
     * now stands.
     */
    public static int activateUndeadCommandAbility(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment) {
        if (alignment.godType() != GodType.UNDEATH) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.wrong_god", GodType.UNDEATH.displayName()));
            return 0;
        }
        selectUndeathCommandMode(player, getSelectedUndeathCommandMode(player));
        return 1;
    }

    /**
     * Parses the minion's stored command id; what an empty or unknown id gives is up to
     * UndeathCommandMode.byId.
     */
    public static UndeathCommandMode getUndeathCommandMode(Mob minion) {
        return UndeathCommandMode.byId(minion.getPersistentData().getString(GodTuning.undeathMinionCommandModeKey()));
    }

    public static void setUndeathCommandMode(Mob minion, UndeathCommandMode mode) {
        minion.getPersistentData().putString(GodTuning.undeathMinionCommandModeKey(), mode.id());
    }

    /**
     * Returns the owner's directed target if it still passes the validity check from this origin.
     * Otherwise the entry is removed, but only if it still holds the same id, so a newer direction
     * is not lost.
     */
    public static LivingEntity getDirectedUndeathTarget(ServerPlayer owner, LivingEntity origin, Mob minion, double searchRange) {
        UUID targetId = ACTIVE_UNDEATH_DIRECT_TARGETS.get(owner.getUUID());
        if (targetId == null || !(origin.level() instanceof ServerLevel level)) {
            return null;
        }
        Entity entity = level.getEntity(targetId);
        if (entity instanceof LivingEntity living && GodCombatLogic.isValidUndeathMinionTarget(owner, origin, minion, living, searchRange)) {
            return living;
        }
        ACTIVE_UNDEATH_DIRECT_TARGETS.remove(owner.getUUID(), targetId);
        return null;
    }

    /**
     * Copies the owner's command onto the minion, dropping its target and path when the command
     * changes. STAY is handled by guard-point logic. In any other mode a minion in another
     * dimension just stops. One beyond the leash teleports two blocks behind the anchor's
     * horizontal look. Otherwise the mode's routine runs.
     */
    public static void driveUndeathMinion(ServerLevel level, ServerPlayer owner, Mob minion) {
        UndeathCommandMode mode = getSelectedUndeathCommandMode(owner);
        if (getUndeathCommandMode(minion) != mode) {
            setUndeathCommandMode(minion, mode);
            minion.setTarget(null);
            minion.getNavigation().stop();
        }
        if (mode == UndeathCommandMode.STAY) {
            UndeathGuardPointLogic.drive(level, owner, minion);
            return;
        }
        if (owner.serverLevel() != level) {
            minion.setTarget(null);
            minion.getNavigation().stop();
            return;
        }

        LivingEntity anchor = GodSharedLogic.getUndeathMinionAnchor(owner);
        double distance = minion.distanceTo(anchor);
        if (distance > GodTuning.minionLeashRange()) {
            Vec3 look = anchor.getLookAngle().normalize();
            minion.teleportTo(anchor.getX() - look.x * 2.0D, anchor.getY(), anchor.getZ() - look.z * 2.0D);
            minion.getNavigation().stop();
            return;
        }

        switch (mode) {
            case WANDER -> driveWanderingUndead(level, owner, anchor, minion, distance);
            case DEFEND -> driveDefendingUndead(level, owner, anchor, minion, distance);
            case SIEGE -> driveSiegeUndead(level, owner, anchor, minion, distance);
            case ASSAULT -> driveAssaultUndead(level, owner, anchor, minion, distance);
            default -> {
            }
        }
    }

    /**
     * Seeks targets within 18 blocks, including the owner's prey and nearby hostiles. When idle
     * more than 4 blocks away, the minion moves back to its formation spot every 10 ticks.
     */
    private static void driveAssaultUndead(ServerLevel level, ServerPlayer owner, LivingEntity anchor, Mob minion, double distance) {
        LivingEntity target = resolveUndeathMinionTarget(level, owner, anchor, minion, 18.0D, true, true);
        if (target != null) {
            focusUndeathMinionOnTarget(minion, target, 1.2D);
            return;
        }

        if (distance > 4.0D && minion.tickCount % 10 == 0) {
            Vec3 formationPos = getUndeathFormationPosition(anchor.position(), minion, 3.0D);
            minion.getNavigation().moveTo(formationPos.x, formationPos.y, formationPos.z, 1.15D);
        }
    }

    /**
     * Reacts only to threats, directed targets and grip marks within 10 blocks. Otherwise it
     * circles the anchor, with its path renewed every 12 ticks or at once beyond 6.5 blocks.
     */
    private static void driveWanderingUndead(ServerLevel level, ServerPlayer owner, LivingEntity anchor, Mob minion, double distance) {
        LivingEntity target = resolveUndeathMinionTarget(level, owner, anchor, minion, 10.0D, false, false);
        if (target != null) {
            focusUndeathMinionOnTarget(minion, target, 1.15D);
            return;
        }

        if (minion.tickCount % 12 == 0 || distance > 6.5D) {
            Vec3 wanderPos = getUndeathWanderPosition(anchor.position(), minion, 4.8D);
            minion.getNavigation().moveTo(wanderPos.x, wanderPos.y, wanderPos.z, 1.0D);
        }
    }

    /**
     * Like wandering, but searches 14 blocks and holds a tighter formation, repathing every 6
     * ticks once beyond 2.5 blocks.
     */
    private static void driveDefendingUndead(ServerLevel level, ServerPlayer owner, LivingEntity anchor, Mob minion, double distance) {
        LivingEntity target = resolveUndeathMinionTarget(level, owner, anchor, minion, 14.0D, false, false);
        if (target != null) {
            focusUndeathMinionOnTarget(minion, target, 1.2D);
            return;
        }

        if (distance > 2.5D && minion.tickCount % 6 == 0) {
            Vec3 formationPos = getUndeathFormationPosition(anchor.position(), minion, 2.2D);
            minion.getNavigation().moveTo(formationPos.x, formationPos.y, formationPos.z, 1.2D);
        }
    }

    /**
     * Targets are searched around the minion itself, not the owner. With no target, minions gather
     * 3.2 blocks around the nearest enemy consecrated core, or fall back to assault when there is
     * none. A grounded minion blocked sideways gets a small upward push to climb.
     */
    private static void driveSiegeUndead(ServerLevel level, ServerPlayer owner, LivingEntity anchor, Mob minion, double distance) {
        LivingEntity siegeTarget = resolveUndeathMinionTarget(level, owner, minion, minion, 10.0D, true, true);
        if (siegeTarget != null) {
            focusUndeathMinionOnTarget(minion, siegeTarget, 1.15D);
            return;
        }

        BlockPos targetCore = GodCombatLogic.findNearestEnemyConsecratedCore(level, anchor.blockPosition());
        if (targetCore == null) {
            driveAssaultUndead(level, owner, anchor, minion, distance);
            return;
        }

        if (minion.tickCount % 10 == 0) {
            Vec3 siegeAnchor = Vec3.atCenterOf(targetCore).add(0.0D, 0.5D, 0.0D);
            Vec3 formationPos = getUndeathFormationPosition(siegeAnchor, minion, 3.2D);
            minion.getNavigation().moveTo(formationPos.x, formationPos.y, formationPos.z, 1.1D);
        }

        if (minion.horizontalCollision && minion.onGround()) {
            minion.setDeltaMovement(minion.getDeltaMovement().add(0.0D, 0.24D, 0.0D));
        }
    }

    /**
     * The low 10 bits of the UUID give a stable angle, and the next 8 bits a ring scale from 0.65
     * to 1.0, so each minion keeps its own spot. For example, low bits of 256 give an angle of
     * π/2, which puts the offset along +Z.
     */
    static Vec3 getUndeathFormationPosition(Vec3 anchorPos, Mob minion, double radius) {
        long seed = minion.getUUID().getLeastSignificantBits();
        double angle = ((seed & 0x3FFL) / 1024.0D) * Math.PI * 2.0D;
        double ringScale = 0.65D + (((seed >>> 10) & 0xFFL) / 255.0D) * 0.35D;
        return anchorPos.add(Math.cos(angle) * radius * ringScale, 0.0D, Math.sin(angle) * radius * ringScale);
    }

    /**
     * The angle moves with tickCount at 0.025 to 0.045 radians per tick, so at 0.03 a full circle
     * takes about 209 ticks. The ring scale runs from 0.75 to 1.10.
     */
    private static Vec3 getUndeathWanderPosition(Vec3 anchorPos, Mob minion, double radius) {
        long seed = minion.getUUID().getLeastSignificantBits();
        double baseAngle = ((seed & 0x7FFL) / 2048.0D) * Math.PI * 2.0D;
        double angularSpeed = 0.025D + (((seed >>> 11) & 0xFFL) / 255.0D) * 0.02D;
        double angle = baseAngle + minion.tickCount * angularSpeed;
        double ringScale = 0.75D + (((seed >>> 19) & 0xFFL) / 255.0D) * 0.35D;
        return anchorPos.add(Math.cos(angle) * radius * ringScale, 0.0D, Math.sin(angle) * radius * ringScale);
    }

    /**
     * Dead or dying targets and corpses are dropped. Otherwise the target is set, the path renewed
     * every 5 ticks, and the fallback attack tried each call.
     */
    static void focusUndeathMinionOnTarget(Mob minion, LivingEntity target, double speed) {
        if (target == null || !target.isAlive() || target.isDeadOrDying() || isUndeathCorpse(target)) {
            minion.setTarget(null);
            minion.getNavigation().stop();
            return;
        }

        minion.setTarget(target);
        if (minion.tickCount % 5 == 0) {
            minion.getNavigation().moveTo(target, speed);
        }
        GodCombatLogic.tryFallbackUndeathMinionAttack(minion, target);
    }

    /**
     * Order of precedence: the minion's current valid target, the owner's directed target, whoever
     * last hurt the owner, the owner's last victim (when allowed), the nearest grip-marked entity,
     * then an area scan on scan ticks when allowed. An invalid current target is cleared first.
     */
    private static LivingEntity resolveUndeathMinionTarget(ServerLevel level, ServerPlayer owner, LivingEntity origin, Mob minion, double searchRange, boolean includeOwnerPrey, boolean allowAmbientAggro) {
        LivingEntity currentTarget = minion.getTarget();
        if (GodCombatLogic.isValidUndeathMinionTarget(owner, origin, minion, currentTarget, searchRange)) {
            return currentTarget;
        }
        if (currentTarget != null) {
            minion.setTarget(null);
        }

        LivingEntity directedTarget = getDirectedUndeathTarget(owner, origin, minion, searchRange);
        if (directedTarget != null) {
            return directedTarget;
        }

        LivingEntity threat = owner.getLastHurtByMob();
        if (GodCombatLogic.isValidUndeathMinionTarget(owner, origin, minion, threat, searchRange)) {
            return threat;
        }
        if (includeOwnerPrey) {
            LivingEntity prey = owner.getLastHurtMob();
            if (GodCombatLogic.isValidUndeathMinionTarget(owner, origin, minion, prey, searchRange)) {
                return prey;
            }
        }

        LivingEntity grippedTarget = findOwnedUndeathsGripTarget(level, owner, origin, minion, searchRange);
        if (grippedTarget != null) {
            return grippedTarget;
        }

        if (allowAmbientAggro && shouldScanForAmbientUndeathTarget(minion)) {
            return findNearestUndeathMinionTarget(level, owner, origin, minion, searchRange);
        }

        return null;
    }

    private static boolean shouldScanForAmbientUndeathTarget(Mob minion) {
        return UndeathMinionTargetPolicy.shouldScan(
                minion.getUUID(),
                minion.tickCount,
                UNDEATH_AMBIENT_TARGET_SCAN_INTERVAL_TICKS);
    }

    /**
     * Collects at most 64 valid entities in a box around the origin's block and picks the nearest
     * within range, so entities past the first 64 are never considered.
     */
    private static LivingEntity findNearestUndeathMinionTarget(ServerLevel level, ServerPlayer owner, LivingEntity origin, Mob minion, double searchRange) {
        AABB area = new AABB(origin.blockPosition()).inflate(searchRange);
        LivingEntity closest = null;
        double closestDistance = searchRange * searchRange;
        List<LivingEntity> candidates = new ArrayList<>();
        level.getEntities(
                EntityTypeTest.forClass(LivingEntity.class),
                area,
                target -> GodCombatLogic.isValidUndeathMinionTarget(owner, origin, minion, target, searchRange),
                candidates,
                64);
        for (LivingEntity living : candidates) {
            double distance = origin.distanceToSqr(living);
            if (distance < closestDistance) {
                closestDistance = distance;
                closest = living;
            }
        }
        return closest;
    }

    /**
     * Picks the nearest live, valid entity that this owner has marked, skipping marks whose time
     * has run out.
     */
    private static LivingEntity findOwnedUndeathsGripTarget(ServerLevel level, ServerPlayer owner, LivingEntity origin, Mob minion, double searchRange) {
        LivingEntity closest = null;
        double closestDistance = searchRange * searchRange;
        for (Map.Entry<UUID, UndeathsGripMark> entry : ACTIVE_UNDEATHS_GRIP.entrySet()) {
            UndeathsGripMark mark = entry.getValue();
            if (!owner.getUUID().equals(mark.ownerId()) || mark.untilTick() <= owner.tickCount) {
                continue;
            }
            Entity markedEntity = level.getEntity(entry.getKey());
            if (!(markedEntity instanceof LivingEntity living)) {
                continue;
            }
            if (!GodCombatLogic.isValidUndeathMinionTarget(owner, origin, minion, living, searchRange)) {
                continue;
            }
            double distance = origin.distanceToSqr(living);
            if (distance < closestDistance) {
                closestDistance = distance;
                closest = living;
            }
        }
        return closest;
    }

    /**
     * Drops the mark when the entity is dead, the mark has expired or the owner is gone or no
     * longer undeath. A mark on a client-side entity is also dropped. Particles appear every 6
     * ticks.
     */
    public static void emitUndeathsGripParticles(LivingEntity entity) {
        UndeathsGripMark mark = ACTIVE_UNDEATHS_GRIP.get(entity.getUUID());
        if (mark == null) {
            return;
        }
        if (!(entity.level() instanceof ServerLevel level)) {
            ACTIVE_UNDEATHS_GRIP.remove(entity.getUUID());
            return;
        }
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(mark.ownerId());
        CyriVanSavedData.DivineAlignment alignment = owner == null ? null : CyriVanSavedData.get(owner.serverLevel()).getAlignment(owner.getUUID()).orElse(null);
        if (!entity.isAlive() || owner == null || owner.tickCount >= mark.untilTick() || !owner.isAlive() || alignment == null || alignment.godType() != GodType.UNDEATH) {
            ACTIVE_UNDEATHS_GRIP.remove(entity.getUUID());
            return;
        }
        if (entity.tickCount % 6 != 0) {
            return;
        }
        GodEvents.broadcastServerParticles(level, ParticleTypes.SMOKE, entity.getX(), entity.getY() + 1.0D, entity.getZ(), 8, 0.3D, 0.6D, 0.3D, 0.0D);
        GodEvents.broadcastServerParticles(level, ParticleTypes.SQUID_INK, entity.getX(), entity.getY() + 1.0D, entity.getZ(), 6, 0.25D, 0.45D, 0.25D, 0.0D);
    }

    /**
     * Sense reports its remaining ticks. Mend is reported as 1, which is only a flag. The heart
     * counts only in the player's current dimension.
     */
    public static void collectActiveDurations(ServerPlayer player, Map<String, Integer> activeDurations) {
        int sense = UndeathSenseLogic.remaining(player);
        if (sense > 0) {
            activeDurations.put("sense_minions", sense);
        }
        if (UndeadMendLogic.isActive(player)) {
            activeDurations.put("undead_mend", 1);
        }
        UndeathsHeartZone heartZone = ACTIVE_UNDEATHS_HEART.get(player.getUUID());
        if (heartZone != null && heartZone.untilTick() > player.tickCount && heartZone.dimension() == player.level().dimension()) {
            activeDurations.put("deaths_heart", heartZone.untilTick() - player.tickCount);
        }
    }

    /**
     * While the heart lasts, its edge is traced every 10 ticks with a ring of soul particles
     * around the current anchor.
     */
    public static void emitUndeathsHeart(ServerPlayer player) {
        // With 24 points the ring has one particle every 15°.
        UndeathsHeartZone zone = getActiveHeartZone(player);
        if (zone == null || player.tickCount % 10 != 0) {
            return;
        }
        double radius = GodTuning.undeathsHeartRadius();
        int points = 24;
        for (int i = 0; i < points; i++) {
            double angle = Math.PI * 2.0D * i / points;
            GodEvents.broadcastServerParticles(player.serverLevel(), ParticleTypes.SOUL,
                    zone.center().getX() + 0.5D + Math.cos(angle) * radius, zone.center().getY() + 0.2D,
                    zone.center().getZ() + 0.5D + Math.sin(angle) * radius, 1, 0.0D, 0.05D, 0.0D, 0.01D);
        }
    }

    /**
     * Returns a copy centred on the current anchor; the stored centre is never updated. The zone
     * is null once expired or when the player is in another dimension.
     */
    public static UndeathsHeartZone getActiveHeartZone(ServerPlayer player) {
        UndeathsHeartZone heartZone = ACTIVE_UNDEATHS_HEART.get(player.getUUID());
        if (heartZone == null || heartZone.untilTick() <= player.tickCount || heartZone.dimension() != player.level().dimension()) {
            return null;
        }
        return new UndeathsHeartZone(
                undeathsHeartVisualPosition(undeathsHeartAnchor(player)),
                heartZone.dimension(),
                heartZone.untilTick());
    }

    /**
     * Falls back to the player when the cast anchor is in a different level.
     */
    private static LivingEntity undeathsHeartAnchor(ServerPlayer player) {
        LivingEntity anchor = GodCombatLogic.getUndeathCastAnchor(player);
        return anchor.level() == player.level() ? anchor : player;
    }

    /**
     * The block a quarter block above the anchor's head, so effects sit over the caster.
     */
    private static BlockPos undeathsHeartVisualPosition(LivingEntity anchor) {
        return BlockPos.containing(
                anchor.getX(),
                anchor.getY() + anchor.getBbHeight() + 0.25D,
                anchor.getZ());
    }

    /**
     * Records the base scale once, then sets the scale from that base, the kills and the size
     * choice, and refreshes dimensions so the hitbox matches.
     */
    private static void applyUndeathMinionVisuals(Mob minion) {
        AttributeInstance scale = minion.getAttribute(Attributes.SCALE);
        if (scale == null) {
            return;
        }
        CompoundTag persistentData = minion.getPersistentData();
        double baseScale = persistentData.contains(GodTuning.undeathMinionBaseScaleKey())
                ? persistentData.getDouble(GodTuning.undeathMinionBaseScaleKey())
                : scale.getBaseValue();
        persistentData.putDouble(GodTuning.undeathMinionBaseScaleKey(), baseScale);
        int kills = Math.max(0, persistentData.getInt(GodTuning.undeathMinionKillsKey()));
        scale.setBaseValue(
                UndeathMinionSize.scale(
                        baseScale, kills, UndeathMinionSize.normalSize(minion)));
        minion.refreshDimensions();
    }

    /**
     * Reapplies stats without healing, so a resize can only lower health to fit the new maximum.
     */
    static void refreshMinionSizeStats(Mob minion) {
        applyUndeathMinionLevelStats(minion, false);
        applyUndeathMinionVisuals(minion);
    }

    /**
     * Removes the corpse tag and expiry and turns AI, damage and sound back on. The map entry is
     * handled by the callers.
     */
    private static void clearCorpseLifetimeState(Mob corpseMob) {
        corpseMob.removeTag(UNDEATH_CORPSE_TAG);
        corpseMob.getPersistentData().remove(UNDEATH_CORPSE_EXPIRES_AT);
        corpseMob.setInvulnerable(false);
        corpseMob.setNoAi(false);
        corpseMob.setSilent(false);
    }

    /**
     * Moves one item from the held stack into the matching slot with a drop chance of 0, so it
     * never drops on death. A single item swaps places with the old equipment, which may be empty.
     * From a larger stack, one item is taken and the old equipment goes to the inventory, or is
     * dropped if the inventory is full.
     */
    public static boolean trySwapUndeathMinionEquipment(ServerPlayer player, Mob mob, InteractionHand hand) {
        ItemStack heldStack = player.getItemInHand(hand);
        EquipmentSlot slot = getUndeathMinionEquipmentSlot(heldStack);
        if (slot == null) {
            return false;
        }

        ItemStack equippedStack = mob.getItemBySlot(slot).copy();
        ItemStack replacement = heldStack.copy();
        replacement.setCount(1);
        mob.setItemSlot(slot, replacement);
        mob.setDropChance(slot, 0.0F);

        if (heldStack.getCount() <= 1) {
            player.setItemInHand(hand, equippedStack);
            return true;
        }

        heldStack.shrink(1);
        if (!equippedStack.isEmpty() && !player.getInventory().add(equippedStack)) {
            player.drop(equippedStack, false);
        }
        return true;
    }

    /**
     * Armour goes to its own slot, shields to the off hand, and bows and crossbows to the main
     * hand. Tiered tools go to the main hand unless netherite, which is refused. Any other
     * damageable item except an elytra goes to the main hand.
     */
    private static EquipmentSlot getUndeathMinionEquipmentSlot(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        if (stack.getItem() instanceof ArmorItem armorItem) {
            return armorItem.getEquipmentSlot();
        }
        if (stack.is(Items.SHIELD)) {
            return EquipmentSlot.OFFHAND;
        }
        if (stack.is(Items.BOW) || stack.is(Items.CROSSBOW)) {
            return EquipmentSlot.MAINHAND;
        }
        if (stack.getItem() instanceof TieredItem tieredItem) {
            return tieredItem.getTier() == Tiers.NETHERITE ? null : EquipmentSlot.MAINHAND;
        }
        if (stack.isDamageableItem() && !stack.is(Items.ELYTRA)) {
            return EquipmentSlot.MAINHAND;
        }
        return null;
    }

    /**
     * One sanitised control packet. updatedTick is the owner's tickCount when it arrived and is
     * used to detect stale input.
     */
    private record UndeathPossessionControlState(
            float forward,
            float strafe,
            float yaw,
            float pitch,
            boolean crouching,
            boolean jumping,
            boolean sprinting,
            boolean attacking,
            int updatedTick) {
    }

    /**
     * A corpse's owner, its dimension and the game time at which it expires.
     */
    record UndeathCorpseState(
            UUID ownerId,
            ResourceKey<Level> dimension,
            long expiresAtGameTime) {
    }
}
