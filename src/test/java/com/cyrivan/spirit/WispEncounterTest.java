/*
 * Scripts wisp encounters on the shared test game and checks what they leave behind. Each test
 * first resets the player with unaffiliated. It then performs a deed, such as lighting a fire,
 * slaying a zombie in daylight, planting, foraging, walking high ground, crossing the End on foot
 * or swimming. It checks the "attention" count kept in a per-faith compound of the player's
 * persistent data. Most tests then run a wisp command, search the text returned by the following
 * ticks for the arrival message, and check the faith of the one wisp owned by the player. Every
 * test runs on the same game and player, so each one removes the blocks it placed and the wisps it
 * drew.
 */
package com.cyrivan.spirit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.cyrivan.TestGame;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.world.entity.plant.FloraWispEntity;

import launcher.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Wisp encounters take notice of what an unaffiliated player does, and a wisp of that faith appears. */
class WispEncounterTest {
    /**
     * Returns the shared game with its player reset: no spirit form, no faith, daytime, empty
     * inventory, no morality or spirit cultivation data, Survival, full health, and standing at
     * the centre of block (x, 0, z). ownedWisps searches around the player's current box, so the
     * teleport must come first. Otherwise wisps left at the new spot would survive while those
     * near the old spot were discarded. The two ticks let the commands take effect before the
     * caller acts.
     */
    private static Game unaffiliated(int x, int z) {
        Game game = TestGame.get();
        game.run("/cyrivan spirit leave");
        game.run("/cyrivan clear Dev");
        game.run("/time set day");
        game.player.getInventory().clearContent();
        // The death calling is only aborted when its phase is not 0, so a player with no calling
        // in progress is left untouched.
        if (com.cyrivan.game.spirit.DeathCalling.phase(game.player) != 0) com.cyrivan.game.spirit.DeathCalling.abort(game.player);
        game.player.getPersistentData().remove("cyrivan_morality");
        game.player.getPersistentData().remove("cyrivan_spirit_cultivation");
        game.player.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
        game.player.setHealth(game.player.getMaxHealth());
        game.player.teleportTo(x + 0.5D, 0.0D, z + 0.5D);
        ownedWisps(game).forEach(Entity::discard);
        game.tick(2);
        return game;
    }

    /**
     * Collects only living wisps within 32 blocks of the player's box whose belongsTo accepts the
     * player's UUID. Other players' wisps and dead ones are skipped. Callers use get(0), which
     * throws when nothing arrived, so a missing wisp fails the test there.
     */
    private static List<FloraWispEntity> ownedWisps(Game game) {
        return game.overworld.getEntitiesOfClass(FloraWispEntity.class, game.player.getBoundingBox().inflate(32.0D),
                wisp -> wisp.isAlive() && wisp.belongsTo(game.player.getUUID()));
    }

    @Test
    void lightingAFireDrawsAFireWisp() {
        Game game = unaffiliated(20, 20);
        // Dropping the stored notice makes attention count from zero, whatever earlier tests did
        // with this player.
        game.player.getPersistentData().remove("cyrivan_fire_wisp");
        game.run("/give Dev minecraft:flint_and_steel");
        // The flint and steel is used on the block at y -1, so the fire is checked one block
        // higher, at y 0.
        game.run("use 23 -1 20");
        game.tick(5);
        assertTrue(game.overworld.getBlockState(new BlockPos(23, 0, 20)).is(Blocks.FIRE));
        CompoundTag notice = game.player.getPersistentData().getCompound("cyrivan_fire_wisp");
        assertEquals(1, notice.getInt("attention"));
        // The ignition time is kept next to the count. The third test shows that a second fire two
        // ticks later leaves attention at 1.
        assertTrue(notice.contains("lastIgnition"));

        game.run("/cyrivan spirit wisp fire");
        String found = game.run("tick 40");
        assertTrue(found.contains("Fire wisp"), found);
        List<FloraWispEntity> wisps = ownedWisps(game);
        assertEquals(1, wisps.size());
        assertEquals(GodType.FIRE, wisps.get(0).faith());
        // Breaking the fire removes it so it cannot spread or be seen by other tests.
        game.run("break 23 0 20");
    }

