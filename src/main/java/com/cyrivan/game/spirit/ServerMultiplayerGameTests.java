/*
 * Game tests run with FakePlayers to check spirit soul sync player selection, per-viewer session
 * state, per-faith refresh and tick, and the gating of altar war-map requests. Private state of
 * SpiritSoulSync and RequestAltarWarMapPacket is reached by reflection: static maps by field name,
 * a session's sent field and the private send method. Each test does its work inside try/finally,
 * so players are discarded and their saved faith, HUD and tick state cleared even when an
 * assertion throws. Each test then ends with succeed.
 */
package com.cyrivan.game.spirit;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.player.GodPlayerStateLogic;
import com.cyrivan.game.player.GodTickLifecycleLogic;
import com.cyrivan.network.RequestAltarWarMapPacket;
import com.cyrivan.registry.GodBlocks;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Real dedicated-server multiplayer discriminators for spirit sessions and faith policies. */
@PrefixGameTestTemplate(false)
@GameTestHolder("cyrivan_multiplayer_test")
public final class ServerMultiplayerGameTests {
    private ServerMultiplayerGameTests() {}

    /**
     * A random UUID keeps each fake player distinct in saved data, and its first 8 characters form
     * the name. hasPermissions always returns true, so permission checks pass. Players start in
     * survival.
     */
    private static FakePlayer player(ServerLevel level) {
        UUID id = UUID.randomUUID();
        FakePlayer player = new FakePlayer(level, new GameProfile(id, "mp-test-" + id.toString().substring(0, 8))) {
            @Override
            public boolean hasPermissions(int level) {
                return true;
            }
        };
        player.setGameMode(GameType.SURVIVAL);
        return player;
    }

    private static FakePlayer player(GameTestHelper h) {
        FakePlayer player = player(h.getLevel());
        // Places the player at the bottom center of relative block (2, 3, 2) in the test
        // structure.
        player.moveTo(h.absolutePos(new BlockPos(2, 3, 2)).getBottomCenter());
        return player;
    }

    @SuppressWarnings("unchecked")
    private static <K, V> Map<K, V> map(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return (Map<K, V>) field.get(null);
    }

    private static SpiritSoulSyncPolicy.Sent sent(Object session) throws Exception {
        Field field = session.getClass().getDeclaredField("sent");
        field.setAccessible(true);
        return (SpiritSoulSyncPolicy.Sent) field.get(session);
    }

    /**
     * The method is looked up with the session's runtime class as its parameter type, so it must
     * match send's declared signature exactly.
     */
    private static void send(ServerPlayer player, Object session) throws Exception {
        Method method = SpiritSoulSync.class.getDeclaredMethod(
                "send", ServerPlayer.class, session.getClass());
        method.setAccessible(true);
        method.invoke(null, player, session);
    }

    /**
     * Stops viewing, clears the stored god and refreshes state before clearing tick tracking and
     * the HUD, then discards the player.
     */
    private static void finish(FakePlayer player) {
        SpiritSoulSync.setViewing(player, false);
        CyriVanSavedData.get(player.serverLevel()).clearGod(player.getUUID());
        GodPlayerStateLogic.refreshPlayerState(player, false);
        GodTickLifecycleLogic.clearPlayer(player.getUUID());
        GodPlayerStateLogic.clearHud(player);
        player.discard();
    }

    /**
     * Reference selection for the check: same level, alive, not spectator, visible to the viewer,
     * and within range compared on squared distances. It sorts by distance and keeps the first 32;
     * the viewer itself is not filtered out.
     */
    private static List<ServerPlayer> legacy(ServerPlayer viewer, List<? extends ServerPlayer> players, double range) {
        return players.stream()
                .filter(player -> player.level() == viewer.level() && player.isAlive() && !player.isSpectator())
                .filter(player -> !player.isInvisibleTo(viewer))
                .filter(player -> player.distanceToSqr(viewer) <= range * range)
                .sorted(Comparator.comparingDouble(player -> player.distanceToSqr(viewer)))
                .limit(32).map(ServerPlayer.class::cast).toList();
    }

