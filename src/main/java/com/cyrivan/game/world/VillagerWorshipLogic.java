/*
 * Runs villager happiness, faith and worship around claimed church altars, and keeps every
 * per-villager value in the villager's persistent NBT under prefixed keys. On a staggered
 * schedule, tickAltar collects the adult villagers in the altar's territory. For each one it
 * refreshes happiness, moves their allegiance toward or away from the altar, and lets assigned
 * villagers gather energy. During the worship window it walks them to a prayer spot and credits
 * the altar with XP or plant energy. Allegiance checks and worship walks share a small per-update
 * path budget, and a failed path rejects the altar for that villager for a while. recordDanger,
 * showStatus and invalidateAltar are separate public entry points that read or write the same NBT
 * state.
 */
package com.cyrivan.game.world;

import com.cyrivan.game.alignment.GodType;
import com.cyrivan.world.block.entity.church.ChurchAltarBlockEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.behavior.BlockPosTracker;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.schedule.Activity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Has no instance state, because everything lives in the villager NBT keys below. Faith,
 * candidacy, mood and cooldowns therefore go wherever the villager goes.
 */
public final class VillagerWorshipLogic {
    /**
     * The prefix keeps these keys apart from other entries in the shared persistent-data tag. The
     * prefix is also hard-coded in showStatus when it reads the spirit compound.
     */
    private static final String PREFIX = "cyrivan_villager_";
    private static final String HAPPINESS = PREFIX + "happiness";
    private static final String MOOD_TIER = PREFIX + "mood_tier";
    private static final String FEAR = PREFIX + "fear";
    private static final String NEXT_HAPPINESS_TICK = PREFIX + "next_happiness_tick";
    private static final String LAST_DANGER_TICK = PREFIX + "last_danger_tick";
    private static final String FAITH_GOD = PREFIX + "faith_god";
    private static final String FAITH_ALTAR_POS = PREFIX + "faith_altar_pos";
    private static final String FAITH_DIMENSION = PREFIX + "faith_dimension";
    private static final String CANDIDATE_GOD = PREFIX + "candidate_god";
    private static final String CANDIDATE_ALTAR_POS = PREFIX + "candidate_altar_pos";
    private static final String CANDIDATE_DIMENSION = PREFIX + "candidate_dimension";
    private static final String CANDIDATE_SINCE_DAY = PREFIX + "candidate_since_day";
    private static final String CANDIDATE_PROGRESS = PREFIX + "candidate_progress";
    private static final String CANDIDATE_LAST_TICK = PREFIX + "candidate_last_tick";
    private static final String CANDIDATE_RECHECK = PREFIX + "candidate_recheck";
    private static final String LAST_GATHER_TICK = PREFIX + "last_gather_tick";
    private static final String REJECTED_ALTAR = PREFIX + "rejected_altar";
    private static final String REJECTED_DIMENSION = PREFIX + "rejected_dimension";
    private static final String REJECTED_UNTIL = PREFIX + "rejected_until";
    private static final String MISERABLE_SINCE_DAY = PREFIX + "miserable_since_day";
    private static final String LAST_WORSHIP_DAY = PREFIX + "last_worship_day";
    private static final String FAILED_WORSHIP_DAY = PREFIX + "failed_worship_day";
    /**
     * Tick-based values. A day is 24,000 ticks, so the worship window starts at day tick 9,000,
     * and gathering stops at day tick 12,000 in gatherEnergy.
     */
    private static final int UPDATE_INTERVAL_TICKS = 200;
    private static final int HAPPINESS_INTERVAL_TICKS = 1_200;
    private static final int HAPPINESS_STEP = 3;
    /**
     * Caps both the entity query and the list kept per update, which bounds the O(n²) neighbour
     * count in tickAltar.
     */
    private static final int MAX_TRACKED_VILLAGERS = 64;
    private static final int ABANDONMENT_DAYS = 2;
    private static final long DANGER_MEMORY_TICKS = 1_200L;
    private static final long WORSHIP_WINDOW_START = 9_000L;
    private static final int WORSHIP_START_STAGGER_TICKS = 1_200;
    private static final long WORSHIP_MEMORY_TICKS = 240L;
    private static final double CONTENT_WORSHIP_XP = 0.5;
    private static final double JOYFUL_WORSHIP_XP = 0.75;

    private VillagerWorshipLogic() {
    }

