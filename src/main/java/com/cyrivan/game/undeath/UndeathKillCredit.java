/*
 * Credits kills made by an Undeath-aligned player, either directly or through their summons. On
 * death the owner is resolved and the event is parked in PENDING. The credit is settled on a later
 * server task, once the event's final cancellation is known. At settlement the owner gets the kill
 * stat and kill score, or these are queued in the soul pool if the owner is offline. The kill is
 * also recorded in the pool for mobs, and the victim is marked COUNTED so it is never credited
 * twice.
 */
package com.cyrivan.game.undeath;

import com.cyrivan.data.DeathSoulPoolSavedData;
import com.cyrivan.data.DivineRole;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.mixin.LivingEntityCombatAccessor;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

public final class UndeathKillCredit {
    private static final String COUNTED = "cyrivan_undeath_kill_counted";
    /**
     * ENTITY_CREDIT and SCORE_CREDIT mark that vanilla already awarded this player the kill stat
     * or kill score. Settlement skips awarding them again to that same owner.
     */
    private static final String ENTITY_CREDIT = "cyrivan_native_entity_kill_owner";
    private static final String SCORE_CREDIT = "cyrivan_native_kill_score_owner";
    private record Pending(LivingDeathEvent event, UUID owner, boolean god) {}
    /**
     * Keyed by entity identity, so a victim's pending credit is found only by that same object.
     */
    private static final Map<LivingEntity, Pending> PENDING = new IdentityHashMap<>();

    private UndeathKillCredit() {}

    public static boolean wasCounted(Entity victim) {
        return victim.getPersistentData().getBoolean(COUNTED);
    }

    /**
     * Settles any pending credit before marking the corpse COUNTED. Marking it first would make
     * finish discard the kill.
     */
    public static void corpseCreated(LivingEntity corpse) {
        finish(corpse);
        corpse.getPersistentData().putBoolean(COUNTED, true);
    }

    /**
     * Clears the counted flag and both native credits so an entity that lives again can be
     * credited anew.
     */
    public static void newLife(Entity entity) {
        CompoundTag tag = entity.getPersistentData();
        tag.remove(COUNTED);
        tag.remove(ENTITY_CREDIT);
        tag.remove(SCORE_CREDIT);
    }

    public static void nativeEntityKill(Player player, Entity victim) {
        if (player instanceof ServerPlayer)
            victim.getPersistentData().putUUID(ENTITY_CREDIT, player.getUUID());
    }

    public static void nativeKillScore(ServerPlayer player, Entity victim) {
        victim.getPersistentData().putUUID(SCORE_CREDIT, player.getUUID());
    }

    public static void seedOnline(ServerLevel reference) {
        for (ServerPlayer player : reference.getServer().getPlayerList().getPlayers()) seed(player);
    }

    private static void seed(ServerPlayer player) {
        CyriVanSavedData.DivineAlignment alignment = CyriVanSavedData.get(player.serverLevel())
                .getAlignment(player.getUUID()).orElse(null);
        if (alignment != null && alignment.godType() == GodType.UNDEATH)
            DeathSoulPoolSavedData.get(player.serverLevel()).seed(player, alignment.role() == DivineRole.GOD);
    }

    /**
     * Runs first and also sees cancelled deaths. The cancellation is not judged here but in
     * finish, after later listeners have run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void death(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        // Skips client levels, victims already pending or counted, summoned creatures, and Undeath
        // corpses.
        if (!(victim.level() instanceof ServerLevel level) || PENDING.containsKey(victim)
                || victim.getPersistentData().getBoolean(COUNTED)
                || UndeathSummonAllegiance.hasSummonedOrigin(victim)
                || GodUndeathLogic.isUndeathCorpse(victim)) return;

        DamageSource source = event.getSource();
        // The owner is a direct attacking player or the owner resolved from the causing entity. If
        // neither applies, it is resolved from the direct entity.
        UUID ownerId = source.getEntity() instanceof ServerPlayer attacker ? attacker.getUUID()
                : UndeathSummonAllegiance.resolveOwner(source.getEntity());
        if (ownerId == null) ownerId = UndeathSummonAllegiance.resolveOwner(source.getDirectEntity());
        // Ignores a victim credited to itself.
        if (ownerId == null || ownerId.equals(victim.getUUID())) return;
        CyriVanSavedData.DivineAlignment alignment = CyriVanSavedData.get(level).getAlignment(ownerId).orElse(null);
        if (alignment == null || alignment.godType() != GodType.UNDEATH) return;

        ServerPlayer player = level.getServer().getPlayerList().getPlayer(ownerId);
        if (player != null) seed(player);
        PENDING.put(victim, new Pending(event, ownerId, alignment.role() == DivineRole.GOD));
        // Queued on the server so finish runs after this event's remaining listeners have
        // finished.
        level.getServer().tell(new TickTask(level.getServer().getTickCount(), () -> finish(victim)));
    }

    private static void finish(LivingEntity victim) {
        Pending pending = PENDING.remove(victim);
        if (pending == null || victim.getPersistentData().getBoolean(COUNTED)) return;

        boolean corpse = GodUndeathLogic.isUndeathCorpse(victim);
        // A cancelled death counts only if the victim became an Undeath corpse. An uncancelled one
        // counts unless the victim is alive and not dying.
        if (pending.event().isCanceled() ? !corpse : (victim.isAlive() && !victim.isDeadOrDying())) return;
        ServerLevel level = (ServerLevel) victim.level();
        CompoundTag tag = victim.getPersistentData();
        DeathSoulPoolSavedData pool = DeathSoulPoolSavedData.get(level);
        ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType());
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(pending.owner());
        // If vanilla already credited this owner, for example when the owner struck the killing
        // blow, the stat is false and is not awarded twice. It is true for any other owner or no
        // record.
        boolean entityStat = !tag.hasUUID(ENTITY_CREDIT) || !tag.getUUID(ENTITY_CREDIT).equals(pending.owner());
        boolean killScore = !tag.hasUUID(SCORE_CREDIT) || !tag.getUUID(SCORE_CREDIT).equals(pending.owner());

        if (player == null) {
            // Offline owners have the stat and score flags queued in the pool, to be applied at
            // their next login.
            pool.queue(pending.owner(), type, entityStat, killScore);
        } else {
            if (entityStat) {
                player.awardStat(Stats.ENTITY_KILLED.get(victim.getType()));
                tag.putUUID(ENTITY_CREDIT, pending.owner());
            }
            if (killScore) {
                player.awardKillScore(victim,
                        ((LivingEntityCombatAccessor) victim).cyrivan$deathScore(),
                        pending.event().getSource());
            }
        }
        // Only mobs add to the soul pool count, one per kill, split by whether the owner is a god.
        if (victim instanceof Mob) pool.record(type, pending.god(), 1);
        tag.putBoolean(COUNTED, true);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            seed(player);
            // Seeds the pool for an Undeath player, then applies any credits queued while they
            // were offline.
            DeathSoulPoolSavedData.get(player.serverLevel()).applyPending(player);
        }
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // Settles pending kills for the stopping server before shutdown. The keys are copied
        // because finish removes entries during the loop.
        for (LivingEntity victim : List.copyOf(PENDING.keySet()))
            if (victim.level().getServer() == event.getServer()) finish(victim);
    }
}
