package com.cyrivan.game.undeath;

import com.cyrivan.CyriVan;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.player.GodCombatLogic;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * Converts a servant's death into a recoverable stored body.
 *
 * <p>The snapshot is taken when LivingDeathEvent fires; the conversion is committed on the
 * next server tick, once the event's final cancellation state is known.
 */
public final class UndeathMinionRecovery {
    /**
     * Persistent-data mark on a body whose death was already stored, so it is never stored twice.
     */
    public static final String COMMITTED = "cyrivan_undeath_recovery_committed";
    private record Pending(LivingDeathEvent event, CompoundTag snapshot) {}
    private static final Map<Mob, Pending> PENDING = new ConcurrentHashMap<>();

    private UndeathMinionRecovery() {}

    /**
     * LOWEST with receiveCanceled snapshots the servant after other listeners have run, including
     * on cancelled deaths. Whether to commit is decided next tick.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void death(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof Mob mob) || !(mob.level() instanceof ServerLevel level)
                || !GodCombatLogic.isUndeathMinion(mob) || GodUndeathLogic.isReleasedForLoot(mob)
                || mob.getPersistentData().getBoolean(COMMITTED))
            return;
        Pending earlier = PENDING.get(mob);
        if (earlier != null) {
            // Keep the first snapshot but follow the newest death event.
            PENDING.put(mob, new Pending(event, earlier.snapshot()));
            return;
        }
        CompoundTag snapshot;
        try {
            snapshot = GodUndeathLogic.createDormantUndeathMinionTag(mob);
        } catch (RuntimeException failure) {
            // Leave the native death alone if the servant cannot be serialized.
            CyriVan.LOGGER.warn("Could not snapshot fallen servant {}. Its native death is not interrupted.",
                    mob.getUUID(), failure);
            return;
        }
        PENDING.put(mob, new Pending(event, snapshot));
        // Deferred through the server task queue, so finish reads the event's final cancellation
        // state.
        level.getServer().tell(new TickTask(level.getServer().getTickCount(), () -> finish(mob)));
    }

    private static void finish(Mob mob) {
        Pending pending = PENDING.remove(mob);
        if (pending == null) return;
        CompoundTag tag = mob.getPersistentData();
        // The owner must match the snapshot's owner. A body re-owned between death and commit is
        // not stored.
        CompoundTag saved = pending.snapshot().getCompound("NeoForgeData");
        boolean sameOwner = tag.hasUUID(GodTuning.undeathMinionOwnerKey())
                && saved.hasUUID(GodTuning.undeathMinionOwnerKey())
                && tag.getUUID(GodTuning.undeathMinionOwnerKey()).equals(
                        saved.getUUID(GodTuning.undeathMinionOwnerKey()));
        boolean eligible = canCommit(pending.event().isCanceled(), mob.isDeadOrDying(), mob.isAlive(),
                tag.getBoolean(COMMITTED), sameOwner);
        // The loot release is checked again because it may be set after the snapshot was taken.
        if (eligible && !GodUndeathLogic.isReleasedForLoot(mob))
            GodUndeathLogic.storeDeadUndeathMinion(mob, pending.snapshot());
    }

    /**
     * A death is committed only if it was not cancelled, the body is really dead, it was not
     * committed before and it still belongs to the owner recorded in the snapshot.
     */
    static boolean canCommit(boolean cancelled, boolean deadOrDying, boolean alive,
            boolean alreadyCommitted, boolean sameOwner) {
        return !cancelled && deadOrDying && !alive && !alreadyCommitted && sameOwner;
    }

    /**
     * Only committed bodies are forgotten and discarded. Returns false and leaves the mob
     * untouched otherwise.
     */
    public static boolean retireCommittedBody(Mob mob) {
        if (!mob.getPersistentData().getBoolean(COMMITTED)) return false;
        UndeathMinionRegistry.forget(mob);
        if (!mob.isRemoved()) mob.discard();
        return true;
    }

    /**
     * Moves a living servant into dormant storage when its chunk unloads. Committed corpses
     * are not converted here.
     */
    public static boolean storeOnChunkUnload(Mob mob) {
        if (!(mob.level() instanceof ServerLevel level) || !mob.isAlive()
                || !GodCombatLogic.isUndeathMinion(mob) || mob.isPassenger() || mob.isVehicle()
                || mob.getPersistentData().getBoolean(COMMITTED) || PENDING.containsKey(mob)
                || GodUndeathLogic.isReleasedForLoot(mob)) return false;
        UUID owner = mob.getPersistentData().getUUID(GodTuning.undeathMinionOwnerKey());
        // Servants are moved to dormant storage only while their owner is still an undeath god.
        // Otherwise they stay in the chunk.
        if (CyriVanSavedData.get(level).getGod(owner).orElse(null) != GodType.UNDEATH) return false;
        try {
            CompoundTag dormant = GodUndeathLogic.createDormantUndeathMinionTag(mob);
            CyriVanWorldData.get(level).addDormantUndeathMinion(
                    new CyriVanWorldData.DormantUndeathMinion(owner, level.dimension(), dormant, 0L, true));
        } catch (RuntimeException failure) {
            CyriVan.LOGGER.warn("Could not store unloaded servant {}; leaving it in the chunk save.", mob.getUUID(), failure);
            // Returning false leaves the servant to the normal chunk save.
            return false;
        }
        // Cleanup runs only once the snapshot has been stored.
        if (GodUndeathLogic.isPossessingHost(mob.getUUID()))
            GodUndeathLogic.releaseUndeathPossessionForHost(mob.getUUID(), level.getServer());
        GodUndeathLogic.clearMinionCount(owner);
        return true;
    }

    /** Preserves a dead servant that is removed without its death being handled here. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void removedWithoutDeath(EntityLeaveLevelEvent event) {
        // Handles only servants that are dead with no health left and removed for good. It skips
        // those already committed, still pending, or released for loot.
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof Mob mob) || !GodCombatLogic.isUndeathMinion(mob)
                || !mob.isDeadOrDying() || mob.getHealth() > 0.0F || mob.getRemovalReason() == null
                || !mob.getRemovalReason().shouldDestroy()
                || mob.getPersistentData().getBoolean(COMMITTED) || PENDING.containsKey(mob)
                || GodUndeathLogic.isReleasedForLoot(mob)) return;
        try {
            GodUndeathLogic.storeDeadUndeathMinion(mob, GodUndeathLogic.createDormantUndeathMinionTag(mob));
        } catch (RuntimeException failure) {
            CyriVan.LOGGER.warn("Could not preserve directly removed servant {}.", mob.getUUID(), failure);
        }
    }

    /** Removes the recovery marker and passengers from a snapshot. */
    public static void cleanSnapshot(CompoundTag snapshot) {
        // Stripping the mark lets a restored body be committed again on its next death. Dropping
        // passengers stores the servant alone.
        snapshot.getCompound("NeoForgeData").remove(COMMITTED);
        snapshot.remove("Passengers");
    }

    /**
     * HIGHEST priority stores pending bodies before lower-priority stopping listeners run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void stopping(ServerStoppingEvent event) {
        // Copied because finish removes entries from PENDING.
        for (Mob mob : new ArrayList<>(PENDING.keySet()))
            if (mob.level().getServer() == event.getServer()) finish(mob);
    }
}