    /**
     * Each due update does a fixed sequence for every tracked villager: happiness, then
     * allegiance, then gathering, then worship. Happiness must run first because the other steps
     * read its mood tier. XP and energy earned during the loop are summed and handed to
     * GodChurchLogic once at the end, not per villager.
     */
    public static void tickAltar(ServerLevel level, ChurchAltarBlockEntity altar) {
        // Unclaimed, drained or contested altars do nothing. AltarTickSchedule spreads altars over
        // the 200-tick interval by position so they do not all update on the same tick.
        if (level == null
                || altar == null
                || !altar.isClaimed()
                || altar.isDrained()
                || altar.isContested()
                || !AltarTickSchedule.isDue(level.getGameTime(), altar.getBlockPos(), UPDATE_INTERVAL_TICKS)) {
            return;
        }
        // The AABB is a box 20 blocks up and down. The predicate then trims it to a sphere of the
        // territory radius around the altar block's centre.
        int radius = GodChurchLogic.actualTerritoryRadius(level, altar);
        AABB area = new AABB(altar.getBlockPos()).inflate(radius, 20.0, radius);
        List<Villager> villagers = new ArrayList<>();
        level.getEntities(EntityTypeTest.forClass(Villager.class), area,
                villager -> villager.isAlive()
                        && !villager.isBaby()
                        && altar.getBlockPos().distToCenterSqr(villager.position()) <= radius * radius,
                villagers, MAX_TRACKED_VILLAGERS);
        // Sorting by distance makes the 64-villager cut keep the nearest villagers.
        villagers.sort(Comparator.comparingDouble(villager -> villager.distanceToSqr(altar.getBlockPos().getCenter())));
        if (villagers.size() > MAX_TRACKED_VILLAGERS) {
            villagers = villagers.subList(0, MAX_TRACKED_VILLAGERS);
        }
        // Example: at game time 2,000 the update index is 10. With 4 villagers, floorMod(10, 4) =
        // 2, so rotating by -2 moves the villager at index 2 to the front.
        if (!villagers.isEmpty()) {
            // Rotate the processing order each update so the shared path budget reaches every villager in turn.
            Collections.rotate(villagers,
                    -Math.floorMod(level.getGameTime() / UPDATE_INTERVAL_TICKS, villagers.size()));
        }
        // day counts whole days. dayTick is the position within the current day, and floorMod
        // keeps it in 0..23,999.
        long day = level.getDayTime() / 24_000L;
        long dayTick = Math.floorMod(level.getDayTime(), 24_000L);
        boolean meetingTime = VillagerWorshipPolicy.isWorshipTime(dayTick);
        double earnedExperience = 0.0;
        double deliveredEnergy = 0.0;
        // The budget is held in an array so that updateAllegiance (through reachable) and the
        // worship walk below draw from one counter. The checks use post-decrement, so the values
        // 4, 3, 2 and 1 each pass and at most four path searches run per update.
        int[] pathBudget = new int[]{4};
        for (Villager villager : villagers) {
            int nearbyVillagers = nearbyVillagerCount(villager, villagers);
            int happiness = updateHappiness(level, villager, nearbyVillagers);
            updateAllegiance(level, altar, villager, happiness, day, pathBudget);
            gatherEnergy(level, altar, villager, happiness, dayTick);
            // Only villagers whose faith points at this exact altar worship here. Everyone else
            // still had happiness, allegiance and gathering processed above.
            if (!meetingTime || !isAssignedTo(level, altar, villager)) {
                continue;
            }
            var brain = villager.getBrain();
            // Villagers looking for a job, busy outside MEET/IDLE, trading or asleep are skipped.
            // They are retried on later updates that same day.
            if (brain.hasMemoryValue(MemoryModuleType.POTENTIAL_JOB_SITE)
                    || (!brain.isActive(Activity.MEET) && !brain.isActive(Activity.IDLE))
                    || villager.isTrading()
                    || villager.isSleeping()) {
                continue;
            }
            CompoundTag data = villager.getPersistentData();
            // Worship happens at most once per day. A failed path also blocks retries until the
            // day number changes.
            if (data.contains(LAST_WORSHIP_DAY) && data.getLong(LAST_WORSHIP_DAY) == day) {
                continue;
            }
            if (data.contains(FAILED_WORSHIP_DAY) && data.getLong(FAILED_WORSHIP_DAY) == day) {
                continue;
            }
            // Staggers start times by UUID hash. Example: a hash of 3,700 gives floorMod 100, so
            // this villager starts at day tick 9,100. Every villager starts somewhere in
            // 9,000..10,199.
            long startTick = WORSHIP_WINDOW_START + Math.floorMod(villager.getUUID().hashCode(), WORSHIP_START_STAGGER_TICKS);
            if (dayTick < startTick) {
                continue;
            }
            double distance = villager.distanceToSqr(altar.getBlockPos().getCenter());
            // 12.25 is 3.5 squared. A villager must be within 3.5 blocks of the altar centre and
            // have an unblocked line of sight to pray in place; otherwise it is sent walking.
            if (distance > 12.25 || !clearPrayerView(level, altar, villager)) {
                if (pathBudget[0]-- <= 0) {
                    continue;
                }
                BlockPos prayerPos = findPrayerPosition(level, altar.getBlockPos(), villager.blockPosition());
                var path = prayerPos == null ? null : villager.getNavigation().createPath(prayerPos, 0);
                // A missing spot or an unreachable path marks the day as failed and rejects the
                // altar for 1,200 ticks. The rejection also stalls allegiance changes toward it.
                if (path == null || !path.canReach()) {
                    data.putLong(FAILED_WORSHIP_DAY, day);
                    reject(level, altar, data);
                    continue;
                }
                // The look and walk memories expire after 240 ticks, so the brain drops them if
                // the villager never arrives. Arrival is checked again on a later update.
                villager.getBrain().setMemoryWithExpiry(MemoryModuleType.LOOK_TARGET,
                        new BlockPosTracker(altar.getBlockPos()), WORSHIP_MEMORY_TICKS);
                villager.getBrain().setMemoryWithExpiry(MemoryModuleType.WALK_TARGET,
                        new WalkTarget(prayerPos, 0.6F, 1), WORSHIP_MEMORY_TICKS);
                villager.getNavigation().moveTo(path, 0.6);
                continue;
            }
            // Clearing the walk target and stopping navigation holds the villager in place facing
            // the altar for the prayer effect.
            villager.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            villager.getBrain().setMemoryWithExpiry(MemoryModuleType.LOOK_TARGET,
                    new BlockPosTracker(altar.getBlockPos()), 60L);
            villager.getNavigation().stop();
            villager.getLookControl().setLookAt(altar.getBlockPos().getX() + 0.5,
                    altar.getBlockPos().getY() + 0.8, altar.getBlockPos().getZ() + 0.5);
            // The day is recorded before the mood check, so a discontented villager also shows its
            // displeasure only once per day.
            data.putLong(LAST_WORSHIP_DAY, day);
            if (!VillagerHappinessPolicy.contributesWorship(mood(villager.getPersistentData(), happiness))) {
                emitDiscontent(level, villager);
                continue;
            }
            emitPrayer(level, villager);
            // Plant altars are paid from the villager's gathered reserve, not a flat XP amount. A
            // villager with an empty reserve prays visibly but contributes nothing.
            boolean plantEnergy = altar.godType() == GodType.PLANT;
            if (plantEnergy && VillagerSpiritReserve.held(data, altar) <= 0.0) {
                continue;
            }
            // The altar decides whether today's cap still has room. When it refuses, a plant
            // villager keeps its reserve, because clearing only happens on acceptance.
            if (altar.acceptVillagerWorship(day, dailyContributionCap(altar.level()))) {
                if (plantEnergy) {
                    deliveredEnergy += VillagerSpiritReserve.held(data, altar);
                    VillagerSpiritReserve.clear(data);
                } else {
                    earnedExperience += mood(villager.getPersistentData(), happiness) == VillagerHappinessPolicy.Tier.JOYFUL
                            ? JOYFUL_WORSHIP_XP : CONTENT_WORSHIP_XP;
                }
            }
        }
        if (earnedExperience > 0.0) {
            GodChurchLogic.addQuestExperience(level, altar, earnedExperience);
        }
        if (deliveredEnergy > 0.0) {
            GodChurchLogic.addNaturalExperience(level, altar, deliveredEnergy);
        }
    }

