/*
 * Keeps at most one server-side brand per target entity, keyed by the target's UUID in a static
 * map and attributed to the player who applied it. Each brand holds a game-time deadline, up to 3
 * stacks, a soul flag, the dimension and a weak reference to the entity. Reads through get and
 * tick check these against the live entity and drop stale entries as they find them. Changes and
 * periodic refreshes go out as FireDetonationPacket messages to players within 48 blocks, and
 * clear sends a CLEAR packet when the entity can still be reached.
 */
package com.cyrivan.game.fire;

import com.cyrivan.game.GodTuning;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.fire.FireDetonationPacket;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** Server-authoritative branded targets attributed to one owning player. */
public final class FireBrandLogic {
    /**
     * The weak reference lets a brand notice that its UUID now belongs to a different entity
     * object, and lets sweep drop brands whose entity was garbage collected.
     */
    record Brand(UUID owner, long expires, int stacks, boolean soul, ResourceKey<Level> dimension,
                 WeakReference<LivingEntity> entity) {}

    /**
     * Only a brand for a new target is refused when the map is full; refreshing an existing brand
     * skips the check.
     */
    private static final int MAX_BRANDS = 256;
    /**
     * Because the key is the target alone, an apply by a second owner finds no brand through get
     * and overwrites the first owner's entry.
     */
    private static final Map<UUID, Brand> BRANDS = new HashMap<>();

    private FireBrandLogic() {}

    static Brand get(ServerPlayer owner, LivingEntity target) {
        Brand brand = BRANDS.get(target.getUUID());
        // A brand owned by someone else, or a target in another level, yields null without being
        // cleared, so it stays valid for its own owner.
        if (brand == null || target.level() != owner.level() || !owner.getUUID().equals(brand.owner)) return null;
        // Expiry is inclusive: a brand with deadline 1200 is removed, with a CLEAR packet, once
        // the level time reads 1200.
        if (brand.entity.get() != target || brand.dimension != target.level().dimension()
                || brand.expires <= target.level().getGameTime()) { clear(target.getUUID()); return null; }
        return brand;
    }

    /**
     * Consumes the brand, returning and removing it only when get would return it.
     */
    static Brand take(ServerPlayer owner, LivingEntity target) {
        Brand brand = get(owner, target);
        if (brand != null) clear(target.getUUID());
        return brand;
    }

    /** Marks an existing enemy, using a server-time deadline independent of arbitrary entity age. */
    public static int apply(ServerPlayer owner, LivingEntity target, int added) {
        if (target.level() != owner.level() || !FireDetonateLogic.enemy(owner, target)) return 0;
        Brand old = get(owner, target);
        if (old == null && BRANDS.size() >= MAX_BRANDS) { sweep(); if (BRANDS.size() >= MAX_BRANDS) return 0; }
        // New stacks count as 1 to 3 and add to existing ones up to 3: an old brand of 2 plus
        // added 2 gives min(3, 4) = 3, and added 0 still counts as 1.
        int stacks = Math.min(3,
                Math.clamp(added, 1, 3) + (old == null ? 0 : old.stacks));
        // Every apply restarts the full duration from the current game time and takes the soul
        // flag from the owner's overdrive state at that moment.
        Brand brand = new Brand(owner.getUUID(), target.level().getGameTime() + GodTuning.fireBrandDurationTicks(),
                stacks, GodFireLogic.isFireOverdrive(owner), target.level().dimension(), new WeakReference<>(target));
        BRANDS.put(target.getUUID(), brand);
        // Any visible change sends a packet; an unchanged re-apply only resends when the target's
        // tickCount is a multiple of 20.
        if (old == null || old.stacks != stacks || old.soul != brand.soul || target.tickCount % 20 == 0)
            send(target, brand, FireDetonationPacket.Kind.BRAND);
        return stacks;
    }

    public static void tick(LivingEntity target) {
        if (!(target.level() instanceof ServerLevel)) return;
        Brand brand = BRANDS.get(target.getUUID());
        if (brand == null) return;
        // Unlike get, this also drops brands on dead targets and ignores ownership.
        if (brand.entity.get() != target || brand.dimension != target.level().dimension()
                || brand.expires <= target.level().getGameTime() || !target.isAlive()) { clear(target.getUUID()); return; }
        if (target.tickCount % 20 == 0) send(target, brand, FireDetonationPacket.Kind.BRAND);
    }

    private static void sweep() {
        // Removes entries straight from the values view, so no CLEAR packets are sent; expiry is
        // judged by each entity's own level time.
        BRANDS.values().removeIf(brand -> {
            LivingEntity entity = brand.entity.get();
            return entity == null || entity.isRemoved() || !entity.isAlive()
                    || brand.expires <= entity.level().getGameTime();
        });
    }

    public static void clear(UUID target) {
        Brand brand = BRANDS.remove(target);
        LivingEntity entity = brand == null ? null : brand.entity.get();
        if (entity != null) send(entity, brand, FireDetonationPacket.Kind.CLEAR);
    }

    public static void clearOwner(UUID owner) {
        // Keys are collected into a list first because clear removes from BRANDS while the entry
        // set would still be iterated.
        for (UUID target : BRANDS.entrySet().stream()
                .filter(e -> owner.equals(e.getValue().owner)).map(Map.Entry::getKey).toList()) clear(target);
    }

    /**
     * Empties the map without sending any CLEAR packets.
     */
    static void clearAll() { BRANDS.clear(); }

    private static void send(LivingEntity target, Brand brand, FireDetonationPacket.Kind kind) {
        if (!(target.level() instanceof ServerLevel level)) return;
        // Remaining time is clamped to 0..200 ticks and is 0 for CLEAR: a deadline of 1300 sent at
        // 1150 carries 150, while 500 ticks left carries 200.
        send(level, new FireDetonationPacket(kind, target.getUUID(), target.getId(), level.dimension().location(),
                target.getBoundingBox().getCenter(), brand.stacks, brand.soul,
                kind == FireDetonationPacket.Kind.CLEAR ? 0 : (int) Math.max(0L,
                        Math.min(200L, brand.expires - level.getGameTime()))));
    }

    static void send(ServerLevel level, FireDetonationPacket packet) {
        // The distance check compares squares (48 squared is 2304), which avoids a square root.
        double radiusSqr = 48.0 * 48.0;
        for (ServerPlayer viewer : level.players())
            if (viewer.distanceToSqr(packet.position()) <= radiusSqr)
                CyriVanNetwork.sendToPlayer(viewer, packet);
    }
}
