/*
 * Routes game events for the divine alignment system to the per-domain logic classes. Each
 * @SubscribeEvent handler receives a NeoForge event and makes a few decisions itself: it cancels
 * input while a body is locked or controlled, scales or cancels damage, caps healing, and adjusts
 * falls and break speed. Everything else is forwarded. Login, respawn and dimension change rebuild
 * per-player runtime state from CyriVanSavedData and resend sync packets. Logout and server
 * stopping persist health and reserves, then drop transient state. The remaining public static
 * methods are entry points for packet handlers and other callers and mostly forward to a single
 * logic class. An alignment read as orElse(null) means the player has no alignment yet.
 */
package com.cyrivan.game;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.ability.GodAbilityLogic;
import com.cyrivan.game.ability.GodGameMode;
import com.cyrivan.game.alignment.FaithDeathLootLogic;
import com.cyrivan.game.alignment.GodAlignmentLifecycleLogic;
import com.cyrivan.game.alignment.GodAlignmentTeams;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.end.EndMorphMode;
import com.cyrivan.game.end.GodEndLogic;
import com.cyrivan.game.fire.GodFireLogic;
import com.cyrivan.game.fungal.FungalAssimilationLogic;
import com.cyrivan.game.fungal.FungalContactSensing;
import com.cyrivan.game.fungal.FungalCordycepsLogic;
import com.cyrivan.game.fungal.FungalInfectionGrowthLogic;
import com.cyrivan.game.fungal.FungalPlayerInfectionChoices;
import com.cyrivan.game.fungal.FungalPlayerTendrilLogic;
import com.cyrivan.game.fungal.GodFungalLogic;
import com.cyrivan.game.fungal.TorchBreakerColonyLogic;
import com.cyrivan.game.life.BlessingMode;
import com.cyrivan.game.life.GodLifeLogic;
import com.cyrivan.game.life.LightReserveLogic;
import com.cyrivan.game.performance.GodServerWorkScheduler;
import com.cyrivan.game.plant.BloomlingFormLogic;
import com.cyrivan.game.plant.GodPlantLogic;
import com.cyrivan.game.plant.GodPlantWorldWork;
import com.cyrivan.game.plant.PlantPlacementMode;
import com.cyrivan.game.plant.bramble.PlantBrambleClimbLogic;
import com.cyrivan.game.plant.defense.PlantDefensePolicy;
import com.cyrivan.game.plant.grapple.PlantGrappleLogic;
import com.cyrivan.game.plant.root.PlantHeartCoreSelectionLogic;
import com.cyrivan.game.plant.root.RootedPlantRuntime;
import com.cyrivan.game.plant.vine.PlantVineLashRuntime;
import com.cyrivan.game.plant.vine.PlantVineLifecycle;
import com.cyrivan.game.player.GodAlignmentPlayerTickDispatcher;
import com.cyrivan.game.player.GodAttributeLogic;
import com.cyrivan.game.player.GodCombatLogic;
import com.cyrivan.game.player.GodInteractionLogic;
import com.cyrivan.game.player.GodPlayerStateLogic;
import com.cyrivan.game.player.GodSharedLogic;
import com.cyrivan.game.player.GodTickLifecycleLogic;
import com.cyrivan.game.player.form.GodPlayerFormController;
import com.cyrivan.game.player.form.GodPlayerFormResolver;
import com.cyrivan.game.support.GodSupportLogic;
import com.cyrivan.game.undeath.DarkReserveLogic;
import com.cyrivan.game.undeath.DeathTerritoryLogic;
import com.cyrivan.game.undeath.GodUndeathLogic;
import com.cyrivan.game.undeath.NecromancyMode;
import com.cyrivan.game.undeath.UndeathCommandMode;
import com.cyrivan.game.undeath.UndeathMinionRecovery;
import com.cyrivan.game.undeath.UndeathMinionRegistry;
import com.cyrivan.game.water.GodWaterLogic;
import com.cyrivan.game.water.form.WaterFormLogic;
import com.cyrivan.game.water.form.WaterLeviathanBiteLogic;
import com.cyrivan.game.water.form.WaterLeviathanClingLogic;
import com.cyrivan.game.water.moisture.WaterMoistureLogic;
import com.cyrivan.game.water.undertow.WaterUndertowLogic;
import com.cyrivan.game.wind.GodWindLogic;
import com.cyrivan.game.wind.WindMiningPolicy;
import com.cyrivan.game.world.FloraTerritoryThreats;
import com.cyrivan.game.world.GodChurchLogic;
import com.cyrivan.game.world.GodConsecrationLogic;
import com.cyrivan.game.world.GodEntityPresenceIndex;
import com.cyrivan.game.world.GodGameRules;
import com.cyrivan.game.world.GodTerritoryDefenderRegistry;
import com.cyrivan.game.world.GodTerritoryLifecycle;
import com.cyrivan.game.world.VillagerWorshipLogic;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.SpecialInteractionPacket;
import com.cyrivan.network.end.SaveEndFormPacket;
import com.cyrivan.network.fire.FireBreathControlPacket;
import com.cyrivan.network.fungal.FungalInfectionGrowthPacket;
import com.cyrivan.network.fungal.FungalMantleControlPacket;
import com.cyrivan.network.plant.PlantBrambleClimbControlPacket;
import com.cyrivan.network.plant.PlantGrappleControlPacket;
import com.cyrivan.network.undeath.UndeathMinionVisualPacket;
import com.cyrivan.network.undeath.UndeathPossessionControlPacket;
import com.cyrivan.network.water.WaterLeviathanControlPacket;
import com.cyrivan.network.water.WaterWaveControlPacket;
import com.cyrivan.network.wind.SaveWindWingSlotsPacket;
import com.cyrivan.network.wind.SaveWindWingTexturePacket;
import com.cyrivan.network.wind.WindChickenJumpPacket;
import com.cyrivan.network.wind.WindHolySwimControlPacket;
import com.cyrivan.world.entity.plant.TerraBloomlingEntity;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.breeze.Breeze;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.CactusBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.EntityEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Every member is static, and the private constructor below stops the class from being
 * instantiated.
 */
public final class GodEvents {
    private GodEvents() {
    }