    /**
     * Moves energy from the altar surroundings into the villager's own reserve, which tickAltar
     * later hands to the altar when the villager worships. Runs only for assigned, contented
     * villagers before day tick 12,000 who are not in danger, asleep or trading.
     */
    private static void gatherEnergy(ServerLevel level, ChurchAltarBlockEntity altar,
                                     Villager villager, int happiness, long dayTick) {
        CompoundTag data = villager.getPersistentData();
        var brain = villager.getBrain();
        long now = level.getGameTime();
        // The throttle applies only when the stored tick is not in the future. If game time is
        // somehow behind the stored value, gathering is allowed and the stamp is reset.
        if (dayTick >= 12_000L
                || !isAssignedTo(level, altar, villager)
                || !NaturalAltarGrowth.eligible(altar)
                || !VillagerHappinessPolicy.contributesWorship(mood(data, happiness))
                || villager.isSleeping()
                || villager.isTrading()
                || brain.isActive(Activity.PANIC)
                || brain.isActive(Activity.HIDE)
                || brain.isActive(Activity.RAID)
                || level.isRaided(villager.blockPosition())
                || (data.contains(LAST_GATHER_TICK)
                && now >= data.getLong(LAST_GATHER_TICK)
                && now - data.getLong(LAST_GATHER_TICK) < UPDATE_INTERVAL_TICKS)) {
            return;
        }
        // Stamped before gathering, so a call that gathers nothing still waits a full interval.
        data.putLong(LAST_GATHER_TICK, now);
        double held = VillagerSpiritReserve.held(data, altar);
        double gathered = NaturalAltarGrowth.gather(level, altar, villager.blockPosition(), held);
        if (gathered > 0.0) {
            // The reserve is stored with the altar id and god id, so held() can tell whether it
            // belongs to this altar.
            VillagerSpiritReserve.store(data, altar.altarId(), altar.godType().id(), held + gathered);
        }
    }