    @GameTest(template = "empty", batch = "multiplayer")
    public static void boundedSelectionMatchesLegacyAndRespectsPrivacyDimensionsAndTies(GameTestHelper h) {
        FakePlayer viewer = player(h);
        ArrayList<FakePlayer> players = new ArrayList<>();
        players.add(viewer);
        try {
            // Adds 46 players at x offset index % 35 and y offset index % 3, so some fall beyond
            // the 30-block range and more than 32 remain eligible.
            for (int index = 45; index >= 0; index--) {
                FakePlayer other = player(h);
                other.moveTo(viewer.position().add(index % 35, index % 3, 0));
                players.add(other);
            }
            // List slot 2 is made invisible, slot 3 a spectator and slot 4 dead, since health 0
            // makes isAlive false.
            players.get(2).setInvisible(true);
            players.get(3).setGameMode(GameType.SPECTATOR);
            players.get(4).setHealth(0);
            // Same coordinates in the Nether, so only the level check can exclude this player.
            FakePlayer foreign = player(h.getLevel().getServer().getLevel(Level.NETHER));
            foreign.moveTo(viewer.position());
            players.add(foreign);
            List<ServerPlayer> actual = SpiritSoulSync.closestPlayers(viewer, players, 30);
            h.assertTrue(actual.equals(legacy(viewer, players, 30)) && actual.size() == 32,
                    "Nearest visible same-dimension players must match the previous full sort");
            h.assertTrue(!actual.contains(players.get(2)) && !actual.contains(players.get(3))
                    && !actual.contains(foreign), "Hidden, spectator and foreign-dimension players may not leak");
            // With every player on the viewer, all distances are zero and the result order depends
            // only on sort stability. Stream.sorted is stable for ordered streams, so legacy keeps
            // list order.
            for (FakePlayer other : players) other.moveTo(viewer.position());
            h.assertTrue(SpiritSoulSync.closestPlayers(viewer, players, 30).equals(legacy(viewer, players, 30)),
                    "Equal-depth player ties must preserve native list order");
        } finally {
            for (FakePlayer player : players) player.discard();
        }
        h.succeed();
    }

    @GameTest(template = "empty", batch = "multiplayer")
    public static void twoViewersKeepIndependentSnapshotsAndCleanup(GameTestHelper h) throws Exception {
        FakePlayer a = player(h);
        FakePlayer b = player(h);
        // VIEWERS is keyed by player UUID; holding the live map lets the asserts watch sessions
        // appear and disappear.
        Map<UUID, Object> viewers = map(SpiritSoulSync.class, "VIEWERS");
        try {
            a.setGameMode(GameType.CREATIVE);
            b.setGameMode(GameType.CREATIVE);
            h.getLevel().addNewPlayer(a);
            h.getLevel().addNewPlayer(b);
            CyriVanSavedData data = CyriVanSavedData.get(h.getLevel());
            data.setFollower(a.getUUID(), GodType.FIRE);
            data.setFollower(b.getUUID(), GodType.WATER);
            SpiritSoulSync.setViewing(a, true);
            SpiritSoulSync.setViewing(b, true);
            Object first = viewers.get(a.getUUID());
            Object second = viewers.get(b.getUUID());
            h.assertTrue(first != null && second != null && first != second,
                    "Each viewer must own a separate session");
            // The previous sent values are kept so identity comparisons can tell whether a send
            // replaced them.
            var oldFirst = sent(first);
            var oldSecond = sent(second);
            h.assertTrue(oldFirst.snapshot().souls().stream().anyMatch(soul ->
                    soul.player().equals(b.getUUID()) && soul.faith() == GodType.WATER),
                    "Snapshots must use the other player's actual server faith");

            send(a, first);
            // Sending with nothing changed must leave the very same Sent object in place.
            h.assertTrue(sent(first) == oldFirst, "Unchanged duplicate sends must be skipped");
            // Changing b's faith makes a's next send produce a new Sent, while b's own session
            // must keep its old one.
            data.setFollower(b.getUUID(), GodType.FUNGAL);
            send(a, first);
            h.assertTrue(sent(first) != oldFirst && sent(second) == oldSecond,
                    "Updating one viewer must not consume another viewer's update");
            h.assertTrue(sent(first).snapshot().souls().stream().anyMatch(soul ->
                    soul.player().equals(b.getUUID()) && soul.faith() == GodType.FUNGAL),
                    "Faith changes must synchronize immediately");

            // Logging out a must remove only a's entry and leave b's session object identical.
            SpiritSoulSync.logout(new PlayerEvent.PlayerLoggedOutEvent(a));
            h.assertTrue(!viewers.containsKey(a.getUUID()) && viewers.get(b.getUUID()) == second,
                    "Disconnecting one viewer must preserve the other");

            a.setGameMode(GameType.SURVIVAL);
            SpiritSoulSync.setViewing(a, true);
            h.assertTrue(!viewers.containsKey(a.getUUID()),
                    "An ordinary uninvited player cannot request spirit identities");
            // A respawn event for b alone must drop b's session.
            SpiritSoulSync.respawn(new PlayerEvent.PlayerRespawnEvent(b, false));
            h.assertTrue(!viewers.containsKey(b.getUUID()), "Respawn must clear its viewer session");
        } finally {
            finish(a);
            finish(b);
        }
        h.succeed();
    }

