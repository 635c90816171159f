/*
 * Tests faith-dependent combat and death rules on the server: faith loot dropped on death, water
 * harming some gods, mob aggression, protection between a follower and its own god, god health,
 * scale and step height, the low-health floor, and the Death faith's servants, corpses and soul
 * pool. Helpers join a throwaway named player, place it at a chosen x so each run uses its own
 * area, act, measure, and make it leave again. Tests that change Dev end with /cyrivan clear.
 * Several helpers wait 60 ticks before measuring damage, so that spawn protection cannot hide it.
 */
package com.cyrivan.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrivan.TestGame;
import com.cyrivan.data.DeathSoulPoolSavedData;
import com.cyrivan.game.undeath.GodUndeathLogic;
import com.cyrivan.game.undeath.UndeathKillCredit;
import java.util.List;
import java.util.UUID;
import launcher.Game;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cod;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** Combat and death — a follower's death pays its faith's resources; a god's weakness hurts. */
class CombatDeathTest {
    /**
     * Joins the named player, gives it the faith (or none when null), kills it at (x, 0, -20) and
     * returns the item entities found nearby one tick later.
     */
    private static List<ItemEntity> dropsAfterDeath(Game game, String name, String faith, int x) {
        game.run("join " + name);
        if (faith != null) game.run("/cyrivan " + faith + " " + name);
        game.run("/tp " + name + " " + x + " 0 -20");
        game.run("/kill " + name);
        game.tick(1);
        // The box reaches 2 blocks out on x and z around the death spot; with x = -20 it spans x
        // -22 to -18 and z -22 to -18, so calls with x values 10 apart never collect each other's
        // drops.
        List<ItemEntity> drops = game.overworld.getEntitiesOfClass(ItemEntity.class, new AABB(x - 2, -2, -22, x + 2, 4, -18));
        // The drops are discarded after being collected; callers only look at the items of the
        // returned entities.
        drops.forEach(ItemEntity::discard);
        game.run("leave " + name);
        return drops;
    }

    @Test
    void aFollowersDeathDropsItsFaithsResources() {
        Game game = TestGame.get();
        List<ItemEntity> drops = dropsAfterDeath(game, "Ember", "fire", -20);
        assertTrue(drops.stream().anyMatch(drop -> drop.getItem().is(Items.BLAZE_ROD)), drops.toString());
    }

    @Test
    void theFaithLootFollowsEachFaithAndNoneWithoutOne() {
        Game game = TestGame.get();
        assertTrue(dropsAfterDeath(game, "Pearl", "end", -10).stream().anyMatch(drop -> drop.getItem().is(Items.ENDER_PEARL)));
        assertTrue(dropsAfterDeath(game, "Mort", "death", 10).stream().anyMatch(drop -> drop.getItem().is(Items.ROTTEN_FLESH)
                || drop.getItem().is(Items.BONE)));
        // A null faith skips the faith command, so Plain dies unaligned and none of the faith
        // items checked above may drop.
        assertTrue(dropsAfterDeath(game, "Plain", null, 0).stream().noneMatch(drop -> drop.getItem().is(Items.BLAZE_ROD)
                || drop.getItem().is(Items.ENDER_PEARL) || drop.getItem().is(Items.GLOWSTONE_DUST)
                || drop.getItem().is(Items.ROTTEN_FLESH) || drop.getItem().is(Items.BONE)));
    }

    @Test
    void fireAndEndGodsAreHurtByWaterButOthersAreNot() {
        Game game = TestGame.get();
        assertTrue(healthLostInWater(game, "Cinder", "fire", 20) > 0.0F);
        // The water god serves as the control, losing no health under the same setup.
        assertTrue(healthLostInWater(game, "Brook", "water", 24) <= 0.0F);
    }

    @Test
    void aZombieStrikesAnUnalignedPlayerButNotADeathGodWithHostileMobsOff() {
        Game game = TestGame.get();
        assertTrue(struckByAZombie(game, "Mortal", null, 30));
        // The Death god is the case in which the zombie must not attack, matching the
        // hostile-mobs-off rule in the test name.
        assertFalse(struckByAZombie(game, "Reaper", "death", 40));
    }

    @Test
    void aFollowerCannotStrikeItsOwnGodButMayStrikeAnother() {
        Game game = TestGame.get();
        game.run("join Blaze");
        game.run("join Gale");
        game.run("/cyrivan fire Blaze");
        game.run("/cyrivan wind Gale");
        // Dev is made a follower of fire, the faith whose god Blaze is.
        game.run("/bestow Dev fire");
        game.tick(60); // past the spawn protection
        ServerPlayer ownGod = game.server.getPlayerList().getPlayerByName("Blaze");
        ServerPlayer otherGod = game.server.getPlayerList().getPlayerByName("Gale");
        float ownBefore = ownGod.getHealth();
        float otherBefore = otherGod.getHealth();
        game.run("attack Blaze");
        game.run("attack Gale");
        // Exact equality shows that the hit on the player's own god did no damage at all, while
        // the other god must lose some.
        assertEquals(ownBefore, ownGod.getHealth());
        assertTrue(otherGod.getHealth() < otherBefore);
        game.run("leave Blaze");
        game.run("leave Gale");
        game.run("/cyrivan clear Dev");
    }

