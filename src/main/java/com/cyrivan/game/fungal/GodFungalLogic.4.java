package com.cyrivan.game.fungal;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.GodEvents;
import com.cyrivan.game.fungal.colony.FungalHabitatPolicy;
import com.cyrivan.game.fungal.corpse.FungalCarrionLedger;
import com.cyrivan.game.player.GodPlayerStateLogic;
import com.cyrivan.game.support.GodSupportLogic;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.registry.GodEntities;
import com.cyrivan.world.block.entity.fungal.FungalBiomassBlockEntity;
import com.cyrivan.world.block.fungal.FungalBiomassBlock;
import com.cyrivan.world.entity.fungal.FungalCrawlerEntity;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Static helpers for fungal play. The player's food level serves as personal biomass, digested
 * bodies become carrion bundles, and colony cores spend carrion and military biomass to spawn
 * guardians and hunters.
 */
public final class GodFungalLogic {

    public static boolean hasHunger(ServerPlayer player, int hungerCost) {
        // A negative cost counts as zero, so any non-null player passes it.
        return player != null && player.getFoodData().getFoodLevel() >= Math.max(0, hungerCost);
    }

    public static boolean consumeHunger(ServerPlayer player, int hungerCost) {
        return player != null && consumePlayerBiomass(player, hungerCost);
    }

    public static void restoreHunger(ServerPlayer player, int foodLevel, float saturation) {
        if (player == null) return;
        // Food is clamped to 0..personalBiomassMax, and saturation is capped at the restored food
        // level.
        int restored = Mth.clamp(foodLevel, 0, personalBiomassMax());
        player.getFoodData().setFoodLevel(restored);
        player.getFoodData().setSaturation(Math.min(Math.max(0.0F, saturation), restored));
    }

    private static int playerBiomass(ServerPlayer player) {
        return Mth.clamp(player.getFoodData().getFoodLevel(), 0, personalBiomassMax());
    }

    private static void addPlayerBiomass(ServerPlayer player, int amount) {
        if (amount <= 0) return;
        int foodLevel = FungalHungerPolicy.amountAfterFeeding(playerBiomass(player), amount);
        player.getFoodData().setFoodLevel(foodLevel);
        // Saturation rises by a quarter of the fed amount, capped at the new food level. Feeding 8
        // adds 2.
        player.getFoodData().setSaturation(Math.min(foodLevel, player.getFoodData().getSaturationLevel() + amount * 0.25F));
    }

    private static boolean consumePlayerBiomass(ServerPlayer player, int amount) {
        // A zero or negative amount succeeds and changes nothing.
        if (amount <= 0) return true;
        int available = playerBiomass(player);
        // There is no partial payment; on shortfall the food level is left untouched.
        if (available < amount) return false;
        int remaining = FungalHungerPolicy.amountAfterConsumption(available, amount);
        player.getFoodData().setFoodLevel(remaining);
        // Saturation is lowered when needed so it never exceeds the remaining food level.
        player.getFoodData().setSaturation(Math.min(player.getFoodData().getSaturationLevel(), remaining));
        return true;
    }

    private static void addCarrionPartsFromBody(CyriVanSavedData data, UUID ownerId,
            String sourceEntityTypeId, boolean sourceBaby, float width, float height,
            int biomass) {
        data.addFungalCarrionBundle(
                ownerId,
                FungalCarrionLedger.bundleFromBody(
                        sourceEntityTypeId,
                        sourceBaby,
                        width,
                        height,
                        biomass
                )
        );
    }