    @GameTest(template = "empty", batch = "dedicated_faiths")
    public static void everyFaithRefreshesAndTicksWithoutClientClasses(GameTestHelper h) {
        FakePlayer player = player(h);
        try {
            CyriVanSavedData data = CyriVanSavedData.get(h.getLevel());
            // Loops over every GodType: it stores the faith, refreshes state, sets tickCount to 40
            // and posts a tick event. It then checks that the faith is still stored and the player
            // alive.
            for (GodType faith : GodType.values()) {
                data.setGod(player.getUUID(), faith);
                GodPlayerStateLogic.refreshPlayerState(player, false);
                player.tickCount = 40;
                GodTickLifecycleLogic.onPlayerTick(new PlayerTickEvent.Post(player));
                h.assertTrue(data.getGod(player.getUUID()).orElse(null) == faith && player.isAlive(),
                        "Dedicated-server refresh/tick failed for " + faith);
            }
        } finally {
            finish(player);
        }
        h.succeed();
    }

    /**
     * A dynamic proxy answers player() with the given player.
     */
    private static IPayloadContext context(ServerPlayer player) {
        // Only player() is stubbed; any other call fails the test.
        return (IPayloadContext) Proxy.newProxyInstance(IPayloadContext.class.getClassLoader(),
                new Class[]{IPayloadContext.class}, (proxy, method, args) -> {
                    if (method.getName().equals("player")) {
                        return player;
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    @GameTest(template = "empty", batch = "multiplayer_requests")
    public static void altarRequestsAreLocalAuthorizedAndIsolatedPerConnection(GameTestHelper h) throws Exception {
        FakePlayer a = player(h);
        FakePlayer b = player(h);
        FakePlayer mortal = player(h);
        // The altar goes at relative (2, 1, 2), and the prior block state is kept for the finally
        // block.
        BlockPos pos = h.absolutePos(new BlockPos(2, 1, 2));
        BlockState original = h.getLevel().getBlockState(pos);
        // LAST_REQUEST is keyed by connection, so an entry means a request got past every check.
        Map<Object, Long> requests = map(RequestAltarWarMapPacket.class, "LAST_REQUEST");
        try {
            h.getLevel().setBlock(pos, GodBlocks.CHURCH_ALTAR.get().defaultBlockState(), 3);
            var data = CyriVanSavedData.get(h.getLevel());
            data.setFollower(a.getUUID(), GodType.FIRE);
            data.setFollower(b.getUUID(), GodType.WATER);
            String dimension = h.getLevel().dimension().location().toString();

            // Three rejected requests: a different dimension, a position a million blocks away,
            // and a sender with no faith. None of them may add a map entry.
            RequestAltarWarMapPacket.handle(new RequestAltarWarMapPacket("minecraft:the_nether", pos), context(a));
            RequestAltarWarMapPacket.handle(new RequestAltarWarMapPacket(dimension,
                    pos.offset(1_000_000, 0, 0)), context(a));
            RequestAltarWarMapPacket.handle(new RequestAltarWarMapPacket(dimension, pos), context(mortal));
            h.assertTrue(!requests.containsKey(a.connection) && !requests.containsKey(mortal.connection),
                    "Invalid or unaligned requests must not reach the expensive map work");

            var valid = new RequestAltarWarMapPacket(dimension, pos);
            // A valid request from a adds only a's connection.
            RequestAltarWarMapPacket.handle(valid, context(a));
            h.assertTrue(requests.containsKey(a.connection) && !requests.containsKey(b.connection),
                    "A request must use only its sender's connection budget");
            // The test differs only by connection, so success proves one client is not throttled by another.
            RequestAltarWarMapPacket.handle(valid, context(b));
            // b's entry appears right after a's, showing the throttle map holds separate budgets
            // per connection.
            h.assertTrue(requests.containsKey(b.connection),
                    "A second player must retain their own immediate request");
        } finally {
            // Entries are removed so the static map does not keep fake connections after the test.
            requests.remove(a.connection);
            requests.remove(b.connection);
            requests.remove(mortal.connection);
            // Flag 3 restores the original block and notifies clients as well as neighbors.
            h.getLevel().setBlock(pos, original, 3);
            finish(a);
            finish(b);
            finish(mortal);
        }
        h.succeed();
    }
}
