/*
 * Runs consecrated ground, the altar-bound territories of each god faith, and the defender mobs
 * tied to them on the server. A pass over every level queues one job per loaded node; the job
 * re-checks the altar, enforces the radius cap, moves node strength according to praying gods and
 * rival nodes, spawns defenders, runs faith-specific effects and then queues one client sync.
 * Defenders carry node-id and god tags in persistent data, which the homing, pursuit and
 * damage-immunity checks read back to keep them leashed to their node. The rest drives plant
 * bloomlings: tentacle anchors are chosen around a target and the body is pulled along them.
 * Anchors that bring no progress are avoided for a while, and a settled bloomling can become a
 * flower block that counts against its node's defender cap.
 */
package com.cyrivan.game.world;

import com.cyrivan.data.DivineRole;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.GodEvents;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.alignment.FaithColors;
import com.cyrivan.game.alignment.GodAlignmentTeams;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.fire.GodFireLogic;
import com.cyrivan.game.life.GodLifeLogic;
import com.cyrivan.game.performance.GodServerWorkScheduler;
import com.cyrivan.game.plant.GodPlantLogic;
import com.cyrivan.game.plant.defense.PlantDefensePolicy;
import com.cyrivan.game.player.GodSharedLogic;
import com.cyrivan.game.support.GodSupportLogic;
import com.cyrivan.game.undeath.DeathTerritoryLogic;
import com.cyrivan.game.undeath.GodUndeathLogic;
import com.cyrivan.game.wind.GodWindLogic;
import com.cyrivan.network.ConsecratedGroundSyncPacket;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.registry.GodEntities;
import com.cyrivan.registry.GodItems;
import com.cyrivan.world.block.entity.church.ChurchAltarBlockEntity;
import com.cyrivan.world.entity.plant.TerraBloomlingEntity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.breeze.Breeze;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class GodConsecrationLogic {

    /**
     * getBloomlingDragSpeed multiplies the in-cover speed by this factor when the bloomling is
     * outside cover, so an in-cover speed of 0.24 drops to about 0.0624.
     */
    private static final double BLOOMLING_EXPOSED_DRAG_SPEED_MULTIPLIER = 0.26D;
    /**
     * Upper clamp on the vertical part of the anchor-pulled velocity, and the factor applied to
     * the pull direction's y component.
     */
    private static final double BLOOMLING_DRAG_CLIMB_SPEED = 0.14D;
    /**
     * Minimum upward speed forced when the bloomling presses against a wall and a climb anchor
     * exists ahead.
     */
    private static final double BLOOMLING_WALL_CLIMB_SPEED = 0.075D;
    /**
     * Cap on downward anchor pull in the normal case; pressing a wall without wanting to descend
     * raises the cap to about 0.119.
     */
    private static final double BLOOMLING_MAX_DESCEND_PULL = 0.08D;
    /**
     * Tentacle targets farther than this from the body's middle are pulled back onto a sphere of
     * this radius by clampBloomlingTentacleDestination.
     */
    private static final double BLOOMLING_TENTACLE_REACH = 1.5D;
    /**
     * Equals 1.5 squared. Anchors whose grip point lies beyond it are rejected when chosen and
     * released after layout.
     */
    private static final double BLOOMLING_TENTACLE_MAX_REACH_SQ = 2.25D;
    /**
     * With the maximum below, setBloomlingSkitterTarget keeps a skitter target for a random 10 to
     * 22 ticks, inclusive.
     */
    private static final int BLOOMLING_SKITTER_MIN_TICKS = 10;
    private static final int BLOOMLING_SKITTER_MAX_TICKS = 22;
    /**
     * Delay between the first dormancy attempt after settling and the first real placement search.
     */
    private static final int BLOOMLING_DORMANT_SETTLE_TICKS = 60;
    /**
     * Skitter target coordinates are stored as doubles and read back through BlockPos.containing,
     * so whole block coordinates survive the round trip.
     */
    private static final String BLOOMLING_SKITTER_X = "cyrivan_bloomling_skitter_x";
    private static final String BLOOMLING_SKITTER_Y = "cyrivan_bloomling_skitter_y";
    private static final String BLOOMLING_SKITTER_Z = "cyrivan_bloomling_skitter_z";
    /**
     * Game time after which the stored skitter target expires; a missing key reads as 0 and so
     * counts as expired.
     */
    private static final String BLOOMLING_SKITTER_UNTIL = "cyrivan_bloomling_skitter_until";
    /**
     * Game time at which dormancy is allowed; a value of 0 or less, including a missing key, means
     * the countdown has not started.
     */
    private static final String BLOOMLING_DORMANT_READY_AT = "cyrivan_bloomling_dormant_ready_at";
    /**
     * How long an anchor marked bad keeps adding its penalty to anchor scoring.
     */
    private static final int BLOOMLING_BAD_ANCHOR_MEMORY_TICKS = 50;
    /**
     * Number of consecutive drag pulses without progress before the current anchors are marked
     * bad.
     */
    private static final int BLOOMLING_STUCK_MEMORY_TICKS = 5;
    /**
     * Size of the ring of remembered bad anchors; a fifth entry overwrites the oldest slot.
     */
    private static final int BLOOMLING_BAD_ANCHOR_SLOTS = 4;
    /**
     * Squared movement below which a drag pulse counts as stuck: 0.0036 is 0.06 blocks.
     */
    private static final double BLOOMLING_STUCK_PROGRESS_SQ = 0.0036D;
    /**
     * Body position at the previous drag pulse, used by updateBloomlingAnchorMemory to measure
     * progress.
     */
    private static final String BLOOMLING_ROUTE_LAST_X = "cyrivan_bloomling_route_last_x";
    private static final String BLOOMLING_ROUTE_LAST_Y = "cyrivan_bloomling_route_last_y";
    private static final String BLOOMLING_ROUTE_LAST_Z = "cyrivan_bloomling_route_last_z";
    /**
     * Count of consecutive stuck pulses, reset by any real progress or once anchors are marked
     * bad.
     */
    private static final String BLOOMLING_ROUTE_STUCK_TICKS = "cyrivan_bloomling_route_stuck_ticks";
    /**
     * Next ring slot to write; it is stored as slot plus one without wrapping and wrapped with
     * floorMod when read.
     */
    private static final String BLOOMLING_BAD_ANCHOR_NEXT = "cyrivan_bloomling_bad_anchor_next";
    /**
     * Full keys take the form prefix, slot, underscore, part, as built by bloomlingBadAnchorKey.
     */
    private static final String BLOOMLING_BAD_ANCHOR_PREFIX = "cyrivan_bloomling_bad_anchor_";
    /**
     * Persistent flag with the returning decision from the last homing update; it feeds back into
     * the next decision as hysteresis.
     */
    private static final String DEFENDER_RETURNING = "cyrivan_defender_returning";
    /**
     * Game time at or after which the next homeward route is planned; a missing key reads as 0, so
     * the first update plans at once.
     */
    private static final String DEFENDER_ROUTE_AT = "cyrivan_defender_route_at";
    /**
     * Packed block position where the last route was planned, used to measure progress between
     * plans.
     */
    private static final String DEFENDER_ROUTE_POSITION = "cyrivan_defender_route_position";
    // Used to clear Mob persistence again, since Mob only exposes a setter for enabling it.
    private static final Field MOB_PERSISTENCE_REQUIRED = resolveMobPersistenceRequired();

    private GodConsecrationLogic() {
    }

    /**
     * Looks the private field up once when the class loads. Any reflective failure yields null,
     * and clearing persistence then does nothing.
     */
    private static Field resolveMobPersistenceRequired() {
        try {
            Field field = Mob.class.getDeclaredField("persistenceRequired");
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException exception) {
            return null;
        }
    }

    /**
     * Enabling goes through the public setter. Disabling writes the field directly, and a refused
     * write is swallowed, so the mob simply stays persistent.
     */
    private static void setMobPersistenceRequired(Mob mob, boolean required) {
        if (required) {
            mob.setPersistenceRequired();
            return;
        }
        if (MOB_PERSISTENCE_REQUIRED == null) {
            return;
        }
        try {
            MOB_PERSISTENCE_REQUIRED.setBoolean(mob, false);
        } catch (IllegalAccessException ignored) {
        }
    }

    /**
     * Linear scan of every node in this level's dimension. Any node not of UNDEATH counts,
     * whatever its faith, and no distance limit applies. Returns the center of the closest node by
     * squared distance, or null when none qualifies.
     */
    public static BlockPos findNearestEnemyConsecratedCore(ServerLevel level, BlockPos from) {
        CyriVanWorldData data = CyriVanWorldData.get(level);
        CyriVanWorldData.ConsecratedGroundNode best = null;
        double bestDistance = Double.MAX_VALUE;
        for (CyriVanWorldData.ConsecratedGroundNode node : data.consecratedGroundView()) {
            if (node.dimension() != level.dimension() || node.godType() == GodType.UNDEATH) {
                continue;
            }
            double distance = node.center().distSqr(from);
            if (distance < bestDistance) {
                best = node;
                bestDistance = distance;
            }
        }
        return best == null ? null : best.center();
    }

    /**
     * The best distance starts at maxRange squared and the test is strict, so a node exactly at
     * maxRange is missed; with maxRange 10 only nodes under 100 squared blocks count. Returns null
     * when nothing of godType is in range.
     */
    public static BlockPos findNearestConsecratedCore(ServerLevel level, BlockPos from, GodType godType, double maxRange) {
        CyriVanWorldData data = CyriVanWorldData.get(level);
        CyriVanWorldData.ConsecratedGroundNode best = null;
        double bestDistance = maxRange * maxRange;
        for (CyriVanWorldData.ConsecratedGroundNode node : data.consecratedGroundView()) {
            if (node.dimension() != level.dimension() || node.godType() != godType) {
                continue;
            }
            double distance = node.center().distSqr(from);
            if (distance < bestDistance) {
                best = node;
                bestDistance = distance;
            }
        }
        return best == null ? null : best.center();
    }

    /**
     * Always shows the altars-only message and reports 0.
     */
    public static int activateConsecrateGround(ServerPlayer player, CyriVanSavedData.DivineAlignment alignment, GodType godType) {
        GodSupportLogic.showTransientPlayerMessage(player, Component.translatable("cyrivan.consecration.altars_only"));
        return 0;
    }

    /**
     * Walks a copy of each level's node view, so the loop is not disturbed if the view changes
     * while jobs are queued.
     */
    public static void scheduleConsecratedGroundTick(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            CyriVanWorldData data = CyriVanWorldData.get(level);
            for (CyriVanWorldData.ConsecratedGroundNode node : new ArrayList<>(data.consecratedGroundView())) {
                // Skips nodes recorded for another dimension and nodes whose center block is not
                // loaded; they get no job this pass.
                if (node.dimension() != level.dimension() || !level.isLoaded(node.center())) {
                    continue;
                }
                UUID nodeId = node.id();
                ResourceKey<Level> dimension = level.dimension();
                // The job captures only the dimension and node id, and the key joins both, so each
                // node gets its own key. The node is looked up again when the job runs because it
                // may be gone by then.
                GodServerWorkScheduler.enqueueUnique(server, "consecrated-node:" + dimension.location() + ":" + nodeId, "consecrated-ground", activeServer -> {
                    tickScheduledConsecratedGroundNode(activeServer, dimension, nodeId);
                    return true;
                });
            }
        }
    }

    /**
     * Each early return covers a state that can change between queueing and running: the level,
     * the node or its chunk may have gone. Work then runs in a fixed order: altar check, radius
     * cap, particles, strength, survival check, defenders, faith effects.
     */
    private static void tickScheduledConsecratedGroundNode(MinecraftServer server, ResourceKey<Level> dimension, UUID nodeId) {
        ServerLevel level = server.getLevel(dimension);
        if (level == null) {
            return;
        }
        CyriVanWorldData data = CyriVanWorldData.get(level);
        CyriVanWorldData.ConsecratedGroundNode node = data.consecratedGroundById(nodeId).orElse(null);
        if (node == null || node.dimension() != dimension) {
            return;
        }
        if (!level.isLoaded(node.center())) {
            return;
        }
        // A claimed altar of the node's own faith keeps the territory. An altar left unclaimed or
        // taken by another faith removes it at once with the ALTAR_REMOVED reason, and the clients
        // are resynced.
        if (level.getBlockEntity(node.center()) instanceof ChurchAltarBlockEntity altar) {
            if (!altar.isClaimed() || altar.godType() != node.godType()) {
                GodTerritoryLifecycle.removeTerritory(server, data, node,
                        GodTerritoryLifecycle.RemovalReason.ALTAR_REMOVED);
                scheduleConsecratedGroundSync(server);
                return;
            }
        } else {
            // No altar block entity at the center at all: removeChurchTerritoriesAt handles the
            // teardown and the rest of this tick is skipped.
            GodChurchLogic.removeChurchTerritoriesAt(level, node.center());
            return;
        }

        // When support has dropped the cap below the current radius, a shrink is requested. If it
        // changes the node, the tick ends after a sync and the remaining work runs on a later tick
        // at the new size; an unchanged resize lets the tick go on.
        int effectiveRadiusCap = getConsecratedGroundRadiusCap(level, node.godType());
        if (node.radius() > effectiveRadiusCap) {
            GodTerritoryExpansionPlanner.ResizeResult resize = GodTerritoryExpansionPlanner.requestResize(level, data, node,
                    effectiveRadiusCap, GodTerritoryExpansionPlanner.ResizeCause.SUPPORT_CAP);
            if (resize.changed()) {
                scheduleConsecratedGroundSync(server);
                return;
            }
        }
        emitConsecratedGroundParticles(level, node);
        // A strength change, including removal at zero, marks the world data dirty and queues a
        // sync.
        if (tickConsecratedGroundStrength(server, data, node)) {
            data.markConsecratedGroundDirty();
            scheduleConsecratedGroundSync(server);
        }
        // tickConsecratedGroundStrength removes the node when strength reaches zero; this check
        // keeps defenders and faith effects from running for a territory that no longer exists.
        if (!data.consecratedGroundView().contains(node)) {
            return;
        }
        spawnConsecratedDefenders(level, node);

        // Faith-specific upkeep. Faiths without a case here, such as PLANT or WATER, get no extra
        // effect from this step.
        switch (node.godType()) {
            case LIFE -> {
                GodLifeLogic.refreshConsecratedLifeLight(level, node);
                GodLifeLogic.burnZombiesOnLifeGround(level, node);
            }
            case FIRE -> {
                GodFireLogic.scorchEnemiesOnFireGround(level, node);
                GodFireLogic.emitFireConsecratedJets(level, node);
            }
            case WIND -> GodWindLogic.alertWindConsecratedDefenders(level, node);
            case UNDEATH -> DeathTerritoryLogic.alertGarrison(level, node);
            default -> {
            }
        }
    }

    /**
     * Every caller passes the same fixed key, so enqueueUnique sees each sync request as the same
     * job.
     */
    private static void scheduleConsecratedGroundSync(MinecraftServer server) {
        GodServerWorkScheduler.enqueueUnique(server, "consecrated-ground:sync", "network-sync", activeServer -> {
            syncConsecratedGroundForAll(activeServer);
            return true;
        });
    }

    /**
     * Returns true when the caller should treat the mob as handled: discarded, homing, or whatever
     * the undeath garrison driver reports. False leaves normal AI in charge. Only mobs tagged with
     * a node id on a server level are affected.
     */
    public static boolean driveConsecratedDefenderHome(Mob mob) {
        if (!(mob.level() instanceof ServerLevel level) || !mob.getPersistentData().hasUUID("cyrivan_consecrated_node")) {
            return false;
        }

        CyriVanWorldData.ConsecratedGroundNode node = getConsecratedNodeForDefender(level, mob);
        // A defender whose node has vanished, belongs to LIFE, or whose stored god no longer
        // matches the node is untagged and removed outright.
        if (node == null || node.godType() == GodType.LIFE || !matchesConsecratedDefenderGod(mob, node)) {
            detachConsecratedDefender(level.getServer(), mob);
            mob.discard();
            return true;
        }
        if (node.godType() == GodType.UNDEATH) {
            return DeathTerritoryLogic.driveGarrison(mob, node);
        }

        // The returning decision is made with the previous flag, so shouldReturn can apply
        // hysteresis; a mob carrying a passenger never switches to returning.
        LivingEntity target = mob.getTarget();
        double homeRange = consecratedDefenderHomeRange(node);
        double distanceToHomeSq = mob.blockPosition().distSqr(node.center());
        boolean wasReturning = isDefenderReturning(mob);
        boolean returning = !mob.isVehicle()
                && GuardianDefensePolicy.shouldReturn(wasReturning, distanceToHomeSq, homeRange);
        mob.getPersistentData().putBoolean(DEFENDER_RETURNING, returning);
        // On the switch from returning to not returning, the route timer, navigation and breeze
        // walk target are dropped so the old homeward path does not keep steering the mob.
        if (wasReturning && !returning) {
            mob.getNavigation().stop();
            mob.getPersistentData().remove(DEFENDER_ROUTE_AT);
            if (mob instanceof Breeze breeze) {
                breeze.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            }
        }
        // A target the leash rules forbid, for instance one outside the home range, is dropped
        // along with the current path.
        if (target != null && !canConsecratedDefenderPursue(mob, target)) {
            mob.setTarget(null);
            mob.getNavigation().stop();
            target = null;
        }
        // With a valid target, combat AI stays in control; clearing the route timer makes the next
        // return plan at once.
        if (target != null) {
            mob.getPersistentData().remove(DEFENDER_ROUTE_AT);
            return false;
        }
        if (mob.isVehicle() || mob.isNoAi()) {
            return false;
        }
        // Within 3 blocks of the center (9 squared) no routing is needed.
        if (distanceToHomeSq <= 9.0D) {
            mob.getPersistentData().remove(DEFENDER_ROUTE_AT);
            return false;
        }
        // Bloomlings never use pathfinding here. When returning they cancel the tongue attack and
        // skitter target and drag toward the block above the center with the tentacle model.
        if (mob instanceof TerraBloomlingEntity bloomling) {
            if (returning) {
                bloomling.tongueAttack().cancel(level, bloomling);
                clearBloomlingSkitterTarget(bloomling);
                moveBloomlingTowardCombatPosition(level, bloomling, node.center().above(), level.getGameTime());
            }
            return returning;
        }

        long now = level.getGameTime();
        // Routes are replanned only when the timer has passed, which keeps path searches from
        // running every tick.
        if (now >= mob.getPersistentData().getLong(DEFENDER_ROUTE_AT)) {
            // The route goal steps at most 16 blocks along the straight line home: a mob 40 blocks
            // out aims 16 blocks closer, while one 10 blocks out aims at home itself.
            Vec3 home = Vec3.atBottomCenterOf(node.center().above());
            Vec3 routeGoal = mob.position().add(home.subtract(mob.position()).normalize()
                    .scale(Math.min(16.0, mob.position().distanceTo(home))));
            BlockPos goal = BlockPos.containing(routeGoal);
            // If the goal's chunk is not loaded, no path is tried and planning waits 80 ticks.
            if (!level.hasChunkAt(goal)) {
                mob.getPersistentData().putLong(DEFENDER_ROUTE_AT, now + 80L);
                return returning;
            }
            // Progress is the squared block distance moved since the last plan. Without a previous
            // record it is 1.0, so the first plan counts as having moved.
            long previous = mob.getPersistentData().getLong(DEFENDER_ROUTE_POSITION);
            double progress = mob.getPersistentData().contains(DEFENDER_ROUTE_POSITION)
                    ? mob.blockPosition().distSqr(BlockPos.of(previous))
                    : 1.0D;
            // Candidate endpoints form a ring of 8 points around the goal: radius 1 over dy -1..0
            // on the final leg (within 16 blocks, 256 squared), otherwise radius 2 over dy -2..2.
            // Rounding turns the radius-1 diagonals into (1,1), and at radius 2 the diagonals
            // become (1,1) while the axes stay at 2.
            Set<BlockPos> destinations = new HashSet<>();
            boolean finalLeg = mob.position().distanceToSqr(home) <= 256.0D;
            int endpointRadius = finalLeg ? 1 : 2;
            for (int dy = finalLeg ? -1 : -2; dy <= (finalLeg ? 0 : 2); dy++) {
                for (int side = 0; side < 8; side++) {
                    double angle = side * Math.PI / 4.0D;
                    BlockPos candidate = goal.offset((int) Math.round(Math.cos(angle) * endpointRadius), dy,
                            (int) Math.round(Math.sin(angle) * endpointRadius));
                    if (!level.hasChunkAt(candidate)) {
                        continue;
                    }
                    Vec3 feet = Vec3.atBottomCenterOf(candidate);
                    // The mob's current bounding box is moved so its feet sit on the candidate.
                    // The candidate is kept only if every chunk under that box is loaded and the
                    // box collides with nothing.
                    AABB bounds = mob.getBoundingBox().move(feet.subtract(mob.position()));
                    if (!level.hasChunksAt(BlockPos.containing(bounds.minX, bounds.minY, bounds.minZ),
                            BlockPos.containing(bounds.maxX, bounds.maxY, bounds.maxZ))
                            || !level.noCollision(mob, bounds)) {
                        continue;
                    }
                    // Breezes may take any free spot; other mobs need a block with a sturdy top
                    // face under the candidate.
                    if (mob instanceof Breeze || level.getBlockState(candidate.below()).isFaceSturdy(level, candidate.below(), Direction.UP)) {
                        destinations.add(candidate);
                    }
                }
            }
            // One path is built to whichever candidate suits best, with accuracy 1, then followed
            // at speed 1.05. An empty candidate set counts as a refused route.
            Path path = destinations.isEmpty() ? null : mob.getNavigation().createPath(destinations, 1);
            boolean accepted = path != null && mob.getNavigation().moveTo(path, 1.05D);
            // The breeze brain would pull it back into combat, so its attack, nearest-target and
            // hurt-by memories are erased, and its walk target is set to match the accepted path
            // or cleared.
            if (mob instanceof Breeze breeze) {
                breeze.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
                breeze.getBrain().eraseMemory(MemoryModuleType.NEAREST_ATTACKABLE);
                breeze.getBrain().eraseMemory(MemoryModuleType.HURT_BY);
                if (accepted) {
                    breeze.getBrain().setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(path.getTarget(), 1.05F, 1));
                } else {
                    breeze.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
                }
            }
            // The position is recorded for the next progress check. The next replan comes after
            // the policy delay plus 0 to 9 ticks taken from the entity id, which spreads replans
            // of many defenders over different ticks.
            mob.getPersistentData().putLong(DEFENDER_ROUTE_POSITION, mob.blockPosition().asLong());
            mob.getPersistentData().putLong(DEFENDER_ROUTE_AT,
                    now + GuardianDefensePolicy.routeDelay(accepted, progress) + Math.floorMod(mob.getId(), 10));
        }
        return returning;
    }

    /**
     * A missing flag reads as false, so untagged mobs never count as returning.
     */
    public static boolean isDefenderReturning(Mob mob) {
        return mob.getPersistentData().getBoolean(DEFENDER_RETURNING);
    }

    /**
     * Mobs that are not defenders, or not on a server level, get no restriction. A defender with a
     * null target, or whose node is gone, may not pursue. Otherwise the policy weighs liveness,
     * same level, player immunity, alliance (self, team ally or tagged with the node's god), the
     * returning state, and the target's squared distance from the center against the home range.
     */
    public static boolean canConsecratedDefenderPursue(Mob defender, LivingEntity target) {
        if (!(defender.level() instanceof ServerLevel level) || !isConsecratedDefender(defender)) {
            return true;
        }
        if (target == null) {
            return false;
        }
        CyriVanWorldData.ConsecratedGroundNode node = getConsecratedNodeForDefender(level, defender);
        if (node == null) {
            return false;
        }
        boolean immune = target instanceof ServerPlayer player
                && shouldIgnoreConsecratedDefenderTarget(defender, player);
        boolean allied = defender == target
                || defender.isAlliedTo(target)
                || hasConsecratedGod(target, node.godType());
        return GuardianDefensePolicy.canPursue(
                target.isAlive(),
                target.level() == level,
                immune,
                allied,
                isDefenderReturning(defender),
                target.blockPosition().distSqr(node.center()),
                consecratedDefenderHomeRange(node)
        );
    }

    public static void driveFloraBloomlingDefense(TerraBloomlingEntity bloomling) {
        TerraBloomlingLogic.driveDefense(bloomling);
    }

    /**
     * Queries living entities in the area through the presence index and returns the closest one
     * that isFloraBloomlingEnemy accepts, or null when none does.
     */
    static LivingEntity findFloraBloomlingTarget(ServerLevel level, TerraBloomlingEntity bloomling, AABB area) {
        return GodEntityPresenceIndex.queryLivingEntities(level, area, entity -> isFloraBloomlingEnemy(bloomling, entity)).stream()
                .min(Comparator.comparingDouble(bloomling::distanceToSqr))
                .orElse(null);
    }

    static void beginBloomlingTongueAttack(ServerLevel level, TerraBloomlingEntity bloomling, LivingEntity target) {
        bloomling.tongueAttack().begin(level, bloomling, target);
    }

    /**
     * Each online player is synced separately because each packet holds only the player's current
     * dimension.
     */
    public static void syncConsecratedGroundForAll(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            syncConsecratedGround(player);
        }
    }

    /**
     * Lists every node in the player's dimension with its god id, center, strength and radius. A
     * packet is sent even when that list is empty.
     */
    public static void syncConsecratedGround(ServerPlayer player) {
        CyriVanWorldData data = CyriVanWorldData.get(player.serverLevel());
        List<ConsecratedGroundSyncPacket.ConsecratedSiteView> sites = new ArrayList<>();
        for (CyriVanWorldData.ConsecratedGroundNode node : data.consecratedGroundView()) {
            if (node.dimension() != player.level().dimension()) {
                continue;
            }
            sites.add(new ConsecratedGroundSyncPacket.ConsecratedSiteView(
                    node.godType().id(),
                    node.center(),
                    node.strength(),
                    node.radius()
            ));
        }
        CyriVanNetwork.sendToPlayer(player, new ConsecratedGroundSyncPacket(player.level().dimension().location().toString(), sites));
    }

    /**
     * Returns the node whose column covers pos in this level's dimension, or null.
     */
    public static CyriVanWorldData.ConsecratedGroundNode getConsecratedGroundNode(ServerLevel level, BlockPos pos) {
        CyriVanWorldData data = CyriVanWorldData.get(level);
        return data.nodeCoveringColumn(level.dimension(), pos, 0.0D).orElse(null);
    }

    /**
     * True only when the player stands in a node of exactly godType; open ground is false.
     */
    public static boolean isOnConsecratedGround(ServerPlayer player, GodType godType) {
        CyriVanWorldData.ConsecratedGroundNode node = getConsecratedGroundNode(player.serverLevel(), player.blockPosition());
        return node != null && node.godType() == godType;
    }

    public static boolean isOnConsecratedGround(ServerLevel level, BlockPos pos, GodType godType) {
        CyriVanWorldData.ConsecratedGroundNode node = getConsecratedGroundNode(level, pos);
        return node != null && node.godType() == godType;
    }

    /**
     * A player with no alignment never sees enemy ground. Otherwise any covering node of a
     * different faith counts.
     */
    public static boolean isEnemyConsecratedGround(ServerLevel level, BlockPos pos, ServerPlayer player) {
        CyriVanSavedData data = CyriVanSavedData.get(level);
        CyriVanSavedData.DivineAlignment alignment = data.getAlignment(player.getUUID()).orElse(null);
        if (alignment == null) {
            return false;
        }
        CyriVanWorldData.ConsecratedGroundNode node = getConsecratedGroundNode(level, pos);
        return node != null && node.godType() != alignment.godType();
    }

    /**
     * Cylinder test that ignores height. With radius 5 and center (0,64,0), the position (3,200,4)
     * is exactly 5 away and counts as inside.
     */
    public static boolean isInsideConsecratedNodeColumn(CyriVanWorldData.ConsecratedGroundNode node, BlockPos pos) {
        return horizontalDistance(node.center(), pos) <= node.radius();
    }

    /**
     * Spawns at most one bloomling per call. Live bloomlings of this node and dormant flowers on
     * its brambles share the cap.
     */
    public static void spawnFloraConsecratedDefenders(ServerLevel level, CyriVanWorldData.ConsecratedGroundNode node) {
        List<TerraBloomlingEntity> bloomlings = getCappedConsecratedDefenders(level, node, TerraBloomlingEntity.class,
                bloomling -> bloomling.isAlive() && hasConsecratedNode(bloomling, node));
        int limit = maxConsecratedDefendersForNode(node);
        int dormantBloomlings = countDormantFloraBloomlingsForNode(level, node, limit);
        // Example: limit 6 with 4 live bloomlings and 2 dormant flowers gives 6, which meets the
        // cap, so nothing spawns.
        if (bloomlings.size() + dormantBloomlings >= limit) {
            return;
        }

        // A null position means no bramble, open cell or surface spot qualified, and the spawn is
        // skipped.
        BlockPos spawnPos = findFloraBloomlingSpawnPosition(level, node);
        if (spawnPos == null) {
            return;
        }
        // The entity factory may return null, in which case nothing is spawned.
        TerraBloomlingEntity bloomling = GodEntities.TERRA_BLOOMLING.get().create(level);
        if (bloomling == null) {
            return;
        }
        // Placement centers the bloomling on the block with a random yaw; the particles are
        // emitted only after the entity was actually added.
        addConsecratedDefender(level, node, bloomling,
                defender -> defender.moveTo(
                        spawnPos.getX() + 0.5D,
                        spawnPos.getY(),
                        spawnPos.getZ() + 0.5D,
                        level.random.nextFloat() * 360.0F,
                        0.0F
                ),
                defender -> GodEvents.broadcastServerParticles(
                        level,
                        ParticleTypes.HAPPY_VILLAGER,
                        defender.getX(),
                        defender.getY() + 0.45D,
                        defender.getZ(),
                        8,
                        0.18D,
                        0.12D,
                        0.18D,
                        0.02D
                )
        );
    }

    /**
     * A contested altar stops all spawning. Dormant wind guardians and dormant flowers are passed
     * as reserved slots, so reconcile and canSpawn count them against capacity. Faiths without a
     * case here spawn nothing on this path.
     */
    public static void spawnConsecratedDefenders(ServerLevel level, CyriVanWorldData.ConsecratedGroundNode node) {
        if (level.getBlockEntity(node.center()) instanceof ChurchAltarBlockEntity altar && altar.isContested()) {
            return;
        }
        int reserved = reservedConsecratedDefenderSlots(level, node);
        GodTerritoryMilitaryManager.reconcile(level, node, reserved);
        if (!GodTerritoryMilitaryManager.canSpawn(level, node, reserved)) {
            return;
        }
        switch (node.godType()) {
            case WIND -> GodWindLogic.spawnWindConsecratedDefenders(level, node);
            case UNDEATH -> GodUndeathLogic.spawnUndeathConsecratedDefenders(level, node);
            case PLANT -> spawnFloraConsecratedDefenders(level, node);
            default -> {
            }
        }
    }

    /**
     * Overload that assigns the SENTINEL role.
     */
    public static void prepareConsecratedDefender(Mob mob, CyriVanWorldData.ConsecratedGroundNode node) {
        prepareConsecratedDefender(mob, node, GodTerritoryMilitaryManager.DefenderRole.SENTINEL);
    }

    /**
     * Makes the mob persistent and writes the node-id and god-id tags that the homing, pursuit and
     * immunity checks read, then assigns the role, team and registry entry. addConsecratedDefender
     * does this before addFreshEntity, so the mob joins the world already tagged.
     */
    public static void prepareConsecratedDefender(Mob mob, CyriVanWorldData.ConsecratedGroundNode node, GodTerritoryMilitaryManager.DefenderRole role) {
        setMobPersistenceRequired(mob, true);
        mob.getPersistentData().putUUID("cyrivan_consecrated_node", node.id());
        mob.getPersistentData().putString("cyrivan_consecrated_god", node.godType().id());
        GodTerritoryMilitaryManager.assignRole(mob, role);
        GodAlignmentTeams.addEntityToAlignmentTeam(mob.level().getServer(), mob, node.godType());
        GodTerritoryDefenderRegistry.register(mob, node.id());
    }

    public static <T extends Mob> T spawnCappedConsecratedDefender(
            ServerLevel level,
            CyriVanWorldData.ConsecratedGroundNode node,
            Class<T> defenderClass,
            Supplier<T> entityFactory,
            Consumer<T> placement,
            Consumer<T> afterSpawn
    ) {
        // Capacity is checked before the entity is even built, so a full node costs no
        // construction; addConsecratedDefender checks again with the role.
        if (!GodTerritoryMilitaryManager.canSpawn(level, node, reservedConsecratedDefenderSlots(level, node))) {
            return null;
        }

        // Returns the new defender only when it was actually added; a null from the factory or a
        // refused add both yield null.
        T defender = entityFactory.get();
        if (defender == null) {
            return null;
        }

        return addConsecratedDefender(level, node, defender, placement, afterSpawn) ? defender : null;
    }

    public static <T extends Mob> List<T> getCappedConsecratedDefenders(
            ServerLevel level,
            CyriVanWorldData.ConsecratedGroundNode node,
            Class<T> defenderClass,
            Predicate<T> nodePredicate
    ) {
        // Reconciles the node's military state before reading its loaded defenders, then keeps
        // those matching the class and predicate. The result is a fresh list and may be empty.
        GodTerritoryMilitaryManager.reconcile(level, node, reservedConsecratedDefenderSlots(level, node));
        List<T> defenders = new ArrayList<>();
        for (Mob defender : GodTerritoryMilitaryManager.loadedDefenders(level, node)) {
            if (!defenderClass.isInstance(defender)) {
                continue;
            }
            T typedDefender = defenderClass.cast(defender);
            if (nodePredicate.test(typedDefender)) {
                defenders.add(typedDefender);
            }
        }
        return defenders;
    }

    public static <T extends Mob> boolean addConsecratedDefender(
            ServerLevel level,
            CyriVanWorldData.ConsecratedGroundNode node,
            T defender,
            Consumer<T> placement,
            Consumer<T> afterSpawn
    ) {
        // Overload that spawns with the SENTINEL role.
        return addConsecratedDefender(level, node, defender, GodTerritoryMilitaryManager.DefenderRole.SENTINEL,
                placement, afterSpawn);
    }

    public static <T extends Mob> boolean addConsecratedDefender(
            ServerLevel level,
            CyriVanWorldData.ConsecratedGroundNode node,
            T defender,
            GodTerritoryMilitaryManager.DefenderRole role,
            Consumer<T> placement,
            Consumer<T> afterSpawn
    ) {
        // Order matters: capacity check, tagging, placement, then addFreshEntity. If the world
        // refuses the entity, detachConsecratedDefender undoes the registry, team and tags so no
        // registration is left for a mob that does not exist.
        if (!GodTerritoryMilitaryManager.canSpawn(level, node, reservedConsecratedDefenderSlots(level, node), role)) {
            return false;
        }

        prepareConsecratedDefender(defender, node, role);
        placement.accept(defender);
        if (!level.addFreshEntity(defender)) {
            detachConsecratedDefender(level.getServer(), defender);
            return false;
        }

        // afterSpawn and the spawn record run only for a defender that is really in the world.
        afterSpawn.accept(defender);
        GodTerritoryMilitaryManager.recordSuccessfulSpawn(level, CyriVanWorldData.get(level), node);
        return true;
    }

    /**
     * The leash reaches 8 blocks beyond the territory edge plus the configured range: with a
     * configured 16 and radius 10 it is 34. The outer max keeps the configured range as a floor.
     */
    private static double consecratedDefenderHomeRange(CyriVanWorldData.ConsecratedGroundNode node) {
        double configuredRange = GodTuning.consecratedGroundDefenderRange();
        return Math.max(configuredRange, node.radius() + configuredRange + 8.0D);
    }

    public static int maxConsecratedDefendersForNode(CyriVanWorldData.ConsecratedGroundNode node) {
        return GodTerritoryMilitaryManager.capacity(node);
    }

    /**
     * Dormant forms hold spawn slots: wind counts dormant guardians, plant counts dormant flowers,
     * both capped at capacity, and every other faith reserves none.
     */
    public static int reservedConsecratedDefenderSlots(ServerLevel level, CyriVanWorldData.ConsecratedGroundNode node) {
        int capacity = GodTerritoryMilitaryManager.capacity(node);
        return switch (node.godType()) {
            case WIND -> GodWindLogic.countDormantWindGuardians(level, node, capacity);
            case PLANT -> countDormantFloraBloomlingsForNode(level, node, capacity);
            default -> 0;
        };
    }

    /**
     * Counts bloomling flowers attached to this node's plant brambles. A flower counts when it
     * sits next to a recorded PLANT bramble inside the node and its FACING points back toward that
     * bramble, which is how tryMakeBloomlingDormant places them.
     */
    private static int countDormantFloraBloomlingsForNode(
            ServerLevel level,
            CyriVanWorldData.ConsecratedGroundNode node,
            int stopAt
    ) {
        if (node.godType() != GodType.PLANT || stopAt <= 0) {
            return 0;
        }
        CyriVanWorldData data = CyriVanWorldData.get(level);
        Set<BlockPos> counted = new HashSet<>();
        for (CyriVanWorldData.PlantBrambleSegment segment : data.plantBramblesView()) {
            if (segment.dimension() != node.dimension()
                    || segment.allegiance() != GodType.PLANT
                    || !isInsideConsecratedNodeColumn(node, segment.pos())) {
                continue;
            }
            for (Direction direction : Direction.values()) {
                BlockPos flowerPos = segment.pos().relative(direction);
                // The set keeps a flower touching two bramble segments from being counted twice;
                // unloaded neighbours are skipped rather than loaded.
                if (counted.contains(flowerPos) || !level.isLoaded(flowerPos)) {
                    continue;
                }
                BlockState state = level.getBlockState(flowerPos);
                if (state.is(GodBlocks.TERRA_BLOOMLING_FLOWER.get())
                        && state.getValue(DirectionalBlock.FACING) == direction.getOpposite()) {
                    counted.add(flowerPos.immutable());
                    // Stops as soon as stopAt is reached, since callers only need to know whether
                    // the cap is met.
                    if (counted.size() >= stopAt) {
                        return counted.size();
                    }
                }
            }
        }
        return counted.size();
    }

    /**
     * Reverses prepareConsecratedDefender: registry entry, team membership (only with a server),
     * every defender tag and route key, and persistence. It does not remove the mob; callers
     * discard it themselves if they need to.
     */
    public static void detachConsecratedDefender(MinecraftServer server, Mob defender) {
        GodTerritoryDefenderRegistry.unregister(server, defender);
        if (server != null) {
            GodAlignmentTeams.removeEntityFromAlignmentTeams(server, defender);
        }
        defender.getPersistentData().remove("cyrivan_consecrated_node");
        defender.getPersistentData().remove("cyrivan_consecrated_god");
        defender.getPersistentData().remove("cyrivan_consecrated_role");
        defender.getPersistentData().remove(DEFENDER_RETURNING);
        defender.getPersistentData().remove(DEFENDER_ROUTE_AT);
        defender.getPersistentData().remove(DEFENDER_ROUTE_POSITION);
        setMobPersistenceRequired(defender, false);
    }

    /**
     * False when the god tag is missing, so an untagged mob never matches any node.
     */
    private static boolean matchesConsecratedDefenderGod(Mob defender, CyriVanWorldData.ConsecratedGroundNode node) {
        return defender.getPersistentData().contains("cyrivan_consecrated_god")
                && node.godType().id().equals(defender.getPersistentData().getString("cyrivan_consecrated_god"));
    }

    /**
     * Matches by node id, so two nodes of the same faith keep separate defender groups.
     */
    public static boolean hasConsecratedNode(LivingEntity entity, CyriVanWorldData.ConsecratedGroundNode node) {
        return entity.getPersistentData().hasUUID("cyrivan_consecrated_node")
                && entity.getPersistentData().getUUID("cyrivan_consecrated_node").equals(node.id());
    }

    public static boolean hasConsecratedGod(LivingEntity entity, GodType godType) {
        return entity.getPersistentData().contains("cyrivan_consecrated_god")
                && godType.id().equals(entity.getPersistentData().getString("cyrivan_consecrated_god"));
    }

    /**
     * Recognises a defender by its god tag alone; the node-id tag is not needed.
     */
    public static boolean isConsecratedDefender(LivingEntity entity) {
        return entity != null && entity.getPersistentData().contains("cyrivan_consecrated_god");
    }

    /**
     * Creative and spectator players are always left alone. Otherwise a player is ignored only
     * when their alignment has the same faith as the defender's stored god; an unknown god id or
     * an unaligned player is not ignored.
     */
    public static boolean shouldIgnoreConsecratedDefenderTarget(Mob defender, ServerPlayer target) {
        if (!isConsecratedDefender(defender) || target == null) {
            return false;
        }
        if (target.isCreative() || target.isSpectator()) {
            return true;
        }

        GodType defenderGod = GodType.byId(defender.getPersistentData().getString("cyrivan_consecrated_god")).orElse(null);
        CyriVanSavedData.DivineAlignment alignment = CyriVanSavedData.get(target.serverLevel()).getAlignment(target.getUUID()).orElse(null);
        return defenderGod != null && alignment != null && alignment.godType() == defenderGod;
    }

    /**
     * The attacker is the causing entity if it is a mob, otherwise the direct entity if that is a
     * mob. Damage is cancelled only for player victims that the defender should ignore.
     */
    public static boolean shouldCancelConsecratedDefenderDamage(LivingEntity target, DamageSource source) {
        if (!(target instanceof ServerPlayer player) || source == null) {
            return false;
        }
        Entity attacker = source.getEntity();
        Entity direct = source.getDirectEntity();
        Mob defender = attacker instanceof Mob mob
                ? mob
                : direct instanceof Mob directMob ? directMob : null;
        return defender != null && shouldIgnoreConsecratedDefenderTarget(defender, player);
    }

    public static void clearConsecratedDefenders(MinecraftServer server, CyriVanWorldData.ConsecratedGroundNode node) {
        GodTerritoryLifecycle.clearLoadedDefenders(server, node);
    }

    /**
     * Euclidean distance on X and Z only; height has no effect.
     */
    public static double horizontalDistance(BlockPos a, BlockPos b) {
        double dx = a.getX() - b.getX();
        double dz = a.getZ() - b.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static int getConsecratedGroundRadiusCap(ServerLevel level, GodType godType) {
        return GodSupportLogic.getConsecratedGroundRadiusCap(level, godType);
    }

    private static int getConsecratedGroundTotalRadiusBudget(ServerLevel level, GodType godType) {
        return GodSupportLogic.getConsecratedGroundTotalRadiusBudget(level, godType);
    }

    /**
     * Ranks every node of the same faith, across all dimensions, by radius descending, then
     * strength descending, then id string, and sums radii down the ranking. The node is within
     * budget when the running sum at its entry fits. With budget 20 and radii 12, 8, 6, the sums
     * are 12, 20 and 26, so only the third is over. A node absent from the view is never within
     * budget.
     */
    private static boolean isConsecratedNodeWithinBudget(CyriVanWorldData data, CyriVanWorldData.ConsecratedGroundNode node, int totalRadiusBudget) {
        int consumed = 0;
        List<CyriVanWorldData.ConsecratedGroundNode> ranked = data.consecratedGroundView().stream()
                .filter(sibling -> sibling.godType() == node.godType())
                .sorted((left, right) -> {
                    int radiusCompare = Integer.compare(right.radius(), left.radius());
                    if (radiusCompare != 0) {
                        return radiusCompare;
                    }
                    int strengthCompare = Integer.compare(right.strength(), left.strength());
                    if (strengthCompare != 0) {
                        return strengthCompare;
                    }
                    return left.id().toString().compareTo(right.id().toString());
                })
                .toList();

        for (CyriVanWorldData.ConsecratedGroundNode candidate : ranked) {
            consumed += candidate.radius();
            if (candidate.id().equals(node.id())) {
                return consumed <= totalRadiusBudget;
            }
        }
        return false;
    }

    /**
     * Pressure is the number of nodes of other faiths within 48 blocks. Strength rises by 1 only
     * when a god of this faith is praying nearby and the node is within budget; rivals drain it
     * only when it is over budget, by one point per rival. Over budget with 2 rivals gives a delta
     * of -2 per tick, even with a praying god.
     */
    private static boolean tickConsecratedGroundStrength(MinecraftServer server, CyriVanWorldData data, CyriVanWorldData.ConsecratedGroundNode node) {
        List<CyriVanWorldData.ConsecratedGroundNode> nearby = data.nodesNear(node.dimension(), node.center(), 48.0D);
        int pressure = 0;
        for (CyriVanWorldData.ConsecratedGroundNode other : nearby) {
            if (other.id().equals(node.id()) || other.godType() == node.godType()) {
                continue;
            }
            pressure++;
        }

        boolean godNearby = isConsecratingGodNearby(server, node);
        int totalRadiusBudget = getConsecratedGroundTotalRadiusBudget(server.getLevel(node.dimension()), node.godType());
        boolean withinBudget = isConsecratedNodeWithinBudget(data, node, totalRadiusBudget);
        int delta = godNearby && withinBudget ? 1 : 0;
        if (pressure > 0 && !withinBudget) {
            delta -= pressure;
        }
        if (delta == 0) {
            return false;
        }

        // Strength stays within 0..100; a node already at 100 gaining 1 clamps to 100 and reports
        // no change.
        int nextStrength = Mth.clamp(node.strength() + delta, 0, 100);
        if (nextStrength == node.strength()) {
            return false;
        }

        // Reaching zero removes the territory through the expiry path instead of storing a zero
        // strength.
        if (nextStrength <= 0) {
            removeConsecratedGroundNode(server, data, node);
            return true;
        }

        node.setStrength(nextStrength);
        return true;
    }

    /**
     * Only a player whose alignment has the GOD role and the node's faith (never FUNGAL), standing
     * within 32 blocks (1024 squared) and praying, counts.
     */
    private static boolean isConsecratingGodNearby(MinecraftServer server, CyriVanWorldData.ConsecratedGroundNode node) {
        ServerLevel level = server.getLevel(node.dimension());
        if (level == null) {
            return false;
        }
        for (ServerPlayer player : level.players()) {
            CyriVanSavedData.DivineAlignment alignment = CyriVanSavedData.get(level).getAlignment(player.getUUID()).orElse(null);
            if (alignment == null || alignment.role() != DivineRole.GOD || alignment.godType() != node.godType() || alignment.godType() == GodType.FUNGAL) {
                continue;
            }
            if (player.blockPosition().distSqr(node.center()) <= 1024.0D && GodSharedLogic.isPraying(player)) {
                return true;
            }
        }
        return false;
    }

    private static void emitConsecratedGroundParticles(ServerLevel level, CyriVanWorldData.ConsecratedGroundNode node) {
        // Runs on one game tick in ten to keep particle traffic low.
        if (level.getGameTime() % 10L != 0L) {
            return;
        }

        DustParticleOptions dust = consecratedGroundDust(node.godType());
        // The ring sits a quarter block inside the edge, with a floor of 1 block for tiny nodes.
        double radius = Math.max(1.0D, node.radius() - 0.25D);
        for (int i = 0; i < 6; i++) {
            // Six points 60 degrees apart, plus a spin of (time mod 40)/40 radians. Because this
            // runs every 10 ticks, the spin only takes the values 0, 0.25, 0.5 and 0.75.
            double angle = ((Math.PI * 2.0D) / 6.0D * i) + ((level.getGameTime() % 40L) / 40.0D);
            double x = node.center().getX() + 0.5D + Math.cos(angle) * radius;
            double z = node.center().getZ() + 0.5D + Math.sin(angle) * radius;
            // Each particle sits 0.15 above the highest motion-blocking block in its column,
            // leaves ignored, so the ring follows the terrain.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(x), Mth.floor(z));
            GodEvents.broadcastServerParticles(level, dust, x, y + 0.15D, z, 1, 0.03D, 0.02D, 0.03D, 0.0D);
        }
    }

    private static DustParticleOptions consecratedGroundDust(GodType godType) {
        // Faith colour at scale 1.0, or 1.1 for UNDEATH.
        return new DustParticleOptions(FaithColors.vector(godType), godType == GodType.UNDEATH ? 1.1F : 1.0F);
    }

    /**
     * Used when strength reaches zero; removal goes through the shared territory lifecycle with
     * the EXPIRED reason.
     */
    public static void removeConsecratedGroundNode(MinecraftServer server, CyriVanWorldData data, CyriVanWorldData.ConsecratedGroundNode node) {
        GodTerritoryLifecycle.removeTerritory(
                server,
                data,
                node,
                GodTerritoryLifecycle.RemovalReason.EXPIRED
        );
    }

    /**
     * Drops stored plant records (vines, snares, brambles, water blooms, regrowth sites) of this
     * level's dimension that lie inside the removed node's column, unless another node of the same
     * faith still covers the spot. Each loop walks a copy because the removals change the stored
     * collections. Only records are removed here; blocks stay as they are.
     */
    static void clearStoredTerritoryVisualRecords(
            ServerLevel level,
            CyriVanWorldData data,
            CyriVanWorldData.ConsecratedGroundNode node
    ) {
        for (CyriVanWorldData.PlantVineColumn column : new ArrayList<>(data.plantVinesView())) {
            if (column.dimension() == level.dimension()
                    && isInsideConsecratedNodeColumn(node, column.base())
                    && !isProtectedByOtherSameFaithNode(data, node, column.base())) {
                data.removePlantVine(column.id());
            }
        }
        for (CyriVanWorldData.PlantSnareTrap trap : new ArrayList<>(data.plantSnaresView())) {
            if (trap.dimension() == level.dimension()
                    && isInsideConsecratedNodeColumn(node, trap.base())
                    && !isProtectedByOtherSameFaithNode(data, node, trap.base())) {
                data.removePlantSnare(trap.dimension(), trap.base());
            }
        }
        for (CyriVanWorldData.PlantBrambleSegment segment : new ArrayList<>(data.plantBramblesView())) {
            if (segment.dimension() == level.dimension()
                    && isInsideConsecratedNodeColumn(node, segment.pos())
                    && !isProtectedByOtherSameFaithNode(data, node, segment.pos())) {
                data.removePlantBramble(segment.dimension(), segment.pos());
            }
        }
        for (CyriVanWorldData.PlantWaterBloomSite site : new ArrayList<>(data.plantWaterBloomsView())) {
            if (site.dimension() == level.dimension()
                    && isInsideConsecratedNodeColumn(node, site.pos())
                    && !isProtectedByOtherSameFaithNode(data, node, site.pos())) {
                data.removePlantWaterBloom(site.dimension(), site.pos());
            }
        }
        for (CyriVanWorldData.PlantRegrowthSite site : new ArrayList<>(data.plantRegrowthSitesView())) {
            if (site.dimension() == level.dimension()
                    && isInsideConsecratedNodeColumn(node, site.pos())
                    && !isProtectedByOtherSameFaithNode(data, node, site.pos())) {
                data.removePlantRegrowth(site.dimension(), site.pos());
            }
        }
    }

    /**
     * True when a different node of the same faith and dimension also covers pos horizontally.
     */
    private static boolean isProtectedByOtherSameFaithNode(
            CyriVanWorldData data,
            CyriVanWorldData.ConsecratedGroundNode removed,
            BlockPos pos
    ) {
        for (CyriVanWorldData.ConsecratedGroundNode candidate : data.consecratedGroundView()) {
            if (!candidate.id().equals(removed.id())
                    && candidate.godType() == removed.godType()
                    && candidate.dimension() == removed.dimension()
                    && isInsideConsecratedNodeColumn(candidate, pos)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the block to put in place of a territory visual of the given faith, or null to leave
     * the block alone. Air is never replaced, and faiths without a case here have nothing to
     * clear.
     */
    static BlockState territoryVisualReplacement(GodType godType, BlockState state) {
        if (state.isAir()) {
            return null;
        }
        if (godType == GodType.LIFE && state.is(Blocks.LIGHT)) {
            return Blocks.AIR.defaultBlockState();
        }
        if (godType == GodType.PLANT && isPlantTerritoryVisualBlock(state)) {
            return Blocks.AIR.defaultBlockState();
        }
        if (godType == GodType.WATER && state.is(GodBlocks.WATER_SURFACE_COLLIDER.get())) {
            return Blocks.AIR.defaultBlockState();
        }
        if (godType == GodType.WIND && state.is(GodBlocks.WIND_GUARDIAN_DORMANT.get())) {
            return Blocks.AIR.defaultBlockState();
        }
        if (godType == GodType.FUNGAL) {
            return fungalTerritoryVisualReplacement(state);
        }
        return null;
    }

    private static boolean isPlantTerritoryVisualBlock(BlockState state) {
        return state.is(GodBlocks.PLANT_VINE.get())
                || state.is(GodBlocks.PLANT_TENTACLE.get())
                || state.is(GodBlocks.PLANT_SNARE.get())
                || GodPlantLogic.isPlantBrambleState(state)
                || state.is(GodBlocks.PLANT_WATER_BLOOM.get())
                || state.is(GodBlocks.TERRA_BLOOMLING_FLOWER.get());
    }

    /**
     * Fungal growth becomes air, infested dirt, stone and wood revert to dirt, stone and oak log,
     * and infested caps become air. Any other block returns null.
     */
    private static BlockState fungalTerritoryVisualReplacement(BlockState state) {
        if (state.is(GodBlocks.FUNGAL_MULCH.get())
                || state.is(GodBlocks.FUNGAL_SPORE_POD.get())
                || state.is(GodBlocks.FUNGAL_VEINS.get())
                || state.is(GodBlocks.FUNGAL_BIOMASS.get())
                || state.is(GodBlocks.FUNGAL_COLONY_CORE.get())
                || state.is(GodBlocks.FUNGAL_MUSHROOM.get())
                || state.is(GodBlocks.FUNGAL_GIANT_MUSHROOM.get())
                || state.is(GodBlocks.RED_FUNGAL_GIANT_MUSHROOM.get())
                || state.is(GodBlocks.FUNGAL_ELDER_MUSHROOM.get())) {
            return Blocks.AIR.defaultBlockState();
        }
        if (state.is(GodBlocks.FUNGAL_INFESTED_EARTH.get())) {
            return Blocks.DIRT.defaultBlockState();
        }
        if (state.is(GodBlocks.FUNGAL_INFESTED_STONE.get())) {
            return Blocks.STONE.defaultBlockState();
        }
        if (state.is(GodBlocks.FUNGAL_INFESTED_WOOD.get())) {
            return Blocks.OAK_LOG.defaultBlockState();
        }
        if (state.is(GodBlocks.FUNGAL_INFESTED_BROWN_CAP.get())
                || state.is(GodBlocks.FUNGAL_INFESTED_RED_CAP.get())) {
            return Blocks.AIR.defaultBlockState();
        }
        return null;
    }

    /**
     * Resolves the tagged node id only if the node belongs to this level's dimension; an untagged
     * entity, a missing node or a node elsewhere gives null.
     */
    public static CyriVanWorldData.ConsecratedGroundNode getConsecratedNodeForDefender(ServerLevel level, LivingEntity entity) {
        if (!entity.getPersistentData().hasUUID("cyrivan_consecrated_node")) {
            return null;
        }
        UUID nodeId = entity.getPersistentData().getUUID("cyrivan_consecrated_node");
        return CyriVanWorldData.get(level).consecratedGroundById(nodeId)
                .filter(node -> node.dimension() == level.dimension())
                .orElse(null);
    }

    /**
     * Maps each essence item to its faith; any other stack gives null, and no FUNGAL essence is
     * checked here.
     */
    public static GodType getEssenceGodType(ItemStack stack) {
        if (stack.is(GodItems.UNDEATH_ESSENCE.get())) {
            return GodType.UNDEATH;
        }
        if (stack.is(GodItems.LIFE_ESSENCE.get())) {
            return GodType.LIFE;
        }
        if (stack.is(GodItems.PLANT_ESSENCE.get())) {
            return GodType.PLANT;
        }
        if (stack.is(GodItems.WATER_ESSENCE.get())) {
            return GodType.WATER;
        }
        if (stack.is(GodItems.FIRE_ESSENCE.get())) {
            return GodType.FIRE;
        }
        if (stack.is(GodItems.WIND_ESSENCE.get())) {
            return GodType.WIND;
        }
        if (stack.is(GodItems.END_ESSENCE.get())) {
            return GodType.END;
        }
        return null;
    }

    private static void faceEntityDirectly(Mob mob, LivingEntity target) {
        // Aims from the mob's mid-height to the target's mid-height, so pitch follows the
        // difference in body centers rather than feet.
        Vec3 toward = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D)
                .subtract(mob.position().add(0.0D, mob.getBbHeight() * 0.5D, 0.0D));
        if (toward.lengthSqr() < 1.0E-4D) {
            return;
        }
        // atan2(z, x) minus 90 degrees gives Minecraft yaw, where 0 faces +Z: a target due +Z
        // gives atan2(1,0) = 90, minus 90 = 0. Pitch is negated, so looking up gives a negative
        // value.
        float yaw = (float) (Mth.atan2(toward.z, toward.x) * (180.0D / Math.PI)) - 90.0F;
        float horizontal = Mth.sqrt((float) (toward.x * toward.x + toward.z * toward.z));
        float pitch = (float) -(Mth.atan2(toward.y, horizontal) * (180.0D / Math.PI));
        mob.setYRot(yaw);
        mob.setYHeadRot(yaw);
        mob.setYBodyRot(yaw);
        mob.setXRot(pitch);
    }

    /**
     * Scans 13 by 3 by 13 blocks (±6 across, ±1 up and down) for cover blocks the bloomling can
     * occupy that also block the target's line of sight. The score favours cover near the
     * bloomling and far from the target: cover 4 blocks away (16) with the target 10 away (100)
     * scores 16 - 15 = 1 plus spread penalty. Null when nothing qualifies.
     */
    static BlockPos findFloraBloomlingCoverPosition(ServerLevel level, TerraBloomlingEntity bloomling, LivingEntity target) {
        BlockPos bloomlingPos = bloomling.blockPosition();
        BlockPos bestCover = null;
        double bestScore = Double.MAX_VALUE;
        int range = Mth.ceil(6.0D);
        Vec3 targetPos = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D);

        for (BlockPos coverBlockPos : BlockPos.betweenClosed(
                bloomlingPos.offset(-range, -1, -range),
                bloomlingPos.offset(range, 1, range))) {
            if (!isBloomlingCoverBlock(level, coverBlockPos) || !canFloraBloomlingOccupyCover(level, coverBlockPos)) {
                continue;
            }

            Vec3 coverCenter = Vec3.atCenterOf(coverBlockPos);
            if (!isFloraBloomlingCoverProtected(level, coverBlockPos, coverCenter, targetPos)) {
                continue;
            }

            double coverDistanceSq = coverBlockPos.distSqr(bloomlingPos);
            double targetDistanceSq = coverCenter.distanceToSqr(targetPos);
            double score = coverDistanceSq
                    - targetDistanceSq * 0.15D
                    + bloomlingSpreadPenalty(level, bloomling, coverBlockPos);
            if (score < bestScore) {
                bestScore = score;
                bestCover = coverBlockPos.immutable();
            }
        }

        return bestCover;
    }

    /**
     * Three tiers: a recorded bramble cluster first, then a block scan near the center, then a
     * heightmap surface scan.
     */
    private static BlockPos findFloraBloomlingSpawnPosition(ServerLevel level, CyriVanWorldData.ConsecratedGroundNode node) {
        BlockPos brambleSpawn = findFloraBloomlingBrambleClusterSpawnPosition(level, node);
        if (brambleSpawn != null) {
            return brambleSpawn;
        }

        BlockPos center = node.center();
        // Scan half-width is the node radius clamped to 2..6, so radius 10 scans ±6 and radius 1
        // scans ±2, though candidates outside the radius are still dropped.
        int range = Math.max(2, Math.min(node.radius(), 6));
        List<BlockPos> candidates = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-range, -1, -range), center.offset(range, 1, range))) {
            BlockPos candidate = pos.immutable();
            if (horizontalDistance(center, candidate) > node.radius()) {
                continue;
            }
            // Cover blocks only need free space above, since the bloomling sits inside them; other
            // blocks need two passable blocks and a sturdy floor.
            if (isBloomlingCoverBlock(level, candidate) ? !canFloraBloomlingOccupyCover(level, candidate)
                    : !canFloraBloomlingOccupy(level, candidate)) {
                continue;
            }
            // A spot qualifies only inside cover, within 2 blocks of cover horizontally, or above
            // moss, bramble or dirt.
            boolean nearCover = isBloomlingCoverBlock(level, candidate)
                    || isAdjacentToBloomlingCover(level, candidate)
                    || isNearPlantGround(level, candidate);
            if (!nearCover) {
                continue;
            }
            candidates.add(candidate);
        }

        if (candidates.isEmpty()) {
            return findFloraBloomlingSurfaceSpawnPosition(level, node);
        }
        // Scores are the squared distance to the center with bonuses. Inside a bramble earns both
        // the -8 and the -6, since inside implies near, for -14 in all; next to cover earns -6 and
        // plant ground -2.
        candidates.sort(Comparator.comparingDouble(candidatePos -> {
            double distance = candidatePos.distSqr(center);
            boolean inBramble = isBloomlingCoverBlock(level, candidatePos);
            boolean nearBramble = inBramble || isAdjacentToBloomlingCover(level, candidatePos);
            boolean nearMoss = isNearPlantGround(level, candidatePos);
            double score = distance;
            if (inBramble) {
                score -= 8.0D;
            }
            if (nearBramble) {
                score -= 6.0D;
            }
            if (nearMoss) {
                score -= 2.0D;
            }
            return score;
        }));
        // Picks randomly among the best three, or among all when fewer exist, so repeated spawns
        // do not all stack on one block.
        return candidates.get(level.random.nextInt(Math.min(candidates.size(), 3)));
    }

    /**
     * Candidates are recorded PLANT brambles inside the node whose block is still a bramble and
     * that have room above. A spot with more cover within 2 blocks gains a 4-point bonus, and one
     * of the best six is picked at random.
     */
    private static BlockPos findFloraBloomlingBrambleClusterSpawnPosition(
            ServerLevel level,
            CyriVanWorldData.ConsecratedGroundNode node
    ) {
        List<BlockPos> candidates = new ArrayList<>();
        CyriVanWorldData data = CyriVanWorldData.get(level);
        for (CyriVanWorldData.PlantBrambleSegment segment : data.plantBramblesView()) {
            if (segment.dimension() != level.dimension() || segment.allegiance() != GodType.PLANT) {
                continue;
            }
            BlockPos pos = segment.pos();
            if (!isInsideConsecratedNodeColumn(node, pos)
                    || !GodPlantLogic.isPlantBrambleState(level.getBlockState(pos))
                    || !canFloraBloomlingOccupyCover(level, pos)) {
                continue;
            }
            candidates.add(pos.immutable());
        }

        if (candidates.isEmpty()) {
            return null;
        }
        candidates.sort(Comparator.comparingDouble(candidatePos -> {
            double score = candidatePos.distSqr(node.center());
            if (isAdjacentToBloomlingCover(level, candidatePos)) {
                score -= 4.0D;
            }
            return score;
        }));
        return candidates.get(level.random.nextInt(Math.min(candidates.size(), 6)));
    }

    /**
     * For each column within the radius, checks five heights from 2 below to 2 above the heightmap
     * surface, so it finds spots the ±1 block scan missed on uneven ground.
     */
    private static BlockPos findFloraBloomlingSurfaceSpawnPosition(ServerLevel level, CyriVanWorldData.ConsecratedGroundNode node) {
        BlockPos center = node.center();
        int range = Math.max(2, Math.min(node.radius(), 6));
        List<BlockPos> candidates = new ArrayList<>();
        for (int dx = -range; dx <= range; dx++) {
            for (int dz = -range; dz <= range; dz++) {
                BlockPos column = center.offset(dx, 0, dz);
                if (horizontalDistance(center, column) > node.radius()) {
                    continue;
                }

                int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.getX(), column.getZ());
                for (int yOffset = -2; yOffset <= 2; yOffset++) {
                    BlockPos candidate = new BlockPos(column.getX(), surfaceY + yOffset, column.getZ());
                    if (isBloomlingCoverBlock(level, candidate) ? !canFloraBloomlingOccupyCover(level, candidate)
                            : !canFloraBloomlingOccupy(level, candidate)) {
                        continue;
                    }

                    boolean nearCover = isBloomlingCoverBlock(level, candidate)
                            || isAdjacentToBloomlingCover(level, candidate)
                            || isNearPlantGround(level, candidate);
                    if (!nearCover) {
                        continue;
                    }
                    candidates.add(candidate);
                }
            }
        }

        if (candidates.isEmpty()) {
            return null;
        }

        candidates.sort(Comparator.comparingDouble(pos -> {
            double score = pos.distSqr(center);
            if (isBloomlingCoverBlock(level, pos)) {
                score -= 8.0D;
            }
            if (isAdjacentToBloomlingCover(level, pos)) {
                score -= 6.0D;
            }
            if (isNearPlantGround(level, pos)) {
                score -= 2.0D;
            }
            return score;
        }));

        return candidates.get(level.random.nextInt(Math.min(candidates.size(), 3)));
    }

    /**
     * The search range is 16 blocks across and ±1 vertically, up to 3267 blocks, limited to the
     * node's column when a node is given. Returns the occupiable cover with the lowest squared
     * distance plus spread penalty, or null.
     */
    static BlockPos findNearestBloomlingCoverPosition(ServerLevel level, TerraBloomlingEntity bloomling, CyriVanWorldData.ConsecratedGroundNode node) {
        BlockPos origin = bloomling.blockPosition();
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        int searchRange = Math.max(16, 6);
        for (BlockPos coverBlockPos : BlockPos.betweenClosed(
                origin.offset(-searchRange, -1, -searchRange),
                origin.offset(searchRange, 1, searchRange))) {
            if (node != null && !isInsideConsecratedNodeColumn(node, coverBlockPos)) {
                continue;
            }
            if (!isBloomlingCoverBlock(level, coverBlockPos) || !canFloraBloomlingOccupyCover(level, coverBlockPos)) {
                continue;
            }

            double score = coverBlockPos.distSqr(origin) + bloomlingSpreadPenalty(level, bloomling, coverBlockPos);
            if (score < bestScore) {
                bestScore = score;
                best = coverBlockPos.immutable();
            }
        }

        return best;
    }

    /**
     * Fallback chain: nearby cover, then the nearest recorded bramble, then ground near the given
     * node's center. With no node, ground near the nearest plant node's center is used, within the
     * node radius clamped to 3..10.
     */
    static BlockPos findBloomlingFloraHomePosition(ServerLevel level, TerraBloomlingEntity bloomling, CyriVanWorldData.ConsecratedGroundNode node, BlockPos nearbyCover) {
        if (nearbyCover != null) {
            return nearbyCover;
        }

        BlockPos brambleHome = findNearestKnownPlantBramble(level, bloomling.blockPosition(), node);
        if (brambleHome != null) {
            return brambleHome;
        }

        if (node != null) {
            return findBloomlingGroundNear(level, node.center(), Math.max(3, Math.min(node.radius(), 10)));
        }

        CyriVanWorldData.ConsecratedGroundNode nearestPlantNode = findNearestPlantConsecratedNode(level, bloomling.blockPosition());
        return nearestPlantNode == null ? null : findBloomlingGroundNear(
                level,
                nearestPlantNode.center(),
                Math.max(3, Math.min(nearestPlantNode.radius(), 10))
        );
    }

    /**
     * Discourages crowding by living bloomlings within about 5 blocks: under 1 block squared adds
     * 24; from 1 to 4 squared adds 12/d², so 6 at d²=2; from 4 to 16 adds 4/d, so about 1.33 at
     * d²=9. Beyond 4 blocks adds nothing.
     */
    private static double bloomlingSpreadPenalty(ServerLevel level, TerraBloomlingEntity bloomling, BlockPos candidate) {
        Vec3 candidateCenter = Vec3.atCenterOf(candidate);
        double penalty = 0.0D;
        for (TerraBloomlingEntity other : level.getEntitiesOfClass(TerraBloomlingEntity.class, new AABB(candidate).inflate(5.0D),
                neighbor -> neighbor != bloomling && neighbor.isAlive())) {
            double distanceSq = other.position().distanceToSqr(candidateCenter);
            if (distanceSq < 1.0D) {
                penalty += 24.0D;
            } else if (distanceSq < 4.0D) {
                penalty += 12.0D / distanceSq;
            } else if (distanceSq < 16.0D) {
                penalty += 4.0D / Math.sqrt(distanceSq);
            }
        }
        return penalty;
    }

    /**
     * Nearest recorded PLANT bramble whose block still exists, limited to the node's column when a
     * node is given; no distance limit.
     */
    private static BlockPos findNearestKnownPlantBramble(ServerLevel level, BlockPos origin, CyriVanWorldData.ConsecratedGroundNode node) {
        CyriVanWorldData data = CyriVanWorldData.get(level);
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (CyriVanWorldData.PlantBrambleSegment segment : data.plantBramblesView()) {
            if (segment.dimension() != level.dimension() || segment.allegiance() != GodType.PLANT) {
                continue;
            }
            BlockPos pos = segment.pos();
            if (node != null && !isInsideConsecratedNodeColumn(node, pos)) {
                continue;
            }
            if (!GodPlantLogic.isPlantBrambleState(level.getBlockState(pos))) {
                continue;
            }
            double distance = pos.distSqr(origin);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = pos.immutable();
            }
        }
        return best;
    }

    /**
     * Nearest PLANT node in this dimension by center distance, with no range limit; null if none.
     */
    private static CyriVanWorldData.ConsecratedGroundNode findNearestPlantConsecratedNode(ServerLevel level, BlockPos origin) {
        CyriVanWorldData data = CyriVanWorldData.get(level);
        CyriVanWorldData.ConsecratedGroundNode best = null;
        double bestDistance = Double.MAX_VALUE;
        for (CyriVanWorldData.ConsecratedGroundNode node : data.consecratedGroundView()) {
            if (node.dimension() != level.dimension() || node.godType() != GodType.PLANT) {
                continue;
            }
            double distance = node.center().distSqr(origin);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = node;
            }
        }
        return best;
    }

    /**
     * Scans a (2·range+1) square of columns at six heights (3 below to 2 above the surface). A
     * spot qualifies if it works as open ground or as cover; plant ground below takes 4 off its
     * score.
     */
    private static BlockPos findBloomlingGroundNear(ServerLevel level, BlockPos center, int range) {
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        for (int dx = -range; dx <= range; dx++) {
            for (int dz = -range; dz <= range; dz++) {
                BlockPos column = center.offset(dx, 0, dz);
                int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.getX(), column.getZ());
                for (int yOffset = -3; yOffset <= 2; yOffset++) {
                    BlockPos candidate = new BlockPos(column.getX(), surfaceY + yOffset, column.getZ());
                    if (!canFloraBloomlingOccupy(level, candidate) && !canFloraBloomlingOccupyCover(level, candidate)) {
                        continue;
                    }
                    double score = candidate.distSqr(center);
                    if (isNearPlantGround(level, candidate)) {
                        score -= 4.0D;
                    }
                    if (score < bestScore) {
                        bestScore = score;
                        best = candidate.immutable();
                    }
                }
            }
        }
        return best;
    }

    static void moveBloomlingDirectlyToward(TerraBloomlingEntity bloomling, Vec3 destination, double speed) {
        facePositionDirectly(bloomling, destination);
        // The drag speed is the requested speed times 0.16, capped at 0.18: speed 1.0 gives 0.16
        // in cover and about 0.0416 outside it.
        double dragSpeed = getBloomlingDragSpeed(bloomling, Math.min(0.18D, speed * 0.16D));
        pulseBloomlingDragToward(bloomling, destination, dragSpeed, bloomling.level().getGameTime());
    }

    static boolean isBloomlingInCover(ServerLevel level, BlockPos pos) {
        return isBloomlingInsideCoverBlock(level, pos);
    }

    private static boolean isAdjacentToBloomlingCover(ServerLevel level, BlockPos pos) {
        // Reach is 2, so the block 1 and 2 steps along each horizontal direction is checked, 8
        // positions in all.
        int reach = Math.max(1, 2);
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            for (int step = 1; step <= reach; step++) {
                if (!isBloomlingCoverBlock(level, pos.relative(direction, step))) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }

    private static boolean isBloomlingCoverBlock(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return TerraBloomlingLogic.isBloomlingCoverBlock(state);
    }

    /**
     * Plant ground means moss, bramble or any dirt-tagged block directly below.
     */
    private static boolean isNearPlantGround(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos.below()).is(Blocks.MOSS_BLOCK)
                || GodPlantLogic.isPlantBrambleState(level.getBlockState(pos.below()))
                || level.getBlockState(pos.below()).is(BlockTags.DIRT);
    }

    /**
     * Needs two stacked blocks that are replaceable or plant foliage, resting on a block with a
     * sturdy top face.
     */
    private static boolean canFloraBloomlingOccupy(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        BlockState aboveState = level.getBlockState(pos.above());
        boolean passableHere = state.canBeReplaced() || GodPlantLogic.isPlantFoliage(state);
        boolean passableAbove = aboveState.canBeReplaced() || GodPlantLogic.isPlantFoliage(aboveState);
        if (!passableHere || !passableAbove) {
            return false;
        }
        BlockState below = level.getBlockState(pos.below());
        return below.isFaceSturdy(level, pos.below(), Direction.UP);
    }

    /**
     * Inside a cover block only the block above must be passable; no floor is needed since the
     * cover holds the bloomling.
     */
    private static boolean canFloraBloomlingOccupyCover(ServerLevel level, BlockPos pos) {
        if (!isBloomlingCoverBlock(level, pos)) {
            return canFloraBloomlingOccupy(level, pos);
        }
        BlockState aboveState = level.getBlockState(pos.above());
        return aboveState.canBeReplaced() || GodPlantLogic.isPlantFoliage(aboveState);
    }

    /**
     * Casts a collider ray from the target's center to the cover center, ignoring fluids. If
     * nothing is hit the cover counts only when it is more than 3 blocks from the target (9
     * squared). If a block is hit, the cover counts when that block is this cover or another cover
     * block.
     */
    private static boolean isFloraBloomlingCoverProtected(ServerLevel level, BlockPos bramblePos, Vec3 candidateCenter, Vec3 targetPos) {
        if (!isBloomlingCoverBlock(level, bramblePos)) {
            return false;
        }
        BlockHitResult clip = level.clip(new ClipContext(
                targetPos,
                candidateCenter,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                CollisionContext.empty()));
        if (clip.getType() != HitResult.Type.BLOCK) {
            return candidateCenter.distanceToSqr(targetPos) > 9.0D;
        }
        return clip.getBlockPos().equals(bramblePos) || isBloomlingCoverBlock(level, clip.getBlockPos());
    }

    static void moveBloomlingTowardCover(ServerLevel level, TerraBloomlingEntity bloomling, BlockPos coverPos, long gameTime) {
        Vec3 destination = new Vec3(coverPos.getX() + 0.5D, coverPos.getY(), coverPos.getZ() + 0.5D);
        // Arrival needs the bloomling within about 0.42 blocks horizontally (0.18 squared) and
        // 0.35 vertically of the cover's bottom center.
        if (isBloomlingAtCoverPosition(bloomling, destination)) {
            settleBloomlingAtCover(level, bloomling);
            return;
        }
        facePositionDirectly(bloomling, destination);
        bloomling.getNavigation().stop();
        Vec3 towardCover = destination.subtract(bloomling.position());
        Vec3 horizontalTowardCover = new Vec3(towardCover.x, 0.0D, towardCover.z);
        if (horizontalTowardCover.lengthSqr() < 1.0E-4D && Math.abs(towardCover.y) < 0.08D) {
            return;
        }
        // The in-cover speed is 0.24, the larger of the two values, and about 0.0624 outside
        // cover.
        double dragSpeed = getBloomlingDragSpeed(bloomling, Math.max(0.24D, 0.16D));
        pulseBloomlingDragToward(bloomling, destination, dragSpeed, gameTime);
    }

    static void moveBloomlingTowardCombatPosition(ServerLevel level, TerraBloomlingEntity bloomling, BlockPos position, long gameTime) {
        // Cover positions reuse the cover routine, so they settle on arrival instead of merely
        // stopping.
        if (isBloomlingCoverBlock(level, position)) {
            moveBloomlingTowardCover(level, bloomling, position, gameTime);
            return;
        }

        Vec3 destination = Vec3.atBottomCenterOf(position);
        // Arrival within about 0.55 blocks (0.3 squared) ends the skitter and clears every anchor
        // and drag key.
        if (bloomling.position().distanceToSqr(destination) <= 0.3D) {
            clearBloomlingSkitterTarget(bloomling);
            clearBloomlingGroundDrag(bloomling);
            bloomling.getNavigation().stop();
            return;
        }

        facePositionDirectly(bloomling, destination);
        // The in-cover speed is 0.2208, and about 0.0574 outside cover.
        double dragSpeed = getBloomlingDragSpeed(bloomling, Math.max(0.2208D, 0.15D));
        pulseBloomlingDragToward(bloomling, destination, dragSpeed, gameTime);
    }

    private static boolean isBloomlingAtCoverPosition(TerraBloomlingEntity bloomling, Vec3 destination) {
        Vec3 offset = destination.subtract(bloomling.position());
        return offset.x * offset.x + offset.z * offset.z <= 0.18D
                && Math.abs(offset.y) <= 0.35D;
    }

    /**
     * Overload that never starts dormancy and clears any pending dormancy timer.
     */
    static void settleBloomlingAtCover(ServerLevel level, TerraBloomlingEntity bloomling) {
        settleBloomlingAtCover(level, bloomling, false);
    }

    /**
     * Ends dragging, damps velocity to 20%, and hangs all four tentacles from cover around its own
     * block if none is planted. Then it either advances the dormancy countdown or resets it.
     */
    static void settleBloomlingAtCover(ServerLevel level, TerraBloomlingEntity bloomling, boolean canBecomeDormant) {
        bloomling.setGroundDragPhase(0);
        bloomling.getPersistentData().remove("cyrivan_consecrated_bloomling_drag_until");
        bloomling.setDeltaMovement(bloomling.getDeltaMovement().scale(0.2D));
        if (countBloomlingTentacleAnchors(bloomling) == 0) {
            setBloomlingTentacleAnchors(level, bloomling, Vec3.atCenterOf(bloomling.blockPosition()), true, 4, bloomling.getId());
        }
        bloomling.getNavigation().stop();
        bloomling.hasImpulse = true;
        if (canBecomeDormant) {
            tryMakeBloomlingDormant(level, bloomling);
        } else {
            clearBloomlingDormantTimer(bloomling);
        }
    }

    /**
     * True when some nearby face could take a dormant flower right now.
     */
    static boolean canBloomlingBecomeDormantNearby(ServerLevel level, TerraBloomlingEntity bloomling) {
        return findBloomlingDormantPlacement(level, bloomling) != null;
    }

    static void clearBloomlingDormantTimer(TerraBloomlingEntity bloomling) {
        bloomling.getPersistentData().remove(BLOOMLING_DORMANT_READY_AT);
    }

    /**
     * Two-step countdown: the first call only starts a 60-tick wait (settling at tick 1000 makes
     * it ready at 1060). Later calls act only once that time passes and the bloomling is on the
     * ground, and a failed placement search retries 20 ticks later.
     */
    private static void tryMakeBloomlingDormant(ServerLevel level, TerraBloomlingEntity bloomling) {
        long gameTime = level.getGameTime();
        long readyAt = bloomling.getPersistentData().getLong(BLOOMLING_DORMANT_READY_AT);
        if (readyAt <= 0L) {
            bloomling.getPersistentData().putLong(BLOOMLING_DORMANT_READY_AT, gameTime + BLOOMLING_DORMANT_SETTLE_TICKS);
            return;
        }
        if (gameTime < readyAt || !bloomling.onGround()) {
            return;
        }

        BloomlingDormantPlacement placement = findBloomlingDormantPlacement(level, bloomling);
        if (placement == null) {
            bloomling.getPersistentData().putLong(BLOOMLING_DORMANT_READY_AT, gameTime + 20L);
            return;
        }

        BlockPos dormantPos = placement.pos();
        // Flag 3 updates neighbours and clients. The flower then counts as a reserved slot through
        // countDormantFloraBloomlingsForNode, so the node does not spawn a replacement at once.
        level.setBlock(dormantPos, placement.state(), 3);
        GodEvents.broadcastServerParticles(
                level,
                ParticleTypes.HAPPY_VILLAGER,
                dormantPos.getX() + 0.5D,
                dormantPos.getY() + 0.5D,
                dormantPos.getZ() + 0.5D,
                8,
                0.16D,
                0.16D,
                0.16D,
                0.02D
        );
        bloomling.playSound(SoundEvents.GRASS_PLACE, 0.7F, 1.1F);
        // The registry and team entries are dropped before discard so the bloomling leaves no
        // defender entry behind.
        GodTerritoryDefenderRegistry.unregister(level.getServer(), bloomling);
        GodAlignmentTeams.removeEntityFromAlignmentTeams(level.getServer(), bloomling);
        bloomling.discard();
    }

    /**
     * Tries each support block around the bloomling. The score adds the placement's distance,
     * crowding and exposure; the exposure uses the reverse of FACING, the direction the flower
     * sticks out. Supports on plant ground get -8 and cover supports get -4. Null when no support
     * accepts a flower.
     */
    private static BloomlingDormantPlacement findBloomlingDormantPlacement(ServerLevel level, TerraBloomlingEntity bloomling) {
        BloomlingDormantPlacement best = null;
        double bestScore = Double.MAX_VALUE;
        for (BlockPos support : findBloomlingDormantSupportCandidates(bloomling.blockPosition())) {
            CyriVanWorldData.ConsecratedGroundNode node = getConsecratedGroundNode(level, support);
            boolean bloomlingCover = isBloomlingCoverBlock(level, support);
            if (!bloomlingCover && !canSupportDormantBloomling(level, support)) {
                continue;
            }
            BloomlingDormantPlacement placement = findBloomlingDormantPlacementOnSupport(level, support, bloomling);
            if (placement == null) {
                continue;
            }

            double score = placement.pos().distSqr(bloomling.blockPosition())
                    + bloomlingDormantCrowdingPenalty(level, bloomling, placement.pos())
                    + bloomlingDormantExposurePenalty(level, placement.pos(), placement.state().getValue(DirectionalBlock.FACING).getOpposite());
            if (node != null && node.godType() == GodType.PLANT) {
                score -= 8.0D;
            }
            if (bloomlingCover) {
                score -= 4.0D;
            }
            if (score < bestScore) {
                bestScore = score;
                best = placement;
            }
        }
        return best;
    }

    /**
     * A support must be solid, dry, not a damaging block, and have at least one sturdy face.
     */
    private static boolean canSupportDormantBloomling(ServerLevel level, BlockPos support) {
        BlockState state = level.getBlockState(support);
        if (state.isAir() || state.canBeReplaced() || !state.getFluidState().isEmpty()
                || isBloomlingDamagingGripBlock(level, support, state)) {
            return false;
        }
        for (Direction direction : Direction.values()) {
            if (state.isFaceSturdy(level, support, direction)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The bloomling's own block with the blocks above and below it, plus the four horizontal
     * neighbours at each of those three heights: 15 positions.
     */
    private static List<BlockPos> findBloomlingDormantSupportCandidates(BlockPos base) {
        List<BlockPos> candidates = new ArrayList<>();
        addBloomlingDormantSupportCandidate(candidates, base);
        addBloomlingDormantSupportCandidate(candidates, base.above());
        addBloomlingDormantSupportCandidate(candidates, base.below());
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            addBloomlingDormantSupportCandidate(candidates, base.relative(direction));
            addBloomlingDormantSupportCandidate(candidates, base.above().relative(direction));
            addBloomlingDormantSupportCandidate(candidates, base.below().relative(direction));
        }
        return candidates;
    }

    private static void addBloomlingDormantSupportCandidate(List<BlockPos> candidates, BlockPos pos) {
        BlockPos immutable = pos.immutable();
        if (!candidates.contains(immutable)) {
            candidates.add(immutable);
        }
    }

    /**
     * Tries all six faces of the support. The free block must be replaceable and the flower must
     * be able to survive there; the score is crowding plus exposure, with 0.5 added for an upward
     * flower. Ties keep the first face tried, and the start index is the facing's ordinal mod 6: a
     * bloomling facing NORTH (ordinal 2) tries SOUTH, WEST, EAST, DOWN, UP, NORTH in that order.
     */
    private static BloomlingDormantPlacement findBloomlingDormantPlacementOnSupport(ServerLevel level, BlockPos support, TerraBloomlingEntity bloomling) {
        Direction[] directions = {
                Direction.UP,
                Direction.NORTH,
                Direction.SOUTH,
                Direction.WEST,
                Direction.EAST,
                Direction.DOWN
        };
        Direction start = bloomling.getDirection();
        int offset = Math.floorMod(start.ordinal(), directions.length);
        BloomlingDormantPlacement best = null;
        double bestScore = Double.MAX_VALUE;
        for (int i = 0; i < directions.length; i++) {
            Direction outward = directions[(i + offset) % directions.length];
            BlockPos pos = support.relative(outward);
            if (!level.getBlockState(pos).canBeReplaced()) {
                continue;
            }
            BlockState state = GodBlocks.TERRA_BLOOMLING_FLOWER.get().defaultBlockState()
                    .setValue(DirectionalBlock.FACING, outward.getOpposite());
            if (!state.canSurvive(level, pos)) {
                continue;
            }

            double score = bloomlingDormantCrowdingPenalty(level, bloomling, pos)
                    + bloomlingDormantExposurePenalty(level, pos, outward)
                    + (outward == Direction.UP ? 0.5D : 0.0D);
            if (score < bestScore) {
                bestScore = score;
                best = new BloomlingDormantPlacement(pos.immutable(), state);
            }
        }
        return best;
    }

    /**
     * Adds 30/d² for every bloomling flower in the 7-block cube, with d² floored at 1, so a flower
     * 2 blocks away adds 7.5 and an adjacent one adds 30.
     */
    private static double bloomlingDormantCrowdingPenalty(ServerLevel level, TerraBloomlingEntity bloomling, BlockPos pos) {
        double penalty = bloomlingSpreadPenalty(level, bloomling, pos);
        for (BlockPos nearby : BlockPos.betweenClosed(pos.offset(-3, -3, -3), pos.offset(3, 3, 3))) {
            if (!level.getBlockState(nearby).is(GodBlocks.TERRA_BLOOMLING_FLOWER.get())) {
                continue;
            }
            double distanceSq = Math.max(1.0D, nearby.distSqr(pos));
            penalty += 30.0D / distanceSq;
        }
        return penalty;
    }

    /**
     * A solid block directly in front of the flower adds 18, one two blocks out adds 6, and a
     * downward flower adds 1.5.
     */
    private static double bloomlingDormantExposurePenalty(ServerLevel level, BlockPos pos, Direction outward) {
        double penalty = 0.0D;
        BlockPos firstOutside = pos.relative(outward);
        BlockPos secondOutside = firstOutside.relative(outward);
        if (!level.getBlockState(firstOutside).canBeReplaced()) {
            penalty += 18.0D;
        }
        if (!level.getBlockState(secondOutside).canBeReplaced()) {
            penalty += 6.0D;
        }
        if (outward == Direction.DOWN) {
            penalty += 1.5D;
        }
        return penalty;
    }

    /**
     * A chosen dormant spot: the block position and the oriented flower state to place there.
     */
    private static record BloomlingDormantPlacement(BlockPos pos, BlockState state) {
    }

    private static double getBloomlingDragSpeed(TerraBloomlingEntity bloomling, double coveredSpeed) {
        if (bloomling.level() instanceof ServerLevel level
                && isBloomlingInsideCoverBlock(level, bloomling.blockPosition())) {
            return coveredSpeed;
        }
        return coveredSpeed * BLOOMLING_EXPOSED_DRAG_SPEED_MULTIPLIER;
    }

    /**
     * Counts as in cover when a cover block is at the feet or at head height.
     */
    private static boolean isBloomlingInsideCoverBlock(ServerLevel level, BlockPos pos) {
        return isBloomlingCoverBlock(level, pos) || isBloomlingCoverBlock(level, pos.above());
    }

    /**
     * One drag step. It stops vanilla navigation, picks a crawl target, lays four anchors toward
     * it, and sets velocity from the anchor pull. Drag and route state are cleared once the
     * bloomling is within 0.01 horizontally and 0.08 vertically.
     */
    private static void pulseBloomlingDragToward(TerraBloomlingEntity bloomling, Vec3 destination, double dragSpeed, long gameTime) {
        bloomling.getNavigation().stop();
        Vec3 offset = destination.subtract(bloomling.position());
        Vec3 horizontal = new Vec3(offset.x, 0.0D, offset.z);
        if (horizontal.lengthSqr() < 1.0E-4D && Math.abs(offset.y) < 0.08D) {
            clearBloomlingGroundDrag(bloomling);
            return;
        }

        // A drag cycle lasts 17 ticks; attemptIndex moves on every 17 ticks of the bloomling's own
        // tick count, which changes the anchor layout over time.
        int cycleTicks = Math.max(1, 17);
        ServerLevel serverLevel = bloomling.level() instanceof ServerLevel level ? level : null;
        Vec3 anchorDestination = getBloomlingTentacleAnchorDestination(serverLevel, bloomling, destination);
        int attemptIndex = Math.floorDiv(bloomling.tickCount, cycleTicks);
        Vec3 routedHorizontal = new Vec3(anchorDestination.x - bloomling.getX(), 0.0D, anchorDestination.z - bloomling.getZ());
        Vec3 direction = routedHorizontal.lengthSqr() > 1.0E-4D
                ? routedHorizontal.normalize()
                : horizontal.lengthSqr() > 1.0E-4D ? horizontal.normalize() : Vec3.ZERO;
        setBloomlingTentacleAnchors(serverLevel, bloomling, anchorDestination, false, 4, attemptIndex, direction);
        // When the body has stopped making progress, retry once with a fresh anchor layout.
        if (serverLevel != null && updateBloomlingAnchorMemory(bloomling, gameTime)) {
            // attemptIndex plus one gives a different layout, and the anchors just marked bad
            // carry a penalty in it.
            setBloomlingTentacleAnchors(serverLevel, bloomling, anchorDestination, false, 4, attemptIndex + 1, direction);
        }
        // Phase 2 marks active dragging; updateBloomlingAnchorMemory reads it on the next pulse to
        // tell whether the bloomling was trying to move.
        bloomling.setGroundDragPhase(2);
        int plantedTentacles = countBloomlingTentacleAnchors(bloomling);
        // Marks the drag as lasting to the end of this cycle.
        bloomling.getPersistentData().putLong("cyrivan_consecrated_bloomling_drag_until", gameTime + cycleTicks);

        Vec3 dragVelocity = getBloomlingAnchorPullVelocity(bloomling, direction, offset, dragSpeed);
        // With no usable pull, horizontal speed drops to 35% and any upward motion is cancelled,
        // so the body settles instead of drifting.
        if (dragVelocity.lengthSqr() <= 0.00001D) {
            Vec3 current = bloomling.getDeltaMovement();
            bloomling.setDeltaMovement(current.x * 0.35D,
                    Math.min(current.y, 0.0D),
                    current.z * 0.35D);
            bloomling.hasImpulse = true;
            return;
        }
        // Fewer anchors weaken the pull: the planted count divided by 4, clamped to 0.65..1. Two
        // anchors give 0.65, three give 0.75, and zero is treated as one, which also clamps to
        // 0.65.
        dragVelocity = dragVelocity.scale(Mth.clamp(Math.max(1, plantedTentacles) / 4.0D,
                0.65D,
                1.0D));
        bloomling.setDeltaMovement(dragVelocity.x, dragVelocity.y, dragVelocity.z);
        // Against a wall with at least one anchor, horizontal speed drops to 72% and at least
        // 0.045 upward is kept so the body can creep up.
        if (bloomling.horizontalCollision
                && dragVelocity.y >= 0.0D
                && plantedTentacles > 0) {
            bloomling.setDeltaMovement(
                    dragVelocity.x * 0.72D,
                    Math.max(dragVelocity.y, 0.045D),
                    dragVelocity.z * 0.72D);
        }
        bloomling.hasImpulse = true;
    }

    /**
     * Adds the vectors from the body's middle to each anchor's grip point, weighted by how well
     * their horizontal part lines up with the desired direction (dot product clamped to 0..1).
     * Anchors at the body or beyond reach are skipped, and so are anchors pointing backward,
     * unless the bloomling is on a wall and the anchor is more than 0.35 above. The result is the
     * horizontal pull direction times dragSpeed plus a separate vertical term.
     */
    private static Vec3 getBloomlingAnchorPullVelocity(TerraBloomlingEntity bloomling, Vec3 desiredDirection, Vec3 desiredOffset, double dragSpeed) {
        if (!(bloomling.level() instanceof ServerLevel level)) {
            return Vec3.ZERO;
        }
        Vec3 pull = Vec3.ZERO;
        int anchors = 0;
        Vec3 body = bloomling.position().add(0.0D, bloomling.getBbHeight() * 0.5D, 0.0D);
        Vec3 desiredHorizontal = desiredDirection.lengthSqr() > 1.0E-4D ? desiredDirection.normalize() : Vec3.ZERO;
        for (int i = 0; i < 4; i++) {
            BlockPos anchor = bloomling.getTentacleAnchor(i).orElse(null);
            if (anchor == null) {
                continue;
            }

            Vec3 anchorPull = getBloomlingTentacleGripPoint(level, bloomling, anchor).subtract(body);
            if (anchorPull.lengthSqr() <= 1.0E-4D || anchorPull.lengthSqr() > BLOOMLING_TENTACLE_MAX_REACH_SQ) {
                continue;
            }
            Vec3 anchorHorizontal = new Vec3(anchorPull.x, 0.0D, anchorPull.z);
            double alignment = desiredHorizontal.lengthSqr() <= 1.0E-4D || anchorHorizontal.lengthSqr() <= 1.0E-4D
                    ? 0.0D
                    : anchorHorizontal.normalize().dot(desiredHorizontal);
            boolean wantsDown = desiredOffset.y < -0.18D;
            // An alignment of 0.05 or less is treated as behind, unless this is the wall-climb
            // case.
            if (alignment <= 0.05D && !(bloomling.horizontalCollision && !wantsDown && anchorPull.y > 0.35D)) {
                continue;
            }
            double pullWeight = Mth.clamp(alignment, 0.0D, 1.0D);
            // In the wall-climb case a high anchor gets at least 0.45 weight even when it points
            // sideways or backward.
            if (bloomling.horizontalCollision && !wantsDown && anchorPull.y > 0.35D) {
                pullWeight = Math.max(pullWeight, 0.45D);
            }
            pull = pull.add(anchorPull.scale(pullWeight));
            anchors++;
        }
        if (anchors <= 0) {
            return Vec3.ZERO;
        }
        if (pull.lengthSqr() <= 1.0E-4D) {
            return Vec3.ZERO;
        }
        Vec3 direction = pull.normalize();
        Vec3 horizontal = new Vec3(direction.x, 0.0D, direction.z);
        Vec3 horizontalDirection = horizontal.lengthSqr() > 1.0E-4D ? horizontal.normalize() : Vec3.ZERO;
        boolean wantsDown = desiredOffset.y < -0.18D;
        double maxDescendPull = bloomling.horizontalCollision && !wantsDown
                ? 0.11900000000000001D
                : BLOOMLING_MAX_DESCEND_PULL;
        // Vertical speed follows the pull direction: a pull tilted 30 degrees up has y = 0.5,
        // giving 0.07.
        double verticalFromAnchors = Mth.clamp(
                direction.y * BLOOMLING_DRAG_CLIMB_SPEED,
                -maxDescendPull,
                BLOOMLING_DRAG_CLIMB_SPEED);
        // On the ground while moving sideways, at least 0.035 upward is given so the body does not
        // drag along the floor.
        if (bloomling.onGround() && horizontalDirection.lengthSqr() > 1.0E-4D) {
            verticalFromAnchors = Math.max(verticalFromAnchors, 0.035D);
        }
        // On a wall with a grippable block found ahead, the climb speed sets the minimum upward
        // velocity.
        if (bloomling.horizontalCollision && !wantsDown
                && horizontalDirection.lengthSqr() > 1.0E-4D
                && findBloomlingWallClimbAnchor(level, bloomling, horizontalDirection) != null) {
            verticalFromAnchors = Math.max(verticalFromAnchors, BLOOMLING_WALL_CLIMB_SPEED);
        }
        return horizontalDirection.scale(dragSpeed).add(0.0D, verticalFromAnchors, 0.0D);
    }

    private static int countBloomlingTentacleAnchors(TerraBloomlingEntity bloomling) {
        int count = 0;
        for (int i = 0; i < 4; i++) {
            if (bloomling.getTentacleAnchor(i).isPresent()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Aims the tentacles at the grip point of the best crawl anchor toward the destination, or at
     * the destination itself when none is found. Either result is clamped to tentacle reach, and a
     * null level or a purely vertical offset skips the search.
     */
    private static Vec3 getBloomlingTentacleAnchorDestination(ServerLevel level, TerraBloomlingEntity bloomling, Vec3 destination) {
        if (level == null) {
            return clampBloomlingTentacleDestination(bloomling, destination);
        }
        Vec3 offset = destination.subtract(bloomling.position());
        Vec3 horizontal = new Vec3(offset.x, 0.0D, offset.z);
        if (horizontal.lengthSqr() <= 1.0E-4D) {
            return clampBloomlingTentacleDestination(bloomling, destination);
        }

        BlockPos crawlAnchor = findBloomlingSurfaceCrawlAnchor(level, bloomling, offset);
        return clampBloomlingTentacleDestination(bloomling, crawlAnchor == null
                ? destination
                : getBloomlingTentacleGripPoint(level, bloomling, crawlAnchor));
    }

    /**
     * Shortens far targets toward the body's middle: a target 3 blocks away becomes the point 1.5
     * blocks along the same line. Targets within reach are returned unchanged.
     */
    private static Vec3 clampBloomlingTentacleDestination(TerraBloomlingEntity bloomling, Vec3 destination) {
        Vec3 origin = bloomling.position().add(0.0D, bloomling.getBbHeight() * 0.5D, 0.0D);
        Vec3 offset = destination.subtract(origin);
        double length = offset.length();
        if (length <= BLOOMLING_TENTACLE_REACH || length <= 1.0E-4D) {
            return destination;
        }
        return origin.add(offset.scale(BLOOMLING_TENTACLE_REACH / length));
    }

    /**
     * Looks along each route direction for the first grippable block. Each find is scored by its
     * grip point's squared distance to the destination, plus any bad-anchor penalty, minus 1.8
     * times its alignment, floored at -0.25 so a backward choice costs at most 0.45. While
     * colliding, any direction not close to straight ahead (alignment under 0.9) gets 1.6 off,
     * which pushes the bloomling to sidestep obstacles.
     */
    private static BlockPos findBloomlingSurfaceCrawlAnchor(ServerLevel level, TerraBloomlingEntity bloomling, Vec3 offset) {
        Vec3 horizontal = new Vec3(offset.x, 0.0D, offset.z);
        Vec3 desiredDirection = horizontal.lengthSqr() > 1.0E-4D ? horizontal.normalize() : Vec3.ZERO;
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        Vec3 destination = bloomling.position().add(offset);
        for (Vec3 direction : getBloomlingRouteDirections(bloomling, desiredDirection)) {
            if (direction.lengthSqr() <= 1.0E-4D) {
                continue;
            }
            BlockPos anchor = findBloomlingSurfaceCrawlAnchorInDirection(level, bloomling, offset, desiredDirection, direction);
            if (anchor == null) {
                continue;
            }
            Vec3 grip = getBloomlingTentacleGripPoint(level, bloomling, anchor);
            Vec3 gripHorizontal = new Vec3(grip.x - bloomling.getX(), 0.0D, grip.z - bloomling.getZ());
            double routeAlignment = desiredDirection.lengthSqr() <= 1.0E-4D || gripHorizontal.lengthSqr() <= 1.0E-4D
                    ? 0.0D
                    : gripHorizontal.normalize().dot(desiredDirection);
            double score = grip.distanceToSqr(destination)
                    + getBloomlingBadAnchorPenalty(bloomling, anchor, level.getGameTime())
                    - Math.max(routeAlignment, -0.25D) * 1.8D;
            if (bloomling.horizontalCollision && routeAlignment < 0.9D) {
                score -= 1.6D;
            }
            if (score < bestScore) {
                bestScore = score;
                best = anchor;
            }
        }
        return best;
    }

    /**
     * Probes four distances, 0.45 to 1.35 blocks ahead at foot height, and at each distance tries
     * the vertical offsets in priority order, returning the first grippable block. The wall-climb
     * order is used when colliding while heading within about 63 degrees (dot above 0.45) of the
     * desired direction.
     */
    private static BlockPos findBloomlingSurfaceCrawlAnchorInDirection(ServerLevel level, TerraBloomlingEntity bloomling, Vec3 offset, Vec3 desiredDirection, Vec3 direction) {
        for (double distance : new double[]{0.45D, 0.75D, 1.05D, 1.35D}) {
            double aheadX = bloomling.getX() + direction.x * distance;
            double aheadZ = bloomling.getZ() + direction.z * distance;
            BlockPos wallBase = BlockPos.containing(aheadX, bloomling.getY(), aheadZ);
            double routeAlignment = desiredDirection.lengthSqr() <= 1.0E-4D ? 1.0D : direction.dot(desiredDirection);
            boolean climbingWall = bloomling.horizontalCollision && routeAlignment > 0.45D;
            int[] yOffsets = getBloomlingSurfaceCrawlVerticalSearch(offset, climbingWall);
            for (int yOffset : yOffsets) {
                BlockPos anchor = wallBase.above(yOffset);
                if (canBloomlingTentacleGrip(level, anchor)) {
                    return anchor.immutable();
                }
            }
        }
        return null;
    }

    /**
     * Up to seven directions: straight ahead, two diagonals leaning 0.9 toward each side, both
     * pure sides, and two backward-leaning sides. Which side comes first flips every 20 ticks and
     * with the parity of the entity id, so a stuck bloomling tries the other side later. No
     * desired direction gives a single zero vector, which the caller skips.
     */
    private static Vec3[] getBloomlingRouteDirections(TerraBloomlingEntity bloomling, Vec3 desiredDirection) {
        if (desiredDirection.lengthSqr() <= 1.0E-4D) {
            return new Vec3[]{Vec3.ZERO};
        }
        Vec3 left = new Vec3(-desiredDirection.z, 0.0D, desiredDirection.x);
        Vec3 right = new Vec3(desiredDirection.z, 0.0D, -desiredDirection.x);
        boolean preferLeft = Math.floorMod(bloomling.getId() + Math.floorDiv(bloomling.tickCount, 20), 2) == 0;
        Vec3 firstSide = preferLeft ? left : right;
        Vec3 secondSide = preferLeft ? right : left;
        return new Vec3[]{
                desiredDirection,
                desiredDirection.add(firstSide.scale(0.9D)).normalize(),
                desiredDirection.add(secondSide.scale(0.9D)).normalize(),
                firstSide,
                secondSide,
                desiredDirection.scale(-0.35D).add(firstSide).normalize(),
                desiredDirection.scale(-0.35D).add(secondSide).normalize()
        };
    }

    /**
     * Called once per drag pulse. The first call only records the position. After that, pulses
     * that had anchors and drag phase 2 but moved 0.06 blocks or less are counted. Phase is read
     * before this pulse sets it, so it reflects the previous pulse. The fifth such pulse in a row
     * marks the current anchors bad, resets the count and returns true so the caller lays out new
     * anchors.
     */
    private static boolean updateBloomlingAnchorMemory(TerraBloomlingEntity bloomling, long gameTime) {
        Vec3 current = bloomling.position();
        if (!bloomling.getPersistentData().contains(BLOOMLING_ROUTE_LAST_X)) {
            rememberBloomlingRoutePosition(bloomling, current);
            return false;
        }

        Vec3 previous = new Vec3(
                bloomling.getPersistentData().getDouble(BLOOMLING_ROUTE_LAST_X),
                bloomling.getPersistentData().getDouble(BLOOMLING_ROUTE_LAST_Y),
                bloomling.getPersistentData().getDouble(BLOOMLING_ROUTE_LAST_Z)
        );
        rememberBloomlingRoutePosition(bloomling, current);
        boolean tryingToMove = countBloomlingTentacleAnchors(bloomling) > 0
                && bloomling.getGroundDragPhase() == 2;
        if (!tryingToMove || current.distanceToSqr(previous) > BLOOMLING_STUCK_PROGRESS_SQ) {
            bloomling.getPersistentData().putInt(BLOOMLING_ROUTE_STUCK_TICKS, 0);
            return false;
        }

        int stuckTicks = bloomling.getPersistentData().getInt(BLOOMLING_ROUTE_STUCK_TICKS) + 1;
        bloomling.getPersistentData().putInt(BLOOMLING_ROUTE_STUCK_TICKS, stuckTicks);
        if (stuckTicks < BLOOMLING_STUCK_MEMORY_TICKS) {
            return false;
        }

        rememberBloomlingBadAnchors(bloomling, gameTime);
        bloomling.getPersistentData().putInt(BLOOMLING_ROUTE_STUCK_TICKS, 0);
        return true;
    }

    private static void rememberBloomlingRoutePosition(TerraBloomlingEntity bloomling, Vec3 position) {
        bloomling.getPersistentData().putDouble(BLOOMLING_ROUTE_LAST_X, position.x);
        bloomling.getPersistentData().putDouble(BLOOMLING_ROUTE_LAST_Y, position.y);
        bloomling.getPersistentData().putDouble(BLOOMLING_ROUTE_LAST_Z, position.z);
    }

    /**
     * Writes each present anchor into the next ring slot with a 50-tick expiry; a full set of four
     * overwrites the four oldest entries.
     */
    private static void rememberBloomlingBadAnchors(TerraBloomlingEntity bloomling, long gameTime) {
        for (int i = 0; i < 4; i++) {
            BlockPos anchor = bloomling.getTentacleAnchor(i).orElse(null);
            if (anchor == null) {
                continue;
            }
            int slot = Math.floorMod(bloomling.getPersistentData().getInt(BLOOMLING_BAD_ANCHOR_NEXT), BLOOMLING_BAD_ANCHOR_SLOTS);
            bloomling.getPersistentData().putInt(BLOOMLING_BAD_ANCHOR_NEXT, slot + 1);
            bloomling.getPersistentData().putInt(bloomlingBadAnchorKey(slot, "x"), anchor.getX());
            bloomling.getPersistentData().putInt(bloomlingBadAnchorKey(slot, "y"), anchor.getY());
            bloomling.getPersistentData().putInt(bloomlingBadAnchorKey(slot, "z"), anchor.getZ());
            bloomling.getPersistentData().putLong(bloomlingBadAnchorKey(slot, "until"), gameTime + BLOOMLING_BAD_ANCHOR_MEMORY_TICKS);
        }
    }

    /**
     * Each unexpired remembered anchor adds 36 when the candidate is that same block, 10 for a
     * face neighbour and 5 for an edge neighbour (10/d² for d² of 1 or 2). Empty slots read an
     * expiry of 0 and are skipped.
     */
    private static double getBloomlingBadAnchorPenalty(TerraBloomlingEntity bloomling, BlockPos candidate, long gameTime) {
        double penalty = 0.0D;
        for (int slot = 0; slot < BLOOMLING_BAD_ANCHOR_SLOTS; slot++) {
            long until = bloomling.getPersistentData().getLong(bloomlingBadAnchorKey(slot, "until"));
            if (until <= gameTime) {
                continue;
            }
            BlockPos badAnchor = new BlockPos(
                    bloomling.getPersistentData().getInt(bloomlingBadAnchorKey(slot, "x")),
                    bloomling.getPersistentData().getInt(bloomlingBadAnchorKey(slot, "y")),
                    bloomling.getPersistentData().getInt(bloomlingBadAnchorKey(slot, "z"))
            );
            double distance = candidate.distSqr(badAnchor);
            if (distance <= 0.0D) {
                penalty += 36.0D;
            } else if (distance <= 2.0D) {
                penalty += 10.0D / distance;
            }
        }
        return penalty;
    }

    /**
     * Builds keys such as the prefix followed by 2_x for slot 2's x coordinate.
     */
    private static String bloomlingBadAnchorKey(int slot, String part) {
        return BLOOMLING_BAD_ANCHOR_PREFIX + slot + "_" + part;
    }

    /**
     * Passes the unit direction as the offset, so the crawl search aims one block ahead along the
     * wall.
     */
    private static BlockPos findBloomlingWallClimbAnchor(ServerLevel level, TerraBloomlingEntity bloomling, Vec3 direction) {
        return findBloomlingSurfaceCrawlAnchor(level, bloomling, direction);
    }

    /**
     * Order in which heights are tried: off a wall it checks downward first when the target is
     * over 0.35 below, else level then up. On a wall it goes up first when the target is over 0.35
     * above, down first when it is below -0.15, else level with down before up.
     */
    private static int[] getBloomlingSurfaceCrawlVerticalSearch(Vec3 offset, boolean climbingWall) {
        if (!climbingWall) {
            return offset.y < -0.35D
                    ? new int[]{0, -1, -2, 1, 2}
                    : new int[]{0, 1, -1, 2, -2};
        }
        if (offset.y > 0.35D) {
            return new int[]{1, 2, 0, -1, -2};
        }
        if (offset.y < -0.15D) {
            return new int[]{-1, -2, 0, 1, 2};
        }
        return new int[]{0, -1, 1, -2, 2};
    }

    /**
     * Clears drag phase, route memory and all anchors; the bad-anchor ring and the skitter target
     * are kept.
     */
    static void clearBloomlingGroundDrag(TerraBloomlingEntity bloomling) {
        bloomling.setGroundDragPhase(0);
        bloomling.getPersistentData().remove("cyrivan_consecrated_bloomling_drag_until");
        bloomling.getPersistentData().remove(BLOOMLING_ROUTE_LAST_X);
        bloomling.getPersistentData().remove(BLOOMLING_ROUTE_LAST_Y);
        bloomling.getPersistentData().remove(BLOOMLING_ROUTE_LAST_Z);
        bloomling.getPersistentData().remove(BLOOMLING_ROUTE_STUCK_TICKS);
        bloomling.clearTentacleAnchors();
    }

    /**
     * Overload with no desired direction, so forward comes from the bloomling's yaw.
     */
    private static void setBloomlingTentacleAnchors(ServerLevel level, TerraBloomlingEntity bloomling, Vec3 destination, boolean hanging, int plantedTentacles, int attemptIndex) {
        setBloomlingTentacleAnchors(level, bloomling, destination, hanging, plantedTentacles, attemptIndex, Vec3.ZERO);
    }

    /**
     * Lays out four anchors around the destination block. Tentacles 0 and 1 step forward and out
     * to the right and left; tentacles 2 and 3 step out to the right and left. Only the first
     * plantedTentacles are stored and the rest are cleared. Earlier picks are passed along so
     * later tentacles avoid them, and anything left out of reach is released at the end.
     */
    private static void setBloomlingTentacleAnchors(ServerLevel level, TerraBloomlingEntity bloomling, Vec3 destination, boolean hanging, int plantedTentacles, int attemptIndex, Vec3 desiredDirection) {
        BlockPos base = BlockPos.containing(destination);
        Direction forward = desiredDirection.lengthSqr() > 1.0E-4D
                ? Direction.getNearest(desiredDirection.x, 0.0D, desiredDirection.z)
                : Direction.fromYRot(bloomling.getYRot());
        Direction right = forward.getClockWise();
        BlockPos[] anchors = new BlockPos[4];
        for (int i = 0; i < anchors.length; i++) {
            Direction side = (i & 1) == 0 ? right : right.getOpposite();
            Direction stride = i < 2 ? forward : side;
            anchors[i] = chooseBloomlingTentacleAnchor(level, bloomling, base, stride, side, hanging, attemptIndex, i, anchors);
            bloomling.setTentacleAnchor(i, i < plantedTentacles ? anchors[i] : null);
        }
        releaseOverstretchedBloomlingTentacles(bloomling);
    }

    /**
     * Without a level, falls back to pure geometry. Otherwise it scans the 75 blocks (5 by 3 by 5)
     * around the ideal spot, needing a cover block when hanging or a grippable block otherwise,
     * always within reach. The score is distance to the ideal spot plus duplicate, bad-anchor and
     * noise terms. If no block qualifies, the nearest reachable grippable block within 1 of the
     * ideal is used, and that may be null, which leaves the tentacle unplanted.
     */
    private static BlockPos chooseBloomlingTentacleAnchor(ServerLevel level, TerraBloomlingEntity bloomling, BlockPos base, Direction primary, Direction secondary, boolean hanging, int attemptIndex, int tentacleIndex, BlockPos[] existingAnchors) {
        if (level == null) {
            return nearestReachableBloomlingTentacleAnchor(bloomling, base);
        }
        BlockPos ideal = bloomlingTentacleIdealAnchor(base, primary, secondary, hanging, attemptIndex, tentacleIndex);
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        for (BlockPos candidatePos : BlockPos.betweenClosed(ideal.offset(-2, -1, -2), ideal.offset(2, 1, 2))) {
            BlockPos candidate = candidatePos.immutable();
            if (!(hanging ? isBloomlingCoverBlock(level, candidate) : canBloomlingTentacleGrip(level, candidate))
                    || !isBloomlingTentacleAnchorInReach(level, bloomling, candidate)) {
                continue;
            }

            double score = candidate.distSqr(ideal)
                    + duplicateBloomlingAnchorPenalty(candidate, existingAnchors)
                    + getBloomlingBadAnchorPenalty(bloomling, candidate, level.getGameTime())
                    + bloomlingTentacleAnchorNoise(bloomling, attemptIndex, tentacleIndex, candidate);
            if (score < bestScore) {
                bestScore = score;
                best = candidate;
            }
        }

        return best != null ? best : nearestReachableBloomlingTentacleAnchor(level, bloomling, ideal);
    }

    private static BlockPos bloomlingTentacleIdealAnchor(BlockPos base, Direction primary, Direction secondary, boolean hanging, int attemptIndex, int tentacleIndex) {
        // Front tentacles reach one block forward and rear tentacles stay level with the base.
        int forwardStep = tentacleIndex < 2 ? 1 : 0;
        // Derived from the base coordinates' sum mod 4: base (10,64,3) sums to 77 and gives 1.
        int entityOffset = Math.floorMod(base.getX() + base.getY() + base.getZ(), 4);
        // Front tentacles reach 1 or 2 blocks sideways, alternating with attempt and index; rear
        // ones reach 1. Example: attempt 0, tentacle 0, offset 1 gives 1 + (1 mod 2) = 2.
        int sideStep = tentacleIndex < 2
                ? 1 + Math.floorMod(attemptIndex + tentacleIndex + entityOffset, 2)
                : 1;
        // The jitter value is -1, 0 or 1 and only its size is used, so the shift is 0 or 1 block
        // in one of four horizontal directions; with the example above it is (1 mod 3) - 1 = 0, no
        // shift.
        int jitterStep = Math.floorMod(attemptIndex * 3 + tentacleIndex * 5 + entityOffset, 3) - 1;
        BlockPos ideal = base.relative(primary, forwardStep)
                .relative(secondary, sideStep)
                .relative(Direction.from2DDataValue(Math.floorMod(attemptIndex + tentacleIndex + entityOffset, 4)), Math.abs(jitterStep));
        // Hanging anchors sit one block up, among cover above; ground anchors sit one block down,
        // in the floor.
        return hanging ? ideal.above() : ideal.below();
    }

    /**
     * Each anchor already chosen adds 100 when the candidate is the same block, 4 for a face
     * neighbour and 2 for an edge neighbour.
     */
    private static double duplicateBloomlingAnchorPenalty(BlockPos candidate, BlockPos[] existingAnchors) {
        double penalty = 0.0D;
        for (BlockPos existing : existingAnchors) {
            if (existing == null) {
                continue;
            }
            double distance = candidate.distSqr(existing);
            if (distance <= 0.0D) {
                penalty += 100.0D;
            } else if (distance <= 2.0D) {
                penalty += 4.0D / distance;
            }
        }
        return penalty;
    }

    // Deterministic xorshift jitter so tentacles of different bloomlings pick slightly different anchors.
    private static double bloomlingTentacleAnchorNoise(TerraBloomlingEntity bloomling, int attemptIndex, int tentacleIndex, BlockPos candidate) {
        long seed = 31L * bloomling.getId()
                + 17L * attemptIndex
                + 47L * tentacleIndex
                + 7L * candidate.getX()
                + 11L * candidate.getY()
                + 13L * candidate.getZ();
        seed ^= seed << 13;
        seed ^= seed >>> 7;
        seed ^= seed << 17;
        // floorMod keeps a negative seed in 0..999, so the noise lies in [0, 0.35) and can only
        // reorder candidates whose other scores are that close.
        return (Math.floorMod(seed, 1000L) / 1000.0D) * 0.35D;
    }

    /**
     * Cover blocks always hold a grip. Otherwise air, replaceable, fluid-filled and damaging
     * blocks are refused, and anything with a collision shape, an outline shape or a sturdy face
     * is accepted.
     */
    private static boolean canBloomlingTentacleGrip(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (isBloomlingCoverBlock(level, pos)) {
            return true;
        }
        if (state.isAir() || state.canBeReplaced() || !state.getFluidState().isEmpty()
                || isBloomlingDamagingGripBlock(level, pos, state)) {
            return false;
        }
        if (!state.getCollisionShape(level, pos).isEmpty()) {
            return true;
        }
        if (!state.getShape(level, pos).isEmpty()) {
            return true;
        }
        for (Direction direction : Direction.values()) {
            if (state.isFaceSturdy(level, pos, direction)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Damaging when the block's own path type, or the path type it gives to neighbours, falls in
     * the fire, damage, danger or lava group. A null own type is passed on as OPEN.
     */
    private static boolean isBloomlingDamagingGripBlock(ServerLevel level, BlockPos pos, BlockState state) {
        PathType pathType = state.getBlockPathType(level, pos, null);
        if (isBloomlingDamagingPathType(pathType)) {
            return true;
        }

        PathType adjacentPathType = state.getAdjacentBlockPathType(level, pos, null, pathType == null ? PathType.OPEN : pathType);
        return isBloomlingDamagingPathType(adjacentPathType);
    }

    private static boolean isBloomlingDamagingPathType(PathType pathType) {
        return pathType == PathType.DAMAGE_FIRE
                || pathType == PathType.DAMAGE_OTHER
                || pathType == PathType.DAMAGE_CAUTIOUS
                || pathType == PathType.DANGER_FIRE
                || pathType == PathType.DANGER_OTHER
                || pathType == PathType.LAVA;
    }

    /**
     * Grips at the point of the block's collision boxes nearest the body's middle, or of its
     * outline when it has no collision. A block with neither shape grips at its center.
     */
    private static Vec3 getBloomlingTentacleGripPoint(ServerLevel level, TerraBloomlingEntity bloomling, BlockPos anchor) {
        Vec3 body = bloomling.position().add(0.0D, bloomling.getBbHeight() * 0.5D, 0.0D);
        BlockState state = level.getBlockState(anchor);
        VoxelShape shape = state.getCollisionShape(level, anchor);
        if (shape.isEmpty()) {
            shape = state.getShape(level, anchor);
        }
        if (shape.isEmpty()) {
            return Vec3.atCenterOf(anchor);
        }

        Vec3 best = null;
        double bestDistance = Double.MAX_VALUE;
        for (AABB box : shape.toAabbs()) {
            AABB worldBox = box.move(anchor);
            Vec3 point = new Vec3(
                    Mth.clamp(body.x, worldBox.minX, worldBox.maxX),
                    Mth.clamp(body.y, worldBox.minY, worldBox.maxY),
                    Mth.clamp(body.z, worldBox.minZ, worldBox.maxZ)
            );
            double distance = point.distanceToSqr(body);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = point;
            }
        }
        return best != null ? best : Vec3.atCenterOf(anchor);
    }

    /**
     * Level-free reach test that measures to the block center.
     */
    private static boolean isBloomlingTentacleAnchorInReach(TerraBloomlingEntity bloomling, BlockPos anchor) {
        Vec3 gripOrigin = bloomling.position().add(0.0D, bloomling.getBbHeight() * 0.5D, 0.0D);
        return gripOrigin.distanceToSqr(Vec3.atCenterOf(anchor)) <= BLOOMLING_TENTACLE_MAX_REACH_SQ;
    }

    /**
     * Measures to the nearest grip point rather than the center, so a full block next to the body
     * is in reach even when its center is not.
     */
    private static boolean isBloomlingTentacleAnchorInReach(ServerLevel level, TerraBloomlingEntity bloomling, BlockPos anchor) {
        Vec3 gripOrigin = bloomling.position().add(0.0D, bloomling.getBbHeight() * 0.5D, 0.0D);
        return gripOrigin.distanceToSqr(getBloomlingTentacleGripPoint(level, bloomling, anchor)) <= BLOOMLING_TENTACLE_MAX_REACH_SQ;
    }

    /**
     * Returns the block when its center is in reach, otherwise the block holding the point clamped
     * to reach; that block is not checked for grip.
     */
    private static BlockPos nearestReachableBloomlingTentacleAnchor(TerraBloomlingEntity bloomling, BlockPos fallback) {
        if (isBloomlingTentacleAnchorInReach(bloomling, fallback)) {
            return fallback.immutable();
        }
        Vec3 clamped = clampBloomlingTentacleDestination(bloomling, Vec3.atCenterOf(fallback));
        return BlockPos.containing(clamped);
    }

    /**
     * Takes the fallback itself when it can be gripped and is in reach, otherwise the closest such
     * block in the surrounding 3-block cube. Null when none qualifies.
     */
    private static BlockPos nearestReachableBloomlingTentacleAnchor(ServerLevel level, TerraBloomlingEntity bloomling, BlockPos fallback) {
        if (canBloomlingTentacleGrip(level, fallback) && isBloomlingTentacleAnchorInReach(level, bloomling, fallback)) {
            return fallback.immutable();
        }
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (BlockPos candidatePos : BlockPos.betweenClosed(fallback.offset(-1, -1, -1), fallback.offset(1, 1, 1))) {
            BlockPos candidate = candidatePos.immutable();
            if (!canBloomlingTentacleGrip(level, candidate)
                    || !isBloomlingTentacleAnchorInReach(level, bloomling, candidate)) {
                continue;
            }
            double distance = candidate.distSqr(fallback);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Drops any anchor whose grip point has moved out of reach; outside a server level nothing is
     * released.
     */
    static void releaseOverstretchedBloomlingTentacles(TerraBloomlingEntity bloomling) {
        Vec3 gripOrigin = bloomling.position().add(0.0D, bloomling.getBbHeight() * 0.5D, 0.0D);
        for (int i = 0; i < 4; i++) {
            BlockPos anchor = bloomling.getTentacleAnchor(i).orElse(null);
            if (anchor == null) {
                continue;
            }
            boolean tooFar = bloomling.level() instanceof ServerLevel level
                    && gripOrigin.distanceToSqr(getBloomlingTentacleGripPoint(level, bloomling, anchor)) > BLOOMLING_TENTACLE_MAX_REACH_SQ;
            if (tooFar) {
                bloomling.setTentacleAnchor(i, null);
            }
        }
    }

    /**
     * Scans 75 blocks around the anchor, or around the bloomling when there is no anchor, for
     * occupiable spots. The score wants a distance of 4.1 from the target when aggressive or 5.3
     * when defensive, and a defensive bloomling never takes a spot within 2.4. The score is 1.9
     * times the distance error, plus 0.45 times the travel, minus 1.35 times the flank factor,
     * minus cover and protection bonuses. A defensive spot exactly 5.3 away, 1 block off, fully
     * flanking, in protected cover scores 0.45 - 1.35 - 1.6 - 0.9 = -3.4.
     */
    static BlockPos findBloomlingSkitterPosition(ServerLevel level, TerraBloomlingEntity bloomling, LivingEntity target, BlockPos anchor, boolean aggressive) {
        BlockPos origin = anchor != null ? anchor : bloomling.blockPosition();
        Vec3 targetPos = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
        Vec3 targetToBloomling = bloomling.position().subtract(targetPos);
        // The flank axis is horizontal and perpendicular to the line from the target to the
        // bloomling; if the bloomling is straight above or below the target, the X axis is used
        // instead.
        Vec3 lateralAxis = new Vec3(-targetToBloomling.z, 0.0D, targetToBloomling.x);
        if (lateralAxis.lengthSqr() <= 1.0E-4D) {
            lateralAxis = new Vec3(1.0D, 0.0D, 0.0D);
        } else {
            lateralAxis = lateralAxis.normalize();
        }

        double desiredDistance = aggressive ? 4.1D : 5.3D;
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        for (BlockPos candidatePos : BlockPos.betweenClosed(origin.offset(-2, -1, -2), origin.offset(2, 1, 2))) {
            BlockPos candidate = candidatePos.immutable();
            boolean isCover = isBloomlingCoverBlock(level, candidate);
            boolean occupiable = isCover ? canFloraBloomlingOccupyCover(level, candidate)
                    : canFloraBloomlingOccupy(level, candidate);
            if (!occupiable) {
                continue;
            }
            Vec3 candidateCenter = isCover ? Vec3.atCenterOf(candidate) : Vec3.atBottomCenterOf(candidate);
            double distanceToTarget = Math.sqrt(candidateCenter.distanceToSqr(targetPos));
            if (!aggressive && distanceToTarget < 2.4D) {
                continue;
            }
            double distanceFromBloomling = bloomling.position().distanceTo(candidateCenter);
            double flankFactor = Math.abs(candidateCenter.subtract(targetPos).normalize().dot(lateralAxis));
            double coverBonus = isCover ? 1.6D : isAdjacentToBloomlingCover(level, candidate) ? 0.8D : 0.0D;
            double protectionBonus = isCover && isFloraBloomlingCoverProtected(level, candidate, Vec3.atCenterOf(candidate), targetPos)
                    ? 0.9D
                    : 0.0D;
            double score = Math.abs(distanceToTarget - desiredDistance) * 1.9D
                    + distanceFromBloomling * 0.45D
                    - flankFactor * 1.35D
                    - coverBonus
                    - protectionBonus;
            if (score < bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Returns the stored target while it is unexpired and present; otherwise it wipes the keys and
     * returns null.
     */
    static BlockPos getBloomlingSkitterTarget(TerraBloomlingEntity bloomling, long gameTime) {
        if (bloomling.getPersistentData().getLong(BLOOMLING_SKITTER_UNTIL) > gameTime
                && bloomling.getPersistentData().contains(BLOOMLING_SKITTER_X)) {
            return BlockPos.containing(
                    bloomling.getPersistentData().getDouble(BLOOMLING_SKITTER_X),
                    bloomling.getPersistentData().getDouble(BLOOMLING_SKITTER_Y),
                    bloomling.getPersistentData().getDouble(BLOOMLING_SKITTER_Z)
            );
        }
        clearBloomlingSkitterTarget(bloomling);
        return null;
    }

    static void setBloomlingSkitterTarget(TerraBloomlingEntity bloomling, BlockPos position, long gameTime) {
        bloomling.getPersistentData().putDouble(BLOOMLING_SKITTER_X, position.getX());
        bloomling.getPersistentData().putDouble(BLOOMLING_SKITTER_Y, position.getY());
        bloomling.getPersistentData().putDouble(BLOOMLING_SKITTER_Z, position.getZ());
        // nextInt(13) gives 0..12, so the target lasts 10 to 22 ticks.
        int duration = BLOOMLING_SKITTER_MIN_TICKS + bloomling.getRandom().nextInt(
                BLOOMLING_SKITTER_MAX_TICKS - BLOOMLING_SKITTER_MIN_TICKS + 1);
        bloomling.getPersistentData().putLong(BLOOMLING_SKITTER_UNTIL, gameTime + duration);
    }

    static void clearBloomlingSkitterTarget(TerraBloomlingEntity bloomling) {
        bloomling.getPersistentData().remove(BLOOMLING_SKITTER_X);
        bloomling.getPersistentData().remove(BLOOMLING_SKITTER_Y);
        bloomling.getPersistentData().remove(BLOOMLING_SKITTER_Z);
        bloomling.getPersistentData().remove(BLOOMLING_SKITTER_UNTIL);
    }

    /**
     * Sets yaw only, leaving pitch unchanged; offsets under 0.01 squared are ignored so the facing
     * does not jitter on arrival.
     */
    static void facePositionDirectly(Mob mob, Vec3 destination) {
        Vec3 offset = destination.subtract(mob.position());
        if (offset.lengthSqr() <= 1.0E-4D) {
            return;
        }
        float yaw = (float) (Mth.atan2(offset.z, offset.x) * (180.0D / Math.PI)) - 90.0F;
        mob.setYRot(yaw);
        mob.setYHeadRot(yaw);
        mob.setYBodyRot(yaw);
    }

    /**
     * Checks run in order: dead, null or self; creative or spectator players; allies; the node's
     * leash through canConsecratedDefenderPursue. Anything on the undeath team or any Monster is
     * then an enemy. A player reaching the last check counts only when aligned with a faith other
     * than PLANT and standing on plant ground or near plant defenses; anything else is not an
     * enemy.
     */
    static boolean isFloraBloomlingEnemy(TerraBloomlingEntity bloomling, LivingEntity entity) {
        if (entity == null || !entity.isAlive() || entity == bloomling) {
            return false;
        }
        if (entity instanceof ServerPlayer player && (player.isCreative() || player.isSpectator())) {
            return false;
        }
        if (bloomling.isAlliedTo(entity)) {
            return false;
        }
        if (!canConsecratedDefenderPursue(bloomling, entity)) {
            return false;
        }
        if (GodAlignmentTeams.isOnUndeathTeam(entity)) {
            return true;
        }
        if (entity instanceof Monster) {
            return true;
        }
        if (entity instanceof ServerPlayer player) {
            if (!(bloomling.level() instanceof ServerLevel level)) {
                return false;
            }
            CyriVanSavedData.DivineAlignment alignment = CyriVanSavedData.get(level).getAlignment(player.getUUID()).orElse(null);
            return alignment != null
                    && alignment.godType() != GodType.PLANT
                    && (isOnConsecratedGround(level, player.blockPosition(), GodType.PLANT)
                    || PlantDefensePolicy.hasNearbyDefense(level, player.blockPosition()));
        }
        return false;
    }
}
