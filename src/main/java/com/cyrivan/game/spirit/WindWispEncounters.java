/*
 * Turns a player's walking on open, high ground into wisp encounters. Each 20-tick sample adds
 * movement effort, and every 16 units becomes an attention point stored under KEY in the player's
 * persistent data, along with lastActivity and nextAttempt. Once attention and cooldown allow it,
 * a random roll can queue a search on the server work scheduler. That search scans nearby offsets
 * across several runs for a 3x3 overlook the player can reach on foot, then spawns a wisp near the
 * player that can fly there. The in-memory JOURNEYS map holds only the last sample per player and
 * is dropped on clone, logout, dimension change and server stop. testEncounter runs the same
 * search with chat feedback and leaves the saved attention and cooldown alone.
 */
package com.cyrivan.game.spirit;

import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.performance.GodServerWorkScheduler;
import com.cyrivan.registry.GodEntities;
import com.cyrivan.world.entity.plant.FloraWispEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class WindWispEncounters {
    /**
     * Names the compound in player persistent data that holds the "attention", "lastActivity" and
     * "nextAttempt" entries.
     */
    static final String KEY = "cyrivan_wind_wisp";
    /**
     * The last sample: dimension, position, overworld game time, and the leftover effort below 16
     * carried into the next sample.
     */
    private record Journey(ResourceKey<Level> dimension, Vec3 position, long tick, double remainder) {}
    private static final Map<UUID, Journey> JOURNEYS = new HashMap<>();
    private WindWispEncounters() {}

    @SubscribeEvent public static void tick(PlayerTickEvent.Post event) {
        // Only server players are handled, once every 20 of their own ticks.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 20 != 0) { return; }
        UUID id = player.getUUID();
        // Any failing condition drops the stored sample, so the next valid sample starts with no
        // carried effort.
        if (!FloraWispEncounters.eligible(player) || !player.level().dimensionType().hasSkyLight()
                || !player.onGround() && !player.onClimbable() || player.isInWaterOrBubble()
                || player.isInLava() || player.isFallFlying()) { JOURNEYS.remove(id); return; }
        // Overworld time gives one clock for tick deltas in every dimension.
        long now = player.server.overworld().getGameTime();
        Journey previous = JOURNEYS.get(id);
        // A sample continues the previous one only if it is in the same dimension, 1 to 40 ticks
        // later, and at most 8 blocks away (64 is 8 squared); otherwise no effort or remainder
        // counts.
        boolean continuous = previous != null && previous.dimension() == player.level().dimension()
                && now > previous.tick() && now - previous.tick() <= 40
                && previous.position().distanceToSqr(player.position()) <= 64;
        boolean open = exposed(player.level(), player.blockPosition());
        double effort = continuous && open ? WindWispPolicy.effort(
                previous.position(), player.position(), now - previous.tick()) : 0;
        // Example: a remainder of 10 plus an effort of 25 gives 35, which becomes 2 points, and 3
        // is stored back as the remainder.
        double accumulated = (continuous && open ? previous.remainder() : 0) + effort;
        // Every 16 units of effort become one attention point; the rest carries over.
        int points = (int) (accumulated / 16.0);
        JOURNEYS.put(id, new Journey(player.level().dimension(), player.position(), now,
                accumulated - points * 16));
        if (points > 0) { notice(player, points); }
    }

    private static void notice(ServerPlayer player, int amount) {
        long now = player.server.overworld().getGameTime();
        CompoundTag data = player.getPersistentData().getCompound(KEY);
        // The policy gets the old attention, the ticks since the last activity and the new points,
        // and returns the new total.
        int attention = WindWispPolicy.attention(
                data.getInt("attention"), now - data.getLong("lastActivity"), amount);
        data.putInt("attention", attention); data.putLong("lastActivity", now);
        player.getPersistentData().put(KEY, data);
        // A search needs at least 4 attention, an elapsed cooldown and no wisp already owned by
        // the player.
        if (attention < 4 || now < data.getLong("nextAttempt")
                || !FloraWispEncounters.ownedWisps(player).isEmpty()) { return; }
        // The 600-tick cooldown is set before the roll, so a failed roll also waits before the
        // next try.
        data.putLong("nextAttempt", now + 600);
        if (player.getRandom().nextDouble() < FloraWispPolicy.chance(attention)) { search(player, false, ignored -> {}); }
    }

    public static boolean exposed(Level level, BlockPos feet) {
        // Also requires the block two above the feet to be inside build height, the feet chunk to
        // be loaded, and no motion-blocking block above the feet, since the heightmap must not
        // exceed the feet's Y.
        return level.dimensionType().hasSkyLight() && !level.isOutsideBuildHeight(feet.above(2))
                && level.hasChunkAt(feet) && WindWispPolicy.highEnough(feet.getY(), level.getSeaLevel())
                && level.getHeight(Heightmap.Types.MOTION_BLOCKING, feet.getX(), feet.getZ()) <= feet.getY();
    }

    public static boolean overlook(ServerLevel level, BlockPos feet) {
        if (!exposed(level, feet)) { return false; }
        // Each of the nine spots around and including the feet must be in the border, exposed and
        // safe to stand on, over a floor with a sturdy top that is not a campfire.
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
            BlockPos spot = feet.offset(x, 0, z);
            if (!level.getWorldBorder().isWithinBounds(spot) || !exposed(level, spot)
                    || !FloraWispEntity.safeStand(level, spot)) { return false; }
            BlockState floor = level.getBlockState(spot.below());
            if (!floor.isFaceSturdy(level, spot.below(), Direction.UP)
                    || floor.is(BlockTags.CAMPFIRES)) { return false; }
        }
        return true;
    }

    /**
     * The point 0.18 blocks above the bottom center of the block.
     */
    public static Vec3 reflection(BlockPos feet) { return feet.getBottomCenter().add(0, 0.18, 0); }

    public static boolean testEncounter(ServerPlayer player, Consumer<Component> feedback) {
        if (!FloraWispEncounters.eligible(player)) {
            feedback.accept(Component.literal("A Wind wisp needs an unaffiliated Survival player.")); return false;
        }
        return search(player, true, feedback);
    }

    private static boolean search(ServerPlayer player, boolean testing, Consumer<Component> feedback) {
        ServerLevel level = player.serverLevel(); BlockPos origin = player.blockPosition();
        // The counters are one-element arrays so the scheduled lambda can keep its progress
        // between runs.
        int[] cursor = {0}; int[] routes = {0};
        return GodServerWorkScheduler.enqueueUnique(player.server, "flora-wisp:" + player.getUUID(),
                "spirit-wisp", server -> {
            // The search is cancelled if the player was replaced or left, changed level, became
            // ineligible, or moved more than 8 blocks from where it began.
            if (server.getPlayerList().getPlayer(player.getUUID()) != player || player.level() != level
                    || !FloraWispEncounters.eligible(player) || player.blockPosition().distSqr(origin) > 64) {
                if (testing) { feedback.accept(Component.literal(
                        "Wisp search cancelled. Stay nearby and unaffiliated.")); }
                return true;
            }
            // A real search stops if a wisp already exists; a test search goes on and removes the
            // older wisps after it succeeds.
            if (!testing && !FloraWispEncounters.ownedWisps(player).isEmpty()) { return true; }
            List<FloraWispPolicy.Offset> offsets = FloraWispPolicy.searchOffsets();
            // Checks at most 8 offsets per run; returning false asks the scheduler to run again.
            for (int checked = 0; checked < 8 && cursor[0] < offsets.size(); checked++) {
                FloraWispPolicy.Offset offset = offsets.get(cursor[0]++);
                // Skips offsets closer than 4 blocks: (2,3) gives 13 and is skipped, while (3,3)
                // gives 18 and is kept.
                if (offset.x() * offset.x() + offset.z() * offset.z() < 16) { continue; }
                for (int dy = -2; dy <= 4; dy++) {
                    BlockPos stand = origin.offset(offset.x(), dy, offset.z());
                    // Both the candidate overlook and the player's starting block must pass the
                    // stand checks.
                    if (!overlook(level, stand) || !FloraWispEntity.safeStand(level, origin)) { continue; }
                    FloraWispEntity wisp = GodEntities.FLORA_WISP.get().create(level);
                    if (wisp == null) { return true; }
                    routes[0]++;
                    // Spawn points are tried two blocks out from the origin on each horizontal
                    // side, one block up, and each must be loaded, free of fluid and free of
                    // collisions.
                    if (walkingRoute(level, origin, stand)) {
                        for (Direction side : Direction.Plane.HORIZONTAL) {
                            BlockPos spawn = origin.relative(side, 2).above();
                            if (!level.hasChunkAt(spawn) || !level.getFluidState(spawn).isEmpty()) { continue; }
                            wisp.moveTo(spawn.getBottomCenter());
                            if (!level.noCollision(wisp, wisp.getBoundingBox())) { continue; }
                            wisp.configure(player.getUUID(), stand, stand, GodType.WIND);
                            wisp.setOnGround(false);
                            Path flying = wisp.getNavigation().createPath(stand.above(), 0);
                            // If flight pathing or adding the entity fails, no other side is tried
                            // for this candidate.
                            if (flying == null || !flying.canReach() || !level.addFreshEntity(wisp)) { break; }
                            if (testing) {
                                for (FloraWispEntity old : FloraWispEncounters.ownedWisps(player)) {
                                    if (old != wisp) { old.discard(); }
                                }
                            }
                            // Resets attention and starts the long cooldown, except for tests.
                            recordEncounter(player.getPersistentData(), server.overworld().getGameTime(), testing);
                            if (testing) { feedback.accept(Component.literal(
                                    "A Wind wisp appeared. Follow it to the overlook. Your saved attention and cooldown are unchanged.")); }
                            return true;
                        }
                    }
                    // Reached after one route check, so each run performs at most one costly path
                    // test; the fourth check ends the search.
                    wisp.discard();
                    if (routes[0] >= 4) {
                        if (testing) { feedback.accept(Component.literal(
                                "No safe Wind route found. Try connected high ground with open sky.")); }
                        return true;
                    }
                    // The cursor is already past this offset, so the next run resumes at the
                    // following offset.
                    return false;
                }
            }
            // The search finishes once every offset has been checked.
            boolean done = cursor[0] >= offsets.size();
            if (done && testing) { feedback.accept(Component.literal(
                    "No safe overlook within 20 blocks. Find broad, open ground at least 24 blocks above sea level.")); }
            return done;
        });
    }

    // Uses a temporary zombie to test for a walkable path; fails if any nearby chunk is unloaded.
    private static boolean walkingRoute(ServerLevel level, BlockPos origin, BlockPos target) {
        // Chunk coordinates use (x - 32) >> 4; for origin x=100 they run from 4 to 8, so 5 by 5
        // chunks must be loaded.
        for (int x = origin.getX() - 32 >> 4; x <= origin.getX() + 32 >> 4; x++)
            for (int z = origin.getZ() - 32 >> 4; z <= origin.getZ() + 32 >> 4; z++)
                if (!level.hasChunk(x, z)) { return false; }
        // The zombie is never added to the level and is discarded in the finally block, even when
        // pathing throws.
        Zombie walker = new Zombie(level);
        try {
            walker.getAttribute(Attributes.FOLLOW_RANGE)
                    .setBaseValue(24.0);
            walker.moveTo(origin.getBottomCenter()); walker.setOnGround(true);
            Path path = walker.getNavigation().createPath(target, 0);
            return path != null && path.canReach();
        } finally { walker.discard(); }
    }

    static void recordEncounter(CompoundTag persistent, long now, boolean testing) {
        // Tests leave attention and cooldown untouched.
        if (testing) { return; }
        CompoundTag data = persistent.getCompound(KEY);
        data.putInt("attention", 0);
        // Sets a cooldown of 12000 ticks from the given time.
        data.putLong("nextAttempt", now + 12000L);
        persistent.put(KEY, data);
    }

    @SubscribeEvent public static void clone(PlayerEvent.Clone event) {
        CompoundTag original = event.getOriginal().getPersistentData();
        if (original.contains(KEY)) {
            // Copies the wisp data to the new player object so attention and cooldown survive
            // death and respawn.
            event.getEntity().getPersistentData().put(KEY, original.getCompound(KEY).copy());
        }
        // The new entity starts without a movement sample, so its first sample adds no effort.
        JOURNEYS.remove(event.getEntity().getUUID());
    }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        JOURNEYS.remove(event.getEntity().getUUID());
    }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        JOURNEYS.remove(event.getEntity().getUUID());
    }
    @SubscribeEvent public static void stop(ServerStoppingEvent event) { JOURNEYS.clear(); }
}
