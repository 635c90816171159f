/*
 * Game tests that drive GodInteractionLogic.onMobSpawnPositionCheck and the raid helpers of
 * RaidTerritoryProtection against consecrated ground built inside the test structure. Each test
 * opens a Fixture, which paves a stone floor, places church altars linked to consecrated-ground
 * nodes, and creates AI-less mobs two blocks east of the centre. Fixture.check builds a
 * MobSpawnEvent.PositionCheck for one mob and spawn reason, runs the handler on it and returns the
 * result. The expected results follow TerritorySpawnPolicy: DEFAULT leaves the decision to native
 * rules, FAIL means the ward rejects the spawn. Closing the fixture discards its mobs, removes its
 * nodes, restores each replaced block and unforces the chunks it forced.
 */
package com.cyrivan.game.world;

import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.GodTuning;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.player.GodInteractionLogic;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.world.block.entity.church.ChurchAltarBlockEntity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("cyrivan_territory_spawn_test")
@PrefixGameTestTemplate(false)
public final class TerritorySpawnGameTests {
    private TerritorySpawnGameTests() {}

    /**
     * Built with EntityType.ZOMBIE, so its type reports the MONSTER category, but as a plain
     * PathfinderMob it does not inherit Enemy; used to check that the ward goes by category rather
     * than by class.
     */
    private static class CategoryMonster extends PathfinderMob {
        CategoryMonster(ServerLevel level) { super(EntityType.ZOMBIE, level); }
    }

    /**
     * Owner id is fixed per instance at construction, so getOwnerUUID is never null for this mob.
     */
    private static final class OwnedMonster extends CategoryMonster implements OwnableEntity {
        private final UUID owner = UUID.randomUUID();

        OwnedMonster(ServerLevel level) { super(level); }

        @Override public UUID getOwnerUUID() { return owner; }
    }

    /**
     * Always reports an obstructed position, so EventHooks.checkSpawnPosition is expected to
     * reject it whatever the territory handler returns.
     */
    private static final class ObstructedCow extends Cow {
        ObstructedCow(ServerLevel level) { super(EntityType.COW, level); }
        @Override public boolean checkSpawnObstruction(LevelReader level) { return false; }
    }

    /**
     * Shared per-test state; it must be closed once the test ends so the level is returned to its
     * earlier blocks, nodes and forced chunks.
     */
    private static final class Fixture implements AutoCloseable {
        final GameTestHelper h;
        final ServerLevel level;
        final CyriVanWorldData data;
        final BlockPos center;
        /**
         * Insertion-ordered map from position to the state it held before the fixture first
         * changed it; close writes these back.
         */
        final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        final List<UUID> nodes = new ArrayList<>();
        final List<Mob> mobs = new ArrayList<>();
        final List<ChunkPos> forced = new ArrayList<>();
        /**
         * The node that faith() centres on center; null until the first faith() call, which is
         * what unclaimed-land checks rely on.
         */
        CyriVanWorldData.ConsecratedGroundNode primary;

        Fixture(GameTestHelper h) {
            this.h = h;
            level = h.getLevel();
            data = CyriVanWorldData.get(level);
            // Relative (8, 3, 8) is turned into an absolute position, so all later offsets are
            // world coordinates.
            center = h.absolutePos(new BlockPos(8, 3, 8));
            // Clears an 11 by 6 by 11 box (x and z from -5 to 5, y from -1 to 4 around center),
            // 726 blocks in all: the layer just below center becomes stone and everything above
            // becomes air.
            for (BlockPos p : BlockPos.betweenClosed(center.offset(-5, -1, -5), center.offset(5, 4, 5))) {
                put(p, p.getY() == center.getY() - 1 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState());
            }
        }

        CyriVanWorldData.ConsecratedGroundNode add(GodType faith, BlockPos center, int radius) {
            // The altar block must be placed before the node is linked, because the block entity
            // fetched below only exists once the block is there; without it the cast would fail.
            put(center, GodBlocks.CHURCH_ALTAR.get().defaultBlockState());
            CyriVanWorldData.ConsecratedGroundNode node = data.addConsecratedGround(faith, level.dimension(), center);
            node.setRadius(radius);
            nodes.add(node.id());
            ChurchAltarBlockEntity altar = (ChurchAltarBlockEntity) level.getBlockEntity(center);
            // The altar is claimed for the same faith as the node, with a fresh random claimant
            // id.
            altar.claim(faith, UUID.randomUUID());
            altar.setNodeId(node.id());
            return node;
        }

