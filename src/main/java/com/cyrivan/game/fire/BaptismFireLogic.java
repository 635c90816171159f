/*
 * Runs the fire-overdrive burst. When a player's hit qualifies under BaptismFirePolicy, tryTrigger
 * sets a per-player cooldown and queues a visual packet. It then turns nearby grass to dirt, gives
 * Regeneration to nearby Fire-god players, plays thunder, and damages and ignites visible enemies
 * around the target. tick sends the queued visual one or two ticks later, with the kill state
 * refreshed. clear drops a player's entries. State lives in weak maps keyed by player objects,
 * plus a thread-local flag that keeps the burst's own damage from starting another burst.
 */
package com.cyrivan.game.fire;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.world.GodConsecrationLogic;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.fire.BaptismFirePacket;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class BaptismFireLogic {
    /**
     * Tick count from which the player may trigger again. A missing entry reads as 0, so a
     * player's first trigger is never held back by cooldown.
     */
    private static final Map<ServerPlayer, Integer> NEXT_CAST = new WeakHashMap<>();
    /**
     * One queued visual: the packet built at trigger time, a weak reference so the target can
     * still be collected, and the caster's tick count when it was queued.
     */
    private record Pending(BaptismFirePacket packet, WeakReference<LivingEntity> victim, int tick) {}
    private static final Map<ServerPlayer, Pending> VISUALS = new WeakHashMap<>();
    /**
     * True only while the burst loop runs on this thread. Any qualifies check made during that
     * time gets secondaryBurst true and fails.
     */
    private static final ThreadLocal<Boolean> SECONDARY_BURST = ThreadLocal.withInitial(() -> false);

    private BaptismFireLogic() {}

    public static boolean isBurst() {
        return SECONDARY_BURST.get();
    }

    /**
     * Returns true only when the burst actually ran. Cooldown, overdrive, arrow and damage checks
     * all go through qualifies first. The level and state checks come after that.
     */
    public static boolean tryTrigger(ServerPlayer attacker, LivingDamageEvent.Post event) {
        if (!BaptismFirePolicy.qualifies(
                event.getOriginalDamage(),
                event.getNewDamage(),
                GodFireLogic.isFireOverdrive(attacker),
                event.getSource().getDirectEntity() instanceof AbstractArrow,
                isBurst(),
                attacker.tickCount,
                NEXT_CAST.getOrDefault(attacker, 0))) {
            return false;
        }
        ServerLevel level = attacker.serverLevel();
        LivingEntity target = event.getEntity();
        if (target.level() != level || !attacker.isAlive() || attacker.isSpectator()) return false;
        // Cooldown starts here, before any effect. For example, a trigger at tick 1000 blocks
        // until tick 1050.
        NEXT_CAST.put(attacker, attacker.tickCount + BaptismFirePolicy.COOLDOWN);
        Vec3 center = target.position();
        CyriVanSavedData data = CyriVanSavedData.get(level);
        // Width is clamped to 0.1–16 and height to 0.1–32. The killed flag reflects health right
        // now, and tick may refresh it.
        BaptismFirePacket packet = new BaptismFirePacket(target.getUUID(), level.dimension().location(), center,
                Math.max(0.1F, Math.min(16.0F, target.getBbWidth())),
                Math.max(0.1F, Math.min(32.0F, target.getBbHeight())),
                target.getHealth() <= 0.0F);
        // Only one pending visual per caster, so a new trigger replaces one that has not been sent
        // yet.
        VISUALS.put(attacker, new Pending(packet, new WeakReference<>(target), attacker.tickCount));
        scorchGrass(attacker, center);
        for (ServerPlayer player : level.players()) {
            // 36 is RADIUS squared (6 × 6). Amplifier 2 is Regeneration III, lasting REGEN_TICKS
            // (100 ticks).
            if (player.isAlive() && !player.isSpectator() && player.distanceToSqr(center) <= 36
                    && data.getGod(player.getUUID()).orElse(null) == GodType.FIRE)
                player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, BaptismFirePolicy.REGEN_TICKS, 2), attacker);
        }
        level.playSound(null, BlockPos.containing(center), SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 1f, 1.3f);
        // getEntities stops collecting at MAX_VICTIMS (64). The box is a cube of half-size 6, so
        // its corners reach past 6 blocks; the distance check below trims those.
        var nearby = new ArrayList<LivingEntity>(BaptismFirePolicy.MAX_VICTIMS);
        level.getEntities(EntityTypeTest.forClass(LivingEntity.class),
                new AABB(center, center).inflate(BaptismFirePolicy.RADIUS), e -> e != target, nearby, BaptismFirePolicy.MAX_VICTIMS);
        // The finally block resets the flag even if a hurt call throws, so later hits on this
        // thread are not blocked.
        SECONDARY_BURST.set(true);
        try {
            for (LivingEntity victim : nearby) {
                // Checks run in order: enemy test, the 6-block sphere, then line of sight from
                // half a block above the centre to the victim's eyes. Ignition happens only if
                // hurt reports that the damage was applied.
                if (isEnemy(attacker, victim, data) && !(victim.distanceToSqr(center) > 36)
                        && visible(attacker, center.add(0, 0.5, 0), victim.getEyePosition())
                        && victim.hurt(attacker.damageSources().playerAttack(attacker), BaptismFirePolicy.BURST_DAMAGE))
                    victim.igniteForSeconds(FireTraitPolicy.IGNITION_SECONDS);
            }
        } finally {
            SECONDARY_BURST.remove();
        }
        return true;
    }

    /**
     * Needs build permission. The disc is x² + z² ≤ 9, which gives 29 columns. Each column is
     * scanned from the centre's height down two blocks, and only its first passing grass block is
     * converted.
     */
    private static void scorchGrass(ServerPlayer caster, Vec3 center) {
        if (!caster.getAbilities().mayBuild) return;
        ServerLevel level = caster.serverLevel();
        BlockPos origin = BlockPos.containing(center);
        for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) {
            if (x * x + z * z > 9) continue;
            for (int y = 0; y >= -2; y--) {
                BlockPos pos = origin.offset(x, y, z);
                // The block and the one above must be inside build height, and the chunk must
                // already be loaded.
                if (!level.isOutsideBuildHeight(pos) && !level.isOutsideBuildHeight(pos.above())
                        && level.getChunkSource().hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) {
                    BlockState state = level.getBlockState(pos);
                    if (state.is(Blocks.GRASS_BLOCK)
                            && level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty()
                            && level.mayInteract(caster, pos)
                            && visible(caster, center.add(0, 0.5, 0), Vec3.atBottomCenterOf(pos.above()).add(0, 0.01, 0))
                            && !NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, caster)).isCanceled()) {
                        // Rechecks the block in case a listener changed it. Flag 3 notifies
                        // neighbours and sends the change to clients.
                        if (level.getBlockState(pos).equals(state))
                            level.setBlock(pos, Blocks.DIRT.defaultBlockState(), 3);
                        // Leaves the column after the first candidate that passed, even if the
                        // recheck failed.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Sends nothing on the trigger tick itself. For a trigger at tick 500, the packet goes out at
     * 501 or 502. If the first later call comes at 503, or the caster has changed dimension, the
     * entry is simply dropped.
     */
    public static void tick(ServerPlayer caster) {
        Pending pending = VISUALS.get(caster);
        if (pending == null || caster.tickCount <= pending.tick()) return;
        VISUALS.remove(caster);
        BaptismFirePacket original = pending.packet();
        if (caster.tickCount - pending.tick() > 2
                || !caster.level().dimension().location().equals(original.dimension())) return;
        LivingEntity victim = pending.victim().get();
        // Uses the victim's current health if it is still referenced, otherwise the flag captured
        // at trigger time.
        boolean killed = victim == null ? original.killed() : victim.getHealth() <= 0;
        var packet = new BaptismFirePacket(original.target(), original.dimension(), original.position(),
                original.width(), original.height(), killed);
        for (ServerPlayer viewer : caster.serverLevel().players())
            if (viewer.distanceToSqr(original.position()) <= 4_096) CyriVanNetwork.sendToPlayer(viewer, packet);
    }

    public static void clear(UUID playerId) {
        // Matches by UUID, so entries are dropped for any player object carrying that id.
        VISUALS.keySet().removeIf(value -> value.getUUID().equals(playerId));
        NEXT_CAST.keySet().removeIf(value -> value.getUUID().equals(playerId));
    }

    /**
     * Excludes self, dead, removed and invulnerable targets, Fire-consecrated ones, allies,
     * non-attackable targets, and tamed pets and horses. Players count only if not creative or
     * spectator, harmable by the caster and not Fire followers. Other targets count only if they
     * are Mobs.
     */
    private static boolean isEnemy(ServerPlayer caster, LivingEntity victim, CyriVanSavedData data) {
        if (victim == caster || !victim.isAlive() || victim.isRemoved() || victim.isInvulnerable()
                || GodConsecrationLogic.hasConsecratedGod(victim, GodType.FIRE)
                || caster.isAlliedTo(victim) || !caster.canAttack(victim)) return false;
        if (victim instanceof TamableAnimal pet && pet.isTame()) return false;
        if (victim instanceof AbstractHorse horse && horse.isTamed()) return false;
        if (victim instanceof Player player)
            return !player.isCreative() && !player.isSpectator() && caster.canHarmPlayer(player)
                    && data.getGod(player.getUUID()).orElse(null) != GodType.FIRE;
        return victim instanceof Mob;
    }

    private static boolean visible(ServerPlayer caster, Vec3 start, Vec3 end) {
        // Fails unless every chunk in the rectangle spanned by the two points is loaded. For
        // example, x from 15.5 to 17.2 covers chunk columns 0 and 1.
        for (int x = Mth.floor(Math.min(start.x, end.x)) >> 4; x <= Mth.floor(Math.max(start.x, end.x)) >> 4; x++)
            for (int z = Mth.floor(Math.min(start.z, end.z)) >> 4; z <= Mth.floor(Math.max(start.z, end.z)) >> 4; z++)
                if (!caster.serverLevel().getChunkSource().hasChunk(x, z)) return false;
        // Only block collision shapes are tested and fluids are ignored. MISS means nothing solid
        // lies between the points.
        return caster.level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster)).getType() == HitResult.Type.MISS;
    }
}
