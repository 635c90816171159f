/*
 * Fire wisp encounters: players build attention by lighting blocks with flint and steel and by
 * walking on the ground in ultra-warm dimensions, and enough attention can start a search that
 * spawns a wisp next to a nearby lit hearth. An ignition is checked after the click in a scheduled
 * task that compares block states from before and after. Walking is sampled every 20 ticks into
 * per-player Journey records kept in a static map, which is cleared on clone, logout, dimension
 * change and server stop. Lasting state (attention, lastActivity, lastIgnition, nextAttempt) lives
 * in the player's persistent data under KEY.
 */
package com.cyrivan.game.spirit;

import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.performance.GodServerWorkScheduler;
import com.cyrivan.registry.GodEntities;
import com.cyrivan.world.entity.plant.FloraWispEntity;

import java.util.HashMap;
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
import net.minecraft.world.item.FlintAndSteelItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.UseItemOnBlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Fire wisp encounters earned by igniting blocks and by walking in ultra-warm dimensions. */
public final class FireWispEncounters {
    /**
     * Name of the compound in player persistent data. It is copied across clones, so attention and
     * cooldowns survive.
     */
    static final String KEY = "cyrivan_fire_wisp";

    /**
     * Last walking sample: dimension, position and overworld game time, plus the distance left
     * over toward the next 16-block point.
     */
    private record Journey(ResourceKey<Level> dimension, Vec3 position, long tick, double remainder) {}

    private static final Map<UUID, Journey> JOURNEYS = new HashMap<>();

    private FireWispEncounters() {}

    /**
     * Runs at the lowest priority and only in the ITEM_AFTER_BLOCK phase, so other handlers have
     * already had a chance to cancel. A face is required to find the block the fire would appear
     * in.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void ignited(UseItemOnBlockEvent event) {
        if (event.getUsePhase() != UseItemOnBlockEvent.UsePhase.ITEM_AFTER_BLOCK
                || event.isCanceled()
                || !(event.getPlayer() instanceof ServerPlayer player)
                || !FloraWispEncounters.eligible(player)
                || !(event.getItemStack().getItem() instanceof FlintAndSteelItem)
                || event.getFace() == null) {
            return;
        }
        ServerLevel level = player.serverLevel();
        BlockPos clicked = event.getPos().immutable();
        BlockPos adjacent = clicked.relative(event.getFace());
        // Both positions must already be loaded so that reading their states never loads a chunk.
        if (!level.hasChunkAt(clicked) || !level.hasChunkAt(adjacent)) {
            return;
        }
        // Snapshots taken before the item acts. The deferred task compares them with the later
        // states to see whether anything actually ignited.
        boolean wasLit = lit(level.getBlockState(clicked));
        boolean wasFire = level.getBlockState(adjacent).is(BlockTags.FIRE);
        // The key combines player, dimension and clicked block, so repeated clicks on one block
        // queue a single check. Every branch returns true, so this task never asks to run again.
        GodServerWorkScheduler.enqueueUnique(player.server,
                "fire-ignite:" + player.getUUID() + ":" + level.dimension().location() + ":" + clicked.asLong(),
                "spirit-care",
                server -> {
            // Rechecks everything after the delay: the same player instance is still online, it is
            // still in this level, it is still eligible, and both chunks are still loaded.
            if (event.isCanceled()
                    || server.getPlayerList().getPlayer(player.getUUID()) != player
                    || player.level() != level
                    || !FloraWispEncounters.eligible(player)
                    || !level.hasChunkAt(clicked) || !level.hasChunkAt(adjacent)) {
                return true;
            }
            // Counts only a real change. Either the clicked block went from unlit to lit (for
            // example a campfire's LIT flag flipping), or fire appeared on the clicked face where
            // there was none.
            boolean changed = !wasLit && lit(level.getBlockState(clicked))
                    || (!wasFire && level.getBlockState(adjacent).is(BlockTags.FIRE));
            if (!changed) return true;
            long now = server.overworld().getGameTime();
            CompoundTag data = player.getPersistentData().getCompound(KEY);
            // The first ignition, with no lastIgnition stored, is passed to FireWispPolicy as not
            // recorded. The timestamp is saved only when credit is given.
            if (!FireWispPolicy.canIgnite(data.contains("lastIgnition"), now - data.getLong("lastIgnition"))) {
                return true;
            }
            data.putLong("lastIgnition", now);
            player.getPersistentData().put(KEY, data);
            notice(player, 1);
            return true;
        });
    }

    /**
     * True for anything in the fire tag or for any block whose LIT property is set.
     */
    private static boolean lit(BlockState state) {
        return state.is(BlockTags.FIRE)
                || state.hasProperty(BlockStateProperties.LIT)
                        && state.getValue(BlockStateProperties.LIT);
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        // Samples once every 20 ticks of the player's own tickCount.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 20 != 0) return;
        UUID id = player.getUUID();
        // Airborne, swimming, lava or elytra movement, or leaving an ultra-warm dimension, drops
        // the journey so that movement never counts and the next sample starts fresh.
        if (!FloraWispEncounters.eligible(player)
                || !player.level().dimensionType().ultraWarm()
                || !player.onGround()
                || player.isInWaterOrBubble()
                || player.isInLava()
                || player.isFallFlying()) {
            JOURNEYS.remove(id);
            return;
        }
        long now = player.server.overworld().getGameTime();
        Journey previous = JOURNEYS.get(id);
        // Movement is credited only from a sample in the same dimension, taken 1 to 40 ticks
        // earlier, at most 8 blocks away (64 squared).
        boolean continuous = previous != null
                && previous.dimension() == player.level().dimension()
                && now > previous.tick()
                && now - previous.tick() <= 40L
                && previous.position().distanceToSqr(player.position()) <= 64.0D;
        double distance = continuous
                ? FireWispPolicy.distance(previous.position(), player.position(), now - previous.tick())
                : 0.0;
        // For example, a remainder of 10.0 plus 7.5 blocks gives 17.5, which is one point with 1.5
        // carried over.
        double accumulated = (continuous ? previous.remainder() : 0.0) + distance;
        int points = (int) (accumulated / 16.0);
        JOURNEYS.put(id, new Journey(player.level().dimension(), player.position(), now,
                accumulated - points * 16));
        if (points > 0) notice(player, points);
    }

