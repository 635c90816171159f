/*
 * Tags mobs that come from an Undeath-aligned player's summons and uses those tags across NeoForge
 * events so such mobs spare their owner's friends and give no drops or experience. Each tagged mob
 * gets an owner, a creator and a no-rewards flag in its persistent data. The owner is found by
 * walking creator links through UndeathSummonPolicy, so a mob spawned by a summon inherits the
 * summoner's owner. observe runs on join, target change, damage, death and throttled ticks, so
 * tags are added and refreshed lazily. Foreign loot uses a thread-local bracket: beginLootTable
 * before the roll, markTableDrop on each item, endLootTable after, and drops then keeps only items
 * marked for that victim.
 */
package com.cyrivan.game.undeath;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.player.GodCombatLogic;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

// Persistent allegiance for Undeath-owned summons: they spare their owner's allies
// and yield no loot or XP, except loot-table drops for a foreign killer.
public final class UndeathSummonAllegiance {
    /**
     * OWNER is what isSummon checks, CREATOR holds the UUID of the entity the mob came from, and
     * NO_REWARDS is kept even after tick removes OWNER and CREATOR.
     */
    public static final String OWNER = "cyrivan_undeath_summon_owner";
    public static final String CREATOR = "cyrivan_undeath_summon_creator";
    public static final String NO_REWARDS = "cyrivan_undeath_summon_no_rewards";
    /**
     * REWARD_OWNER copies the minion owner UUID as a fallback for permitsForeignLoot, and
     * TABLE_DROP stamps an item entity with the victim's UUID during a foreign loot roll.
     */
    private static final String REWARD_OWNER = "cyrivan_undeath_reward_owner";
    private static final String TABLE_DROP = "cyrivan_undeath_table_drop";
    /**
     * Holds the victim whose loot table is being rolled for a foreign killer on this thread, or
     * nothing when no such roll is in progress.
     */
    private static final ThreadLocal<LivingEntity> LOOT_TABLE = new ThreadLocal<>();

    private UndeathSummonAllegiance() {}

    public static boolean isSummon(Entity entity) {
        return entity.getPersistentData().hasUUID(OWNER);
    }

    /**
     * This is true for summons, for minions, and for any mob still flagged NO_REWARDS after its
     * owner tag was removed.
     */
    public static boolean hasSummonedOrigin(Entity entity) {
        return isSummon(entity)
                || entity.getPersistentData().hasUUID(GodTuning.undeathMinionOwnerKey())
                || entity.getPersistentData().getBoolean(NO_REWARDS);
    }

    /**
     * The minion owner key takes precedence over OWNER, and the method returns null when neither
     * key is present.
     */
    public static UUID storedOwner(Entity entity) {
        CompoundTag data = entity.getPersistentData();
        if (data.hasUUID(GodTuning.undeathMinionOwnerKey()))
            return data.getUUID(GodTuning.undeathMinionOwnerKey());
        return data.hasUUID(OWNER) ? data.getUUID(OWNER) : null;
    }

    /**
     * Checks the entity, then its creator, then that creator's creator, and returns the first
     * stored owner found within MAX_OWNER_DEPTH steps.
     */
    public static UUID resolveOwner(Entity entity) {
        return UndeathSummonPolicy.resolve(entity, UndeathSummonAllegiance::storedOwner, UndeathSummonAllegiance::creator);
    }

    /**
     * Works like resolveOwner, except that a player in the chain counts as its own owner, so a
     * player's projectile resolves to that player.
     */
    private static UUID responsiblePlayer(Entity entity) {
        return UndeathSummonPolicy.resolve(entity,
                actor -> actor instanceof Player player ? player.getUUID() : storedOwner(actor),
                UndeathSummonAllegiance::creator);
    }

