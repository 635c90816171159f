/*
 * Tests the rules behind spirit cultivation, dream entry, meditation reports, heathen curses,
 * death callings and flora wisp chances. The game-based tests start from unaffiliated(), which
 * resets the shared player. The last two tests call packet constructors and static policy methods
 * directly, without a game.
 */
package com.cyrivan.spirit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrivan.TestGame;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.curse.HeathenCursePolicy;
import com.cyrivan.game.spirit.DeathCallingPolicy;
import com.cyrivan.game.spirit.FloraWispPolicy;
import com.cyrivan.game.spirit.SpiritCultivation;
import com.cyrivan.game.spirit.SpiritDreamInvitations;
import com.cyrivan.network.RequestSpiritCultivationPacket;
import com.cyrivan.network.SpiritMeditationPacket;

import launcher.Game;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The rules the spirit jobs and the wisp encounters rest on. */
class SpiritRulesTest {
    /**
     * Leaves any dream visit, clears Dev's faith, aborts a running death calling and drops the
     * morality and cultivation data. It then sets survival, full health and a fixed spot, and
     * ticks once before returning.
     */
    private static Game unaffiliated() {
        Game game = TestGame.get();
        game.run("/cyrivan spirit leave");
        game.run("/cyrivan clear Dev");
        // abort runs only while a calling is in progress, shown by a non-zero phase.
        if (com.cyrivan.game.spirit.DeathCalling.phase(game.player) != 0) com.cyrivan.game.spirit.DeathCalling.abort(game.player);
        game.player.getPersistentData().remove("cyrivan_morality");
        game.player.getPersistentData().remove("cyrivan_spirit_cultivation");
        game.player.setGameMode(GameType.SURVIVAL);
        game.player.setHealth(game.player.getMaxHealth());
        game.player.teleportTo(10.5D, 0.0D, -20.5D);
        game.tick(1);
        return game;
    }

    @Test
    void cultivationRequestsAreThrottledAndLevelsAreBounded() {
        Game game = unaffiliated();
        game.run("/cyrivan water Dev");
        // When tickCount % 100 is 98 or 99, three extra ticks carry it to 1 or 2 before the
        // 21-tick wait.
        if (game.player.tickCount % 100 >= 98) game.tick(3);
        game.tick(21);
        game.sendToServer(new RequestSpiritCultivationPacket());
        // Two requests in the same tick. The assert below requires that a cultivation sync goes to
        // the client on the next tick.
        game.sendToServer(new RequestSpiritCultivationPacket());
        String synced = game.run("tick 1");
        assertTrue(synced.contains("server->client cyrivan:spirit_cultivation\n"), synced);

        // Level 21 is refused and level 2 accepted, so the allowed range ends below 21.
        assertFalse(SpiritCultivation.setLevelForCurrentFaith(game.player, 21));
        assertTrue(SpiritCultivation.setLevelForCurrentFaith(game.player, 2));
        assertEquals(2, SpiritCultivation.level(game.player, GodType.WATER));
        // Levels are kept per faith: water holds 2 while fire stays 0.
        assertEquals(0, SpiritCultivation.level(game.player, GodType.FIRE));
        game.run("/cyrivan clear Dev");
        // With the faith cleared there is no current faith, so setting a level fails.
        assertFalse(SpiritCultivation.setLevelForCurrentFaith(game.player, 2));
    }

    @Test
    void aCallingKeepsPointsOfTheSameFaithAndRestartsAnother() {
        Game game = unaffiliated();
        game.run("/cyrivan water Dev");
        SpiritCultivation.setLevelForCurrentFaith(game.player, 3);
        int points = SpiritCultivation.state(game.player).points();
        // Level 3 is worth more than 30 points, which lets the next checks tell a kept total from
        // a restart.
        assertTrue(points > 30);
        SpiritCultivation.recognizeCalling(game.player, GodType.WATER);
        assertEquals(points, SpiritCultivation.state(game.player).points());
        SpiritCultivation.recognizeCalling(game.player, GodType.UNDEATH);
        // A calling from another faith restarts at 30 points and switches the faith. A calling
        // from the same faith keeps the points unchanged.
        assertEquals(30, SpiritCultivation.state(game.player).points());
        assertEquals(GodType.UNDEATH, SpiritCultivation.state(game.player).faith());
        game.run("/cyrivan clear Dev");
    }