    @Test
    void slayingTheUndeadInDaylightDrawsALightWisp() {
        Game game = unaffiliated(-25, -25);
        game.player.getPersistentData().remove("cyrivan_light_wisp");
        game.run("/summon minecraft:zombie -23 0 -25");
        // Only a living zombie within 8 blocks is taken. If the summon failed, get(0) throws here.
        Entity zombie = game.overworld.getEntities(game.player, game.player.getBoundingBox().inflate(8.0D),
                e -> e.getType() == net.minecraft.world.entity.EntityType.ZOMBIE && e.isAlive()).get(0);
        ((net.minecraft.world.entity.Mob) zombie).targetSelector.removeAllGoals(goal -> true); // it stands, hunting no one
        game.tick(10);
        // The zombie burns in daylight; the blow lands between two burns.
        zombie.clearFire();
        // Clearing the fire and zeroing the invulnerability window lets the player's blow register
        // right after a burn tick. Health 1 makes that single blow lethal.
        zombie.invulnerableTime = 0;
        ((net.minecraft.world.entity.LivingEntity) zombie).setHealth(1.0F);
        // The attack output and the two ticks after it are joined only to serve as the failure
        // message.
        String slain = game.run("attack " + zombie.getId()) + game.run("tick 2");
        assertEquals(1, game.player.getPersistentData().getCompound("cyrivan_light_wisp").getInt("attention"), slain);

        game.run("/cyrivan spirit wisp light");
        String found = game.run("tick 40");
        // The regex strips lines beginning with [packet] from the failure message only; the check
        // itself runs on the full text. The wisp is announced as Light, yet the next assertion
        // expects GodType.LIFE.
        assertTrue(found.contains("A Light wisp appeared"), found.replaceAll("\\[packet\\][^\n]*\n", ""));
        assertEquals(GodType.LIFE, ownedWisps(game).get(0).faith());
    }

    @Test
    void aSecondFireTooSoonOrAnAffiliatedPlayerDrawsNoNotice() {
        // Checks that a second fire two ticks after the first adds nothing. A Fire follower's
        // fire, set 100 ticks later, also adds nothing, and the wisp command then refuses.
        Game game = unaffiliated(20, -10);
        game.player.getPersistentData().remove("cyrivan_fire_wisp");
        game.run("/give Dev minecraft:flint_and_steel");
        game.run("use 22 -1 -10");
        game.tick(2);
        game.run("use 24 -1 -10");
        game.tick(2);
        assertTrue(game.overworld.getBlockState(new BlockPos(24, 0, -10)).is(Blocks.FIRE));
        assertEquals(1, game.player.getPersistentData().getCompound("cyrivan_fire_wisp").getInt("attention"));

        // From here the player has a faith, which is why the wisp command below answers that it
        // needs an unaffiliated Survival player.
        game.run("/cyrivan fire Dev");
        game.tick(100);
        // The third fire comes 100 ticks after the second, far later than the two-tick gap before.
        // Yet the count stays at 1.
        game.run("use 26 -1 -10");
        game.tick(2);
        assertEquals(1, game.player.getPersistentData().getCompound("cyrivan_fire_wisp").getInt("attention"));
        assertTrue(game.run("/cyrivan spirit wisp fire").contains("Wisp testing needs an unaffiliated Survival player"));
        game.run("break 22 0 -10");
        game.run("break 24 0 -10");
        game.run("break 26 0 -10");
        // The faith is cleared so the shared player leaves this test unaffiliated.
        game.run("/cyrivan clear Dev");
    }
    @Test
    void kneelingAtAnEndWispsLandingOpensTheDream() {
        Game game = unaffiliated(0, 0);
        // A strip of End ground three blocks wide: its one landing lies four blocks east of the player.
        var end = game.server.getLevel(net.minecraft.world.level.Level.END);
        // A 9 by 3 strip of End stone at y 59, spanning x 45 to 53 and z 139 to 141, gives the
        // player ground at y 60.
        for (int x = 45; x <= 53; x++) for (int z = 139; z <= 141; z++) end.setBlockAndUpdate(new BlockPos(x, 59, z), Blocks.END_STONE.defaultBlockState());
        game.run("/execute in minecraft:the_end run tp Dev 48.5 60 140.5");
        game.tick(2);
        game.run("/cyrivan spirit wisp end");
        // The 200 ticks give the wisp time to lead; their text is checked for the vision message.
        String led = game.run("tick 200");
        // The player is moved one block east and given yaw -90, which faces east, and pitch 22,
        // looking slightly down, toward the landing. The sneak is then held for 80 ticks.
        game.run("/tp Dev 49.5 60 140.5");
        game.run("look -90 22");
        game.run("hold sneak");
        String knelt = game.run("tick 80");
        game.run("release sneak");
        // The spirit form is left and the player returned to the overworld before the assertions,
        // so a failure still leaves the shared player out of the End.
        game.run("/cyrivan spirit leave");
        game.player.teleportTo(game.overworld, 0.5D, 0.0D, 0.5D, 0, 0);
        assertTrue(led.contains("The wisp shows you a place beyond the End."), led);
        assertTrue(knelt.contains("to return to your body") && knelt.contains("client->server cyrivan:spirit_meditate"), knelt);
    }