        /**
         * Swaps the faith at center: the previous primary node is removed first, so only one node
         * sits at center and each loop iteration tests one faith.
         */
        void faith(GodType faith) {
            if (primary != null) data.removeConsecratedGround(primary.id());
            // Radius 8 covers the spawn point two blocks east of center.
            primary = add(faith, center, 8);
        }

        <T extends Mob> T mob(EntityType<T> type) { return track(type.create(level)); }

        <T extends Mob> T track(T mob) {
            // Mobs are only created and placed here, not added to the level; every new mob sits at
            // the bottom centre of the block two east of center.
            mob.moveTo(center.east(2).getBottomCenter());
            // No AI and no gravity keep the mob where it was put while several checks read its
            // position.
            mob.setNoAi(true);
            mob.setNoGravity(true);
            mobs.add(mob);
            return mob;
        }

        MobSpawnEvent.PositionCheck event(Mob mob, MobSpawnType reason) {
            // No spawner is passed, as for a spawn that has no spawner block.
            return new MobSpawnEvent.PositionCheck(mob, level, reason, null);
        }

        MobSpawnEvent.PositionCheck.Result check(Mob mob, MobSpawnType reason) {
            MobSpawnEvent.PositionCheck event = event(mob, reason);
            // Calls the handler directly rather than posting to the event bus;
            // registeredEventHookUsesTheSharedRule covers the bus path.
            GodInteractionLogic.onMobSpawnPositionCheck(event);
            return event.getResult();
        }

        void put(BlockPos pos, BlockState state) {
            // putIfAbsent keeps only the first original state, so a cell written twice (air, then
            // an altar) is still restored to its pre-test block; immutable() stops a reused
            // mutable position from corrupting the map key.
            blocks.putIfAbsent(pos.immutable(), level.getBlockState(pos));
            level.setBlock(pos, state, Block.UPDATE_CLIENTS);
        }

        void forceAround(BlockPos pos) {
            // Arithmetic shift gives the chunk coordinate with flooring, e.g. x = -17 gives -2 and
            // x = 31 gives 1.
            int cx = pos.getX() >> 4;
            int cz = pos.getZ() >> 4;
            // Covers the 3 by 3 chunks around the target chunk.
            for (int x = cx - 1; x <= cx + 1; x++) {
                for (int z = cz - 1; z <= cz + 1; z++) {
                    // Only chunks that were not already forced are forced and recorded, so close
                    // unforces just what this fixture added.
                    if (!level.getForcedChunks().contains(ChunkPos.asLong(x, z))) {
                        level.setChunkForced(x, z, true);
                        forced.add(new ChunkPos(x, z));
                    }
                    // Loads the chunk right away rather than waiting for the forced ticket to act.
                    level.getChunk(x, z);
                }
            }
        }

        /**
         * Mobs go first, then nodes, then blocks; the altars disappear when their original blocks
         * are written back, and forced chunks are released last.
         */
        @Override public void close() {
            mobs.forEach(Entity::discard);
            nodes.forEach(data::removeConsecratedGround);
            blocks.forEach((p, s) -> level.setBlock(p, s, Block.UPDATE_CLIENTS));
            forced.forEach(p -> level.setChunkForced(p.x, p.z, false));
        }
    }