    /**
     * Adds one fear point on top of whatever fear is still lingering, and never goes above 4.
     * Example: lingering fear 4 plus one more danger stays at 4. The danger tick is restamped each
     * time, which restarts both the 1,200-tick memory and any lingering decay.
     */
    public static void recordDanger(Villager villager) {
        if (villager == null || villager.level().isClientSide) {
            return;
        }
        var data = villager.getPersistentData();
        long now = villager.level().getGameTime();
        int fear = data.contains(LAST_DANGER_TICK)
                ? VillagerHappinessPolicy.lingeringFear(data.getInt(FEAR), data.getLong(LAST_DANGER_TICK), now)
                : 0;
        data.putInt(FEAR, Math.min(4, fear + 1));
        data.putLong(LAST_DANGER_TICK, now);
    }

    /**
     * Sends a player two or three chat lines describing a villager: mood tier, happiness, the
     * reasons behind it, a trend, and the reserve for plant followers. The neighbour count uses
     * the same 8-block rule as tickAltar, so the signals match those used during altar updates.
     */
    public static boolean showStatus(ServerPlayer player, Villager villager) {
        if (player == null || villager == null || !(villager.level() instanceof ServerLevel level)) {
            return false;
        }
        var nearby = new ArrayList<Villager>();
        level.getEntities(EntityTypeTest.forClass(Villager.class), villager.getBoundingBox().inflate(8.0),
                other -> other != villager
                        && other.isAlive()
                        && !other.isBaby()
                        && other.distanceToSqr(villager) <= 64.0,
                nearby, MAX_TRACKED_VILLAGERS);
        int target = nearby.size();
        var signals = signals(level, villager, target);
        int fallback = VillagerHappinessPolicy.target(signals);
        // Villagers that have never been scored show the current target instead of a stored value.
        int happiness = happiness(villager, fallback);
        var tier = mood(villager.getPersistentData(), happiness);
        MutableComponent reasons = Component.empty();
        for (String reason : VillagerHappinessPolicy.reasons(signals)) {
            if (!reasons.getSiblings().isEmpty()) {
                reasons.append("; ");
            }
            reasons.append(Component.translatable("cyrivan.villager.happiness.reason." + reason));
        }
        player.sendSystemMessage(Component.translatable("cyrivan.villager.happiness.status",
                Component.translatable("cyrivan.villager.happiness." + tier.id()),
                happiness,
                reasons));
        int desired = VillagerHappinessPolicy.target(signals);
        // Compares the target score with the stored happiness. Example: stored 40 with target 70
        // reads "improving", and equal values read "settled".
        String trend = desired > happiness ? "improving" : desired < happiness ? "declining" : "settled";
        player.sendSystemMessage(Component.translatable("cyrivan.villager.happiness.trend." + trend));
        if (GodType.PLANT.id().equals(villager.getPersistentData().getString(FAITH_GOD))) {
            CompoundTag energy = villager.getPersistentData().getCompound("cyrivan_villager_spirit");
            player.sendSystemMessage(Component.translatable("cyrivan.villager.spirit_reserve",
                    String.format(Locale.ROOT, "%.2f", VillagerSpiritPolicy.reserve(energy.getDouble("Energy"))),
                    5));
        }
        return true;
    }

