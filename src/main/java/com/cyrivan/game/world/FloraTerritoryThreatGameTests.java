/*
 * GameTests that build a small consecrated plant territory around a claimed church altar and check
 * how threat scores, response ranks, guardian recruitment, dormant flower waking and vine
 * targeting react to real game events. Each test opens a Fixture in try-with-resources. The
 * Fixture lays a stone floor under three cleared air layers, records every block it overwrites and
 * spawns guardians, zombies and players on demand. Tests then drive hurt calls, block breaks and
 * wake attempts, and assert on FloraTerritoryThreats scores, ranks, selection and engagement, and
 * on the defender registry counts. Closing the Fixture undoes the world changes and clears the
 * server-wide threat state, so the next test starts empty.
 */
package com.cyrivan.game.world;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.plant.vine.PlantVineDefenseLogic;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.registry.GodEntities;
import com.cyrivan.world.block.entity.church.ChurchAltarBlockEntity;
import com.cyrivan.world.entity.plant.TerraBloomlingEntity;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * PrefixGameTestTemplate(false) makes each template name resolve exactly as written, without the
 * class name in front, so every test loads the shared empty structure.
 */
@GameTestHolder("cyrivan_flora_threat_test")
@PrefixGameTestTemplate(false)
public final class FloraTerritoryThreatGameTests {
    /**
     * Holds only static test methods, so it is never instantiated.
     */
    private FloraTerritoryThreatGameTests() {}

    /**
     * Per-test world setup and teardown. It is AutoCloseable so that close still runs when an
     * assertion throws inside the try block.
     */
    private static final class Fixture implements AutoCloseable {
        final GameTestHelper h;
        final ServerLevel level;
        final CyriVanWorldData data;
        /**
         * Absolute position of the altar. Every spawn and block placement is an offset from it.
         */
        final BlockPos root;
        final CyriVanWorldData.ConsecratedGroundNode node;
        /**
         * Everything spawned through the Fixture or added by a test, discarded in close. Guardians
         * woken from flowers are not added here; close finds them through the defender registry
         * instead.
         */
        final List<Entity> entities = new ArrayList<>();
        /**
         * FakePlayers created only to lend their connection to real ServerPlayers. They are kept
         * so close can discard them.
         */
        final List<FakePlayer> networks = new ArrayList<>();
        /**
         * The state each position had before the test first touched it. Insertion order is kept so
         * the restore in close runs in placement order.
         */
        final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        /**
         * The server's PvP setting at setup time, put back in close because the constructor forces
         * PvP on.
         */
        final boolean previousPvp;

        Fixture(GameTestHelper h) {
            this.h = h;
            level = h.getLevel();
            previousPvp = level.getServer().isPvpAllowed();
            // PvP is forced on so that player-versus-player hurt calls in the visitor tests
            // actually deal damage.
            level.getServer().setPvpAllowed(true);
            data = CyriVanWorldData.get(level);
            // Relative (8, 3, 8) inside the test structure, converted to world coordinates.
            root = h.absolutePos(new BlockPos(8, 3, 8));
            // Clears x from -2 to 10 and z from -6 to 4 around the root, which is 13 by 11 columns
            // with four blocks each, 572 recorded positions. The area covers guardians at x -1 to
            // 8, the zombie three blocks north, players two blocks north and the vine columns at z
            // -4 and -2.
            for (int x = -2; x <= 10; x++) for (int z = -6; z <= 4; z++) {
                put(root.offset(x, -1, z), Blocks.STONE.defaultBlockState());
                put(root.offset(x, 0, z), Blocks.AIR.defaultBlockState());
                put(root.offset(x, 1, z), Blocks.AIR.defaultBlockState());
                put(root.offset(x, 2, z), Blocks.AIR.defaultBlockState());
            }
            // The altar goes in after the clearing loop. Because the root was already recorded as
            // air, putIfAbsent keeps its true original state for the restore.
            put(root, GodBlocks.CHURCH_ALTAR.get().defaultBlockState());
            ((ChurchAltarBlockEntity)level.getBlockEntity(root)).forceClaimForTesting(GodType.PLANT, UUID.randomUUID());
            node = data.addConsecratedGround(GodType.PLANT, level.dimension(), root);
            // A radius of 64 puts the whole arena and every spawn inside the territory. The
            // far-away retreat position lies well outside it.
            node.setRadius(64);
        }

