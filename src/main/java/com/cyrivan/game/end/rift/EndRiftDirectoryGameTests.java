/*
 * Game tests for the End rift directory and route guidance in EndRiftNavigation. Each test opens a
 * Fixture in try-with-resources: it places an END altar with radius 10 and adds two online
 * END-following fake players, a viewer and a rift owner. The fixture then injects rift pairs by
 * reflection into EndSpatialRiftLogic's PAIRS map and sets portal rules, faith and positions. The
 * tests assert on directory, select, tick, hasRoute and admit, and close() undoes the fixture's
 * changes. The last four tests rerun RiftSafetyGameTests cases in a separate batch.
 */
package com.cyrivan.game.end.rift;

import com.cyrivan.data.EndPortalRulesSavedData;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.data.CyriVanWorldData.ConsecratedGroundNode;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.end.rift.EndSpatialRiftLogic.DirectoryEntry;
import com.cyrivan.network.end.EndRiftDirectoryPacket;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.world.block.entity.church.ChurchAltarBlockEntity;
import com.cyrivan.world.entity.end.SpatialRiftEntity;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Tests register under this namespace, and with prefixing disabled the shared
 * "test/torch_breaker_empty" template name is used as written.
 */
@GameTestHolder("cyrivan_end_directory_test")
@PrefixGameTestTemplate(false)
public final class EndRiftDirectoryGameTests {
    private EndRiftDirectoryGameTests() {}

    /**
     * Records every player, consecrated node and overwritten block it creates, so close() can
     * restore the level. Tests must keep it inside try-with-resources so cleanup runs even when an
     * assertion fails.
     */
    private static final class Fixture implements AutoCloseable {
        final ServerLevel level;
        final CyriVanWorldData world;
        final BlockPos altar;
        final ConsecratedGroundNode node;
        final FakePlayer viewer;
        final FakePlayer owner;
        /**
         * Every fake player made through player(), walked by close() for logout, rift closing and
         * removal.
         */
        final List<FakePlayer> players = new ArrayList<>();
        /**
         * Ids of every consecrated ground node added, removed in close().
         */
        final List<UUID> nodes = new ArrayList<>();
        /**
         * Original block states keyed by position; putIfAbsent in addAltar keeps the first state
         * seen, so placing twice at one spot still restores the real original.
         */
        final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();

        /**
         * The viewer must exist before addAltar, because each altar is claimed with the viewer's
         * UUID. Both players stand two blocks from the altar, well inside its radius of 10.
         */
        Fixture(GameTestHelper h) throws Exception {
            level = h.getLevel();
            world = CyriVanWorldData.get(level);
            altar = h.absolutePos(new BlockPos(8, 3, 8));
            viewer = player("EndVisitor");
            owner = player("EndOwner");
            viewer.moveTo(altar.east(2).getBottomCenter());
            owner.moveTo(altar.south(2).getBottomCenter());
            node = addAltar(GodType.END, altar, 10);
        }

        // The server's live player map, so fake players count as online.
        Map<UUID, ServerPlayer> onlinePlayers() throws Exception {
            // The field is looked up by its private name; if it is not found, every fixture fails
            // with NoSuchFieldException.
            Field field = PlayerList.class.getDeclaredField("playersByUUID");
            field.setAccessible(true);
            return (Map<UUID, ServerPlayer>) field.get(level.getServer().getPlayerList());
        }