    /**
     * The killer is taken from the causing entity, then the direct entity, and from kill credit
     * only when there is no causing entity. Example: a minion owned by A and shot by B's arrow
     * gives owner A and killer B, so the result is true; if A shot it, the result is false. The
     * result is also false when either side is unresolved.
     */
    public static boolean permitsForeignLoot(LivingEntity victim, DamageSource source) {
        UUID owner = victim.getPersistentData().hasUUID(GodTuning.undeathMinionOwnerKey())
                ? victim.getPersistentData().getUUID(GodTuning.undeathMinionOwnerKey()) : null;
        if (owner == null && victim.getPersistentData().hasUUID(REWARD_OWNER))
            owner = victim.getPersistentData().getUUID(REWARD_OWNER);
        UUID killer = responsiblePlayer(source.getEntity());
        if (killer == null) killer = responsiblePlayer(source.getDirectEntity());
        if (killer == null && source.getEntity() == null) killer = responsiblePlayer(victim.getKillCredit());
        return owner != null && killer != null && !owner.equals(killer);
    }

    /**
     * Returns the previous value so the caller can restore it with endLootTable; without that
     * pairing, this thread keeps a stale victim.
     */
    public static LivingEntity beginLootTable(LivingEntity victim, DamageSource source) {
        LivingEntity previous = LOOT_TABLE.get();
        if (permitsForeignLoot(victim, source)) LOOT_TABLE.set(victim);
        else LOOT_TABLE.remove();
        return previous;
    }

    /**
     * A null previous value removes the entry instead of storing null.
     */
    public static void endLootTable(LivingEntity previous) {
        if (previous == null) LOOT_TABLE.remove();
        else LOOT_TABLE.set(previous);
    }

    /**
     * Compares by identity, so this is true only between begin and end for this exact victim.
     */
    public static boolean inForeignLootTable(LivingEntity victim) {
        return LOOT_TABLE.get() == victim;
    }

    /**
     * Items spawned outside a foreign roll stay unmarked, and drops later discards them.
     */
    public static void markTableDrop(LivingEntity victim, ItemEntity drop) {
        if (drop != null && inForeignLootTable(victim))
            drop.getPersistentData().putUUID(TABLE_DROP, victim.getUUID());
    }

    /**
     * Only server-side Mobs that are neither minions nor corpses qualify. Tags are written only
     * when the creator chain resolves to a player who is currently Undeath-aligned, and the return
     * value tells whether they were written.
     */
    public static boolean inherit(Entity child, Entity creator) {
        if (!(child instanceof Mob mob) || !(child.level() instanceof ServerLevel level))
            return false;
        if (creator == null || creator == child || creator.level() != child.level()
                || GodCombatLogic.isUndeathMinion(mob) || GodUndeathLogic.isUndeathCorpse(mob))
            return false;

        UUID owner = resolveOwner(creator);
        if (owner == null || !deathOwner(level, owner)) return false;
        child.getPersistentData().putUUID(OWNER, owner);
        child.getPersistentData().putUUID(CREATOR, creator.getUUID());
        child.getPersistentData().putBoolean(NO_REWARDS, true);
        return true;
    }

    /**
     * Checks in this order: a Vex's owner, a traceable owner, a tameable's live owner or its UUID
     * looked up in the level, and then the stored CREATOR tag. Returns null when the owner is not
     * loaded.
     */
    public static Entity creator(Entity entity) {
        if (entity instanceof Vex vex && vex.getOwner() != null) return vex.getOwner();
        if (entity instanceof TraceableEntity traceable && traceable.getOwner() != null)
            return traceable.getOwner();
        if (entity instanceof OwnableEntity ownable) {
            LivingEntity live = ownable.getOwner();
            if (live != null) return live;
            if (ownable.getOwnerUUID() != null && entity.level() instanceof ServerLevel level)
                return level.getEntity(ownable.getOwnerUUID());
        }
        if (entity.getPersistentData().hasUUID(CREATOR)
                && entity.level() instanceof ServerLevel level)
            return level.getEntity(entity.getPersistentData().getUUID(CREATOR));
        return null;
    }

