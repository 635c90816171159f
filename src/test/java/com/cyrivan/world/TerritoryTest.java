/*
 * Checks how the world reacts to a claimed church altar. The altar's territory record grows and is
 * removed with it, and villagers take its faith and worship there. Each faith's ground changes
 * spawning, raids, swimming, defenders and sleep, and the village town-centre pools hold the
 * church. Each test that claims an altar does so through claimedAltar at a position of its own,
 * runs the game forward with ticks, then checks world data, entities or blocks. It sets the altar
 * back to air at the end, several of them in a finally block so this happens even when an
 * assertion fails.
 */
package com.cyrivan.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrivan.TestGame;
import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.data.DeathSoulPoolSavedData;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.world.FloraTerritoryThreats;
import com.cyrivan.game.world.GodConsecrationLogic;
import com.cyrivan.game.world.RaidTerritoryProtection;
import com.cyrivan.game.world.TerraBloomlingLogic;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.world.block.entity.church.ChurchAltarBlockEntity;
import com.cyrivan.world.entity.undeath.DeathSoulGuardianEntity;
import com.mojang.datafixers.util.Pair;
import java.util.List;
import com.cyrivan.world.entity.plant.TerraBloomlingEntity;
import launcher.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.EventHooks;
import org.junit.jupiter.api.Test;

/** The world answers an altar's faith — territory, worship, spawn rules, village churches. */
class TerritoryTest {
    /**
     * Places an altar block with /setblock, claims it for the faith with the mod command, and
     * returns the block entity at that spot. The cast assumes both commands succeeded.
     */
    private static ChurchAltarBlockEntity claimedAltar(Game game, BlockPos pos, String faith) {
        game.run("/setblock " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + " cyrivan:church_altar");
        game.run("/cyrivan altar claim " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + " " + faith);
        return (ChurchAltarBlockEntity) game.overworld.getBlockEntity(pos);
    }

    @Test
    void claimedAltarGrowsItsTerritoryAndBreakingItCleansUp() {
        Game game = TestGame.get();
        BlockPos pos = new BlockPos(-36, 0, -36);
        ChurchAltarBlockEntity altar = claimedAltar(game, pos, "fire");
        CyriVanWorldData data = CyriVanWorldData.get(game.overworld);
        // The altar holds the id of its consecrated-ground node. orElseThrow fails the test if the
        // claim made no node.
        CyriVanWorldData.ConsecratedGroundNode node = data.consecratedGroundById(altar.nodeId()).orElseThrow();
        assertEquals(GodType.FIRE, node.godType());
        int radius = node.radius();
        // A column one block inside the radius along x must be covered. With radius r, that is the
        // column at x = -36 + r - 1.
        assertTrue(data.nodeCoveringColumn(game.overworld.dimension(), pos.offset(radius - 1, 0, 0), 0.0).isPresent());

        // The level is set by command and five ticks pass before the radius is read again.
        game.run("/cyrivan altar level -36 0 -36 3");
        game.tick(5);
        int grown = data.consecratedGroundById(altar.nodeId()).orElseThrow().radius();
        assertTrue(grown > radius, "radius " + radius + " -> " + grown);

        // The id is kept before the altar is broken, since the block entity goes away with the
        // block.
        java.util.UUID nodeId = altar.nodeId();
        game.run("/setblock -36 0 -36 minecraft:air");
        game.tick(5);
        // Both the node record and the coverage of the altar's own column must be gone.
        assertFalse(data.consecratedGroundById(nodeId).isPresent());
        assertFalse(data.nodeCoveringColumn(game.overworld.dimension(), pos, 0.0).isPresent());
    }

