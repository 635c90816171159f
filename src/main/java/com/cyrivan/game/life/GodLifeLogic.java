/*
 * Server-side rules for the life faith's abilities, passives and light vows. activateLifeAbility
 * passes an ability id to one activator, which records timed state in static maps keyed by player
 * UUID, mostly as an end tick counted in that player's own tickCount. Per-tick handlers such as
 * tickLightBeamCharge, emitLifeAura and emitLifeWeaponParticles read those maps, and
 * cleanupExpiredAbilities, clearLifeActiveState and clearPlayerState drop entries. The vow chosen
 * at a life altar changes most outcomes: heal strength, whether undead burn, how much guardian
 * damage is redirected and what the charged light beam does. The chosen blessing mode is cached in
 * memory and also stored in the saved data.
 */
package com.cyrivan.game.life;

import com.cyrivan.config.GodConfig;
import com.cyrivan.data.DivineRole;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.data.CyriVanSavedData.DivineAlignment;
import com.cyrivan.data.CyriVanWorldData.ConsecratedGroundNode;
import com.cyrivan.game.GodEvents;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.fungal.FungalInfectionGrowthLogic;
import com.cyrivan.game.fungal.GodFungalLogic;
import com.cyrivan.game.player.GodCombatLogic;
import com.cyrivan.game.player.GodPlayerStateLogic;
import com.cyrivan.game.player.GodSharedLogic;
import com.cyrivan.game.player.GodSharedLogic.DivineCondition;
import com.cyrivan.game.support.GodSupportLogic;
import com.cyrivan.game.world.FaithAgeLogic;
import com.cyrivan.game.world.GodChurchLogic;
import com.cyrivan.game.world.GodConsecrationLogic;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.life.LightBeamVisualPacket;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.registry.GodEffects;
import com.cyrivan.registry.GodItems;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Holds only static state and methods; every map is a ConcurrentHashMap, so expiry sweeps may
 * remove entries while other calls read them.
 */
public final class GodLifeLogic {
    /**
     * Aura end tick per caster, in the caster's tickCount; an entry counts as active only while
     * that tick is strictly greater than the current tickCount.
     */
    private static final Map<UUID, Integer> ACTIVE_LIFE_AURA = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> ACTIVE_LIGHT_WEAPON = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> ACTIVE_PROTECTION_BEAM_SHIELD = new ConcurrentHashMap<>();
    /**
     * Keyed by the blessed target, not the caster; the value remembers who absorbs the redirected
     * damage and until which of the target's ticks.
     */
    private static final Map<UUID, GuardianBlessingState> ACTIVE_GUARDIAN_BLESSING = new ConcurrentHashMap<>();
    /**
     * Present only while a beam is charging; activateLightBeam refuses a second charge while the
     * caster's key is here.
     */
    private static final Map<UUID, LightBeamChargeState> ACTIVE_LIGHT_BEAMS = new ConcurrentHashMap<>();
    /**
     * In-memory cache of the saved blessing choice, filled lazily by getSelectedBlessingMode and
     * overwritten by setSelectedBlessingMode.
     */
    private static final Map<UUID, BlessingMode> SELECTED_BLESSINGS = new ConcurrentHashMap<>();
    /**
     * Per-thread guard set around the caster's hurt call, so the damage event it raises is not
     * redirected a second time.
     */
    private static final ThreadLocal<Boolean> REDIRECTING_GUARDIAN_DAMAGE = ThreadLocal.withInitial(() -> false);

    /**
     * Defaults handed to GodConfig; the configured values, not these, drive charging and range.
     */
    private static final int LIGHT_BEAM_CHARGE_TICKS = 18;
    private static final double LIGHT_BEAM_RANGE = 32.0D;
    /**
     * Matches the 160-tick absorption given by the SHIELD beam, so the shield particles stop about
     * when the effect ends.
     */
    private static final int PROTECTION_BEAM_SHIELD_TICKS = 160; // 8s

    /**
     * Returns the configured charge length, falling back to LIGHT_BEAM_CHARGE_TICKS as the default
     * argument.
     */
    private static int lightBeamChargeTicks() {
        return GodConfig.lightBeamChargeTicks(LIGHT_BEAM_CHARGE_TICKS);
    }

    /**
     * Returns the configured beam reach in blocks, defaulting to 32.
     */
    private static double lightBeamRange() {
        return GodConfig.lightBeamRange(LIGHT_BEAM_RANGE);
    }

    /**
     * Outcome of a beam that reached a living target; NONE still lets the beam fire, draw and
     * cleanse fungus without affecting the target.
     */
    enum LightBeamImpact {
        NONE,
        HEAL,
        SHIELD,
        REPEL,
        BURN
    }

    /**
     * Maps the caster's vow and the target's friendliness to the beam's impact.
     */
    static LightBeamImpact lightBeamImpact(LightVow vow, boolean friendlyTarget) {
        // Under MERCY a non-friendly target is untouched, under PROTECTION it is shoved instead of
        // hurt, and the purification and unsworn vows burn whatever is hit, friend or not.
        return switch (vow) {
            case MERCY -> friendlyTarget ? LightBeamImpact.HEAL : LightBeamImpact.NONE;
            case PROTECTION -> friendlyTarget ? LightBeamImpact.SHIELD : LightBeamImpact.REPEL;
            case PURIFICATION, UNSWORN -> LightBeamImpact.BURN;
        };
    }

    /**
     * Foods forbidden to players under the mercy vow.
     */
    public static final TagKey<Item> VOW_FORBIDDEN_FOOD = TagKey.create(
            Registries.ITEM, ResourceLocation.fromNamespaceAndPath("cyrivan", "light_vow_forbidden_food"));

    /**
     * Not instantiable; all members are static.
     */
    private GodLifeLogic() {
    }

    /**
     * Returns 1 when the ability took effect and 0 otherwise, including an unknown id; the
     * activators read alignment.godType() at once, so alignment must be non-null here.
     */
    public static int activateLifeAbility(ServerPlayer player, DivineAlignment alignment, String abilityId) {
        return switch (abilityId) {
            case "life_aura" -> activateLifeAura(player, alignment);
            case "light_weapon" -> activateLightWeapon(player, alignment);
            case "purify" -> activatePurify(player, alignment);
            case "heal_blessing" -> activateHealBlessing(player, alignment);
            case "guardian_blessing" -> activateGuardianBlessing(player, alignment);
            case "light_beam" -> activateLightBeam(player, alignment);
            case "forge_life_essence" -> activateForgeLifeEssence(player, alignment);
            default -> 0;
        };
    }

    /**
     * Applies or removes three maintained effects each call, so passing false takes off an effect
     * this logic granted earlier.
     */
    public static void applyLifePassive(ServerPlayer player, DivineAlignment alignment) {
        LightVow vow = getLightVow(player);
        // Strength needs a real god role outside compact form, and the mercy vow denies it even
        // then.
        boolean fullLifeGod = alignment != null && alignment.role() == DivineRole.GOD && !GodSharedLogic.isCompactGodForm(player, alignment);
        GodSharedLogic.maintainPassiveEffect(player, MobEffects.DAMAGE_BOOST, 0, fullLifeGod && vow != LightVow.MERCY);
        boolean onLifeGround = alignment != null
                && alignment.godType() == GodType.LIFE
                && GodSharedLogic.isOnAlliedConsecratedGround(player, GodType.LIFE);
        // Regeneration comes either from standing on allied life ground or from the
        // god-regeneration rule of the player's current form.
        boolean regenerationActive = onLifeGround
                || GodSharedLogic.hasGodRegeneration(alignment, GodSharedLogic.getFormContext(player, alignment));
        // While empowered, protection raises resistance to level II (amplifier 1); any other vow
        // gets level I.
        if (hasLifeEmpowerment(player)) {
            GodSharedLogic.maintainPassiveEffect(player, MobEffects.DAMAGE_RESISTANCE, vow == LightVow.PROTECTION ? 1 : 0, true);
        } else {
            GodSharedLogic.maintainPassiveEffect(player, MobEffects.DAMAGE_RESISTANCE, 0, false);
        }
        GodSharedLogic.maintainPassiveEffect(player, MobEffects.REGENERATION, 0, regenerationActive);
    }

