/*
 * Runs a server-side detonation ability for players whose god is Fire. activate picks a branded
 * enemy, or the caster, takes that brand and starts a per-caster Chain of delayed blasts; the
 * server tick event then drives advance, which fires one queued blast per step, damages enemies
 * within a stack-dependent radius, and, for a three-stack root, takes brands from nearby enemies
 * to queue more blasts. CHAINS holds at most one chain per caster, and DETONATING marks the thread
 * while this code deals damage. sprintBurst is a separate one-shot area hit that reuses the same
 * enemy and line-of-sight checks.
 */
package com.cyrivan.game.fire;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.support.GodSupportLogic;
import com.cyrivan.game.undeath.UndeathSummonAllegiance;
import com.cyrivan.game.world.GodConsecrationLogic;
import com.cyrivan.network.fire.FireDetonationPacket;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Server-owned Fire detonation queue, targeting, cascade, and damage authority. */
public final class FireDetonateLogic {
    /**
     * The target UUID is used to find the entity again when the blast fires. The entity id and
     * center go to clients, and center is also the fallback position if the target is gone. stacks
     * selects radius and damage, and self marks a blast centred on the caster.
     */
    private record Blast(UUID target, int entityId, int stacks, Vec3 center, boolean self) {}

    /**
     * pending fires in FIFO order. reserved holds every UUID already queued, the root included, so
     * nobody is queued twice and queued entities are spared splash. hit holds everyone already
     * damaged in this chain, so each victim is struck at most once. at is the game time of the
     * next blast.
     */
    private static final class Chain {
        final ArrayDeque<Blast> pending = new ArrayDeque<>();
        final Set<UUID> reserved = new HashSet<>();
        final Set<UUID> hit = new HashSet<>();
        final ResourceKey<Level> dimension;
        final boolean soul;
        final boolean cascade;
        long at;
        Chain(ServerPlayer caster, Blast root) {
            soul = GodFireLogic.isFireOverdrive(caster);
            // Only a three-stack brand on another entity cascades; self blasts never spread.
            cascade = root.stacks == 3 && !root.self;
            dimension = caster.level().dimension();
            pending.add(root);
            reserved.add(root.target);
            // The first blast waits DRAW_IN_TICKS: activated at game time 100, it fires at 106.
            at = caster.level().getGameTime() + FireDetonatePolicy.DRAW_IN_TICKS;
        }
    }

    private static final WeakHashMap<ServerPlayer, Chain> CHAINS = new WeakHashMap<>();
    /**
     * Read through isDetonating; true only while this class is dealing detonation or sprint damage
     * on the current thread.
     */
    private static final ThreadLocal<Boolean> DETONATING = ThreadLocal.withInitial(() -> Boolean.FALSE);
    private FireDetonateLogic() {}

    public static boolean isDetonating() { return DETONATING.get(); }