        /**
         * A random UUID keeps players from different tests apart. Survival mode matters because
         * spectators are refused a directory. Each player is made an END follower and added to the
         * online map so the navigation checks accept them.
         */
        FakePlayer player(String name) throws Exception {
            FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), name));
            player.setGameMode(GameType.SURVIVAL);
            onlinePlayers().put(player.getUUID(), player);
            CyriVanSavedData.get(level).setFollower(player.getUUID(), GodType.END);
            players.add(player);
            return player;
        }

        /**
         * The original state is saved before the altar block is placed with flag 2, which sends
         * the change to clients. The cast assumes the altar block always carries a
         * ChurchAltarBlockEntity. Every altar, whatever its faith, is claimed for the viewer and
         * bound to the node id just created.
         */
        ConsecratedGroundNode addAltar(GodType faith, BlockPos pos, int radius) {
            blocks.putIfAbsent(pos, level.getBlockState(pos));
            level.setBlock(pos, GodBlocks.CHURCH_ALTAR.get().defaultBlockState(), 2);
            ConsecratedGroundNode node = world.addConsecratedGround(faith, level.dimension(), pos);
            node.setRadius(radius);
            nodes.add(node.id());
            ChurchAltarBlockEntity block = (ChurchAltarBlockEntity) level.getBlockEntity(pos);
            block.claim(faith, viewer.getUUID());
            block.setNodeId(node.id());
            return node;
        }

        /**
         * PAIRS is static, so it is read with a null instance. The returned map is live and is
         * keyed by owner UUID.
         */
        Map<UUID, Object> pairs() throws Exception {
            Field field = EndSpatialRiftLogic.class.getDeclaredField("PAIRS");
            field.setAccessible(true);
            return (Map<UUID, Object>) field.get(null);
        }

        // Registers a rift pair for the owner directly, bypassing normal placement.
        UUID pair(Vec3 entrance, Vec3 exit) throws Exception {
            // Builds an Endpoint (dimension, position, facing) and a Pair (owner, first endpoint,
            // no rift entity) through their private constructors. A null exit leaves "second"
            // unset, which models a rift with only its first mark. Putting the pair under the
            // owner's UUID replaces any earlier pair that owner had.
            Class<?> endpoint = Class.forName(EndSpatialRiftLogic.class.getName() + "$Endpoint");
            Constructor<?> ec = endpoint.getDeclaredConstructor(ResourceKey.class, Vec3.class, Direction.class);
            ec.setAccessible(true);
            Class<?> type = Class.forName(EndSpatialRiftLogic.class.getName() + "$Pair");
            Constructor<?> pc = type.getDeclaredConstructor(
                    UUID.class, endpoint, SpatialRiftEntity.class);
            pc.setAccessible(true);
            Object pair = pc.newInstance(owner.getUUID(),
                    ec.newInstance(level.dimension(), entrance, Direction.NORTH), null);
            if (exit != null) {
                Field second = type.getDeclaredField("second");
                second.setAccessible(true);
                second.set(pair, ec.newInstance(level.dimension(), exit, Direction.SOUTH));
            }
            pairs().put(owner.getUUID(), pair);
            // The pair id is read back from the constructed object, because the tests pass it to
            // select and compare it with entry.pairId().
            Field id = type.getDeclaredField("id");
            id.setAccessible(true);
            return (UUID) id.get(pair);
        }

        /**
         * The default route has its entrance 4 blocks west of the altar, inside radius 10, and its
         * exit 40 blocks east, outside it.
         */
        UUID pair() throws Exception {
            return pair(altar.west(4).getCenter(), altar.east(40).getCenter());
        }

        /**
         * Returns null when the viewer may not inspect this altar; several tests assert exactly
         * that.
         */
        EndRiftDirectoryPacket directory() {
            return EndRiftNavigation.directory(viewer, altar);
        }

        void rules(EndPortalRules rules) {
            EndPortalRulesSavedData.get(level).set(owner.getUUID(), rules);
        }

        /**
         * Rules with the first two flags false and all lists empty; the tests use this to withdraw
         * the viewer's access while the owner keeps access.
         */
        void deny() {
            rules(new EndPortalRules(false, false, true, true,
                    List.of(), List.of(), List.of()));
        }

        /**
         * Player state is reset before nodes and blocks are restored. For each player, the logout
         * event drops route guidance, that player's rift is closed, rules return to OPEN and faith
         * is cleared.
         */
        @Override public void close() {
            for (FakePlayer player : players) {
                EndRiftNavigation.logout(new PlayerEvent.PlayerLoggedOutEvent(player));
                EndSpatialRiftLogic.close(player.getUUID());
                EndPortalRulesSavedData.get(level).set(player.getUUID(), EndPortalRules.OPEN);
                CyriVanSavedData.get(level).clearGod(player.getUUID());
                // close() cannot throw checked exceptions, so the reflection failure is rethrown
                // unchecked.
                try { onlinePlayers().remove(player.getUUID()); }
                catch (Exception error) { throw new IllegalStateException(error); }
                player.getTextFilter().leave();
                player.discard();
            }
            // The original block states are written back in insertion order with the same flag 2
            // used to place the altars.
            nodes.forEach(world::removeConsecratedGround);
            blocks.forEach((pos, state) -> level.setBlock(pos, state, 2));
        }
    }

