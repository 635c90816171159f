/*
 * Runs the fungal god's hive-hunt ability. remember records recent enemy contacts a player has
 * seen, activate picks one of them and orders nearby crawler soldiers the player may command
 * toward it, and tick steers each ordered soldier until its order ends. Contacts are stored per
 * player in MEMORIES and orders per soldier in ORDERS; both use weak keys so that discarded
 * players and entities drop out. activate only finds a contact if remember ran for that player in
 * the same level, and tick only acts on soldiers that activate put into ORDERS. clear removes
 * everything tied to one server.
 */
package com.cyrivan.game.fungal;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.support.GodSupportLogic;
import com.cyrivan.world.entity.fungal.FungalCrawlerEntity;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class FungalHiveHuntLogic {
    /**
     * Ties the contacts to the level they were seen in. When the player is found in another level,
     * remember replaces them with an empty set.
     */
    private record Memories(ServerLevel level,
                            Map<UUID, FungalHiveHuntPolicy.Contact> contacts) {
    }

    private static final Map<ServerPlayer, Memories> MEMORIES = new WeakHashMap<>();
    private static final Map<FungalCrawlerEntity, Order> ORDERS = new WeakHashMap<>();
    /**
     * This cap applies across all soldiers. Once it is reached, new soldiers are skipped, but
     * soldiers that already have an order can still be given a new one.
     */
    private static final int MAX_ORDERS = 128;

    /**
     * until is the game time at which the order lapses, 400 ticks after it is issued.
     */
    private record Order(ServerLevel level,
                         UUID owner,
                         BlockPos surface,
                         Vec3 destination,
                         long until) {
    }

    private FungalHiveHuntLogic() {
    }

    /**
     * Only removes the order; the soldier's target and crawl destination stay as they are.
     */
    static void cancel(FungalCrawlerEntity soldier) {
        ORDERS.remove(soldier);
    }
    static boolean active(FungalCrawlerEntity soldier) { return ORDERS.containsKey(soldier); }

    /**
     * Ignores sources that are not enemies. On each call it expires contacts 100 or more ticks
     * old, replaces any earlier contact from the same source UUID, and, if more than 16 remain,
     * evicts the one with the earliest detection time, bringing 17 back down to 16.
     */
    public static void remember(ServerPlayer viewer,
                                LivingEntity source,
                                BlockPos surface,
                                Vec3 position) {
        if (!isEnemy(viewer, source)) return;
        ServerLevel level = viewer.serverLevel();
        Memories memories = MEMORIES.get(viewer);
        if (memories == null || memories.level() != level) {
            memories = new Memories(level, new HashMap<>());
            MEMORIES.put(viewer, memories);
        }
        long now = level.getGameTime();
        memories.contacts().values().removeIf(contact -> now - contact.detected() >= 100L);
        memories.contacts().put(source.getUUID(), new FungalHiveHuntPolicy.Contact(
                source.getUUID(), surface.immutable(), position, now));
        if (memories.contacts().size() > 16) {
            FungalHiveHuntPolicy.Contact oldest = memories.contacts().values().stream()
                    .min(Comparator.comparingLong(FungalHiveHuntPolicy.Contact::detected))
                    .orElseThrow();
            memories.contacts().remove(oldest.source());
        }
    }

    /**
     * Returns 1 when at least one soldier received an order and 0 otherwise. The player must be
     * alive, not a spectator, and follow the FUNGAL god.
     */
    public static int activate(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        if (!player.isAlive() || player.isSpectator()
                || CyriVanSavedData.get(level).getGod(player.getUUID()).orElse(null) != GodType.FUNGAL)
            return 0;
        Memories memories = MEMORIES.get(player);
        FungalHiveHuntPolicy.Contact contact = memories != null && memories.level() == level
                ? FungalHiveHuntPolicy.select(memories.contacts().values(), player.getEyePosition(),
                player.getLookAngle(), level.getGameTime()).orElse(null)
                : null;
        // The chosen contact's surface must be in a loaded chunk and still carry active fungal
        // growth; otherwise the player sees the no_contact message.
        if (contact == null || !level.hasChunkAt(contact.surface())
                || !GodFungalLogic.isActiveFungalGrowthAt(level, contact.surface())) {
            message(player, "no_contact");
            return 0;
        }
        // The box is inflated by 24 and candidates are then filtered by squared distance 576 =
        // 24², which keeps a sphere of radius 24 and leaves out the box corners.
        List<FungalCrawlerEntity> soldiers = level.getEntitiesOfClass(FungalCrawlerEntity.class,
                player.getBoundingBox().inflate(24.0), candidate -> candidate.isAlive()
                        && candidate.distanceToSqr(player) <= 576.0
                        && mayCommand(player, candidate));
        // Sorts nearest first, with ties broken by entity id so the choice is deterministic; at
        // most the 12 nearest receive orders.
        soldiers.sort(Comparator.<FungalCrawlerEntity>comparingDouble(player::distanceToSqr)
                .thenComparingInt(Entity::getId));
        // Purges dead soldiers and expired orders before the capacity check, so that stale entries
        // do not use up MAX_ORDERS.
        ORDERS.entrySet().removeIf(entry -> !entry.getKey().isAlive()
                || entry.getValue().until() <= entry.getValue().level().getGameTime());
        int sent = 0;
        for (FungalCrawlerEntity soldier : soldiers) {
            if (sent >= 12) break;
            if (!ORDERS.containsKey(soldier) && ORDERS.size() >= MAX_ORDERS) continue;
            // Clears any alarm response, the stored target tag and the current target before the
            // order takes over. A new order overwrites any earlier one for the same soldier.
            FungalAlarmLogic.cancel(soldier);
            ORDERS.put(soldier, new Order(level, player.getUUID(), contact.surface(),
                    contact.position(), level.getGameTime() + 400L));
            soldier.getPersistentData().remove("cyrivan_fungal_crawler_target");
            soldier.setTarget(null);
            soldier.setDormant(false);
            soldier.setCrawlDestination(contact.position());
            sent++;
        }
        if (sent == 0) {
            message(player, "no_soldiers");
            return 0;
        }
        GodSupportLogic.showTransientPlayerMessage(player, Component.translatable(
                "cyrivan.ability.hive_hunt.sent", sent));
        return 1;
    }

    /**
     * Rejects soldiers that are hauling, retiring or acting as biomass guardians. An owned soldier
     * obeys only its owner, and an unowned one obeys only if it is tagged as a colony hunter.
     */
    private static boolean mayCommand(ServerPlayer player, FungalCrawlerEntity soldier) {
        if (FungalHunterHaulingLogic.busy(soldier) || GodFungalLogic.isRetiringSoldier(soldier))
            return false;
        if (soldier.isBiomassGuardian()) return false;
        CompoundTag tag = soldier.getPersistentData();
        if (tag.hasUUID("cyrivan_fungal_crawler_owner"))
            return player.getUUID().equals(tag.getUUID("cyrivan_fungal_crawler_owner"));
        return tag.getBoolean("cyrivan_fungal_colony_hunter");
    }

    /**
     * Returns true while the order holds and the soldier is being steered; false means it had no
     * order or the order was just dropped.
     */
    public static boolean tick(FungalCrawlerEntity soldier) {
        Order order = ORDERS.get(soldier);
        if (order == null) return false;
        ServerLevel level = order.level();
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(order.owner());
        // The growth check runs only when (tickCount + id) mod 20 is 0, because && binds tighter
        // than ||. This staggers the check across soldiers; for example, id 7 at tickCount 13
        // gives 20, so it runs. Every other condition is checked on each tick.
        if (soldier.level() != level || level.getGameTime() >= order.until()
                || owner == null || !owner.isAlive() || owner.isSpectator()
                || owner.serverLevel() != level
                || CyriVanSavedData.get(level).getGod(owner.getUUID()).orElse(null) != GodType.FUNGAL
                || !mayCommand(owner, soldier)
                || !level.hasChunkAt(order.surface())
                || Math.floorMod(soldier.tickCount + soldier.getId(), 20) == 0
                        && !GodFungalLogic.isActiveFungalGrowthAt(level, order.surface())) {
            ORDERS.remove(soldier);
            soldier.setTarget(null);
            soldier.clearCrawlDestination();
            return false;
        }

        soldier.setDormant(false);
        LivingEntity target = soldier.getTarget();
        // Keeps the current target only if it is still an enemy within 6 blocks (squared 36) and
        // in line of sight.
        if (target != null && (!isEnemy(owner, target) || soldier.distanceToSqr(target) > 36.0
                || !soldier.hasLineOfSight(target))) {
            target = null;
        }
        // A new search runs on the same 20-tick stagger and picks the nearest visible enemy within
        // 6 blocks. Between searches, a soldier without a target heads to the order's destination.
        if (target == null && Math.floorMod(soldier.tickCount + soldier.getId(), 20) == 0) {
            target = level.getEntitiesOfClass(LivingEntity.class, soldier.getBoundingBox().inflate(6.0),
                            candidate -> isEnemy(owner, candidate) && soldier.distanceToSqr(candidate) <= 36.0
                                    && soldier.hasLineOfSight(candidate)).stream()
                    .min(Comparator.comparingDouble(soldier::distanceToSqr))
                    .orElse(null);
        }
        soldier.setTarget(target);
        soldier.setCrawlDestination(target == null ? order.destination() : target.position());
        return true;
    }

    /**
     * Excludes the owner, entities in another level, dead or invulnerable entities, allies, fungal
     * allies, entities the owner cannot attack, and tamed pets. Players count as enemies only if
     * they are not in creative or spectator mode, the owner may harm them, and they are not FUNGAL
     * followers; any other entity counts only if it is a Monster.
     */
    private static boolean isEnemy(ServerPlayer owner, LivingEntity source) {
        if (source == owner || source.level() != owner.level() || !source.isAlive()
                || source.isInvulnerable() || owner.isAlliedTo(source)
                || GodFungalLogic.isFungalAlly(owner.serverLevel(), source)
                || !owner.canAttack(source)) {
            return false;
        }
        if (source instanceof TamableAnimal pet && pet.isTame()) return false;
        if (source instanceof Player player) {
            return !player.isCreative() && !player.isSpectator() && owner.canHarmPlayer(player)
                    && CyriVanSavedData.get(owner.serverLevel())
                    .getGod(player.getUUID())
                    .orElse(null) != GodType.FUNGAL;
        }
        return source instanceof Monster;
    }

    private static void message(ServerPlayer player, String suffix) {
        GodSupportLogic.showTransientPlayerMessage(player, Component.translatable(
                "cyrivan.ability.hive_hunt." + suffix));
    }

    /**
     * Drops every remembered contact set for this server's players and every order whose level
     * belongs to this server.
     */
    public static void clear(MinecraftServer server) {
        MEMORIES.keySet().removeIf(player -> player.getServer() == server);
        ORDERS.entrySet().removeIf(entry -> entry.getValue().level().getServer() == server);
    }
}