    /**
     * Only mobs that can name a creator go on to the inheritance step of observe.
     */
    private static boolean ownerAware(Mob mob) {
        return isSummon(mob) || mob instanceof Vex
                || mob instanceof TraceableEntity || mob instanceof OwnableEntity;
    }

    /**
     * Returns false when the player has no saved alignment.
     */
    private static boolean deathOwner(ServerLevel level, UUID owner) {
        return CyriVanSavedData.get(level).getAlignment(owner)
                .map(values -> values.godType() == GodType.UNDEATH).orElse(false);
    }

    /**
     * Does nothing on the client. It refreshes NO_REWARDS and REWARD_OWNER for summons and
     * minions. Then, for owner-aware mobs that are not minions or corpses, it links an ownerless
     * Vex to its Mob creator and tries inherit.
     */
    private static void observe(Mob mob) {
        if (!(mob.level() instanceof ServerLevel)) return;
        if (isSummon(mob) || GodCombatLogic.isUndeathMinion(mob))
            mob.getPersistentData().putBoolean(NO_REWARDS, true);
        if (GodCombatLogic.isUndeathMinion(mob)) {
            mob.getPersistentData().putUUID(REWARD_OWNER,
                    mob.getPersistentData().getUUID(GodTuning.undeathMinionOwnerKey()));
        }
        if (!ownerAware(mob) || GodCombatLogic.isUndeathMinion(mob) || GodUndeathLogic.isUndeathCorpse(mob))
            return;
        Entity parent = creator(mob);
        // Once the Vex owner is set, creator finds this Mob through the first check on later
        // calls.
        if (parent instanceof Mob && mob instanceof Vex vex && vex.getOwner() == null)
            vex.setOwner((Mob) parent);
        inherit(mob, parent);
    }

    /**
     * A target is friendly if it is the owner, shares the owner's stored owner, is any
     * Undeath-aligned player, or is on a team the online owner is allied to. When the owner is
     * offline, only the first three checks can pass.
     */
    public static boolean friendly(UUID owner, LivingEntity target) {
        if (owner == null || target == null) return false;
        if (owner.equals(target.getUUID()) || owner.equals(storedOwner(target))) return true;
        if (!(target.level() instanceof ServerLevel level)) return false;
        if (target instanceof ServerPlayer player
                && CyriVanSavedData.get(level).getAlignment(player.getUUID())
                .map(values -> values.godType() == GodType.UNDEATH).orElse(false))
            return true;
        ServerPlayer owning = level.getServer().getPlayerList().getPlayer(owner);
        return owning != null && owning.isAlliedTo(target);
    }

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        // Tagging on join means a summon is marked before it picks its first target.
        if (!event.getLevel().isClientSide() && event.getEntity() instanceof Mob mob)
            observe(mob);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void beforeAi(EntityTickEvent.Pre event) {
        if (event.getEntity() instanceof Mob mob && !mob.level().isClientSide())
            UndeathAllegianceLogic.clearFriendlyTargets(mob);
    }