    /**
     * Called with an altar position so that any villager within 64 blocks horizontally and 32
     * vertically whose faith or candidacy points at it, in this dimension, loses that link.
     * Rejection entries are left to expire on their own.
     */
    public static void invalidateAltar(ServerLevel level, BlockPos altarPos) {
        if (level == null || altarPos == null) {
            return;
        }
        AABB area = new AABB(altarPos).inflate(64.0, 32.0, 64.0);
        String dimension = level.dimension().location().toString();
        for (Villager villager : level.getEntitiesOfClass(Villager.class, area)) {
            var data = villager.getPersistentData();
            if (dimension.equals(data.getString(FAITH_DIMENSION))
                    && data.getLong(FAITH_ALTAR_POS) == altarPos.asLong()) {
                clearFaith(data);
            }
            if (dimension.equals(data.getString(CANDIDATE_DIMENSION))
                    && data.getLong(CANDIDATE_ALTAR_POS) == altarPos.asLong()) {
                clearCandidate(data);
            }
        }
    }

    /**
     * Returns this update's happiness, 0..100, and always refreshes the stored mood tier.
     */
    private static int updateHappiness(ServerLevel level, Villager villager, int nearbyVillagers) {
        CompoundTag data = villager.getPersistentData();
        var signals = signals(level, villager, nearbyVillagers);
        int target = VillagerHappinessPolicy.target(signals);
        long gameTime = level.getGameTime();
        // First sight: the villager starts at the target score. Its first step is delayed by 1,200
        // to 2,399 ticks, chosen by UUID, so villagers seen together do not all step on the same
        // tick.
        if (!data.contains(HAPPINESS)) {
            data.putInt(HAPPINESS, target);
            data.putLong(NEXT_HAPPINESS_TICK, gameTime + HAPPINESS_INTERVAL_TICKS
                    + Math.floorMod(villager.getUUID().hashCode(), HAPPINESS_INTERVAL_TICKS));
            storeMood(data, target);
            return target;
        }
        int current = happiness(villager, target);
        // Between steps the stored score is returned unchanged, but the tier is still re-saved
        // from it.
        if (gameTime < data.getLong(NEXT_HAPPINESS_TICK)) {
            storeMood(data, current);
            return current;
        }
        // Once due, the score moves by the policy using a step of 3. The next step comes a fixed
        // 1,200 ticks later, and the UUID offset is kept from the first scheduling.
        int next = VillagerHappinessPolicy.approach(current, target, HAPPINESS_STEP);
        data.putInt(HAPPINESS, next);
        data.putLong(NEXT_HAPPINESS_TICK, gameTime + HAPPINESS_INTERVAL_TICKS);
        storeMood(data, next);
        return next;
    }

    private static VillagerHappinessPolicy.Signals signals(ServerLevel level, Villager villager,
                                                           int nearbyVillagers) {
        CompoundTag data = villager.getPersistentData();
        long lastDanger = data.getLong(LAST_DANGER_TICK);
        // elapsed is negative when the stored danger tick is ahead of game time, and that case
        // never counts as hurt.
        long elapsed = level.getGameTime() - lastDanger;
        boolean recentlyHurt = data.contains(LAST_DANGER_TICK)
                && elapsed >= 0
                && (elapsed <= DANGER_MEMORY_TICKS
                || VillagerHappinessPolicy.lingeringFear(data.getInt(FEAR), lastDanger, level.getGameTime()) > 0);
        // Health is a fraction of max health. Dividing by at least 1.0 avoids a zero or tiny
        // divisor.
        return new VillagerHappinessPolicy.Signals(
                villager.getHealth() / Math.max(1.0, villager.getMaxHealth()),
                villager.getBrain().hasMemoryValue(MemoryModuleType.HOME),
                villager.getBrain().hasMemoryValue(MemoryModuleType.JOB_SITE),
                villager.getBrain().hasMemoryValue(MemoryModuleType.MEETING_POINT),
                recentlyHurt,
                level.isRaided(villager.blockPosition()),
                nearbyVillagers);
    }

