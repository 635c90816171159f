/*
 * Drives the player through the launcher's console commands via game.run and checks the effects on
 * the player: walking into a block with held keys, keys that open screens and pick hotbar slots,
 * using a rod, teleporting across dimensions with gamemode changes, and riding a wind guardian.
 * All tests share the one Game returned by TestGame.get(). Held keys are released and a changed
 * hotbar slot is put back before each test ends.
 */
package com.cyrivan.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrivan.TestGame;

import launcher.Game;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

/** The player's input from the launcher's console lines. */
class InputTest {
    private final Game game = TestGame.get();

    @Test
    void walkingStopsAtABlockAndSprintReachesTheServer() {
        // Yaw 0 faces +Z, so walking forward from z 8.5 heads toward the stone placed at z 10.
        game.run("/tp Dev 0.5 0 8.5 0 0");
        game.run("/setblock 0 0 10 minecraft:stone");
        game.run("hold key.sprint");
        game.run("hold key.forward");
        // Both keys are held over 20 ticks, long enough to build sprint speed and reach the stone.
        game.run("tick 20");
        assertTrue(game.player.isSprinting());
        game.run("release key.forward");
        game.run("release key.sprint");
        // The stone spans z 10 to 11, and the player's half-width of 0.3 stops the centre at 10 -
        // 0.3 = 9.7.
        assertEquals(9.7D, game.player.getZ(), 1.0E-3D);
    }

    @Test
    void keysReachTheScreenAndTheHotbar() {
        game.run("key e");
        assertTrue(game.run("screen").contains("InventoryScreen"));
        game.run("key escape");
        game.run("key 3");
        assertTrue(game.run("screen").contains("[screen] none"));
        // Key "3" selects index 2, because hotbar slots count from zero.
        assertEquals(2, game.player.getInventory().selected);
        // Puts selection back on slot 0 for the tests that follow.
        game.run("key 1");
    }

    @Test
    void useCastsTheHeldRodAlongTheView() {
        game.run("/tp Dev 0.5 0 0.5 0 0");
        game.run("/give Dev minecraft:fishing_rod");
        // Yaw 90 faces -X, so the cast bobber must move with negative x velocity. Pitch -10 tilts
        // the cast slightly upward.
        game.run("look 90 -10");
        assertTrue(game.run("use").contains("[use] CONSUME"));
        // The yaw set by look is unchanged after use.
        assertEquals(90.0F, game.player.getYRot());
        assertTrue(game.player.fishing != null && game.player.fishing.getDeltaMovement().x < 0);
    }

    @Test
    void executeInTeleportsToAnotherDimensionAndGamemodeSets() {
        game.run("/gamemode creative");
        assertTrue(game.player.gameMode.isCreative());
        game.run("/execute in minecraft:the_end run tp Dev 0 70 0");
        assertEquals(Level.END, game.player.level().dimension());
        game.run("/execute in minecraft:overworld run tp Dev 0 0 0");
        game.run("/gamemode survival");
        game.run("/setblock 2 0 2 minecraft:bedrock");
        // Bedrock cannot be broken in survival, so this also confirms that survival mode was
        // restored.
        assertTrue(game.run("break 2 0 2").contains("not broken"));
    }

    @Test
    void aRiddenWindGuardianFliesOnTheRidersKeys() {
        game.run("/tp Dev 0.5 0 0.5 0 0");
        game.run("/cyrivan wind Dev");
        game.run("/summon cyrivan:wind_guardian 0.5 0 3.5");
        assertTrue(game.run("use cyrivan:wind_guardian").contains("[use] CONSUME"));
        game.run("hold key.forward");
        game.run("hold key.jump");
        game.run("tick 20");
        game.run("release key.jump");
        game.run("release key.forward");
        // The guardian is summoned at y 0 and z 3.5. After 20 ticks of forward and jump it must be
        // above y 1 and past z 4, so it both rose and moved forward.
        assertTrue(game.player.getVehicle().getY() > 1.0D && game.player.getVehicle().getZ() > 4.0D);
        // The player dismounts before the guardian is killed. The mod's state for Dev is then
        // cleared, so the shared game carries nothing over.
        game.player.stopRiding();
        game.run("/kill @e[type=cyrivan:wind_guardian]");
        game.run("/cyrivan clear Dev");
    }
}
