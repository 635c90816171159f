/*
 * Runs a held healing beam from an undeath caster's cast anchor to one living target. activate
 * validates the cast and records a Tether per player in a static map. control refreshes the tether
 * while the key is held and stops it on release. Each server tick, every tether pulses once per 5
 * ticks: faith is charged every 20 ticks, the target is healed and the beam is resent. A failed
 * check, a gap of more than 20 ticks since the last hold, or a fully mended target ends the
 * tether. Ending it sends a beam packet with ids -1.
 */
package com.cyrivan.game.undeath;

import com.cyrivan.config.GodConfig;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.ability.GodAbilityLogic;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.fungal.FungalAssimilationLogic;
import com.cyrivan.game.fungal.FungalPlayerInfectionChoices;
import com.cyrivan.game.player.GodCombatLogic;
import com.cyrivan.game.player.GodPlayerStateLogic;
import com.cyrivan.game.spirit.SpiritDreamInvitations;
import com.cyrivan.game.support.GodSupportLogic;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.undeath.UndeadMendBeamPacket;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class UndeadMendLogic {
  public static final int PULSE_TICKS = 5;
  public static final int FAITH_PER_SECOND = 2;

  private static final int MAX_ACTIVE = 128;
  /**
   * Keyed by caster UUID, so a player holds at most one tether. activate refuses new tethers once
   * MAX_ACTIVE entries exist.
   */
  private static final Map<UUID, Tether> ACTIVE = new HashMap<>();

  private UndeadMendLogic() {
  }

  public static boolean isActive(ServerPlayer player) {
    return ACTIVE.containsKey(player.getUUID());
  }

  public static void clear(UUID player) {
    ACTIVE.remove(player);
  }

  /**
   * Returns 2 when a release stopped a tether. Returns 0 when nothing happened or a hold was
   * refreshed. On a fresh press it returns activateAbility's result.
   */
  public static int control(ServerPlayer player, boolean held, boolean starting) {
    Tether current = ACTIVE.get(player.getUUID());
    if (!held) {
      if (current == null) return 0;
      stop(player, current);
      return 2;
    }
    if (current != null) {
      // Tether is a record, so refreshing lastHeld means replacing the entry. tick stops any
      // tether whose lastHeld is more than 20 ticks old.
      ACTIVE.put(player.getUUID(),
          new Tether(current.dimension(), current.source(), current.target(), current.started(), player.level().getGameTime()));
      return 0;
    }
    // Only a first press starts a cast, and it goes through GodAbilityLogic.activateAbility with
    // the undead_mend id.
    return starting ? GodAbilityLogic.activateAbility(player, "undead_mend") : 0;
  }

  public static float healPerPulse(float maximumHealth) {
    float safeMaximum = Float.isFinite(maximumHealth) ? Math.max(0, maximumHealth) : 0;
    // Converts a per-second rate into one 5-tick pulse. With an amount of 4 and max health 20, (4
    // + 1) * 5 / 20 = 1.25 per pulse. Non-finite or negative max health counts as 0.
    return (GodTuning.undeadMendAmount() + safeMaximum * 0.05f) * PULSE_TICKS / 20.0f;
  }

  public static int activate(ServerPlayer player) {
    if (isActive(player)) return 0;
    if (!canCast(player) || ACTIVE.size() >= MAX_ACTIVE) return 0;
    LivingEntity source = GodCombatLogic.getUndeathCastAnchor(player);
    LivingEntity target = GodCombatLogic.findTargetedLivingEntity(source, player, GodTuning.undeadMendRange(), candidate -> eligible(player, candidate));
    // A target that is out of range, out of sight or in unloaded chunks gets the same no-target
    // message as having no target at all.
    if (target == null || !connected(player, source, target)) {
      GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.no_target.mend"));
      return 0;
    }
    if (!needsMending(target)) {
      message(player, "healthy");
      return 0;
    }
    long now = player.level().getGameTime();
    // started and lastHeld both begin at now. Age 0 is skipped in tick, so the first heal lands 5
    // ticks later.
    Tether tether = new Tether(player.level().dimension(), source.getUUID(), target.getUUID(), now, now);
    ACTIVE.put(player.getUUID(), tether);
    send(player.serverLevel(), player.getUUID(), source.getId(), target.getId());
    GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.undead_mend"));
    return 1;
  }

  private static boolean canCast(ServerPlayer player) {
    return player.isAlive() && !player.isSpectator()
        && CyriVanSavedData.get(player.serverLevel()).getGod(player.getUUID()).orElse(null) == GodType.UNDEATH
        && !SpiritDreamInvitations.active(player)
        && !FungalAssimilationLogic.controlled(player)
        && !FungalPlayerInfectionChoices.surrendered(player);
  }

  /**
   * Corpse mobs are excluded even when canReceiveUndeadMend accepts them.
   */
  private static boolean eligible(ServerPlayer player, LivingEntity target) {
    return GodUndeathLogic.canReceiveUndeadMend(player, target)
        && !(target instanceof Mob mob && GodUndeathLogic.isUndeathCorpse(mob));
  }

  private static boolean connected(ServerPlayer player, LivingEntity source, LivingEntity target) {
    double range = GodTuning.undeadMendRange();
    // Rechecked on every pulse. The source must be alive, the target on the player's level and
    // still eligible, within range of the source rather than the player, with both eye positions
    // in loaded chunks and in the source's line of sight.
    return source.isAlive()
        && target.level() == player.level()
        && eligible(player, target)
        && source.distanceToSqr(target) <= range * range
        && player.serverLevel().hasChunksAt(
            BlockPos.containing(source.getEyePosition()),
            BlockPos.containing(target.getEyePosition()))
        && source.hasLineOfSight(target);
  }

  public static boolean needsMending(LivingEntity target) {
    // Fire, slowness, weakness or wither count as needing mending, so a full-health target still
    // keeps the tether running.
    return target.getHealth() < target.getMaxHealth()
        || target.isOnFire()
        || target.hasEffect(MobEffects.MOVEMENT_SLOWDOWN)
        || target.hasEffect(MobEffects.WEAKNESS)
        || target.hasEffect(MobEffects.WITHER);
  }

  @SubscribeEvent
  public static void tick(ServerTickEvent.Post event) {
    // Iterates over a copy because entries are removed during the loop.
    for (Map.Entry<UUID, Tether> entry : List.copyOf(ACTIVE.entrySet())) {
      Tether tether = entry.getValue();
      ServerPlayer player = event.getServer().getPlayerList().getPlayer(entry.getKey());
      ServerLevel level = event.getServer().getLevel(tether.dimension());
      // Offline players, a missing or changed dimension, or losing the right to cast drop the
      // entry without stop, so no HUD sync happens. A clear packet is attempted when the level
      // exists.
      if (player == null || level == null || player.level() != level || !canCast(player)) {
        if (level != null) send(level, entry.getKey(), -1, -1);
        ACTIVE.remove(entry.getKey());
        continue;
      }
      long age = level.getGameTime() - tether.started();
      // More than 20 ticks without a refresh from control ends the tether.
      if (level.getGameTime() - tether.lastHeld() > 20) {
        stop(player, tether);
        continue;
      }
      // Work happens only at ages 5, 10, 15, 20 and so on.
      if (age <= 0 || age % PULSE_TICKS != 0) continue;
      LivingEntity source = GodCombatLogic.getUndeathCastAnchor(player);
      Entity rawTarget = level.getEntity(tether.target());
      // The anchor is resolved again each pulse. If it is no longer the entity the tether started
      // from, the tether stops.
      if (!source.getUUID().equals(tether.source())
          || !(rawTarget instanceof LivingEntity target)
          || !connected(player, source, target)
          || !needsMending(target)) {
        stop(player, tether);
        continue;
      }
      // Faith is charged at ages 20, 40 and so on, before that pulse's heal. The pulses at ages 5,
      // 10 and 15 heal without any charge.
      if (age % 20 == 0) {
        int cost = GodConfig.followerFaithCost(FAITH_PER_SECOND);
        if (!CyriVanSavedData.get(level).consumeFaith(player.getUUID(), cost)) {
          GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.ability.faith_low", cost));
          stop(player, tether);
          continue;
        }
        // The HUD is resynced after each faith charge.
        GodPlayerStateLogic.syncHud(player, CyriVanSavedData.get(level));
      }
      GodUndeathLogic.healUndeadTarget(level, target);
      // The beam is resent on every heal pulse, not only at the start.
      send(level, player.getUUID(), source.getId(), target.getId());
      // If this heal finished the job, the caster gets a completion message and the tether stops.
      if (!needsMending(target)) {
        message(player, "complete");
        stop(player, tether);
      }
    }
  }

  /**
   * Removes the entry, sends the -1 ids that clear the beam, then syncs the HUD.
   */
  private static void stop(ServerPlayer player, Tether tether) {
    ACTIVE.remove(player.getUUID());
    ServerLevel level = player.server.getLevel(tether.dimension());
    if (level != null) send(level, player.getUUID(), -1, -1);
    GodPlayerStateLogic.syncHud(player, CyriVanSavedData.get(player.serverLevel()));
  }

  private static void message(ServerPlayer player, String status) {
    GodSupportLogic.showTransientPlayerMessage(player,
        Component.translatable("cyrivan.ability.undead_mend." + status));
  }

  /**
   * Sent only to players in this level within 64 blocks of the caster. If the caster is offline,
   * nothing is sent.
   */
  private static void send(ServerLevel level, UUID player, int source, int target) {
    UndeadMendBeamPacket packet = new UndeadMendBeamPacket(player, level.dimension().location(), source, target);
    ServerPlayer caster = level.getServer().getPlayerList().getPlayer(player);
    if (caster == null) return;
    for (ServerPlayer viewer : level.players()) {
      if (viewer.distanceToSqr(caster) <= 64.0 * 64.0) CyriVanNetwork.sendToPlayer(viewer, packet);
    }
  }

  @SubscribeEvent
  public static void stopping(ServerStoppingEvent event) {
    ACTIVE.clear();
  }

  /**
   * dimension pins the level. source and target are UUIDs resolved again each pulse. started sets
   * the pulse timing, and lastHeld is the last tick the key was held.
   */
  private record Tether(ResourceKey<Level> dimension, UUID source, UUID target, long started,
                        long lastHeld) {
  }
}