        void put(BlockPos pos, BlockState state) {
            // Only the first state seen at a position is stored, so placing twice at one spot
            // still restores the pre-test block. The immutable copy stops a mutable position from
            // changing the map key later.
            blocks.putIfAbsent(pos.immutable(), level.getBlockState(pos));
            // Flag 3 both updates neighbours and sends the change to clients.
            level.setBlock(pos, state, 3);
        }

        /**
         * Spawns a guardian x blocks east of the altar, on the altar's row.
         */
        TerraBloomlingEntity guardian(int x) {
            TerraBloomlingEntity mob = (TerraBloomlingEntity) ((EntityType) GodEntities.TERRA_BLOOMLING.get()).create(level);
            mob.moveTo(root.offset(x, 0, 0).getBottomCenter());
            mob.setNoGravity(true);
            // Binding to the node happens before the entity joins the level, so it is a registered
            // defender from its first tick.
            GodConsecrationLogic.prepareConsecratedDefender(mob, node);
            // addFreshEntity returns false when the level rejects the entity. Asserting it makes
            // sure later threat lookups see a real loaded mob.
            h.assertTrue(level.addFreshEntity(mob), "Guardian must be a real loaded entity");
            entities.add(mob);
            return mob;
        }

        /**
         * The zombie stands three blocks north of the altar. With guardians at x 1, 4 and 8 that
         * puts them about 3.2, 5 and 8.5 blocks away, so their distance order is fixed.
         */
        Zombie monster() {
            Zombie zombie = EntityType.ZOMBIE.create(level);
            zombie.moveTo(root.north(3).getBottomCenter());
            // No AI and no gravity keep the intruder exactly where it was placed, so distances
            // stay the same during the test.
            zombie.setNoAi(true);
            zombie.setNoGravity(true);
            // 1000 health lets it survive the thirty 2-point hits of the combat test and any other
            // damage without dying early, which would clear its threat record.
            zombie.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000D);
            zombie.setHealth(1000F);
            h.assertTrue(level.addFreshEntity(zombie), "Intruder must join the native spatial lookup");
            entities.add(zombie);
            return zombie;
        }

        /**
         * Builds a real ServerPlayer in survival mode, two blocks north of the altar row at x. A
         * null faith leaves the player with no follower record.
         */
        ServerPlayer player(GodType faith, int x) {
            // The entity count makes each profile name unique within one Fixture.
            GameProfile profile = new GameProfile(UUID.randomUUID(), "flora-threat-" + entities.size());
            ServerPlayer player = new ServerPlayer(level.getServer(), level, profile, ClientInformation.createDefault());
            FakePlayer network = new FakePlayer(level, profile);
            networks.add(network);
            // The FakePlayer's connection lets packets sent to the player go somewhere. Its
            // back-pointer is then set to the real player so handlers act on the right entity.
            player.connection = network.connection;
            player.connection.player = player;
            try {
                // Drop the spawn grace period so the player can take damage right away.
                Field grace = ServerPlayer.class.getDeclaredField("spawnInvulnerableTime");
                grace.setAccessible(true);
                grace.setInt(player, 0);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException(error);
            }
            player.setGameMode(GameType.SURVIVAL);
            player.moveTo(root.offset(x, 0, -2).getBottomCenter());
            player.setNoGravity(true);
            if (faith != null) CyriVanSavedData.get(level).setFollower(player.getUUID(), faith);
            // addNewPlayer is what puts the player into the level's entity and player tracking, so
            // damage and events reach it.
            level.addNewPlayer(player);
            entities.add(player);
            return player;
        }

