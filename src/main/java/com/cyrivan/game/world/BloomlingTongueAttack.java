/*
 * Runs one bloomling's tongue attack as a state machine driven by tick. begin locks a target and
 * an aim point, and a windup counts down. Then the strike is traced against blocks and the target.
 * On a hit the target is held and pulled for a while. A non-null target marks an attack in
 * progress, holding separates windup from hold, and ticks counts down within each phase. Every way
 * an attack ends goes through finish, which clears the visual, updates the target's restraint
 * immunity after a hold, and writes the bloomling's cooldown.
 */
package com.cyrivan.game.world;

import com.cyrivan.game.plant.defense.PlantDefensePolicy;
import com.cyrivan.world.entity.plant.TerraBloomlingEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class BloomlingTongueAttack {
    /**
     * Persistent-data key on the target storing the game time until which it cannot be restrained
     * again.
     */
    private static final String IMMUNE_UNTIL = "cyrivan_bloomling_restraint_immune_until";
    private LivingEntity target;
    private Vec3 aim;
    private int ticks;
    /**
     * Snapshot of the bloomling's last-hurt time, so tick can tell whether the target struck back
     * after the attack began.
     */
    private int hurtTimestamp;
    private boolean holding;

    public void begin(ServerLevel level, TerraBloomlingEntity bloomling, LivingEntity entered) {
        // Only one attack at a time; calls while a target is set are ignored.
        if (target != null || !valid(bloomling, entered)) return;

        target = entered;
        // The aim is fixed here and does not follow the target afterwards.
        aim = BloomlingTonguePolicy.predictAim(entered.getBoundingBox().getCenter(), entered.getDeltaMovement());
        ticks = BloomlingTonguePolicy.WINDUP_TICKS;
        holding = false;
        hurtTimestamp = bloomling.getLastHurtByMobTimestamp();
        // Visual codes used in this class: 1 during windup, 2 while holding, 3 for a missed
        // release, and 0 when cleared.
        bloomling.setTongueVisual(1, ticks, entered.getId(), aim);
        bloomling.playSound(SoundEvents.FROG_AMBIENT, 0.65F, 0.70F);
    }

    public boolean tick(ServerLevel level, TerraBloomlingEntity bloomling) {
        if (target == null) return false;
        // Abort when the target is gone, out of range, or hit the bloomling back since the attack began.
        if (!valid(bloomling, target)
                || GodConsecrationLogic.isDefenderReturning(bloomling)
                || bloomling.distanceToSqr(target) > 49.0D
                || bloomling.getLastHurtByMob() == target
                        && bloomling.getLastHurtByMobTimestamp() > hurtTimestamp) {
            finish(level, bloomling, false);
            return true;
        }

        // Repeated every tick so the bloomling stays in place and keeps facing the fixed aim.
        GodConsecrationLogic.clearBloomlingGroundDrag(bloomling);
        bloomling.getNavigation().stop();
        GodConsecrationLogic.facePositionDirectly(bloomling, aim);

        if (!holding) {
            // The pre-decrement means the strike happens on the twelfth tick after begin, when
            // ticks reaches 0.
            bloomling.setTongueVisual(1, --ticks, target.getId(), aim);
            if (ticks > 0) return true;

            bloomling.startSpitAnimation();
            bloomling.playSound(SoundEvents.LLAMA_SPIT, 0.9F, 0.85F);
            Vec3 mouth = mouth(bloomling);
            // The tongue reaches 4.5 blocks from the mouth toward the aim point.
            Vec3 reach = aim.subtract(mouth).normalize().scale(4.5D);
            Vec3 end = mouth.add(reach);
            BlockHitResult block = level.clip(new ClipContext(mouth, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, bloomling));
            // A block position is passed only when the clip hit something, so strikeHits can check
            // whether a block is closer than the target.
            boolean struck = BloomlingTonguePolicy.strikeHits(
                    mouth, end, target.getBoundingBox(),
                    block.getType() == HitResult.Type.MISS ? null : block.getLocation());
            // A missed trace and damage that did not apply both end as a miss with the shorter
            // recovery.
            if (!struck || !target.hurt(PlantDefensePolicy.damageSource(level, bloomling), 2.0F)) {
                finish(level, bloomling, false);
                return true;
            }
            if (!BloomlingTonguePolicy.canRestrain(level.getGameTime(), target.getPersistentData().getLong(IMMUNE_UNTIL))) {
                finish(level, bloomling, true);
                return true;
            }
            holding = true;
            ticks = BloomlingTonguePolicy.HOLD_TICKS;
            // Immunity runs through the 30-tick hold plus 60 more. finish rewrites it to its own
            // time plus 60, which is the same value after a full hold and earlier if the hold is
            // cut short.
            target.getPersistentData().putLong(IMMUNE_UNTIL, level.getGameTime() + ticks + BloomlingTonguePolicy.RESTRAINT_IMMUNITY_TICKS);
        } else {
            ticks--;
            if (ticks <= 0) {
                finish(level, bloomling, true);
                return true;
            }
        }

        // The target is pulled only when farther than 1.1 blocks (1.21 is 1.1 squared); the vector
        // points from the target to the bloomling.
        Vec3 handPull = bloomling.distanceToSqr(target) > 1.21D ? bloomling.position().subtract(target.position()) : Vec3.ZERO;
        double resistance = target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        target.setDeltaMovement(BloomlingTonguePolicy.pull(target.getDeltaMovement(), handPull, resistance));
        // Flags the velocity change so it is synced to clients.
        target.hurtMarked = true;
        bloomling.setTongueVisual(2, ticks, target.getId(), aim);
        return true;
    }

    public void cancel(ServerLevel level, TerraBloomlingEntity bloomling) {
        if (target != null) finish(level, bloomling, false);
    }

    /**
     * The mouth sits at 70% of the bloomling's bounding height.
     */
    public static Vec3 mouth(TerraBloomlingEntity bloomling) {
        return bloomling.position().add(0.0D, bloomling.getBbHeight() * 0.70D, 0.0D);
    }

    private static boolean valid(TerraBloomlingEntity bloomling, LivingEntity candidate) {
        return candidate != null && !candidate.isRemoved() && candidate.isAlive()
                && candidate.level() == bloomling.level()
                && GodConsecrationLogic.isFloraBloomlingEnemy(bloomling, candidate)
                && bloomling.hasLineOfSight(candidate);
    }

    private void finish(ServerLevel level, TerraBloomlingEntity bloomling, boolean connected) {
        // Computed before holding is cleared: true when the windup finished but no hold started.
        boolean releaseMiss = !holding && ticks <= 0;
        if (holding && target != null) {
            target.getPersistentData().putLong(IMMUNE_UNTIL, level.getGameTime() + 60L);
        }
        target = null;
        holding = false;
        bloomling.setTongueVisual(0, 0, -1, Vec3.ZERO);
        if (releaseMiss) {
            Vec3 mouth = mouth(bloomling);
            Vec3 end = mouth.add(aim.subtract(mouth).normalize().scale(4.5D));
            BlockHitResult block = level.clip(new ClipContext(mouth, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, bloomling));
            bloomling.setTongueVisual(3, 6, -1, block.getType() == HitResult.Type.MISS ? end : block.getLocation());
        }
        // Cooldown of 45 ticks after a connected attack and 30 after a miss, counted from the
        // current game time.
        bloomling.getPersistentData().putLong(
                "cyrivan_consecrated_bloomling_cooldown_until",
                level.getGameTime() + (connected ? BloomlingTonguePolicy.RECOVERY_TICKS : BloomlingTonguePolicy.MISS_RECOVERY_TICKS));
    }
}
