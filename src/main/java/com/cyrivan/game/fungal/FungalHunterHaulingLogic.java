/*
 * Keeps a two-way link between a Hunter crawler and a corpse crawler in their persistent data: the
 * Hunter stores the corpse UUID and the corpse stores the Hunter UUID. link sets up both sides,
 * and tick runs for every crawler. tick steers a Hunter home while its corpse keeps up, and steers
 * a corpse to trail its Hunter. If a partner or the home cannot be resolved, missingExpired allows
 * a five-second wait before that side of the link is dropped. releaseForRetirement clears both
 * sides. tick returns true while hauling owns the crawler's movement.
 */
package com.cyrivan.game.fungal;

import com.cyrivan.world.entity.fungal.FungalCrawlerEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Links a Hunter crawler to a crawler corpse. The Hunter walks back to its GodHive and the
 * corpse trails behind it until it is settled there.
 */
public final class FungalHunterHaulingLogic {
    private static final String CORPSE = "cyrivan_hunter_haul_corpse";
    private static final String HAULER = "cyrivan_corpse_hauler";
    private static final String MISSING = "cyrivan_haul_missing_since";

    private FungalHunterHaulingLogic() {
    }

    /**
     * Settling needs the Hunter within 3 blocks (squared 9) and the corpse within 4 blocks
     * (squared 16) of the hive point. Negative squared distances are rejected.
     */
    static boolean readyToSettle(double hunterDistanceSquared,
                                 double corpseDistanceSquared) {
        return hunterDistanceSquared >= 0.0D && hunterDistanceSquared < 9.0D
            && corpseDistanceSquared >= 0.0D && corpseDistanceSquared < 16.0D;
    }

    /**
     * Only a Hunter carries the CORPSE key, so a corpse that carries HAULER is never busy.
     */
    public static boolean busy(FungalCrawlerEntity hunter) {
        return hunter.getPersistentData().hasUUID(CORPSE);
    }

    static void link(FungalCrawlerEntity hunter, FungalCrawlerEntity corpse) {
        // A Hunter that is already hauling ignores new corpses, so it never holds two links at
        // once.
        if (busy(hunter)) {
            return;
        }

        hunter.getPersistentData().putUUID(CORPSE, corpse.getUUID());
        corpse.getPersistentData().putUUID(HAULER, hunter.getUUID());
        // Before waking the Hunter, this drops its stored crawler target and cancels its alarm and
        // hive-hunt state.
        hunter.getPersistentData().remove("cyrivan_fungal_crawler_target");
        FungalAlarmLogic.cancel(hunter);
        FungalHiveHuntLogic.cancel(hunter);
        hunter.setTarget(null);
        hunter.setDormant(false);
        corpse.setTarget(null);
    }

