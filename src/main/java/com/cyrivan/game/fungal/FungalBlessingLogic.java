/*
 * Implements the Fungal god's blessing. activate gives a targeted, visible living entity the
 * Fungal Immunity effect, and the event handlers then enforce it. When the immunity is added, the
 * entity's infection state is reset and nearby colony mobs targeting it drop their aggression.
 * While it lasts, infection effects are refused, colony creatures cannot select it as a target and
 * their damage to it is cancelled. These handlers test protection through blessed(), so it ends
 * when the effect ends or the entity dies.
 */
package com.cyrivan.game.fungal;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.player.GodCombatLogic;
import com.cyrivan.game.support.GodSupportLogic;
import com.cyrivan.registry.GodEffects;
import com.cyrivan.world.entity.fungal.FungalCrawlerEntity;
import com.cyrivan.world.entity.fungal.TorchBreakerEntity;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class FungalBlessingLogic {
    /**
     * 300 seconds at 20 ticks per second, so 6000 ticks.
     */
    public static final int DURATION = 20 * 300;
    public static final double RANGE = 12.0;
    /**
     * Upper bound on how many attacking mobs one application of the effect can calm.
     */
    public static final int MAX_CALMED_MOBS = 32;

    private FungalBlessingLogic() {
    }

    /**
     * Null-safe because the target-change event can carry a null new target.
     */
    public static boolean blessed(LivingEntity living) {
        return living != null && living.isAlive() && living.hasEffect(GodEffects.FUNGAL_IMMUNITY);
    }

    public static int activate(ServerPlayer caster) {
        // Only a Fungal god may cast; getGod is checked, not the general alignment. The method
        // returns 0 on failure and 1 on success.
        if (CyriVanSavedData.get(caster.serverLevel()).getGod(caster.getUUID()).orElse(null) != GodType.FUNGAL)
            return 0;
        // The cast fails when no entity is aimed at within RANGE or when blocks hide the target's
        // center.
        LivingEntity target = GodCombatLogic.findTargetedLivingEntity(caster, RANGE,
                living -> living.isAlive() && !living.isSpectator());
        if (target == null || !visible(caster, target)) {
            GodSupportLogic.showTransientPlayerMessage(caster,
                    Component.translatable("cyrivan.ability.fungal_blessing.no_target"));
            return 0;
        }
        MobEffectInstance previous = target.getEffect(GodEffects.FUNGAL_IMMUNITY);
        // Re-blessing never shortens an existing effect; see refreshedDuration.
        int duration = refreshedDuration(previous == null ? 0 : previous.getDuration());
        // The effect is non-ambient, shows no particles and shows its icon; the caster is passed
        // as the source.
        boolean applied = target.addEffect(new MobEffectInstance(GodEffects.FUNGAL_IMMUNITY,
                duration, 0, false, false, true), caster);
        // addEffect can return false while the target is still protected, so failure is reported
        // only when the target is also not blessed.
        if (!applied && !blessed(target))
            return 0;
        caster.serverLevel().sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR,
                target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(),
                14, target.getBbWidth() * 0.6, Math.min(1.5, target.getBbHeight() * 0.4),
                target.getBbWidth() * 0.6, 0.015);
        caster.serverLevel().playSound(null, target.blockPosition(), SoundEvents.FUNGUS_PLACE,
                SoundSource.PLAYERS, 0.7F, 1.25F);
        GodSupportLogic.showTransientPlayerMessage(caster,
                Component.translatable("cyrivan.ability.fungal_blessing.granted", target.getDisplayName()));
        if (target instanceof ServerPlayer player) {
            GodSupportLogic.showTransientPlayerMessage(player,
                    Component.translatable("cyrivan.ability.fungal_blessing.received"));
        }
        return 1;
    }

    private static boolean visible(ServerPlayer caster, LivingEntity target) {
        Vec3 from = caster.getEyePosition();
        Vec3 to = target.getBoundingBox().getCenter();
        ServerLevel level = caster.serverLevel();
        // The ray is traced only when the chunks at both ends are loaded; otherwise the target
        // counts as hidden.
        if (!level.hasChunksAt(BlockPos.containing(from), BlockPos.containing(to)))
            return false;
        // The ray hits collision shapes and ignores fluids; the target is visible only when
        // nothing stops the ray before the center of its box.
        return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster)).getType() == HitResult.Type.MISS;
    }

    static int refreshedDuration(int remaining) {
        // -1 marks an infinite effect and is kept as it is. Otherwise the longer duration wins:
        // 100 remaining becomes 6000, and 8000 stays 8000.
        return remaining == -1 ? -1 : Math.max(DURATION, remaining);
    }

    /**
     * Crawler and torch-breaker entities, mobs flagged as crawlers, wildlife tagged as infected,
     * and assimilated mobs all count as colony creatures.
     */
    static boolean colonyCreature(LivingEntity living) {
        return living instanceof FungalCrawlerEntity || living instanceof TorchBreakerEntity
                || GodFungalLogic.isFungalCrawler(living)
                || living.getPersistentData().getBoolean("cyrivan_fungal_wildlife_infected")
                || FungalAssimilationLogic.colonized(living);
    }

    /**
     * Growth state is reset first, so the assimilation and spore ticks then run on the cleared
     * state. The growth packet goes last, to trackers and the entity itself.
     */
    static void cleanse(LivingEntity living) {
        FungalInfectionGrowthLogic.reset(living);
        FungalAssimilationLogic.tick(living);
        FungalSporeLogic.tickInfected(living);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                living, FungalInfectionGrowthLogic.packet(living));
    }

    /**
     * LOWEST priority runs after other listeners, so this verdict overrides theirs: immunity can
     * always be applied, and infection is refused while blessed.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void applicable(MobEffectEvent.Applicable event) {
        Holder<MobEffect> effect = event.getEffectInstance().getEffect();
        if (effect.is(GodEffects.FUNGAL_IMMUNITY)) {
            event.setResult(MobEffectEvent.Applicable.Result.APPLY);
        } else if (effect.is(GodEffects.FUNGAL_INFECTION) && blessed(event.getEntity())) {
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }

    @SubscribeEvent
    public static void added(MobEffectEvent.Added event) {
        // Cleansing and calming happen only on the server and only for the immunity effect.
        if (!event.getEffectInstance().getEffect().is(GodEffects.FUNGAL_IMMUNITY)
                || !(event.getEntity().level() instanceof ServerLevel level)) return;
        LivingEntity living = event.getEntity();
        cleanse(living);
        ArrayList<Mob> nearby = new ArrayList<>();
        // Searches 32 blocks around the blessed entity for colony mobs whose current target is
        // that entity, collecting at most MAX_CALMED_MOBS.
        level.getEntities(EntityTypeTest.forClass(Mob.class), living.getBoundingBox().inflate(32.0),
                mob -> mob.getTarget() == living && colonyCreature(mob), nearby, MAX_CALMED_MOBS);
        for (Mob mob : nearby) stop(mob);
    }

    /**
     * Clears the target, the revenge target, the current path, the stored crawler-target tag and
     * any crawler destination. This stops every source this code sets from immediately re-aiming
     * the mob.
     */
    private static void stop(Mob mob) {
        mob.setTarget(null);
        mob.setLastHurtByMob(null);
        mob.getNavigation().stop();
        mob.getPersistentData().remove("cyrivan_fungal_crawler_target");
        if (mob instanceof FungalCrawlerEntity crawler) crawler.clearCrawlDestination();
    }

    @SubscribeEvent
    public static void target(LivingChangeTargetEvent event) {
        // Replacing the target with null blocks colony creatures from choosing a blessed entity.
        if (blessed(event.getNewAboutToBeSetTarget()) && colonyCreature(event.getEntity())) {
            event.setNewAboutToBeSetTarget(null);
        }
    }

    @SubscribeEvent
    public static void damage(LivingIncomingDamageEvent event) {
        // Damage is cancelled only when the direct attacking entity is a colony creature. The
        // attacker is calmed only if it is still targeting this entity.
        if (blessed(event.getEntity()) && event.getSource().getEntity() instanceof LivingEntity attacker
                && colonyCreature(attacker)) {
            event.setCanceled(true);
            if (attacker instanceof Mob mob && mob.getTarget() == event.getEntity()) stop(mob);
        }
    }
}