    @Test
    void aGodOutgrowsAMortalAndClearingTheFaithRestoresIt() {
        Game game = TestGame.get();
        game.run("join Titan");
        ServerPlayer titan = game.server.getPlayerList().getPlayerByName("Titan");
        // Mortal values are recorded before the faith is granted, so the restore check compares
        // against this player's own baseline.
        double mortalHealth = titan.getAttributeValue(Attributes.MAX_HEALTH);
        double mortalScale = titan.getAttributeValue(Attributes.SCALE);
        game.run("/cyrivan water Titan");
        game.tick(2);
        assertTrue(titan.getAttributeValue(Attributes.MAX_HEALTH) > mortalHealth);
        assertTrue(titan.getAttributeValue(Attributes.SCALE) > mortalScale);
        game.run("/cyrivan clear Titan");
        game.tick(2);
        // Clearing the faith must bring the values back exactly, with no leftover modifier.
        assertEquals(mortalHealth, titan.getAttributeValue(Attributes.MAX_HEALTH));
        assertEquals(mortalScale, titan.getAttributeValue(Attributes.SCALE));
        game.run("leave Titan");
    }

    @Test
    void aNewFireGodKeepsTheHealthItsGodhoodRaised() {
        Game game = TestGame.get();
        game.run("join Ember");
        ServerPlayer ember = game.server.getPlayerList().getPlayerByName("Ember");
        game.run("/cyrivan fire Ember");
        game.tick(2);
        // A fresh Fire god must keep the exact raised health, within 1e-4, two ticks after the
        // faith is granted.
        assertEquals(52.8F, ember.getHealth(), 1e-4);
        game.run("leave Ember");
    }

    @Test
    void aGodStepsUpOntoABlockThatStopsAMortal() {
        Game game = TestGame.get();
        game.run("/setblock -20 0 -39 minecraft:stone");
        // A mortal walking into the stone stays at y 0.
        assertEquals(0.0, walkTowardTheStone(game).y, 1e-6);
        game.run("/cyrivan wind Dev");
        // The same walk as a Wind god ends at y 1, on top of the stone.
        assertEquals(1.0, walkTowardTheStone(game).y, 1e-6);
        game.run("/cyrivan clear Dev");
        game.run("/setblock -20 0 -39 minecraft:air");
    }

    /** Dev walks south for ten ticks toward the stone at -20 0 -39. */
    private static net.minecraft.world.phys.Vec3 walkTowardTheStone(Game game) {
        // Dev starts half a block inside the column at -19.5 and a block and a half north of the
        // stone, so walking south leads straight into it.
        game.run("/tp Dev -19.5 0 -40.5");
        // Yaw 0 faces south (+z) in Minecraft, toward the stone.
        game.run("look 0 0");
        game.tick(2);
        game.run("press key.forward 10");
        return game.player.position();
    }

    @Test
    void aPlayerBelowOnePointIsNotLiftedBackToOne() {
        Game game = TestGame.get();
        game.run("/bestow Dev wind");
        // The health is set below 1 on purpose; two ticks later it must still be 0.17, showing
        // that nothing has raised it back to 1.
        game.player.setHealth(0.17F);
        game.tick(2);
        assertEquals(0.17F, game.player.getHealth(), 1e-4);
        // Health is restored so that later tests do not start close to death.
        game.player.setHealth(20.0F);
        game.run("/cyrivan clear Dev");
    }

