/*
 * Tracks a per-player attention score in persistent data under KEY and uses it to lead the player
 * to a sunlit clearing with a Light wisp. Curing adds 4 attention, and killing hostile undead adds
 * 1, limited by a combat cooldown. The score is re-evaluated every 100 ticks. Once attention is at
 * least 4, it is daylight and the player owns no wisp, a chance roll starts a search. The search
 * runs as a resumable scheduler job that scans offsets in batches, proves a walking route and
 * spawns the wisp. A real spawn clears attention and sets a cooldown, and the tag is copied when
 * the player entity is cloned.
 */
package com.cyrivan.game.spirit;

import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.performance.GodServerWorkScheduler;
import com.cyrivan.game.player.GodCombatLogic;
import com.cyrivan.game.support.GodSupportLogic;
import com.cyrivan.game.undeath.GodUndeathLogic;
import com.cyrivan.registry.GodEntities;
import com.cyrivan.world.entity.plant.FloraWispEntity;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Daylight player attention, safe clearing discovery and Light wisp encounters. */
public final class LightWispEncounters {
    /**
     * The compound under this key stores "attention", "lastActivity", "lastCombat" and
     * "nextAttempt"; all timestamps come from overworld game time, so they stay comparable across
     * dimensions.
     */
    static final String KEY = "cyrivan_light_wisp";
    /**
     * Marks a mob on its own persistent data once its death has been credited, so one kill adds
     * attention at most once; it is checked both before queuing and inside the queued job.
     */
    private static final String COUNTED = "cyrivan_light_wisp_slain";

    private LightWispEncounters() {}

    /**
     * Needs both the flora wisp requirements and a morality that LightWispPolicy accepts; later
     * stages call it again because the work runs after a delay.
     */
    public static boolean eligible(ServerPlayer player) {
        return FloraWispEncounters.eligible(player) && LightWispPolicy.acceptsMorality(PlayerMorality.score(player));
    }

    public static void noticeCure(ServerPlayer player) {
        if (eligible(player)) {
            notice(player, 4);
        }
    }

    /**
     * LOWEST priority lets this handler see cancellations made by other listeners through
     * isCanceled.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void slain(LivingDeathEvent event) {
        var source = event.getSource().getEntity();
        // Only hostile undead killed directly by an eligible player count; zombie villagers,
        // undeath minions, undeath corpses, allies and already counted mobs are excluded.
        if (event.isCanceled() || !(source instanceof ServerPlayer player) || !eligible(player)
                || !(event.getEntity() instanceof Mob mob) || !(mob instanceof Enemy)
                || !GodSupportLogic.isUndead(mob) || mob instanceof ZombieVillager
                || GodCombatLogic.isUndeathMinion(mob)
                || GodUndeathLogic.isUndeathCorpse(mob) || mob.isAlliedTo(player)
                || mob.getPersistentData().getBoolean(COUNTED)) {
            return;
        }
        // A neutral undead mob only counts when it is angry at this particular player.
        if (mob instanceof NeutralMob neutral && !neutral.isAngryAt(player)) {
            return;
        }
        ServerLevel level = player.serverLevel();
        // The job is keyed by the mob's UUID and re-checks everything, since the death, the player
        // or the level may have changed before it runs.
        GodServerWorkScheduler.enqueueUnique(player.server, "light-slain:" + mob.getUUID(),
                "spirit-care", server -> {
                    // The same player object must still be online and in the same level, which
                    // rejects a relogged or respawned player.
                    if (!event.isCanceled() && mob.getHealth() <= 0.0F
                            && !GodUndeathLogic.isUndeathCorpse(mob)
                            && !mob.getPersistentData().getBoolean(COUNTED)
                            && server.getPlayerList().getPlayer(player.getUUID()) == player
                            && player.level() == level && eligible(player)) {
                        mob.getPersistentData().putBoolean(COUNTED, true);
                        long now = server.overworld().getGameTime();
                        var tag = player.getPersistentData().getCompound(KEY);
                        // lastCombat is written only when the policy allows credit, so a refused
                        // kill does not restart the combat window.
                        if (LightWispPolicy.canCreditCombat(tag.contains("lastCombat"),
                                now - tag.getLong("lastCombat"))) {
                            tag.putLong("lastCombat", now);
                            player.getPersistentData().put(KEY, tag);
                            notice(player, 1);
                        }
                    }
                    // Returning true finishes the job after this single run.
                    return true;
                });
    }

    /**
     * Combines the saved attention with the gain, using the ticks since lastActivity, then stamps
     * lastActivity so the next call measures the gap from this one.
     */
    private static void notice(ServerPlayer player, int amount) {
        long now = player.server.overworld().getGameTime();
        var tag = player.getPersistentData().getCompound(KEY);
        tag.putInt("attention", LightWispPolicy.attention(tag.getInt("attention"),
                now - tag.getLong("lastActivity"), amount));
        tag.putLong("lastActivity", now);
        player.getPersistentData().put(KEY, tag);
        attempt(player, tag, now);
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        // Runs every 100 ticks; a zero score returns early, and lastActivity is not updated here,
        // so the elapsed gap keeps growing until new attention is gained.
        if (event.getEntity() instanceof ServerPlayer player && player.tickCount % 100 == 0
                && eligible(player)) {
            var tag = player.getPersistentData().getCompound(KEY);
            if (tag.getInt("attention") == 0) return;
            long now = player.server.overworld().getGameTime();
            tag.putInt("attention", LightWispPolicy.attention(tag.getInt("attention"),
                    now - tag.getLong("lastActivity"), 0));
            attempt(player, tag, now);
        }
    }