    /**
     * Decides whether the villager keeps, builds toward or drops faith in this altar. A stored
     * candidate is a different altar or god the villager is drifting toward. Progress comes from
     * VillagerSpiritPolicy.advance and must reach conversionTicks before faith switches.
     */
    private static void updateAllegiance(ServerLevel level, ChurchAltarBlockEntity altar,
                                         Villager villager, int happiness, long day, int[] pathBudget) {
        CompoundTag data = villager.getPersistentData();
        // A rejected altar, or a nearer valid altar already named in the candidate or faith keys,
        // leaves all state untouched. This lets two overlapping territories settle on the closer
        // one.
        if (rejected(level, altar.getBlockPos(), data)
                || closerKnownAltar(level, altar, villager, data, CANDIDATE_DIMENSION, CANDIDATE_ALTAR_POS, CANDIDATE_GOD)
                || closerKnownAltar(level, altar, villager, data, FAITH_DIMENSION, FAITH_ALTAR_POS, FAITH_GOD)) {
            return;
        }
        if (isAssignedTo(level, altar, villager)) {
            // Faithful villagers keep a candidacy for another altar when this altar cannot be
            // reached. A reachable home altar wipes the candidacy.
            if (data.contains(CANDIDATE_ALTAR_POS)
                    && data.getLong(CANDIDATE_ALTAR_POS) != altar.getBlockPos().asLong()
                    && !reachable(level, altar, villager, pathBudget)) {
                return;
            }
            clearCandidate(data);
            // Misery is counted in days. Example: first miserable on day 10, faith is dropped on
            // the first update on day 12 or later. Any non-miserable update resets the count.
            if (mood(data, happiness) == VillagerHappinessPolicy.Tier.MISERABLE) {
                if (!data.contains(MISERABLE_SINCE_DAY)) {
                    data.putLong(MISERABLE_SINCE_DAY, day);
                } else if (day - data.getLong(MISERABLE_SINCE_DAY) >= ABANDONMENT_DAYS) {
                    clearFaith(data);
                }
            } else {
                data.remove(MISERABLE_SINCE_DAY);
            }
            return;
        }
        // Unassigned villagers must be in a worship-contributing mood to start or continue a
        // candidacy. Otherwise any candidacy is dropped.
        if (!VillagerHappinessPolicy.contributesWorship(mood(data, happiness))) {
            clearCandidate(data);
            return;
        }
        String dimension = level.dimension().location().toString();
        String godId = altar.godType().id();
        long altarPos = altar.getBlockPos().asLong();
        boolean sameCandidate = godId.equals(data.getString(CANDIDATE_GOD))
                && dimension.equals(data.getString(CANDIDATE_DIMENSION))
                && data.getLong(CANDIDATE_ALTAR_POS) == altarPos;
        // A new candidate is adopted only after a reachability check. Adopting it resets progress
        // to 0 and schedules the next check 1,200 ticks out.
        if (!sameCandidate) {
            if (!reachable(level, altar, villager, pathBudget)) {
                return;
            }
            data.putString(CANDIDATE_GOD, godId);
            data.putString(CANDIDATE_DIMENSION, dimension);
            data.putLong(CANDIDATE_ALTAR_POS, altarPos);
            data.putInt(CANDIDATE_PROGRESS, 0);
            data.putLong(CANDIDATE_LAST_TICK, level.getGameTime());
            data.putLong(CANDIDATE_RECHECK, level.getGameTime() + HAPPINESS_INTERVAL_TICKS);
        }
        long now = level.getGameTime();
        // An existing candidate is re-checked for reachability at most every 1,200 ticks.
        if (sameCandidate && now >= data.getLong(CANDIDATE_RECHECK)) {
            if (!reachable(level, altar, villager, pathBudget)) {
                return;
            }
            data.putLong(CANDIDATE_RECHECK, now + HAPPINESS_INTERVAL_TICKS);
        }
        int progress = VillagerSpiritPolicy.advance(data.getInt(CANDIDATE_PROGRESS),
                data.contains(CANDIDATE_LAST_TICK) ? data.getLong(CANDIDATE_LAST_TICK) : -1L, now);
        data.putInt(CANDIDATE_PROGRESS, progress);
        data.putLong(CANDIDATE_LAST_TICK, now);
        // Whether the villager already has a faith, and whether it is the same god, selects the
        // conversion threshold.
        boolean established = !data.getString(FAITH_GOD).isBlank();
        if (progress < VillagerSpiritPolicy.conversionTicks(established, godId.equals(data.getString(FAITH_GOD)))) {
            return;
        }
        // Converting to an existing candidate needs a fresh reachability check, paid from the path
        // budget. A new candidate was checked just above.
        if (sameCandidate && !reachable(level, altar, villager, pathBudget)) {
            return;
        }
        // The reserve and gather stamp belong to the old faith, so they are reset before the new
        // faith is written.
        VillagerSpiritReserve.clear(data);
        data.remove(LAST_GATHER_TICK);
        data.putString(FAITH_GOD, godId);
        data.putString(FAITH_DIMENSION, dimension);
        data.putLong(FAITH_ALTAR_POS, altarPos);
        data.remove(MISERABLE_SINCE_DAY);
        clearCandidate(data);
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, villager.getX(), villager.getY() + villager.getBbHeight(),
                villager.getZ(), 8, 0.3, 0.35, 0.3, 0.02);
    }

    /**
     * Reports whether the villager has a still-valid altar stored under the given keys that beats
     * this altar. The stored altar must be loaded, not rejected, claimed and not drained or
     * contested, and its god must match the stored god. The villager must also be inside its
     * territory and strictly nearer to it. Near-equal distances, within 1e-4, go to the lower
     * packed position, so the outcome does not depend on which altar updates first.
     */
    private static boolean closerKnownAltar(ServerLevel level, ChurchAltarBlockEntity altar,
                                            Villager villager, CompoundTag data,
                                            String dimensionKey, String positionKey, String faithKey) {
        if (!level.dimension().location().toString().equals(data.getString(dimensionKey)) || !data.contains(positionKey)) {
            return false;
        }
        BlockPos pos = BlockPos.of(data.getLong(positionKey));
        if (pos.equals(altar.getBlockPos())
                || !level.hasChunkAt(pos)
                || rejected(level, pos, data)
                || !(level.getBlockEntity(pos) instanceof ChurchAltarBlockEntity other)
                || other.isRemoved()
                || !other.isClaimed()
                || other.isDrained()
                || other.isContested()
                || !other.godType().id().equals(data.getString(faithKey))) {
            return false;
        }
        double distance = pos.distToCenterSqr(villager.position());
        int radius = GodChurchLogic.actualTerritoryRadius(level, other);
        double current = altar.getBlockPos().distToCenterSqr(villager.position());
        return distance <= radius * radius
                && (distance < current - 1.0e-4
                || (Math.abs(distance - current) <= 1.0e-4 && pos.asLong() < altar.getBlockPos().asLong()));
    }

    /**
     * A villager within 3.5 blocks with a clear view counts as reachable at no cost. Otherwise one
     * path search is spent. A spent budget returns false without rejecting, but a failed search
     * rejects the altar for 1,200 ticks.
     */
    private static boolean reachable(ServerLevel level, ChurchAltarBlockEntity altar,
                                     Villager villager, int[] pathBudget) {
        if (rejected(level, altar.getBlockPos(), villager.getPersistentData())) {
            return false;
        }
        if (villager.distanceToSqr(altar.getBlockPos().getCenter()) <= 12.25
                && clearPrayerView(level, altar, villager)) {
            return true;
        }
        if (pathBudget[0]-- <= 0) {
            return false;
        }
        BlockPos position = findPrayerPosition(level, altar.getBlockPos(), villager.blockPosition());
        var path = position == null ? null : villager.getNavigation().createPath(position, 0);
        if (path != null && path.canReach()) {
            return true;
        }
        reject(level, altar, villager.getPersistentData());
        return false;
    }

    /**
     * The rejection ends once game time reaches the stored until tick. It applies only to the same
     * position in the same dimension.
     */
    private static boolean rejected(ServerLevel level, BlockPos position, CompoundTag data) {
        return data.contains(REJECTED_ALTAR)
                && data.getLong(REJECTED_ALTAR) == position.asLong()
                && level.dimension().location().toString().equals(data.getString(REJECTED_DIMENSION))
                && data.getLong(REJECTED_UNTIL) > level.getGameTime();
    }

    private static void reject(ServerLevel level, ChurchAltarBlockEntity altar, CompoundTag data) {
        data.putLong(REJECTED_ALTAR, altar.getBlockPos().asLong());
        data.putString(REJECTED_DIMENSION, level.dimension().location().toString());
        // 200 × 6 gives 1,200 ticks. A single rejection slot is kept, so rejecting a second altar
        // replaces the first.
        data.putLong(REJECTED_UNTIL, level.getGameTime() + UPDATE_INTERVAL_TICKS * 6L);
    }

    private static boolean clearPrayerView(ServerLevel level, ChurchAltarBlockEntity altar,
                                           Villager villager) {
        // The ray runs from the villager's eyes to the altar centre, using collision shapes and
        // ignoring fluids. Hitting the altar block itself still counts as a clear view.
        BlockHitResult hit = level.clip(new ClipContext(villager.getEyePosition(), altar.getBlockPos().getCenter(),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, villager));
        return hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(altar.getBlockPos());
    }

    /**
     * The god id, dimension and packed position must all match. An altar with no god type never
     * has assigned villagers.
     */
    private static boolean isAssignedTo(ServerLevel level, ChurchAltarBlockEntity altar, Villager villager) {
        CompoundTag data = villager.getPersistentData();
        return altar.godType() != null
                && altar.godType().id().equals(data.getString(FAITH_GOD))
                && level.dimension().location().toString().equals(data.getString(FAITH_DIMENSION))
                && data.getLong(FAITH_ALTAR_POS) == altar.getBlockPos().asLong();
    }

    private static int happiness(Villager villager, int fallback) {
        CompoundTag data = villager.getPersistentData();
        // Stored values are clamped to 0..100, so a stored 130 reads as 100.
        return data.contains(HAPPINESS)
                ? Math.max(0, Math.min(100, data.getInt(HAPPINESS)))
                : fallback;
    }

    /**
     * Counts other tracked villagers within 8 blocks, because 64 is 8 squared. Villagers outside
     * the tracked list are not counted.
     */
    private static int nearbyVillagerCount(Villager villager, List<Villager> villagers) {
        int count = 0;
        for (Villager other : villagers) {
            if (other != villager && other.distanceToSqr(villager) <= 64.0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Example: altar level 10 gives 4 + 10/3 = 7. Level 24 or higher reaches the cap of 12, and
     * negative levels give 4.
     */
    private static int dailyContributionCap(int altarLevel) {
        return 4
                + Math.min(8, Math.max(0, altarLevel) / 3);
    }

    /**
     * Scans the 16 cells on the ring at Chebyshev distance 2 around the altar, at altar height. A
     * cell qualifies when its feet and head space have no collision and the block below has a
     * sturdy top. The qualifying cell nearest the villager wins, and on ties the first found in
     * dx-then-dz order is kept. Returns null when none qualify.
     */
    private static BlockPos findPrayerPosition(ServerLevel level, BlockPos altarPos, BlockPos villagerPos) {
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                if (Math.max(Math.abs(dx), Math.abs(dz)) != 2) {
                    continue;
                }
                BlockPos candidate = altarPos.offset(dx, 0, dz);
                if (!level.hasChunkAt(candidate)
                        || !level.getBlockState(candidate).getCollisionShape(level, candidate).isEmpty()
                        || !level.getBlockState(candidate.above()).getCollisionShape(level, candidate.above()).isEmpty()
                        || !level.getBlockState(candidate.below()).isFaceSturdy(level, candidate.below(), Direction.UP)) {
                    continue;
                }
                double distance = candidate.distSqr(villagerPos);
                if (distance < bestDistance) {
                    best = candidate;
                    bestDistance = distance;
                }
            }
        }
        return best;
    }

    private static void emitPrayer(ServerLevel level, Villager villager) {
        level.sendParticles(ParticleTypes.ENCHANT, villager.getX(), villager.getY() + villager.getBbHeight() * 0.75,
                villager.getZ(), 5, 0.22, 0.3, 0.22, 0.02);
        level.playSound(null, villager.blockPosition(), SoundEvents.VILLAGER_CELEBRATE, SoundSource.NEUTRAL,
                0.22F, 0.8F + level.random.nextFloat() * 0.2F);
    }

    private static void emitDiscontent(ServerLevel level, Villager villager) {
        level.sendParticles(ParticleTypes.ANGRY_VILLAGER, villager.getX(), villager.getY() + villager.getBbHeight(),
                villager.getZ(), 4, 0.25, 0.25, 0.25, 0.0);
        level.playSound(null, villager.blockPosition(), SoundEvents.VILLAGER_NO, SoundSource.NEUTRAL,
                0.35F, 0.85F + level.random.nextFloat() * 0.15F);
    }

    /**
     * Maps the stored tier id back to a tier, or null when it is missing or unknown. settledTier
     * then derives the current tier from the score together with that previous tier.
     */
    private static VillagerHappinessPolicy.Tier mood(CompoundTag data, int happiness) {
        VillagerHappinessPolicy.Tier previous = null;
        for (var candidate : VillagerHappinessPolicy.Tier.values()) {
            if (candidate.id().equals(data.getString(MOOD_TIER))) {
                previous = candidate;
                break;
            }
        }
        return VillagerHappinessPolicy.settledTier(happiness, previous);
    }

    private static void storeMood(CompoundTag data, int happiness) {
        // Computed from the old stored tier before it is overwritten.
        data.putString(MOOD_TIER, mood(data, happiness).id());
    }

    /**
     * Also clears the spirit reserve, the gather stamp and the misery counter, since all three
     * belong to the faith being removed.
     */
    private static void clearFaith(CompoundTag data) {
        VillagerSpiritReserve.clear(data);
        data.remove(LAST_GATHER_TICK);
        data.remove(FAITH_GOD);
        data.remove(FAITH_ALTAR_POS);
        data.remove(FAITH_DIMENSION);
        data.remove(MISERABLE_SINCE_DAY);
    }

    private static void clearCandidate(CompoundTag data) {
        data.remove(CANDIDATE_GOD);
        data.remove(CANDIDATE_ALTAR_POS);
        data.remove(CANDIDATE_DIMENSION);
        data.remove(CANDIDATE_SINCE_DAY);
        data.remove(CANDIDATE_PROGRESS);
        data.remove(CANDIDATE_LAST_TICK);
        data.remove(CANDIDATE_RECHECK);
    }
}