    /**
     * Every call updates attention and lastActivity. A spawn attempt needs attention of at least
     * 4, a passed nextAttempt and no owned wisp. nextAttempt moves 600 ticks ahead before the
     * random roll, so a failed roll also waits.
     */
    private static void notice(ServerPlayer player, int amount) {
        long now = player.server.overworld().getGameTime();
        CompoundTag data = player.getPersistentData().getCompound(KEY);
        int attention = FireWispPolicy.attention(data.getInt("attention"),
                now - data.getLong("lastActivity"), amount);
        data.putInt("attention", attention);
        data.putLong("lastActivity", now);
        player.getPersistentData().put(KEY, data);
        if (attention < 4
                || now < data.getLong("nextAttempt")
                || !FloraWispEncounters.ownedWisps(player).isEmpty()) {
            return;
        }
        data.putLong("nextAttempt", now + 600L);
        if (player.getRandom().nextDouble() < FloraWispPolicy.chance(attention)) {
            search(player, false, ignored -> {});
        }
    }

    /**
     * Test path: it skips the owned-wisp check, replaces any old wisps and leaves saved attention
     * and cooldown untouched.
     */
    public static boolean testEncounter(ServerPlayer player, Consumer<Component> feedback) {
        if (!FloraWispEncounters.eligible(player)) {
            feedback.accept(Component.literal("A Fire wisp needs an unaffiliated Survival player."));
            return false;
        }
        return search(player, true, feedback);
    }