@GameTest(template = "test/torch_breaker_empty", batch = "end_directory")
    public static void completedPermittedRiftsListTheirActualDestination(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h)) {
            UUID id = f.pair();

            EndRiftDirectoryPacket directory = f.directory();
            // Only the entrance is listed: the exit 40 blocks east lies outside this altar's
            // radius of 10.
            h.assertTrue(directory != null && directory.entries().size() == 1,
                    "List only the local entrance");
            DirectoryEntry entry = directory.entries().getFirst();
            // second is false because the west entrance is the pair's first endpoint, and the
            // owner name comes from the owner's GameProfile.
            h.assertTrue(entry.pairId().equals(id)
                            && !entry.second()
                            && entry.ownerName().equals("EndOwner"),
                    "Preserve route identity and ownership");
            h.assertTrue(entry.destination().equals(f.altar.east(40).getCenter()),
                    "Show the real saved exit, not another portal's location");
        }
        h.succeed();
    }

@GameTest(template = "test/torch_breaker_empty", batch = "end_directory")
    public static void unfinishedAndDeniedRiftsRevealNoDirectoryEntry(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h)) {
            // An entrance with no exit must yield no entries, not even a partial one.
            f.pair(f.altar.west(4).getCenter(), null);
            h.assertTrue(f.directory().entries().isEmpty(), "A first mark must remain private");

            // This replaces the half-made pair, since pairs are keyed by owner.
            f.pair();
            f.deny();
            h.assertTrue(f.directory().entries().isEmpty(), "Player access toggle must hide the rift");
            // With the first flag false and the second true, the viewer's UUID in the first list
            // must still hide the rift from the viewer.
            f.rules(new EndPortalRules(false, true, true, true,
                    List.of(f.viewer.getUUID().toString()), List.of(), List.of()));
            h.assertTrue(f.directory().entries().isEmpty(), "Blacklist must hide blocked visitors");
        }
        h.succeed();
    }

@GameTest(template = "test/torch_breaker_empty", batch = "end_directory")
    public static void whitelistSupportsNamesAndUuidsButDoesNotOverrideOwnerAccess(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h)) {
            f.pair();
            // "endvisitor" is lowercase while the profile name is "EndVisitor", so this also
            // checks that the name match ignores case.
            f.rules(new EndPortalRules(true, true, true, true,
                    List.of("endvisitor"), List.of(), List.of()));
            h.assertTrue(f.directory().entries().size() == 1, "Name whitelist must be honoured");

            f.rules(new EndPortalRules(true, true, true, true,
                    List.of(f.viewer.getUUID().toString()), List.of(), List.of()));
            h.assertTrue(f.directory().entries().size() == 1, "UUID whitelist must be honoured");
            f.deny();
            // The owner is moved inside the altar radius so that only the deny rules could hide
            // the entry; the owner must still see it.
            f.owner.moveTo(f.viewer.position());
            h.assertTrue(EndRiftNavigation.directory(f.owner, f.altar).entries().size() == 1,
                    "Owners retain their normal portal exemption");
        }
        h.succeed();
    }

