/*
 * Keeps a copy of a mob's body for its Undeath owner. remember stores a snapshot and the owner's
 * UUID in the mob's persistent data, and death drops that record when the death was canceled. When
 * the mob leaves the level destroyed and dead, leave queues restoreBody, which loads the snapshot
 * as a frozen, invulnerable corpse and registers it with GodUndeathLogic. corpseTick runs such
 * corpses in place of their normal tick, and credit marks damage traced to an Undeath follower as
 * a player hit.
 */
package com.cyrivan.game.undeath;

import com.cyrivan.CyriVan;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.mixin.LivingEntityCombatAccessor;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Preserves a mob's body across a death that actually destroys the original mob. The remembered
 * body is replayed as a detached corpse only after the entity has left the world.
 */
public final class UndeathNativeDeath {
    /**
     * PENDING holds the Owner UUID and the Body snapshot on the live mob. DETACHED marks a
     * restored corpse and is what corpseTick and the game tests look for.
     */
    public static final String PENDING = "cyrivan_undeath_native_corpse";
    public static final String DETACHED = "cyrivan_undeath_detached_corpse";

    private UndeathNativeDeath() {}

    /**
     * True for any boss-tagged type and for every type outside the minecraft namespace. For
     * example, vampirism:vampire_baron qualifies by its namespace alone.
     */
    public static boolean usesNativeDeath(Mob mob) {
        return mob.getType().is(Tags.EntityTypes.BOSSES) || !"minecraft".equals(
            BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).getNamespace());
    }

    public static void remember(Mob victim, ServerPlayer owner) {
        CompoundTag data = victim.getPersistentData();
        // Only the first call per mob records a body; later calls keep the existing owner and
        // snapshot.
        if (data.contains(PENDING)) return;
        CompoundTag snapshot = new CompoundTag();
        // A save that returns false records nothing, so leave will ignore this mob.
        if (!victim.save(snapshot)) return;
        // The corpse gets a fresh identity; riders, leash and equipment are not cloned.
        snapshot.remove("UUID");
        snapshot.remove("Passengers");
        snapshot.remove("Leash");
        snapshot.remove("HandItems");
        snapshot.remove("ArmorItems");
        CompoundTag pending = new CompoundTag();
        pending.putUUID("Owner", owner.getUUID());
        pending.put("Body", snapshot);
        data.put(PENDING, pending);
    }

    /**
     * Runs last and also receives canceled events, so it sees the final cancel state set by all
     * other listeners.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void death(LivingDeathEvent event) {
        // A canceled death is a false alarm.
        if (event.isCanceled()) event.getEntity().getPersistentData().remove(PENDING);
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
            || !(event.getEntity() instanceof Mob original)) return;
        CompoundTag data = original.getPersistentData();
        if (!data.contains(PENDING)) return;
        Entity.RemovalReason reason = original.getRemovalReason();
        // Only removals that destroy the entity count. Unloading to a chunk or changing dimension
        // leaves the record on the mob.
        if (reason == null || !reason.shouldDestroy()) return;

        // The record is copied and then removed, so destroying the same mob a second time cannot
        // queue a second restore.
        CompoundTag pending = data.getCompound(PENDING).copy();
        data.remove(PENDING);
        // A destroyed mob whose health is still above zero, such as one discarded while alive,
        // leaves no corpse. Neither does a record that has no owner.
        if (!original.isDeadOrDying() || !pending.hasUUID("Owner")) return;
        // Restore the body from a queued server task rather than from within this event.
        level.getServer().tell(new TickTask(level.getServer().getTickCount(),
            () -> restoreBody(level, original, pending)));
    }

    /**
     * The owner is checked again when the task runs, so a player who has since gone offline, died
     * or left Undeath gets no corpse. The original's chunk must also still be loaded.
     */
    private static void restoreBody(ServerLevel level, Mob original, CompoundTag pending) {
        ServerPlayer owner = deathOwner(level, pending.getUUID("Owner"));
        if (owner == null || !GodUndeathLogic.leavesUndeathCorpses(owner)
            || !level.hasChunkAt(original.blockPosition())) return;
        try {
            // The callback returns each loaded entity without adding it to the level, so
            // addFreshEntity below is the only spawn.
            Entity restored = EntityType.loadEntityRecursive(pending.getCompound("Body"), level,
                entity -> entity);
            if (!(restored instanceof Mob corpse)) return;
            // The random UUID gives the corpse an identity separate from the destroyed original.
            corpse.setUUID(UUID.randomUUID());
            corpse.moveTo(original.getX(), original.getY(), original.getZ(), original.getYRot(),
                original.getXRot());
            corpse.setDeltaMovement(Vec3.ZERO);
            // Inert, invulnerable remains kept at minimal health.
            corpse.setHealth(1f);
            corpse.deathTime = 19;
            corpse.setNoAi(true);
            corpse.setInvulnerable(true);
            corpse.setSilent(true);
            corpse.setPersistenceRequired();
            // Every equipment slot is emptied, on top of the hand and armor tags already stripped
            // in remember.
            for (EquipmentSlot slot : EquipmentSlot.values())
                corpse.setItemSlot(slot, ItemStack.EMPTY);
            // With PENDING gone, a later destruction of the corpse itself does not queue another
            // restore.
            corpse.getPersistentData().remove(PENDING);
            corpse.getPersistentData().putBoolean(DETACHED, true);
            // The body yields no summon rewards.
            corpse.getPersistentData().putBoolean("cyrivan_undeath_summon_no_rewards", true);
            // The corpse is registered only when the level accepts it, so a rejected add leaves no
            // registry entry.
            if (level.addFreshEntity(corpse)) {
                GodUndeathLogic.registerNativeDeathCorpse(owner, corpse);
            }
        } catch (RuntimeException failure) {
            CyriVan.LOGGER.warn("Could not preserve a necromancy body for {}. Native defeat was not interrupted.",
                original.getType(), failure);
        }
    }

    /**
     * At HIGHEST priority the cancel comes first, and a canceled Pre event skips the mob's own
     * tick for this step.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void corpseTick(EntityTickEvent.Pre event) {
        if (event.getEntity() instanceof Mob mob && !mob.level().isClientSide()) {
            // Bodies that UndeathMinionRecovery retires skip their tick before the corpse check is
            // made.
            if (UndeathMinionRecovery.retireCommittedBody(mob)) {
                event.setCanceled(true);
                return;
            }
            // The DETACHED flag and GodUndeathLogic's corpse check must both hold; a flagged mob
            // that is no longer a corpse ticks normally.
            if (!mob.getPersistentData().getBoolean(DETACHED) || !GodUndeathLogic.isUndeathCorpse(mob))
                return;
            GodUndeathLogic.tickUndeathCorpse(mob);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void credit(LivingDamageEvent.Post event) {
        // Damage of zero or less earns no credit, and client-side levels are skipped.
        if (event.getNewDamage() <= 0f
            || !(event.getEntity().level() instanceof ServerLevel level)) return;
        DamageSource source = event.getSource();
        UUID id = UndeathSummonAllegiance.resolveOwner(source.getEntity());
        // If the attacking entity resolves to no owner, the direct entity, such as a projectile,
        // is tried next.
        if (id == null) id = UndeathSummonAllegiance.resolveOwner(source.getDirectEntity());
        ServerPlayer owner = id == null ? null : deathOwner(level, id);
        if (owner == null || owner.level() != level) return;
        // 100 ticks is the window vanilla sets when a player hurts a mob, so a death within that
        // time counts as a player kill.
        event.getEntity().setLastHurtByPlayer(owner);
        ((LivingEntityCombatAccessor) event.getEntity()).cyrivan$setLastHurtByPlayerTime(100);
    }

    /**
     * Returns the player only when they are online, alive and aligned with UNDEATH. A missing
     * alignment maps to false and yields null.
     */
    private static ServerPlayer deathOwner(ServerLevel level, UUID id) {
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
        return player != null && player.isAlive() && CyriVanSavedData.get(level).getAlignment(id)
            .map(alignment -> alignment.godType() == GodType.UNDEATH).orElse(false) ? player : null;
    }
}