    /**
     * True while the player's own aura timer runs or while they stand in bright light.
     */
    public static boolean hasLifeEmpowerment(ServerPlayer player) {
        return isAbilityActive(ACTIVE_LIFE_AURA, player)
                || GodSharedLogic.hasCondition(player, DivineCondition.BRIGHT_LIGHT);
    }

    /**
     * Any one of four sources is enough to refill the light reserve; darkness is passed separately
     * so LightReserveLogic can drain it.
     */
    public static void tickLightReserve(ServerPlayer player) {
        boolean charging = GodSharedLogic.hasCondition(player, DivineCondition.BRIGHT_LIGHT)
                || GodSharedLogic.isOnAlliedConsecratedGround(player, GodType.LIFE)
                || GodSharedLogic.hasCondition(player, DivineCondition.LIFE_AURA)
                || FaithAgeLogic.isActive(player.serverLevel(), GodType.LIFE);
        LightReserveLogic.tick(player, charging, GodSharedLogic.hasCondition(player, DivineCondition.DARKNESS));
    }

    /**
     * The penalty applies only to life-aligned players in darkness with an empty reserve and none
     * of the three protections: an active life age, allied life ground or a life aura.
     */
    public static boolean shouldApplyLifeDarkPenalty(ServerPlayer player, DivineAlignment alignment) {
        return alignment != null
                && alignment.godType() == GodType.LIFE
                && !FaithAgeLogic.isActive(player.serverLevel(), GodType.LIFE)
                && !GodSharedLogic.isOnAlliedConsecratedGround(player, GodType.LIFE)
                && !GodSharedLogic.hasCondition(player, DivineCondition.LIFE_AURA)
                && GodSharedLogic.hasCondition(player, DivineCondition.DARKNESS)
                && LightReserveLogic.get(player) == 0;
    }

    /**
     * Non-life players get 0; gods get the compact or full god value depending on form, and any
     * other effective role gets the follower value.
     */
    public static double getLifeDarkPenaltyHealth(ServerPlayer player, DivineAlignment alignment) {
        if (alignment == null || alignment.godType() != GodType.LIFE) {
            return 0.0D;
        }
        DivineRole effectiveRole = GodSharedLogic.getFormContext(player, alignment).effectiveRole(alignment);
        if (effectiveRole == DivineRole.GOD) {
            return GodSharedLogic.isCompactGodForm(player, alignment)
                    ? GodTuning.lifeCompactGodDarkPenaltyHealth()
                    : GodTuning.lifeGodDarkPenaltyHealth();
        }
        return GodTuning.lifeFollowerDarkPenaltyHealth();
    }