    @Test
    void plantingForagingWalkingHighTravellingTheEndAndSwimmingDrawNotice() {
        Game game = unaffiliated(-40, 40);
        // All five notice compounds are removed so each following count starts from zero.
        for (String key : new String[] {"cyrivan_flora_wisp", "cyrivan_fungal_wisp", "cyrivan_wind_wisp", "cyrivan_end_wisp", "cyrivan_water_wisp"}) game.player.getPersistentData().remove(key);
        // Flora: a seed planted on farmland.
        game.run("/setblock -38 -1 40 minecraft:farmland");
        game.run("/give Dev minecraft:wheat_seeds");
        // The seeds are used on the farmland at y -1, the block just placed.
        game.run("use -38 -1 40");
        game.tick(5);
        assertEquals(1, game.player.getPersistentData().getCompound("cyrivan_flora_wisp").getInt("attention"));
        // Fungal: a mushroom foraged.
        game.run("/setblock -37 0 41 minecraft:red_mushroom");
        game.run("break -37 0 41");
        game.tick(5);
        assertEquals(1, game.player.getPersistentData().getCompound("cyrivan_fungal_wisp").getInt("attention"));
        // Wind: walking on open ground high above the sea.
        for (int x = -40; x <= -16; x++) game.run("/setblock " + x + " 89 40 minecraft:stone");
        for (int step = 0; step < 4; step++) { game.player.teleportTo(-39.5 + step * 7, 90, 40.5); game.player.setOnGround(true); game.tick(20); }
        assertTrue(game.player.getPersistentData().getCompound("cyrivan_wind_wisp").getInt("attention") > 0, game.player.getPersistentData().toString());
        // End: a journey on foot through the End.
        var end = game.server.getLevel(net.minecraft.world.level.Level.END);
        // An End stone strip from x 40 to 96 carries eight steps, 7 apart, from x 40.5 to 89.5.
        for (int x = 40; x <= 96; x++) end.setBlockAndUpdate(new BlockPos(x, 59, 40), Blocks.END_STONE.defaultBlockState());
        for (int step = 0; step < 8; step++) { game.player.teleportTo(end, 40.5 + step * 7, 60, 40.5, 0, 0); game.player.setOnGround(true); game.tick(20); }
        assertTrue(game.player.getPersistentData().getCompound("cyrivan_end_wisp").getInt("attention") > 0);
        // The player is brought back to the overworld before the water channel is built there.
        game.player.teleportTo(game.overworld, -39.5, 0, 40.5, 0, 0);
        // Water: swimming (sprinting under water) through water two blocks deep.
        for (int x = -40; x <= -24; x++) { game.run("/setblock " + x + " -3 44 minecraft:stone"); game.run("/setblock " + x + " -2 44 minecraft:water"); game.run("/setblock " + x + " -1 44 minecraft:water"); }
        for (int step = 0; step < 3; step++) { game.player.teleportTo(-39.5 + step * 7, -2, 44.5); game.player.setSprinting(true); game.tick(20); }
        game.player.setSprinting(false);
        // The failure message reports isSwimming and isUnderWater, the two states this deed
        // depends on.
        assertTrue(game.player.getPersistentData().getCompound("cyrivan_water_wisp").getInt("attention") > 0, game.player.isSwimming() + " " + game.player.isUnderWater());
        // The channel is torn down and its surface set back to grass before the Flora wisp is
        // called.
        for (int x = -40; x <= -24; x++) { game.run("/setblock " + x + " -3 44 minecraft:air"); game.run("/setblock " + x + " -2 44 minecraft:air"); game.run("/setblock " + x + " -1 44 minecraft:grass_block"); }
        game.player.teleportTo(-39.5, 0, 40.5);
        game.run("/setblock -35 -1 40 minecraft:water"); // the Flora wisp rises from open water
        game.run("/cyrivan spirit wisp plant");
        String found = game.run("tick 60");
        assertTrue(found.contains("Test Flora wisp appeared"), found);
        assertEquals(GodType.PLANT, ownedWisps(game).get(0).faith());
        ownedWisps(game).forEach(Entity::discard);
        // Both spots changed for this test are set back to grass: the open water and the farmland.
        game.run("/setblock -35 -1 40 minecraft:grass_block");
        game.run("/setblock -38 -1 40 minecraft:grass_block");
    }