    @Test
    void villagersAdoptANearbyAltarAndWorshipAtItForExperience() {
        Game game = TestGame.get();
        BlockPos pos = new BlockPos(36, 0, 36);
        ChurchAltarBlockEntity altar = claimedAltar(game, pos, "life");
        game.run("/summon minecraft:villager 38 0 36");
        game.run("/summon minecraft:villager 36 0 38");
        List<Villager> villagers = game.overworld.getEntitiesOfClass(Villager.class, new AABB(pos).inflate(4));
        assertEquals(2, villagers.size());
        for (Villager villager : villagers) {
            // Each villager's HOME memory is set three blocks off the altar, so the altar is close
            // to its home.
            villager.getBrain().setMemory(MemoryModuleType.HOME, GlobalPos.of(game.overworld.dimension(), pos.offset(3, 0, 3)));
        }
        // 24,400 ticks is one full 24,000-tick day and 400 more.
        game.tick(24_400);
        for (Villager villager : villagers) {
            // The adopted faith is read from the villager's persistent data under this key.
            assertEquals("life", villager.getPersistentData().getString("cyrivan_villager_faith_god"));
        }
        double before = altar.experience();
        // The clock is set to 10300 and 400 ticks run, ending at 10700. The altar's experience
        // must rise within that span.
        game.run("/time set 10300");
        game.tick(400);
        assertTrue(altar.experience() > before, "worship added no altar experience");
        // The villagers, and the monsters that the nights spawned.
        game.run("/kill @e[type=!minecraft:player]");
        game.run("/setblock 36 0 36 minecraft:air");
    }

    @Test
    void aPlantAltarAmongLeavesGrowsNaturallyUntilItServesAnotherFaith() {
        Game game = TestGame.get();
        setLeaves(game, Blocks.OAK_LEAVES);
        try {
            ChurchAltarBlockEntity altar = claimedAltar(game, new BlockPos(0, 0, 40), "plant");
            game.tick(200);
            // After 200 ticks among the leaves, a plant altar reports growth above zero.
            assertTrue(altar.naturalGrowthPerMinute() > 0.0);
            // The same altar is claimed again for life with the leaves still around. Natural
            // growth must then be exactly zero within 40 ticks.
            game.run("/cyrivan altar claim 0 0 40 life");
            game.tick(40);
            assertEquals(0.0, altar.naturalGrowthPerMinute());
        } finally {
            game.run("/setblock 0 0 40 minecraft:air");
            setLeaves(game, Blocks.AIR);
        }
    }

    /** Leaves at the even sample points around the altar at (0, 0, 40). */
    private static void setLeaves(Game game, Block block) {
        // x runs from -8 to 14 and z from 32 to 54 in steps of 2, a 12 by 12 grid of 144 blocks at
        // y 2. Flag 3 updates neighbours and sends the change to clients.
        for (int x = -8; x <= 14; x += 2) {
            for (int z = 32; z <= 54; z += 2) {
                game.overworld.setBlock(new BlockPos(x, 2, z), block.defaultBlockState(), 3);
            }
        }
    }

    @Test
    void hostileSpawnsAreRefusedOnNonLifeGroundAndRaidersOnAnyTerritory() {
        Game game = TestGame.get();
        claimedAltar(game, new BlockPos(36, 0, -36), "wind");
        claimedAltar(game, new BlockPos(-36, 0, 36), "life");
        Zombie onWind = new Zombie(EntityType.ZOMBIE, game.overworld);
        onWind.setPos(37.5, 0, -36.5);
        // A NATURAL spawn of a zombie one block inside the wind altar's ground is refused.
        assertFalse(EventHooks.checkSpawnPosition(onWind, game.overworld, MobSpawnType.NATURAL));
        // A command spawn keeps its own rules, and life ground admits hostiles.
        assertTrue(EventHooks.checkSpawnPosition(onWind, game.overworld, MobSpawnType.COMMAND));
        Zombie onLife = new Zombie(EntityType.ZOMBIE, game.overworld);
        onLife.setPos(-35.5, 0, 36.5);
        assertTrue(EventHooks.checkSpawnPosition(onLife, game.overworld, MobSpawnType.NATURAL));
        // A villager is a resident and passes everywhere.
        Villager villager = new Villager(EntityType.VILLAGER, game.overworld);
        villager.setPos(37.5, 0, -36.5);
        assertTrue(EventHooks.checkSpawnPosition(villager, game.overworld, MobSpawnType.NATURAL));
        // A raider of an active raid is kept off any territory, whatever the reason, life ground too.
        Pillager raider = new Pillager(EntityType.PILLAGER, game.overworld);
        raider.setPos(-35.5, 0, 36.5);
        // Before any raid is set, an EVENT spawn of the pillager on life ground passes.
        assertTrue(EventHooks.checkSpawnPosition(raider, game.overworld, MobSpawnType.EVENT));
        // The raid is centred on the life altar, and setCurrentRaid makes the pillager one of its
        // raiders.
        raider.setCurrentRaid(new Raid(1, game.overworld, new BlockPos(-36, 0, 36)));
        assertFalse(EventHooks.checkSpawnPosition(raider, game.overworld, MobSpawnType.EVENT));
        // Moved to (0.5, 20.5), the same raider passes again, so only the territory refused it.
        raider.setPos(0.5, 0, 20.5);
        assertTrue(EventHooks.checkSpawnPosition(raider, game.overworld, MobSpawnType.EVENT));
        game.run("/setblock 36 0 -36 minecraft:air");
        game.run("/setblock -36 0 36 minecraft:air");
    }

