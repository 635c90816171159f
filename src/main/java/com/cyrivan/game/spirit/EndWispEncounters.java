/*
 * Turns an eligible player's End activity into an attention score stored in persistent data under
 * KEY, and sometimes spawns an End-typed flora wisp beside them that can walk to a safe landing.
 * Ender pearl and chorus fruit teleports, and distance walked on the ground, both feed notice,
 * which raises attention and calls attempt. attempt rolls a chance and starts search, which runs
 * through GodServerWorkScheduler and uses landing and walkingPath to check targets. JOURNEYS holds
 * in-memory walking samples that are cleared on clone, logout, dimension change and server stop.
 * testEncounter runs the same search without changing saved attention or cooldown.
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class EndWispEncounters {
    /**
     * Compound tag holding the ints and longs attention, lastActivity, lastTeleport and
     * nextAttempt.
     */
    static final String KEY = "cyrivan_end_wisp";

    /**
     * Last ground sample: position, overworld game tick, and walked distance below one 32-block
     * point, carried into the next sample.
     */
    private record Journey(Vec3 position, long tick, double remainder) {}
    /**
     * Not persisted, so a missing entry just means the next sample starts from zero distance.
     */
    private static final Map<UUID, Journey> JOURNEYS = new HashMap<>();
    private EndWispEncounters() {}

    public static boolean eligible(ServerPlayer player) { return player.level().dimension() == Level.END && FloraWispEncounters.eligible(player); }

    /**
     * LOWEST priority lets other listeners cancel first; cancellation is checked again inside the
     * deferred task.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void teleported(EntityTeleportEvent event) {
        // By precedence this reads (neither pearl nor chorus) || canceled || not a server player
        // || ineligible.
        if (!(event instanceof EntityTeleportEvent.EnderPearl) && !(event instanceof EntityTeleportEvent.ChorusFruit) || event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player) || !eligible(player)) return;
        // The pre-teleport position is captured now, and the journey is cleared so the jump is
        // never counted as walked distance.
        ServerLevel level = player.serverLevel(); Vec3 before = event.getPrev(); JOURNEYS.remove(player.getUUID());
        GodServerWorkScheduler.enqueueUnique(player.server, "end-teleport:" + player.getUUID(), "spirit-care", server -> {
            // Rechecked later because the player may have left, been replaced by a respawned
            // object, changed level, or not actually moved.
            if (event.isCanceled() || server.getPlayerList().getPlayer(player.getUUID()) != player || player.level() != level || !eligible(player) || !EndWispPolicy.movedByTeleport(before, player.position())) return true;
            // Overworld game time serves as the clock, so elapsed ticks stay comparable across
            // dimensions.
            JOURNEYS.remove(player.getUUID()); long now = server.overworld().getGameTime(); CompoundTag data = player.getPersistentData().getCompound(KEY);
            if (!EndWispPolicy.canCreditTeleport(data.contains("lastTeleport"), now - data.getLong("lastTeleport"))) return true;
            // A credited teleport is worth 2 attention; lastTeleport is stamped only when
            // credited.
            data.putLong("lastTeleport", now); player.getPersistentData().put(KEY, data); notice(player, 2); return true;
        });
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        // Sampled once per second, every 20 of the player's ticks.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 20 != 0) return; UUID id = player.getUUID();
        // Being airborne, in liquid or gliding breaks the journey, so only walking on ground
        // accrues distance.
        if (!eligible(player) || !player.onGround() || player.isInWaterOrBubble() || player.isInLava() || player.isFallFlying()) { JOURNEYS.remove(id); return; }
        long now = player.server.overworld().getGameTime(); Journey previous = JOURNEYS.get(id);
        // A sample continues the journey if time advanced by at most 40 ticks (one missed sample
        // allowed) and the player is within 8 blocks (64 squared).
        boolean continuous = previous != null && now > previous.tick() && now - previous.tick() <= 40L && previous.position().distanceToSqr(player.position()) <= 64.0D;
        // Every full 32 blocks is one point. Example: remainder 30 plus 5 walked gives 35, so 1
        // point with 3 carried.
        double distance = continuous ? EndWispPolicy.distance(previous.position(), player.position(), now - previous.tick()) : 0.0D; double accumulated = (continuous ? previous.remainder() : 0.0D) + distance; int points = (int)(accumulated / 32.0D);
        // With no points, the else branch decays attention with an amount of 0 and leaves
        // lastActivity alone, so elapsed time keeps growing from the last real credit.
        JOURNEYS.put(id, new Journey(player.position(), now, accumulated - points * 32.0D)); if (points > 0) notice(player, points); else {
            CompoundTag data = player.getPersistentData().getCompound(KEY); if (data.getInt("attention") == 0) return;
            data.putInt("attention", EndWispPolicy.attention(data.getInt("attention"), now - data.getLong("lastActivity"), 0)); attempt(player, data, now); }
    }

    /**
     * Adds amount through the policy, which also gets the ticks since lastActivity, then stamps
     * lastActivity, writes the tag back and tries a spawn.
     */
    private static void notice(ServerPlayer player, int amount) {
        long now = player.server.overworld().getGameTime(); CompoundTag data = player.getPersistentData().getCompound(KEY);
        data.putInt("attention", EndWispPolicy.attention(data.getInt("attention"), now - data.getLong("lastActivity"), amount)); data.putLong("lastActivity", now); player.getPersistentData().put(KEY, data); attempt(player, data, now);
    }

    private static void attempt(ServerPlayer player, CompoundTag data, long now) {
        // Needs attention of at least 4, an expired nextAttempt, footing, and no wisp already
        // owned.
        if (data.getInt("attention") < 4 || now < data.getLong("nextAttempt") || !player.onGround() || !FloraWispEncounters.ownedWisps(player).isEmpty()) return;
        // The 600-tick retry delay is set before the roll, so a failed roll also waits 30 seconds.
        data.putLong("nextAttempt", now + 600L); if (player.getRandom().nextDouble() < FloraWispPolicy.chance(data.getInt("attention"))) search(player, false, ignored -> {});
    }

    /**
     * The whole 3x3 footprint around feet must be loaded, inside the border, standable, and on a
     * sturdy non-campfire floor; any failing cell rejects it.
     */
    public static boolean landing(ServerLevel level, BlockPos feet) {
        if (level.dimension() != Level.END) return false;
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
            BlockPos spot = feet.offset(x, 0, z);
            if (!level.hasChunkAt(spot) || !level.getWorldBorder().isWithinBounds(spot) || !FloraWispEntity.safeStand(level, spot)) return false;
            BlockState floor = level.getBlockState(spot.below()); if (!floor.isFaceSturdy(level, spot.below(), Direction.UP) || floor.is(BlockTags.CAMPFIRES)) return false;
        }
        return true;
    }
    public static Vec3 reflection(BlockPos feet) { return feet.getBottomCenter().add(0.0D, 0.18D, 0.0D); }
    /**
     * A Zombie that is never added to the world serves as a pathfinding proxy with a 24-block
     * range. Every node must sit in a loaded chunk and be standable, and the finally block always
     * discards the zombie.
     */
    public static Path walkingPath(ServerLevel level, BlockPos origin, BlockPos target) {
        if (level.dimension() != Level.END || !loadedRouteCell(level, origin) || !loadedRouteCell(level, target) || !FloraWispEntity.safeStand(level, origin) || !FloraWispEntity.safeStand(level, target)) return null;
        Zombie walker = new Zombie(level); try { walker.getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(24.0D); walker.moveTo(origin.getBottomCenter()); walker.setOnGround(true);
            Path path = walker.getNavigation().createPath(target, 0); if (path == null || !path.canReach()) return null;
            for (int i = 0; i < path.getNodeCount(); i++) { BlockPos cell = path.getNode(i).asBlockPos(); if (!loadedRouteCell(level, cell) || !FloraWispEntity.safeStand(level, cell)) return null; } return path;
        } finally { walker.discard(); }
    }
    /**
     * getChunkNow only returns chunks already loaded, so this check never loads terrain; >> 4
     * turns block coordinates into chunk coordinates.
     */
    private static boolean loadedRouteCell(ServerLevel level, BlockPos pos) { return level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null; }
    public static boolean testEncounter(ServerPlayer player, Consumer<Component> feedback) { if (!eligible(player)) { feedback.accept(Component.literal("An End wisp needs an unaffiliated Survival player in the End.")); return false; } return search(player, true, feedback); }

    private static boolean search(ServerPlayer player, boolean testing, Consumer<Component> feedback) {
        // cursor and routes are one-element arrays so their counts survive across repeated runs of
        // the queued task.
        ServerLevel level = player.serverLevel(); BlockPos origin = player.blockPosition(); int[] cursor = {0}, routes = {0};
        return GodServerWorkScheduler.enqueueUnique(player.server, "flora-wisp:" + player.getUUID(), "spirit-wisp", server -> {
            // Cancels if the player is gone, replaced, ineligible, or more than 8 blocks from
            // where the search started.
            if (server.getPlayerList().getPlayer(player.getUUID()) != player || player.level() != level || !eligible(player) || player.blockPosition().distSqr(origin) > 64.0D) { if (testing) feedback.accept(Component.literal("End wisp search cancelled. Stay nearby in the End.")); return true; }
            // Outside testing an existing wisp stops the search; in testing older wisps are
            // discarded once the new one is added.
            if (!testing && !FloraWispEncounters.ownedWisps(player).isEmpty()) return true;
            List<FloraWispPolicy.Offset> offsets = FloraWispPolicy.searchOffsets();
            // At most 8 offsets are consumed per run.
            for (int n = 0; n < 8 && cursor[0] < offsets.size(); n++) {
                // Skips offsets under 4 blocks horizontally; (3,2) gives 13 < 16 and is skipped.
                FloraWispPolicy.Offset offset = offsets.get(cursor[0]++); if (offset.x()*offset.x()+offset.z()*offset.z() < 16) continue;
                for (int dy = -2; dy <= 4; dy++) {
                    BlockPos stand = origin.offset(offset.x(), dy, offset.z()); if (!landing(level, stand)) continue;
                    routes[0]++; if (walkingPath(level, origin, stand) != null) {
                        for (Direction side : Direction.Plane.HORIZONTAL) {
                            // Tries a spawn cell 2 blocks out on each side, which also needs a
                            // walkable path to the landing.
                            BlockPos spawn = origin.relative(side, 2); if (!FloraWispEntity.safeStand(level, spawn)) continue;
                            if (walkingPath(level, spawn, stand) == null) continue; FloraWispEntity wisp = GodEntities.FLORA_WISP.get().create(level);
                            if (wisp == null) return true; wisp.configure(player.getUUID(), stand, stand, GodType.END); wisp.moveTo(spawn.above().getBottomCenter());
                            if (level.noCollision(wisp, wisp.getBoundingBox()) && level.addFreshEntity(wisp)) { if (testing) for (FloraWispEntity old : FloraWispEncounters.ownedWisps(player)) if (old != wisp) old.discard(); recordEncounter(player.getPersistentData(), server.overworld().getGameTime(), testing); if (testing) feedback.accept(Component.literal("An End wisp appeared. Follow its blinks across solid ground. Your saved attention and cooldown are unchanged.")); return true; }
                            // One failed placement abandons the remaining sides for this landing.
                            wisp.discard(); break;
                        }
                    }
                    // The first landing found at any height ends this run. After 4 landings it
                    // gives up; otherwise false leaves the other heights unchecked and resumes at
                    // the next offset.
                    if (routes[0] >= 4) { if (testing) feedback.accept(Component.literal("No safe End route found. Try connected, broad ground away from the void.")); return true; }
                    return false;
                }
            }
            // Finished once every offset has been consumed.
            boolean done = cursor[0] >= offsets.size(); if (done && testing) feedback.accept(Component.literal("No safe landing within 20 blocks. Find broad, dry ground with room to kneel.")); return done;
        });
    }

    /**
     * A real encounter resets attention and blocks new attempts for 12000 ticks; test encounters
     * leave the tag untouched.
     */
    static void recordEncounter(CompoundTag persistent, long now, boolean testing) { if (testing) return; CompoundTag d = persistent.getCompound(KEY); d.putInt("attention", 0); d.putLong("nextAttempt", now + 12000L); persistent.put(KEY, d); }
    /**
     * Copies the tag onto the new player object, such as after death, and drops its journey.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone event) { CompoundTag old = event.getOriginal().getPersistentData(); if (old.contains(KEY)) event.getEntity().getPersistentData().put(KEY, old.getCompound(KEY).copy()); JOURNEYS.remove(event.getEntity().getUUID()); }
    /**
     * Journeys are dropped here and on dimension change and server stop, so a stale position never
     * joins a fresh sample.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { JOURNEYS.remove(event.getEntity().getUUID()); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { JOURNEYS.remove(event.getEntity().getUUID()); }
    @SubscribeEvent public static void stop(ServerStoppingEvent event) { JOURNEYS.clear(); }
}