    /**
     * The initial alignment is handled first so that the later restores and syncs see the player's
     * final alignment. Max health is resynced before the persisted health is applied, so Math.min
     * clamps against the new maximum. For example, a stored 30 with a maximum of 20 sets health to
     * 20, and a stored 12 sets 12. A stored value of 0 or less is ignored and the player keeps the
     * health the game loaded.
     */
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        CyriVanWorldData worldData = CyriVanWorldData.get(player.serverLevel());
        GodGameMode mode = GodGameRules.getMode(player.serverLevel().getServer().getGameRules());
        // This is null for a player with no alignment, and handleInitialAlignment receives that
        // null unchanged.
        CyriVanSavedData.DivineAlignment assignedAlignment = data.getAlignment(player.getUUID()).orElse(null);
        GodAlignmentLifecycleLogic.handleInitialAlignment(player, data, worldData, mode, assignedAlignment);
        GodUndeathLogic.restoreDormantUndeathMinions(player, data, worldData);
        GodAttributeLogic.syncDivineMaxHealth(player);
        // onPlayerLogout writes this value, so a player rejoins with the health they had when they
        // left.
        float persistedHealth = data.getPersistedCurrentHealth(player.getUUID());
        if (persistedHealth > 0.0F) {
            player.setHealth(Math.min(player.getMaxHealth(), persistedHealth));
        }
        // Refreshing dimensions fires the entity size event, which lets onEntitySize apply the
        // player's form hitbox straight away.
        player.refreshDimensions();
        // These restore the moisture and the light and dark reserves that onPlayerLogout
        // persisted.
        GodPlantLogic.restorePersistedPlantHeartCoreRoot(player);
        WaterMoistureLogic.restorePersisted(player);
        LightReserveLogic.restorePersisted(player);
        DarkReserveLogic.restorePersisted(player);
        // The calls from here down send this player the current HUD, possession, corpse,
        // consecration, rooted-plant and wind-wing state. They also send the End form, water form
        // and carrion mantle state of the players they can see.
        GodPlayerStateLogic.syncHud(player, data);
        GodUndeathLogic.syncUndeathPossessionState(player);
        GodUndeathLogic.syncUndeathCorpseStates(player);
        GodConsecrationLogic.syncConsecratedGround(player);
        RootedPlantRuntime.syncTo(player);
        // This is syncAll across the whole server, not syncTo, so every online player receives the
        // heart core selection state again when someone joins.
        PlantHeartCoreSelectionLogic.syncAll(player.serverLevel().getServer());
        GodWindLogic.syncCarriedWindBlocksForViewer(player);
        GodWindLogic.syncWindWingTexturesForViewer(player);
        GodEndLogic.syncEndFormsForViewer(player);
        WaterFormLogic.syncForViewer(player);
        GodFungalLogic.syncCarrionMantleForViewer(player);
        GodTickLifecycleLogic.schedulePostLoginStabilization(player);
        // server.execute queues the task to run later on the server thread, so the full refresh
        // and the infection sync happen after this handler and the rest of the login finish. The
        // isRemoved check skips a player who has already disconnected by then.
        player.server.execute(() -> {
            if (!player.isRemoved()) {
                refreshPlayerState(player);
                FungalInfectionGrowthLogic.sync(player, player);
            }
        });
    }

    /**
     * The original player object is discarded on clone, so its tick-lifecycle and HUD entries
     * keyed by UUID are cleared. onPlayerRespawn rebuilds them for the new object, which has the
     * same UUID.
     */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (event.getOriginal() instanceof ServerPlayer original) {
            GodTickLifecycleLogic.clearPlayer(original.getUUID());
            GodPlayerStateLogic.clearHud(original);
        }
    }

    /**
     * Rebuilds alignment, minion and possession state for the fresh player object, in nearly the
     * same order as login. Transient Bloomling and End state is dropped first, so stale form data
     * is never synced.
     */
    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        BloomlingFormLogic.clearTransientState(player);
        // isEndConquered is true when the player leaves the End through the exit portal rather
        // than dying. In that case infection growth is kept and only resent. A real death resets
        // it to start over.
        if (event.isEndConquered()) {
            FungalInfectionGrowthLogic.sync(player, player);
        } else {
            FungalInfectionGrowthLogic.reset(player);
            FungalInfectionGrowthLogic.sync(player, player);
        }
        GodEndLogic.clearTransientState(player);
        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        CyriVanWorldData worldData = CyriVanWorldData.get(player.serverLevel());
        GodGameMode mode = GodGameRules.getMode(player.serverLevel().getServer().getGameRules());
        CyriVanSavedData.DivineAlignment assignedAlignment = data.getAlignment(player.getUUID()).orElse(null);
        // Drops any stored health value for this player so that a value saved before this death is
        // not applied later.
        data.clearPersistedCurrentHealth(player.getUUID());
        GodAlignmentLifecycleLogic.handleInitialAlignment(player, data, worldData, mode, assignedAlignment);
        GodUndeathLogic.restoreDormantUndeathMinions(player, data, worldData);
        GodUndeathLogic.syncUndeathPossessionState(player);
        GodUndeathLogic.syncUndeathCorpseStates(player);
        GodTickLifecycleLogic.schedulePostLoginStabilization(player);
        // This calls the two-argument refresh directly, unlike the deferred single-argument
        // refreshPlayerState used at login.
        GodPlayerStateLogic.refreshPlayerState(player, false);
    }

    /**
     * Leviathan bites involving the player are released first, so no grip spans two dimensions.
     * Carried wind blocks are cleared for the old dimension, taken from event.getFrom(), before
     * they are resent for the new one. Max health and dimensions are resynced before the HUD, so
     * the HUD shows the new values. Active undeath minions are moved to the dimension the player
     * is now in.
     */
    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            WaterLeviathanBiteLogic.releaseInvolving(player.getUUID());
            FungalInfectionGrowthLogic.sync(player, player);
            GodWindLogic.clearCarriedWindBlocksForDimensionView(player, event.getFrom());
            WaterMoistureLogic.restorePersisted(player);
            LightReserveLogic.restorePersisted(player);
            DarkReserveLogic.restorePersisted(player);
            GodAttributeLogic.syncDivineMaxHealth(player);
            player.refreshDimensions();
            GodPlayerStateLogic.syncHud(player, CyriVanSavedData.get(player.serverLevel()));
            GodConsecrationLogic.syncConsecratedGround(player);
            GodWindLogic.refreshWindChickenMount(player);
            GodWindLogic.syncCarriedWindBlocksForViewer(player);
            GodWindLogic.syncWindWingTexturesForViewer(player);
            GodEndLogic.syncEndFormsForViewer(player);
            WaterFormLogic.syncForViewer(player);
            GodFungalLogic.syncCarrionMantleForViewer(player);
            GodUndeathLogic.syncUndeathCorpseStates(player);
            GodUndeathLogic.transferActiveUndeathMinionsToPlayerDimension(player);
            RootedPlantRuntime.syncTo(player);
            PlantHeartCoreSelectionLogic.syncTo(player);
        }
    }

    /**
     * The viewer is the player who starts seeing the target. Every living target has its infection
     * growth synced to that viewer. Undeath minions send a visible-on packet with their ascended
     * flag. When the target is another player, the viewer's form views are resynced in full and
     * the cling tracking for that pair is switched on.
     */
    @SubscribeEvent
    public static void onPlayerStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer viewer)) {
            return;
        }
        if (event.getTarget() instanceof LivingEntity living) {
            FungalInfectionGrowthLogic.sync(living, viewer);
        }
        // This must agree with the false packet sent in onPlayerStopTracking, or the client keeps
        // a stale minion visual.
        if (event.getTarget() instanceof Mob mob && GodCombatLogic.isUndeathMinion(mob)) {
            CyriVanNetwork.sendToPlayer(viewer, new UndeathMinionVisualPacket(mob.getUUID(), true, GodUndeathLogic.isAscendedUndeathMinion(mob)));
        }
        if (event.getTarget() instanceof ServerPlayer tracked) {
            GodEndLogic.syncEndFormsForViewer(viewer);
            WaterFormLogic.syncForViewer(viewer);
            GodFungalLogic.syncCarrionMantleForViewer(viewer);
            WaterLeviathanClingLogic.syncTracking(viewer, tracked.getUUID(), true);
        }
    }

    /**
     * Undoes what onPlayerStartTracking set up for the viewer. Cling tracking is switched off for
     * player targets. The infection visual is reset with an age-0 packet, but only when the target
     * currently has growth, so entities with no growth send nothing. Minions get a visible-off
     * packet through the two-argument constructor.
     */
    @SubscribeEvent
    public static void onPlayerStopTracking(PlayerEvent.StopTracking event) {
        if (event.getEntity() instanceof ServerPlayer viewer && event.getTarget() instanceof ServerPlayer tracked) {
            WaterLeviathanClingLogic.syncTracking(viewer, tracked.getUUID(), false);
        }
        if (event.getEntity() instanceof ServerPlayer observer && event.getTarget() instanceof LivingEntity living && FungalInfectionGrowthLogic.packet(living).age() > 0) {
            CyriVanNetwork.sendToPlayer(observer, new FungalInfectionGrowthPacket(living.getUUID(), living.level().dimension().location(), 0, false));
        }
        if (event.getEntity() instanceof ServerPlayer viewer && event.getTarget() instanceof Mob mob && GodCombatLogic.isUndeathMinion(mob)) {
            CyriVanNetwork.sendToPlayer(viewer, new UndeathMinionVisualPacket(mob.getUUID(), false));
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        GodTickLifecycleLogic.onPlayerTick(event);
    }

    /**
     * Gives false for any client-side Player and for a shulker-morphed player who is riding
     * something. This lets a mounted shulker form still move with its vehicle.
     */
    public static boolean shouldLockShulkerMovement(Entity entity) {
        return entity instanceof ServerPlayer player && !player.isPassenger() && GodEndLogic.isShulkerMorph(player);
    }

    /**
     * Accepts any Player, not only ServerPlayer, so the resolved form size applies wherever the
     * event fires. When resolve returns an empty Optional, the vanilla size for the pose stays in
     * place.
     */
    @SubscribeEvent
    public static void onEntitySize(EntityEvent.Size event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        GodPlayerFormResolver.resolve(player, event.getPose()).ifPresent(form -> {
            event.setNewSize(form.dimensionsWithEyeHeight());
        });
    }

    /**
     * A locked body cannot attack. The early return means GodInteractionLogic never sees the
     * cancelled event. onBlockBreak, onLeftClickBlock and onEntityInteract use the same guard.
     */
    @SubscribeEvent
    public static void onAttackEntity(AttackEntityEvent event) {
        if (FungalCordycepsLogic.locksBody(event.getEntity())) {
            event.setCanceled(true);
            return;
        }
        GodInteractionLogic.onAttackEntity(event);
    }

    /**
     * Runs after damage has been applied, so these three calls record the final amount and never
     * change it.
     */
    @SubscribeEvent
    public static void onLivingDamagePost(LivingDamageEvent.Post event) {
        GodFireLogic.igniteFireAttackTarget(event);
        DeathTerritoryLogic.recordCombat(event);
        FloraTerritoryThreats.recordDamage(event);
    }

    /**
     * The cancellation checks come first, each followed by return, so no later modifier or side
     * effect runs on damage that will not happen. The order of the amount changes matters. Life
     * bonuses are added and then possibly doubled, the minion ×1.2 comes next, and Smite is added
     * last. Example: a Life player with a bare Smite III sword, Life not dominant, hits an
     * undead-tagged minion for 6. That gives 6 + 2.5 = 8.5, then ×1.2 = 10.2, then + 7.5 = 17.7.
     */
    @SubscribeEvent
    public static void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
        // Player-on-player damage that GodCombatLogic flags for a follower relationship is
        // cancelled outright.
        if (event.getEntity() instanceof ServerPlayer target
            && event.getSource().getEntity() instanceof ServerPlayer attacker
            && GodCombatLogic.shouldBlockFollowerAttack(attacker, target)) {
            event.setCanceled(true);
            return;
        }
        // While a player clings as a leviathan, suffocation inside blocks is ignored. Other damage
        // types still land.
        if (event.getEntity() instanceof ServerPlayer attached
            && event.getSource().is(DamageTypes.IN_WALL)
            && WaterLeviathanClingLogic.isClinging(attached.getUUID())) {
            event.setCanceled(true);
            return;
        }
        // A player who has surrendered to the fungal infection cannot hurt entities the fungal
        // logic counts as its allies in that level.
        if (event.getEntity().level() instanceof ServerLevel level
            && event.getSource().getEntity() instanceof ServerPlayer attacker
            && FungalPlayerInfectionChoices.surrendered(attacker)
            && GodFungalLogic.isFungalAlly(level, event.getEntity())) {
            event.setCanceled(true);
            return;
        }
        if (GodLifeLogic.preventMercyAttack(event)) {
            event.setCanceled(true);
            return;
        }
        if (GodConsecrationLogic.shouldCancelConsecratedDefenderDamage(event.getEntity(), event.getSource())) {
            event.setCanceled(true);
            return;
        }
        // Only positive amounts count, so zero-damage hits do not raise a villager's danger record
        // or wake a breeze defender.
        if (event.getAmount() > 0.0F && event.getEntity() instanceof Villager villager) {
            VillagerWorshipLogic.recordDanger(villager);
        }
        if (event.getAmount() > 0.0F && event.getEntity() instanceof Breeze breeze) {
            GodWindLogic.wakeWindConsecratedDefender(breeze, event.getSource().getEntity());
        }
        // Damage that GodWindLogic judges heavy enough knocks a carried wind block loose. The
        // event still goes ahead.
        if (event.getEntity() instanceof ServerPlayer player
            && event.getAmount() > 0.0F
            && GodWindLogic.shouldDislodgeCarriedWindBlock(player, event.getAmount())) {
            GodWindLogic.dislodgeCarriedWindBlock(player);
        }
        // A player in fire overdrive takes double incoming damage. This happens before the
        // outgoing overdrive, End and guardian blessing hooks below see the amount.
        if (event.getEntity() instanceof ServerPlayer player && GodFireLogic.isFireOverdrive(player)) {
            event.setAmount(event.getAmount() * 2.0F);
        }
        GodFireLogic.applyOverdriveOutgoingDamage(event);
        GodEndLogic.handleIncomingDamage(event);
        GodLifeLogic.handleGuardianBlessingDamage(event);
        // This runs after the fire, End and blessing hooks, so those hooks still see plant contact
        // damage that is then cancelled here.
        if (shouldCancelPlantBlockContactDamage(event)) {
            event.setCanceled(true);
            return;
        }
        // A Bloomling takes half damage while Plant is the dominant faith in its level. For
        // example, 8 becomes 4.
        if (event.getEntity() instanceof TerraBloomlingEntity && event.getEntity().level() instanceof ServerLevel level
            && GodChurchLogic.isDominantFaith(level, GodType.PLANT)) {
            event.setAmount(event.getAmount() * 0.5F);
        }
        // Only damage whose source entity is a ServerPlayer gets the Fungal infection and Life
        // bonus paths. Their alignment is read from the level's saved data.
        if (event.getEntity() instanceof LivingEntity target
            && target.level() instanceof ServerLevel level
            && event.getSource().getEntity() instanceof ServerPlayer attacker) {
            CyriVanSavedData.DivineAlignment attackerAlignment = CyriVanSavedData.get(level).getAlignment(attacker.getUUID()).orElse(null);
            if (attackerAlignment != null && attackerAlignment.godType() == GodType.FUNGAL) {
                GodFungalLogic.infectFromCarrionMantleAttack(attacker, target);
            }
            // Life bonuses need a non-empty main hand, so bare-handed hits get neither bonus.
            if (attackerAlignment != null && attackerAlignment.godType() == GodType.LIFE && !attacker.getMainHandItem().isEmpty()) {
                // This uses the vanilla undead entity tag, while the purifying check asks
                // GodSupportLogic.isUndead or the evil-faith test. The two can disagree for a
                // given entity.
                boolean taggedUndead = target.getType().is(EntityTypeTags.UNDEAD);
                boolean purifyingWeapon = GodLifeLogic.hasLightWeaponEffect(attacker)
                    && (GodSupportLogic.isUndead(target) || isEvilFaithTarget(level, target));
                // Each bonus is a flat 2.5. A tagged undead target hit with a light weapon gets 5,
                // so 6 becomes 11.
                float bonus = taggedUndead ? 2.5F : 0.0F;
                if (purifyingWeapon) {
                    bonus += 2.5F;
                    // Taking the maximum keeps longer burning: 200 remaining fire ticks stay 200,
                    // and 30 become 80.
                    target.setRemainingFireTicks(Math.max(target.getRemainingFireTicks(), 80));
                }
                if (bonus > 0.0F) {
                    event.setAmount(event.getAmount() + bonus);
                }
                // This doubles after the flat bonus. For example, 11 becomes 22 when Life is
                // dominant and isDeathAlignedTarget holds.
                if (taggedUndead && GodChurchLogic.isDominantFaith(level, GodType.LIFE) && isDeathAlignedTarget(level, target)) {
                    event.setAmount(event.getAmount() * 2.0F);
                }
            }
        }
        // The rest applies only to undeath minion targets hit by a living attacker, player or mob,
        // in a server level.
        if (!(event.getEntity() instanceof LivingEntity target) || !(target.level() instanceof ServerLevel level) || !isUndeathMinionEntity(target)
            || !(event.getSource().getEntity() instanceof LivingEntity attacker)) {
            return;
        }
        // The ×1.2 is for Life players while Life is not dominant. The dominant case already got
        // its doubling above for death-aligned targets.
        if (attacker instanceof ServerPlayer player) {
            CyriVanSavedData.DivineAlignment attackerAlignment = CyriVanSavedData.get(level).getAlignment(player.getUUID()).orElse(null);
            if (attackerAlignment != null
                && attackerAlignment.godType() == GodType.LIFE
                && !GodChurchLogic.isDominantFaith(level, GodType.LIFE)) {
                event.setAmount(event.getAmount() * 1.2F);
            }
        }
        // A mob attacker with a Smite weapon also gets the bonus below, not just players.
        ItemStack weapon = attacker.getMainHandItem();
        if (weapon.isEmpty()) {
            return;
        }

        // Enchantments are a data-driven registry, so the Smite holder is looked up through the
        // level's registry access. lookupOrThrow and getOrThrow throw if either is absent.
        HolderLookup.RegistryLookup<Enchantment> enchantmentLookup = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        int smiteLevel = EnchantmentHelper.getTagEnchantmentLevel(
            enchantmentLookup.getOrThrow(Enchantments.SMITE),
            weapon
        );
        if (smiteLevel <= 0) {
            return;
        }
        // Adds 2.5 per Smite level. Level 5 adds 12.5.
        event.setAmount(event.getAmount() + smiteLevel * 2.5F);
    }

    /**
     * A Plant player ignores damage that has no causing or direct entity, is not one of the listed
     * environmental types, and happens while their box touches a plant block. For example, cactus
     * or berry bush contact has no entity and is not listed, so it is cancelled near such a block.
     * Attacks by entities always return false here.
     */
    private static boolean shouldCancelPlantBlockContactDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)) {
            return false;
        }
        CyriVanSavedData.DivineAlignment alignment = CyriVanSavedData.get(level).getAlignment(player.getUUID()).orElse(null);
        if (alignment == null || alignment.godType() != GodType.PLANT) {
            return false;
        }
        if (event.getSource().getEntity() != null || event.getSource().getDirectEntity() != null) {
            return false;
        }
        if (isNonPlantBlockEnvironmentalDamage(event)) {
            return false;
        }
        return isTouchingPlantContactBlock(player);
    }

    /**
     * These sources are never cancelled by plant contact. A Plant player drowning, burning or
     * starving next to leaves still takes the damage.
     */
    private static boolean isNonPlantBlockEnvironmentalDamage(LivingIncomingDamageEvent event) {
        return event.getSource().is(DamageTypes.DROWN)
            || event.getSource().is(DamageTypes.FALL)
            || event.getSource().is(DamageTypes.FLY_INTO_WALL)
            || event.getSource().is(DamageTypes.FELL_OUT_OF_WORLD)
            || event.getSource().is(DamageTypes.IN_FIRE)
            || event.getSource().is(DamageTypes.ON_FIRE)
            || event.getSource().is(DamageTypes.LAVA)
            || event.getSource().is(DamageTypes.HOT_FLOOR)
            || event.getSource().is(DamageTypes.IN_WALL)
            || event.getSource().is(DamageTypes.WITHER)
            || event.getSource().is(DamageTypes.MAGIC)
            || event.getSource().is(DamageTypes.STARVE)
            || event.getSource().is(DamageTypes.FREEZE);
    }

    /**
     * The box is grown by 0.04 on each side so that blocks just touching a face count. Flooring
     * the bounds gives an inclusive block range. For example, minX 10.3 becomes 10.26 and floors
     * to 10, and maxX 10.98 becomes 11.02 and floors to 11, so columns 10 and 11 are both scanned.
     * A single mutable cursor is reused, and the scan stops at the first match.
     */
    private static boolean isTouchingPlantContactBlock(ServerPlayer player) {
        AABB box = player.getBoundingBox().inflate(0.04D, 0.04D, 0.04D);
        int minX = Mth.floor(box.minX);
        int minY = Mth.floor(box.minY);
        int minZ = Mth.floor(box.minZ);
        int maxX = Mth.floor(box.maxX);
        int maxY = Mth.floor(box.maxY);
        int maxZ = Mth.floor(box.maxZ);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    cursor.set(x, y, z);
                    if (isPlantContactBlock(player.serverLevel().getBlockState(cursor))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Air is rejected before the tag and class checks. The dirt exclusion means grass blocks,
     * which are bonemealable and tagged as dirt, do not count as plant contact.
     */
    private static boolean isPlantContactBlock(BlockState state) {
        if (state.isAir()) {
            return false;
        }
        // The block checks include BushBlock, CactusBlock and any BonemealableBlock outside the
        // dirt tag, not only the listed block tags.
        return state.is(BlockTags.FLOWERS)
            || state.is(BlockTags.SAPLINGS)
            || state.is(BlockTags.CROPS)
            || state.is(BlockTags.LEAVES)
            || state.getBlock() instanceof BushBlock
            || state.getBlock() instanceof CactusBlock
            || (state.getBlock() instanceof BonemealableBlock && !state.is(BlockTags.DIRT));
    }

    /**
     * An entity counts as death-aligned if it is an undeath minion, undead per GodSupportLogic, or
     * a player aligned with UNDEATH. Every other entity gives false.
     */
    private static boolean isDeathAlignedTarget(ServerLevel level, LivingEntity target) {
        if (isUndeathMinionEntity(target) || GodSupportLogic.isUndead(target)) {
            return true;
        }
        if (target instanceof ServerPlayer player) {
            CyriVanSavedData.DivineAlignment alignment = CyriVanSavedData.get(level).getAlignment(player.getUUID()).orElse(null);
            return alignment != null && alignment.godType() == GodType.UNDEATH;
        }
        return false;
    }

    /**
     * A player's faith comes from saved alignment. Any other entity's faith comes from its
     * persistent consecrated-god string parsed by GodType.byId. An entity without that key, or
     * with an id byId cannot parse, passes a null faith to isHostileTo.
     */
    private static boolean isEvilFaithTarget(ServerLevel level, LivingEntity target) {
        GodType faith = null;
        if (target instanceof ServerPlayer player) {
            CyriVanSavedData.DivineAlignment alignment = CyriVanSavedData.get(level).getAlignment(player.getUUID()).orElse(null);
            faith = alignment == null ? null : alignment.godType();
        } else if (target.getPersistentData().contains("cyrivan_consecrated_god")) {
            faith = GodType.byId(target.getPersistentData().getString("cyrivan_consecrated_god")).orElse(null);
        }
        return GodType.LIFE.isHostileTo(faith);
    }

    /**
     * A Water player in a hot area cannot heal past 70% of max health. With a maximum of 20 the
     * cap is 14. At 12 health a heal of 5 is trimmed to 2, and at 14 or above every heal is
     * cancelled. Other alignments, and Water outside hot areas, heal normally.
     */
    @SubscribeEvent
    public static void onLivingHeal(LivingHealEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide) {
            return;
        }
        CyriVanSavedData.DivineAlignment alignment = CyriVanSavedData.get(player.serverLevel()).getAlignment(player.getUUID()).orElse(null);
        if (alignment == null || alignment.godType() != GodType.WATER || !GodSharedLogic.hasCondition(player, GodSharedLogic.DivineCondition.HOT_AREA)) {
            return;
        }

        float healCap = (float) (player.getMaxHealth() * 0.7D);
        if (player.getHealth() >= healCap) {
            event.setCanceled(true);
            return;
        }

        float allowedHealing = healCap - player.getHealth();
        if (allowedHealing <= 0.0F) {
            event.setCanceled(true);
            return;
        }

        event.setAmount(Math.min(event.getAmount(), allowedHealing));
    }

    /**
     * The wind mining policy rewrites the speed for every player first, given whether they are
     * Wind-aligned, on ground, climbing or in water. An active wind-consecrated air swim skips the
     * bramble penalty completely. Otherwise a bramble block breaks slower, divided by the tuning
     * multiplier, unless the defense policy ignores this player. With a multiplier of 4, speed 8
     * becomes 2.
     */
    @SubscribeEvent
    public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide) {
            return;
        }

        CyriVanSavedData.DivineAlignment alignment = CyriVanSavedData.get(player.serverLevel()).getAlignment(player.getUUID()).orElse(null);
        event.setNewSpeed(WindMiningPolicy.restore(
            event.getNewSpeed(),
            alignment != null && alignment.godType() == GodType.WIND,
            player.onGround(),
            player.onClimbable(),
            player.isInWaterOrBubble()
        ));
        if (GodWindLogic.hasActiveWindConsecratedAirSwim(player)) {
            return;
        }
        if (!GodPlantLogic.isPlantBrambleState(event.getState())) {
            return;
        }

        if (PlantDefensePolicy.shouldIgnore(player)) {
            return;
        }

        // Brambles resist being broken by players they don't ignore.
        event.setNewSpeed(event.getNewSpeed() / GodTuning.plantBrambleEnemyBreakSpeedMultiplier());
    }

    /**
     * The first matching rule wins, and later rules never stack. Whenever the fall is cancelled,
     * fallDistance is also zeroed so the distance does not carry into the next landing. Fire only
     * halves the damage multiplier, so a fall that would deal 10 deals about 5.
     */
    @SubscribeEvent
    public static void onLivingFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide) {
            return;
        }
        CyriVanSavedData.DivineAlignment alignment = CyriVanSavedData.get(player.serverLevel()).getAlignment(player.getUUID()).orElse(null);
        if (alignment != null && alignment.godType() == GodType.WIND) {
            event.setCanceled(true);
            player.fallDistance = 0.0F;
            return;
        }
        if (GodPlantLogic.shouldNegatePlantFoliageFall(player)) {
            event.setCanceled(true);
            player.fallDistance = 0.0F;
            return;
        }
        if (alignment != null && alignment.godType() == GodType.FIRE) {
            event.setDamageMultiplier(event.getDamageMultiplier() * 0.5F);
            return;
        }
        if (alignment != null && alignment.godType() == GodType.WATER && GodWaterLogic.shouldNegateWaterSurfaceFall(player)) {
            event.setCanceled(true);
            player.fallDistance = 0.0F;
        }
    }

    /**
     * Runs only on the server. Temporary guardian debris and undeath corpses that come back from
     * disk are discarded and the join is cancelled, so they never survive a reload. Committed
     * bodies that UndeathMinionRecovery retires are refused on every join.
     */
    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) {
            return;
        }
        if (event.loadedFromDisk() && GodWindLogic.isTemporaryGuardianDebris(event.getEntity())) {
            event.getEntity().discard();
            event.setCanceled(true);
            return;
        }
        if (event.loadedFromDisk() && event.getEntity() instanceof Mob mob && GodUndeathLogic.isUndeathCorpse(mob)) {
            mob.discard();
            event.setCanceled(true);
            return;
        }
        if (event.getEntity() instanceof Mob mob && UndeathMinionRecovery.retireCommittedBody(mob)) {
            event.setCanceled(true);
            return;
        }
        // Every mob that joins is observed by the minion registry and the territory lifecycle.
        // onEntityLeaveLevel calls forget to balance this. Ascended stat bonuses are reapplied
        // only for minions loaded from disk.
        if (event.getEntity() instanceof Mob mob) {
            if (event.loadedFromDisk() && GodCombatLogic.isUndeathMinion(mob)) {
                GodUndeathLogic.refreshAscendedStatBonuses(mob);
            }
            UndeathMinionRegistry.observe(mob);
            GodTerritoryLifecycle.observeLoadedDefender(mob);
        }
        if (!(event.getEntity() instanceof AbstractArrow arrow)) {
            return;
        }
        // Only arrows owned by a ServerPlayer continue. Fire ignition applies only to newly fired
        // arrows. Wind tracking also covers arrows reloaded from disk.
        if (!(arrow.getOwner() instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        CyriVanSavedData.DivineAlignment alignment = CyriVanSavedData.get(level).getAlignment(player.getUUID()).orElse(null);
        if (!event.loadedFromDisk() && alignment != null && alignment.godType() == GodType.FIRE) {
            GodFireLogic.igniteOverdriveArrow(player, arrow);
        }
        if (alignment != null && alignment.godType() == GodType.WIND) {
            GodWindLogic.trackWindArrow(level, player, arrow);
        }
    }

    /**
     * Cordyceps binding and undertow state are dropped for any living entity leaving the level.
     * The mob's registry entry is forgotten to balance the observe call on join.
     */
    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide()) {
            return;
        }
        if (event.getEntity() instanceof LivingEntity living) {
            FungalCordycepsLogic.unbind(living);
            WaterUndertowLogic.clear(living);
        }
        if (event.getEntity() instanceof Mob mob) {
            UndeathMinionRegistry.forget(mob);
        }
    }

    /**
     * The cordyceps binding is released before anything else. The fungal logic may claim the
     * corpse, and a claimed corpse is never converted to an undeath corpse. When a conversion does
     * happen, the handler returns early and skips minion growth, the UUID clears and killer
     * rewards.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        FungalCordycepsLogic.unbind(event.getEntity());
        boolean fungalClaimedCorpse = GodFungalLogic.onLivingDeath(event);
        if (!event.getEntity().level().isClientSide && event.getEntity().getPersistentData().contains("cyrivan_consecrated_god")) {
            // The ServerLevel casts rely on the isClientSide check just above.
            GodAlignmentTeams.removeEntityFromAlignmentTeams(((ServerLevel) event.getEntity().level()).getServer(), event.getEntity());
            if (event.getEntity() instanceof Mob mob) {
                GodTerritoryDefenderRegistry.unregister(((ServerLevel) event.getEntity().level()).getServer(), mob);
            }
        }
        // Player-only cleanup releases bites, possession, grapple and heart core state, and may
        // create a player corpse. It also captures faith loot before GodAlignmentLifecycleLogic
        // handles the death.
        if (event.getEntity() instanceof ServerPlayer deadPlayer && !deadPlayer.level().isClientSide) {
            WaterLeviathanBiteLogic.releaseInvolving(deadPlayer.getUUID());
            GodUndeathLogic.releaseUndeathPossession(deadPlayer, false);
            GodUndeathLogic.tryCreatePlayerUndeathCorpse(event);
            PlantGrappleLogic.clear(deadPlayer, false);
            GodPlantLogic.clearPlantHeartCoreState(deadPlayer);
            FaithDeathLootLogic.capture(deadPlayer);
            GodAlignmentLifecycleLogic.handlePlayerDeath(deadPlayer, event);
        }
        if (!fungalClaimedCorpse && GodUndeathLogic.tryConvertLivingDeathToCorpse(event)) {
            return;
        }
        // A minion that lands the killing blow grows from its victim.
        if (event.getSource().getEntity() instanceof Mob minion && GodCombatLogic.isUndeathMinion(minion)) {
            GodUndeathLogic.growUndeathMinion(minion, event.getEntity());
        }
        // Per-UUID grip, corpse, fire and directed-target state is cleared for the dead entity
        // whatever killed it.
        GodUndeathLogic.clearGripMark(event.getEntity().getUUID());
        GodUndeathLogic.clearUndeathCorpse(event.getEntity().getUUID());
        GodFireLogic.clearEntityFireState(event.getEntity().getUUID());
        GodUndeathLogic.clearDirectedTargetReferences(event.getEntity().getUUID());
        if (!(event.getSource().getEntity() instanceof ServerPlayer player) || player.level().isClientSide) {
            return;
        }

        CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
        CyriVanSavedData.DivineAlignment alignment = data.getAlignment(player.getUUID()).orElse(null);
        if (alignment == null) {
            return;
        }

        // Only a Plant player killing another player tries to plant a heart core, at the victim's
        // block position.
        if (alignment.godType() == GodType.PLANT && event.getEntity() instanceof ServerPlayer) {
            GodPlantLogic.tryPlantHeartCoreOnPlayerKill(player, event.getEntity().blockPosition());
        }

        if (alignment.godType() == GodType.LIFE) {
            player.setAbsorptionAmount(Math.max(player.getAbsorptionAmount(), 1.0F));
        } else if (alignment.godType() == GodType.FIRE) {
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 120, 0, true, false, false), player);
        }
        GodPlayerStateLogic.syncHud(player, data);
    }

    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        GodFungalLogic.onLivingDrops(event);
    }

    @SubscribeEvent
    public static void onUseItemFinish(LivingEntityUseItemEvent.Finish event) {
        GodInteractionLogic.onUseItemFinish(event);
    }

    /**
     * A Life player's forbidden food is refused before use begins, and the reason shows on the
     * action bar.
     */
    @SubscribeEvent
    public static void onUseItemStart(LivingEntityUseItemEvent.Start event) {
        if (event.getEntity() instanceof ServerPlayer player && GodLifeLogic.forbidsFood(player, event.getItem())) {
            event.setCanceled(true);
            player.displayClientMessage(Component.translatable("cyrivan.light_vow.mercy.no_meat"), true);
        }
    }

    @SubscribeEvent
    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        GodInteractionLogic.onLivingChangeTarget(event);
    }

    @SubscribeEvent
    public static void onLivingTick(EntityTickEvent.Post event) {
        GodTickLifecycleLogic.onLivingTick(event);
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (FungalCordycepsLogic.locksBody(event.getPlayer())) {
            event.setCanceled(true);
            return;
        }
        GodInteractionLogic.onBlockBreak(event);
    }

    @SubscribeEvent
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        GodInteractionLogic.onExplosionDetonate(event);
    }

    /**
     * A locked body cannot place blocks. The torch breaker colony hears about a placement only if
     * GodInteractionLogic left the event uncancelled, so rejected placements are never recorded.
     */
    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getEntity() instanceof LivingEntity living && FungalCordycepsLogic.locksBody(living)) {
            event.setCanceled(true);
            return;
        }
        GodInteractionLogic.onBlockPlace(event);
        if (!event.isCanceled() && event.getLevel() instanceof ServerLevel level) {
            TorchBreakerColonyLogic.lightPlaced(level, event.getPos());
        }
    }

    @SubscribeEvent
    public static void onMobSpawnPositionCheck(MobSpawnEvent.PositionCheck event) {
        GodInteractionLogic.onMobSpawnPositionCheck(event);
    }

    /**
     * A caster driving a cordyceps body cannot use blocks. A controlled entity never uses the
     * block itself and may keep only drink or eat item use. A potion (DRINK) or bread (EAT) is
     * allowed, and a bow is cancelled. Both cases return before GodInteractionLogic runs.
     */
    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer caster && FungalCordycepsLogic.driving(caster)) {
            event.setCanceled(true);
            return;
        }
        if (FungalAssimilationLogic.controlled(event.getEntity())) {
            event.setUseBlock(TriState.FALSE);
            UseAnim animation = event.getItemStack().getUseAnimation();
            if (animation != UseAnim.DRINK && animation != UseAnim.EAT) {
                event.setCanceled(true);
            }
            return;
        }
        GodInteractionLogic.onRightClickBlock(event);
    }

    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (FungalCordycepsLogic.locksBody(event.getEntity())) {
            event.setCanceled(true);
            return;
        }
        GodInteractionLogic.onLeftClickBlock(event);
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (FungalCordycepsLogic.locksBody(event.getEntity())) {
            event.setCanceled(true);
            return;
        }
        GodInteractionLogic.onEntityInteract(event);
    }

    /**
     * This matches onRightClickBlock but without setUseBlock, since no block is involved.
     */
    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (event.getEntity() instanceof ServerPlayer caster && FungalCordycepsLogic.driving(caster)) {
            event.setCanceled(true);
            return;
        }
        if (FungalAssimilationLogic.controlled(event.getEntity())) {
            UseAnim animation = event.getItemStack().getUseAnimation();
            if (animation != UseAnim.DRINK && animation != UseAnim.EAT) {
                event.setCanceled(true);
            }
            return;
        }
        GodInteractionLogic.onRightClickItem(event);
    }

    @SubscribeEvent
    public static void onEntityMount(EntityMountEvent event) {
        GodInteractionLogic.onEntityMount(event);
    }

    /**
     * Health and the reserves are persisted before GodInteractionLogic handles the logout. The
     * tick and HUD entries are cleared last. The stored health is what onPlayerLogin reapplies.
     * Moisture is only persisted, while the light and dark reserves are persisted and then removed
     * from memory.
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            BloomlingFormLogic.clearTransientState(player);
            FungalPlayerTendrilLogic.clear(player);
            CyriVanSavedData.get(player.serverLevel()).setPersistedCurrentHealth(player.getUUID(), player.getHealth());
            WaterMoistureLogic.persist(player);
            LightReserveLogic.persist(player);
            LightReserveLogic.clear(player.getUUID());
            DarkReserveLogic.persist(player);
            DarkReserveLogic.clear(player.getUUID());
        }
        GodInteractionLogic.onPlayerLogout(event);
        if (event.getEntity() instanceof ServerPlayer player) {
            GodTickLifecycleLogic.clearPlayer(player.getUUID());
            GodPlayerStateLogic.clearHud(player);
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        GodTickLifecycleLogic.onServerTick(event);
    }

    /**
     * Per-player storage runs first, while the player list is still filled, so online players'
     * minions, heart cores and reserves are saved. After that the global clears wipe every runtime
     * map for the server. Light and dark reserves must be persisted before
     * LightReserveLogic.clearAll and DarkReserveLogic.clearAll.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        GodWindLogic.clearGuardianAttacks(event.getServer());
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            GodUndeathLogic.storeDormantUndeathMinions(player);
            FungalPlayerTendrilLogic.clear(player);
            GodPlantLogic.suspendPlantHeartCoreState(player);
            LightReserveLogic.persist(player);
            DarkReserveLogic.persist(player);
        }
        RootedPlantRuntime.clearAll();
        FungalPlayerTendrilLogic.clearAll();
        PlantVineLashRuntime.clearAll(event.getServer());
        FungalContactSensing.clear(event.getServer());
        LightReserveLogic.clearAll();
        DarkReserveLogic.clearAll();
        GodWaterLogic.clearAllTransientState(event.getServer());
        GodPlayerFormController.clear(event.getServer());
        GodPlantWorldWork.clear(event.getServer());
        FloraTerritoryThreats.clear(event.getServer());
        GodServerWorkScheduler.clear(event.getServer());
        GodAlignmentPlayerTickDispatcher.clear(event.getServer());
        GodEntityPresenceIndex.clear(event.getServer());
        UndeathMinionRegistry.clear(event.getServer());
        GodTerritoryDefenderRegistry.clear(event.getServer());
        GodTickLifecycleLogic.clearAllTransientState();
        GodPlayerStateLogic.clearAllHudState();
    }

    public static boolean shouldIgnorePlantBramble(Entity entity) {
        return PlantDefensePolicy.shouldIgnore(entity);
    }

    public static boolean shouldPhaseThroughPlantFoliage(Entity entity) {
        return GodPlantLogic.shouldPhaseThroughPlantFoliage(entity);
    }

    public static boolean shouldDescendThroughPlantFoliage(Player player) {
        return GodPlantLogic.shouldDescendThroughPlantFoliage(player);
    }

    /**
     * A LivingEntity that is not a Mob is never a minion.
     */
    public static boolean isUndeathMinionEntity(LivingEntity entity) {
        return entity instanceof Mob mob && GodCombatLogic.isUndeathMinion(mob);
    }

    /**
     * Checks the mob's own entity tag set for the corpse tag. onEntityJoinLevel instead asks
     * GodUndeathLogic.isUndeathCorpse.
     */
    public static boolean isUndeathCorpseEntity(LivingEntity entity) {
        return entity instanceof Mob mob && mob.getTags().contains("cyrivan_undeath_corpse");
    }

    public static int undeathCorpseDurationTicks() {
        return GodTuning.undeathCorpseDurationTicks();
    }

    /**
     * The control methods from here on take a player and a decoded packet and forward the fields
     * to their domain logic unchanged.
     */
    public static void updateFireBreathControl(ServerPlayer player, FireBreathControlPacket packet) {
        GodFireLogic.updateFireBreathControl(player, packet);
    }

    public static void updateWaterWaveControl(ServerPlayer player, WaterWaveControlPacket packet) {
        GodWaterLogic.updateWaterWaveControl(player, packet);
    }

    public static void updateWaterLeviathanControl(ServerPlayer player, WaterLeviathanControlPacket packet) {
        GodWaterLogic.updateWaterLeviathanControl(player, packet);
    }

    public static void updateFungalMantleControl(ServerPlayer player, FungalMantleControlPacket packet) {
        GodFungalLogic.updateFungalMantleControl(player, packet);
    }

    public static void updateSpecialInteraction(ServerPlayer player, SpecialInteractionPacket packet) {
        GodInteractionLogic.handleSpecialInteraction(player, packet);
    }

    public static void updateWindHolySwimControl(ServerPlayer player, WindHolySwimControlPacket packet) {
        GodWindLogic.updateWindHolySwimControl(player, packet);
    }

    public static void updatePlantBrambleClimbControl(ServerPlayer player, PlantBrambleClimbControlPacket packet) {
        PlantBrambleClimbLogic.update(player, packet.crouching(), packet.jumping());
    }

    public static void updatePlantGrappleControl(ServerPlayer player, PlantGrappleControlPacket packet) {
        PlantGrappleLogic.updateControl(player, packet.reelIn(), packet.extend(), packet.zip(), packet.forward(), packet.strafe(), packet.cancel());
    }

    /**
     * Cordyceps control gets the possession input first. Only when receiveInput returns false does
     * undeath possession control handle the same packet.
     */
    public static void updateUndeathPossessionControl(ServerPlayer player, UndeathPossessionControlPacket packet) {
        if (!FungalCordycepsLogic.receiveInput(player, packet)) GodUndeathLogic.updateUndeathPossessionControl(player, packet);
    }

    public static boolean isPlantBrambleClimbJumping(Player player) {
        return PlantBrambleClimbLogic.isJumping(player);
    }

    public static boolean isPlantBrambleClimbCrouching(Player player) {
        return PlantBrambleClimbLogic.isCrouching(player);
    }

    public static void tryWindFollowerDoubleJump(ServerPlayer player) {
        GodWindLogic.tryWindFollowerDoubleJump(player);
    }

    public static void updateWindChickenJump(ServerPlayer player, WindChickenJumpPacket packet) {
        GodWindLogic.updateWindChickenJump(player, packet.held());
    }

    public static void setWindDoubleJumpSlowFallHeld(ServerPlayer player, boolean held) {
        GodWindLogic.setWindDoubleJumpSlowFallHeld(player, held);
    }

    public static void setWindFollowerFlutterHeld(ServerPlayer player, boolean held) {
        GodWindLogic.setWindFollowerFlutterHeld(player, held);
    }

    public static int getUndeathMinionKills(LivingEntity entity) {
        return GodUndeathLogic.getUndeathMinionKills(entity);
    }

    public static void handlePantheonSelectionChoice(ServerPlayer player, String selectionId) {
        GodAlignmentLifecycleLogic.handlePantheonSelectionChoice(player, selectionId);
    }

    /**
     * The ability result code from GodAbilityLogic is passed straight back to the caller.
     */
    public static int activateAbility(ServerPlayer player, String abilityId) {
        return GodAbilityLogic.activateAbility(player, abilityId);
    }

    /**
     * This overload also passes the shift key state to the matching GodAbilityLogic overload.
     */
    public static int activateAbility(ServerPlayer player, String abilityId, boolean shiftDown) {
        return GodAbilityLogic.activateAbility(player, abilityId, shiftDown);
    }

    public static void broadcastServerParticles(
        ServerLevel level,
        ParticleOptions particle,
        double x,
        double y,
        double z,
        int count,
        double dx,
        double dy,
        double dz,
        double speed
    ) {
        GodCombatLogic.broadcastServerParticles(level, particle, x, y, z, count, dx, dy, dz, speed);
    }

    public static void handlePlantVineRandomTick(ServerLevel level, BlockPos pos, RandomSource random) {
        PlantVineLifecycle.randomTick(level, pos, random);
    }

    public static void refreshPlayerState(ServerPlayer player) {
        GodPlayerStateLogic.refreshPlayerState(player);
    }

    public static void setSelectedPlantPlacementMode(ServerPlayer player, PlantPlacementMode mode) {
        GodPlayerStateLogic.setSelectedPlantPlacementMode(player, mode);
    }

    public static void setSelectedPlantHeartCore(ServerPlayer player, String itemId) {
        GodPlayerStateLogic.setSelectedPlantHeartCore(player, itemId);
    }

    public static void setSelectedBlessingMode(ServerPlayer player, BlessingMode mode) {
        GodPlayerStateLogic.setSelectedBlessingMode(player, mode);
    }

    public static void setSelectedNecromancyMode(ServerPlayer player, NecromancyMode mode) {
        GodPlayerStateLogic.setSelectedNecromancyMode(player, mode);
    }

    public static void setSelectedEndMorphMode(ServerPlayer player, EndMorphMode mode) {
        GodPlayerStateLogic.setSelectedEndMorphMode(player, mode);
    }

    /**
     * The arguments are forwarded in the same order. Most are adjacent floats for the grounded and
     * flight variants, so a swapped pair would still compile, and the order must stay in step with
     * GodWindLogic.saveWindWingTexture.
     */
    public static void saveWindWingTexture(
        ServerPlayer player,
        int[] pixels,
        int[] particlePixels,
        float centerOffset,
        float rotationDegrees,
        float verticalOffset,
        float depthOffset,
        float yawOffsetDegrees,
        float bendDegrees,
        float flightCenterOffset,
        float flightRotationDegrees,
        float flightVerticalOffset,
        float flightDepthOffset,
        float flightYawOffsetDegrees,
        float flightBendDegrees,
        float flapSpeed,
        boolean visible,
        List<SaveWindWingTexturePacket.SlotEntry> slots
    ) {
        GodWindLogic.saveWindWingTexture(
            player,
            pixels,
            particlePixels,
            centerOffset,
            rotationDegrees,
            verticalOffset,
            depthOffset,
            yawOffsetDegrees,
            bendDegrees,
            flightCenterOffset,
            flightRotationDegrees,
            flightVerticalOffset,
            flightDepthOffset,
            flightYawOffsetDegrees,
            flightBendDegrees,
            flapSpeed,
            visible,
            slots
        );
    }

    public static void saveWindWingSlots(ServerPlayer player, List<SaveWindWingSlotsPacket.SlotEntry> slots) {
        GodWindLogic.saveWindWingSlots(player, slots);
    }

    /**
     * Unpacks the packet into positional booleans and the eye colour. Reordering either side
     * without the other would silently mix up the flags.
     */
    public static void saveEndForm(ServerPlayer player, SaveEndFormPacket packet) {
        GodEndLogic.saveEndForm(
            player,
            packet.modeEnabled(),
            packet.bodyEnabled(),
            packet.skinEnabled(),
            packet.visionEnabled(),
            packet.shulkerHeadEnabled(),
            packet.endermiteHeadEnabled(),
            packet.reactiveTeleportEnabled(),
            packet.eyeColor()
        );
    }

    public static void selectUndeathCommandMode(ServerPlayer player, UndeathCommandMode mode) {
        GodPlayerStateLogic.selectUndeathCommandMode(player, mode);
    }

    /**
     * The roster action string and slot id are passed unchecked to GodUndeathLogic.
     */
    public static void handleUndeathMinionRosterAction(ServerPlayer player, String action, UUID slotId) {
        GodUndeathLogic.handleUndeathMinionRosterAction(player, action, slotId);
    }
}
