/*
 * Lets Undeath protect players from Vampirism's sun damage and lets the Life faith soften it,
 * matching that damage only by its registry key. On the server, the incoming-damage listener
 * cancels sun damage for a player standing on ground consecrated to Undeath. The later damage
 * listener then scales any sun damage that remains by the player's saved god. On the client,
 * shelter is decided by a predicate installed through setClientSunShelter, which refuses shelter
 * until one is set.
 */
package com.cyrivan.game.compat;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.world.GodConsecrationLogic;

import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * A small seam that lets Undeath protect followers from Vampirism's burning
 * sunlight, identified only by its damage type key.
 */
public final class VampirismCompatibility {

  /**
   * Only the namespace and path are matched, so no Vampirism class is needed at compile time or
   * run time.
   */
  public static final ResourceKey<DamageType> SUN_DAMAGE = ResourceKey.create(
      Registries.DAMAGE_TYPE,
      ResourceLocation.fromNamespaceAndPath("vampirism", "sun_damage"));

  /**
   * Until a predicate is installed, client-side shelter checks always answer false.
   */
  private static Predicate<Player> clientSunShelter = player -> false;

  private VampirismCompatibility() {}

  /**
   * Installs the shelter check used when the player's level is client-side.
   */
  public static void setClientSunShelter(Predicate<Player> shelter) {
    // A null predicate fails here instead of at a later test call inside damage handling.
    clientSunShelter = Objects.requireNonNull(shelter);
  }

  /**
   * Answers false when the given world is not the player's own level. A server level asks about
   * Undeath consecration at the player's block position. Any other level uses the client
   * predicate, and only when that level is client-side.
   */
  public static boolean shelteredFromSun(Player player, LevelAccessor world) {
    if (world != player.level()) return false;
    if (world instanceof ServerLevel level) {
      return GodConsecrationLogic.isOnConsecratedGround(level, player.blockPosition(), GodType.UNDEATH);
    }
    return player.level().isClientSide() && clientSunShelter.test(player);
  }

  /**
   * Life halves the damage, so 6 sun damage becomes 3. Every other faith, and no faith (null),
   * keeps the damage unchanged.
   */
  public static float sunlightMultiplier(GodType faith) {
    return faith == GodType.LIFE ? 0.5F : 1.0F;
  }

  /**
   * Sheltered server players lose the whole sun hit here, so the scaling listener below never sees
   * it.
   */
  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void incomingSunlight(LivingIncomingDamageEvent event) {
    if (event.getSource().is(SUN_DAMAGE)
        && event.getEntity() instanceof ServerPlayer player
        && shelteredFromSun(player, player.level())) {
      event.setCanceled(true);
    }
  }

  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void sunlightDamage(LivingDamageEvent.Pre event) {
    if (!event.getSource().is(SUN_DAMAGE) || !(event.getEntity() instanceof ServerPlayer player)) return;
    // A player with no saved god gets null, which sunlightMultiplier treats as a factor of 1.0.
    GodType faith = CyriVanSavedData.get(player.serverLevel()).getGod(player.getUUID()).orElse(null);
    // Scales the current new damage rather than the original, so changes made by earlier listeners
    // are kept.
    event.setNewDamage(event.getNewDamage() * sunlightMultiplier(faith));
  }
}
