/*
 * Game tests that check per-player transient state is dropped at the right time and only for the
 * right player: HUD snapshot caching, crouch and post-login tick caches, pending faith death loot,
 * and the server work scheduler's per-tick metrics. Each test builds fake players at a fixed spot
 * in an empty template and reads private static caches by reflection to observe them directly.
 * Where reused entity ids matter, the tests assert on object identity rather than equality. Every
 * player test ends in a finally block that runs the shared cleanup, so a failed assertion does not
 * leave state behind for the next test in the batch.
 */
package com.cyrivan.game.player;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.FaithDeathLootLogic;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.performance.GodServerWorkScheduler;
import com.cyrivan.game.water.GodWaterLogic;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("cyrivan_cleanup_test")
@PrefixGameTestTemplate(false)
public final class CleanupGameTests {

    private CleanupGameTests() {}

    /**
     * Builds a fake player in the test level with the given UUID, named from its first eight UUID
     * characters, and places it at the bottom center of relative block (2, 2, 2). Passing an
     * existing player's UUID yields a second object for the same profile.
     */
    private static FakePlayer player(GameTestHelper helper, UUID id) {
        FakePlayer fake = new FakePlayer(helper.getLevel(), new GameProfile(id, "cleanup-" + id.toString().substring(0, 8)));
        fake.moveTo(helper.absolutePos(new BlockPos(2, 2, 2)).getBottomCenter());
        return fake;
    }

    /**
     * Reads a field by name through reflection; get(null) only works for static fields. The cast
     * is unchecked, so a wrong key or value type surfaces only when the caller uses the map.
     */
    @SuppressWarnings("unchecked")
    private static <K, V> Map<K, V> map(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return (Map<K, V>) field.get(null);
    }

    /**
     * Clears the HUD cache, tick lifecycle state, water state and saved god entry for one fake
     * player, then runs a loot capture. The entity is discarded last, after every call that takes
     * the player or its level.
     */
    private static void finish(FakePlayer fake) {
        GodPlayerStateLogic.clearHud(fake);
        GodTickLifecycleLogic.clearPlayer(fake.getUUID());
        GodWaterLogic.clearPlayerWaterState(fake);
        CyriVanSavedData.get(fake.serverLevel()).clearGod(fake.getUUID());
        FaithDeathLootLogic.capture(fake);
        fake.discard();
    }

    @GameTest(template = "empty", batch = "cleanup")
    public static void hudSkipsDuplicatesAndReplacementPlayersAlwaysGetFreshState(GameTestHelper helper) throws Exception {
        FakePlayer first = player(helper, UUID.randomUUID());
        FakePlayer replacement = player(helper, first.getUUID());
        // The private HUD cache is read directly so the test can compare stored snapshot objects
        // by reference: == means nothing new was stored, != means a new snapshot replaced the old
        // one.
        Map<ServerPlayer, Object> hudCache = map(GodPlayerStateLogic.class, "LAST_HUD");
        try {
            CyriVanSavedData data = CyriVanSavedData.get(helper.getLevel());
            GodPlayerStateLogic.syncHud(first, data);
            Object initial = hudCache.get(first);
            helper.assertTrue(initial != null, "First HUD snapshot must be sent");

            GodPlayerStateLogic.syncHud(first, data);
            helper.assertTrue(hudCache.get(first) == initial, "Unchanged same-tick HUD must not be resent");

            data.setFollower(first.getUUID(), GodType.WIND);
            GodPlayerStateLogic.syncHud(first, data);
            Object changed = hudCache.get(first);
            helper.assertTrue(changed != initial, "Changing faith must synchronize immediately");

            GodPlayerStateLogic.syncHud(first, data);
            helper.assertTrue(hudCache.get(first) == changed, "Idle aligned HUD must deduplicate");

            // Copying the entity id makes the two players equal by equals() while staying distinct
            // objects, reproducing a respawn where the new player reuses the old id. The checks
            // that follow rely on the cache telling them apart by identity.
            replacement.setId(first.getId());
            helper.assertTrue(first.equals(replacement) && first != replacement,
                    "Fixture must reproduce reused respawn entity IDs");
            GodPlayerStateLogic.syncHud(replacement, data);
            Object replacementState = hudCache.get(replacement);
            helper.assertTrue(replacementState != null && replacementState != changed,
                    "A replacement object must not inherit the old player's cache");
            helper.assertTrue(hudCache.keySet().stream().noneMatch(key -> key == first),
                    "The weak key must belong to the replacement, not its predecessor");

            GodPlayerStateLogic.clearHud(first);
            helper.assertTrue(hudCache.get(replacement) == replacementState,
                    "Late old-player cleanup may not clear the replacement");
            GodPlayerStateLogic.clearHud(replacement);
            GodPlayerStateLogic.syncHud(replacement, data);
            helper.assertTrue(hudCache.get(replacement) != replacementState,
                    "Explicit refresh must force a fresh snapshot");
            helper.succeed();
        } finally {
            finish(first);
            finish(replacement);
        }
    }

