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

/** Job 31: wisp encounters take notice of what an unaffiliated player does, and a wisp of that faith appears. */
class WispEncounterTest {
    private static Game unaffiliated(int x, int z) {
        Game game = TestGame.get();
        game.run("/cyrivan spirit leave");
        game.run("/cyrivan clear Dev");
        game.run("/time set day");
        game.player.getInventory().clearContent();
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

    private static List<FloraWispEntity> ownedWisps(Game game) {
        return game.overworld.getEntitiesOfClass(FloraWispEntity.class, game.player.getBoundingBox().inflate(32.0D),
                wisp -> wisp.isAlive() && wisp.belongsTo(game.player.getUUID()));
    }

    @Test
    void lightingAFireDrawsAFireWisp() {
        Game game = unaffiliated(20, 20);
        game.player.getPersistentData().remove("cyrivan_fire_wisp");
        game.run("/give Dev minecraft:flint_and_steel");
        game.run("use 23 -1 20");
        game.tick(5);
        assertTrue(game.overworld.getBlockState(new BlockPos(23, 0, 20)).is(Blocks.FIRE));
        CompoundTag notice = game.player.getPersistentData().getCompound("cyrivan_fire_wisp");
        assertEquals(1, notice.getInt("attention"));
        assertTrue(notice.contains("lastIgnition"));

        game.run("/cyrivan spirit wisp fire");
        String found = game.run("tick 40");
        assertTrue(found.contains("Fire wisp"), found);
        List<FloraWispEntity> wisps = ownedWisps(game);
        assertEquals(1, wisps.size());
        assertEquals(GodType.FIRE, wisps.get(0).faith());
        game.run("break 23 0 20");
    }

    @Test
    void slayingTheUndeadInDaylightDrawsALightWisp() {
        Game game = unaffiliated(-25, -25);
        game.player.getPersistentData().remove("cyrivan_light_wisp");
        game.run("/summon minecraft:zombie -23 0 -25");
        Entity zombie = game.overworld.getEntities(game.player, game.player.getBoundingBox().inflate(8.0D),
                e -> e.getType() == net.minecraft.world.entity.EntityType.ZOMBIE && e.isAlive()).get(0);
        game.tick(10);
        // The zombie burns in daylight; the blow lands between two burns.
        zombie.clearFire();
        zombie.invulnerableTime = 0;
        ((net.minecraft.world.entity.LivingEntity) zombie).setHealth(1.0F);
        String slain = game.run("attack " + zombie.getId()) + game.run("tick 2");
        assertEquals(1, game.player.getPersistentData().getCompound("cyrivan_light_wisp").getInt("attention"), slain);

        game.run("/cyrivan spirit wisp light");
        String found = game.run("tick 40");
        assertTrue(found.contains("A Light wisp appeared"), found.replaceAll("\\[packet\\][^\n]*\n", ""));
        assertEquals(GodType.LIFE, ownedWisps(game).get(0).faith());
    }

    @Test
    void aSecondFireTooSoonOrAnAffiliatedPlayerDrawsNoNotice() {
        Game game = unaffiliated(20, -10);
        game.player.getPersistentData().remove("cyrivan_fire_wisp");
        game.run("/give Dev minecraft:flint_and_steel");
        game.run("use 22 -1 -10");
        game.tick(2);
        game.run("use 24 -1 -10");
        game.tick(2);
        assertTrue(game.overworld.getBlockState(new BlockPos(24, 0, -10)).is(Blocks.FIRE));
        assertEquals(1, game.player.getPersistentData().getCompound("cyrivan_fire_wisp").getInt("attention"));

        game.run("/cyrivan fire Dev");
        game.tick(100);
        game.run("use 26 -1 -10");
        game.tick(2);
        assertEquals(1, game.player.getPersistentData().getCompound("cyrivan_fire_wisp").getInt("attention"));
        assertTrue(game.run("/cyrivan spirit wisp fire").contains("Wisp testing needs an unaffiliated Survival player"));
        game.run("break 22 0 -10");
        game.run("break 24 0 -10");
        game.run("break 26 0 -10");
        game.run("/cyrivan clear Dev");
    }
}