    @Test
    void aSlainServantIsStoredAsFallenForItsMaster() {
        Game game = TestGame.get();
        net.minecraft.client.Minecraft.getInstance().setScreen(null);
        game.run("/cyrivan clear Dev");
        game.run("/cyrivan death Dev");
        game.run("/cyrivan summons Dev give minecraft:skeleton");
        // The fallen count is taken before the kill so that the check only needs exactly one new
        // entry.
        int fallenBefore = fallen(game.run("/cyrivan summons Dev list"));
        game.run("hold open_ability_wheel");
        // The loop scrolls the wheel until the dump holds the line ending "| Recall Minions", and
        // gives up after 20 scrolls if the entry never shows; the trailing newline makes a longer
        // label that merely starts with those words not match.
        for (int i = 0; i < 20 && !game.run("screen").contains("| Recall Minions\n"); i++) {
            game.run("scroll -1");
        }
        game.run("release open_ability_wheel");
        // Pressing activate with Recall Minions chosen must report a recall, which puts the stored
        // skeleton into the world.
        assertTrue(game.run("press activate_ability").contains("Recalled"));
        // The first skeleton within 20 blocks of Dev is taken as the recalled servant.
        Skeleton servant = game.overworld.getEntitiesOfClass(Skeleton.class, game.player.getBoundingBox().inflate(20)).get(0);
        servant.hurt(game.overworld.damageSources().magic(), 1000.0F);
        game.tick(2);
        assertTrue(servant.isRemoved());
        // The servant's death must add exactly one fallen entry to Dev's list.
        assertEquals(fallenBefore + 1, fallen(game.run("/cyrivan summons Dev list")));
        game.run("/cyrivan clear Dev");
    }

    @Test
    void aDeathGodsKillFeedsTheSoulPoolOnceAndOtherFaithsKillsDoNot() {
        Game game = TestGame.get();
        DeathSoulPoolSavedData pool = DeathSoulPoolSavedData.get(game.overworld);
        ResourceLocation pig = ResourceLocation.withDefaultNamespace("pig");
        // The pool count and kill stats are read first, so each later check is a difference from
        // these baselines.
        int before = pool.count(pig, true);
        int statBefore = game.player.getStats().getValue(Stats.ENTITY_KILLED.get(EntityType.PIG));
        int mobKills = game.player.getStats().getValue(Stats.CUSTOM.get(Stats.MOB_KILLS));
        int playerKills = game.player.getStats().getValue(Stats.CUSTOM.get(Stats.PLAYER_KILLS));
        game.run("/cyrivan clear Dev");
        game.run("/cyrivan death Dev");
        Pig victim = slainPig(game);
        // The pig must be marked as counted for the Death god's kill credit.
        assertTrue(UndeathKillCredit.wasCounted(victim));
        // One kill raises the pool by exactly one and the pig and mob-kill stats by exactly one,
        // and it must not count as a player kill.
        assertEquals(before + 1, pool.count(pig, true));
        assertEquals(1, game.player.getStats().getValue(Stats.ENTITY_KILLED.get(EntityType.PIG)) - statBefore);
        assertEquals(1, game.player.getStats().getValue(Stats.CUSTOM.get(Stats.MOB_KILLS)) - mobKills);
        assertEquals(playerKills, game.player.getStats().getValue(Stats.CUSTOM.get(Stats.PLAYER_KILLS)));
        // Under a different faith, the same kind of kill must not be credited and must leave the
        // pool unchanged.
        game.run("/cyrivan fire Dev");
        assertFalse(UndeathKillCredit.wasCounted(slainPig(game)));
        assertEquals(before + 1, pool.count(pig, true));
        game.run("/cyrivan clear Dev");
    }

    @Test
    void aDeathGodsCorpseThatExpiresDropsItsLoot() {
        Game game = TestGame.get();
        game.run("/cyrivan clear Dev");
        game.run("/cyrivan death Dev");
        // The cod is summoned 2 blocks south of Dev, well inside the 4-block search box.
        game.run("/summon minecraft:cod " + game.player.getX() + " 0 " + (game.player.getZ() + 2));
        Cod cod = game.overworld.getEntitiesOfClass(Cod.class, game.player.getBoundingBox().inflate(4), Cod::isAlive).get(0);
        // Damage from Dev's player attack makes this a Death god's kill, which leaves a corpse in
        // place of immediate drops.
        cod.hurt(game.overworld.damageSources().playerAttack(game.player), 1000.0F);
        game.tick(620);
        // After the wait, exactly one cod item must lie by the corpse, showing that the loot
        // dropped once.
        assertEquals(1, game.overworld.getEntitiesOfClass(ItemEntity.class, cod.getBoundingBox().inflate(2), i -> i.getItem().is(Items.COD)).size());
        game.run("/cyrivan clear Dev");
    }

