/*
 * Places, uses, ticks and breaks the mod's blocks in the overworld directly through commands. The
 * fungal colony core is checked for biomass growth over time, for a use result that only a fungal
 * god gets, and for a sneak toggle of its expansion mode. Several block types are checked for
 * having a block entity while placed and none once replaced with air. Each test uses its own
 * coordinates and clears Dev's faith when it is done.
 */
package com.cyrivan.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrivan.TestGame;
import com.cyrivan.registry.GodBlocks;
import com.cyrivan.world.block.entity.fungal.FungalBiomassBlockEntity;
import launcher.Game;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

/** The mod's blocks and block entities are placed, used, ticked and broken. */
class BlocksTest {
    @Test
    void aFungalGodsColonyCoreTicksAndReportsItsColony() {
        Game game = TestGame.get();
        game.run("/cyrivan fungal Dev");
        game.run("/setblock 12 0 -12 cyrivan:fungal_colony_core");
        // The cast depends on the colony core block creating this block-entity type at the spot; a
        // different type would fail with a ClassCastException.
        FungalBiomassBlockEntity core = (FungalBiomassBlockEntity) game.overworld.getBlockEntity(new BlockPos(12, 0, -12));
        int biomass = core.getBiomass();
        // 400 ticks gives the core time to change its biomass; an unchanged value means it never
        // ticked.
        game.tick(400);
        assertNotEquals(biomass, core.getBiomass(), "the colony core did not tick");
        String used = game.run("use 12 0 -12");
        assertTrue(used.contains("[use] SUCCESS"), used);
        // Besides a SUCCESS result, a chat line must appear, which is the colony report.
        assertTrue(used.contains("[chat] "), used);
        game.run("break 12 0 -12");
        game.run("/cyrivan clear Dev");
    }

    @Test
    void onlyAFungalGodMayUseTheColonyAndSneakingTogglesItsMode() {
        Game game = TestGame.get();
        // Dev is made faithless first, so the first use must be refused.
        game.run("/cyrivan clear Dev");
        game.run("/setblock 14 0 -12 cyrivan:fungal_colony_core");
        FungalBiomassBlockEntity core = (FungalBiomassBlockEntity) game.overworld.getBlockEntity(new BlockPos(14, 0, -12));
        String refused = game.run("use 14 0 -12");
        assertFalse(refused.contains("SUCCESS"), refused);
        game.run("/cyrivan fungal Dev");
        boolean mode = core.isExpansionMode();
        // Sneaking with something in hand skips the block, as in the game.
        game.player.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, net.minecraft.world.item.ItemStack.EMPTY);
        game.player.setItemSlot(net.minecraft.world.entity.EquipmentSlot.OFFHAND, net.minecraft.world.item.ItemStack.EMPTY);
        game.player.setShiftKeyDown(true);
        // The finally block releases sneak even if the use throws, so later tests do not run with
        // Dev crouched.
        try {
            game.run("use 14 0 -12");
        } finally {
            game.player.setShiftKeyDown(false);
        }
        assertNotEquals(mode, core.isExpansionMode());
        game.run("use 14 0 -12");
        // A plain use must leave the toggled mode as it is, so the mode still differs from the
        // starting value.
        assertNotEquals(mode, core.isExpansionMode(), "a plain use changed the mode");
        game.run("break 14 0 -12");
        game.run("/cyrivan clear Dev");
    }

    @Test
    void placedBlocksKeepTheirBlockEntitiesAndBreakCleanly() {
        Game game = TestGame.get();
        String[] ids = {"church_altar", "fungal_biomass", "wind_cloud", "terra_bloomling_flower", "wind_guardian_dormant"};
        // Block i goes to x = 16 + i, so the five ids fill x 16 to 20 on row z -14 without
        // overlapping.
        for (int i = 0; i < ids.length; i++) {
            game.run("/setblock " + (16 + i) + " 0 -14 cyrivan:" + ids[i]);
            assertTrue(game.overworld.getBlockEntity(new BlockPos(16 + i, 0, -14)) != null, ids[i]);
        }
        // A 20-tick wait lets the block entities tick once before they are removed.
        game.tick(20);
        for (int i = 0; i < ids.length; i++) {
            game.run("/setblock " + (16 + i) + " 0 -14 minecraft:air");
            // Replacing with air must remove the block entity along with the block.
            assertEquals(null, game.overworld.getBlockEntity(new BlockPos(16 + i, 0, -14)), ids[i]);
        }
        game.run("/setblock 16 0 -16 cyrivan:fungal_spore_pod");
        // The spore pod is broken with the player's break action, not replaced, and must report
        // itself broken and leave a different block behind.
        assertTrue(game.run("break 16 0 -16").contains("cyrivan:fungal_spore_pod broken"));
        assertFalse(game.overworld.getBlockState(new BlockPos(16, 0, -16)).is(GodBlocks.FUNGAL_SPORE_POD.get()));
    }
}