@GameTest(template = "test/torch_breaker_empty", batch = "end_directory")
    public static void onlyNearbyEndFollowersCanRequestTheDirectory(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h)) {
            f.pair();
            // The viewer is turned into a WATER follower, which must get null rather than an empty
            // list.
            CyriVanSavedData.get(f.level).setFollower(f.viewer.getUUID(), GodType.WATER);
            h.assertTrue(f.directory() == null, "Foreign followers must not inspect End directories");

            CyriVanSavedData.get(f.level).setFollower(f.viewer.getUUID(), GodType.END);
            // 200 blocks east is far outside radius 10, so a request naming this altar from there
            // is refused.
            f.viewer.moveTo(f.altar.east(200).getCenter());
            h.assertTrue(f.directory() == null, "Remote altar coordinates must not reveal its rifts");
            f.viewer.moveTo(f.altar.east(2).getCenter());
            f.viewer.setGameMode(GameType.SPECTATOR);
            h.assertTrue(f.directory() == null, "Spectator requests must be rejected");
        }
        h.succeed();
    }

@GameTest(template = "test/torch_breaker_empty", batch = "end_directory")
    public static void overlapsListOnlyEntrancesControlledByThatAltar(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h)) {
            f.pair();
            // The new END altar sits 6 blocks west with radius 6, which puts the entrance 2 blocks
            // from it. The first altar must then list nothing, because the entrance belongs to the
            // other altar's directory.
            f.addAltar(GodType.END, f.altar.west(6), 6);
            h.assertTrue(f.directory().entries().isEmpty(),
                    "An adjacent End altar owns its own entrance directory");
        }
        h.succeed();
    }

@GameTest(template = "test/torch_breaker_empty", batch = "end_directory")
    public static void unloadedDestinationsAreListedWithoutLoadingTheirChunk(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h)) {
            // The offset moves the destination 4096 blocks on X and Z. Shifting right by 4 turns
            // block coordinates into chunk coordinates, so the target is 256 chunks away. For
            // example, block x 4104 gives chunk x 256.
            BlockPos remote = f.altar.offset(4096, 10, 4096);
            int x = remote.getX() >> 4;
            int z = remote.getZ() >> 4;
            // getChunkNow only reports chunks already loaded and never loads one, so it can check
            // both before and after.
            h.assertTrue(f.level.getChunkSource().getChunkNow(x, z) == null,
                    "Fixture destination must start unloaded");

            UUID id = f.pair(f.altar.west(4).getCenter(), remote.getCenter());
            h.assertTrue(f.directory().entries().size() == 1
                            && EndRiftNavigation.select(f.viewer, f.altar, id, false),
                    "Saved destinations should remain discoverable");
            // A tick after selecting is where guidance could reach for the exit chunk, so the
            // check follows it.
            EndRiftNavigation.tick(f.viewer);
            h.assertTrue(f.level.getChunkSource().getChunkNow(x, z) == null,
                    "Directory and guidance must never request the exit chunk");
        }
        h.succeed();
    }

@GameTest(template = "test/torch_breaker_empty", batch = "end_directory")
    public static void guidanceDoesNotMoveThePlayerAndEndsAtTheEntrance(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h)) {
            UUID id = f.pair();
            // The start position is saved to prove that selecting and ticking do not move the
            // player.
            Vec3 original = f.viewer.position();
            h.assertTrue(EndRiftNavigation.select(f.viewer, f.altar, id, false),
                    "Valid route must be selectable");
            EndRiftNavigation.tick(f.viewer);
            h.assertTrue(EndRiftNavigation.hasRoute(f.viewer)
                            && f.viewer.position().equals(original),
                    "No hidden teleport or movement control");

            // Standing at the entrance, 4 blocks west, counts as arrival on the next tick.
            f.viewer.moveTo(f.altar.west(4).getCenter());
            EndRiftNavigation.tick(f.viewer);
            h.assertTrue(!EndRiftNavigation.hasRoute(f.viewer), "Arrival must clear guidance");
        }
        h.succeed();
    }