    static boolean tick(ServerLevel level, FungalCrawlerEntity crawler) {
        CompoundTag data = crawler.getPersistentData();

        if (data.hasUUID(CORPSE)) {
            Entity linked = level.getEntity(data.getUUID(CORPSE));
            BlockPos home = GodFungalLogic.hunterHome(level, crawler);
            if (!(linked instanceof FungalCrawlerEntity corpse)
                || !corpse.isAlive() || home == null) {
                // On the first miss this stamps the time and keeps the link. The link is dropped
                // only after 100 ticks pass without recovery.
                if (missingExpired(level, crawler)) {
                    data.remove(CORPSE);
                    data.remove(MISSING);
                    return false;
                }
                // Hold still for a bounded time while the corpse or home may be unloaded; once
                // the wait expires, the link is dropped.
                crawler.setTarget(null);
                crawler.setCrawlDestination(crawler.position());
                crawler.getNavigation().stop();
                crawler.setDeltaMovement(Vec3.ZERO);
                return true;
            }

            CompoundTag corpseData = corpse.getPersistentData();
            // If the corpse names no hauler or another one, this Hunter's side is stale, so only
            // it is removed.
            if (!corpseData.hasUUID(HAULER) || !corpseData.getUUID(HAULER).equals(crawler.getUUID())) {
                data.remove(CORPSE);
                return false;
            }
            // Clearing the stamp means the next gap starts a fresh five-second wait.
            data.remove(MISSING);

            // Keep the target empty so combat pursuit cannot override the route home.
            crawler.setDormant(false);
            crawler.setTarget(null);

            Vec3 hive = Vec3.atBottomCenterOf(home);
            double corpseGap = crawler.distanceToSqr(corpse);
            // When the corpse lags more than 4 blocks behind (squared 16), the Hunter waits in
            // place so the corpse can catch up.
            if (corpseGap > 16.0D) {
                crawler.setCrawlDestination(crawler.position());
            } else {
                crawler.setCrawlDestination(hive);
            }
            // A settle attempt happens at most once every 100 ticks, staggered by entity id. For
            // example, tickCount 250 plus id 50 gives 300, and 300 mod 100 is 0, so that tick
            // tries. If settleHuntedCorpse fails, the link stays and the next try comes 100 ticks
            // later.
            if (readyToSettle(crawler.distanceToSqr(hive),
                corpse.distanceToSqr(hive))
                && Math.floorMod(crawler.tickCount + crawler.getId(), 100) == 0) {
                if (GodFungalLogic.settleHuntedCorpse(level, home, corpse)) {
                    data.remove(CORPSE);
                    crawler.setCrawlDestination(crawler.position());
                }
            }
            return true;
        }

        if (data.hasUUID(HAULER)) {
            Entity linked = level.getEntity(data.getUUID(HAULER));
            if (!(linked instanceof FungalCrawlerEntity hunter)
                || !hunter.isAlive()
                || !busy(hunter)
                || !hunter.getPersistentData().getUUID(CORPSE).equals(crawler.getUUID())) {
                if (missingExpired(level, crawler)) {
                    data.remove(HAULER);
                    data.remove(MISSING);
                    return false;
                }
                crawler.setTarget(null);
                crawler.setCrawlDestination(crawler.position());
                return true;
            }

            data.remove(MISSING);
            crawler.setDormant(false);
            crawler.setTarget(null);
            // Trail 1.2 blocks behind the Hunter; stay put when already close.
            Vec3 offset = hunter.position().subtract(crawler.position());
            // For example, with the Hunter 3 blocks east, the anchor lies 1.8 blocks east of the
            // corpse, which is 1.2 blocks short of the Hunter along the line between them. Within
            // 1.5 blocks the corpse stays where it is.
            Vec3 rearAnchor = offset.lengthSqr() > 1.5D * 1.5D
                ? hunter.position().subtract(offset.normalize().scale(1.2D))
                : crawler.position();
            crawler.setCrawlDestination(rearAnchor);
            return true;
        }

        return false;
    }

    static void releaseForRetirement(ServerLevel level, FungalCrawlerEntity hunter) {
        CompoundTag data = hunter.getPersistentData();
        if (data.hasUUID(CORPSE)
            && level.getEntity(data.getUUID(CORPSE)) instanceof FungalCrawlerEntity corpse) {
            CompoundTag corpseData = corpse.getPersistentData();
            if (corpseData.hasUUID(HAULER)
                && corpseData.getUUID(HAULER).equals(hunter.getUUID())) {
                corpseData.remove(HAULER);
                corpseData.remove(MISSING);
                corpse.clearCrawlDestination();
            }
        }
        data.remove(CORPSE);
        data.remove(MISSING);
    }

    /**
     * The first call records the game time. The result turns true once 100 ticks (5 * 20) have
     * passed since then. Callers remove the stamp when the partner reappears.
     */
    private static boolean missingExpired(ServerLevel level,
                                          FungalCrawlerEntity crawler) {
        CompoundTag data = crawler.getPersistentData();
        if (!data.contains(MISSING)) {
            data.putLong(MISSING, level.getGameTime());
        }
        return level.getGameTime() - data.getLong(MISSING) >= 5 * 20L;
    }
}
