/*
 * Game tests that run commands through the server's live dispatcher as a fake player, to check
 * which command branches are registered and how two admin commands behave. The first test checks
 * the children of the cyrivan branch, the vanilla ban node, the godpower branch and the permission
 * gates, then runs bestow and several debug subcommands. The second test covers setlevel's range
 * limits, its permission gate and its effect on cultivation unlocks and faith. Each test makes its
 * own fake player with a random UUID and clears that player's saved god data in a finally block.
 */
package com.cyrivan.command;

import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.game.ability.GodAbility;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.player.GodPlayerStateLogic;
import com.cyrivan.game.spirit.SoulSpacePolicy;
import com.cyrivan.game.spirit.SpiritCultivation;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With template prefixing turned off, the template name "empty" used below is taken as given
 * rather than combined with the class name.
 */
@GameTestHolder("cyrivan_summonadmin_test")
@PrefixGameTestTemplate(false)
public final class CommandCleanupGameTests {
    private CommandCleanupGameTests() {
    }

    @GameTest(template = "empty", batch = "command_cleanup")
    public static void liveDispatcherKeepsCanonicalCommandsWithoutRetiredAliases(GameTestHelper helper) throws Exception {
        ServerLevel level = helper.getLevel();
        // A random UUID keeps this player's saved god data apart from any other player's.
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "command-test"));
        CyriVanSavedData data = CyriVanSavedData.get(level);
        try {
            CommandDispatcher<CommandSourceStack> dispatcher = level.getServer().getCommands().getDispatcher();
            RootCommandNode<CommandSourceStack> root = dispatcher.getRoot();
            CommandNode<CommandSourceStack> cyrivan = root.getChild("cyrivan");
            // Set equality fails both when a canonical branch is missing and when any extra alias
            // is still registered; order does not matter.
            Set<String> names = cyrivan.getChildren().stream().map(CommandNode::getName).collect(Collectors.toSet());
            helper.assertTrue(names.equals(Set.of(
                    "spirit", "summons", "debug", "info", "clear", "setlevel", "ban", "autoassign",
                    "spawn_church", "altar", "mode", "religion_score", "roster")),
                    "Only canonical admin branches should remain: " + names);

            // The vanilla ban node must still have its "targets" argument, and it must have no
            // "religion" child.
            CommandNode<CommandSourceStack> vanillaBan = root.getChild("ban");
            helper.assertTrue(vanillaBan != null
                            && vanillaBan.getChild("targets") != null
                            && vanillaBan.getChild("religion") == null,
                    "Only the vanilla player-ban branch should remain");
            // Both sources come from the same fake player and differ only in permission level: 0
            // stands for an ordinary player and 2 for an operator.
            CommandSourceStack publicSource = player.createCommandSourceStack().withPermission(0);
            CommandSourceStack operator = player.createCommandSourceStack().withPermission(2);
            CommandNode<CommandSourceStack> powers = root.getChild("godpower");
            // Only the count is compared: godpower must have exactly one child per entry in
            // GodAbility.allAbilities().
            helper.assertTrue(powers.canUse(publicSource) && powers.getChildren().size() == GodAbility.allAbilities().size(),
                    "All existing powers must remain available through godpower");
            helper.assertTrue(!cyrivan.canUse(publicSource) && !root.getChild("bestow").canUse(publicSource),
                    "Admin commands must still require operator permission");

            // The two bestow calls must run in this order. The first makes the player a PLANT
            // follower who is not a god, and the second must replace that with WATER and the god
            // role.
            helper.assertTrue(dispatcher.execute("bestow @s flora", operator) == 1
                            && data.getGod(player.getUUID()).orElseThrow() == GodType.PLANT
                            && !data.isGod(player.getUUID()),
                    "Bestow must still assign a follower");
            helper.assertTrue(dispatcher.execute("bestow @s water god", operator) == 1
                            && data.getGod(player.getUUID()).orElseThrow() == GodType.WATER
                            && data.isGod(player.getUUID()),
                    "Bestow with god must replace the old direct assignment");

            // The debug subcommands run only to show they do not throw. Their return values are
            // ignored, and an exception would fail the test.
            for (String command : new String[]{"player", "form", "performance", "territory"}) {
                dispatcher.execute("cyrivan debug " + command, operator);
            }
            helper.succeed();
        } finally {
            // This cleanup runs even after a failed assertion, so the player's god data, HUD and
            // entity do not outlive the test.
            data.clearGod(player.getUUID());
            GodPlayerStateLogic.clearHud(player);
            player.discard();
        }
    }

    @GameTest(template = "empty", batch = "command_setlevel")
    public static void setLevelChangesCultivationWithoutChangingFaith(GameTestHelper h) throws Exception {
        ServerLevel level = h.getLevel();
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "spirit-level-test"));
        CyriVanSavedData data = CyriVanSavedData.get(level);
        CommandDispatcher<CommandSourceStack> dispatcher = level.getServer().getCommands().getDispatcher();
        CommandSourceStack operator = player.createCommandSourceStack().withPermission(2);
        try {
            // This must run before setFollower. For an unaffiliated player, setlevel returns 0 and
            // must leave the player without any god.
            h.assertTrue(dispatcher.execute("cyrivan setlevel @s 9", operator) == 0
                            && data.getGod(player.getUUID()).isEmpty(),
                    "Setting a level must not recruit an unaffiliated player");
            // From here on the player is a WATER follower, so the later setlevel calls can
            // succeed.
            data.setFollower(player.getUUID(), GodType.WATER);
            // -1 and 21 fall just outside the 0 to 20 range that the later calls accept. Argument
            // parsing should throw CommandSyntaxException, so reaching fail means the value was
            // accepted.
            for (int invalid : new int[]{-1, 21}) {
                try {
                    dispatcher.execute("cyrivan setlevel @s " + invalid, operator);
                    h.fail("The dispatcher must reject out-of-range levels: " + invalid);
                } catch (CommandSyntaxException expected) {
                }
            }
            try {
                // At permission 0 the node cannot be used, so the dispatcher is expected to throw
                // instead of running the command.
                dispatcher.execute("cyrivan setlevel @s 9", operator.withPermission(0));
                h.fail("A non-operator must not set a spirit level");
            } catch (CommandSyntaxException expected) {
            }
            // Baseline check: Size Shift is locked before any level is set.
            h.assertTrue(!SpiritCultivation.allowed(player, GodAbility.SIZE_SHIFT),
                    "Water Size Shift should start locked");
            // Level 9 must set the points to exactly SoulSpacePolicy.threshold(9) and unlock Size
            // Shift at once.
            h.assertTrue(dispatcher.execute("cyrivan setlevel @s 9", operator) == 1
                            && SpiritCultivation.state(player).points() == SoulSpacePolicy.threshold(9)
                            && SpiritCultivation.allowed(player, GodAbility.SIZE_SHIFT),
                    "Setting a valid level must update unlocks immediately");
            h.assertTrue(dispatcher.execute("cyrivan setlevel @s 20", operator) == 1
                            && SpiritCultivation.level(player, GodType.WATER) == 20,
                    "The cap is a valid set level");
            // Lowering the level to 0 must lock Size Shift again.
            h.assertTrue(dispatcher.execute("cyrivan setlevel @s 0", operator) == 1
                            && SpiritCultivation.level(player, GodType.WATER) == 0
                            && !SpiritCultivation.allowed(player, GodAbility.SIZE_SHIFT),
                    "An admin must be able to lower a level too");
            h.assertTrue(data.getGod(player.getUUID()).orElseThrow() == GodType.WATER
                            && data.isFollower(player.getUUID()),
                    "Setting cultivation must not change alignment or role");
            h.succeed();
        } finally {
            data.clearGod(player.getUUID());
            player.discard();
        }
    }
}
