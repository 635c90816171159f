/*
 * GameTests for two hazards of a Fire altar's consecrated ground: the slow scorch from
 * GodFireLogic.scorchEnemiesOnFireGround and the delayed eruption Jets of FireTerritoryLogic. Each
 * test opens a Fixture in try-with-resources. The Fixture builds a stone-floored arena with a Fire
 * altar at its centre and puts a survival Visitor two blocks east of it. Close then undoes every
 * block, entity, node, player and clock change, even when an assertion throws. Tests drive time
 * with Fixture.advance instead of real ticks. The expected timing is then read from the Visitor's
 * message count, its fire state and its health compared with 20.
 */
package com.cyrivan.game.fire;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.data.CyriVanWorldData.ConsecratedGroundNode;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.fire.FireTerritoryLogic.Jet;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.world.block.entity.church.ChurchAltarBlockEntity;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Server-authoritative coverage for scorching ground and fire-lane eruptions. */
@GameTestHolder("cyrivan_fire_territory_test")
@PrefixGameTestTemplate(false)
public final class FireTerritoryGameTests {
    /**
     * Test player that counts every client message, overlay or not, as a warning, so tests can
     * assert that exactly one or two warnings were shown.
     */
    private static final class Visitor extends ServerPlayer {
        int warnings;
        Visitor(ServerLevel level, GameProfile profile) {
            super(level.getServer(), level, profile, ClientInformation.createDefault());
        }
        @Override public void displayClientMessage(Component text, boolean overlay) { warnings++; }
    }

    /**
     * Owns everything a test changes. Entities, node ids and original block states are collected
     * here so that close can undo them.
     */
    private static final class Fixture implements AutoCloseable {
        final ServerLevel level;
        final CyriVanWorldData data;
        final BlockPos center;
        /**
         * World game time at construction. Close writes it back, because advance moves the world
         * clock forward.
         */
        final long time;
        final Visitor player;
        final FakePlayer network;
        final ConsecratedGroundNode node;
        final List<Entity> entities = new ArrayList<>();
        final List<UUID> nodes = new ArrayList<>();
        /**
         * Insertion-ordered map from position to the state it held before the test first touched
         * it.
         */
        final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();

        Fixture(GameTestHelper h) throws Exception {
            level = h.getLevel();
            data = CyriVanWorldData.get(level);
            time = level.getGameTime();
            // The arena spans offsets -6..6 horizontally and -1..5 vertically around this point, a
            // 13 by 7 by 13 box of 1183 positions.
            center = h.absolutePos(new BlockPos(8, 3, 8));
            // Only the layer just below center becomes stone, so the altar and the player stand on
            // a solid floor with air above it.
            for (BlockPos p : BlockPos.betweenClosed(center.offset(-6, -1, -6), center.offset(6, 5, 6)))
                put(p, p.getY() == center.getY() - 1 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState());
            node = altar(GodType.FIRE, center);

            GameProfile profile = new GameProfile(UUID.randomUUID(), "fire-visitor");
            player = new Visitor(level, profile);
            // The FakePlayer supplies a working connection. The Visitor borrows it, and the
            // connection's player is pointed back at the Visitor so its traffic belongs to the
            // Visitor. Both share one profile and UUID.
            network = new FakePlayer(level, profile);
            player.connection = network.connection;
            player.connection.player = player;
            player.setGameMode(GameType.SURVIVAL);
            // Zero the vanilla spawn invulnerability window so ordinary predicates stay isolated.
            Field field = ServerPlayer.class.getDeclaredField("spawnInvulnerableTime");
            field.setAccessible(true);
            field.setInt(player, 0);
            // Two blocks east of the Fire altar, well inside its radius of 6, standing on the
            // stone floor.
            player.moveTo(Vec3.atBottomCenterOf(center.east(2)));
            player.setOnGround(true);
            level.addNewPlayer(player);
            // Full health of 20 is the baseline every jet test compares against to detect damage.
            player.setHealth(20);
        }

        /**
         * Places an altar block and registers a consecrated node with radius 6. It then claims the
         * block entity for the faith and links it to the node id. The id is recorded so close
         * removes the node.
         */
        ConsecratedGroundNode altar(GodType faith, BlockPos pos) {
            put(pos, GodBlocks.CHURCH_ALTAR.get().defaultBlockState());
            ConsecratedGroundNode n = data.addConsecratedGround(faith, level.dimension(), pos);
            n.setRadius(6);
            nodes.add(n.id());
            ChurchAltarBlockEntity altar = (ChurchAltarBlockEntity) level.getBlockEntity(pos);
            altar.claim(faith, UUID.randomUUID());
            altar.setNodeId(n.id());
            return n;
        }