    @Test
    void waterEndFungalAndWindWispsArriveWhereTheirGroundIs() {
        // Water: open water two blocks deep beside a bank.
        Game game = unaffiliated(30, -30);
        // Builds a 7 by 7 pool, x 32 to 38 and z -33 to -27, two blocks deep on stone.
        for (int x = 32; x <= 38; x++) for (int z = -33; z <= -27; z++) { game.run("/setblock " + x + " -3 " + z + " minecraft:stone"); game.run("/setblock " + x + " -2 " + z + " minecraft:water"); game.run("/setblock " + x + " -1 " + z + " minecraft:water"); }
        game.run("/cyrivan spirit wisp water");
        String water = game.run("tick 60");
        // The pool is filled in before the assertions, so the ground is restored even if they
        // fail.
        for (int x = 32; x <= 38; x++) for (int z = -33; z <= -27; z++) { game.run("/setblock " + x + " -2 " + z + " minecraft:stone"); game.run("/setblock " + x + " -1 " + z + " minecraft:grass_block"); }
        assertTrue(water.contains("A Water wisp appeared"), water);
        assertEquals(GodType.WATER, ownedWisps(game).get(0).faith());
        ownedWisps(game).forEach(Entity::discard);

        // Fungal: a dark hollow among wild mushrooms, at night.
        game = unaffiliated(-30, 0);
        game.run("/time set midnight");
        // Brown mushrooms are placed every second block from x -36 to -24 and z -6 to 6, 49 in
        // all.
        for (int x = -36; x <= -24; x += 2) for (int z = -6; z <= 6; z += 2) game.run("/setblock " + x + " 0 " + z + " minecraft:brown_mushroom");
        game.run("/cyrivan spirit wisp fungal");
        String fungal = game.run("tick 60");
        // Mushrooms are removed and day restored before the assertions, as with the pool.
        for (int x = -36; x <= -24; x += 2) for (int z = -6; z <= 6; z += 2) game.run("/setblock " + x + " 0 " + z + " minecraft:air");
        game.run("/time set day");
        assertTrue(fungal.contains("A Fungal wisp appeared"), fungal.replaceAll("\\[packet\\][^\n]*\n", ""));
        assertEquals(GodType.FUNGAL, ownedWisps(game).get(0).faith());
        ownedWisps(game).forEach(Entity::discard);

        // Wind: broad open ground high above the sea.
        for (int x = -10; x <= 10; x++) for (int z = 25; z <= 35; z++) game.overworld.setBlockAndUpdate(new BlockPos(x, 89, z), Blocks.STONE.defaultBlockState());
        game.player.teleportTo(0.5D, 90.0D, 30.5D);
        game.player.setOnGround(true);
        game.run("/cyrivan spirit wisp wind");
        String wind = game.run("tick 60");
        assertTrue(wind.contains("A Wind wisp appeared"), wind.replaceAll("\\[packet\\][^\n]*\n", ""));
        assertEquals(GodType.WIND, ownedWisps(game).get(0).faith());
        ownedWisps(game).forEach(Entity::discard);
        // Here the platform is removed only after the assertions pass.
        for (int x = -10; x <= 10; x++) for (int z = 25; z <= 35; z++) game.overworld.setBlockAndUpdate(new BlockPos(x, 89, z), Blocks.AIR.defaultBlockState());

        // End: broad dry ground in the End.
        var end = game.server.getLevel(net.minecraft.world.level.Level.END);
        // A 17 by 17 square of End stone at y 59 is centred on the spot where the player is
        // placed.
        for (int x = 40; x <= 56; x++) for (int z = 32; z <= 48; z++) end.setBlockAndUpdate(new BlockPos(x, 59, z), Blocks.END_STONE.defaultBlockState());
        game.player.teleportTo(end, 48.5D, 60.0D, 40.5D, 0, 0);
        game.player.setOnGround(true);
        game.tick(2);
        game.run("/cyrivan spirit wisp end");
        String arrived = game.run("tick 60");
        // The player is returned to the overworld before the final assertion.
        game.player.teleportTo(game.overworld, 0.5D, 0.0D, 0.5D, 0, 0);
        assertTrue(arrived.contains("An End wisp appeared"), arrived.replaceAll("\\[packet\\][^\n]*\n", ""));
    }
}