    /**
     * The origin is fixed when the search is queued, and moving more than 8 blocks from it cancels
     * the search. Progress lives in one-element arrays captured by the lambda: cursor is the next
     * search offset and paths counts pathfinding attempts.
     */
    private static boolean search(ServerPlayer player, boolean testing, Consumer<Component> feedback) {
        ServerLevel level = player.serverLevel();
        BlockPos origin = player.blockPosition();
        int[] cursor = {0};
        int[] paths = {0};
        return GodServerWorkScheduler.enqueueUnique(player.server,
                "flora-wisp:" + player.getUUID(), "spirit-wisp", server -> {
            if (server.getPlayerList().getPlayer(player.getUUID()) != player
                    || player.level() != level
                    || !FloraWispEncounters.eligible(player)
                    || player.blockPosition().distSqr(origin) > 64.0) {
                if (testing) feedback.accept(Component.literal(
                        "Wisp search cancelled. Stay nearby and unaffiliated."));
                return true;
            }
            if (!testing && !FloraWispEncounters.ownedWisps(player).isEmpty()) return true;
            var offsets = FloraWispPolicy.searchOffsets();
            // Each run checks at most 8 offsets, each from 3 blocks below to 2 blocks above the
            // origin.
            for (int n = 0; n < 8 && cursor[0] < offsets.size(); ++n) {
                var offset = offsets.get(cursor[0]++);
                for (int dy = -3; dy <= 2; ++dy) {
                    BlockPos fire = origin.offset(offset.x(), dy, offset.z());
                    if (!hearth(level, fire)) continue;
                    for (Direction side : Direction.Plane.HORIZONTAL) {
                        // Each horizontal side of a hearth is tried as the stand. The wisp spawns
                        // two blocks from the player, clockwise of that side.
                        BlockPos stand = fire.relative(side);
                        if (!FloraWispEntity.safeStand(level, stand)
                                || !level.getWorldBorder().isWithinBounds(stand)) continue;
                        BlockPos spawn = origin.relative(side.getClockWise(), 2);
                        if (!FloraWispEntity.safeStand(level, spawn)) continue;
                        FloraWispEntity wisp = GodEntities.FLORA_WISP.get().create(level);
                        // A failed entity creation ends the search outright.
                        if (wisp == null) return true;
                        wisp.configure(player.getUUID(), stand, fire, GodType.FIRE);
                        wisp.moveTo(spawn.getBottomCenter());
                        wisp.setOnGround(true);
                        ++paths[0];
                        // Accuracy 0 means the path must reach the stand block itself. The wisp is
                        // added to the level only after such a path exists.
                        var path = wisp.getNavigation().createPath(stand, 0);
                        if (path != null && path.canReach() && level.addFreshEntity(wisp)) {
                            if (testing) {
                                for (FloraWispEntity old : FloraWispEncounters.ownedWisps(player)) {
                                    if (old != wisp) old.discard();
                                }
                            }
                            recordEncounter(player.getPersistentData(),
                                    server.overworld().getGameTime(), testing);
                            if (testing) feedback.accept(Component.literal(
                                    "A Fire wisp appeared. Follow it to the flames. Your saved attention and cooldown are unchanged."));
                            return true;
                        }
                        wisp.discard();
                        // A failed route ends this run by returning false, so each run makes at
                        // most one pathfinding attempt. The sixth failure ends the search.
                        if (paths[0] >= 6) {
                            if (testing) feedback.accept(Component.literal(
                                    "No clear route to the flames. Try an open, level hearth."));
                            return true;
                        }
                        return false;
                    }
                }
            }
            // Finishes only when every offset has been checked. Otherwise the task returns false
            // to continue from cursor later.
            boolean done = cursor[0] >= offsets.size();
            if (done && testing) {
                feedback.accept(Component.literal(
                        "No suitable fire within 20 blocks. Find fire or a lit campfire with clear space above and safe ground beside it."));
            }
            return done;
        });
    }

    /**
     * A hearth is fire, or a campfire whose LIT is set, in a loaded chunk with no fluid in it
     * (which rules out a waterlogged campfire). Its own block and the block above must both be
     * inside build height, and the block above must be air.
     */
    public static boolean hearth(Level level, BlockPos pos) {
        if (level.isOutsideBuildHeight(pos) || level.isOutsideBuildHeight(pos.above())
                || !level.hasChunkAt(pos)) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        boolean lit = state.is(BlockTags.FIRE)
                || state.is(BlockTags.CAMPFIRES)
                        && state.hasProperty(CampfireBlock.LIT)
                        && state.getValue(CampfireBlock.LIT);
        return lit && state.getFluidState().isEmpty()
                && level.getBlockState(pos.above()).isAir();
    }

    /** Point slightly above the top of the hearth block. */
    public static Vec3 reflection(BlockPos fire) {
        return fire.getBottomCenter().add(0.0, 1.012, 0.0);
    }

    /**
     * A real encounter resets attention to 0 and blocks new attempts for 12,000 ticks. Test
     * encounters change nothing.
     */
    static void recordEncounter(CompoundTag persistent, long now, boolean testing) {
        if (testing) return;
        CompoundTag data = persistent.getCompound(KEY);
        data.putInt("attention", 0);
        data.putLong("nextAttempt", now + 12000L);
        persistent.put(KEY, data);
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        var original = event.getOriginal().getPersistentData();
        if (original.contains(KEY)) {
            event.getEntity().getPersistentData().put(KEY, original.getCompound(KEY).copy());
        }
        JOURNEYS.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        JOURNEYS.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        JOURNEYS.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        JOURNEYS.clear();
    }
}