        void put(BlockPos pos, BlockState state) {
            // putIfAbsent keeps the earliest state. For example, the centre is first recorded with
            // its pre-test state when the arena loop turns it into air, and placing the altar
            // there afterwards does not overwrite that record.
            blocks.putIfAbsent(pos.immutable(), level.getBlockState(pos));
            // UPDATE_CLIENTS sends the change to clients without the neighbour-update flag.
            level.setBlock(pos, state, Block.UPDATE_CLIENTS);
        }

        /**
         * Only the stored game time is moved. No ticks run in between, so the logic sees elapsed
         * time with no scheduled work happening in the gap.
         */
        void advance(int ticks) { level.getServer().getWorldData().overworldData().setGameTime(level.getGameTime() + ticks); }

        <T extends LivingEntity> T mob(EntityType<T> type) {
            // Each mob spawns on the player's spot with no gravity and, for Mob subclasses, no AI,
            // so it stays where the hazard is aimed.
            T entity = type.create(level);
            entity.moveTo(player.position());
            entity.setNoGravity(true);
            if (entity instanceof Mob mob) mob.setNoAi(true);
            level.addFreshEntity(entity);
            entities.add(entity);
            return entity;
        }

        /**
         * Marks the player's current position and the current time. Vec3 is immutable, so later
         * player movement does not move the mark.
         */
        Jet jet() { return new Jet(level.dimension(), node.id(), player.position(), level.getGameTime()); }

        /**
         * Clears the player's fire state and god alignment, then removes entities, nodes and the
         * player. Finally it restores the recorded blocks and the original game time.
         */
        @Override public void close() {
            GodFireLogic.clearPlayerFireState(player.getUUID());
            CyriVanSavedData.get(level).clearGod(player.getUUID());
            entities.forEach(Entity::discard);
            nodes.forEach(data::removeConsecratedGround);
            level.getServer().getPlayerList().remove(player);
            player.getTextFilter().leave();
            player.discard();
            network.discard();
            blocks.forEach((p, s) -> level.setBlock(p, s, Block.UPDATE_CLIENTS));
            level.getServer().getWorldData().overworldData().setGameTime(time);
        }
    }

