/*
 * Advances a player-embodied rooted plant by one growth step along one of three paths: raising an
 * integer age/stage property, adding one body part at a scored neighbouring position, or letting
 * the block's own random tick or bonemeal code run in the live level. shouldGrowThisTick decides
 * whether an unbonemealed step happens at all, and advance then picks the path. Every path ends by
 * handing a new RootedPlantRuntime.State to RootedPlantLifecycle.replace together with the
 * caller's synchronize callback. The native path snapshots a box of blocks around the player,
 * places the body, lets it grow, reads back the changed blocks connected to the origin as the new
 * body, and restores the snapshot in a finally block. Shared limits of 16 blocks vertically and
 * 128 parts bound both added and captured bodies.
 */
package com.cyrivan.game.plant.root;

import com.cyrivan.CyriVan;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Grows a rooted plant that a player embodies.
 *
 * <p>Plants with an age/stage property advance that property; otherwise the body grows by adding
 * parts. Native random-tick and bonemeal growth is run by briefly placing the body in the world
 * around the player, capturing the result and restoring the snapshot afterwards.</p>
 */
public final class RootedPlantGrowthLogic {
    /**
     * 16 * 16 * 16 = 4096, the block count of one chunk section; a sample succeeds only when
     * nextInt(4096) returns 0.
     */
    private static final int RANDOM_TICK_POSITIONS =
            16 * 16 * 16;
    /**
     * Vertical bound in blocks: part offsets need |y| < 16, captured changes must lie within 15
     * blocks of the origin's Y, the snapshot reaches 16 below the origin, and body growth stops
     * once height() reaches 16.
     */
    private static final int MAX_COLUMN_HEIGHT = 16;
    /**
     * Part cap: body growth stops once the body holds 128 parts, and a native capture with more
     * than 128 parts is rejected.
     */
    private static final int MAX_BODY_PARTS = 128;
    /**
     * Horizontal half-width of the snapshot box for non-column families; a radius of 8 covers 17
     * by 17 columns.
     */
    private static final int BONEMEAL_CAPTURE_RADIUS = 8;
    /**
     * Blocks captured above the origin; with 16 below, the box spans 41 layers, so the full 17x17
     * box holds 11849 positions.
     */
    private static final int BONEMEAL_CAPTURE_HEIGHT = 24;

    /**
     * Resolved once when the class loads; null when the method can't be found, in which case
     * cropGrowthSpeed falls back to 1.0.
     */
    private static final Method CROP_GROWTH_SPEED = resolveCropGrowthSpeed();
    /**
     * Block classes whose native growth has thrown; add returns true only the first time, so each
     * class is logged once even across threads.
     */
    private static final Set<Class<?>> FAILED_NATIVE_GROWTH_HOOKS =
            ConcurrentHashMap.newKeySet();

    private RootedPlantGrowthLogic() {}

