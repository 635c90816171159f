/*
 * Pays faith-themed loot when a follower dies. capture stores the player's current faith in an
 * in-memory map keyed by UUID. Later the drops handler removes that entry and rolls the faith's
 * data-pack loot table, appending the items to the death drops, but only if the player is really
 * dead, not a spectator, the event is not cancelled and doMobLoot is on. capture must run before
 * the LivingDropsEvent, and a faith cleared in between still pays. The other handlers drop pending
 * entries on logout, cancelled death, clone and server stop, so each snapshot pays at most once.
 */
package com.cyrivan.game.alignment;

import com.cyrivan.CyriVan;
import com.cyrivan.data.CyriVanSavedData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/** Captures a follower's current faith and pays its themed resources on death. */
public final class FaithDeathLootLogic {
    /**
     * The map is static and shared by the whole server rather than kept per level; it holds only
     * the latest capture for each player.
     */
    private static final Map<UUID, GodType> PENDING = new HashMap<>();

    private FaithDeathLootLogic() {}

    public static void capture(ServerPlayer player) {
        // Removing the entry first means capturing a player with no god clears any older snapshot
        // instead of leaving it to pay later.
        PENDING.remove(player.getUUID());
        CyriVanSavedData.get(player.serverLevel()).getGod(player.getUUID())
                .ifPresent(faith -> PENDING.put(player.getUUID(), faith));
    }

    /**
     * Resolves to cyrivan:entities/faith/<faith.id()> in the data-pack loot table registry.
     */
    public static ResourceKey<LootTable> table(GodType faith) {
        return ResourceKey.create(Registries.LOOT_TABLE,
                ResourceLocation.fromNamespaceAndPath("cyrivan",
                        "entities/faith/" + faith.id()));
    }

    static List<ItemStack> roll(ServerPlayer player, DamageSource source,
            GodType faith, boolean recentlyHit) {
        ServerLevel level = player.serverLevel();
        LootParams.Builder builder = new LootParams.Builder(level)
                .withParameter(LootContextParams.THIS_ENTITY, player)
                .withParameter(LootContextParams.ORIGIN, player.position())
                .withParameter(LootContextParams.DAMAGE_SOURCE, source)
                .withOptionalParameter(LootContextParams.ATTACKING_ENTITY,
                        source.getEntity())
                .withOptionalParameter(LootContextParams.DIRECT_ATTACKING_ENTITY,
                        source.getDirectEntity());
        // The player causing the damage, directly or as an owner, is chosen first; otherwise the
        // kill-credit player is used only when recentlyHit. For example, an arrow shot by a player
        // gives the shooter through getEntity.
        Player killer = source.getEntity() instanceof Player attacker ? attacker :
                recentlyHit && player.getKillCredit() instanceof Player credited ? credited : null;
        // LAST_DAMAGE_PLAYER and luck are set only when a killer exists, so for any other death
        // the table sees no player and rolls without luck.
        if (killer != null) builder.withParameter(LootContextParams.LAST_DAMAGE_PLAYER, killer)
                .withLuck(killer.getLuck());
        return level.getServer().reloadableRegistries().getLootTable(table(faith))
                .getRandomItems(builder.create(LootContextParamSets.ENTITY));
    }

    /**
     * LOWEST priority with receiveCanceled lets this handler run after other listeners and still
     * see cancelled events, so a cancelled drop consumes the snapshot.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void drops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The entry is removed before any check, so every drops event for this player consumes the
        // snapshot, whether it pays or not.
        GodType faith = PENDING.remove(player.getUUID());
        if (faith == null || event.isCanceled() || !player.isDeadOrDying()
                || player.isSpectator()
                || !player.serverLevel().getGameRules().getBoolean(GameRules.RULE_DOMOBLOOT)) return;
        try {
            for (ItemStack stack : roll(player, event.getSource(), faith, event.isRecentlyHit())) {
                if (stack.isEmpty()) continue;
                // Items spawn 0.25 above the player's feet at the death position, and the default
                // pickup delay keeps them from being collected at once.
                ItemEntity drop = new ItemEntity(player.serverLevel(), player.getX(),
                        player.getY() + 0.25, player.getZ(), stack);
                drop.setDefaultPickUpDelay();
                event.getDrops().add(drop);
            }
        } catch (RuntimeException failure) {
            CyriVan.LOGGER.warn("Could not complete {} death resources for player {}",
                    faith, player.getUUID(), failure);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        PENDING.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void cancelledDeath(LivingDeathEvent event) {
        if (event.isCanceled() && event.getEntity() instanceof ServerPlayer player) {
            PENDING.remove(player.getUUID());
        }
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // A cloned player, as after respawn, starts with no leftover snapshot from the previous
        // body.
        PENDING.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) { PENDING.clear(); }
}