    @Test
    void monstersSpawnNaturallyInTheDarkButNotOnFireGround() {
        Game game = TestGame.get();
        // Every non-player entity is cleared first, so only mobs spawned in this test are counted.
        game.run("/kill @e[type=!minecraft:player]");
        claimedAltar(game, new BlockPos(30, 0, 0), "fire");
        game.run("/tp @s 0.5 0 0.5");
        game.run("/time set midnight");
        // Mob spawning is switched on only for this loop and off again right after it.
        game.overworld.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(true, game.server);
        int spawned = 0;
        for (int i = 0; i < 200; i++) {
            game.run("tick");
            // tickCount == 1 picks each hostile in its first tick, so each is counted once and
            // checked where it appeared, before it could walk.
            for (Mob mob : game.overworld.getEntitiesOfClass(Mob.class, new AABB(-48, -1, -48, 48, 3, 48), m -> m instanceof Enemy && m.tickCount == 1)) {
                spawned++;
                // Null means the spawn position lies on no consecrated ground.
                assertNull(GodConsecrationLogic.getConsecratedGroundNode(game.overworld, mob.blockPosition()), "spawned on fire ground at " + mob.blockPosition());
            }
        }
        game.overworld.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, game.server);
        // At least one spawn is required, so the loop cannot pass by seeing nothing.
        assertTrue(spawned > 0);
        game.run("/time set day");
        game.run("/kill @e[type=!minecraft:player]");
        game.run("/setblock 30 0 0 minecraft:air");
    }

    @Test
    void aPlayerWithBadOmenNearVillagersStartsARaidWhoseWavesSpawnOffTerritory() {
        Game game = TestGame.get();
        claimedAltar(game, new BlockPos(30, 0, 30), "water");
        game.run("/tp @s 32 0 32");
        game.run("/summon minecraft:villager 33 0 33");
        game.run("/effect give @s minecraft:bad_omen");
        game.run("tick");
        // One tick after bad omen is given near a villager, isRaided must report a raid at the
        // player's position.
        assertTrue(game.overworld.isRaided(new BlockPos(32, 0, 32)));
        // After 300 ticks the loop polls in steps of 5 for up to 40 steps, 200 ticks more. It
        // stops as soon as any pillager exists.
        game.run("tick 300");
        List<Pillager> wave = List.of();
        for (int i = 0; i < 40 && wave.isEmpty(); i++) { // the wave comes once a place for it is found
            game.run("tick 5");
            wave = game.overworld.getEntitiesOfClass(Pillager.class, new AABB(-64, -1, -64, 64, 64, 64));
        }
        // The first wave must hold exactly two pillagers, and the first of them must stand on
        // unprotected ground.
        assertEquals(2, wave.size());
        assertFalse(RaidTerritoryProtection.protectedPosition(game.overworld, wave.get(0).blockPosition()));
        game.run("/kill @e[type=!minecraft:player]");
        game.run("/setblock 30 0 30 minecraft:air");
    }

    @Test
    void waterGroundKeepsItsVillagersOnTheSeabedWhileOthersSwimUp() {
        Game game = TestGame.get();
        claimedAltar(game, new BlockPos(-8, 0, 24), "water");
        // Water is placed four blocks high, from y 0 to 3, in two columns: one beside the water
        // altar and one far off at (44, 44).
        for (int y = 0; y < 4; y++) {
            game.run("/setblock -6 " + y + " 24 minecraft:water");
            game.run("/setblock 44 " + y + " 44 minecraft:water");
        }
        game.run("/summon minecraft:villager -5.5 0 24.5");
        game.run("/summon minecraft:villager 44.5 0 44.5");
        game.tick(100);
        List<Villager> blessed = game.overworld.getEntitiesOfClass(Villager.class, new AABB(-6, -1, 24, -5, 8, 25));
        List<Villager> swimmer = game.overworld.getEntitiesOfClass(Villager.class, new AABB(44, -1, 44, 45, 8, 45));
        // After 100 ticks the villager on water ground stays below y 0.5, while the other has
        // risen above y 1.
        assertTrue(blessed.getFirst().getY() < 0.5 && swimmer.getFirst().getY() > 1.0,
                blessed.getFirst().getY() + " / " + swimmer.getFirst().getY());
        blessed.getFirst().discard();
        swimmer.getFirst().discard();
        for (int y = 0; y < 4; y++) {
            game.run("/setblock -6 " + y + " 24 minecraft:air");
            game.run("/setblock 44 " + y + " 44 minecraft:air");
        }
        game.run("/setblock -8 0 24 minecraft:air");
    }

    @Test
    void windGroundRaisesAGuardianThatRestsAsADormantBlock() {
        Game game = TestGame.get();
        claimedAltar(game, new BlockPos(20, 0, -40), "wind");
        try {
            game.tick(300);
            int dormant = 0;
            // The search box runs 12 blocks either side of the altar in x and z, and from y -2 to
            // 8, a 25 by 11 by 25 box. Exactly one dormant guardian block must be in it.
            for (BlockPos pos : BlockPos.betweenClosed(8, -2, -52, 32, 8, -28)) {
                if (game.overworld.getBlockState(pos).is(GodBlocks.WIND_GUARDIAN_DORMANT.get())) dormant++;
            }
            assertEquals(1, dormant);
        } finally {
            game.run("/setblock 20 0 -40 minecraft:air");
        }
    }

    @Test
    void deathGroundRaisesSoulGuardiansFromTheSoulPoolAndMendsItsKin() {
        Game game = TestGame.get();
        DeathSoulPoolSavedData pool = DeathSoulPoolSavedData.get(game.overworld);
        // A pig entry is added to the soul pool before the claim, so the pool is not empty when
        // the altar starts acting.
        pool.record(ResourceLocation.withDefaultNamespace("pig"), true, 1);
        claimedAltar(game, new BlockPos(16, 0, 24), "death");
        try {
            Zombie kin = new Zombie(EntityType.ZOMBIE, game.overworld);
            kin.targetSelector.removeAllGoals(goal -> true); // it stays on the ground, hunting no one
            kin.setPos(18.5, 0, 26.5);
            game.overworld.addFreshEntity(kin);
            Zombie outside = new Zombie(EntityType.ZOMBIE, game.overworld);
            outside.setPos(0.5, 0, -44.5);
            game.overworld.addFreshEntity(outside);
            // Both zombies drop to 5 health. Only the one on death ground must heal, while the one
            // far outside stays at exactly 5.
            kin.setHealth(5.0F);
            outside.setHealth(5.0F);
            game.tick(300);
            // Guardians are searched for within 12 blocks of the altar block.
            List<DeathSoulGuardianEntity> guardians = game.overworld.getEntitiesOfClass(DeathSoulGuardianEntity.class, new AABB(16, 0, 24, 17, 1, 25).inflate(12));
            assertFalse(guardians.isEmpty());
            ResourceLocation soul = BuiltInRegistries.ENTITY_TYPE.getKey(guardians.get(0).soulType());
            // The guardian's soul type must be counted in the pool under either flag.
            assertTrue(pool.count(soul, true) + pool.count(soul, false) > 0, soul.toString());
            assertTrue(kin.getHealth() > 5.0F);
            assertEquals(5.0F, outside.getHealth());
            guardians.forEach(DeathSoulGuardianEntity::discard);
            kin.discard();
            outside.discard();
        } finally {
            game.run("/setblock 16 0 24 minecraft:air");
        }
    }

    @Test
    void floraGroundKnowsNaturalThreatsButNotPeacefulCreatures() {
        Game game = TestGame.get();
        claimedAltar(game, new BlockPos(-36, 0, -12), "plant");
        try {
            Zombie onFlora = new Zombie(EntityType.ZOMBIE, game.overworld);
            onFlora.setPos(-33.5, 0, -11.5);
            game.overworld.addFreshEntity(onFlora);
            Pig pig = new Pig(EntityType.PIG, game.overworld);
            pig.setPos(-34.5, 0, -13.5);
            game.overworld.addFreshEntity(pig);
            Zombie outside = new Zombie(EntityType.ZOMBIE, game.overworld);
            outside.setPos(-36.5, 0, 12.5);
            game.overworld.addFreshEntity(outside);
            // A zombie on flora ground is a threat with a priority above zero. A pig on the same
            // ground is not, and neither is a zombie off it.
            assertTrue(FloraTerritoryThreats.recognized(game.overworld, onFlora));
            assertTrue(FloraTerritoryThreats.priority(game.overworld, onFlora) > 0.0);
            assertFalse(FloraTerritoryThreats.recognized(game.overworld, pig));
            assertEquals(0.0, FloraTerritoryThreats.priority(game.overworld, pig));
            assertFalse(FloraTerritoryThreats.recognized(game.overworld, outside));
            // Off flora ground, the vine limit comes back as the value passed in, 3.
            assertEquals(3, FloraTerritoryThreats.vineLimit(game.overworld, outside, 3));
            onFlora.discard();
            pig.discard();
            outside.discard();
        } finally {
            game.run("/setblock -36 0 -12 minecraft:air");
        }
    }

    @Test
    void aZombieByAFloraAltarWakesItsDormantDefender() {
        Game game = TestGame.get();
        claimedAltar(game, new BlockPos(-12, 0, 20), "plant");
        try {
            // 600 ticks pass before the zombie is summoned and 300 after it. By then a Terra
            // Bloomling must exist within 40 blocks of the altar.
            game.tick(600);
            game.run("/summon minecraft:zombie -10.5 0 20.5");
            game.tick(300);
            assertFalse(game.overworld.getEntitiesOfClass(TerraBloomlingEntity.class, new AABB(-12, 0, 20, -12, 0, 20).inflate(40)).isEmpty());
        } finally {
            game.run("/kill @e[type=!minecraft:player]");
            game.run("/setblock -12 0 20 minecraft:air");
        }
    }

    @Test
    void aWindDefenderKeepsAWaterGodFromSleepingButLetsAWindGodRest() {
        Game game = TestGame.get();
        // The time of day is saved, so the last step can put the clock back.
        long time = game.overworld.getDayTime() % 24000L;
        game.run("/time set night");
        // Monsters already within 12 blocks of the bed are discarded, so the prepared defender is
        // the only one near.
        game.overworld.getEntitiesOfClass(Monster.class, new AABB(20, 0, -20, 20, 0, -20).inflate(12)).forEach(Monster::discard);
        game.run("/setblock 20 0 -20 minecraft:red_bed");
        game.run("/summon minecraft:zombie 24.5 0 -19.5");
        // get(0) takes the zombie just summoned, the only zombie within 6 blocks after the
        // clearing.
        Zombie defender = game.overworld.getEntitiesOfClass(Zombie.class, new AABB(20, 0, -20, 20, 0, -20).inflate(6)).get(0);
        // With no AI, the zombie stays put and does not attack.
        defender.setNoAi(true);
        // These persistent-data keys mark the zombie as a wind defender tied to a random node,
        // with no altar behind it.
        defender.getPersistentData().putString("cyrivan_consecrated_god", "wind");
        defender.getPersistentData().putUUID("cyrivan_consecrated_node", java.util.UUID.randomUUID());
        game.run("/tp Dev 20.5 0 -18.5");
        game.run("/cyrivan water Dev");
        // As a water god, the player is refused the bed with the monsters-nearby message.
        assertTrue(game.run("use 20 0 -20").contains("You may not rest now; there are monsters nearby"));
        game.run("/cyrivan clear Dev");
        game.run("/cyrivan wind Dev");
        // As a wind god, the same bed works, so the wind defender no longer counts as a nearby
        // monster.
        game.run("use 20 0 -20");
        assertTrue(game.player.isSleeping());
        // The player is woken before the cleanup.
        game.player.stopSleepInBed(true, true);
        defender.discard();
        game.run("/setblock 20 0 -20 minecraft:air");
        // Setting the saved time back restores the clock's place within the day.
        game.run("/time set " + time);
        game.run("/cyrivan clear Dev");
    }

    @Test
    void aBloomlingWokenAboveABerryBushHidesInItAndStrikesTheZombie() {
        Game game = TestGame.get();
        BlockPos flower = new BlockPos(-40, 1, 44);
        game.run("/setblock -40 0 44 minecraft:sweet_berry_bush");
        game.run("/setblock -40 1 44 cyrivan:terra_bloomling_flower");
        game.run("/summon minecraft:zombie -36.5 0 44.5");
        try {
            // tryWakeDormant is called directly on the flower block, which sits on top of the
            // berry bush.
            assertTrue(TerraBloomlingLogic.tryWakeDormant(game.overworld, flower, game.overworld.getBlockState(flower)));
            game.tick(20);
            Zombie zombie = game.overworld.getEntitiesOfClass(Zombie.class, new AABB(flower).inflate(8)).get(0);
            // After 20 ticks, the zombie summoned 3.5 blocks away must have lost health.
            assertTrue(zombie.getHealth() < zombie.getMaxHealth());
        } finally {
            game.run("/kill @e[type=!minecraft:player]");
            game.run("/setblock -40 0 44 minecraft:air");
        }
    }

    @Test
    void churchesJoinEveryVillageCenterPoolOnce() {
        Game game = TestGame.get();
        // The template pools are read from the server's registries, so the check sees them as
        // loaded at run time.
        var pools = game.server.registryAccess().registryOrThrow(Registries.TEMPLATE_POOL);
        for (String biome : new String[] {"desert", "plains", "savanna", "snowy", "taiga"}) {
            StructureTemplatePool pool = pools.get(ResourceLocation.withDefaultNamespace("village/" + biome + "/town_centers"));
            assertNotNull(pool, biome);
            // Each pool's raw list must hold a single entry: the biome's church element, rigidly
            // projected.
            List<Pair<StructurePoolElement, Integer>> raw = pool.rawTemplatesForStandIn();
            assertEquals(1, raw.size(), biome);
            assertTrue(raw.get(0).getFirst().toString().contains("cyrivan:church_" + biome));
            assertEquals(StructureTemplatePool.Projection.RIGID, raw.get(0).getFirst().getProjection());
            // pool.size() counts elements by weight, so with one entry it equals that entry's
            // weight.
            assertEquals(raw.get(0).getSecond(), pool.size());
            // The church template for each biome must also be loadable by the structure manager.
            assertTrue(game.overworld.getStructureManager().get(ResourceLocation.fromNamespaceAndPath("cyrivan", "church_" + biome)).isPresent(), biome);
        }
    }
}
