/*
 * Builds the operator-only "spirit" command branch used to test the spirit dream: entering it,
 * previewing it, leaving it, restoring a player's body and starting test wisp encounters. Preview
 * and leave share one method. Leave ends an active dream if there is one; otherwise it turns the
 * preview off. Turning the preview on or off sends a SpiritDreamPreviewPacket to the client and
 * sets the server-side viewing flag in SpiritSoulSync to the same value.
 */
package com.cyrivan.command;

import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.spirit.DeathCalling;
import com.cyrivan.game.spirit.FloraWispEncounters;
import com.cyrivan.game.spirit.SpiritDreamInvitations;
import com.cyrivan.game.spirit.SpiritSoulSync;
import com.cyrivan.network.CyriVanNetwork;
import com.cyrivan.network.SpiritDreamPreviewPacket;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

final class SpiritDreamCommands {
    private SpiritDreamCommands() {
    }

    static LiteralArgumentBuilder<CommandSourceStack> build() {
        // The permission check on this literal covers every subcommand below it.
        return Commands.literal("spirit")
            .requires(source -> source.hasPermission(2))
            .then(Commands.literal("enter").executes(context -> enter(context.getSource())))
            .then(Commands.literal("preview").executes(context -> preview(context.getSource(), true)))
            .then(Commands.literal("leave").executes(context -> leave(context.getSource())))
            .then(Commands.literal("restore_body")
                .then(Commands.argument("target", EntityArgument.player())
                    .executes(context -> {
                        // Always returns 1 and sends no message, whatever DeathCalling.abort did
                        // for the target.
                        DeathCalling.abort(EntityArgument.getPlayer(context, "target"));
                        return 1;
                    })))
            .then(wispCommand());
    }

    private static LiteralArgumentBuilder<CommandSourceStack> wispCommand() {
        // The bare "wisp" form, with or without a target, defaults to the PLANT faith.
        LiteralArgumentBuilder<CommandSourceStack> command = Commands.literal("wisp")
            .executes(context -> testWisp(
                context.getSource(), context.getSource().getPlayerOrException(), GodType.PLANT))
            .then(Commands.argument("target", EntityArgument.player())
                .executes(context -> testWisp(
                    context.getSource(), EntityArgument.getPlayer(context, "target"), GodType.PLANT)));
        // Each faith gets a literal named by its id. After that, flora, light and undeath are
        // added as extra names for PLANT, LIFE and UNDEATH.
        for (GodType faith : GodType.values()) {
            addWispFaith(command, faith.id(), faith);
        }
        addWispFaith(command, "flora", GodType.PLANT);
        addWispFaith(command, "light", GodType.LIFE);
        addWispFaith(command, "undeath", GodType.UNDEATH);
        return command;
    }

    private static void addWispFaith(
        LiteralArgumentBuilder<CommandSourceStack> command,
        String name,
        GodType faith
    ) {
        // Every faith literal runs for the sender alone, or for a named target player.
        command.then(Commands.literal(name)
            .executes(context -> testWisp(
                context.getSource(), context.getSource().getPlayerOrException(), faith))
            .then(Commands.argument("target", EntityArgument.player())
                .executes(context -> testWisp(
                    context.getSource(), EntityArgument.getPlayer(context, "target"), faith))));
    }

    private static int testWisp(
        CommandSourceStack source,
        ServerPlayer player,
        GodType faith
    ) {
        // Eligibility is checked first, so an ineligible player gets this fixed explanation
        // instead of the queue message.
        if (!FloraWispEncounters.eligible(player)) {
            source.sendFailure(Component.literal(
                "Wisp testing needs an unaffiliated Survival player outside the spirit realm."));
            return 0;
        }
        // A one-element array lets the callback lambda record that it ran, because captured locals
        // must be effectively final.
        boolean[] reasonGiven = {false};
        // A false result means no search started. The callback may already have sent a reason as
        // success text; the generic queue message is sent only when it did not.
        if (!FloraWispEncounters.testEncounter(player, faith, result -> {
            reasonGiven[0] = true;
            source.sendSuccess(() -> result, false);
        })) {
            if (!reasonGiven[0]) source.sendFailure(Component.literal(
                "A wisp route search is already pending or the background work queue is full."));
            return 0;
        }
        // Success here only means the route search has begun. The advice depends on the faith:
        // UNDEATH asks for a clear walking route, and every other faith asks for a bank beside
        // water.
        source.sendSuccess(() -> Component.literal("Searching for a ")
            .append(faith.displayName())
            .append(" wisp route for " + player.getGameProfile().getName()
                + (faith == GodType.UNDEATH
                ? ". Keep nearby and leave a clear walking route."
                : ". Keep nearby and leave a clear bank beside water.")), false);
        return 1;
    }

    private static int enter(CommandSourceStack source) throws CommandSyntaxException {
        // enterForTesting returns false when the player does not meet its conditions, and the
        // failure text lists them.
        if (!SpiritDreamInvitations.enterForTesting(source.getPlayerOrException())) {
            source.sendFailure(Component.literal(
                "You must be alive, out of Spectator mode, and not riding or carrying anyone to enter."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("The dream opens."), false);
        return 1;
    }

    private static int leave(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // Leave ends an active dream if there is one. Otherwise it falls through to
        // preview(false), which switches the preview off and reports the return.
        if (SpiritDreamInvitations.active(player)) {
            SpiritDreamInvitations.end(player, true);
            return 1;
        }
        return preview(source, false);
    }

    private static int preview(CommandSourceStack source, boolean enabled) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // Only turning the preview on requires Creative mode, so leave can always switch it off.
        if (enabled && !player.isCreative()) {
            source.sendFailure(Component.literal("Use Creative mode for the spirit-world visual preview."));
            return 0;
        }
        // An active dream is ended before the preview starts, so the two never run at once.
        if (enabled && SpiritDreamInvitations.active(player)) {
            SpiritDreamInvitations.end(player, true);
        }
        CyriVanNetwork.sendToPlayer(player, new SpiritDreamPreviewPacket(enabled));
        SpiritSoulSync.setViewing(player, enabled);
        source.sendSuccess(() -> Component.literal(enabled
            ? "The dream opens. Hold Sneak + Use or /cyrivan spirit leave to return."
            : "Returned from the spirit-world preview."), false);
        return 1;
    }
}