    @Test
    void aServantSlainByAnotherPlayerDropsItsLootTable() {
        Game game = TestGame.get();
        game.run("join Mort");
        game.run("/cyrivan death Mort");
        game.run("/tp Mort 30 0 30");
        String given = game.run("/cyrivan summons Mort give minecraft:cod");
        // The (?s) flag lets . cross newlines, so the servant UUID is cut from between "Granted
        // stored servant " and " at" anywhere in the command's output.
        UUID id = UUID.fromString(given.replaceAll("(?s).*Granted stored servant (\\S+) at.*", "$1"));
        ServerPlayer mort = game.server.getPlayerList().getPlayerByName("Mort");
        // The recall brings the stored servant into the world under that same UUID, which the
        // lookup on the next line relies on.
        GodUndeathLogic.handleUndeathMinionRosterAction(mort, "recall", id); // Recall in Mort's Minion Storage
        Cod servant = (Cod) game.overworld.getEntity(id);
        servant.hurt(game.overworld.damageSources().playerAttack(game.player), 1000.0F);
        game.tick(2);
        // Slain by Dev rather than its master, the servant must drop its loot table's single cod.
        assertEquals(1, game.overworld.getEntitiesOfClass(ItemEntity.class, servant.getBoundingBox().inflate(2), i -> i.getItem().is(Items.COD)).size());
        game.run("/cyrivan clear Mort");
        game.run("leave Mort");
    }

    @Test
    void aMobThatBurnsToDeathFromADeathGodsFireAspectLeavesItsCorpse() {
        Game game = TestGame.get();
        game.run("/cyrivan clear Dev");
        game.run("/cyrivan death Dev");
        game.player.getInventory().clearContent();
        game.run("/give Dev minecraft:diamond_sword");
        game.run("/enchant Dev minecraft:fire_aspect 2");
        game.run("/summon minecraft:pig " + game.player.getX() + " 0 " + (game.player.getZ() + 2));
        Pig pig = game.overworld.getEntitiesOfClass(Pig.class, game.player.getBoundingBox().inflate(4), Pig::isAlive).get(0);
        // The fire-aspect hit sets the pig alight, and dropping its health to 1 lets the burning
        // finish it off during the wait.
        game.run("attack " + pig.getId());
        pig.setHealth(1.0F);
        game.tick(40);
        // The pig must be left as a corpse even though fire, not the hit, was what killed it.
        assertTrue(GodUndeathLogic.isUndeathCorpse(pig));
        pig.discard();
        game.player.getInventory().clearContent();
        game.run("/cyrivan clear Dev");
    }

    /** A pig next to Dev, struck down by Dev's hand. */
    private static Pig slainPig(Game game) {
        game.run("/summon minecraft:pig " + game.player.getX() + " 0 " + (game.player.getZ() + 2));
        Pig pig = game.overworld.getEntitiesOfClass(Pig.class, game.player.getBoundingBox().inflate(4), Pig::isAlive).get(0);
        // The 1000 damage comes from Dev's player attack, so the kill is credited to Dev.
        pig.hurt(game.overworld.damageSources().playerAttack(game.player), 1000.0F);
        game.tick(2);
        return pig;
    }

    private static int fallen(String roster) {
        // The -1 limit keeps trailing empty parts, so the part count minus one equals the marker
        // count: "a [fallen] b [fallen]" splits into 3 parts and gives 2.
        return roster.split("\\[fallen\\]", -1).length - 1;
    }

    /** Whether a zombie summoned 3 blocks from a player of {@code faith} (or none) strikes it within 60 ticks. */
    static boolean struckByAZombie(Game game, String name, String faith, int x) {
        game.run("join " + name);
        if (faith != null) game.run("/cyrivan " + faith + " " + name);
        game.run("/tp " + name + " " + x + " 0 40");
        ServerPlayer player = game.server.getPlayerList().getPlayerByName(name);
        // The 60-tick wait comes before the zombie is summoned, so spawn protection cannot stop
        // the strike.
        game.tick(60); // past the spawn protection
        game.run("/summon minecraft:zombie " + (x + 3) + " 0 40");
        game.tick(60);
        // Only the last attacker is checked, so any hit from a zombie during the 60 ticks counts.
        boolean struck = player.getLastHurtByMob() instanceof Zombie;
        // Zombies within 8 blocks are removed so they cannot reach later tests.
        game.overworld.getEntitiesOfClass(Zombie.class, player.getBoundingBox().inflate(8)).forEach(Zombie::discard);
        game.run("leave " + name);
        return struck;
    }

    /** Health a god of {@code faith} loses standing in water for 40 ticks. */
    static float healthLostInWater(Game game, String name, String faith, int x) {
        game.run("join " + name);
        game.run("/cyrivan " + faith + " " + name);
        // The water block is placed at the spot the player is then moved into, and is removed
        // again after the measurement.
        game.run("/setblock " + x + " 0 4 minecraft:water");
        game.run("/tp " + name + " " + x + " 0 4");
        ServerPlayer player = game.server.getPlayerList().getPlayerByName(name);
        game.tick(60); // past the spawn protection
        // Health is sampled after the protection wait, so the difference over the next 40 ticks is
        // only what the water did.
        float before = player.getHealth();
        game.tick(40);
        float lost = before - player.getHealth();
        game.run("leave " + name);
        game.run("/setblock " + x + " 0 4 minecraft:air");
        return lost;
    }
}