    /**
     * Approximates Minecraft's random tick scheduler: for each of the random tick speed samples,
     * the plant is picked with a one-in-4096 chance (one block of a chunk section) and then must
     * pass its own aging check.
     */
    public static boolean shouldGrowThisTick(ServerPlayer player, BlockState state) {
        // Without an age/stage property, only COLUMN plants take random ticks; every other family
        // returns false here.
        if (player == null || state == null || state.isAir()
                || !canRandomTick(PlantHeartCorePolicy.growthFamily(state),
                growthProperty(state) != null)) {
            return false;
        }
        // The randomTickSpeed game rule sets the number of draws per call; with a value of 3, the
        // plant has about 3/4096 odds of being picked before its own aging check.
        int samples = player.serverLevel()
                .getGameRules()
                .getInt(GameRules.RULE_RANDOMTICKING);
        if (samples <= 0) {
            return false;
        }
        RandomSource random = player.getRandom();
        // Returns on the first sample that both hits and passes the aging check, so one call
        // grants at most one growth step.
        for (int i = 0; i < samples; i++) {
            if (random.nextInt(RANDOM_TICK_POSITIONS) == 0) {
                if (shouldAgeOnRandomTick(player.serverLevel(), player.blockPosition(), state,
                        random)) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean canRandomTick(PlantHeartCorePolicy.GrowthFamily family,
                                 boolean hasGrowthProperty) {
        return hasGrowthProperty
                || family == PlantHeartCorePolicy.GrowthFamily.COLUMN;
    }

    /**
     * @return true when the rooted plant changed.
     */
    @SuppressWarnings("deprecation")
    public static boolean advance(ServerPlayer player, RootedPlantRuntime.State rootedState,
                                  boolean bonemealed, Runnable synchronize) {
        if (player == null || rootedState == null) {
            return false;
        }
        // Native growth is tried first; if it applies but captures nothing, advance returns false
        // without falling back to the property or body paths.
        BlockState current = rootedState.blockState();
        if (useNativeGrowth(bonemealed,
                current.getBlock() instanceof BonemealableBlock,
                current.isRandomlyTicking(),
                PlantHeartCorePolicy.growthFamily(current))) {
            return captureNativeGrowth(player, rootedState, bonemealed, synchronize);
        }

        // nextGrowthState returns null when there is no growth property or the age is already at
        // its maximum; the equality check also skips steps that would not change the state.
        BlockState nextState = nextGrowthState(rootedState.blockState(), bonemealed);
        if (nextState != null && !nextState.equals(rootedState.blockState())) {
            List<RootedPlantBodyCodec.Part> nextBody = RootedPlantBodyCodec.replaceState(
                    rootedState.bodyParts(), nextState);
            // Dimension, anchor, rooted tick and harvest progress carry over; only the block state
            // and the body change.
            RootedPlantRuntime.State grownState = new RootedPlantRuntime.State(
                    rootedState.dimension(), nextState, rootedState.anchorPos(),
                    rootedState.rootedTick(), rootedState.harvestProgressTicks(),
                    nextBody);
            apply(player, grownState, synchronize);
            // The ready-transition signal and the particle puff are only sent for bonemeal;
            // random-tick growth changes the plant silently.
            if (bonemealed) {
                RootedPlantHarvestLogic.signalReadyTransition(player, rootedState, grownState);
                RootedPlantEffects.spawnPuff(player.serverLevel(),
                        player.position(), nextState);
            }
            return true;
        }
        // Tree-family plants never grow their body by added parts.
        if (PlantHeartCorePolicy.growthFamily(rootedState.blockState()) == PlantHeartCorePolicy.GrowthFamily.TREE) {
            return false;
        }
        // Reached when the property is absent or already at its maximum, so the body grows once
        // the age is full.
        return advanceBodyGrowth(player, rootedState, bonemealed, synchronize);
    }

    /**
     * Checks whether the state could survive at the given position, using the block's own
     * {@link BlockState#canSurvive} rule.
     */
    public static boolean canStateSurviveAt(ServerLevel level, BlockPos pos, BlockState state) {
        // The cast selects the LevelReader overload; without it, this call would resolve to this
        // same ServerLevel overload and recurse forever.
        return canStateSurviveAt((LevelReader) level, pos, state);
    }

    /**
     * Same check against any level view, such as the growth view that includes the body.
     */
    static boolean canStateSurviveAt(LevelReader level, BlockPos pos, BlockState state) {
        if (level == null || pos == null || state == null || state.isAir()) {
            return false;
        }
        BlockState candidate = state;
        // Double plants are checked as their lower half, which carries the floor requirement.
        if (candidate.hasProperty(DoublePlantBlock.HALF)) {
            candidate = candidate.setValue(DoublePlantBlock.HALF, DoubleBlockHalf.LOWER);
        }
        // canSurvive reads neighbours from the given view, so when a growth view is passed, body
        // parts count as support.
        return candidate.canSurvive(level, pos);
    }

    private static boolean advanceBodyGrowth(ServerPlayer player,
                                             RootedPlantRuntime.State rootedState,
                                             boolean bonemealed, Runnable synchronize) {
        // Stops before adding anything when the body is 16 tall, already holds 128 parts, or the
        // root state isn't ready to spread.
        if (rootedState.height() >= MAX_COLUMN_HEIGHT
                || rootedState.bodyParts().size() >= MAX_BODY_PARTS
                || !canGrowBody(rootedState.blockState())) {
            return false;
        }

        // Reset the age before choosing a body position so the body restarts its growth cycle.
        BlockState resetState = resetAge(rootedState.blockState());
        // The family is checked again on the reset state, so a plant whose reset state falls in
        // the TREE family never adds parts.
        if (PlantHeartCorePolicy.growthFamily(resetState) == PlantHeartCorePolicy.GrowthFamily.TREE) {
            return false;
        }
        // Mutable copy, because the chosen part is appended below; every existing part already
        // carries the reset state.
        List<RootedPlantBodyCodec.Part> nextBody = new ArrayList<>(RootedPlantBodyCodec.replaceState(
                rootedState.bodyParts(), resetState));
        RootedPlantRuntime.State growthState = new RootedPlantRuntime.State(
                rootedState.dimension(), resetState, rootedState.anchorPos(),
                rootedState.rootedTick(), rootedState.harvestProgressTicks(), nextBody);
        // nextPart gets growthState so that its survival checks see the body with the reset state,
        // not the full-grown one.
        RootedPlantBodyCodec.Part addedPart = nextPart(player, growthState, resetState);
        if (addedPart == null) {
            return false;
        }
        nextBody.add(addedPart);
        // Stems are connected only after the new part is in the list, so the new part takes part
        // in the connection.
        nextBody = RootedPlantBodyCodec.connectStems(nextBody);
        RootedPlantRuntime.State grownState = new RootedPlantRuntime.State(
                rootedState.dimension(), resetState, rootedState.anchorPos(),
                rootedState.rootedTick(), rootedState.harvestProgressTicks(), nextBody);
        apply(player, grownState, synchronize);
        if (bonemealed) {
            RootedPlantHarvestLogic.signalReadyTransition(player, rootedState, grownState);
            // The puff appears at the new part, which is the player's position shifted by the
            // part's relative offsets.
            RootedPlantEffects.spawnPuff(player.serverLevel(),
                    player.position().add(addedPart.x(), addedPart.y(), addedPart.z()),
                    resetState);
        }
        return true;
    }

    static boolean useNativeGrowth(boolean bonemealed,
                                          boolean supportsBonemeal,
                                          boolean randomlyTicking,
                                          PlantHeartCorePolicy.GrowthFamily family) {
        // Bonemeal goes native whenever the block is bonemealable, whatever its family; without
        // bonemeal, only randomly ticking COLUMN plants do, so an ageing crop takes the property
        // path instead.
        return bonemealed ? supportsBonemeal
                : randomlyTicking && family == PlantHeartCorePolicy.GrowthFamily.COLUMN;
    }

    /**
     * Runs native growth by placing the body at the player's position in the loaded level,
     * capturing what grew, and restoring the snapshotted blocks afterwards.
     */
    private static boolean captureNativeGrowth(ServerPlayer player,
                                               RootedPlantRuntime.State rootedState,
                                               boolean bonemealed, Runnable synchronize) {
        BlockState state = rootedState.blockState();
        ServerLevel level = player.serverLevel();
        BlockPos origin = player.blockPosition();
        // Columns get a box only as wide as their body, while other families get the full 8-block
        // radius.
        int captureRadius = captureRadius(PlantHeartCorePolicy.growthFamily(state),
                rootedState.bodyParts());
        Map<BlockPos, BlockState> snapshot = snapshot(level, origin, captureRadius);
        // Both failure checks run before anything is placed, so an early return here leaves the
        // world untouched and needs no restore.
        if (snapshot == null || !canPlaceBody(level, origin, rootedState)) {
            return false;
        }

        List<RootedPlantBodyCodec.Part> capturedBody;
        BlockState nextRoot;
        try {
            // Blocks are set with only the UPDATE_CLIENTS flag, so the placed body sends no
            // neighbour updates.
            placeBody(level, origin, rootedState);
            // A false return inside the try still passes through the finally block, so the placed
            // body is removed.
            if (!runNativeGrowth(level, origin, rootedState.bodyParts(), bonemealed)) {
                return false;
            }
            capturedBody = captureBody(level, origin, snapshot);
            // Rejects captures that are empty, too large or too tall, as well as growth that
            // produced exactly the same set of parts.
            if (!withinGrowthLimits(capturedBody) || sameBody(rootedState.bodyParts(), capturedBody)) {
                return false;
            }
            BlockState resultingOrigin = level.getBlockState(origin);
            // If the origin ended up air or a different block, the old root state is kept;
            // otherwise the grown origin state becomes the new root.
            nextRoot = keepRootState(state, resultingOrigin)
                    ? state
                    : resultingOrigin;
        } catch (RuntimeException exception) {
            if (FAILED_NATIVE_GROWTH_HOOKS.add(state.getBlock().getClass())) {
                CyriVan.LOGGER.warn(
                        "Native Flora growth failed for {}; preserving the player's body",
                        state.getBlock().getClass().getName(), exception);
            }
            return false;
        } finally {
            // Runs after every exit from the try, including the early returns and exceptions, so
            // the snapshot box is put back each time native growth was attempted.
            restore(level, snapshot);
        }

        // The state is built only after the restore, so the world is back to its earlier blocks
        // before the lifecycle replaces the body.
        RootedPlantRuntime.State grownState = new RootedPlantRuntime.State(
                rootedState.dimension(), nextRoot, rootedState.anchorPos(),
                rootedState.rootedTick(), rootedState.harvestProgressTicks(), capturedBody);
        apply(player, grownState, synchronize);
        if (bonemealed) {
            RootedPlantHarvestLogic.signalReadyTransition(player, rootedState, grownState);
            for (RootedPlantBodyCodec.Part part : capturedBody) {
                // Only parts that are new or changed, judged by Part equality, get a puff.
                if (!rootedState.bodyParts().contains(part)) {
                    RootedPlantEffects.spawnPuff(level,
                            player.position().add(part.x(), part.y(), part.z()), part.state());
                }
            }
        }
        return true;
    }

    @SuppressWarnings("deprecation")
    private static boolean runNativeGrowth(ServerLevel level, BlockPos origin,
                                           List<RootedPlantBodyCodec.Part> body,
                                           boolean bonemealed) {
        List<RootedPlantBodyCodec.Part> candidates = new ArrayList<>(body);
        // Parts are tried from the highest down, and the first eligible one grows and returns, so
        // each call grows at most one part.
        candidates.sort(Comparator.comparingInt(RootedPlantBodyCodec.Part::y).reversed());
        for (RootedPlantBodyCodec.Part part : candidates) {
            BlockPos pos = origin.offset(part.x(), part.y(), part.z());
            BlockState placed = level.getBlockState(pos);
            if (bonemealed) {
                if (placed.getBlock() instanceof BonemealableBlock nativePlant
                        && nativePlant.isValidBonemealTarget(level, pos, placed)) {
                    // A failed bonemeal success roll ends the attempt instead of trying lower
                    // parts.
                    if (!nativePlant.isBonemealSuccess(level, level.random, pos, placed)) {
                        return false;
                    }
                    nativePlant.performBonemeal(level, level.random, pos, placed);
                    return true;
                }
            } else if (placed.isRandomlyTicking()) {
                // Returns true whether or not the tick changed anything; sameBody later rejects a
                // growth that changed nothing.
                placed.randomTick(level, pos, level.random);
                return true;
            }
        }
        return false;
    }

    static boolean sameBody(List<RootedPlantBodyCodec.Part> previous,
                            List<RootedPlantBodyCodec.Part> next) {
        // Order-insensitive: [a, b] and [b, a] match, while the size check tells apart lists that
        // share a set but differ in length.
        return previous.size() == next.size() && new HashSet<>(previous).equals(new HashSet<>(next));
    }

    static boolean withinGrowthLimits(List<RootedPlantBodyCodec.Part> body) {
        // Null, empty, more than 128 parts, or any part 16 or more blocks off vertically all fail.
        return body != null && !body.isEmpty() && body.size() <= MAX_BODY_PARTS
                && body.stream().allMatch(part -> Math.abs(part.y()) < MAX_COLUMN_HEIGHT);
    }

    /** Columns only capture as far out as their body reaches; other families use the full radius. */
    static int captureRadius(PlantHeartCorePolicy.GrowthFamily family,
                             List<RootedPlantBodyCodec.Part> body) {
        if (family != PlantHeartCorePolicy.GrowthFamily.COLUMN) {
            return BONEMEAL_CAPTURE_RADIUS;
        }
        // Starts at 1, and each part pushes the radius to its larger horizontal offset plus one; a
        // part at x=-3, z=1 gives 4, and the result never exceeds 8.
        int radius = 1;
        for (RootedPlantBodyCodec.Part part : body) {
            radius = Math.max(radius, Math.max(Math.abs(part.x()), Math.abs(part.z())) + 1);
        }
        return Math.min(BONEMEAL_CAPTURE_RADIUS, radius);
    }

    private static Map<BlockPos, BlockState> snapshot(ServerLevel level, BlockPos origin,
                                                      int horizontalRadius) {
        Map<BlockPos, BlockState> snapshot = new HashMap<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = origin.getX() - horizontalRadius;
             x <= origin.getX() + horizontalRadius; x++) {
            for (int y = origin.getY() - MAX_COLUMN_HEIGHT;
                 y <= origin.getY() + BONEMEAL_CAPTURE_HEIGHT; y++) {
                for (int z = origin.getZ() - horizontalRadius;
                     z <= origin.getZ() + horizontalRadius; z++) {
                    cursor.set(x, y, z);
                    // Any unloaded position aborts the whole snapshot, and so the native growth
                    // with it.
                    if (!level.hasChunkAt(cursor)) {
                        return null;
                    }
                    BlockState before = level.getBlockState(cursor);
                    // A non-air block with a block entity also aborts, since the snapshot stores
                    // only block states and restoring those would not bring back block entity
                    // data.
                    if (!before.isAir() && level.getBlockEntity(cursor) != null) {
                        return null;
                    }
                    // The cursor is mutable and reused, so an immutable copy is stored as the key.
                    snapshot.put(cursor.immutable(), before);
                }
            }
        }
        return snapshot;
    }

    private static boolean canPlaceBody(ServerLevel level, BlockPos origin,
                                        RootedPlantRuntime.State rootedState) {
        for (RootedPlantBodyCodec.Part part : rootedState.bodyParts()) {
            // Air and null parts are never placed, so they don't need a replaceable spot.
            if (part.state() == null || part.state().isAir()) {
                continue;
            }
            BlockPos pos = origin.offset(part.x(), part.y(), part.z());
            // Each non-air part needs a loaded, replaceable position, or no part is placed.
            if (!level.hasChunkAt(pos) || !level.getBlockState(pos).canBeReplaced()) {
                return false;
            }
        }
        return true;
    }

    private static void placeBody(ServerLevel level, BlockPos origin,
                                  RootedPlantRuntime.State rootedState) {
        for (RootedPlantBodyCodec.Part part : rootedState.bodyParts()) {
            if (part.state() != null && !part.state().isAir()) {
                level.setBlock(origin.offset(part.x(), part.y(), part.z()), part.state(),
                        Block.UPDATE_CLIENTS);
            }
        }
    }

    private static List<RootedPlantBodyCodec.Part> captureBody(ServerLevel level, BlockPos origin,
                                                               Map<BlockPos, BlockState> snapshot) {
        Set<BlockPos> candidates = new HashSet<>();
        for (Map.Entry<BlockPos, BlockState> entry : snapshot.entrySet()) {
            BlockPos pos = entry.getKey();
            BlockState after = level.getBlockState(pos);
            // A candidate is a non-air block that differs from its snapshot and lies within 15
            // blocks of the origin's Y; changes higher up in the box are ignored.
            if (!after.isAir() && !after.equals(entry.getValue())
                    && Math.abs(pos.getY() - origin.getY()) < MAX_COLUMN_HEIGHT) {
                candidates.add(pos);
            }
        }
        if (candidates.isEmpty()) {
            return List.of();
        }

        // Seed from changed blocks at or above the origin within one block horizontally, then
        // keep only changed blocks connected to them through any of the 26 neighbours.
        Set<BlockPos> connected = new HashSet<>();
        Deque<BlockPos> frontier = new ArrayDeque<>();
        for (BlockPos pos : candidates) {
            int relY = pos.getY() - origin.getY();
            // With the origin at (0,64,0), a change at (1,64,-1) seeds the search, while one at
            // (2,64,0) is kept only if it touches a seeded or already connected block.
            if (relY >= 0 && Math.abs(pos.getX() - origin.getX()) <= 1
                    && Math.abs(pos.getZ() - origin.getZ()) <= 1) {
                connected.add(pos);
                frontier.add(pos);
            }
        }
        while (!frontier.isEmpty()) {
            BlockPos current = frontier.removeFirst();
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dy == 0 && dz == 0) {
                            continue;
                        }
                        BlockPos neighbor = current.offset(dx, dy, dz);
                        // add returns false for positions already reached, so no block is queued
                        // twice.
                        if (candidates.contains(neighbor) && connected.add(neighbor)) {
                            frontier.addLast(neighbor);
                        }
                    }
                }
            }
        }

        List<RootedPlantBodyCodec.Part> parts = new ArrayList<>();
        for (BlockPos pos : connected) {
            BlockState state = level.getBlockState(pos);
            if (!state.isAir()) {
                // Parts store offsets relative to the origin, so they can be placed again around
                // any later player position.
                parts.add(new RootedPlantBodyCodec.Part(
                        pos.getX() - origin.getX(), pos.getY() - origin.getY(),
                        pos.getZ() - origin.getZ(), state));
            }
        }
        // Sorting by y, then x, then z gives a fixed order no matter how the HashSet iterates.
        parts.sort(Comparator.comparingInt(RootedPlantBodyCodec.Part::y)
                .thenComparingInt(RootedPlantBodyCodec.Part::x)
                .thenComparingInt(RootedPlantBodyCodec.Part::z));
        return parts.isEmpty() ? List.of() : List.copyOf(parts);
    }

    private static void restore(ServerLevel level, Map<BlockPos, BlockState> snapshot) {
        for (Map.Entry<BlockPos, BlockState> entry : snapshot.entrySet()) {
            // Only positions that differ from the snapshot are rewritten, again using just
            // UPDATE_CLIENTS.
            if (!level.getBlockState(entry.getKey()).equals(entry.getValue())) {
                level.setBlock(entry.getKey(), entry.getValue(), Block.UPDATE_CLIENTS);
            }
        }
    }

    /**
     * Picks the best-scoring free position next to the body where the state can survive.
     */
    private static RootedPlantBodyCodec.Part nextPart(ServerPlayer player,
                                                      RootedPlantRuntime.State rootedState,
                                                      BlockState state) {
        PlantHeartCorePolicy.GrowthFamily family = PlantHeartCorePolicy.growthFamily(state);
        BlockPos origin = player.blockPosition();
        // The growth view shows the level with the body laid in at the origin, so new parts can
        // rest on existing ones.
        LevelReader growthView = RootedPlantGrowthView.create(player.serverLevel(), origin,
                rootedState.bodyParts());
        Direction[] growthDirections = directions(family, PlantGrowthDirection.nativeDirection(state));
        if (family == PlantHeartCorePolicy.GrowthFamily.GENERAL) {
            // If the state survives above the origin only because the body supports it, grow
            // straight up.
            LevelReader unsupported = RootedPlantGrowthView.create(growthView, origin,
                    List.of(new RootedPlantBodyCodec.Part(0, 0, 0, Blocks.AIR.defaultBlockState())));
            if (canStateSurviveAt(growthView, origin.above(), state)
                    && !canStateSurviveAt(unsupported, origin.above(), state)) {
                growthDirections = new Direction[]{Direction.UP};
            }
        }
        List<RootedPlantBodyCodec.Part> anchors = new ArrayList<>(rootedState.bodyParts());
        // Anchors are tried from the highest, then nearest the axis; because only a strictly
        // higher score replaces best, ties go to the earlier anchor.
        anchors.sort(Comparator.comparingInt(RootedPlantBodyCodec.Part::y).reversed()
                .thenComparingInt(part -> Math.abs(part.x()) + Math.abs(part.z())));

        RootedPlantBodyCodec.Part best = null;
        int bestScore = Integer.MIN_VALUE;
        for (RootedPlantBodyCodec.Part anchor : anchors) {
            for (Direction direction : growthDirections) {
                int x = anchor.x() + direction.getStepX();
                int y = anchor.y() + direction.getStepY();
                int z = anchor.z() + direction.getStepZ();
                if (!canAddAt(player, rootedState, x, y, z)) {
                    continue;
                }
                BlockPos pos = player.blockPosition().offset(x, y, z);
                // Each candidate must also accept the real block in that spot and let the state
                // survive in the growth view.
                if (!PlantGrowthDirection.canGrowInto(state, player.serverLevel().getBlockState(pos))
                        || !canStateSurviveAt(growthView, pos, state)) {
                    continue;
                }
                int score = placementScore(family, rootedState, anchor, x, y, z);
                if (score > bestScore) {
                    bestScore = score;
                    best = new RootedPlantBodyCodec.Part(x, y, z, state);
                }
            }
        }
        return best;
    }

    private static boolean canAddAt(ServerPlayer player, RootedPlantRuntime.State rootedState, int x, int y,
                                    int z) {
        // Rejects offsets 16 or more blocks off vertically and offsets already in the body.
        if (Math.abs(y) >= MAX_COLUMN_HEIGHT) {
            return false;
        }
        for (RootedPlantBodyCodec.Part part : rootedState.bodyParts()) {
            if (part.x() == x && part.y() == y && part.z() == z) {
                return false;
            }
        }
        BlockPos worldPos = player.blockPosition().offset(x, y, z);
        if (!player.serverLevel().hasChunkAt(worldPos)) {
            return false;
        }
        BlockState realState = player.serverLevel().getBlockState(worldPos);
        // The real world block must be replaceable or have no collision shape.
        return realState.canBeReplaced()
                || realState.getCollisionShape(player.serverLevel(), worldPos).isEmpty();
    }

    static Direction[] directions(PlantHeartCorePolicy.GrowthFamily family,
                                         Direction nativeDirection) {
        // A native direction from PlantGrowthDirection takes priority; failing that, columns grow
        // only up, while other families try up and the four horizontal directions.
        if (nativeDirection != null) {
            return new Direction[] {nativeDirection};
        }
        return family == PlantHeartCorePolicy.GrowthFamily.COLUMN
                ? new Direction[] {Direction.UP}
                : new Direction[] {Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.EAST,
                Direction.WEST};
    }

    static int placementScore(PlantHeartCorePolicy.GrowthFamily family,
                                     RootedPlantRuntime.State rootedState,
                                     RootedPlantBodyCodec.Part anchor, int candidateX,
                                     int candidateY, int candidateZ) {
        int verticalGain = candidateY - anchor.y();
        int distance = Math.abs(candidateX) + Math.abs(candidateZ);
        int anchorDistance = Math.abs(anchor.x()) + Math.abs(anchor.z());
        // Non-tree example: anchor (0,2,0) to candidate (0,3,0) scores 100 - 0 - 6 = 94, then +18
        // for the same column and +6 for not moving outward, giving 118; candidate (1,2,0) scores
        // 0 - 12 - 4 = -16, so upward growth wins.
        int score = verticalGain * 100 - distance * 12 - Math.abs(candidateY) * 2;
        if (candidateX == anchor.x() && candidateZ == anchor.z()) {
            // Prefer continuing the anchor's own column.
            score += 18;
        }
        if (distance <= anchorDistance) {
            score += 6;
        }
        // Tree example with height 5: topY is 4 and the canopy line is max(1, 3) = 3; anchors at y
        // 3 or above get +12, sideways growth at y 3 or above gets +26, offsets farther than 2
        // lose 24, and candidates below y 3 lose 20.
        if (family == PlantHeartCorePolicy.GrowthFamily.TREE) {
            int topY = rootedState.height() - 1;
            boolean nearCanopy = anchor.y() >= Math.max(1, topY - 1);
            if (nearCanopy) {
                score += 12;
            }
            if (candidateY == anchor.y() && candidateY >= Math.max(1, topY - 1)) {
                score += 26;
            }
            score += distance <= 2 ? 10 : -24;
            // Penalize growth below the canopy.
            if (candidateY < topY - 1) {
                score -= 20;
            }
        }
        return score;
    }

    private static boolean canGrowBody(BlockState state) {
        if (state == null || state.isAir()) {
            return false;
        }
        IntegerProperty growthProperty = growthProperty(state);
        // General plants need a growth property to grow a body; other families without one always
        // can, and those with one must first reach their maximum value.
        if (PlantHeartCorePolicy.growthFamily(state) == PlantHeartCorePolicy.GrowthFamily.GENERAL
                && growthProperty == null) {
            return false;
        }
        if (growthProperty == null) {
            return true;
        }
        int age = state.getValue(growthProperty);
        // The maximum comes from the property's possible values; orElse(age) applies only when
        // that set is empty.
        int max = growthProperty.getPossibleValues().stream().mapToInt(Integer::intValue).max()
                .orElse(age);
        return age >= max;
    }

    private static BlockState resetAge(BlockState state) {
        IntegerProperty property = growthProperty(state);
        if (property == null) {
            return state;
        }
        // Resets to the smallest possible value, for example age 7 back to 0 on a 0..7 property.
        int min = property.getPossibleValues().stream().mapToInt(Integer::intValue).min()
                .orElse(state.getValue(property));
        return state.setValue(property, min);
    }

    /**
     * Crops use Minecraft's native growth speed. Plants with a "stage" property need a raw
     * brightness of at least 9 above them and a one-in-seven roll; all others always age.
     */
    private static boolean shouldAgeOnRandomTick(ServerLevel level, BlockPos pos, BlockState state,
                                                 RandomSource random) {
        if (state.getBlock() instanceof CropBlock) {
            // With a growth speed of 5, chance is 25/5 + 1 = 6, one in six; the speed floor of 0.1
            // caps chance at 251, and a speed of 1 gives 26.
            int chance = Math.max(1,
                    (int) (25.0F / cropGrowthSpeed(level, pos, state)) + 1);
            return random.nextInt(chance) == 0;
        }
        IntegerProperty property = growthProperty(state);
        // A null property passes at once, which is how column plants without a property always age
        // here.
        return property == null || !"stage".equals(property.getName())
                || level.getRawBrightness(pos.above(), 0) >= 9 && random.nextInt(7) == 0;
    }

    private static float cropGrowthSpeed(ServerLevel level, BlockPos pos, BlockState state) {
        if (CROP_GROWTH_SPEED == null) {
            return 1.0F;
        }
        try {
            // Invoked with a null receiver because the method is called as static; a non-float
            // result raises ClassCastException and falls back to 1.0.
            return Math.max(0.1F,
                    (float) CROP_GROWTH_SPEED.invoke(null, state.getBlock(), level, pos));
        } catch (ReflectiveOperationException | ClassCastException exception) {
            return 1.0F;
        }
    }

    /** @return null means the plant has reached its current ready stage or has no growth property. */
    @SuppressWarnings("deprecation")
    private static BlockState nextGrowthState(BlockState state, boolean bonemealed) {
        if (state == null || state.isAir()) {
            return null;
        }
        IntegerProperty property = growthProperty(state);
        if (property == null) {
            return null;
        }
        int age = state.getValue(property);
        // Crops take their maximum from getMaxAge, while other blocks take the largest possible
        // property value.
        int max = state.getBlock() instanceof CropBlock crop
                ? crop.getMaxAge()
                : property.getPossibleValues().stream().mapToInt(Integer::intValue).max()
                        .orElse(age);
        if (age >= max) {
            return null;
        }
        // A bonemeal step is about a third of the range: max 7 gives (7+2)/3 = 3, so age 5 becomes
        // min(7, 8) = 7; max 3 gives 1.
        int step = bonemealed ? Math.max(1, (max + 2) / 3) : 1;
        return state.setValue(property, Math.min(max, age + step));
    }

    /**
     * The integer "age" property, or else the integer "stage" property, of the state.
     */
    private static IntegerProperty growthProperty(BlockState state) {
        IntegerProperty age = propertyNamed(state, "age");
        // When a state has both, "age" is preferred over "stage".
        return age != null ? age : propertyNamed(state, "stage");
    }

    private static IntegerProperty propertyNamed(BlockState state, String name) {
        for (Property<?> property : state.getProperties()) {
            // Only integer properties with exactly this name match; a non-integer property with
            // the same name is ignored.
            if (property instanceof IntegerProperty integerProperty
                    && name.equals(property.getName())) {
                return integerProperty;
            }
        }
        return null;
    }

    private static void apply(ServerPlayer player, RootedPlantRuntime.State state,
                              Runnable synchronize) {
        // Every growth path commits its new state through this single call.
        RootedPlantLifecycle.replace(player, state, synchronize);
    }

    private static boolean keepRootState(BlockState previous, BlockState resulting) {
        // True keeps the previous root; any block of the same kind as before, whatever its
        // properties, replaces it.
        return resulting == null || resulting.isAir() || !resulting.is(previous.getBlock());
    }

    private static Method resolveCropGrowthSpeed() {
        try {
            // Looks up the method declared on CropBlock itself with exactly these parameter types;
            // setAccessible lets it be called even though it isn't public.
            Method method = CropBlock.class.getDeclaredMethod("getGrowthSpeed", Block.class,
                    BlockGetter.class, BlockPos.class);
            method.setAccessible(true);
            return method;
        } catch (ReflectiveOperationException exception) {
            return null;
        }
    }
}