    @GameTest(template = "empty", batch = "cleanup")
    public static void crouchAndLoginCachesClearWithoutTouchingOtherPlayers(GameTestHelper helper) throws Exception {
        FakePlayer first = player(helper, UUID.randomUUID());
        FakePlayer other = player(helper, UUID.randomUUID());
        // Both caches are keyed by UUID; seeding one entry per player lets the test see that
        // clearPlayer removes only the targeted UUID.
        Map<UUID, Boolean> crouches = map(GodTickLifecycleLogic.class, "LAST_STANDARD_GOD_CROUCH_STATE");
        Map<UUID, Integer> logins = map(GodTickLifecycleLogic.class, "POST_LOGIN_STABILIZATION_TICKS");
        try {
            crouches.put(first.getUUID(), true);
            crouches.put(other.getUUID(), false);
            GodTickLifecycleLogic.schedulePostLoginStabilization(first);
            GodTickLifecycleLogic.schedulePostLoginStabilization(other);

            GodTickLifecycleLogic.clearPlayer(first.getUUID());
            helper.assertTrue(!crouches.containsKey(first.getUUID()) && !logins.containsKey(first.getUUID()),
                    "Player cleanup must remove both temporary states");
            helper.assertTrue(crouches.containsKey(other.getUUID()) && logins.containsKey(other.getUUID()),
                    "Player cleanup must not clear someone else's state");

            GodTickLifecycleLogic.clearAllTransientState();
            helper.assertTrue(crouches.isEmpty() && logins.isEmpty(), "Shutdown cleanup must clear both caches");
            helper.succeed();
        } finally {
            finish(first);
            finish(other);
        }
    }

    @GameTest(template = "empty", batch = "cleanup")
    public static void cancelledDeathsDiscardTheirLootSnapshotButNotFutureDeaths(GameTestHelper helper) {
        FakePlayer fake = player(helper, UUID.randomUUID());
        try {
            // A PLANT follower is used because the second half expects wheat seeds among the drops
            // of an ordinary death.
            CyriVanSavedData.get(helper.getLevel()).setFollower(fake.getUUID(), GodType.PLANT);
            fake.setHealth(0.0f);
            DamageSource source = helper.getLevel().damageSources().generic();

            FaithDeathLootLogic.capture(fake);
            // Posting a cancelled death after the capture models a death that was called off; the
            // drops event after it must add nothing.
            LivingDeathEvent rejected = new LivingDeathEvent(fake, source);
            rejected.setCanceled(true);
            NeoForge.EVENT_BUS.post(rejected);
            ArrayList<ItemEntity> dropped = new ArrayList<>();
            NeoForge.EVENT_BUS.post(new LivingDropsEvent(fake, source, dropped, false));
            helper.assertTrue(dropped.isEmpty(), "A cancelled death may not leave a pending reward");

            // The list is still empty here, as asserted above, so any seeds found below come only
            // from this second capture and drops event.
            FaithDeathLootLogic.capture(fake);
            NeoForge.EVENT_BUS.post(new LivingDropsEvent(fake, source, dropped, false));
            helper.assertTrue(dropped.stream().anyMatch(item -> item.getItem().is(Items.WHEAT_SEEDS)),
                    "A later real death must retain its ordinary themed loot");
            helper.succeed();
        } finally {
            finish(fake);
        }
    }

    @GameTest(template = "empty", batch = "cleanup_scheduler")
    public static void idleSchedulerClearsLastTickMetricsButKeepsItsTotals(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        // The scheduler keeps per-server state, so it is cleared before and after the test to keep
        // other tests' queued work and totals out of the counts.
        GodServerWorkScheduler.clear(server);
        try {
            // A one-element array lets the lambda count its runs, since captured locals must be
            // effectively final.
            int[] executions = new int[1];
            helper.assertTrue(GodServerWorkScheduler.enqueueUnique(server, "cleanup-test", "test", currentServer -> {
                executions[0]++;
                return true;
            }), "Test unit must be admitted");
            GodServerWorkScheduler.tick(server);
            var busy = GodServerWorkScheduler.snapshot(server);
            helper.assertTrue(executions[0] == 1 && busy.lastExecuted() == 1 && busy.queued() == 0,
                    "One unit must complete");

            // A second tick with an empty queue: last-tick figures must drop to zero while totals
            // and the longest duration stay as recorded after the busy tick.
            GodServerWorkScheduler.tick(server);
            var idle = GodServerWorkScheduler.snapshot(server);
            helper.assertTrue(idle.lastExecuted() == 0 && idle.lastDurationNanos() == 0L,
                    "Idle ticks must not report the previous workload");
            helper.assertTrue(idle.totalExecuted() == busy.totalExecuted()
                    && idle.longestDurationNanos() == busy.longestDurationNanos(),
                    "Historical totals and peak must survive idle ticks");
            helper.succeed();
        } finally {
            GodServerWorkScheduler.clear(server);
        }
    }
}