@GameTest(template = "test/torch_breaker_empty", batch = "end_directory")
    public static void revokedAccessAndClosedRiftsCancelExistingGuidance(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h)) {
            UUID id = f.pair();
            EndRiftNavigation.select(f.viewer, f.altar, id, false);
            // Guidance is only checked when tick runs, so the revoked rules take effect on the
            // following tick.
            f.deny();
            EndRiftNavigation.tick(f.viewer);
            h.assertTrue(!EndRiftNavigation.hasRoute(f.viewer), "Revoked access must clear guidance");

            // Access is restored first, so that only closing the rift can explain the route
            // dropping.
            f.rules(EndPortalRules.OPEN);
            EndRiftNavigation.select(f.viewer, f.altar, id, false);
            EndSpatialRiftLogic.close(f.owner.getUUID());
            EndRiftNavigation.tick(f.viewer);
            h.assertTrue(!EndRiftNavigation.hasRoute(f.viewer), "Closed rifts must clear guidance");
        }
        h.succeed();
    }

@GameTest(template = "test/torch_breaker_empty", batch = "end_directory")
    public static void leavingOrLosingTheAltarCancelsGuidance(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h)) {
            UUID id = f.pair();
            EndRiftNavigation.select(f.viewer, f.altar, id, false);
            // 20 blocks east is beyond radius 10, so this tick runs outside the altar's territory.
            f.viewer.moveTo(f.altar.east(20).getCenter());
            EndRiftNavigation.tick(f.viewer);
            h.assertTrue(!EndRiftNavigation.hasRoute(f.viewer),
                    "Guidance must stop at territory boundaries");

            f.viewer.moveTo(f.altar.east(2).getCenter());
            EndRiftNavigation.select(f.viewer, f.altar, id, false);
            // The altar block stays, but its consecrated node is removed; losing the node alone
            // must end the route.
            f.world.removeConsecratedGround(f.node.id());
            EndRiftNavigation.tick(f.viewer);
            h.assertTrue(!EndRiftNavigation.hasRoute(f.viewer),
                    "Destroyed territory cannot keep a route active");
        }
        h.succeed();
    }

@GameTest(template = "test/torch_breaker_empty", batch = "end_directory")
    public static void forgedAndStalePairIdentifiersCannotSelectANewRift(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h)) {
            UUID old = f.pair();
            // A random UUID matches no registered pair.
            h.assertTrue(!EndRiftNavigation.select(f.viewer, f.altar, UUID.randomUUID(), false),
                    "Reject forged pair IDs");

            // The old pair is closed before a new one is injected, so the old id now names
            // nothing.
            EndSpatialRiftLogic.close(f.owner.getUUID());
            UUID replacement = f.pair();
            h.assertTrue(!old.equals(replacement)
                            && !EndRiftNavigation.select(f.viewer, f.altar, old, false),
                    "Old UI selections must not bind to replacement rifts");
            h.assertTrue(EndRiftNavigation.select(f.viewer, f.altar, replacement, false),
                    "Fresh directory selection remains usable");
        }
        h.succeed();
    }

@GameTest(template = "test/torch_breaker_empty", batch = "end_directory")
    public static void offlineOrConvertedOwnersDisappearFromTheDirectory(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h)) {
            f.pair();
            // Removing the owner from the live map makes them count as offline without discarding
            // the entity.
            f.onlinePlayers().remove(f.owner.getUUID());
            h.assertTrue(f.directory().entries().isEmpty(),
                    "Offline owners must not advertise rifts");

            f.onlinePlayers().put(f.owner.getUUID(), f.owner);
            // The owner is back online but now follows PLANT, so only the faith change can hide
            // the entry.
            CyriVanSavedData.get(f.level).setFollower(f.owner.getUUID(), GodType.PLANT);
            h.assertTrue(f.directory().entries().isEmpty(),
                    "Former End followers must not advertise rifts");
        }
        h.succeed();
    }