    /**
     * Scans every recorded aura, skipping expired or offline casters without removing them; the
     * caster also counts as inside their own aura, at distance 0.
     */
    public static boolean isInsideLifeAura(ServerPlayer player) {
        for (Map.Entry<UUID, Integer> entry : ACTIVE_LIFE_AURA.entrySet()) {
            ServerPlayer source = player.serverLevel().getServer().getPlayerList().getPlayer(entry.getKey());
            // Compares against the caster's tickCount, because aura end ticks were written in that
            // clock.
            if (source == null || entry.getValue() <= source.tickCount) {
                continue;
            }
            // 4.5 blocks matches the radius emitLifeAura uses for its effects.
            if (source.isAlive() && source.level() == player.level() && source.distanceTo(player) <= 4.5D) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the alignment from saved data rather than taking it as a parameter, so callers with
     * only a player can use it.
     */
    public static boolean hasPurifyingWeapon(ServerPlayer player) {
        DivineAlignment alignment = CyriVanSavedData.get(player.serverLevel()).getAlignment(player.getUUID()).orElse(null);
        return alignment != null
                && alignment.godType() == GodType.LIFE
                && getLightVow(player) == LightVow.PURIFICATION
                && !player.getMainHandItem().isEmpty();
    }

    /**
     * Either a purification vow with something in hand or an active light-weapon blessing; the
     * empty-hand check is repeated so the blessing alone shows nothing on a bare hand.
     */
    public static boolean hasLightWeaponEffect(ServerPlayer player) {
        return !player.getMainHandItem().isEmpty()
                && (hasPurifyingWeapon(player) || isAbilityActive(ACTIVE_LIGHT_WEAPON, player));
    }

    public static void emitLifeWeaponParticles(ServerPlayer player) {
        // Runs on one tick in ten, which keeps the particle rate low even if called every tick.
        if (!(player.level() instanceof ServerLevel level) || player.tickCount % 10 != 0 || !hasLightWeaponEffect(player)) {
            return;
        }
        // The point sits 0.7 blocks along the look vector from the eyes, then lowered 0.25 to
        // roughly where the held item is.
        Vec3 hand = player.getEyePosition().add(player.getLookAngle().scale(0.7D));
        GodEvents.broadcastServerParticles(level, ParticleTypes.END_ROD, hand.x, hand.y - 0.25D, hand.z, 4, 0.15D, 0.15D, 0.15D, 0.01D);
        GodEvents.broadcastServerParticles(level, ParticleTypes.FLAME, hand.x, hand.y - 0.25D, hand.z, 2, 0.08D, 0.08D, 0.08D, 0.005D);
    }

    /**
     * Called every tick; the protection shield is ticked first, so it runs even when no beam is
     * charging.
     */
    public static void tickLightBeamCharge(ServerPlayer player, DivineAlignment alignment) {
        emitProtectionBeamShield(player);
        LightBeamChargeState state = ACTIVE_LIGHT_BEAMS.get(player.getUUID());
        if (state == null) {
            return;
        }
        if (!(player.level() instanceof ServerLevel level)) {
            ACTIVE_LIGHT_BEAMS.remove(player.getUUID());
            return;
        }
        // Dropping the charge also tells nearby clients to clear the charging visual, unlike the
        // plain removal above where no level is available to send from.
        if (alignment == null || alignment.godType() != GodType.LIFE || !player.isAlive()) {
            ACTIVE_LIGHT_BEAMS.remove(player.getUUID());
            sendLightBeamVisualToNearby(level, player, LightBeamVisualPacket.clear(player.getUUID()));
            return;
        }

        // With the default 18 charge ticks, a start tick ahead of the current tickCount or an age
        // above 38 ticks is treated as stale and cleared.
        int elapsed = player.tickCount - state.startTick();
        int chargeTicks = lightBeamChargeTicks();
        if (elapsed < 0 || elapsed > chargeTicks + 20) {
            ACTIVE_LIGHT_BEAMS.remove(player.getUUID());
            sendLightBeamVisualToNearby(level, player, LightBeamVisualPacket.clear(player.getUUID()));
            return;
        }
        if (elapsed < chargeTicks) {
            // Chimes at elapsed 6 and 12 with 18 charge ticks; progress 6/18 gives pitch 1.4 +
            // 0.333 * 0.45 = 1.55, and 12/18 gives 1.7.
            if (elapsed > 0 && elapsed % 6 == 0) {
                float progress = (float) elapsed / (float) chargeTicks;
                level.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                        SoundSource.PLAYERS, 0.22F, 1.4F + progress * 0.45F);
            }
            return;
        }
        // The entry is removed before firing, so the beam fires once and a new charge can start
        // right after.
        ACTIVE_LIGHT_BEAMS.remove(player.getUUID());
        releaseLightBeam(level, player);
    }

    /**
     * Draws the protection shield every 8 ticks and forgets it once its timer ends or the
     * absorption effect is gone.
     */
    private static void emitProtectionBeamShield(ServerPlayer player) {
        Integer untilTick = ACTIVE_PROTECTION_BEAM_SHIELD.get(player.getUUID());
        if (untilTick == null) {
            return;
        }
        if (untilTick <= player.tickCount || !player.hasEffect(MobEffects.ABSORPTION)) {
            ACTIVE_PROTECTION_BEAM_SHIELD.remove(player.getUUID());
            return;
        }
        if (player.tickCount % 8 == 0) {
            GodEvents.broadcastServerParticles(player.serverLevel(), ParticleTypes.END_ROD,
                    player.getX(),
                    player.getY() + player.getBbHeight() * 0.55D,
                    player.getZ(),
                    6,
                    player.getBbWidth() * 0.6D,
                    player.getBbHeight() * 0.35D,
                    player.getBbWidth() * 0.6D,
                    0.005D);
        }
    }

    /**
     * Expects to run in the incoming-damage event; the redirect changes the event's amount, so it
     * must run before the damage is applied.
     */
    public static void handleGuardianBlessingDamage(LivingIncomingDamageEvent event) {
        // Set while the caster is being hurt below, so a caster who is also under a guardian
        // blessing does not redirect the redirected damage again.
        if (REDIRECTING_GUARDIAN_DAMAGE.get()) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer target) || event.getAmount() <= 0.0F) {
            return;
        }
        GuardianBlessingState state = ACTIVE_GUARDIAN_BLESSING.get(target.getUUID());
        if (state == null) {
            return;
        }
        // Expiry compares with the target's tickCount, the same clock applyGuardianBlessing wrote
        // untilTick in.
        if (state.untilTick() <= target.tickCount) {
            ACTIVE_GUARDIAN_BLESSING.remove(target.getUUID());
            return;
        }
        if (!(target.level() instanceof ServerLevel level)) {
            return;
        }
        ServerPlayer caster = level.getServer().getPlayerList().getPlayer(state.casterId());
        // An offline, dead or other-dimension caster, or one blessing themself, ends the blessing
        // instead of redirecting.
        if (caster == null || !caster.isAlive() || caster == target || caster.level() != target.level()) {
            ACTIVE_GUARDIAN_BLESSING.remove(target.getUUID());
            return;
        }
        // Example: 10 incoming damage under a protection caster sends 7 to the caster and leaves 3
        // for the target; any other vow splits 5 and 5.
        float redirectedDamage = event.getAmount() * (getLightVow(caster) == LightVow.PROTECTION ? 0.70F : 0.50F);
        if (redirectedDamage <= 0.0F) {
            return;
        }
        event.setAmount(event.getAmount() - redirectedDamage);
        REDIRECTING_GUARDIAN_DAMAGE.set(true);
        try {
            // The caster is hurt with the original damage source, so the caster's own defences and
            // the event chain apply to the redirected part.
            caster.hurt(event.getSource(), redirectedDamage);
        } finally {
            REDIRECTING_GUARDIAN_DAMAGE.set(false);
        }
        GodEvents.broadcastServerParticles(level, ParticleTypes.END_ROD, target.getX(), target.getY() + 1.0D, target.getZ(), 6, 0.25D, 0.35D, 0.25D, 0.01D);
        GodEvents.broadcastServerParticles(level, ParticleTypes.END_ROD, caster.getX(), caster.getY() + 1.0D, caster.getZ(), 6, 0.25D, 0.35D, 0.25D, 0.01D);
    }

    public static void emitLifeAura(ServerPlayer player) {
        // Runs every 10 ticks; the 60-tick regeneration given below is refreshed well before it
        // runs out, so it stays on while allies remain in range.
        if (!(player.level() instanceof ServerLevel level) || player.tickCount % 10 != 0 || !isAbilityActive(ACTIVE_LIFE_AURA, player)) {
            return;
        }
        GodEvents.broadcastServerParticles(level, ParticleTypes.END_ROD, player.getX(), player.getY() + 1.0D, player.getZ(), 10, 0.45D, 0.8D, 0.45D, 0.01D);
        GodEvents.broadcastServerParticles(level, ParticleTypes.HAPPY_VILLAGER, player.getX(), player.getY() + 1.0D, player.getZ(), 8, 0.4D, 0.7D, 0.4D, 0.01D);
        // The aura bearer sheds dark effects while the aura is active.
        clearDarkCurses(player);

        // The search box is the caster's block grown by 4.5 in every direction, a cube rather than
        // the sphere isInsideLifeAura tests.
        List<LivingEntity> nearby = level.getNearbyEntities(LivingEntity.class, TargetingConditions.DEFAULT, player, new AABB(player.blockPosition()).inflate(4.5D));
        for (LivingEntity entity : nearby) {
            if (entity == null || entity == player) {
                continue;
            }
            // The vow is read again for every nearby entity, each time from the saved data.
            LightVow vow = getLightVow(player);
            boolean lightAlly = GodSupportLogic.isAlliedWithLife(player, entity);
            // MERCY extends the glow past faith lines: any wounded peaceful
            // creature near the bearer is eased. Never hostile mobs.
            boolean woundedCreature = vow == LightVow.MERCY
                    && isNonHostileCreature(entity)
                    && entity.getHealth() < entity.getMaxHealth();
            // Allies and eased creatures are handled first and skip the undead check, so they are
            // never burned by this aura.
            if (lightAlly || woundedCreature) {
                entity.addEffect(
                        new MobEffectInstance(MobEffects.REGENERATION, 60, vow == LightVow.MERCY ? 1 : 0),
                        player);
                // Resistance under protection goes only to allies, not to creatures eased by
                // mercy.
                if (vow == LightVow.PROTECTION && lightAlly) {
                    entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 60, 0), player);
                }
                continue;
            }
            // Mercy never harms undead; the fire keeps at least 80 ticks without shortening a
            // longer burn, and purification deals 2.5 damage per pulse against 1.5 for the other
            // vows.
            if (vow != LightVow.MERCY && GodSupportLogic.isUndead(entity)) {
                entity.setRemainingFireTicks(Math.max(entity.getRemainingFireTicks(), 80));
                entity.hurt(player.damageSources().indirectMagic(player, player), vow == LightVow.PURIFICATION ? 2.5F : 1.5F);
                GodEvents.broadcastServerParticles(level, ParticleTypes.FLAME, entity.getX(), entity.getY() + 1.0D, entity.getZ(), 4, 0.2D, 0.3D, 0.2D, 0.01D);
            }
        }
    }

    /**
     * Hands the node to LightTerritoryLighting to schedule its light blocks rather than placing
     * them here.
     */
    public static void refreshConsecratedLifeLight(ServerLevel level, ConsecratedGroundNode node) {
        LightTerritoryLighting.schedule(level, node);
    }

    /**
     * Undoes the territory lighting by removing light blocks at the top surface of each column
     * inside the node; nodes of other gods are left alone.
     */
    public static void clearConsecratedLifeLight(ServerLevel level, ConsecratedGroundNode node) {
        if (node.godType() != GodType.LIFE) {
            return;
        }
        int radius = node.radius();
        // The loop covers the square around the centre, and the column test trims it to the node's
        // actual shape.
        for (int x = node.center().getX() - radius; x <= node.center().getX() + radius; x++) {
            for (int z = node.center().getZ() - radius; z <= node.center().getZ() + radius; z++) {
                if (!GodConsecrationLogic.isInsideConsecratedNodeColumn(node, new BlockPos(x, node.center().getY(), z))) {
                    continue;
                }
                // The heightmap gives the first free position above the top motion-blocking block,
                // ignoring leaves, which is where the light blocks are checked for.
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                BlockPos lightPos = new BlockPos(x, y, z);
                // Only light blocks are removed, so anything a player placed at that position
                // stays.
                if (level.getBlockState(lightPos).is(Blocks.LIGHT)) {
                    level.removeBlock(lightPos, false);
                }
            }
        }
    }

    /**
     * Runs its work once every 20 game ticks and sets every living zombie in the node's columns on
     * fire for 4 seconds.
     */
    public static void burnZombiesOnLifeGround(ServerLevel level, ConsecratedGroundNode node) {
        if (node.godType() != GodType.LIFE || level.getGameTime() % 20L != 0L) {
            return;
        }
        // The box reaches the node radius sideways and 8 blocks up and down from the centre; the
        // column test then keeps only zombies standing inside the node.
        AABB area = new AABB(node.center()).inflate(node.radius(), 8.0D, node.radius());
        for (Zombie zombie : level.getEntitiesOfClass(Zombie.class, area, LivingEntity::isAlive)) {
            if (GodConsecrationLogic.isInsideConsecratedNodeColumn(node, zombie.blockPosition())) {
                zombie.igniteForSeconds(4.0F);
            }
        }
    }

    /**
     * A null playerId sweeps every player. Beam charges are kept until 40 ticks past the charge
     * time, longer than the 20-tick window in tickLightBeamCharge, so that handler normally clears
     * them first.
     */
    public static void cleanupExpiredAbilities(int currentTick, UUID playerId) {
        GodSupportLogic.removeIfExpired(ACTIVE_LIFE_AURA, currentTick, playerId);
        GodSupportLogic.removeIfExpired(ACTIVE_LIGHT_WEAPON, currentTick, playerId);
        GodSupportLogic.removeIfExpired(ACTIVE_PROTECTION_BEAM_SHIELD, currentTick, playerId);
        // Guardian states are keyed by the target, so a given playerId removes blessings that
        // player received, not ones they cast.
        ACTIVE_GUARDIAN_BLESSING.entrySet().removeIf(entry ->
                entry.getValue().untilTick() <= currentTick
                        && (playerId == null || entry.getKey().equals(playerId)));
        int chargeTicks = lightBeamChargeTicks();
        ACTIVE_LIGHT_BEAMS.entrySet().removeIf(entry ->
                entry.getValue().startTick() + chargeTicks + 40 <= currentTick
                        && (playerId == null || entry.getKey().equals(playerId)));
    }

    /**
     * Removes the player's own timers, every guardian blessing they received or cast, and any beam
     * charge; the blessing choice survives.
     */
    public static void clearLifeActiveState(UUID playerId) {
        ACTIVE_LIFE_AURA.remove(playerId);
        ACTIVE_LIGHT_WEAPON.remove(playerId);
        ACTIVE_PROTECTION_BEAM_SHIELD.remove(playerId);
        ACTIVE_GUARDIAN_BLESSING.entrySet().removeIf(entry -> entry.getKey().equals(playerId) || entry.getValue().casterId().equals(playerId));
        ACTIVE_LIGHT_BEAMS.remove(playerId);
    }

    /**
     * Also forgets the cached blessing choice; the saved choice stays in CyriVanSavedData and is
     * reloaded on next use.
     */
    public static void clearPlayerState(UUID playerId) {
        clearLifeActiveState(playerId);
        SELECTED_BLESSINGS.remove(playerId);
    }

    /**
     * The vow comes from LightVow.forFaith, which combines the player's god type, or null when
     * unaligned, with the stored vow selection.
     */
    public static LightVow getLightVow(ServerPlayer player) {
        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        DivineAlignment alignment = data.getAlignment(player.getUUID()).orElse(null);
        return LightVow.forFaith(
                alignment == null ? null : alignment.godType(),
                data.getSelectedLightVow(player.getUUID()));
    }

    /**
     * Only life-aligned players may choose, and UNSWORN cannot be chosen directly.
     */
    public static void selectLightVow(ServerPlayer player, LightVow vow) {
        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        DivineAlignment alignment = data.getAlignment(player.getUUID()).orElse(null);
        if (alignment == null || alignment.godType() != GodType.LIFE || vow == LightVow.UNSWORN) {
            return;
        }
        // A vow can only be taken near a loaded life church altar.
        boolean atAltar = data.churchAltarsView().values().stream()
                .anyMatch(altar -> altar.godType() == GodType.LIFE
                        && altar.dimension().equals(player.level().dimension().location().toString())
                        && altar.pos().distSqr(player.blockPosition()) <= 64.0D
                        && player.serverLevel().isLoaded(altar.pos())
                        && player.serverLevel().getBlockState(altar.pos()).is(GodBlocks.CHURCH_ALTAR.get()));
        // The altar must be of the life faith, in the same dimension, within 8 blocks (distSqr
        // 64), in a loaded chunk and still an altar block.
        if (!atAltar) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.light_vow.need_altar"));
            return;
        }
        // Choosing the current vow again changes nothing and keeps active abilities running.
        if (getLightVow(player) == vow) {
            return;
        }
        // Switching vows ends every active life ability.
        clearLifeActiveState(player.getUUID());
        // State is cleared before the new vow is stored, so nothing granted under the old vow
        // carries over.
        data.setSelectedLightVow(player.getUUID(), vow.id());
        GodSupportLogic.showTransientPlayerMessage(player,
                Component.translatable("cyrivan.light_vow.selected", Component.translatable(vow.translationKey())));
        GodPlayerStateLogic.syncHud(player, data);
    }

    /**
     * Only mercy-vow players are refused food tagged as vow-forbidden; other vows allow
     * everything.
     */
    public static boolean forbidsFood(ServerPlayer player, ItemStack stack) {
        return getLightVow(player) == LightVow.MERCY && stack.is(VOW_FORBIDDEN_FOOD);
    }

    /**
     * Returns true when a mercy-vow player damages another entity, leaving cancellation to the
     * caller, and costs the attacker 2 damage.
     */
    public static boolean preventMercyAttack(LivingIncomingDamageEvent event) {
        if (!(event.getSource().getEntity() instanceof ServerPlayer attacker)
                || event.getEntity() == attacker
                || event.getAmount() <= 0.0F
                || getLightVow(attacker) != LightVow.MERCY) {
            return false;
        }
        // The magic source has no attacking entity, so this self-hurt fails the first check above
        // instead of triggering the rule again.
        attacker.hurt(attacker.damageSources().magic(), 2.0F);
        return true;
    }

    public static void setSelectedBlessingMode(ServerPlayer player, BlessingMode mode) {
        // A null mode falls back to LIGHT_WEAPON, and the choice is written to the cache and the
        // saved data before the HUD sync.
        BlessingMode selected = mode == null ? BlessingMode.LIGHT_WEAPON : mode;
        SELECTED_BLESSINGS.put(player.getUUID(), selected);
        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        data.setSelectedBlessing(player.getUUID(), selected.id());
        GodSupportLogic.showTransientPlayerMessage(player, Component.translatable(getBlessingSelectionHintKey(selected), Component.translatable(selected.translationKey())));
        GodPlayerStateLogic.syncHud(player, data);
    }

    private static String getBlessingSelectionHintKey(BlessingMode selected) {
        return switch (selected) {
            case LIGHT_WEAPON -> "cyrivan.ability.blessing_menu.selected_light_weapon_hint";
            case PURIFY -> "cyrivan.ability.blessing_menu.selected_purify_hint";
            case HEAL -> "cyrivan.ability.blessing_menu.selected_heal_hint";
            case GUARDIAN -> "cyrivan.ability.blessing_menu.selected_guardian_hint";
        };
    }

    /**
     * The first call per player loads from saved data, defaulting to LIGHT_WEAPON, and caches the
     * result for later calls.
     */
    public static BlessingMode getSelectedBlessingMode(ServerPlayer player) {
        BlessingMode selected = SELECTED_BLESSINGS.get(player.getUUID());
        if (selected != null) {
            return selected;
        }
        selected = BlessingMode.byId(CyriVanSavedData.get(player.serverLevel()).getSelectedBlessing(player.getUUID(), BlessingMode.LIGHT_WEAPON.id()));
        SELECTED_BLESSINGS.put(player.getUUID(), selected);
        return selected;
    }

    /**
     * Purify and heal are instant, so when one of them is selected the blessing_menu entry gets no
     * timer.
     */
    public static void collectActiveDurations(ServerPlayer player, Map<String, Integer> activeDurations) {
        GodSupportLogic.putActiveDuration(activeDurations, "life_aura", ACTIVE_LIFE_AURA.get(player.getUUID()), player.tickCount);
        GodSupportLogic.putActiveDuration(activeDurations, "light_weapon", ACTIVE_LIGHT_WEAPON.get(player.getUUID()), player.tickCount);
        GuardianBlessingState guardian = ACTIVE_GUARDIAN_BLESSING.get(player.getUUID());
        if (guardian != null) {
            GodSupportLogic.putActiveDuration(activeDurations, "guardian_blessing", guardian.untilTick(), player.tickCount);
        }
        BlessingMode selected = getSelectedBlessingMode(player);
        Integer selectedUntil = switch (selected) {
            case LIGHT_WEAPON -> ACTIVE_LIGHT_WEAPON.get(player.getUUID());
            case PURIFY, HEAL -> null;
            case GUARDIAN -> guardian == null ? null : guardian.untilTick();
        };
        GodSupportLogic.putActiveDuration(activeDurations, "blessing_menu", selectedUntil, player.tickCount);
    }

    /**
     * Recasting replaces the end tick, restarting the full duration instead of adding to it.
     */
    private static int activateLifeAura(ServerPlayer player, DivineAlignment alignment) {
        if (alignment.godType() != GodType.LIFE) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.wrong_god", GodType.LIFE.displayName()));
            return 0;
        }
        ACTIVE_LIFE_AURA.put(player.getUUID(), player.tickCount + GodTuning.abilityDurationTicks());
        GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.life_aura"));
        return 1;
    }

    private static int activateLightWeapon(ServerPlayer player, DivineAlignment alignment) {
        if (alignment.godType() != GodType.LIFE) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.wrong_god", GodType.LIFE.displayName()));
            return 0;
        }
        if (!(player.level() instanceof ServerLevel level)) {
            return 0;
        }
        // Under the mercy and purification vows the caster cannot bless their
        // own weapon; only allies receive it.
        boolean alliesOnly = getLightVow(player) == LightVow.MERCY
                || getLightVow(player) == LightVow.PURIFICATION;
        int blessedTargets = 0;
        // A god blesses every life ally in blessing range, themself included, while a follower
        // blesses one aimed ally or, failing that, themself.
        if (alignment.role() == DivineRole.GOD) {
            for (ServerPlayer target : getLifeBlessingRecipients(player, GodTuning.lifeBlessingRange())) {
                if (alliesOnly && target == player) {
                    continue;
                }
                applyLightWeaponBlessing(level, target);
                blessedTargets++;
            }
        } else {
            ServerPlayer target = findLifeBlessingTarget(player);
            // Example: a mercy follower aiming at no ally gets themself as target, which is
            // skipped, so the ability reports that an ally is required and returns 0.
            if (!alliesOnly || target != player) {
                applyLightWeaponBlessing(level, target);
                blessedTargets = 1;
            }
        }
        if (blessedTargets == 0) {
            GodSupportLogic.showTransientPlayerMessage(player,
                    Component.translatable("cyrivan.light_vow.weapon_ally_required"));
            return 0;
        }
        GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.light_weapon"));
        return 1;
    }

    private static int activatePurify(ServerPlayer player, DivineAlignment alignment) {
        if (alignment.godType() != GodType.LIFE) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.wrong_god", GodType.LIFE.displayName()));
            return 0;
        }
        if (!(player.level() instanceof ServerLevel level)) {
            return 0;
        }
        // An aimed target within 20 blocks must carry the fungal infection or be a player allied
        // with life; otherwise purification centres on the caster.
        LivingEntity aimed = GodCombatLogic.findTargetedLivingEntity(player, 20.0D,
                target -> target.hasEffect(GodEffects.FUNGAL_INFECTION)
                        || (target instanceof ServerPlayer other && GodSupportLogic.isAlliedWithLife(player, other)));
        LivingEntity anchor = aimed == null ? player : aimed;
        // The count includes the anchor, the nearby targets in line of sight and every fungal
        // block converted.
        int purifiedTargets = purifyAroundTarget(level, player, anchor);
        if (purifiedTargets <= 0) {
            return 0;
        }
        GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.purify"));
        return 1;
    }

    private static int activateHealBlessing(ServerPlayer player, DivineAlignment alignment) {
        if (alignment.godType() != GodType.LIFE) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.wrong_god", GodType.LIFE.displayName()));
            return 0;
        }
        if (!(player.level() instanceof ServerLevel level)) {
            return 0;
        }
        int healedTargets = 0;
        // A god heals every ally and peaceful creature in range, while a follower heals one
        // eligible aimed target or themself, so the count is at least 1 for a follower.
        if (alignment.role() == DivineRole.GOD) {
            for (LivingEntity target : getLifeHealingRecipients(player, GodTuning.lifeBlessingRange())) {
                healLifeTarget(level, target, getLightVow(player) == LightVow.MERCY);
                healedTargets++;
            }
        } else {
            LivingEntity target = findLifeHealingTarget(player);
            healLifeTarget(level, target, getLightVow(player) == LightVow.MERCY);
            healedTargets = 1;
        }
        if (healedTargets <= 0) {
            return 0;
        }
        GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.heal_blessing"));
        return 1;
    }

    private static int activateGuardianBlessing(ServerPlayer player, DivineAlignment alignment) {
        if (alignment.godType() != GodType.LIFE) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.wrong_god", GodType.LIFE.displayName()));
            return 0;
        }
        if (!(player.level() instanceof ServerLevel level)) {
            return 0;
        }
        // Any player within 20 blocks can be aimed at, not only allies; without one, the caster
        // blesses themself, and handleGuardianBlessingDamage discards that entry on the first hit.
        ServerPlayer target = findGuardianBlessingTarget(player);
        DivineAlignment targetAlignment = CyriVanSavedData.get(level).getAlignment(target.getUUID()).orElse(null);
        // Players of the undeath faith cannot receive the blessing; unaligned players can.
        if (targetAlignment != null && targetAlignment.godType() == GodType.UNDEATH) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.guardian_blessing.reject_death"));
            return 0;
        }
        // The end tick uses the target's tickCount because the handler checks expiry against the
        // target.
        applyGuardianBlessing(level, target, player, target.tickCount + GodTuning.lifeGuardianBlessingDurationTicks());
        GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.guardian_blessing"));
        return 1;
    }

    private static int activateLightBeam(ServerPlayer player, DivineAlignment alignment) {
        if (alignment.godType() != GodType.LIFE) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.wrong_god", GodType.LIFE.displayName()));
            return 0;
        }
        if (!(player.level() instanceof ServerLevel level)) {
            return 0;
        }
        if (ACTIVE_LIGHT_BEAMS.containsKey(player.getUUID())) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.light_beam.charging"));
            return 0;
        }
        // The start tick is the caster's tickCount, which tickLightBeamCharge measures elapsed
        // time against.
        ACTIVE_LIGHT_BEAMS.put(player.getUUID(), new LightBeamChargeState(player.tickCount));
        sendLightBeamVisualToNearby(level, player, LightBeamVisualPacket.start(player.getUUID(), lightBeamChargeTicks()));
        level.playSound(null, player.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.55F, 1.65F);
        GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.light_beam.charge"));
        return 1;
    }

    /**
     * The beam first stops at the first solid block within range, then takes the nearest living
     * entity along that shortened segment as its target.
     */
    private static void releaseLightBeam(ServerLevel level, ServerPlayer player) {
        Vec3 start = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        double beamRange = lightBeamRange();
        Vec3 maxEnd = start.add(look.scale(beamRange));
        BlockHitResult blockHit = level.clip(new ClipContext(start, maxEnd, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        Vec3 end = blockHit.getType() == HitResult.Type.MISS ? maxEnd : blockHit.getLocation();
        // The entity search box spans the segment grown by 1 block, and the squared range keeps
        // hits within beamRange of the eyes.
        EntityHitResult hitResult = ProjectileUtil.getEntityHitResult(
                player,
                start,
                end,
                new AABB(start, end).inflate(1.0D),
                entity -> entity instanceof LivingEntity living && living != player && living.isAlive(),
                beamRange * beamRange);
        if (hitResult != null && hitResult.getEntity() instanceof LivingEntity target) {
            // Shortening the end to the hit point makes the fungus cleansing and the client visual
            // stop at the target.
            end = hitResult.getLocation();
            LightVow vow = getLightVow(player);
            // Friendly here means the caster, a life ally or a peaceful creature, so peaceful
            // animals hit by a mercy beam are healed.
            switch (lightBeamImpact(vow, isEligibleLightHealingRecipient(player, target))) {
                case HEAL -> {
                    FungalInfectionGrowthLogic.purify(target);
                    target.heal(GodTuning.lifeHealBlessingAmount());
                    target.addEffect(new MobEffectInstance(MobEffects.REGENERATION, GodTuning.lifeHealBlessingRegenTicks(), 1), player);
                }
                case SHIELD -> {
                    // PROTECTION: purify the ally and wrap it in a tracked
                    // absorption shield.
                    FungalInfectionGrowthLogic.purify(target);
                    target.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 160, 0, false, true, true), player);
                    if (target instanceof ServerPlayer ally) {
                        ACTIVE_PROTECTION_BEAM_SHIELD.put(ally.getUUID(), ally.tickCount + PROTECTION_BEAM_SHIELD_TICKS);
                    }
                    GodEvents.broadcastServerParticles(level, ParticleTypes.END_ROD, target.getX(), target.getY() + target.getBbHeight() * 0.55D, target.getZ(), 24,
                            target.getBbWidth() * 0.7D, target.getBbHeight() * 0.45D, target.getBbWidth() * 0.7D, 0.02D);
                }
                case REPEL -> {
                    // PROTECTION: a non-lethal shove pushes the target away
                    // from the caster.
                    target.knockback(1.25D, player.getX() - target.getX(), player.getZ() - target.getZ());
                    target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 80, 0, true, true, true), player);
                }
                case BURN -> {
                    // Example with the default base of 8: purification makes 10.8, and an undead
                    // target multiplies that by the configured undead multiplier.
                    float baseDamage = GodConfig.lightBeamBaseDamage(8.0F)
                            * (vow == LightVow.PURIFICATION ? 1.35F : 1.0F);
                    float damage = (float) (GodSupportLogic.isUndead(target)
                            ? baseDamage * GodConfig.lightBeamUndeadDamageMultiplier()
                            : baseDamage);
                    // Fire is at least 80 ticks without shortening a longer burn; glowing lasts
                    // 100 ticks before the damage lands.
                    target.setRemainingFireTicks(Math.max(target.getRemainingFireTicks(), 80));
                    target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 100, 0, true, true, true), player);
                    target.hurt(player.damageSources().indirectMagic(player, player), damage);
                }
            }
            GodEvents.broadcastServerParticles(level, ParticleTypes.FLASH, target.getX(), target.getY() + 1.0D, target.getZ(), 2, 0.18D, 0.18D, 0.18D, 0.0D);
        }
        // Blocks along the beam are cleansed only while life is the dominant faith in this level.
        if (GodChurchLogic.isDominantFaith(level, GodType.LIFE)) {
            cleanseFungalBlocksAlongBeam(level, start, end);
        }
        sendLightBeamVisualToNearby(level, player, LightBeamVisualPacket.fire(player.getUUID(), start, end));
        level.playSound(null, player.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.8F, 1.8F);
        GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.light_beam"));
    }

    /**
     * Samples the beam every 0.45 blocks and converts fungal blocks in the 3x3x3 cube around each
     * sample.
     */
    private static void cleanseFungalBlocksAlongBeam(ServerLevel level, Vec3 start, Vec3 end) {
        Vec3 path = end.subtract(start);
        double length = path.length();
        if (length <= 0.01D) {
            return;
        }
        Vec3 step = path.normalize().scale(0.45D);
        // At most 96 steps; a 32-block beam needs ceil(32 / 0.45) = 72, and the cap covers about
        // 43 blocks.
        int steps = Math.min(96, Math.max(1, (int) Math.ceil(length / 0.45D)));
        List<BlockPos> removed = new java.util.ArrayList<>();
        for (int i = 0; i <= steps; i++) {
            Vec3 point = start.add(step.scale(i));
            BlockPos center = BlockPos.containing(point);
            for (BlockPos pos : BlockPos.betweenClosed(center.offset(-1, -1, -1), center.offset(1, 1, 1))) {
                if (!level.isLoaded(pos)) {
                    continue;
                }
                BlockState state = level.getBlockState(pos);
                BlockState replacement = purifiedFungalTerrainState(state);
                // A position is recorded only when setBlock reports a change, so the flash below
                // only appears if something was converted.
                if (replacement != null && level.setBlock(pos, replacement, Block.UPDATE_ALL)) {
                    removed.add(pos.immutable());
                }
            }
        }
        if (!removed.isEmpty()) {
            // A single flash is placed at one random converted block, with up to 8 particles,
            // instead of one per block.
            BlockPos sample = removed.get(level.random.nextInt(removed.size()));
            GodEvents.broadcastServerParticles(level, ParticleTypes.FLASH,
                    sample.getX() + 0.5D, sample.getY() + 0.5D, sample.getZ() + 0.5D,
                    Math.min(8, removed.size()), 0.55D, 0.45D, 0.55D, 0.0D);
        }
    }

    /**
     * Sends to every player in this level within 96 blocks of the caster's feet, including the
     * caster.
     */
    private static void sendLightBeamVisualToNearby(ServerLevel level, ServerPlayer player, LightBeamVisualPacket packet) {
        Vec3 origin = player.position();
        double rangeSqr = 96.0D * 96.0D;
        for (ServerPlayer viewer : level.players()) {
            if (viewer.distanceToSqr(origin) <= rangeSqr) {
                CyriVanNetwork.sendToPlayer(viewer, packet);
            }
        }
    }

    /**
     * Only a life god may forge; followers get the same wrong-god message as players of other
     * faiths.
     */
    private static int activateForgeLifeEssence(ServerPlayer player, DivineAlignment alignment) {
        if (alignment.godType() != GodType.LIFE || alignment.role() != DivineRole.GOD) {
            GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.wrong_god", GodType.LIFE.displayName()));
            return 0;
        }
        GodSupportLogic.giveEssenceToPlayer(player, new ItemStack(GodItems.LIFE_ESSENCE.get()), "cyrivan.ability.forge_life_essence");
        return 1;
    }

    /**
     * Aims up to 20 blocks for the caster or a life ally, falling back to the caster when nothing
     * suitable is targeted.
     */
    private static ServerPlayer findLifeBlessingTarget(ServerPlayer player) {
        LivingEntity target = GodCombatLogic.findTargetedLivingEntity(player, 20.0D,
                living -> living instanceof ServerPlayer ally && (ally == player || GodSupportLogic.isAlliedWithLife(player, ally)));
        return target instanceof ServerPlayer other ? other : player;
    }

    private static LivingEntity findLifeHealingTarget(ServerPlayer player) {
        LivingEntity target = GodCombatLogic.findTargetedLivingEntity(player, 20.0D,
                living -> isEligibleLightHealingRecipient(player, living));
        return target == null ? player : target;
    }

    /**
     * The caster, any life ally and any peaceful creature qualify, provided they are alive.
     */
    private static boolean isEligibleLightHealingRecipient(ServerPlayer player, LivingEntity target) {
        return target != null
                && target.isAlive()
                && (target == player
                || GodSupportLogic.isAlliedWithLife(player, target)
                || isNonHostileCreature(target));
    }

    /**
     * Only Mob instances can qualify, so players and non-mob living entities are excluded here and
     * covered by the ally check instead.
     */
    private static boolean isNonHostileCreature(LivingEntity target) {
        return target instanceof Mob && isPeacefulHealingCandidate(target.getType().getCategory(), target instanceof Enemy);
    }

    /** Hostile creatures and the monster category never qualify for healing light. */
    static boolean isPeacefulHealingCandidate(MobCategory category, boolean hostile) {
        // Both tests are needed: an Enemy outside the monster category and a non-Enemy
        // monster-category mob are each refused.
        return !hostile && category != MobCategory.MONSTER;
    }

    private static ServerPlayer findGuardianBlessingTarget(ServerPlayer player) {
        LivingEntity target = GodCombatLogic.findTargetedLivingEntity(player, 20.0D, living -> living instanceof ServerPlayer);
        return target instanceof ServerPlayer other ? other : player;
    }

    /**
     * Collects players in a cube of the given range around the caster's block who are the caster
     * or allied with life.
     */
    private static List<ServerPlayer> getLifeBlessingRecipients(ServerPlayer player, double range) {
        if (!(player.level() instanceof ServerLevel level)) {
            return List.of(player);
        }
        List<ServerPlayer> recipients = new java.util.ArrayList<>();
        for (ServerPlayer other : level.getEntitiesOfClass(ServerPlayer.class, new AABB(player.blockPosition()).inflate(range))) {
            if (other == player || GodSupportLogic.isAlliedWithLife(player, other)) {
                recipients.add(other);
            }
        }
        // The caster is always a recipient, even if the box search did not return them.
        if (!recipients.contains(player)) {
            recipients.add(player);
        }
        return recipients;
    }

    private static List<LivingEntity> getLifeHealingRecipients(ServerPlayer player, double range) {
        // Adds peaceful mobs from the same box; a Mob is never a ServerPlayer, so no entity is
        // listed twice.
        List<LivingEntity> recipients = new java.util.ArrayList<>(getLifeBlessingRecipients(player, range));
        AABB area = new AABB(player.blockPosition()).inflate(range);
        recipients.addAll(player.serverLevel().getEntitiesOfClass(Mob.class,
                area,
                creature -> creature.isAlive() && isNonHostileCreature(creature)));
        return recipients;
    }

    /**
     * The anchor is purified and counted first, without the infection or line-of-sight conditions
     * the other targets must meet.
     */
    private static int purifyAroundTarget(ServerLevel level, ServerPlayer caster, LivingEntity anchor) {
        purifyTarget(level, anchor);
        int purifiedTargets = 1;
        AABB area = new AABB(anchor.blockPosition()).inflate(GodTuning.lifePurifyRadius());
        List<LivingEntity> targets = new java.util.ArrayList<>();
        // Gathers at most 64 living, non-spectator entities that are infected or are life-allied
        // players.
        level.getEntities(
                EntityTypeTest.forClass(LivingEntity.class),
                area,
                entity -> entity != anchor
                        && entity.isAlive()
                        && !entity.isSpectator()
                        && (entity.hasEffect(GodEffects.FUNGAL_INFECTION)
                                || (entity instanceof ServerPlayer other && GodSupportLogic.isAlliedWithLife(caster, other))),
                targets,
                64);
        for (LivingEntity target : targets) {
            // Line of sight is measured from the anchor, not the caster, so walls near the anchor
            // shield targets from the cleanse.
            if (!anchor.hasLineOfSight(target)) {
                continue;
            }
            purifyTarget(level, target);
            purifiedTargets++;
        }
        return purifiedTargets + purifyFungalTerrain(level, anchor.blockPosition(), GodTuning.lifePurifyRadius());
    }

    /**
     * Converts fungal blocks within a sphere; example radius 4.5 scans an 11x11x11 cube and keeps
     * positions with distSqr at most 20.25.
     */
    private static int purifyFungalTerrain(ServerLevel level, BlockPos center, double radius) {
        int changed = 0;
        // Rounding up and at least 1 keeps the scan cube large enough for fractional or tiny
        // radii.
        int blockRadius = Math.max(1, (int) Math.ceil(radius));
        double radiusSquared = radius * radius;
        BlockPos min = center.offset(-blockRadius, -blockRadius, -blockRadius);
        BlockPos max = center.offset(blockRadius, blockRadius, blockRadius);
        for (BlockPos candidate : BlockPos.betweenClosed(min, max)) {
            if (!level.isLoaded(candidate) || candidate.distSqr(center) > radiusSquared) {
                continue;
            }
            BlockState current = level.getBlockState(candidate);
            BlockState replacement = purifiedFungalTerrainState(current);
            if (replacement == null || !level.setBlock(candidate, replacement, Block.UPDATE_ALL)) {
                continue;
            }
            changed++;
            // Only the first 24 conversions get particles, bounding the packet count on large
            // clean-ups.
            if (changed <= 24) {
                level.sendParticles(ParticleTypes.END_ROD,
                        candidate.getX() + 0.5D,
                        candidate.getY() + 0.55D,
                        candidate.getZ() + 0.5D,
                        2,
                        0.24D,
                        0.16D,
                        0.24D,
                        0.0D);
            }
        }
        return changed;
    }

    /**
     * Returns the cleansed block for a fungal one, or null to leave the block as it is.
     */
    private static BlockState purifiedFungalTerrainState(BlockState state) {
        // The specific infested blocks are mapped before the general infection check, which would
        // otherwise turn them into air.
        if (state.is(Blocks.MYCELIUM) || state.is(GodBlocks.FUNGAL_INFESTED_EARTH.get())) {
            return Blocks.GRASS_BLOCK.defaultBlockState();
        }
        if (state.is(GodBlocks.FUNGAL_INFESTED_STONE.get())) {
            // withPropertiesOf copies shared properties such as a log's axis onto the replacement.
            return Blocks.STONE.withPropertiesOf(state);
        }
        if (state.is(GodBlocks.FUNGAL_INFESTED_WOOD.get())) {
            return Blocks.OAK_LOG.withPropertiesOf(state);
        }
        if (state.is(GodBlocks.FUNGAL_INFESTED_BROWN_CAP.get())) {
            return Blocks.BROWN_MUSHROOM_BLOCK.withPropertiesOf(state);
        }
        if (state.is(GodBlocks.FUNGAL_INFESTED_RED_CAP.get())) {
            return Blocks.RED_MUSHROOM_BLOCK.withPropertiesOf(state);
        }
        if (GodFungalLogic.isFungalInfectionBlock(state) || GodFungalLogic.isFungalSurfaceGrowthBlock(state)) {
            return Blocks.AIR.defaultBlockState();
        }
        return null;
    }

    /**
     * Overwrites any running timer, so a recast refreshes the duration instead of extending it.
     */
    private static void applyLightWeaponBlessing(ServerLevel level, ServerPlayer target) {
        ACTIVE_LIGHT_WEAPON.put(target.getUUID(), target.tickCount + GodTuning.lifeLightWeaponDurationTicks());
        GodEvents.broadcastServerParticles(level, ParticleTypes.END_ROD, target.getX(), target.getY() + 1.0D, target.getZ(), 10, 0.25D, 0.45D, 0.25D, 0.01D);
        GodEvents.broadcastServerParticles(level, ParticleTypes.FLAME, target.getX(), target.getY() + 1.0D, target.getZ(), 6, 0.15D, 0.25D, 0.15D, 0.01D);
    }

    /**
     * Removes infection, the listed harmful effects and fire, then shows the cleanse particles.
     */
    private static void purifyTarget(ServerLevel level, LivingEntity target) {
        FungalInfectionGrowthLogic.purify(target);
        clearNegativeBlessingEffects(target);
        target.clearFire();
        GodEvents.broadcastServerParticles(level, ParticleTypes.END_ROD, target.getX(), target.getY() + 1.0D, target.getZ(), 12, 0.2D, 0.45D, 0.2D, 0.01D);
        GodEvents.broadcastServerParticles(level, ParticleTypes.HAPPY_VILLAGER, target.getX(), target.getY() + 1.0D, target.getZ(), 8, 0.25D, 0.45D, 0.25D, 0.02D);
    }

    private static void applyGuardianBlessing(ServerLevel level, ServerPlayer target, ServerPlayer caster, int untilTick) {
        ACTIVE_GUARDIAN_BLESSING.put(target.getUUID(), new GuardianBlessingState(caster.getUUID(), untilTick));
        GodEvents.broadcastServerParticles(level, ParticleTypes.END_ROD, target.getX(), target.getY() + 1.0D, target.getZ(), 10, 0.25D, 0.45D, 0.25D, 0.01D);
        GodEvents.broadcastServerParticles(level, ParticleTypes.TOTEM_OF_UNDYING, target.getX(), target.getY() + 1.0D, target.getZ(), 6, 0.15D, 0.25D, 0.15D, 0.01D);
    }

    /**
     * Example: if the tuned heal amount is 4, mercy heals 6 and gives regeneration II instead of
     * I.
     */
    private static void healLifeTarget(ServerLevel level, LivingEntity target, boolean mercy) {
        target.heal(GodTuning.lifeHealBlessingAmount() * (mercy ? 1.5F : 1.0F));
        // The regeneration is marked ambient and shows neither particles nor an icon.
        target.addEffect(new MobEffectInstance(
                MobEffects.REGENERATION,
                GodTuning.lifeHealBlessingRegenTicks(),
                mercy ? 1 : 0,
                true,
                false,
                false));
        GodEvents.broadcastServerParticles(level, ParticleTypes.HEART, target.getX(), target.getY() + 1.0D, target.getZ(), 6, 0.25D, 0.35D, 0.25D, 0.01D);
        GodEvents.broadcastServerParticles(level, ParticleTypes.TOTEM_OF_UNDYING, target.getX(), target.getY() + 1.0D, target.getZ(), 3, 0.15D, 0.25D, 0.15D, 0.01D);
    }

    /**
     * Purification strips a wider set than clearDarkCurses, adding poison, hunger, nausea, mining
     * fatigue and both omens.
     */
    private static void clearNegativeBlessingEffects(LivingEntity target) {
        target.removeEffect(MobEffects.WITHER);
        target.removeEffect(MobEffects.BLINDNESS);
        target.removeEffect(MobEffects.WEAKNESS);
        target.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
        target.removeEffect(MobEffects.DARKNESS);
        target.removeEffect(MobEffects.POISON);
        target.removeEffect(MobEffects.HUNGER);
        target.removeEffect(MobEffects.CONFUSION);
        target.removeEffect(MobEffects.DIG_SLOWDOWN);
        target.removeEffect(MobEffects.BAD_OMEN);
        target.removeEffect(MobEffects.TRIAL_OMEN);
    }

    /** Strips the dark effects from the aura bearer. */
    private static void clearDarkCurses(ServerPlayer player) {
        player.removeEffect(MobEffects.WITHER);
        player.removeEffect(MobEffects.BLINDNESS);
        player.removeEffect(MobEffects.WEAKNESS);
        player.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
        player.removeEffect(MobEffects.DARKNESS);
    }

    /**
     * Strictly greater: on the end tick itself the ability already counts as expired.
     */
    private static boolean isAbilityActive(Map<UUID, Integer> activeAbilities, ServerPlayer player) {
        Integer untilTick = activeAbilities.get(player.getUUID());
        return untilTick != null && untilTick > player.tickCount;
    }

    /**
     * untilTick is in the blessed target's tickCount; casterId is resolved each hit, so the caster
     * must be online to absorb damage.
     */
    private record GuardianBlessingState(UUID casterId, int untilTick) {
    }

    /**
     * startTick is the caster's tickCount when charging began; tickLightBeamCharge and
     * cleanupExpiredAbilities derive the beam's age from it.
     */
    private record LightBeamChargeState(int startTick) {
    }
}