    @SubscribeEvent
    public static void tick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof Mob mob) || !(mob.level() instanceof ServerLevel level))
            return;
        if (ownerAware(mob)) {
            // Runs every 5 ticks while tickCount is at most 20, then every 20 ticks. Example: tick
            // 12 is skipped, tick 15 runs, tick 35 is skipped and tick 40 runs.
            if (mob.tickCount % 20 != 0 && (mob.tickCount > 20 || mob.tickCount % 5 != 0))
                return;
            observe(mob);
            if (!isSummon(mob)) return;
        } else {
            return;
        }

        UUID owner = storedOwner(mob);
        // When the owner is no longer Undeath-aligned or has no alignment, OWNER and CREATOR are
        // removed so the mob stops being a summon, but NO_REWARDS stays.
        if (!deathOwner(level, owner)) {
            mob.getPersistentData().remove(OWNER);
            mob.getPersistentData().remove(CREATOR);
            return;
        }

        // An idle summon takes its creator's target only if that target is within follow range, or
        // 16 blocks when the attribute is missing. Distances are compared squared.
        if (UndeathAllegianceLogic.ignoresTarget(mob, mob.getTarget()))
            mob.setTarget(null);
        if (mob.getTarget() == null && creator(mob) instanceof Mob parent) {
            LivingEntity target = parent.getTarget();
            AttributeInstance range = mob.getAttribute(Attributes.FOLLOW_RANGE);
            double distance = range == null ? 16D : range.getValue();
            if (target != null && target.isAlive() && target.level() == level
                    && !UndeathAllegianceLogic.ignoresTarget(mob, target)
                    && mob.distanceToSqr(target) <= distance * distance
                    && mob.canAttack(target))
                mob.setTarget(target);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void target(LivingChangeTargetEvent event) {
        if (!(event.getEntity() instanceof Mob mob) || mob.level().isClientSide()
                || event.getNewAboutToBeSetTarget() == null) return;
        observe(mob);
        // Cancelling the change is not the only step: this also clears any target the mob already
        // holds.
        if (UndeathAllegianceLogic.ignoresTarget(mob, event.getNewAboutToBeSetTarget())) {
            event.setCanceled(true);
            mob.setTarget(null);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void damage(LivingIncomingDamageEvent event) {
        if (event.getEntity().level().isClientSide()) return;
        // The owner comes from the causing entity, or else the direct entity, so both projectiles
        // and summon chains resolve. Any owned attack on an Undeath corpse is cancelled outright.
        // Otherwise damage is cancelled only when the target is friendly to that owner.
        DamageSource source = event.getSource();
        if (source.getEntity() instanceof Mob mob) observe(mob);
        UUID owner = resolveOwner(source.getEntity());
        if (owner == null) owner = resolveOwner(source.getDirectEntity());
        if (owner != null && GodUndeathLogic.isUndeathCorpse(event.getEntity())) {
            event.setCanceled(true);
            return;
        }
        if (friendly(owner, event.getEntity())) event.setCanceled(true);
    }

    /**
     * observe runs first, so a mob that no other handler has seen still gets its flags before the
     * check.
     */
    private static boolean suppressRewards(LivingEntity entity) {
        if (entity instanceof Mob mob) observe(mob);
        return hasSummonedOrigin(entity);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void dying(LivingDeathEvent event) {
        // Tagging at death means the drops and experience handlers see current flags.
        if (!event.getEntity().level().isClientSide() && event.getEntity() instanceof Mob mob)
            observe(mob);
    }
    /**
     * Summoned mobs drop nothing, except items their loot table rolled
     * for a killer other than their owner.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void drops(LivingDropsEvent event) {
        if (!event.getEntity().level().isClientSide() && suppressRewards(event.getEntity())) {
            // With no foreign killer, every drop is cleared and the event is cancelled. Otherwise
            // only items whose TABLE_DROP matches this victim's UUID are kept.
            if (!permitsForeignLoot(event.getEntity(), event.getSource())) {
                event.getDrops().clear();
                event.setCanceled(true);
            } else {
                event.getDrops().removeIf(drop -> !drop.getPersistentData().hasUUID(TABLE_DROP)
                        || !event.getEntity().getUUID().equals(drop.getPersistentData().getUUID(TABLE_DROP)));
            }
            // The marker is removed so the kept drops become ordinary items.
            for (ItemEntity drop : event.getDrops())
                drop.getPersistentData().remove(TABLE_DROP);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void experience(LivingExperienceDropEvent event) {
        if (!event.getEntity().level().isClientSide() && suppressRewards(event.getEntity())) {
            // Experience is both set to zero and cancelled.
            event.setDroppedExperience(0);
            event.setCanceled(true);
        }
    }
}