@GameTest(template = "test/torch_breaker_empty", batch = "end_directory")
    public static void requestingAListDoesNotThrottleTheFirstGuideSelection(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h)) {
            // The first list request and the first select request both pass on a fresh player, so
            // one does not use up the other's allowance.
            h.assertTrue(EndRiftNavigation.admit(f.viewer, false)
                            && EndRiftNavigation.admit(f.viewer, true),
                    "Listing and selecting need independent request budgets");
            // An immediate second request of each kind is refused.
            h.assertTrue(!EndRiftNavigation.admit(f.viewer, false)
                            && !EndRiftNavigation.admit(f.viewer, true),
                    "Repeated requests must still be bounded");
        }
        h.succeed();
    }

@GameTest(template = "test/torch_breaker_empty", batch = "end_directory")
    public static void twoLocalEntrancesKeepTheirDirectionsDistinct(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h)) {
            // Both endpoints lie inside radius 10, 4 west and 5 south, so the pair shows up as two
            // local entrances.
            Vec3 a = f.altar.west(4).getCenter();
            Vec3 b = f.altar.south(5).getCenter();
            UUID id = f.pair(a, b);
            List<DirectoryEntry> entries = f.directory().entries();
            h.assertTrue(entries.size() == 2, "Both local entrances should be available");
            // The entry flagged second must start at B and point back to A.
            DirectoryEntry second = entries.stream().filter(DirectoryEntry::second)
                    .findFirst().orElseThrow();
            h.assertTrue(second.entrance().equals(b) && second.destination().equals(a),
                    "Entrance B must lead back to A");
            // Passing true picks the second endpoint of the same pair id.
            h.assertTrue(EndRiftNavigation.select(f.viewer, f.altar, id, true),
                    "Second entrance must be selectable");
        }
        h.succeed();
    }

@GameTest(template = "test/torch_breaker_empty", batch = "end_directory")
    public static void ownerLogoutAndForeignDestinationGroundCancelRoutes(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h)) {
            UUID id = f.pair();
            EndRiftNavigation.select(f.viewer, f.altar, id, false);
            // The owner's entity is left alive, so the route must end because the owner is
            // offline, not because the entity is gone.
            f.onlinePlayers().remove(f.owner.getUUID());
            EndRiftNavigation.tick(f.viewer);
            h.assertTrue(!EndRiftNavigation.hasRoute(f.viewer),
                    "Owner logout must stop the route without waiting for visual cleanup");

            f.onlinePlayers().put(f.owner.getUUID(), f.owner);
            // A WATER altar of radius 6 is placed at the saved exit, 40 blocks east; the route's
            // destination now lies in another faith's ground.
            f.addAltar(GodType.WATER, f.altar.east(40), 6);
            h.assertTrue(f.directory().entries().isEmpty(),
                    "Do not advertise a destination now blocked by enemy territory");
        }
        h.succeed();
    }

/**
 * The rift-safety checks are rerun in their own batch so they run alongside these directory
 * changes.
 */
@GameTest(template = "test/torch_breaker_empty", batch = "end_directory_safety")
    public static void existingPassageFluidProtection(GameTestHelper h) throws Exception {
        RiftSafetyGameTests.fluidsAndWaterloggingAreRejectedOnlyInPassage(h);
    }

@GameTest(template = "test/torch_breaker_empty", batch = "end_directory_safety")
    public static void existingPassageBucketProtection(GameTestHelper h) throws Exception {
        RiftSafetyGameTests.bucketsDoNotEmptyOrReleaseAnimals(h);
    }

@GameTest(template = "test/torch_breaker_empty", batch = "end_directory_safety")
    public static void existingPassageFloodCleanup(GameTestHelper h) throws Exception {
        RiftSafetyGameTests.oldFloodingIsClearedWithoutDestroyingWaterloggedBlocks(h);
    }

/**
 * This delegate does not declare Exception, unlike the others, because the delegated method throws
 * none.
 */
@GameTest(template = "test/torch_breaker_empty", batch = "end_directory_safety")
    public static void existingSafetySuiteSummonRegression(GameTestHelper h) {
        RiftSafetyGameTests.highLevelServantsExceedCapsAndKeepTheirStatsOnReloadAndSync(h);
    }

}
