/*
 * Routes server-side NeoForge tick events to the alignment subsystems. Player ticks sync
 * attributes, faith and the HUD for the player's divine alignment. Living-entity ticks drive
 * per-entity effects and the behaviour of undeath corpses, minions and consecrated defenders.
 * Server ticks advance world-wide ability runtimes and then the shared work scheduler. Two
 * per-player maps hold transient state: the last crouch state, and a post-login countdown that
 * schedulePostLoginStabilization fills and clearPlayer or clearAllTransientState empty.
 */
package com.cyrivan.game.player;

import com.cyrivan.data.DivineRole;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.fire.FireBrandLogic;
import com.cyrivan.game.fire.GodFireLogic;
import com.cyrivan.game.fire.SoulfireEchoLogic;
import com.cyrivan.game.fungal.FungalContactSensing;
import com.cyrivan.game.fungal.GodFungalLogic;
import com.cyrivan.game.guide.GodGuideBookLogic;
import com.cyrivan.game.life.GodLifeLogic;
import com.cyrivan.game.performance.GodServerWorkScheduler;
import com.cyrivan.game.plant.GodPlantLogic;
import com.cyrivan.game.plant.GodPlantWorldWork;
import com.cyrivan.game.plant.regrowth.PlantRegrowthLogic;
import com.cyrivan.game.plant.vine.PlantVineLashRuntime;
import com.cyrivan.game.undeath.GodUndeathLogic;
import com.cyrivan.game.undeath.UndeathMinionRegistry;
import com.cyrivan.game.undeath.UndeathSenseLogic;
import com.cyrivan.game.water.bubble.WaterBubbleSnakeLogic;
import com.cyrivan.game.water.form.WaterLeviathanBiteLogic;
import com.cyrivan.game.water.undertow.WaterUndertowLogic;
import com.cyrivan.game.water.wave.WaterWaveControlLogic;
import com.cyrivan.game.wind.GodWindLogic;
import com.cyrivan.game.world.GodConsecrationLogic;
import com.cyrivan.game.world.GodTerritoryCleanupWork;
import com.cyrivan.game.world.TerraBloomlingLogic;
import com.cyrivan.world.entity.plant.TerraBloomlingEntity;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.breeze.Breeze;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class GodTickLifecycleLogic {
   /**
    * Last isCrouching value per player, kept only while crouch fit applies; a change from the
    * stored value triggers a max-health resync.
    */
   private static final Map<UUID, Boolean> LAST_STANDARD_GOD_CROUCH_STATE = new ConcurrentHashMap<UUID, Boolean>();
   /**
    * Remaining ticks of forced resync after login; decremented only on player ticks where the
    * player is alive.
    */
   private static final Map<UUID, Integer> POST_LOGIN_STABILIZATION_TICKS = new ConcurrentHashMap<UUID, Integer>();

   private GodTickLifecycleLogic() {
   }

   /**
    * Alignment is null when the player has none, and every callee receives that null. Diagnostics,
    * attribute syncs and undeath sense run even for dead players; everything after the isAlive
    * check does not.
    */
   public static void onPlayerTick(final PlayerTickEvent.Post event) {
      if (event.getEntity() instanceof ServerPlayer player
         && !player.level().isClientSide) {
         CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
         CyriVanSavedData.DivineAlignment alignment = data.getAlignment(player.getUUID()).orElse(null);
         GodPlayerDiagnostics.observe(player, alignment);
         GodAttributeLogic.syncFireOverdriveSpeed(player, alignment);
         GodAttributeLogic.syncDivineStepHeight(player, alignment);
         UndeathSenseLogic.tick(player);
         if (player.isAlive()) {
            if (player.tickCount % 10 == 0) {
               GodGuideBookLogic.reconcileGuideBookInventory(player, alignment);
            }

            // Starting from 5, a player gets max health, dimensions and HUD resynced on five alive
            // ticks, storing 4, 3, 2 and 1, and the entry is removed on the tick that reads 1.
            Integer stabilizationTicks = POST_LOGIN_STABILIZATION_TICKS.get(player.getUUID());
            if (stabilizationTicks != null) {
               GodAttributeLogic.syncDivineMaxHealth(player);
               player.refreshDimensions();
               GodPlayerStateLogic.syncHud(player, data);
               if (stabilizationTicks <= 1) {
                  POST_LOGIN_STABILIZATION_TICKS.remove(player.getUUID());
               } else {
                  POST_LOGIN_STABILIZATION_TICKS.put(player.getUUID(), stabilizationTicks - 1);
               }
            }

            // Undeath-aligned players lose poison and hunger on every alive tick, so those effects
            // never last past the tick they were applied.
            if (alignment != null && alignment.godType() == GodType.UNDEATH) {
               player.removeEffect(MobEffects.POISON);
               player.removeEffect(MobEffects.HUNGER);
            }

            GodAlignmentPlayerTickDispatcher.tickFast(player, data, alignment);
            tickFaith(player, data, alignment);
            // Water players resync max health every 5 ticks; every other player resyncs every 20.
            // For water players the else branch only runs on ticks not divisible by 5, which are
            // never multiples of 20.
            if (alignment != null && alignment.godType() == GodType.WATER && player.tickCount % 5 == 0) {
               GodAttributeLogic.syncDivineMaxHealth(player);
            } else if (player.tickCount % 20 == 0) {
               GodAttributeLogic.syncDivineMaxHealth(player);
            }

            // Every 40 ticks, expired abilities are cleaned up before the alignment's tick effects
            // are applied.
            if (player.tickCount % 40 == 0) {
               cleanupExpiredAbilities(player.tickCount, player.getUUID());
               GodSharedLogic.applyAlignmentTickEffects(player, alignment);
            }

            if (player.tickCount % 10 == 0) {
               GodAlignmentPlayerTickDispatcher.tickPeriodic(player, alignment);
            }

            // The HUD normally refreshes every 10 ticks; the two checks below raise that to every
            // 5 ticks while an ability is active or still charging.
            boolean refreshHud = player.tickCount % 10 == 0;
            if (alignment != null
               && alignment.godType() == GodType.FIRE
               && (GodFireLogic.hasActiveFireBreath(player) || GodFireLogic.getFireBreathCharge(player) < GodTuning.fireBreathMaxChargeTicks())
               && player.tickCount % 5 == 0) {
               refreshHud = true;
            }

            // Water players refresh every 5 ticks while the bubble snake or wave control is
            // active, or while either charge is below GodTuning.waterWaveMaxChargeTicks().
            if (alignment != null
               && alignment.godType() == GodType.WATER
               && (
                  WaterBubbleSnakeLogic.isActive(player)
                     || WaterWaveControlLogic.isActive(player)
                     || WaterBubbleSnakeLogic.getCharge(player) < GodTuning.waterWaveMaxChargeTicks()
                     || WaterWaveControlLogic.getCharge(player) < GodTuning.waterWaveMaxChargeTicks()
                     || player.tickCount % 10 == 0
               )
               && player.tickCount % 5 == 0) {
               refreshHud = true;
            }

            // At most one periodic sync happens here, on top of any made by the stabilization step
            // or by tickFaith earlier in the same tick.
            if (refreshHud) {
               GodPlayerStateLogic.syncHud(player, data);
            }
         }
      }
   }

   /**
    * Players get the crouch-scale check first, then every living entity runs the effect ticks.
    * Mobs then pass through an ordered pipeline whose early returns skip all later steps: corpses,
    * dormant wind guardians, defenders heading home, burning undead seeking undeath ground,
    * non-minions, and minions whose owner is offline or dead.
    */
   public static void onLivingTick(final EntityTickEvent.Post event) {
      if (event.getEntity() instanceof LivingEntity living
         && !living.level().isClientSide) {
         if (living instanceof ServerPlayer player) {
            tickStandardGodCrouchScale(player);
         }

         GodFireLogic.tickFireBrand(living);
         FireBrandLogic.tick(living);
         SoulfireEchoLogic.tick(living);
         GodFungalLogic.tickFungalLiving(living);
         FungalContactSensing.tick(living);
         WaterUndertowLogic.tick(living);
         GodUndeathLogic.emitUndeathsGripParticles(living);
         if (living instanceof Mob hostileMob) {
            GodUndeathLogic.pacifyUndeathAlignedAggro(hostileMob);
            PlantVineLashRuntime.driveMonsterAggro(hostileMob);
         }

         if (living instanceof Mob mob) {
            if (GodUndeathLogic.isUndeathCorpse(mob)) {
               GodUndeathLogic.tickUndeathCorpse(mob);
               return;
            }

            // Registry observation runs every 20 ticks for owned minions. It sits before the
            // guardian, defender and burning returns, so it happens even when those branches end
            // the tick.
            if (mob.tickCount % 20 == 0
               && mob.getPersistentData().hasUUID(GodTuning.undeathMinionOwnerKey())) {
               UndeathMinionRegistry.observe(mob);
            }

            if (mob instanceof Breeze breeze
               && GodWindLogic.isDormantWindGuardian(breeze)) {
               return;
            }

            if (GodUndeathLogic.shouldProtectUndeadFromFire(mob)) {
               // Fire resistance lasts 120 ticks at amplifier 0, is ambient, hides particles and
               // shows its icon. It is reapplied on every tick the condition holds, so it does not
               // lapse while protection applies.
               mob.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 120, 0, true, false, true));
               if (mob.isOnFire()) {
                  mob.clearFire();
               }
            }

            if (GodUndeathLogic.shouldHealUndeadOnUndeathGround(mob)) {
               GodUndeathLogic.tickUndeadUndeathGroundHealing(mob);
            }

            if (GodConsecrationLogic.driveConsecratedDefenderHome(mob)) {
               return;
            }

            if (mob instanceof TerraBloomlingEntity bloomling) {
               TerraBloomlingLogic.driveDefense(bloomling);
            }

            if (mob instanceof Breeze defenderBreeze) {
               GodWindLogic.driveWindConsecratedDefender(defenderBreeze);
            }

            GodUndeathLogic.igniteSunlightVulnerableUndeathMinion(mob);
            if (mob.isOnFire()
               && GodUndeathLogic.shouldBurningUndeadSeekUndeathGround(mob)
               && GodUndeathLogic.moveBurningUndeadTowardUndeathGround(mob)) {
               return;
            }

            // Only mobs carrying the minion owner UUID go on.
            CompoundTag persistentData = mob.getPersistentData();
            if (!persistentData.hasUUID(GodTuning.undeathMinionOwnerKey())) {
               return;
            }

            if (mob.level() instanceof ServerLevel level) {
               UUID ownerId = persistentData.getUUID(GodTuning.undeathMinionOwnerKey());
               // The owner is looked up in the server's online player list, so an owner who is
               // offline is treated like a dead one and the minion gets no drive this tick.
               ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerId);
               if (owner == null || !owner.isAlive()) {
                  return;
               }

               GodUndeathLogic.emitUndeathMinionParticles(level, mob);
               // Possessed control takes precedence: when it reports handling the mob, the normal
               // minion drive is skipped.
               if (GodUndeathLogic.driveUndeathPossessedMinion(owner, mob)) {
                  return;
               }

               GodUndeathLogic.driveUndeathMinion(level, owner, mob);
               return;
            }
         }
      }
   }

   /**
    * Ability runtimes tick every server tick, and four once-per-second jobs run when the server
    * tick count is divisible by 20. GodServerWorkScheduler.tick runs after every schedule call
    * above.
    */
   public static void onServerTick(final ServerTickEvent.Post event) {
      if (event.getServer() != null) {
         WaterBubbleSnakeLogic.tickServer(event.getServer());
         WaterWaveControlLogic.tickServer(event.getServer());
         GodWindLogic.tickWindGuidedArrows(event.getServer());
         GodWindLogic.tickWindGuardianJunk(event.getServer());
         PlantVineLashRuntime.tick(event.getServer());
         GodPlantWorldWork.scheduleSnares(event.getServer());
         GodPlantWorldWork.scheduleWaterBlooms(event.getServer());
         PlantRegrowthLogic.schedule(event.getServer());
         GodPlantLogic.tickPlantBrambles(event.getServer());
         if (event.getServer().getTickCount() % 20 == 0) {
            GodUndeathLogic.cleanupExpiredGripMarks(event.getServer());
            GodConsecrationLogic.scheduleConsecratedGroundTick(event.getServer());
            GodPlantLogic.tickPlantVines(event.getServer());
            GodTerritoryCleanupWork.schedulePending(event.getServer());
         }

         GodServerWorkScheduler.tick(event.getServer());
      }
   }

   /**
    * Runs only on player ticks divisible by 20, and only when the player's undeath preferences
    * have hostileMobs off. It searches a box 16 blocks beyond the player's block on every side.
    */
   public static void pacifyNearbyCreepers(final ServerPlayer player) {
      if (player.level() instanceof ServerLevel level && player.tickCount % 20 == 0) {
         if (!CyriVanSavedData.get(level).getUndeathPreferences(player.getUUID()).hostileMobs()) {
            List<Creeper> creepers = level.getEntitiesOfClass(Creeper.class, new AABB(player.blockPosition()).inflate(16.0));

            for (Creeper creeper : creepers) {
               LivingEntity target = creeper.getTarget();
               // Because && binds tighter than ||, a creeper is calmed if it targets this player
               // or if it is closer than 6 blocks, whatever it targets. Clearing the target and
               // setting swell direction to -1 stops it from swelling.
               if (target != null && target.getUUID().equals(player.getUUID()) || creeper.distanceTo(player) < 6.0F) {
                  creeper.setTarget(null);
                  creeper.setSwellDir(-1);
               }
            }
         }
      }
   }

   /**
    * Max health is resynced only when crouch fit first becomes usable or when the crouch state
    * flips. For example, false then true resyncs once, and true then true does nothing. Losing
    * eligibility drops the entry, so regaining it counts as a first observation.
    */
   private static void tickStandardGodCrouchScale(final ServerPlayer player) {
      CyriVanSavedData data = CyriVanSavedData.get(player.serverLevel());
      CyriVanSavedData.DivineAlignment alignment = data.getAlignment(player.getUUID()).orElse(null);
      GodSharedLogic.DivineFormContext form = GodSharedLogic.getFormContext(player, alignment);
      boolean compactGodForm = form.compactGodForm();
      boolean rootedPlantForm = form.rootedPlantForm();
      boolean canUseCrouchFit = GodAttributeLogic.shouldUseDivineCrouchFit(player, alignment, compactGodForm, rootedPlantForm);
      if (!canUseCrouchFit) {
         LAST_STANDARD_GOD_CROUCH_STATE.remove(player.getUUID());
      } else {
         boolean shouldUseCrouchFit = player.isCrouching();
         Boolean previous = LAST_STANDARD_GOD_CROUCH_STATE.put(player.getUUID(), shouldUseCrouchFit);
         // The null check runs first, so comparing the Boolean with a boolean never unboxes a
         // null.
         if (previous == null || previous != shouldUseCrouchFit) {
            GodAttributeLogic.syncDivineMaxHealth(player);
         }
      }
   }

   /**
    * Fungal players are held at 0 faith and players whose effective role is GOD at 100; writes
    * happen only when the value differs. Followers gain 1 per passiveFaithRegenTicks, 2 every 8
    * ticks while praying, and 1 every 20 ticks for each of: near a serving god, on allied
    * consecrated ground, or in their faith element. Any other role is left unchanged.
    */
   private static void tickFaith(final ServerPlayer player, final CyriVanSavedData data, final CyriVanSavedData.DivineAlignment alignment) {
      if (alignment != null) {
         if (alignment.godType() == GodType.FUNGAL) {
            if (data.getFaith(player.getUUID()) != 0) {
               data.setFaith(player.getUUID(), 0);
            }
         } else {
            DivineRole effectiveRole = GodSharedLogic.getFormContext(player, alignment).effectiveRole(alignment);
            if (effectiveRole == DivineRole.GOD) {
               if (data.getFaith(player.getUUID()) != 100) {
                  data.setFaith(player.getUUID(), 100);
               }
            } else if (effectiveRole == DivineRole.FOLLOWER) {
               boolean changed = false;
               if (player.tickCount % GodTuning.passiveFaithRegenTicks() == 0) {
                  changed |= addFaith(data, player.getUUID(), 1);
               }

               if (player.tickCount % 8 == 0 && GodSharedLogic.isPraying(player)) {
                  changed |= addFaith(data, player.getUUID(), 2);
               }

               if (player.tickCount % 20 == 0 && isNearServingGod(player, data, alignment.godType())) {
                  changed |= addFaith(data, player.getUUID(), 1);
               }

               if (player.tickCount % 20 == 0 && GodSharedLogic.isOnAlliedConsecratedGround(player, alignment.godType())) {
                  changed |= addFaith(data, player.getUUID(), 1);
               }

               if (player.tickCount % 20 == 0 && GodSharedLogic.isInFaithElement(player, alignment)) {
                  changed |= addFaith(data, player.getUUID(), 1);
               }

               // The HUD is pushed only if some addFaith call actually changed the stored value.
               if (changed) {
                  GodPlayerStateLogic.syncHud(player, data);
               }
            }
         }
      }
   }

   /**
    * Does not write when faith is already 100 or more. Otherwise it writes before plus amount and
    * reads the value back, so the return reflects whatever setFaith stored. For example, 99 plus 2
    * requests 101.
    */
   private static boolean addFaith(final CyriVanSavedData data, final UUID playerId, final int amount) {
      int before = data.getFaith(playerId);
      if (before >= 100) {
         return false;
      } else {
         data.setFaith(playerId, before + amount);
         return data.getFaith(playerId) != before;
      }
   }

   /**
    * Scans living players in the same level within godNearbyFaithRange, excluding the player. It
    * matches on the other player's stored role, not their effective role, and requires the same
    * god type.
    */
   private static boolean isNearServingGod(final ServerPlayer player, final CyriVanSavedData data, final GodType godType) {
      List<ServerPlayer> nearby = player.serverLevel().getPlayers(
         candidate -> candidate.isAlive() && candidate.distanceTo(player) <= GodTuning.godNearbyFaithRange()
      );

      for (ServerPlayer other : nearby) {
         if (!other.getUUID().equals(player.getUUID())) {
            CyriVanSavedData.DivineAlignment otherAlignment = data.getAlignment(other.getUUID()).orElse(null);
            if (otherAlignment != null && otherAlignment.role() == DivineRole.GOD && otherAlignment.godType() == godType) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Passes the player's tickCount as the current tick to each cleanup.
    */
   private static void cleanupExpiredAbilities(final int currentTick, final UUID playerId) {
      GodLifeLogic.cleanupExpiredAbilities(currentTick, playerId);
      GodUndeathLogic.cleanupExpiredAbilities(currentTick, playerId);
      GodFireLogic.removeExpiredFireBreath(playerId, currentTick);
   }

   /**
    * Calling this again resets the countdown to 5; a null player is ignored.
    */
   public static void schedulePostLoginStabilization(final ServerPlayer player) {
      if (player != null) {
         POST_LOGIN_STABILIZATION_TICKS.put(player.getUUID(), 5);
      }
   }

   /**
    * Releases any leviathan bites involving the player, then drops both per-player entries.
    * clearAllTransientState only empties the maps and releases no bites.
    */
   public static void clearPlayer(final UUID playerId) {
      WaterLeviathanBiteLogic.releaseInvolving(playerId);
      LAST_STANDARD_GOD_CROUCH_STATE.remove(playerId);
      POST_LOGIN_STABILIZATION_TICKS.remove(playerId);
   }

   public static void clearAllTransientState() {
      LAST_STANDARD_GOD_CROUCH_STATE.clear();
      POST_LOGIN_STABILIZATION_TICKS.clear();
   }
}