    @Test
    void aSpectatorCannotDreamAndTheDreamingCannotAttack() {
        Game game = unaffiliated();
        game.player.setGameMode(GameType.SPECTATOR);
        // Entry is refused with this message and no invitation becomes active.
        assertTrue(game.run("/cyrivan spirit enter").contains("You must be alive, out of Spectator mode"));
        assertFalse(SpiritDreamInvitations.active(game.player));
        game.player.setGameMode(GameType.SURVIVAL);

        game.run("/summon minecraft:pig 12 0 -20");
        // The pig at 12, 0, -20 lies inside the box inflated by 8 around the player at 10.5, 0,
        // -20.5.
        net.minecraft.world.entity.Entity pig = game.overworld.getEntities(game.player, game.player.getBoundingBox().inflate(8.0D),
                e -> e.getType() == net.minecraft.world.entity.EntityType.PIG).get(0);
        game.run("/cyrivan spirit enter");
        String hit = game.run("attack " + pig.getId());
        net.minecraft.world.entity.LivingEntity living = (net.minecraft.world.entity.LivingEntity) pig;
        // A dreaming player's attack leaves the pig at full health. The attack command's output is
        // the failure message.
        assertEquals(living.getMaxHealth(), living.getHealth(), hit);
        game.run("/cyrivan spirit leave");
        assertFalse(SpiritDreamInvitations.active(game.player));
        // Discards every pig in range so later tests start without one.
        game.overworld.getEntities(game.player, game.player.getBoundingBox().inflate(8.0D),
                e -> e.getType() == net.minecraft.world.entity.EntityType.PIG).forEach(net.minecraft.world.entity.Entity::discard);
    }

    @Test
    void meditationReportsOutsideTheWorldOrWithUnknownFaithsAreRefused() {
        // A NaN coordinate and x = 40,000,000 are both refused, and so is the unknown faith
        // "nonsense". A known faith at the origin is kept as preferred().
        assertThrows(IllegalArgumentException.class, () -> new SpiritMeditationPacket(new Vec3(Double.NaN, 0, 0), true, ""));
        assertThrows(IllegalArgumentException.class, () -> new SpiritMeditationPacket(new Vec3(40_000_000D, 0, 0), true, ""));
        assertThrows(IllegalArgumentException.class, () -> new SpiritMeditationPacket(Vec3.ZERO, true, "nonsense"));
        assertEquals("death", new SpiritMeditationPacket(Vec3.ZERO, false, "death").preferred());
    }

    @Test
    void cursesDeathCallingsAndWispChancesFollowTheirPolicies() {
        // A god's death awakens a curse at once; a follower's adds one, capped at the awakening.
        assertEquals(HeathenCursePolicy.AWAKENING, HeathenCursePolicy.earn(0, true));
        // With no god's death, one curse is added: 1 becomes 2. From 3 the count reaches AWAKENING
        // and stops there. A negative count still yields 1.
        assertEquals(2, HeathenCursePolicy.earn(1, false));
        assertEquals(HeathenCursePolicy.AWAKENING, HeathenCursePolicy.earn(3, false));
        assertEquals(1, HeathenCursePolicy.earn(-4, false));
        // With 100 as the first argument, a second argument of 101 is refused and 50 is allowed.
        assertFalse(HeathenCursePolicy.repeatAllowed(100L, 101L));
        assertTrue(HeathenCursePolicy.repeatAllowed(100L, 50L));

        assertTrue(DeathCallingPolicy.accepts(GodType.UNDEATH));
        assertTrue(DeathCallingPolicy.accepts(GodType.FUNGAL));
        assertFalse(DeathCallingPolicy.accepts(GodType.LIFE));
        // Undeath and fungal are accepted and life is not. A null faith is refused rather than
        // throwing.
        assertFalse(DeathCallingPolicy.accepts(null));

        // The chance is 0 at 3, starts at 0.20 at 4, and has reached 0.36 by 12, where it stays at
        // 40.
        assertEquals(0.0D, FloraWispPolicy.chance(3));
        assertEquals(0.20D, FloraWispPolicy.chance(4), 1e-9);
        assertEquals(0.36D, FloraWispPolicy.chance(12), 1e-9);
        assertEquals(0.36D, FloraWispPolicy.chance(40), 1e-9);
    }
}
