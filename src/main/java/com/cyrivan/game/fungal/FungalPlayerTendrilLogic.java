/*
 * Server-side tendril grab for surrendered fungal players. input keeps a per-player hold alive,
 * and tick must keep seeing fresh input within FungalTendrilPolicy's lease, or it drops the hold.
 * While the hold lasts, tick searches along the look ray for a target, at most four searches per
 * level per game tick, and pulls that target toward a point in front of the player. HOLDS and
 * BUDGETS are shared static state. sync sends the visual to clients on grab, periodically, and
 * when the grab ends.
 */
package com.cyrivan.game.fungal;

import com.cyrivan.game.plant.vine.PlantVineGrabEscape;
import com.cyrivan.game.plant.vine.PlantVineSteeringPolicy;
import com.cyrivan.game.water.form.WaterLeviathanBiteLogic;
import com.cyrivan.network.fungal.FungalTendrilVisualPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.network.PacketDistributor;

public final class FungalPlayerTendrilLogic {
    private static final ResourceLocation SHAMBLE = ResourceLocation.fromNamespaceAndPath("cyrivan", "colony_shamble");
    /**
     * ADD_MULTIPLIED_TOTAL with -0.45 scales the final speed by 0.55, so a base of 0.1 becomes
     * 0.055.
     */
    private static final AttributeModifier SLOW = new AttributeModifier(SHAMBLE, -0.45, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    /**
     * Keyed weakly by player, so entries for discarded player objects can be collected; its size
     * is what input checks against MAX_ACTIVE.
     */
    private static final Map<ServerPlayer, Hold> HOLDS = new WeakHashMap<>();
    private static final Map<ServerLevel, Budget> BUDGETS = new WeakHashMap<>();

    /**
     * updated is the tick of the last input, and nextAcquire throttles searches. blocked is set by
     * release and only goes away when stop removes the hold, so a released grab needs the input
     * dropped and pressed again.
     */
    private static final class Hold {
        int updated;
        int nextAcquire;
        boolean blocked;
        LivingEntity target;
        PlantVineGrabEscape escape;
        Hold(int tick) { updated = tick; }
    }
    private FungalPlayerTendrilLogic() {}

    private static boolean canUse(ServerPlayer player) {
        return FungalPlayerInfectionChoices.surrendered(player)
                && !player.isPassenger()
                && !player.isShiftKeyDown()
                && player.getMainHandItem().isEmpty()
                && player.getOffhandItem().isEmpty();
    }

    /**
     * When the active-hold cap (32) is full, a player without a hold is ignored and gets no hold
     * until one frees up.
     */
    public static void input(ServerPlayer player, boolean use) {
        if (!use || !canUse(player)) {
            stop(player);
            return;
        }
        Hold hold = HOLDS.get(player);
        if (hold == null && HOLDS.size() < FungalTendrilPolicy.MAX_ACTIVE) {
            hold = new Hold(player.tickCount);
            HOLDS.put(player, hold);
        }
        if (hold != null) {
            hold.updated = player.tickCount;
        }
    }

    private static boolean targetAllowed(ServerPlayer player, LivingEntity target) {
        if (target == player || !target.isAlive()
                || target.isInvulnerable()
                || target.isPassenger()
                || target.isVehicle()
                || player.isAlliedTo(target)
                || target.isAlliedTo(player)
                || GodFungalLogic.isFungalAlly(player.serverLevel(), target)
                || WaterLeviathanBiteLogic.isCarried(target)) {
            return false;
        }
        // && binds tighter than ||: non-players pass, and players pass only if they are neither
        // creative nor spectator, PvP is on, and canHarmPlayer agrees.
        return !(target instanceof Player victim)
                || !victim.isCreative()
                && !victim.isSpectator()
                && player.server.isPvpAllowed()
                && player.canHarmPlayer(victim);
    }

    public static void tick(ServerPlayer player) {
        boolean shamble = FungalAssimilationLogic.controlled(player) || FungalPlayerInfectionChoices.surrendered(player);
        var attribute = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attribute != null) {
            // The hasModifier check keeps the same modifier from being added twice on every tick.
            if (shamble && !attribute.hasModifier(SHAMBLE)) {
                attribute.addTransientModifier(SLOW);
            } else if (!shamble) {
                attribute.removeModifier(SHAMBLE);
            }
        }
        if (shamble) {
            player.setSprinting(false);
        }
        Hold hold = HOLDS.get(player);
        if (hold == null) {
            return;
        }
        // This runs before the blocked check, so even a blocked hold is removed once the input
        // lapses or the player no longer qualifies.
        if (!canUse(player) || !FungalTendrilPolicy.fresh(player.tickCount, hold.updated)) {
            stop(player);
            return;
        }
        if (hold.blocked) {
            return;
        }
        if (hold.target == null) {
            if (player.tickCount < hold.nextAcquire) {
                return;
            }
            // A failed search is not retried for 10 ticks.
            hold.nextAcquire = player.tickCount + 10;
            acquire(player, hold);
            if (hold.target == null) {
                return;
            }
        }

        LivingEntity target = hold.target;
        ServerLevel level = player.serverLevel();
        // 64 is 8 blocks squared, one block past the 7-block acquisition RANGE, so a target can
        // drift slightly before the grip breaks.
        if (target.level() != level
                || !targetAllowed(player, target)
                || target.distanceToSqr(player) > 64.0
                || !loadedSight(player, target)) {
            release(player, hold);
            return;
        }
        // Only player targets get an escape tracker; the message shows presses out of 3 and is
        // sent only when the count changed.
        if (target instanceof ServerPlayer grabbed && hold.escape != null) {
            int before = hold.escape.presses();
            boolean escaped = hold.escape.update(grabbed.isShiftKeyDown());
            if (before != hold.escape.presses()) {
                grabbed.displayClientMessage(Component.translatable(
                        "cyrivan.fungal.tendril.struggle", hold.escape.presses(), 3
                ), true);
            }
            if (escaped) {
                release(player, hold);
                return;
            }
        }
        // The anchor sits 1.7 blocks ahead along the horizontal part of the look vector, at 40% of
        // the player's height; the target's center is taken at 40% of its own height.
        Vec3 anchor = player.position()
                .add(player.getLookAngle().multiply(1.7, 0.0, 1.7))
                .add(0.0, player.getBbHeight() * 0.4, 0.0);
        Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.4, 0.0);
        double mass = PlantVineSteeringPolicy.mass(target.getBbWidth(), target.getBbHeight());
        Vec3 movement = FungalTendrilPolicy.pull(target.getDeltaMovement(), anchor.subtract(center), mass);
        var bounds = target.getBoundingBox();
        AABB sweep = bounds.expandTowards(movement);
        // The swept box must lie in loaded chunks before the collision pass, otherwise the grab is
        // released.
        if (!level.hasChunksAt(BlockPos.containing(sweep.minX, sweep.minY, sweep.minZ), BlockPos.containing(sweep.maxX, sweep.maxY, sweep.maxZ))) {
            release(player, hold);
            return;
        }
        // The move is clipped against blocks and against entity collisions inside the same sweep
        // before it replaces the target's velocity.
        Vec3 collided = Entity.collideBoundingBox(target, movement, bounds, level, level.getEntityCollisions(target, sweep));
        target.setDeltaMovement(collided);
        target.hasImpulse = true;
        // For grabbed players, hurtMarked sends the new velocity to their client, but only on even
        // ticks.
        if (target instanceof ServerPlayer && player.tickCount % 2 == 0) {
            target.hurtMarked = true;
        }
        // Adding the entity id spreads the refresh packets of different players across the 5-tick
        // cycle.
        if (Math.floorMod(player.tickCount + player.getId(), 5) == 0) {
            sync(player, target);
        }
    }

    /**
     * The box between both eye positions must be loaded before the line-of-sight raycast is run.
     */
    private static boolean loadedSight(ServerPlayer player, LivingEntity target) {
        Vec3 from = player.getEyePosition();
        Vec3 to = target.getEyePosition();
        if (!player.serverLevel().hasChunksAt(
                BlockPos.containing(Math.min(from.x, to.x), Math.min(from.y, to.y), Math.min(from.z, to.z)),
                BlockPos.containing(Math.max(from.x, to.x), Math.max(from.y, to.y), Math.max(from.z, to.z))
        )) {
            return false;
        }
        return player.hasLineOfSight(target);
    }

    private static void acquire(ServerPlayer player, Hold hold) {
        ServerLevel level = player.serverLevel();
        // The budget resets when the game time changes, so all players in one level share at most
        // 4 searches per tick; any search past that just returns.
        Budget budget = BUDGETS.computeIfAbsent(level, ignored -> new Budget());
        if (budget.tick != level.getGameTime()) {
            budget.tick = level.getGameTime();
            budget.queries = 0;
        }
        if (budget.queries >= 4) {
            return;
        }
        budget.queries++;
        Vec3 eye = player.getEyePosition();
        Vec3 look = eye.add(player.getLookAngle().scale(FungalTendrilPolicy.RANGE));
        AABB area = new AABB(eye, look).inflate(0.5);
        List<LivingEntity> found = new ArrayList<>();
        // Candidates come from the box around the 7-block look segment, widened by 0.5, and are
        // capped at 24.
        level.getEntities(EntityTypeTest.forClass(LivingEntity.class), area, entity -> targetAllowed(player, entity), found, FungalTendrilPolicy.MAX_CANDIDATES);
        LivingEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (LivingEntity entity : found) {
            // A target already held by any other hold is skipped, so no entity is grabbed twice.
            if (HOLDS.values().stream().anyMatch(other -> other.target == entity)) {
                continue;
            }
            // The ray is clipped against the box grown by 0.2, and the candidate whose hit point
            // is nearest the eye wins.
            Optional<Vec3> hit = entity.getBoundingBox().inflate(0.2).clip(eye, look);
            if (hit.isEmpty() || !loadedSight(player, entity)) {
                continue;
            }
            double distance = hit.get().distanceToSqr(eye);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = entity;
            }
        }
        if (best == null) {
            return;
        }
        // If the hook returns false, no target is set and no packet is sent.
        if (!CommonHooks.onPlayerAttackTarget(player, best)) {
            return;
        }
        hold.target = best;
        if (best instanceof ServerPlayer victim) {
            hold.escape = new PlantVineGrabEscape(victim.isShiftKeyDown());
            victim.displayClientMessage(Component.translatable(
                    "cyrivan.fungal.tendril.struggle", 0, 3
            ), true);
        }
        sync(player, best);
    }

    private static void sync(ServerPlayer player, LivingEntity target) {
        // A null target is encoded as the player's own UUID with id -1, which clients receive as
        // the end of the grab.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new FungalTendrilVisualPacket(
                player.getUUID(), player.getId(),
                target == null ? player.getUUID() : target.getUUID(),
                target == null ? -1 : target.getId(),
                player.level().dimension().location()
        ));
    }

    /**
     * The hold stays in HOLDS but is blocked, so tick keeps leasing it without searching again.
     */
    private static void release(ServerPlayer player, Hold hold) {
        hold.target = null;
        hold.escape = null;
        hold.blocked = true;
        sync(player, null);
    }
    /**
     * The clear packet is sent only if something was actually held.
     */
    private static void stop(ServerPlayer player) {
        Hold hold = HOLDS.remove(player);
        if (hold != null && hold.target != null) {
            sync(player, null);
        }
    }
    public static void clear(ServerPlayer player) {
        stop(player);
        var attribute = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attribute != null) {
            attribute.removeModifier(SHAMBLE);
        }
    }

    /**
     * The keys are copied first because clear removes entries from HOLDS during the loop.
     */
    public static void clearAll() {
        for (ServerPlayer player : new ArrayList<>(HOLDS.keySet())) {
            clear(player);
        }
        HOLDS.clear();
        BUDGETS.clear();
    }

    private static final class Budget {
        long tick;
        int queries;
    }
}