    /**
     * Returns 1 when a chain starts and 0 otherwise. It refuses dead, removed or spectating
     * casters, casters not aligned to Fire, a caster whose chain is still running, and any new
     * chain once MAX_CHAINS (32) exist.
     */
    public static int activate(ServerPlayer caster, boolean self) {
        if (!caster.isAlive() || caster.isRemoved() || caster.isSpectator()
                || CyriVanSavedData.get(caster.serverLevel()).getGod(caster.getUUID()).orElse(null) != GodType.FIRE
                || CHAINS.containsKey(caster) || CHAINS.size() >= FireDetonatePolicy.MAX_CHAINS) return 0;
        LivingEntity target = self ? caster : findTarget(caster);
        if (target == null) {
            GodSupportLogic.showTransientPlayerMessage(caster, Component.translatable("cyrivan.ability.detonate.no_brand"));
            return 0;
        }
        FireBrandLogic.Brand brand = self ? null : FireBrandLogic.take(caster, target);
        // If no brand could be taken from the chosen target, nothing starts and no message is
        // shown.
        if (!self && brand == null) return 0;
        // Self-detonation counts as two stacks, giving radius 3.0 and the knockback that needs two
        // or more stacks.
        Blast root = new Blast(target.getUUID(), target.getId(), self ? 2 : brand.stacks(), target.getBoundingBox().getCenter(), self);
        Chain chain = new Chain(caster, root);
        CHAINS.put(caster, chain);
        visual(caster.serverLevel(), root, chain.soul, FireDetonationPacket.Kind.DRAW_IN, FireDetonatePolicy.DRAW_IN_TICKS);
        caster.serverLevel().playSound(null, caster.blockPosition(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.7F, 0.6F);
        return 1;
    }

    /**
     * Rejects the caster itself, targets in another level, dead, removed or invulnerable targets,
     * allies, and Fire-consecrated targets. It also rejects anything with an owner or that is
     * tamed, summons whose stored owner is the caster or a Fire follower, and creative,
     * spectating, unharmable or Fire-aligned players.
     */
    static boolean enemy(ServerPlayer caster, LivingEntity target) {
        if (target == caster || target.level() != caster.level() || !target.isAlive() || target.isRemoved()
                || target.isInvulnerable() || caster.isAlliedTo(target) || !caster.canAttack(target)
                || GodConsecrationLogic.hasConsecratedGod(target, GodType.FIRE)
                || target instanceof OwnableEntity owned && owned.getOwnerUUID() != null
                || target instanceof TamableAnimal pet && pet.isTame() || target instanceof AbstractHorse horse && horse.isTamed()) return false;
        UUID owner = UndeathSummonAllegiance.storedOwner(target);
        if (owner != null && (owner.equals(caster.getUUID())
                || CyriVanSavedData.get(caster.serverLevel()).getGod(owner).orElse(null) == GodType.FIRE)) return false;
        if (target instanceof Player player) return !player.isCreative() && !player.isSpectator() && caster.canHarmPlayer(player)
                && CyriVanSavedData.get(caster.serverLevel()).getGod(player.getUUID()).orElse(null) != GodType.FIRE;
        return true;
    }

    /**
     * Searches a 16-block box for branded enemies, capped at MAX_CANDIDATES, then keeps only those
     * whose eyes are within 16 blocks and in line of sight.
     */
    private static LivingEntity findTarget(ServerPlayer caster) {
        ArrayList<LivingEntity> candidates = new ArrayList<>();
        caster.serverLevel().getEntities(EntityTypeTest.forClass(LivingEntity.class), caster.getBoundingBox().inflate(16.0D),
                entity -> FireBrandLogic.get(caster, entity) != null && enemy(caster, entity), candidates, FireDetonatePolicy.MAX_CANDIDATES);
        LivingEntity best = null;
        // Starts below any reachable score, so the first visible candidate always becomes best.
        double score = -Double.MAX_VALUE;
        for (LivingEntity entity : candidates) {
            Vec3 delta = entity.getEyePosition().subtract(caster.getEyePosition());
            if (delta.lengthSqr() <= 256.0D && visible(caster, caster.getEyePosition(), entity.getEyePosition())) {
                double dot = delta.normalize().dot(caster.getLookAngle());
                // A target inside the look cone gets a 1000 bonus, so it beats any target outside
                // it. For example, one 5 blocks away with dot 0.98 scores 1000 + 98 - 5 = 1093,
                // while one 2 blocks away outside the cone scores -2. Within either group, aim and
                // then nearness decide.
                double value = (dot >= GodTuning.fireDetonateLockDot() ? 1000.0D + dot * 100.0D : 0.0D) - delta.length();
                if (value > score) { score = value; best = entity; }
            }
        }
        return best;
    }

    @SubscribeEvent public static void tick(ServerTickEvent.Post event) {
        // Iterate over a copy; advance() may remove a finished chain.
        ArrayList<ServerPlayer> casters = new ArrayList<>(CHAINS.keySet());
        for (ServerPlayer caster : casters) tick(caster);
    }

    /**
     * Removes the entry only if the map still holds this same chain object.
     */
    public static void tick(ServerPlayer caster) {
        Chain chain = CHAINS.get(caster);
        if (chain != null && advance(caster, chain)) CHAINS.remove(caster, chain);
    }

    /**
     * Returns true when the chain should be dropped: the caster is gone, has changed dimension or
     * left Fire, the blast is more than 40 ticks late, the center chunk is unloaded, or the queue
     * has run empty.
     */
    private static boolean advance(ServerPlayer caster, Chain chain) {
        if (!caster.isAlive() || caster.isRemoved() || caster.isSpectator() || caster.level().dimension() != chain.dimension
                || CyriVanSavedData.get(caster.serverLevel()).getGod(caster.getUUID()).orElse(null) != GodType.FIRE) return true;
        long now = caster.level().getGameTime();
        if (now < chain.at) return false;
        if (now - chain.at > 40L) return true; // stale chain: drop it rather than detonate late
        Blast blast = chain.pending.removeFirst();
        // Non-self blasts look up their target by UUID in the caster's level; a missing or
        // non-living entity gives null.
        LivingEntity primary = blast.self ? caster : caster.serverLevel().getEntity(blast.target) instanceof LivingEntity living ? living : null;
        Vec3 center = primary != null ? primary.getBoundingBox().getCenter() : blast.center;
        // A target that vanished, stopped being an enemy or moved more than 16 blocks from where
        // it was queued is skipped without damage, and the next blast is scheduled CHAIN_TICKS
        // later.
        if (!blast.self && (primary == null || !enemy(caster, primary) || center.distanceToSqr(blast.center) > 256.0D)) {
            chain.at = now + FireDetonatePolicy.CHAIN_TICKS;
            return chain.pending.isEmpty();
        }
        if (!caster.serverLevel().hasChunkAt(BlockPos.containing(center))) return true;

        double radius = FireDetonatePolicy.radius(blast.stacks);
        ArrayList<LivingEntity> nearby = new ArrayList<>();
        caster.serverLevel().getEntities(EntityTypeTest.forClass(LivingEntity.class), new AABB(center, center).inflate(radius),
                entity -> enemy(caster, entity) && !chain.hit.contains(entity.getUUID()), nearby, FireDetonatePolicy.MAX_CANDIDATES);
        // Nearest first, so both the cascade cap and the victim cap favour the closest enemies.
        nearby.sort(Comparator.comparingDouble(entity -> entity.distanceToSqr(center)));
        if (chain.cascade) for (LivingEntity entity : nearby) {
            // Stops queueing once MAX_BLASTS (6) targets are reserved, root included, or if the
            // caster died or the map no longer holds this chain.
            if (!caster.isAlive() || CHAINS.get(caster) != chain || chain.reserved.size() >= FireDetonatePolicy.MAX_BLASTS) break;
            // The entity query is a cube, so the squared-distance test trims it to a sphere; with
            // radius 4, a corner entity about 6.9 away is excluded.
            if (chain.reserved.contains(entity.getUUID()) || entity.distanceToSqr(center) > radius * radius
                    || !visible(caster, center, entity.getEyePosition())) continue;
            FireBrandLogic.Brand next = FireBrandLogic.take(caster, entity);
            if (next == null) continue;
            Blast queued = new Blast(entity.getUUID(), entity.getId(), next.stacks(), entity.getBoundingBox().getCenter(), false);
            chain.pending.add(queued); chain.reserved.add(entity.getUUID());
            // The draw-in visual lasts until that blast's turn: the third pending blast shows for
            // 12 ticks, three CHAIN_TICKS steps.
            visual(caster.serverLevel(), queued, chain.soul, FireDetonationPacket.Kind.DRAW_IN, FireDetonatePolicy.CHAIN_TICKS * chain.pending.size());
        }
        // The flag covers only the damage calls, and the finally block clears it even if a hurt
        // call throws.
        DETONATING.set(true);
        try {
            // The primary takes full stack damage, unless it was already hit earlier in the chain
            // or the victim cap is reached.
            if (!blast.self && primary != null && chain.hit.size() < FireDetonatePolicy.MAX_VICTIMS && chain.hit.add(primary.getUUID()))
                hurt(caster, primary, blast.stacks, chain.soul);
            for (LivingEntity entity : nearby) {
                if (!caster.isAlive() || CHAINS.get(caster) != chain || chain.hit.size() >= FireDetonatePolicy.MAX_VICTIMS) break;
                // Reserved entities skip splash because their own queued blast will hit them.
                if (chain.reserved.contains(entity.getUUID()) || entity.distanceToSqr(center) > radius * radius
                        || !visible(caster, center, entity.getEyePosition()) || !chain.hit.add(entity.getUUID())) continue;
                hurt(caster, entity, 1, chain.soul);
                // For two or more stacks, enemies are pushed 0.35 horizontally away from the
                // center plus 0.12 upward; hurtMarked makes the new velocity go to clients.
                if (blast.stacks >= 2) {
                    Vec3 push = entity.position().subtract(center).multiply(1, 0, 1).normalize().scale(0.35D);
                    entity.push(push.x, 0.12D, push.z); entity.hurtMarked = true;
                }
            }
            if (blast.self) {
                // Health 20 costs min(6, 16) = 6 and health 7 costs 3, or 1.5 under overdrive.
                // Health at or below 4 costs nothing.
                float cost = FireDetonatePolicy.selfCost(caster.getHealth(), GodFireLogic.isFireOverdrive(caster));
                if (cost > 0.0F) caster.hurt(caster.damageSources().magic(), cost);
            }
        } finally { DETONATING.remove(); }
        // The burst is drawn at the live center rather than the queued one.
        visual(caster.serverLevel(), new Blast(blast.target, blast.entityId, blast.stacks, center, blast.self), chain.soul, FireDetonationPacket.Kind.BURST, 12);
        ServerLevel level = caster.serverLevel();
        level.playSound(null, BlockPos.containing(center), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.85F, 0.85F + blast.stacks * 0.08F);
        level.sendParticles(chain.soul ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.FLAME, center.x, center.y, center.z, 12 + blast.stacks * 4, 0.30D, 0.40D, 0.30D, 0.025D);
        // Each later blast fires CHAIN_TICKS (4) ticks after this one; an empty queue returns true
        // so tick removes the chain.
        chain.at = now + FireDetonatePolicy.CHAIN_TICKS;
        return chain.pending.isEmpty();
    }

    /**
     * Damage is base + (stacks - 1) × per-stack, with separate tuning for players. Burning for 6 +
     * stacks seconds, and Wither for 60 ticks in soul mode, are applied only when the hurt call
     * succeeds.
     */
    private static void hurt(ServerPlayer caster, LivingEntity target, int stacks, boolean soul) {
        float damage = target instanceof Player
                ? GodTuning.fireDetonatePlayerBaseDamage() + (stacks - 1) * GodTuning.fireDetonatePlayerStackDamage()
                : GodTuning.fireDetonateDamage() + (stacks - 1) * GodTuning.fireDetonateStackDamage();
        if (target.hurt(caster.damageSources().indirectMagic(caster, caster), damage)) {
            target.igniteForSeconds(6 + stacks);
            if (soul) target.addEffect(new MobEffectInstance(MobEffects.WITHER, 60), caster);
        }
    }

    /**
     * Radius and damage both come from FireSprintPolicy based on ticks. Each enemy hit also gets
     * one brand stack, which later makes it a valid detonation target.
     */
    public static void sprintBurst(ServerPlayer caster, long ticks) {
        Vec3 center = caster.getBoundingBox().getCenter();
        double radius = FireSprintPolicy.radius(ticks);
        boolean soul = GodFireLogic.isFireOverdrive(caster);
        ArrayList<LivingEntity> targets = new ArrayList<>();
        // At most 32 candidates; each one is re-checked before it is hit.
        caster.serverLevel().getEntities(EntityTypeTest.forClass(LivingEntity.class), new AABB(center, center).inflate(radius),
                entity -> enemy(caster, entity), targets, 32);
        // Saves the previous flag so a burst nested inside a detonation leaves the flag set
        // afterwards.
        boolean nested = DETONATING.get(); DETONATING.set(true);
        try { for (LivingEntity target : targets) {
            if (!caster.isAlive()) break; // the caster may die during the loop
            // Each target is rechecked because earlier hits in this loop can change entities or
            // the caster.
            if (enemy(caster, target) && target.distanceToSqr(center) <= radius * radius && visible(caster, center, target.getEyePosition())
                    && target.hurt(caster.damageSources().indirectMagic(caster, caster), FireSprintPolicy.damage(ticks))) {
                target.igniteForSeconds(3.0F); FireBrandLogic.apply(caster, target, 1);
                Vec3 push = target.position().subtract(center).multiply(1, 0, 1).normalize().scale(0.40D);
                target.push(push.x, 0.15D, push.z); target.hurtMarked = true;
            }
        }
        } finally { if (nested) DETONATING.set(true); else DETONATING.remove(); }
        // The burst visual is centred on the caster, with the sprint's visual stage sent as the
        // stack count.
        visual(caster.serverLevel(), new Blast(caster.getUUID(), caster.getId(), FireSprintPolicy.visualStage(ticks), center, false), soul, FireDetonationPacket.Kind.BURST, 12);
        caster.serverLevel().sendParticles(soul ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.FLAME, center.x, center.y, center.z,
                20, 0.40D, 0.50D, 0.40D, 0.04D);
        caster.serverLevel().playSound(null, caster.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.85F, 1.05F);
    }

    /**
     * Returns false without tracing if any chunk in the box spanned by the two points is unloaded.
     * Otherwise it is true only when a ray using block colliders and ignoring fluids misses every
     * block.
     */
    static boolean visible(ServerPlayer caster, Vec3 start, Vec3 end) {
        ServerLevel level = caster.serverLevel();
        if (!level.hasChunksAt(BlockPos.containing(Math.min(start.x, end.x), Math.min(start.y, end.y), Math.min(start.z, end.z)),
                BlockPos.containing(Math.max(start.x, end.x), Math.max(start.y, end.y), Math.max(start.z, end.z)))) return false;
        return level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster)).getType() == HitResult.Type.MISS;
    }

    /**
     * Packs the blast with the level's dimension id and hands the packet to FireBrandLogic.send.
     */
    private static void visual(ServerLevel level, Blast blast, boolean soul, FireDetonationPacket.Kind kind, int ticks) {
        FireBrandLogic.send(level, new FireDetonationPacket(kind, blast.target, blast.entityId, level.dimension().location(),
                blast.center, blast.stacks, soul, ticks));
    }

    /**
     * The map is keyed by player object, so the chain is removed by matching UUID.
     */
    public static void clearOwner(UUID id) { CHAINS.keySet().removeIf(player -> player.getUUID().equals(id)); }
    /**
     * Static chains and brands would otherwise outlive the stopped server in the same JVM.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { CHAINS.clear(); FireBrandLogic.clearAll(); }
}
