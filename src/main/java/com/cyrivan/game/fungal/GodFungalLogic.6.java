package com.cyrivan.game.fungal;
import com.cyrivan.game.GodEvents;
import com.cyrivan.game.fungal.soldier.FungalCrawlerLifecyclePolicy;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.registry.GodEntities;
import com.cyrivan.world.block.entity.fungal.FungalBiomassBlockEntity;
import com.cyrivan.world.entity.fungal.FungalCrawlerEntity;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class GodFungalLogic {

    private static final Direction[] FUNGAL_TREE_CAP_DIRECTIONS = Direction.values();
    private static final BlockPos[] FUNGAL_TREE_TOUCHING_OFFSETS = createTouchingOffsets();

    /**
     * Breadth-first spread of infested caps out from a stem. Existing caps are passed through
     * without spending budget, and only leaves are converted. Converted and passed-through blocks
     * both keep spreading until six steps from the stem. Every candidate must also lie within
     * colony reach of treeCore.
     */
    private static void spreadTreeCapsFromStem(ServerLevel level, BlockPos stemPos, BlockPos treeCore, int capBudget, RandomSource random) {
        // The colour is picked once from the stem, so every cap placed in one call shares it.
        BlockState capState = fungalTreeCapState(level, stemPos);
        ArrayDeque<TreeCapStep> pending = new ArrayDeque<>();
        Set<BlockPos> visited = new HashSet<>();
        BlockPos stem = stemPos.immutable();
        pending.addLast(new TreeCapStep(stem, 0));
        visited.add(stem);
        int converted = 0;
        // Random start points rotate the neighbour order, so a tight budget does not always favour
        // the same side of the crown.
        int directionOffset = random.nextInt(FUNGAL_TREE_CAP_DIRECTIONS.length);
        int stemContactOffset = random.nextInt(FUNGAL_TREE_TOUCHING_OFFSETS.length);
        while (!pending.isEmpty()) {
            TreeCapStep step = pending.removeFirst();
            // A step at distance 5 still queues its neighbours at distance 6, but those are
            // dropped here. Caps therefore reach at most six steps from the stem.
            if (step.distance() >= 6) continue;
            if (step.distance() == 0) {
                // The stem itself reaches leaves through all 26 touching neighbours, not only faces.
                for (int i = 0; i < FUNGAL_TREE_TOUCHING_OFFSETS.length; i++) {
                    BlockPos candidate = step.pos().offset(FUNGAL_TREE_TOUCHING_OFFSETS[(stemContactOffset + i) % FUNGAL_TREE_TOUCHING_OFFSETS.length]).immutable();
                    // A position is marked visited even when it is out of reach, so it is never
                    // tested again in this call.
                    if (!visited.add(candidate) || !isInsideTreeConversionReach(candidate, treeCore)) continue;
                    BlockState state = level.getBlockState(candidate);
                    if (isFungalTreeCap(state)) {
                        pending.addLast(new TreeCapStep(candidate, 1));
                    } else if (state.is(BlockTags.LEAVES) && converted < capBudget) {
                        level.setBlock(candidate, capState, Block.UPDATE_ALL);
                        converted++;
                        pending.addLast(new TreeCapStep(candidate, 1));
                    }
                }
                continue;
            }
            for (int i = 0; i < FUNGAL_TREE_CAP_DIRECTIONS.length; i++) {
                Direction direction = FUNGAL_TREE_CAP_DIRECTIONS[(directionOffset + i) % FUNGAL_TREE_CAP_DIRECTIONS.length];
                BlockPos candidate = step.pos().relative(direction).immutable();
                if (!visited.add(candidate) || !isInsideTreeConversionReach(candidate, treeCore)) continue;
                BlockState state = level.getBlockState(candidate);
                if (isFungalTreeCap(state)) {
                    pending.addLast(new TreeCapStep(candidate, step.distance() + 1));
                } else if (state.is(BlockTags.LEAVES) && converted < capBudget) {
                    level.setBlock(candidate, capState, Block.UPDATE_ALL);
                    converted++;
                    pending.addLast(new TreeCapStep(candidate, step.distance() + 1));
                }
            }
        }
    }

    private static boolean isFungalTreeCap(BlockState state) {
        return state.is(GodBlocks.FUNGAL_INFESTED_BROWN_CAP.get()) || state.is(GodBlocks.FUNGAL_INFESTED_RED_CAP.get());
    }

    /**
     * Precedence runs from a connected tree's anchor, to a nearby cap or mushroom colour, to a
     * hash of the 8-block cell. Nearby colour is consulted only when no tree anchor is found.
     */
    private static BlockState fungalTreeCapState(ServerLevel level, BlockPos pos) {
        BlockPos nearbyStem = nearestTreeAnchor(level, pos);
        BlockPos anchor = nearbyStem == null ? null : connectedTreeAnchor(level, nearbyStem);
        if (anchor == null) {
            Boolean nearbyColor = nearbyFungalCapColor(level, pos);
            if (nearbyColor != null) {
                return nearbyColor
                        ? GodBlocks.FUNGAL_INFESTED_RED_CAP.get().defaultBlockState()
                        : GodBlocks.FUNGAL_INFESTED_BROWN_CAP.get().defaultBlockState();
            }
        }
        // Same tree (or same 8-block cell without a tree) always picks the same cap colour.
        long seed = anchor == null
                ? BlockPos.asLong(Math.floorDiv(pos.getX(), 8), Math.floorDiv(pos.getY(), 8), Math.floorDiv(pos.getZ(), 8))
                : anchor.asLong();
        // The low bit of the mixed seed decides the colour: even gives red, odd gives brown.
        boolean red = (mix64(seed) & 1L) == 0L;
        return red ? GodBlocks.FUNGAL_INFESTED_RED_CAP.get().defaultBlockState()
                : GodBlocks.FUNGAL_INFESTED_BROWN_CAP.get().defaultBlockState();
    }

    /**
     * Scans a 7x5x7 box and returns the first cap or mushroom block found in iteration order. At
     * one position red is tested before brown. Returns null when the box holds neither.
     */
    private static Boolean nearbyFungalCapColor(ServerLevel level, BlockPos pos) {
        for (BlockPos candidate : BlockPos.betweenClosed(pos.offset(-3, -2, -3), pos.offset(3, 2, 3))) {
            BlockState state = level.getBlockState(candidate);
            if (state.is(GodBlocks.FUNGAL_INFESTED_RED_CAP.get()) || state.is(Blocks.RED_MUSHROOM_BLOCK)) {
                return true;
            }
            if (state.is(GodBlocks.FUNGAL_INFESTED_BROWN_CAP.get()) || state.is(Blocks.BROWN_MUSHROOM_BLOCK)) {
                return false;
            }
        }
        return null;
    }

    /**
     * The search box reaches 8 below but only 3 above, favouring trunks under the position.
     * Unloaded chunks are skipped rather than loaded.
     */
    private static BlockPos nearestTreeAnchor(ServerLevel level, BlockPos pos) {
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (BlockPos candidate : BlockPos.betweenClosed(pos.offset(-6, -8, -6), pos.offset(6, 3, 6))) {
            if (!level.hasChunkAt(candidate)) continue;
            BlockState state = level.getBlockState(candidate);
            if (!state.is(BlockTags.LOGS) && !state.is(GodBlocks.FUNGAL_INFESTED_WOOD.get())) continue;
            double distance = candidate.distSqr(pos);
            // Equal distances are broken by position order, so the result does not depend on
            // iteration order.
            if (distance < bestDistance || distance == bestDistance && (best == null || candidate.compareTo(best) < 0)) {
                bestDistance = distance;
                best = candidate.immutable();
            }
        }
        return best;
    }

    /**
     * Only horizontal distance counts, and height is ignored. Longs keep the squared sum from
     * overflowing on large coordinates. Returns null when no core column is nearby, and then
     * nothing is inside reach.
     */
    private static BlockPos findTreeConversionCore(ServerLevel level, BlockPos pos) {
        int reach = FungalBiomassBlockEntity.colonyExpansionRadius();
        BlockPos nearest = null;
        long nearestDistance = Long.MAX_VALUE;
        for (BlockPos corePos : FungalColonyCoreIndex.nearbyColumns(level, pos, reach)) {
            long dx = (long) pos.getX() - corePos.getX();
            long dz = (long) pos.getZ() - corePos.getZ();
            long distance = dx * dx + dz * dz;
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = corePos;
            }
        }
        return nearest;
    }

    private static boolean isInsideTreeConversionReach(BlockPos pos, BlockPos corePos) {
        return corePos != null
                && FungalColonyCoreIndex.isWithinColumnRadius(corePos, pos, FungalBiomassBlockEntity.colonyExpansionRadius());
    }

    /**
     * Flood-fills logs and infested wood through all 26 touching neighbours and returns the lowest
     * block, with ties broken by position order. Any block of the same tree then yields the same
     * anchor, and so the same colour seed. The start position is taken as given and is not
     * checked.
     */
    private static BlockPos connectedTreeAnchor(ServerLevel level, BlockPos start) {
        Set<BlockPos> stems = new HashSet<>();
        ArrayDeque<BlockPos> pending = new ArrayDeque<>();
        BlockPos anchor = start.immutable();
        stems.add(anchor);
        pending.add(anchor);
        // Stops once 512 stems are discovered. On a larger structure, blocks still pending are
        // never considered as anchor.
        while (!pending.isEmpty() && stems.size() < 512) {
            BlockPos current = pending.removeFirst();
            if (current.getY() < anchor.getY() || current.getY() == anchor.getY() && current.compareTo(anchor) < 0) {
                anchor = current;
            }
            for (BlockPos offset : FUNGAL_TREE_TOUCHING_OFFSETS) {
                BlockPos neighbor = current.offset(offset).immutable();
                BlockState state = level.getBlockState(neighbor);
                if ((state.is(BlockTags.LOGS) || state.is(GodBlocks.FUNGAL_INFESTED_WOOD.get())) && stems.add(neighbor)) {
                    pending.addLast(neighbor);
                }
            }
        }
        return anchor;
    }

    private record TreeCapStep(BlockPos pos, int distance) {}

    /**
     * All 26 offsets of the 3x3x3 cube except the centre.
     */
    private static BlockPos[] createTouchingOffsets() {
        List<BlockPos> offsets = new ArrayList<>(26);
        for (int x = -1; x <= 1; x++) {
            for (int y = -1; y <= 1; y++) {
                for (int z = -1; z <= 1; z++) {
                    if (x != 0 || y != 0 || z != 0) offsets.add(new BlockPos(x, y, z));
                }
            }
        }
        return offsets.toArray(BlockPos[]::new);
    }

    // SplitMix64 finalizer.
    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * 0xbf58476d1ce4e5b9L;
        value = (value ^ (value >>> 27)) * 0x94d049bb133111ebL;
        return value ^ (value >>> 31);
    }

    /**
     * The crawler is built and positioned before the soft-cap check, because its position is also
     * where diverted biomass is placed.
     */
    private static void spawnCrawler(ServerLevel level, LivingEntity victim, UUID ownerId, int biomass, FungalCrawlerEntity hauler) {
        FungalCrawlerEntity crawler = GodEntities.FUNGAL_CRAWLER.get().create(level);
        if (crawler == null) return;
        crawler.moveTo(victim.getX(), victim.getY(), victim.getZ(), victim.getYRot(), victim.getXRot());
        crawler.setSourceEntityTypeId(BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType()).toString());
        crawler.setSourceBaby(victim.isBaby());
        crawler.setSourceDimensions(victim.getBbWidth(), victim.getBbHeight());
        crawler.setPersistenceRequired();
        crawler.setCanPickUpLoot(false);
        crawler.setCustomName(Component.translatable("cyrivan.fungal.crawler.name"));
        crawler.setCustomNameVisible(false);
        crawler.getPersistentData().putBoolean("cyrivan_fungal_crawler", true);
        if (ownerId != null) crawler.getPersistentData().putUUID("cyrivan_fungal_crawler_owner", ownerId);
        crawler.getPersistentData().putInt("cyrivan_fungal_crawler_biomass", biomass);
        crawler.getPersistentData().putLong("cyrivan_fungal_crawler_collapse_at", level.getGameTime() + crawlerLifetimeTicks());
        // Health equals biomass with a floor of 1, so biomass 0 still gives 1 health.
        crawler.getAttribute(Attributes.MAX_HEALTH).setBaseValue(Math.max(1.0, biomass));
        // Damage is biomass / 18 clamped to 1..8. For example, biomass 90 gives 5.0, and 200 gives
        // 8.0.
        crawler.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(Math.max(1.0, Math.min(8.0, biomass / 18.0)));
        crawler.setHealth((float) Math.max(1.0, biomass));
        // Too many crawlers around: the biomass goes straight into the colony instead.
        if (hasReachedActiveCrawlerSoftCap(level, crawler.position())) {
            // If the cap is reached, the crawler is never added to the world. Without a hauler the
            // biomass feeds or places a colony block. With a hauler it becomes a biomass store.
            if (hauler == null) {
                placeOrFeedColony(level, crawler.blockPosition(), biomass, crawler);
            } else {
                placeBiomassStore(level, crawler.blockPosition(), biomass, crawler);
            }
            return;
        }
        // When the world rejects the entity, no hauler link or particles follow.
        if (!level.addFreshEntity(crawler)) return;
        if (hauler != null) {
            // The new crawler inherits the hauler's cached home core before the two are linked.
            BlockPos home = getCachedColonyCore(level, hauler, hauler.getPersistentData());
            if (home != null) cacheColonyCore(crawler.getPersistentData(), home);
            FungalHunterHaulingLogic.link(hauler, crawler);
        }
        GodEvents.broadcastServerParticles(level, ParticleTypes.MYCELIUM, crawler.getX(), crawler.getY() + 0.6, crawler.getZ(), 18, 0.45, 0.35, 0.45, 0.0);
    }

    private static boolean hasReachedActiveCrawlerSoftCap(ServerLevel level, Vec3 origin) {
        int cap = activeCrawlerSoftCap();
        // A cap of zero or less counts as always reached, which diverts every spawn.
        if (cap <= 0) return true;
        AABB area = new AABB(origin, origin).inflate(fungalActivePlayerRange(), 12.0, fungalActivePlayerRange());
        // Assembled carrion masses and dead crawlers do not count toward the cap.
        return level.getEntitiesOfClass(FungalCrawlerEntity.class, area,
                crawler -> crawler.isAlive() && !crawler.isAssembledCarrionMass()).size() >= cap;
    }

    /**
     * The order sets priority. Retirement comes first, then sunlight, reabsorption and expiry.
     * Hauling, alarm and hive hunt follow, then settling and the return to terrain. Carrion
     * handling and the plain target come last. Each handled case ends the tick.
     */
    private static void tickCrawler(Mob crawler) {
        if (!(crawler.level() instanceof ServerLevel level)) return;
        CompoundTag tag = crawler.getPersistentData();
        if (!crawler.isAlive() || tag.getBoolean("cyrivan_fungal_crawler_collapsed")) return;
        if (crawler instanceof FungalCrawlerEntity soldier && isColonySoldier(soldier, tag)) {
            // Hunters expire after too long idle. Other soldiers expire at their collapse time.
            boolean expired = tag.getBoolean("cyrivan_fungal_colony_hunter")
                    ? hunterIdleExpired(level, soldier, tag)
                    : level.getGameTime() >= tag.getLong("cyrivan_fungal_crawler_collapse_at");
            if (isRetiringSoldier(soldier) || expired) {
                retireColonySoldier(level, soldier, tag);
                return;
            }
        }
        tickCrawlerSunlightDecay(level, crawler, tag);
        // Sunlight damage can kill the crawler in the step above.
        if (!crawler.isAlive()) return;
        // Computed once so both visibility checks in this tick agree.
        boolean shouldCheckVisibility = shouldCheckAgentVisibility(crawler);
        if (crawler instanceof FungalCrawlerEntity fungalCrawler
                && fungalCrawler.isAssembledCarrionMass()
                && !FungalHunterHaulingLogic.busy(fungalCrawler)
                && !FungalAlarmLogic.active(fungalCrawler)
                && shouldCheckVisibility
                && reabsorbUnobservedColonyAgent(level, fungalCrawler, tag)) return;
        // Expired non-hunter crawlers dissolve into the territory once they can feed it.
        if (!(crawler instanceof FungalCrawlerEntity soldier && tag.getBoolean("cyrivan_fungal_colony_hunter"))
                && level.getGameTime() >= tag.getLong("cyrivan_fungal_crawler_collapse_at")
                && feedCrawlerToTerritory(level, crawler, getCachedColonyCore(level, crawler, tag), crawler.blockPosition())) {
            crawler.discard();
            return;
        }
        if (crawler instanceof FungalCrawlerEntity hauling && FungalHunterHaulingLogic.tick(level, hauling)) {
            return;
        }
        if (crawler instanceof FungalCrawlerEntity alarmed && FungalAlarmLogic.tick(alarmed)) {
            if (alarmed.getTarget() != null && FungalSporeLogic.isMarked(alarmed.getTarget())
                    && FungalSporeLogic.intruder(level, alarmed.getTarget())) {
                tryCrawlerContactAttack(alarmed, alarmed.getTarget());
            }
            return;
        }
        if (crawler instanceof FungalCrawlerEntity hunting && FungalHiveHuntLogic.tick(hunting)) {
            if (hunting.getTarget() != null) tryCrawlerContactAttack(hunting, hunting.getTarget());
            return;
        }
        // Idle crawlers with no player nearby settle into the ground.
        if (!(crawler instanceof FungalCrawlerEntity carrion && carrion.isAssembledCarrionMass())
                && !tag.hasUUID("cyrivan_fungal_crawler_target")
                && shouldCheckVisibility
                && !hasNearbyActivePlayer(level, crawler.position())) {
            // If settling fails the crawler stays, but the tick still ends here.
            if (settleUnobservedCrawler(level, crawler, tag)) {
                crawler.discard();
            }
            return;
        }
        if (returnCrawlerToFungalTerrain(level, crawler, tag)) {
            return;
        }
        if (crawler instanceof FungalCrawlerEntity assembledCarrion && assembledCarrion.isAssembledCarrionMass()) {
            tickCarrionMass(level, assembledCarrion, tag);
            return;
        }
        if (tag.hasUUID("cyrivan_fungal_crawler_target")) {
            Entity entity = level.getEntity(tag.getUUID("cyrivan_fungal_crawler_target"));
            if (entity instanceof LivingEntity target && target.isAlive()) {
                if (crawler instanceof FungalCrawlerEntity movingCrawler) movingCrawler.clearCrawlDestination();
                crawler.setTarget(target);
                tryCrawlerContactAttack(crawler, target);
            } else {
                // A stored target that is not found or is dead is dropped, and the mob's target is
                // cleared with it.
                tag.remove("cyrivan_fungal_crawler_target");
                crawler.setTarget(null);
            }
        }
        if (!tag.hasUUID("cyrivan_fungal_crawler_target")) {
            guideCrawlerToColony(level, crawler, tag);
        }
        if (crawler.tickCount % 20 == 0) {
            GodEvents.broadcastServerParticles(level, ParticleTypes.SPORE_BLOSSOM_AIR, crawler.getX(), crawler.getY() + 0.5, crawler.getZ(), 2, 0.2, 0.2, 0.2, 0.0);
        }
    }

    /**
     * Runs every 20 ticks. Sun adds 20 exposure, capped at 600. Shade removes 40, so shade clears
     * it twice as fast as sun builds it. From 0, five sunny checks reach the 100 damage threshold.
     * From 600, fifteen shaded checks clear it.
     */
    private static void tickCrawlerSunlightDecay(ServerLevel level, Mob crawler, CompoundTag tag) {
        if (crawler.tickCount % 20 != 0) return;
        BlockPos eyePos = BlockPos.containing(crawler.getX(), crawler.getEyeY(), crawler.getZ());
        int exposure = tag.getInt("cyrivan_fungal_sun_exposure");
        if (isInDestructiveSunlight(level, eyePos)) {
            exposure = Math.min(600, exposure + 20);
        } else {
            exposure = Math.max(0, exposure - 40);
        }
        if (exposure <= 0) {
            // The key is removed at zero rather than stored as 0.
            tag.remove("cyrivan_fungal_sun_exposure");
            return;
        }
        tag.putInt("cyrivan_fungal_sun_exposure", exposure);
        if (exposure >= 100
                && Math.floorMod(crawler.tickCount + crawler.getId(), 80) == 0) {
            crawler.hurt(crawler.damageSources().onFire(), 1.5F);
            GodEvents.broadcastServerParticles(level, ParticleTypes.SMOKE, crawler.getX(), crawler.getY() + crawler.getBbHeight() * 0.55, crawler.getZ(), 4, crawler.getBbWidth() * 0.25, crawler.getBbHeight() * 0.22, crawler.getBbWidth() * 0.25, 0.015);
        }
    }

    /**
     * Returns true when the crawler is being steered back and the rest of its tick should be
     * skipped. Hunters are never recalled, and their stale return state is cleared.
     */
    private static boolean returnCrawlerToFungalTerrain(ServerLevel level, Mob crawler, CompoundTag tag) {
        if (tag.getBoolean("cyrivan_fungal_colony_hunter")) {
            cacheCrawlerReturnTarget(tag, null);
            tag.remove("cyrivan_fungal_retreat_until");
            return false;
        }
        long now = level.getGameTime();
        String retreatKey = "cyrivan_fungal_retreat_until";
        boolean touching = isTouchingFungalTerrain(crawler);
        // Touching fungal terrain releases the crawler only after its retreat window has ended.
        if (touching && now >= tag.getLong(retreatKey)) {
            cacheCrawlerReturnTarget(tag, null);
            tag.remove(retreatKey);
            return false;
        }
        // The 100-tick window is set only when the crawler first leaves the terrain. It is not
        // renewed while the crawler stays off it.
        if (!touching && !tag.contains(retreatKey)) {
            tag.putLong(retreatKey, now + 100L);
        }
        BlockPos nearest = getCachedCrawlerReturnTarget(level, crawler, tag);
        // Searches within 24 blocks at most once per 10 ticks. The phase is offset by entity id so
        // crawlers do not all search on the same tick.
        if (nearest == null && Math.floorMod(crawler.tickCount + crawler.getId(), 10) == 0) {
            nearest = findNearestFungalTerrain(level, crawler.blockPosition(), 24);
            cacheCrawlerReturnTarget(tag, nearest);
        }
        if (nearest == null) {
            // With no target known, the crawler is held on the 9 ticks between searches. It is
            // free to act only on the search tick itself.
            return Math.floorMod(crawler.tickCount + crawler.getId(), 10) != 0;
        }
        crawler.setTarget(null);
        tag.remove("cyrivan_fungal_crawler_target");
        crawler.getNavigation().stop();
        Vec3 destination = Vec3.atCenterOf(nearest);
        if (crawler instanceof FungalCrawlerEntity fungalCrawler) fungalCrawler.setCrawlDestination(destination);
        // FungalCrawlerEntity follows its own crawl destination. Other mobs get a direct
        // horizontal push instead.
        if (crawler instanceof FungalCrawlerEntity) return true;
        Vec3 homeward = destination.subtract(crawler.position()).multiply(1.0, 0.0, 1.0);
        if (homeward.lengthSqr() > 0.01) {
            Vec3 pull = homeward.normalize().scale(0.08);
            crawler.setDeltaMovement(crawler.getDeltaMovement().add(pull.x, 0.02, pull.z));
            // Marks the new velocity to be sent to clients.
            crawler.hurtMarked = true;
        }
        // Keeps pulling while more than about 1.4 blocks away, which is a squared distance of 2.
        return crawler.blockPosition().distSqr(nearest) > 2.0;
    }

    private static boolean hunterActivelyWorking(ServerLevel level, FungalCrawlerEntity crawler, CompoundTag tag) {
        if (FungalHunterHaulingLogic.busy(crawler)
                || FungalAlarmLogic.active(crawler)
                || FungalHiveHuntLogic.active(crawler)) return true;
        // A stored target UUID counts only if that entity is loaded and alive.
        if (crawler.getTarget() != null && crawler.getTarget().isAlive()) return true;
        return tag.hasUUID("cyrivan_fungal_crawler_target")
                && level.getEntity(tag.getUUID("cyrivan_fungal_crawler_target")) instanceof LivingEntity target
                && target.isAlive();
    }

    private static boolean hunterIdleExpired(ServerLevel level, FungalCrawlerEntity crawler, CompoundTag tag) {
        // The idle count is written back on every call, so it persists across ticks and saves.
        // Expiry is reached when it meets the carrion lifetime.
        int limit = carrionMassLifetimeTicks();
        int idle = FungalCrawlerLifecyclePolicy.idleTicks(
                tag.getInt("cyrivan_fungal_hunter_idle_ticks"),
                hunterActivelyWorking(level, crawler, tag),
                limit);
        tag.putInt("cyrivan_fungal_hunter_idle_ticks", idle);
        return idle >= limit;
    }

}