    private static void attempt(ServerPlayer player, CompoundTag tag, long now) {
        // nextAttempt is pushed 600 ticks ahead before the roll, so a failed roll also waits
        // before the next try.
        if (tag.getInt("attention") >= 4 && now >= tag.getLong("nextAttempt")
                && daylight(player.level()) && FloraWispEncounters.ownedWisps(player).isEmpty()) {
            tag.putLong("nextAttempt", now + 600L);
            if (player.getRandom().nextDouble() < FloraWispPolicy.chance(tag.getInt("attention"))) {
                // Automatic searches give the player no feedback, so the consumer discards
                // messages.
                search(player, false, ignored -> {});
            }
        }
    }


    private static boolean daylight(Level level) {
        return level.dimensionType().hasSkyLight() && level.isDay();
    }

    /**
     * Every block of the 3x3 area around feet must be loaded, inside the world border, a safe
     * stand with nothing motion-blocking above it (open sky), and resting on a sturdy top face
     * that is not a campfire.
     */
    public static boolean clearing(ServerLevel level, BlockPos feet) {
        if (!daylight(level)) return false;
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
            BlockPos spot = feet.offset(x, 0, z);
            if (!level.hasChunkAt(spot) || !level.getWorldBorder().isWithinBounds(spot)
                    || !FloraWispEntity.safeStand(level, spot)
                    || level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                            spot.getX(), spot.getZ()) > spot.getY()) {
                return false;
            }
            var floor = level.getBlockState(spot.below());
            if (!floor.isFaceSturdy(level, spot.below(), Direction.UP) || floor.is(BlockTags.CAMPFIRES)) return false;
        }
        return true;
    }

    /**
     * Gives the bottom centre of feet raised by 0.18 blocks.
     */
    public static Vec3 reflection(BlockPos feet) {
        return feet.getBottomCenter().add(0, 0.18, 0);
    }

    /**
     * Debug entry point that skips the attention threshold, the cooldown, the chance roll and the
     * owned-wisp check, and reports each outcome through feedback.
     */
    public static boolean testEncounter(ServerPlayer player, Consumer<Component> feedback) {
        if (!eligible(player) || !daylight(player.level())) {
            feedback.accept(Component.literal("A Light wisp needs daylight and an unaffiliated Survival player without destructive morality."));
            return false;
        }
        return search(player, true, feedback);
    }

    /**
     * cursor and routes are one-element arrays so the scheduled closure keeps its progress between
     * runs.
     */
    private static boolean search(ServerPlayer player, boolean testing, Consumer<Component> feedback) {
        ServerLevel level = player.serverLevel();
        BlockPos origin = player.blockPosition();
        int[] cursor = {0};
        int[] routes = {0};
        return GodServerWorkScheduler.enqueueUnique(player.server, "flora-wisp:" + player.getUUID(),
                "spirit-wisp", server -> {
                    // Cancels if the player was replaced or logged out, changed level, lost
                    // eligibility or daylight, or moved more than 8 blocks from origin (distSqr
                    // above 64).
                    if (server.getPlayerList().getPlayer(player.getUUID()) != player
                            || player.level() != level || !eligible(player) || !daylight(level)
                            || player.blockPosition().distSqr(origin) > 64) {
                        if (testing) feedback.accept(Component.literal("Light wisp search cancelled. Stay nearby in daylight."));
                        return true;
                    }
                    // A normal search stops once the player owns a wisp; a test search replaces
                    // the old wisps instead.
                    if (!testing && !FloraWispEncounters.ownedWisps(player).isEmpty()) return true;
                    var offsets = FloraWispPolicy.searchOffsets();
                    // Each run consumes at most 8 offsets, spreading the search over several runs.
                    for (int n = 0; n < 8 && cursor[0] < offsets.size(); n++) {
                        var offset = offsets.get(cursor[0]++);
                        // Skips offsets closer than 4 blocks horizontally: (3,2) gives 9+4=13 and
                        // is skipped, while (4,0) gives 16 and is kept.
                        if (offset.x() * offset.x() + offset.z() * offset.z() < 16) continue;
                        // Seven heights, from 2 below to 4 above the player's block, are tried for
                        // each offset.
                        for (int dy = -2; dy <= 4; dy++) {
                            BlockPos stand = origin.offset(offset.x(), dy, offset.z());
                            if (!clearing(level, stand) || !FloraWispEntity.safeStand(level, origin)) continue;
                            // Counts every clearing that reaches the costly route check; the
                            // counter persists across runs.
                            routes[0]++;
                            if (walkingRoute(level, origin, stand)) {
                                // A null entity ends the job without a spawn.
                                FloraWispEntity wisp = GodEntities.FLORA_WISP.get().create(level);
                                if (wisp == null) return true;
                                // The wisp is placed two blocks out and one up on each horizontal
                                // side in turn, skipping unloaded, wet or colliding spots; if its
                                // own path fails or it cannot be added, the loop stops and the
                                // wisp is discarded.
                                for (Direction side : Direction.Plane.HORIZONTAL) {
                                    BlockPos spawn = origin.relative(side, 2).above();
                                    if (!level.hasChunkAt(spawn) || !level.getFluidState(spawn).isEmpty()) continue;
                                    wisp.moveTo(spawn.getBottomCenter());
                                    if (!level.noCollision(wisp, wisp.getBoundingBox())) continue;
                                    wisp.configure(player.getUUID(), stand, stand, GodType.LIFE);
                                    wisp.setOnGround(false);
                                    var path = wisp.getNavigation().createPath(stand.above(), 0);
                                    if (path == null || !path.canReach() || !level.addFreshEntity(wisp)) break;
                                    if (testing) {
                                        // For a test, any earlier wisps of this player are removed
                                        // so only the new one remains.
                                        FloraWispEncounters.ownedWisps(player).forEach(old -> { if (old != wisp) old.discard(); });
                                    }
                                    // recordEncounter returns at once when testing, which keeps
                                    // the test message about unchanged attention and cooldown
                                    // true.
                                    recordEncounter(player.getPersistentData(), server.overworld().getGameTime(), testing);
                                    if (testing) {
                                        feedback.accept(Component.literal(
                                                "A Light wisp appeared. Follow it into daylight. Your saved attention and cooldown are unchanged."));
                                    }
                                    return true;
                                }
                                wisp.discard();
                            }
                            // After 4 route checks without a spawn, the search gives up rather
                            // than scanning every offset.
                            if (routes[0] >= 4) {
                                if (testing) {
                                    feedback.accept(Component.literal("No safe Light route found. Try connected, open ground."));
                                }
                                return true;
                            }
                            // Yield after each candidate clearing; the next run resumes at the saved cursor.
                            return false;
                        }
                    }
                    // While offsets remain, returning false makes the scheduler run the job again
                    // from the saved cursor.
                    boolean done = cursor[0] >= offsets.size();
                    if (done && testing) feedback.accept(Component.literal(
                            "No sunlit clearing within 20 blocks. Find broad, dry ground under open sky."));
                    return done;
                });
    }

    /**
     * Every chunk within 32 blocks must be loaded first; for origin x=100 that means chunk columns
     * 68>>4=4 through 132>>4=8.
     */
    private static boolean walkingRoute(ServerLevel level, BlockPos origin, BlockPos target) {
        for (int x = (origin.getX() - 32) >> 4;
                x <= (origin.getX() + 32) >> 4; x++) {
            for (int z = (origin.getZ() - 32) >> 4;
                    z <= (origin.getZ() + 32) >> 4; z++) {
                if (!level.hasChunk(x, z)) return false;
            }
        }
        // A zombie is built as a pathfinding probe but never added to the level; follow range 24
        // bounds its search, and the finally block discards it even if pathing throws.
        var walker = new Zombie(level);
        try {
            walker.getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(24.0);
            walker.moveTo(origin.getBottomCenter());
            walker.setOnGround(true);
            var path = walker.getNavigation().createPath(target, 0);
            return path != null && path.canReach();
        } finally {
            walker.discard();
        }
    }

    /**
     * Test encounters leave the saved state alone; a real encounter clears attention and blocks
     * new attempts for 12000 ticks.
     */
    static void recordEncounter(CompoundTag persistent, long now, boolean testing) {
        if (testing) return;
        var tag = persistent.getCompound(KEY);
        tag.putInt("attention", 0);
        tag.putLong("nextAttempt", now + 12000L);
        persistent.put(KEY, tag);
    }

    /**
     * Copies the saved tag onto the replacement player entity so attention and cooldowns survive
     * the clone.
     */
    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        var original = event.getOriginal().getPersistentData();
        if (original.contains(KEY)) event.getEntity().getPersistentData()
                .put(KEY, original.getCompound(KEY).copy());
    }
}