    public static void awardCarrionPartsFromDigestedBody(ServerLevel level, UUID ownerId,
            String sourceEntityTypeId, boolean sourceBaby, float width, float height,
            int biomass) {
        // A null owner or non-positive biomass awards nothing.
        if (ownerId == null || biomass <= 0) return;
        CyriVanSavedData data = CyriVanSavedData.get(level);
        addCarrionPartsFromBody(data, ownerId, sourceEntityTypeId, sourceBaby,
                width, height, biomass);
        // The bundle is recorded even when the owner is offline; only the HUD sync needs an online
        // player.
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerId);
        if (owner != null) {
            GodPlayerStateLogic.syncHud(owner, data);
        }
    }

    public static boolean depositDigestedCarrionToColony(ServerLevel level, BlockPos origin,
            String sourceEntityTypeId, boolean sourceBaby, float width, float height,
            int biomass) {
        // Only a colony core within 24 blocks of the origin can receive the carrion.
        BlockPos colonyPos = findNearestColonyCore(level, origin, 24);
        if (colonyPos == null
                || !(level.getBlockEntity(colonyPos) instanceof FungalBiomassBlockEntity core)) {
            return false;
        }
        int storedMass = core.addCarrionStock(FungalCarrionLedger.bundleFromBody(
                sourceEntityTypeId,
                sourceBaby,
                width,
                height,
                biomass));
        // When nothing was stored, no carrier visual is sent and the caller gets false.
        if (storedMass <= 0) return false;
        sendBiomassCarrierVisual(
                level,
                Vec3.atCenterOf(origin),
                Vec3.atCenterOf(colonyPos),
                Math.min(storedMass, Math.max(1, biomass / 3))
        );
        return true;
    }

    public static boolean defendColonyCoreFromBreaker(ServerPlayer attacker, ServerLevel level,
            BlockPos corePos) {
        // Creative and spectator players, fungal allies, and breaks of anything other than a
        // colony core never trigger a defense.
        if (attacker == null || attacker.isCreative() || attacker.isSpectator() || isFungalAlly(level, attacker)
                || !level.getBlockState(corePos).is(GodBlocks.FUNGAL_COLONY_CORE.get())
                || !(level.getBlockEntity(corePos) instanceof FungalBiomassBlockEntity core)) {
            return false;
        }
        int guardianRange = biomassGuardianRange();
        int guardianCost = biomassGuardianCost();
        // Vertical reach is a fixed 6 blocks; horizontal reach follows the guardian range.
        AABB territory = new AABB(corePos).inflate(guardianRange, 6.0, guardianRange);
        List<FungalCrawlerEntity> defenders =
                level.getEntitiesOfClass(FungalCrawlerEntity.class, territory,
                        crawler -> crawler.isAlive() && crawler.isBiomassGuardian()
                                && belongsToColony(crawler, corePos));
        // A guardian is spawned only when none of this core's guardians is already present and the
        // military reserve covers its cost.
        if (defenders.isEmpty() && core.getMilitaryBiomass() >= guardianCost) {
            CyriVanSavedData.FungalCarrionBundle bundle = core.consumeCarrionBundle(guardianCost);
            if (!bundle.empty() && core.consumeMilitaryBiomass(guardianCost)
                    && !spawnColonyBiomassGuardian(level, corePos, attacker, bundle)) {
                core.addCarrionStock(bundle);
                core.addMilitaryBiomass(guardianCost);
                return false;
            }
            // The query runs again so the guardian just spawned is counted among the defenders.
            defenders = level.getEntitiesOfClass(
                    FungalCrawlerEntity.class,
                    territory,
                    crawler -> crawler.isAlive() && crawler.isBiomassGuardian()
                            && belongsToColony(crawler, corePos)
            );
            GodSupportLogic.showTransientPlayerMessage(attacker,
                    Component.translatable("cyrivan.fungal.colony_core.awakens"));
        }
        // False means the break goes undefended.
        if (defenders.isEmpty()) return false;
        for (FungalCrawlerEntity defender : defenders) {
            // The target is also written to the persistent tag, the same key that hunter
            // assignment reads.
            defender.getPersistentData().putUUID("cyrivan_fungal_crawler_target", attacker.getUUID());
            defender.setTarget(attacker);
            defender.setCrawlDestination(attacker.position());
        }
        GodSupportLogic.showTransientPlayerMessage(attacker,
                Component.translatable("cyrivan.fungal.colony_core.defended"));
        return true;
    }

    public static void tickColonyHunters(ServerLevel level, BlockPos corePos, FungalBiomassBlockEntity core) {
        // One hunter is supported per 8 of reserve capacity, at most 3. A capacity of 20 supports
        // 2.
        int supportedHunterCount = Math.min(3, core.getMilitaryBiomassReserveMax() / 8);
        if (supportedHunterCount <= 0) return;
        // Hunters are managed only while an active player is near the core.
        if (!hasNearbyActivePlayer(level, Vec3.atCenterOf(corePos))) return;
        int territoryRange = FungalBiomassBlockEntity.colonyExpansionRadius();
        int range = FungalHabitatPolicy.hunterSearchRange(
                territoryRange,
                isInFungalDarkness(level, corePos)
        );
        // Vertical reach is the search range, capped at 12 blocks.
        AABB territory = new AABB(corePos).inflate(range, Math.min(12.0, range), range);
        List<FungalCrawlerEntity> hunters = new ArrayList<>();
        // At most 3 hunters are collected, matching the hunter cap.
        level.getEntities(EntityTypeTest.forClass(FungalCrawlerEntity.class), territory,
                crawler -> crawler.isAlive() && crawler.getPersistentData()
                        .getBoolean("cyrivan_fungal_colony_hunter") && belongsToColony(crawler, corePos),
                hunters, 3);
        List<LivingEntity> threats = new ArrayList<>();
        // At most 64 prey are considered per pass.
        level.getEntities(EntityTypeTest.forClass(LivingEntity.class), territory,
                living -> isColonyHunterPrey(level, living, corePos), threats, 64);
        for (LivingEntity target : threats) {
            // A target that one of the hunters already chases is skipped.
            if (hunters.stream().anyMatch(hunter -> isHunterAssignedTo(level, hunter, target))) continue;
            FungalCrawlerEntity idleHunter = nearestIdleColonyHunter(level, hunters, target);
            if (idleHunter != null) {
                assignColonyHunterTarget(level, idleHunter, target);
                continue;
            }
            // A new hunter needs room under the cap and at least 8 in both the military and
            // carrion reserves.
            if (hunters.size() >= supportedHunterCount
                    || core.getMilitaryBiomass() < 8
                    || core.getCarrionStockMass() < 8) {
                continue;
            }
            CyriVanSavedData.FungalCarrionBundle bundle = core.consumeCarrionBundle(8);
            // Any failure from here on ends the whole pass instead of moving to the next target.
            if (bundle.empty()) return;
            if (!core.consumeMilitaryBiomass(8)) {
                core.addCarrionStock(bundle);
                return;
            }
            FungalCrawlerEntity spawned = spawnColonyHunter(level, corePos, target, bundle);
            // The bundle and the 8 military biomass are refunded when the hunter could not be
            // spawned.
            if (spawned == null) {
                core.addCarrionStock(bundle);
                core.addMilitaryBiomass(8);
                return;
            }
            // The new hunter counts toward the cap for the rest of this pass.
            hunters.add(spawned);
        }
    }

    /**
     * This must match the literal 8 spent and refunded in tickColonyHunters.
     */
    public static int colonyHunterMassCost() {
        return 8;
    }

    private static boolean isHunterAssignedTo(ServerLevel level, FungalCrawlerEntity hunter, LivingEntity target) {
        CompoundTag tag = hunter.getPersistentData();
        if (!tag.hasUUID("cyrivan_fungal_crawler_target")
                || !target.getUUID().equals(tag.getUUID("cyrivan_fungal_crawler_target"))) {
            return false;
        }
        // The UUID must still resolve to a living entity; a dead or unloaded target leaves the
        // hunter unassigned.
        Entity assigned = level.getEntity(tag.getUUID("cyrivan_fungal_crawler_target"));
        return assigned instanceof LivingEntity living && living.isAlive();
    }

    private static FungalCrawlerEntity nearestIdleColonyHunter(ServerLevel level,
            List<FungalCrawlerEntity> hunters, LivingEntity target) {
        FungalCrawlerEntity nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (FungalCrawlerEntity hunter : hunters) {
            // Hunters that are hauling, retiring or on alarm are never picked.
            if (FungalHunterHaulingLogic.busy(hunter)
                    || isRetiringSoldier(hunter)
                    || FungalAlarmLogic.active(hunter)) {
                continue;
            }
            CompoundTag tag = hunter.getPersistentData();
            if (tag.hasUUID("cyrivan_fungal_crawler_target")) {
                Entity assigned = level.getEntity(tag.getUUID("cyrivan_fungal_crawler_target"));
                if (assigned instanceof LivingEntity living && living.isAlive()) continue;
                // A stale target is cleared here, so this hunter counts as idle from now on.
                tag.remove("cyrivan_fungal_crawler_target");
            }
            double distance = hunter.distanceToSqr(target);
            if (distance < nearestDistance) {
                nearest = hunter;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    private static void assignColonyHunterTarget(ServerLevel level, FungalCrawlerEntity hunter,
            LivingEntity target) {
        hunter.getPersistentData().putUUID("cyrivan_fungal_crawler_target", target.getUUID());
        // A dormant soldier is woken before it receives the target.
        setSoldierDormant(level, hunter, false);
        hunter.setTarget(target);
        hunter.setCrawlDestination(target.position());
    }

    public static boolean isColonyHunterWakeTick(ServerLevel level, BlockPos corePos) {
        // Spread the wake ticks of different cores over the 100-tick cycle.
        int offset = Math.floorMod((corePos.getX() * 31) + (corePos.getZ() * 17), 5) * 20;
        // A core at x=1, z=0 gets offset 31 mod 5 = 1, giving 20, so it wakes when game time mod
        // 100 is 80.
        return Math.floorMod((int) level.getGameTime() + offset, 100) == 0;
    }

    private static FungalCrawlerEntity spawnColonyHunter(ServerLevel level, BlockPos corePos,
            LivingEntity target, CyriVanSavedData.FungalCarrionBundle bundle) {
        CyriVanSavedData.FungalCarrionParts parts = bundle.parts();
        int mass = bundle.mass();
        FungalCrawlerEntity crawler = GodEntities.FUNGAL_CRAWLER.get().create(level);
        // Null tells the caller to refund the bundle and the military cost.
        if (crawler == null || mass <= 0) return null;
        crawler.setCarrionMass(mass);
        crawler.setCarrionAssembly(parts.tiny(), parts.small(), parts.medium(),
                parts.large(), parts.heavy());
        crawler.setCarrionFragments(bundle.fragments());
        crawler.setCarrionAssemblySeed(level.random.nextLong());
        // Without a free spot the crawler is never added to the level.
        if (!positionColonySoldier(level, corePos, target, crawler)) return null;
        crawler.setPersistenceRequired();
        crawler.setCanPickUpLoot(false);
        crawler.setCustomName(Component.translatable("cyrivan.fungal.colony_hunter.name"));
        crawler.setCustomNameVisible(false);
        CompoundTag tag = crawler.getPersistentData();
        tag.putBoolean("cyrivan_fungal_crawler", true);
        tag.putBoolean("cyrivan_fungal_carrion_mass", true);
        tag.putBoolean("cyrivan_fungal_colony_hunter", true);
        tag.putInt("cyrivan_fungal_soldier_military_cost", colonyHunterMassCost());
        tag.putInt("cyrivan_fungal_crawler_biomass", mass);
        // The crawler carries a collapse time of now plus the carrion mass lifetime.
        tag.putLong("cyrivan_fungal_crawler_collapse_at",
                level.getGameTime() + carrionMassLifetimeTicks());
        tag.putUUID("cyrivan_fungal_crawler_target", target.getUUID());
        cacheColonyCore(tag, corePos);
        crawler.setTarget(target);
        crawler.setCrawlDestination(target.position());
        updateCarrionMassAttributes(crawler, mass, true);
        // If the level refuses the entity, null is returned and the caller refunds.
        if (!level.addFreshEntity(crawler)) return null;
        level.playSound(null, corePos, SoundEvents.SCULK_BLOCK_SPREAD,
                SoundSource.HOSTILE, 0.72F, 0.34F);
        GodEvents.broadcastServerParticles(level, ParticleTypes.MYCELIUM,
                crawler.getX(), crawler.getY() + 0.35, crawler.getZ(),
                9, 0.35, 0.18, 0.35, 0.0);
        return crawler;
    }

    private static boolean spawnColonyBiomassGuardian(ServerLevel level, BlockPos corePos,
            LivingEntity target, CyriVanSavedData.FungalCarrionBundle bundle) {
        CyriVanSavedData.FungalCarrionParts parts = bundle.parts();
        int mass = bundle.mass();
        FungalCrawlerEntity crawler = GodEntities.FUNGAL_CRAWLER.get().create(level);
        if (crawler == null || mass <= 0) return false;
        crawler.setCarrionMass(mass);
        crawler.setCarrionAssembly(parts.tiny(), parts.small(), parts.medium(),
                parts.large(), parts.heavy());
        crawler.setCarrionFragments(bundle.fragments());
        crawler.setCarrionAssemblySeed(level.random.nextLong());
        // No free spot means false, and the defending caller refunds.
        if (!positionColonySoldier(level, corePos, target, crawler)) return false;
        crawler.setBiomassGuardian(true);
        crawler.setPersistenceRequired();
        crawler.setCanPickUpLoot(false);
        crawler.setCustomName(Component.translatable("cyrivan.fungal.biomass_guardian.name"));
        crawler.setCustomNameVisible(false);
        CompoundTag tag = crawler.getPersistentData();
        tag.putBoolean("cyrivan_fungal_crawler", true);
        tag.putBoolean("cyrivan_fungal_biomass_guardian", true);
        tag.putInt("cyrivan_fungal_soldier_military_cost", biomassGuardianCost());
        tag.putInt("cyrivan_fungal_crawler_biomass", mass);
        tag.putLong("cyrivan_fungal_crawler_collapse_at",
                level.getGameTime() + carrionMassLifetimeTicks());
        tag.putUUID("cyrivan_fungal_crawler_target", target.getUUID());
        cacheColonyCore(tag, corePos);
        crawler.setTarget(target);
        updateCarrionMassAttributes(crawler, mass, true);
        if (!level.addFreshEntity(crawler)) return false;
        level.playSound(null, corePos, SoundEvents.SCULK_BLOCK_SPREAD,
                SoundSource.HOSTILE, 0.85F, 0.38F);
        GodEvents.broadcastServerParticles(level, ParticleTypes.MYCELIUM,
                crawler.getX(), crawler.getY() + 0.35, crawler.getZ(),
                10, 0.35, 0.18, 0.35, 0.0);
        return true;
    }

    private static boolean positionColonySoldier(ServerLevel level, BlockPos corePos,
            LivingEntity target, FungalCrawlerEntity crawler) {
        BlockState coreState = level.getBlockState(corePos);
        // A core attached to a wall or ceiling spawns its soldier on that same surface.
        if (coreState.hasProperty(FungalBiomassBlock.FACE)) {
            Direction normal = coreState.getValue(FungalBiomassBlock.FACE);
            if (normal != Direction.UP) {
                // Extent is half the box measured along the normal: half the height for a vertical
                // normal, half the width for a horizontal one.
                double extent = normal.getAxis() == Direction.Axis.Y
                        ? crawler.getBbHeight() * 0.5
                        : crawler.getBbWidth() * 0.5;
                // The box centre is shifted by -0.5 + extent + 0.02 along the normal. A width of
                // 0.6 gives extent 0.3 and a shift of -0.18, which leaves the near edge 0.02
                // inside the cell boundary.
                Vec3 center = Vec3.atCenterOf(corePos)
                        .add(Vec3.atLowerCornerOf(normal.getNormal())
                                .scale(-0.5 + extent + 0.02));
                // moveTo takes the feet position, so half the height is subtracted from the
                // centre.
                crawler.moveTo(center.x, center.y - crawler.getBbHeight() * 0.5,
                        center.z, target.getYRot() + 180.0F, 0.0F);
                // When the surface spot is blocked, placement falls through to the spots around
                // the core.
                if (level.noCollision(crawler)) {
                    crawler.attachToSurface(normal);
                    return true;
                }
            }
        }
        // Otherwise try spots around the core, preferring the side facing the target.
        Vec3 coreCenter = Vec3.atCenterOf(corePos);
        Vec3 forward = target.position().subtract(coreCenter).multiply(1.0, 0.0, 1.0);
        // A target straight above or below the core gets an arbitrary +X heading.
        if (forward.lengthSqr() < 0.001) forward = new Vec3(1.0, 0.0, 0.0);
        forward = forward.normalize();
        // This is the horizontal perpendicular of forward.
        Vec3 side = new Vec3(-forward.z, 0.0, forward.x);
        Vec3[] offsets = new Vec3[] {
                forward.scale(1.45),
                forward.scale(1.35).add(side.scale(0.9)),
                forward.scale(1.35).subtract(side.scale(0.9)),
                side.scale(1.45),
                side.scale(-1.45),
                forward.scale(-1.45)
        };
        // Six offsets at 1 and then 2 blocks above the core give 12 tries. The extra 0.01 keeps
        // the box off the floor.
        for (int height = 1; height <= 2; height++) {
            for (Vec3 offset : offsets) {
                Vec3 spawn = new Vec3(
                        coreCenter.x + offset.x,
                        corePos.getY() + height + 0.01,
                        coreCenter.z + offset.z
                );
                crawler.moveTo(spawn.x, spawn.y, spawn.z,
                        target.getYRot() + 180.0F, 0.0F);
                if (level.noCollision(crawler)) return true;
            }
        }
        return false;
    }

    /**
     * All three cached coordinates must be present and match; a crawler without a cached core
     * belongs to no colony.
     */
    private static boolean belongsToColony(FungalCrawlerEntity crawler, BlockPos corePos) {
        CompoundTag tag = crawler.getPersistentData();
        return tag.contains("cyrivan_fungal_crawler_colony_x") && tag.contains("cyrivan_fungal_crawler_colony_y")
                && tag.contains("cyrivan_fungal_crawler_colony_z")
                && tag.getInt("cyrivan_fungal_crawler_colony_x") == corePos.getX()
                && tag.getInt("cyrivan_fungal_crawler_colony_y") == corePos.getY()
                && tag.getInt("cyrivan_fungal_crawler_colony_z") == corePos.getZ();
    }

    private static int drawNearbyCarrionRemains(ServerPlayer player, CyriVanSavedData data) {
        ServerLevel level = player.serverLevel();
        BlockPos origin = player.blockPosition();
        // The scan covers 21×9×21, which is 3969 positions per call.
        int range = 10;
        List<BlockPos> remains = new ArrayList<>();
        for (BlockPos candidate : BlockPos.betweenClosed(
                origin.offset(-range, -4, -range),
                origin.offset(range, 4, range)
        )) {
            if (!level.getBlockState(candidate).is(GodBlocks.FUNGAL_BIOMASS.get())
                    || !(level.getBlockEntity(candidate) instanceof FungalBiomassBlockEntity blockEntity)
                    || !blockEntity.isDigestedRemains()) {
                continue;
            }
            remains.add(candidate.immutable());
        }
        // Nearest remains are drawn first, so the 96 cap takes from the closest ones.
        remains.sort(Comparator.comparingDouble(pos -> pos.distSqr(origin)));
        int drawn = 0;
        for (BlockPos pos : remains) {
            if (drawn >= 96) break;
            if (!(level.getBlockEntity(pos) instanceof FungalBiomassBlockEntity blockEntity)
                    || !blockEntity.isDigestedRemains()) {
                continue;
            }
            // Only the remaining allowance is requested, so the total never exceeds 96.
            int amount = blockEntity.consumeCarrionRemains(96 - drawn);
            if (amount <= 0) continue;
            drawn += amount;
            addCarrionPartsFromBody(
                    data,
                    player.getUUID(),
                    blockEntity.getBodySourceEntityTypeId(),
                    blockEntity.isBodySourceBaby(),
                    blockEntity.getBodySourceWidth(),
                    blockEntity.getBodySourceHeight(),
                    amount
            );
            sendBiomassCarrierVisual(level, Vec3.atCenterOf(pos),
                    player.position().add(0.0, player.getBbHeight() * 0.45, 0.0), amount);
            // Fully drained remains are finished and removed from the world.
            if (blockEntity.getBiomass() <= 0) {
                finishBodyDigestion(level, pos, 0);
                clearSpentFungalBody(level, pos);
            }
        }
        // The HUD is synced only when something was drawn.
        if (drawn > 0) GodPlayerStateLogic.syncHud(player, data);
        return drawn;
    }

}
