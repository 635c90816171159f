/*
 * Spawns a church from its structure template with /cyrivan spawn_church, then runs the altar
 * subcommands at the altar's position. After each one it reads the ChurchAltarBlockEntity back to
 * confirm the change to owner, XP, level, theme power, invasion, stored faith or client sync. Each
 * test spawns at its own corner, either -30 or 30 on x and z, so the churches do not overlap. The
 * third test covers the refusals: an empty position, an unknown faith, a negative XP value and a
 * console source.
 */
package com.cyrivan.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrivan.TestGame;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.world.block.entity.church.ChurchAltarBlockEntity;

import launcher.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import org.junit.jupiter.api.Test;

/** /cyrivan spawn_church builds the church from its structure, and the altar commands act on its altar. */
class ChurchAltarCommandsTest {
    @Test
    void spawnChurchThenAltarCommandsChangeTheAltar() {
        Game game = TestGame.get();
        String spawned = game.run("/cyrivan spawn_church -30 0 30");
        assertTrue(spawned.contains("Spawned prototype church at -30 0 30"), spawned);
        // The 7x6x9 template is centred on the position; its altar stands at +0 +1 +2.
        BlockPos pos = new BlockPos(-30, 1, 32);
        assertEquals("cyrivan:church_altar", BuiltInRegistries.BLOCK.getKey(game.overworld.getBlockState(pos).getBlock()).toString());
        // This is a template corner: a 7 by 9 footprint centred on -30 30 spans x -33 to -27 and z
        // 26 to 34, so -33 0 26 is its low corner.
        assertEquals("minecraft:cobblestone", BuiltInRegistries.BLOCK.getKey(game.overworld.getBlockState(new BlockPos(-33, 0, 26)).getBlock()).toString());
        // assertInstanceOf both checks the type and casts, so altar is the live block entity that
        // every later command is checked against.
        ChurchAltarBlockEntity altar = assertInstanceOf(ChurchAltarBlockEntity.class, game.overworld.getBlockEntity(pos));
        String at = "-30 1 32";
        assertTrue(game.run("/cyrivan altar info " + at).contains("Church altar at -30 1 32 | owner: unclaimed | level: 0"));
        assertTrue(game.run("/cyrivan altar claim " + at + " fire").contains("Forced altar claim to Fire"));
        assertEquals(GodType.FIRE, altar.godType());
        // altar_xp is a second spelling of altar xp; 500 base XP takes the freshly claimed altar
        // from level 0 to 8.
        assertTrue(game.run("/cyrivan altar_xp " + at + " 500").contains("base altar XP. Level 0 -> 8"));
        assertEquals(8, altar.level());
        // A further 50 XP carries the altar one more level, from 8 to 9.
        game.run("/cyrivan altar xp " + at + " 50");
        assertEquals(9, altar.level());
        // The level subcommand sets the level directly and reports the old and new values.
        assertTrue(game.run("/cyrivan altar level " + at + " 3").contains("Set altar level 9 -> 3."));
        assertEquals(3, altar.level());
        game.run("/cyrivan altar theme " + at + " 2.5");
        assertEquals(2.5D, altar.territoryThemePower(), 1e-9);
        assertTrue(game.run("/cyrivan altar clear_invasion " + at).contains("Cleared altar invasion pressure."));
        assertNull(altar.invasionGodType());
        // Drain sets the stored faith to zero, which the reply ties to the altar becoming
        // breakable.
        assertTrue(game.run("/cyrivan altar drain " + at).contains("The altar can now be broken."));
        assertEquals(0.0D, altar.storedFaith(), 1e-9);
        assertTrue(game.run("/cyrivan altar sync " + at).contains("Synced altar state to nearby clients."));
    }

    @Test
    void altarXpPastTheHundredLevelsOfOneAwardCarriesIntoTheNext() {
        Game game = TestGame.get();
        game.run("/cyrivan spawn_church -30 0 -30");
        ChurchAltarBlockEntity altar = (ChurchAltarBlockEntity) game.overworld.getBlockEntity(new BlockPos(-30, 1, -28));
        game.run("/cyrivan altar claim -30 1 -28 fire");
        // A single award of 10^12 points stops after a hundred levels in this one call.
        assertTrue(game.run("/cyrivan altar xp -30 1 -28 1000000000000").contains("Level 0 -> 100"));
        // The points left over after a hundred levels are kept, and the next award spends them.
        game.run("/cyrivan altar xp -30 1 -28 1");
        assertTrue(altar.level() > 101, "level " + altar.level());
    }

    @Test
    void altarCommandsRefuseMissingAltarsUnknownFaithsAndConsoleChurches() {
        Game game = TestGame.get();
        game.run("/cyrivan spawn_church 30 0 -30");
        ChurchAltarBlockEntity altar = (ChurchAltarBlockEntity) game.overworld.getBlockEntity(new BlockPos(30, 1, -28));
        // With no altar at the position the divinity is never read.
        assertTrue(game.run("/cyrivan altar claim 30 5 -28 bogus").contains("No church altar found at that position."));
        assertTrue(game.run("/cyrivan altar claim 30 1 -28 bogus").contains("Unknown divinity: bogus"));
        assertNull(altar.godType());
        // -5 is refused by the XP argument's parser, as the <--[HERE] marker shows, so the level
        // stays 0.
        assertTrue(game.run("/cyrivan altar_xp 30 1 -28 -5").contains("<--[HERE]"));
        assertEquals(0, altar.level());
        // No church is spawned near 0 9 0, so each subcommand that takes only a position reports
        // the missing altar.
        for (String sub : new String[] {"info", "drain", "sync", "clear_invasion"}) {
            assertTrue(game.run("/cyrivan altar " + sub + " 0 9 0").contains("No church altar found at that position."), sub);
        }
        // spawn_church needs a player, even with a position.
        game.takePrinted();
        // The server's own command source is the console, which has no player entity.
        game.server.getCommands().performPrefixedCommand(game.server.createCommandSourceStack(), "/cyrivan spawn_church 0 0 -40");
        // A church spawned at 0 0 -40 would put its altar at 0 1 -38, so air there shows that
        // nothing was built.
        assertTrue(game.overworld.getBlockState(new BlockPos(0, 1, -38)).isAir());
    }
}