    /**
     * Non-hostile mobs are never blocked by TerritorySpawnPolicy.blocks, so the villager, cow and
     * tamed wolf must stay DEFAULT under each faith.
     */
    @GameTest(template = "test/torch_breaker_empty", batch = "territory_spawns")
    public static void villagersAnimalsAndPetsRemainEligibleInEveryFaith(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            Villager villager = f.mob(EntityType.VILLAGER);
            Cow cow = f.mob(EntityType.COW);
            Wolf wolf = f.mob(EntityType.WOLF);
            wolf.setOwnerUUID(UUID.randomUUID());
            wolf.setTame(true, true);
            // The same three mobs are reused; only the primary node changes between iterations.
            for (GodType faith : GodType.values()) {
                f.faith(faith);
                for (AgeableMob mob : List.of(villager, cow, wolf)) {
                    h.assertTrue(f.check(mob, MobSpawnType.NATURAL) == MobSpawnEvent.PositionCheck.Result.DEFAULT,
                            faith + " must not blanket-block " + mob.getType());
                }
            }
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "territory_spawns")
    public static void waterTerritoryDoesNotExcludeAquaticWildlife(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            f.faith(GodType.WATER);
            for (EntityType<? extends PathfinderMob> type : List.of(
                    EntityType.COD, EntityType.SQUID, EntityType.DOLPHIN, EntityType.TURTLE)) {
                h.assertTrue(f.check(f.mob(type), MobSpawnType.NATURAL) == MobSpawnEvent.PositionCheck.Result.DEFAULT,
                        "Leave aquatic spawning to native water checks: " + type);
            }
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "territory_spawns")
    public static void deathAllowsWildUndeadButStillExcludesOtherHostiles(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            f.faith(GodType.UNDEATH);
            for (EntityType<? extends Mob> type : List.of(
                    EntityType.ZOMBIE, EntityType.SKELETON, EntityType.PHANTOM, EntityType.ZOMBIFIED_PIGLIN)) {
                h.assertTrue(f.check(f.mob(type), MobSpawnType.NATURAL) == MobSpawnEvent.PositionCheck.Result.DEFAULT,
                        "Death must welcome tagged undead: " + type);
            }
            h.assertTrue(f.check(f.mob(EntityType.CREEPER), MobSpawnType.NATURAL)
                    == MobSpawnEvent.PositionCheck.Result.FAIL, "Death still wards against unrelated monsters");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "territory_spawns")
    public static void foreignUndeadAndHostilesRemainWardedExceptOnLightGround(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            for (GodType faith : GodType.values()) {
                f.faith(faith);
                MobSpawnEvent.PositionCheck.Result zombie = f.check(f.mob(EntityType.ZOMBIE), MobSpawnType.NATURAL);
                MobSpawnEvent.PositionCheck.Result creeper = f.check(f.mob(EntityType.CREEPER), MobSpawnType.NATURAL);
                // Parses as (zombie == FAIL) == condition; e.g. on FIRE ground the zombie fails
                // and the condition is true, while on LIFE or UNDEATH ground both sides are false.
                h.assertTrue(zombie == MobSpawnEvent.PositionCheck.Result.FAIL
                        == (faith != GodType.LIFE && faith != GodType.UNDEATH), "Unexpected undead rule: " + faith);
                // Only LIFE ground lets the creeper through, matching the LIFE early return in
                // TerritorySpawnPolicy.blocks.
                h.assertTrue(creeper == MobSpawnEvent.PositionCheck.Result.FAIL
                        == (faith != GodType.LIFE), "Unexpected hostile rule: " + faith);
            }
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "territory_spawns")
    public static void breedingBucketsSpawnersCommandsAndSummonsKeepTheirNativeRules(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            f.faith(GodType.PLANT);
            Zombie zombie = f.mob(EntityType.ZOMBIE);
            // Every spawn reason that controls() rejects must yield DEFAULT even for a zombie on
            // PLANT ground; the controlled reasons are skipped here.
            for (MobSpawnType reason : MobSpawnType.values()) {
                if (!TerritorySpawnPolicy.controls(reason)) {
                    h.assertTrue(f.check(zombie, reason) == MobSpawnEvent.PositionCheck.Result.DEFAULT,
                            "Do not block deliberate/fixed-source spawns: " + reason);
                }
            }
            h.assertTrue(f.check(f.mob(EntityType.COW), MobSpawnType.BREEDING)
                    == MobSpawnEvent.PositionCheck.Result.DEFAULT, "Breeding must remain available");
            h.assertTrue(f.check(f.mob(EntityType.COD), MobSpawnType.BUCKET)
                    == MobSpawnEvent.PositionCheck.Result.DEFAULT, "Bucket release must remain available");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "territory_spawns")
    public static void defendersAndOwnedMonstersAreNotMistakenForNaturalThreats(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            f.faith(GodType.PLANT);
            Zombie defender = f.mob(EntityType.ZOMBIE);
            // Tagging the zombie with the defender key pointing at the primary node marks it as
            // that node's defender, which is expected to exempt it.
            defender.getPersistentData().putUUID(GodTuning.consecratedDefenderNodeKey(), f.primary.id());
            h.assertTrue(f.check(defender, MobSpawnType.NATURAL) == MobSpawnEvent.PositionCheck.Result.DEFAULT,
                    "Keep existing defender exemption");

            Zombie servant = f.mob(EntityType.ZOMBIE);
            // The undeath-minion owner key with a random owner id marks a saved summon.
            servant.getPersistentData().putUUID(GodTuning.undeathMinionOwnerKey(), UUID.randomUUID());
            h.assertTrue(f.check(servant, MobSpawnType.NATURAL) == MobSpawnEvent.PositionCheck.Result.DEFAULT,
                    "Saved summons must not be rejected");
            // Exercises ownership through OwnableEntity alone, with no persistent-data tag.
            h.assertTrue(f.check(f.track(new OwnedMonster(f.level)), MobSpawnType.NATURAL)
                    == MobSpawnEvent.PositionCheck.Result.DEFAULT, "Recognise mod-style owned hostile creatures");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "territory_spawns")
    public static void monsterCategoryWorksWithoutVanillaEnemyInheritance(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            f.faith(GodType.WATER);
            h.assertTrue(f.check(f.track(new CategoryMonster(f.level)), MobSpawnType.NATURAL)
                    == MobSpawnEvent.PositionCheck.Result.FAIL,
                    "Modded MONSTER-category mobs must not bypass the ward by lacking Enemy");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "territory_spawns")
    public static void nativeAndOtherModRejectionsAreNeverOverridden(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            f.faith(GodType.WATER);
            Cow cow = f.mob(EntityType.COW);
            MobSpawnEvent.PositionCheck event = f.event(cow, MobSpawnType.NATURAL);
            // A prior FAIL from native code or another handler must survive the handler call
            // unchanged.
            event.setResult(MobSpawnEvent.PositionCheck.Result.FAIL);
            GodInteractionLogic.onMobSpawnPositionCheck(event);
            h.assertTrue(event.getResult() == MobSpawnEvent.PositionCheck.Result.FAIL, "Preserve prior denial");
            // A fresh event for the same cow checks that allowing a spawn leaves DEFAULT rather
            // than forcing SUCCEED.
            h.assertTrue(f.check(cow, MobSpawnType.NATURAL) == MobSpawnEvent.PositionCheck.Result.DEFAULT,
                    "Permitted must mean DEFAULT, not forced success");

            ObstructedCow blocked = f.track(new ObstructedCow(f.level));
            // Goes through the full NeoForge spawn-position check so the mob's own obstruction
            // test still applies.
            h.assertTrue(!EventHooks.checkSpawnPosition(blocked, f.level, MobSpawnType.NATURAL),
                    "Native obstruction must still reject the spawn");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "territory_spawns")
    public static void overlappingGroundUsesTheNearestFaithForNaturalSpawns(GameTestHelper h) {
        // Two overlapping radius-8 nodes: UNDEATH at center and PLANT six blocks east. At east 2
        // the distances are 2 and 4, so UNDEATH rules and the zombie passes; at east 5 they are 5
        // and 1, so PLANT rules and it fails.
        try (Fixture f = new Fixture(h)) {
            f.faith(GodType.UNDEATH);
            f.add(GodType.PLANT, f.center.east(6), 8);
            Zombie zombie = f.mob(EntityType.ZOMBIE);
            h.assertTrue(f.check(zombie, MobSpawnType.NATURAL) == MobSpawnEvent.PositionCheck.Result.DEFAULT,
                    "Nearest Death altar permits its kin");
            zombie.moveTo(f.center.east(5).getBottomCenter());
            h.assertTrue(f.check(zombie, MobSpawnType.NATURAL) == MobSpawnEvent.PositionCheck.Result.FAIL,
                    "Nearest Flora altar controls its side of the overlap");
            // The LIFE altar six blocks north is 1 block from north 5, against 5 to center and
            // about 7.8 to the PLANT altar, so LIFE governs and the zombie passes.
            f.add(GodType.LIFE, f.center.north(6), 8);
            zombie.moveTo(f.center.north(5).getBottomCenter());
            h.assertTrue(f.check(zombie, MobSpawnType.NATURAL) == MobSpawnEvent.PositionCheck.Result.DEFAULT,
                    "Light keeps normal spawning on its side");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "territory_spawns")
    public static void registeredEventHookUsesTheSharedRule(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            // Posting through NeoForge.EVENT_BUS reaches the handler only if it is registered;
            // FIRE ground must allow the cow and ward the zombie.
            f.faith(GodType.FIRE);
            MobSpawnEvent.PositionCheck cow = f.event(f.mob(EntityType.COW), MobSpawnType.NATURAL);
            NeoForge.EVENT_BUS.post(cow);
            h.assertTrue(cow.getResult() == MobSpawnEvent.PositionCheck.Result.DEFAULT,
                    "Registered handler must allow peaceful creatures");

            MobSpawnEvent.PositionCheck zombie = f.event(f.mob(EntityType.ZOMBIE), MobSpawnType.NATURAL);
            NeoForge.EVENT_BUS.post(zombie);
            h.assertTrue(zombie.getResult() == MobSpawnEvent.PositionCheck.Result.FAIL,
                    "Registered handler must still ward monsters");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "territory_spawns")
    public static void unclaimedLandAndExistingMobsAreNotAffected(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            Zombie zombie = f.mob(EntityType.ZOMBIE);
            // No node has been added yet, so the claimed faith is null and the check is expected
            // to be DEFAULT.
            h.assertTrue(f.check(zombie, MobSpawnType.NATURAL) == MobSpawnEvent.PositionCheck.Result.DEFAULT,
                    "Unclaimed land keeps native rules");
            f.faith(GodType.WIND);
            // East 12 lies outside the radius-8 WIND node; the zombie is added there and then
            // moved to east 2, inside the ground, and must stay alive because the ward only
            // screens spawn checks.
            zombie.moveTo(f.center.east(12).getBottomCenter());
            f.level.addFreshEntity(zombie);
            zombie.moveTo(f.center.east(2).getBottomCenter());
            h.assertTrue(!zombie.isRemoved() && zombie.isAlive(),
                    "A spawn ward must not delete an existing creature entering the border");
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "territory_spawns")
    public static void activeRaidMembersCannotSpawnInsideAnyFaith(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            Pillager raider = f.mob(EntityType.PILLAGER);
            // Distinct raid ids are used per test; raid.stop in finally ends the raid even when an
            // assertion throws.
            Raid raid = new Raid(7654321, f.level, f.center);
            raider.setCurrentRaid(raid);
            try {
                // Unlike TerritorySpawnPolicy.blocks, which never blocks on LIFE ground, a raid
                // member spawning for EVENT is expected to FAIL under every faith, LIFE included.
                for (GodType faith : GodType.values()) {
                    f.faith(faith);
                    h.assertTrue(f.check(raider, MobSpawnType.EVENT) == MobSpawnEvent.PositionCheck.Result.FAIL,
                            "No raid exception for " + faith);
                }
            } finally { raid.stop(); }
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "territory_spawns")
    public static void raidBorderMarginAndOutsidePositionsRemainConsistent(GameTestHelper h) {
        try (Fixture f = new Fixture(h)) {
            f.faith(GodType.UNDEATH);
            // UNDEATH at center and LIFE ten blocks east, both radius 8, form a union reaching
            // east 18 along this line.
            f.add(GodType.LIFE, f.center.east(10), 8);
            Pillager raider = f.mob(EntityType.PILLAGER);
            Raid raid = new Raid(7654322, f.level, f.center);
            raider.setCurrentRaid(raid);
            try {
                // East 19 is one block past the union edge and is still expected to FAIL; east 22,
                // four blocks past, is expected to be DEFAULT.
                raider.moveTo(f.center.east(19).getBottomCenter());
                h.assertTrue(f.check(raider, MobSpawnType.EVENT) == MobSpawnEvent.PositionCheck.Result.FAIL,
                        "Ravager body margin is protected even outside nominal border");
                raider.moveTo(f.center.east(22).getBottomCenter());
                h.assertTrue(f.check(raider, MobSpawnType.EVENT) == MobSpawnEvent.PositionCheck.Result.DEFAULT,
                        "Outside the union, normal raid placement is available");
            } finally { raid.stop(); }
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "territory_spawns")
    public static void nativeRaidSearchNeverReturnsAHolyCandidateAndDropsCachedOnes(GameTestHelper h)
            throws Exception {
        try (Fixture f = new Fixture(h)) {
            f.faith(GodType.LIFE);
            Raid raid = new Raid(7654323, f.level, f.center);
            try {
                // Reflection reaches private Raid members so the raid's own candidate search and
                // cached wave position can be tested directly.
                Method find = Raid.class.getDeclaredMethod("findRandomSpawnPos", int.class, int.class);
                find.setAccessible(true);
                BlockPos pos = (BlockPos) find.invoke(raid, 2, 20);
                // A null candidate is accepted, since finding nothing is not a holy position.
                h.assertTrue(pos == null
                        || !RaidTerritoryProtection.protectedPosition(f.level, pos),
                        "Native raid candidate search must respect holy ground");

                Field cache = Raid.class.getDeclaredField("waveSpawnPos");
                cache.setAccessible(true);
                // The cache is seeded with center, which lies on LIFE ground; after one tick it
                // must be empty or hold an unprotected position.
                cache.set(raid, Optional.of(f.center));
                raid.tick();
                Optional<?> cached = (Optional<?>) cache.get(raid);
                h.assertTrue(cached.isEmpty()
                        || !RaidTerritoryProtection.protectedPosition(f.level, (BlockPos) cached.get()),
                        "Cached protected wave point must be invalidated");
            } finally { raid.stop(); }
        }
        h.succeed();
    }

    @GameTest(template = "test/torch_breaker_empty", batch = "territory_raid_outside", timeoutTicks = 300)
    public static void raidFallbackFindsAnAvailableLoadedPositionOutsideHolyGround(GameTestHelper h) {
        // Not a try-with-resources block, because the work runs in later ticks; the fixture is
        // closed in the execute step's finally or by the delayed close below.
        Fixture f = new Fixture(h);
        f.faith(GodType.WATER);
        long seed = 90127L;
        // The fixed seed gives a phase in [0, 2π); the candidate is the rounded point 64 blocks
        // from center at that angle, at center's height.
        double phase = RandomSource.create(seed).nextDouble() * Math.PI * 2.0D;
        BlockPos outside = f.center.offset((int) Math.round(Math.cos(phase) * 64.0D), 0,
                (int) Math.round(Math.sin(phase) * 64.0D));
        // Forces the 3 by 3 chunks around the candidate so the wait step can see it
        // entity-ticking.
        f.forceAround(outside);
        h.startSequence()
                .thenWaitUntil(() -> h.assertTrue(f.level.isPositionEntityTicking(outside),
                        "Prepared candidate chunk must be ticking"))
                .thenExecute(() -> {
                    try {
                        int top = f.level.getHeight(Heightmap.Types.WORLD_SURFACE,
                                outside.getX(), outside.getZ());
                        // Guards the clearing loop against a surface more than 32 blocks above the
                        // candidate.
                        h.assertTrue(top <= outside.getY() + 32,
                                "Do not clear an unexpectedly tall test column");
                        // Clears the column from the candidate's height up to the surface, or at
                        // least three blocks above it, and puts stone underneath so the spot is
                        // standable.
                        for (int y = outside.getY(); y <= Math.max(top, outside.getY() + 3); y++) {
                            f.put(new BlockPos(outside.getX(), y, outside.getZ()),
                                    Blocks.AIR.defaultBlockState());
                        }
                        f.put(outside.below(),
                                Blocks.STONE.defaultBlockState());
                        // Reapplies the same seed used for the phase to the level random before
                        // the search.
                        f.level.random.setSeed(seed);
                        BlockPos result = RaidTerritoryProtection.findOutside(f.level, f.center);
                        h.assertTrue(result != null
                                        && !RaidTerritoryProtection.protectedPosition(f.level, result),
                                "An available outside candidate must be usable, not cancel the raid");
                    } finally { f.close(); }
                })
                .thenSucceed();
        // Closes the fixture on the last tick before the 300-tick timeout so the level is restored
        // even if the sequence never reaches its execute step.
        h.runAfterDelay(299L, f::close);
    }
}