        /**
         * Records one guardian loss credited to killer. A fresh guardian is spawned one block west
         * of the altar, frozen, and killed by a mob attack from killer. The kill is attributed
         * that way, and 10 000 damage makes sure it actually dies.
         */
        void guardianLoss(LivingEntity killer) {
            TerraBloomlingEntity sacrifice = guardian(-1);
            sacrifice.setNoAi(true);
            sacrifice.hurt(level.damageSources().mobAttack(killer), 10_000F);
            h.assertFalse(sacrifice.isAlive(), "The guardian must actually die to credit a loss");
        }

        @Override
        public void close() {
            // Discards every loaded defender of the node first, which includes guardians woken
            // from flowers that are not in the entities list, and then drops the node's registry
            // entry.
            for (Mob mob : GodTerritoryDefenderRegistry.loadedDefenders(level.getServer(), node.id(), level)) mob.discard();
            GodTerritoryDefenderRegistry.forgetNode(level.getServer(), node.id());
            entities.forEach(entity -> {
                // Players also get their faith record cleared, are removed from the player list
                // and leave the text filter, so no follower data or connected player outlives the
                // test.
                if (entity instanceof ServerPlayer player) {
                    CyriVanSavedData.get(level).clearGod(player.getUUID());
                    level.getServer().getPlayerList().remove(player);
                    player.getTextFilter().leave();
                }
                entity.discard();
            });
            networks.forEach(Entity::discard);
            level.getServer().setPvpAllowed(previousPvp);
            data.removeConsecratedGround(node.id());
            // Every recorded position is also removed from the plant bramble records before its
            // block is restored, which covers the tracked bramble placed in the block-break test.
            blocks.forEach((pos, state) -> { data.removePlantBramble(level.dimension(), pos); level.setBlock(pos, state, 3); });
            // Threat state is server-wide, so it is cleared last, after the territory that
            // produced it is gone.
            FloraTerritoryThreats.clear(level.getServer());
        }
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "flora_threat_escalation")
    public static void guardianLossesRaiseTheSharedRankAndRecruitOnlyAvailableGuardians(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            TerraBloomlingEntity nearest = f.guardian(1);
            TerraBloomlingEntity second = f.guardian(4);
            TerraBloomlingEntity third = f.guardian(8);
            Zombie enemy = f.monster();
            // At the start only the nearest guardian, about 3.2 blocks away, responds; the
            // guardians at 5 and 8.5 blocks must stay uncommitted.
            h.assertTrue(FloraTerritoryThreats.select(nearest, f.node) == enemy, "A visible monster must be noticed locally");
            h.assertFalse(FloraTerritoryThreats.canEngage(second, enemy), "A minor disturbance should not mobilize every guardian");
            h.assertFalse(FloraTerritoryThreats.canEngage(third, enemy), "Distant reserves should remain available");

            f.guardianLoss(enemy);
            // After one loss credited to the zombie, its score must map to rank 2, which should
            // add the second-nearest guardian but not the third.
            h.assertTrue(FloraThreatPolicy.rank(FloraTerritoryThreats.score(f.level, f.node, enemy)) == 2, "One guardian kill must raise the response rank");
            h.assertTrue(FloraTerritoryThreats.canEngage(second, enemy), "The next nearest guardian must join the response");
            h.assertFalse(FloraTerritoryThreats.canEngage(third, enemy), "Rank two should not commit the entire reserve");

            f.guardianLoss(enemy);
            h.assertTrue(FloraTerritoryThreats.canEngage(third, enemy), "Further guardian losses must draw more defenders");
            // The two sacrificed guardians were also registered as defenders, so expecting exactly
            // 3 means the dead ones must not stay registered and no new ones may appear.
            h.assertTrue(GodTerritoryDefenderRegistry.registeredCount(f.level.getServer(), f.node.id()) == 3,
                    "Threat escalation must not manufacture additional guardians");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "flora_threat_player_combat")
    public static void actualFloraDamageRaisesThreatButRapidHitsHaveOneSharedBudget(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            ServerPlayer member = f.player(GodType.PLANT, 1);
            Zombie enemy = f.monster();
            // priority is expected to register the intruder at a score of 1.0.
            h.assertTrue(FloraTerritoryThreats.priority(f.level, enemy) == 1.0, "The initial threat must begin at the lowest score");
            // Thirty hits land in the same tick. Resetting invulnerableTime before each one stops
            // the hurt cooldown from swallowing them, so the test is about the per-second score
            // budget, not vanilla damage immunity.
            for (int i = 0; i < 30; i++) {
                enemy.invulnerableTime = 0;
                enemy.hurt(f.level.damageSources().playerAttack(member), 2.0F);
            }
            h.assertTrue(FloraTerritoryThreats.score(f.level, f.node, enemy) > 1.0, "Faith members fighting the intruder must raise its priority");
            // Any rise above 1.0 shows the hits counted, and the cap of 9.0 shows that 30 hits
            // cannot raise the score more than one budget allows.
            h.assertTrue(FloraTerritoryThreats.score(f.level, f.node, enemy) <= 9.0,
                    "Rapid hits must not bypass the shared per-second score budget");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "flora_threat_visitors")
    public static void peacefulVisitorsStaySafeUntilTheyAttackAResident(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            TerraBloomlingEntity guardian = f.guardian(1);
            // The PLANT member stands at x 2 and the WATER visitor at x 4, both two blocks north
            // of the altar.
            ServerPlayer member = f.player(GodType.PLANT, 2);
            ServerPlayer visitor = f.player(GodType.WATER, 4);
            h.assertTrue(FloraTerritoryThreats.select(guardian, f.node) == null, "A peaceful visitor must not cause escalation");
            // The member attacks the visitor first. This must not give the visitor a score,
            // because the victim here is the outsider, not a resident.
            visitor.hurt(f.level.damageSources().playerAttack(member), 2.0F);
            h.assertTrue(FloraTerritoryThreats.score(f.level, f.node, visitor) == 0D, "Attacking a peaceful visitor must not invent a hostile action");
            // Resetting the cooldown makes sure the visitor's hit below really deals damage, so
            // the threat is raised through the normal hurt path.
            member.invulnerableTime = 0;
            h.assertTrue(member.hurt(f.level.damageSources().playerAttack(visitor), 2.0F), "The resident must really take damage");
            h.assertTrue(FloraTerritoryThreats.score(f.level, f.node, visitor) > 0D, "Attacking a resident must create a shared threat");
            h.assertTrue(FloraTerritoryThreats.canEngage(guardian, visitor), "The nearby guardian must be allowed to protect the resident");
            // Once the visitor is a threat, the defending member must still not be treated as one.
            h.assertFalse(FloraTerritoryThreats.recognized(f.level, member), "Flora members must remain protected");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "flora_threat_block_break")
    public static void breakingABrambleActuallyAlertsTheGarden(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            // An unaffiliated player, with no faith, acts as the intruder.
            ServerPlayer player = f.player(null, 2);
            BlockPos pos = f.root.east(4);
            f.put(pos, GodBlocks.PLANT_BRAMBLE.get().defaultBlockState());
            // The bramble is also registered in world data as a tracked PLANT hedge, so its break
            // counts as defense destruction.
            f.data.addOrUpdatePlantBramble(UUID.randomUUID(), GodType.PLANT, f.level.dimension(), pos, "", true);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_AXE));
            // Breaking through the player's game mode goes through the normal break flow and its
            // events, instead of setting the block directly.
            h.assertTrue(player.gameMode.destroyBlock(pos), "The intruder must really break a tracked hedge");
            h.assertTrue(FloraTerritoryThreats.score(f.level, f.node, player) >= 5D, "Defense destruction must create a threat through the real event");
            h.assertTrue(FloraTerritoryThreats.recognized(f.level, player), "Even an unaffiliated destructive visitor must be recognized");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "flora_threat_dormant")
    public static void dormantReinforcementsWakeOnlyWhenTheThreatNeedsThem(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            f.guardian(1); f.guardian(4); f.guardian(8);
            Zombie enemy = f.monster();
            // Registers the zombie as a threat at its starting priority before the first wake
            // attempt.
            FloraTerritoryThreats.priority(f.level, enemy);
            BlockPos flower = f.root.south(2);
            // A Terra Bloomling flower facing down is placed two blocks south of the altar as the
            // dormant reserve.
            f.put(flower, (BlockState) ((Block) GodBlocks.TERRA_BLOOMLING_FLOWER.get()).defaultBlockState().setValue((Property) DirectionalBlock.FACING, Direction.DOWN));
            // At the starting threat level the wake must be refused; only after two guardian
            // losses must it succeed, while staying within the altar's military capacity.
            h.assertFalse(TerraBloomlingLogic.tryWakeDormant(f.level, flower, f.level.getBlockState(flower)), "A minor threat must not wake all dormant guardians");
            f.guardianLoss(enemy);
            f.guardianLoss(enemy);
            h.assertTrue(TerraBloomlingLogic.tryWakeDormant(f.level, flower, f.level.getBlockState(flower)), "A dangerous threat must wake an available local reserve");
            h.assertTrue(GodTerritoryDefenderRegistry.registeredCount(f.level.getServer(), f.node.id()) <= GodTerritoryMilitaryManager.capacity(f.node),
                    "Waking reserves must respect the altar's existing military capacity");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "flora_threat_dormant")
    public static void aCancelledWakeKeepsTheFlowerAndDoesNotLeakGuardianSlots(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            f.monster();
            BlockPos flower = f.root.south(2);
            // The flower keeps its default state here, unlike the facing-down flower in the
            // previous test.
            BlockState state = GodBlocks.TERRA_BLOOMLING_FLOWER.get().defaultBlockState();
            f.put(flower, state);
            BlockEntity dormant = f.level.getBlockEntity(flower);

            List<TerraBloomlingEntity> rejected = new ArrayList<>();
            // Cancels the join of any bloomling spawning at the flower in this level, and records
            // it. This simulates another mod vetoing the spawn.
            Consumer<EntityJoinLevelEvent> cancelWake = event -> {
                if (event.getLevel() != f.level) return;
                Entity joining = event.getEntity();
                if (joining instanceof TerraBloomlingEntity bloomling && bloomling.blockPosition().equals(flower)) {
                    rejected.add(bloomling);
                    event.setCanceled(true);
                }
            };
            // LOWEST priority runs the veto after other listeners, so the cancellation decides the
            // outcome.
            NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, cancelWake);
            try {
                // Three failed attempts in a row check that each rejection leaves the same block
                // state and block entity instance and no registered slot behind, so failures
                // cannot add up.
                for (int attempt = 0; attempt < 3; attempt++) {
                    h.assertFalse(TerraBloomlingLogic.tryWakeDormant(f.level, flower, state), "Cancelled spawn must report failure");
                    h.assertTrue(f.level.getBlockState(flower) == state && f.level.getBlockEntity(flower) == dormant, "The original flower and its block entity must survive");
                    h.assertTrue(GodTerritoryDefenderRegistry.registeredCount(f.level.getServer(), f.node.id()) == 0, "Rejected spawns must not occupy guardian slots");
                }
                // Every rejected mob must have been taken off its scoreboard team, so no team
                // entry is left for an entity that never joined.
                h.assertTrue(rejected.size() == 3 && rejected.stream().allMatch(mob -> mob.getTeam() == null), "Every cancelled spawn must be attempted and removed from the scoreboard team");
            } finally {
                // The listener is always removed, even after a failed assertion, so it cannot
                // cancel spawns in the rest of this test or in other tests.
                NeoForge.EVENT_BUS.unregister(cancelWake);
            }

            h.assertTrue(TerraBloomlingLogic.tryWakeDormant(f.level, flower, state), "The original flower must still be able to wake");
            h.assertTrue(f.level.getBlockState(flower).isAir(), "A successful wake must consume the flower");
            // The captured state is passed again even though the block is now air. The wake must
            // check the block actually in the world, not the caller's copy.
            h.assertFalse(TerraBloomlingLogic.tryWakeDormant(f.level, flower, state), "A stale flower state must not spawn another guardian");
            h.assertTrue(GodTerritoryDefenderRegistry.loadedDefenders(f.level.getServer(), f.node.id(), f.level).size() == 1, "One flower must produce exactly one guardian");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "flora_threat_retreat")
    public static void retreatIsPossibleAndDeathClearsTheIntrudersRecord(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            TerraBloomlingEntity guardian = f.guardian(1);
            Zombie enemy = f.monster();
            FloraTerritoryThreats.select(guardian, f.node);
            Vec3 previous = enemy.position();
            // A position a million blocks out on both axes, far beyond the 64-block radius.
            // Shifting by 4 turns block coordinates into chunk coordinates for getChunkNow, which
            // returns null for unloaded chunks.
            BlockPos distant = f.root.offset(1_000_000, 0, 1_000_000);
            h.assertTrue(f.level.getChunkSource().getChunkNow(distant.getX() >> 4, distant.getZ() >> 4) == null, "Distant retreat test must begin unloaded");
            enemy.moveTo(distant.getBottomCenter());
            h.assertFalse(FloraTerritoryThreats.canEngage(guardian, enemy), "Threat must not permit unlimited pursuit");
            h.assertTrue(f.level.getChunkSource().getChunkNow(distant.getX() >> 4, distant.getZ() >> 4) == null,
                    "Pursuit checks must not load a fleeing target's chunk");
            // The zombie is brought back to where it stood before the pursuit check.
            enemy.moveTo(previous);
            // The select call above gave it a record, and that record must survive the short trip
            // out of range.
            h.assertTrue(FloraTerritoryThreats.score(f.level, f.node, enemy) > 0D, "A brief retreat must not erase threat memory");
            enemy.invulnerableTime = 0;
            // A generic kill with no attacker entity still has to clear the intruder's record once
            // it dies.
            enemy.hurt(f.level.damageSources().genericKill(), 10_000F);
            h.assertTrue(FloraTerritoryThreats.score(f.level, f.node, enemy) == 0D, "A dead intruder's memory must be cleared by identity");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "flora_threat_safety")
    public static void villagersPetsAndCreativePlayersCannotBecomeTargets(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            TerraBloomlingEntity guardian = f.guardian(1);
            ServerPlayer visitor = f.player(GodType.WATER, 4);
            // Switching to creative happens before defenseBroken is called, so the creative check
            // has to hold even for a destructive act.
            visitor.setGameMode(GameType.CREATIVE);
            FloraTerritoryThreats.defenseBroken(visitor, f.root);
            h.assertFalse(FloraTerritoryThreats.recognized(f.level, visitor), "Creative players must be excluded");

            Villager villager = EntityType.VILLAGER.create(f.level);
            villager.moveTo(f.root.north().getBottomCenter());
            f.level.addFreshEntity(villager);
            f.entities.add(villager);
            Wolf wolf = EntityType.WOLF.create(f.level);
            // The wolf is tamed to the WATER visitor, so it belongs to an outsider, not a
            // resident.
            wolf.setOwnerUUID(visitor.getUUID());
            wolf.setTame(true, false);
            wolf.moveTo(f.root.north(2).getBottomCenter());
            f.level.addFreshEntity(wolf);
            f.entities.add(wolf);
            h.assertFalse(FloraTerritoryThreats.recognized(f.level, villager), "Villagers must remain safe");
            h.assertFalse(FloraTerritoryThreats.recognized(f.level, wolf), "Tamed pets must remain safe");
            // The guardian must find no target among the creative player, the villager and the
            // tamed wolf.
            h.assertTrue(FloraTerritoryThreats.select(guardian, f.node) == null, "Safe entities must not occupy response slots");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "flora_threat_reset")
    public static void territoryRemovalAndServerResetInvalidateAssignments(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            TerraBloomlingEntity guardian = f.guardian(1);
            Zombie enemy = f.monster();
            FloraTerritoryThreats.select(guardian, f.node);
            h.assertTrue(FloraTerritoryThreats.canEngage(guardian, enemy), "A known threat should initially have a responder");
            // Clearing the server runtime must drop the assignment made by the earlier select.
            FloraTerritoryThreats.clear(f.level.getServer());
            h.assertFalse(FloraTerritoryThreats.canEngage(guardian, enemy), "Clearing server runtime must forget assignments safely");
            // A fresh assignment is made so that the removal below is checked against a live
            // assignment, not an already cleared one.
            FloraTerritoryThreats.select(guardian, f.node);
            f.data.removeConsecratedGround(f.node.id());
            h.assertFalse(FloraTerritoryThreats.canEngage(guardian, enemy), "A removed territory must not retain valid assignments");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "flora_threat_vines")
    public static void viperVinesShareThreatPriorityAndEscalateWithinTheirExistingBudget(GameTestHelper h) throws Exception {
        try (Fixture f = new Fixture(h)) {
            Zombie enemy = f.monster();
            ArrayList<CyriVanWorldData.PlantVineColumn> columns = new ArrayList<>();
            UUID owner = UUID.randomUUID();
            // Ten vine columns share one owner. index % 5 gives x from -2 to 2 and index / 5 * 2
            // gives z of -4 or -2; index 7, for example, lands at (0, -2) relative to the altar,
            // near the zombie at z -3.
            for (int index = 0; index < 10; index++) {
                // The last argument is set 10 000 ticks before the current game time.
                columns.add(new CyriVanWorldData.PlantVineColumn(UUID.randomUUID(), owner, GodType.PLANT, f.level.dimension(), f.root.offset(-2 + index % 5, 0, -4 + index / 5 * 2), 4, 0L, f.level.getGameTime() - 10_000L));
            }
            PlantVineDefenseLogic.Hive hive = new PlantVineDefenseLogic.Hive(f.level.dimension(), owner, columns);
            // assignTargets is not public, so it is looked up by signature and opened by
            // reflection. The last argument, 4, is the lash budget passed on each call.
            Method assign = PlantVineDefenseLogic.class.getDeclaredMethod("assignTargets", ServerLevel.class, hive.getClass(), int.class);
            assign.setAccessible(true);
            Map<?, ?> initial = (Map<?, ?>) assign.invoke(null, f.level, hive, 4);
            // With no losses yet, the zombie should draw only one of the four lashes.
            h.assertTrue(initial.size() == 1, "A new intruder should draw only one available vine lash");
            f.guardianLoss(enemy);
            f.guardianLoss(enemy);
            Map<?, ?> escalated = (Map<?, ?>) assign.invoke(null, f.level, hive, 4);
            // After two guardian losses all four lashes should be assigned, and every one of them
            // to the same zombie.
            h.assertTrue(escalated.size() == 4, "A dangerous intruder should draw more of the hive's existing lash budget");
            h.assertTrue(escalated.values().stream().allMatch(target -> target == enemy), "Vines must share the same ranked threat identity");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "flora_threat_cancelled_death")
    public static void cancelledDeathsDoNotInventGuardianLosses(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            TerraBloomlingEntity guardian = f.guardian(1);
            Zombie enemy = f.monster();
            // The event is built and passed to recordDeath directly instead of being posted on the
            // bus, so the guardian stays alive and only the cancelled flag is tested.
            LivingDeathEvent event = new LivingDeathEvent(guardian, f.level.damageSources().mobAttack(enemy));
            event.setCanceled(true);
            FloraTerritoryThreats.recordDeath(event);
            h.assertTrue(FloraTerritoryThreats.score(f.level, f.node, enemy) == 0D, "A cancelled death must not count as a guardian kill");
        }
        h.succeed();
    }
}