    /**
     * Asserts that vulnerable is false for a villager, a cow and an owned tame wolf, and true for
     * a zombie, all on the Fire node.
     */
    @GameTest(template = "test/torch_breaker_empty", batch = "fire_territory")
    public static void residentsAndPetsAreSafeButHostileMobsAreNot(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h)) {
            h.assertTrue(!FireTerritoryLogic.vulnerable(f.level, f.node, f.mob(EntityType.VILLAGER)),
                    "Villagers must be protected");
            h.assertTrue(!FireTerritoryLogic.vulnerable(f.level, f.node, f.mob(EntityType.COW)),
                    "Peaceful wildlife must be protected");
            var wolf = f.mob(EntityType.WOLF);
            // The owner is set before taming, so the wolf counts as this player's pet.
            wolf.setOwnerUUID(f.player.getUUID());
            wolf.setTame(true, true);
            h.assertTrue(!FireTerritoryLogic.vulnerable(f.level, f.node, wolf), "Owned pets must be protected");
            h.assertTrue(FireTerritoryLogic.vulnerable(f.level, f.node, f.mob(EntityType.ZOMBIE)),
                    "Hostile mobs still face the heat");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "fire_territory")
    public static void fireFollowersCreativeSpectatorsAndTeamsAreSafe(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h)) {
            // Following Fire protects the player. Clearing the god afterwards lets the game-mode
            // and team checks see an ordinary player.
            CyriVanSavedData.get(f.level).setFollower(f.player.getUUID(), GodType.FIRE);
            h.assertTrue(!FireTerritoryLogic.vulnerable(f.level, f.node, f.player), "Fire followers must be safe");
            CyriVanSavedData.get(f.level).clearGod(f.player.getUUID());
            f.player.setGameMode(GameType.CREATIVE);
            h.assertTrue(!FireTerritoryLogic.vulnerable(f.level, f.node, f.player), "Creative players must be safe");
            f.player.setGameMode(GameType.SPECTATOR);
            h.assertTrue(!FireTerritoryLogic.vulnerable(f.level, f.node, f.player), "Spectators must be safe");
            f.player.setGameMode(GameType.SURVIVAL);
            ServerScoreboard board = f.level.getScoreboard();
            PlayerTeam team = board.getPlayerTeam("cyrivan_fire_follower");
            // An existing team of this name is reused. It is removed afterwards only if this test
            // created it, so a pre-existing team is left in place.
            boolean created = team == null;
            if (created) team = board.addPlayerTeam("cyrivan_fire_follower");
            board.addPlayerToTeam(f.player.getScoreboardName(), team);
            // The finally block drops the team membership even if the assertion throws.
            try {
                h.assertTrue(!FireTerritoryLogic.vulnerable(f.level, f.node, f.player), "Recognised allied team must be safe");
            } finally {
                board.removePlayerFromTeam(f.player.getScoreboardName());
                if (created) board.removePlayerTeam(team);
            }
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "fire_territory")
    public static void delayedScorchWarnsAndGivesThreeSecondsBeforeBurning(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h)) {
            // The first scorch call happens 7 ticks after setup. The expected ticks since the
            // warning are 0, 40, 60 and 80, and burning is expected only at the 80-tick check.
            f.advance(7);
            GodFireLogic.scorchEnemiesOnFireGround(f.level, f.node);
            h.assertTrue(f.player.warnings == 1 && !f.player.isOnFire(), "Warn before harm even on a non-multiple tick");
            // Ten calls in the same tick must not add exposure or extra warnings.
            for (int i = 0; i < 10; i++) GodFireLogic.scorchEnemiesOnFireGround(f.level, f.node);
            // A 40-tick gap with no calls must not be made up in one burst of heat.
            f.advance(40);
            GodFireLogic.scorchEnemiesOnFireGround(f.level, f.node);
            h.assertTrue(!f.player.isOnFire(), "Late work must not apply catch-up heat");
            f.advance(20);
            GodFireLogic.scorchEnemiesOnFireGround(f.level, f.node);
            h.assertTrue(!f.player.isOnFire(), "Heat has not reached its third observation interval");
            f.advance(20);
            GodFireLogic.scorchEnemiesOnFireGround(f.level, f.node);
            h.assertTrue(f.player.isOnFire() && f.player.warnings == 1, "Sustained intrusion eventually scorches");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "fire_territory")
    public static void returningAfterExposureExpiresGetsAFreshWarning(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h)) {
            // First observation warns. After a 100-tick gap the exposure must count as expired, so
            // a second warning is expected and no fire.
            GodFireLogic.scorchEnemiesOnFireGround(f.level, f.node);
            f.advance(100); // Long enough for the earlier exposure to expire.
            GodFireLogic.scorchEnemiesOnFireGround(f.level, f.node);
            h.assertTrue(f.player.warnings == 2 && !f.player.isOnFire(), "Old heat must not ambush a returning visitor");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "fire_territory")
    public static void nearestTerritoryControlsOverlapHazards(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h)) {
            // A Life altar three blocks east is one block from the player, while the Fire altar is
            // two blocks away. The nearer site decides, so the player is not vulnerable until that
            // node is removed.
            ConsecratedGroundNode other = f.altar(GodType.LIFE, f.center.east(3));
            h.assertTrue(!FireTerritoryLogic.vulnerable(f.level, f.node, f.player),
                    "Do not scorch a visitor on dominant Light ground");
            f.data.removeConsecratedGround(other.id());
            h.assertTrue(FireTerritoryLogic.vulnerable(f.level, f.node, f.player),
                    "Fire remains dangerous where it dominates");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "fire_territory")
    public static void jetWarnsThenHitsTheMarkedSpotEvenWhenDispatchedLate(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h)) {
            Jet jet = f.jet();
            // The jet is created at time T. Run must return false with no damage at T and at T+29,
            // then return true and deal damage at T+33.
            jet.warning(f.level);
            h.assertTrue(!jet.run(f.level.getServer()) && f.player.getHealth() == 20, "No instant hit");
            f.advance(29);
            h.assertTrue(!jet.run(f.level.getServer()) && f.player.getHealth() == 20, "Keep the full warning window");
            // The 4-tick overshoot past the window still erupts rather than being dropped.
            f.advance(4);
            h.assertTrue(jet.run(f.level.getServer()) && f.player.getHealth() < 20, "A late dispatch still erupts");
            h.assertTrue(f.player.getDeltaMovement().y > 0, "A successful jet lifts its victim");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "fire_territory")
    public static void movingAwayDodgesTheJet(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h)) {
            Jet jet = f.jet();
            // The player moves three blocks east after the spot is marked, so the eruption 30
            // ticks later must miss.
            f.player.moveTo(f.player.position().add(3, 0, 0));
            f.advance(30);
            jet.run(f.level.getServer());
            h.assertTrue(f.player.getHealth() == 20 && !f.player.isOnFire(),
                    "The marked jet must not track a dodging player");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "fire_territory")
    public static void coverBlocksJetsAndFriendlyBystandersStaySafe(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h)) {
            Jet jet = f.jet();
            // The villager stays on the marked spot as a bystander and must take no damage and not
            // burn.
            var villager = f.mob(EntityType.VILLAGER);
            // A stone block above the player's original block becomes the cover. The player is
            // then lifted two blocks onto it, leaving the stone between the mark and the body.
            f.put(f.player.blockPosition().above(), Blocks.STONE.defaultBlockState());
            f.player.moveTo(f.player.position().add(0, 2, 0));
            f.advance(30);
            jet.run(f.level.getServer());
            h.assertTrue(f.player.getHealth() == 20, "Solid cover must stop the eruption from reaching the body");
            h.assertTrue(villager.getHealth() == villager.getMaxHealth() && !villager.isOnFire(),
                    "Bystanders must remain safe");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "fire_territory")
    public static void overlappingFireSitesDoNotDoubleExposure(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h)) {
            // A second Fire altar three blocks west is five blocks from the player, so the
            // fixture's node is nearest.
            ConsecratedGroundNode other = f.altar(GodType.FIRE, f.center.west(3));
            // Both sites are scorched at 0, 20 and 40 ticks, and only one warning and no fire are
            // expected. The single call at 60 ticks on the nearest node must then burn.
            for (int i = 0; i < 3; i++) {
                GodFireLogic.scorchEnemiesOnFireGround(f.level, f.node);
                GodFireLogic.scorchEnemiesOnFireGround(f.level, other);
                f.advance(20);
            }
            h.assertTrue(!f.player.isOnFire() && f.player.warnings == 1, "Overlap must not multiply heat or warnings");
            GodFireLogic.scorchEnemiesOnFireGround(f.level, f.node);
            h.assertTrue(f.player.isOnFire(), "The dominant Fire site still reaches normal heat");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "fire_territory")
    public static void staleJetsAreDiscardedInsteadOfCatchingUp(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h)) {
            Jet jet = f.jet();
            // After 100 ticks the jet still reports true from run, but it must leave health at 20.
            f.advance(100);
            h.assertTrue(jet.run(f.level.getServer()) && f.player.getHealth() == 20,
                    "Very stale jets must expire harmlessly");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "fire_territory")
    public static void eachSiteQueuesAtMostOneJet(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h)) {
            // Queueing a second jet for the same node must be refused while the first is pending,
            // and queueing alone deals no damage.
            h.assertTrue(FireTerritoryLogic.queueJet(f.level, f.node, f.player.position()), "First jet should be admitted");
            h.assertTrue(!FireTerritoryLogic.queueJet(f.level, f.node, f.player.position()),
                    "Duplicate jobs must not stack");
            h.assertTrue(f.player.getHealth() == 20, "Queueing warnings must not deal damage");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "fire_territory")
    public static void removingAltarOrChangingFaithCancelsPendingHarm(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h)) {
            Jet jet = f.jet();
            // Replacing the altar with air leaves the block map holding the centre's original
            // state, so close still restores it.
            f.put(f.center, Blocks.AIR.defaultBlockState());
            f.advance(30);
            h.assertTrue(jet.run(f.level.getServer()) && f.player.getHealth() == 20,
                    "Destroyed altar cancels the pending eruption");

            // The new altar block has a fresh block entity, so it must be claimed again and
            // relinked to the still-registered node id before the next jet.
            f.put(f.center, GodBlocks.CHURCH_ALTAR.get().defaultBlockState());
            ChurchAltarBlockEntity altar = (ChurchAltarBlockEntity) f.level.getBlockEntity(f.center);
            altar.claim(GodType.FIRE, UUID.randomUUID());
            altar.setNodeId(f.node.id());
            Jet next = f.jet();
            // The player becomes a Fire follower after the jet is created, so any protection has
            // to come from a check made at eruption time.
            CyriVanSavedData.get(f.level).setFollower(f.player.getUUID(), GodType.FIRE);
            f.advance(30);
            next.run(f.level.getServer());
            h.assertTrue(f.player.getHealth() == 20, "Revalidate alignment at eruption time");
        }
        h.succeed();
    }
}
