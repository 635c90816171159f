/*
 * Builds the operator-only "summons" command branch, which inspects and repairs a player's stored
 * undeath servants. The tree runs summons, then a player, then either list, give or adopt, or a
 * minion UUID followed by set, rename, heal or equip; a bare UUID inspects that servant. Every
 * executor goes through run, which sends the string an Action returns as a success message
 * broadcast to operators, turns the handled exception types into failure messages and returns 0
 * for them. Changes are delegated to UndeathSummonAdmin together with the command source's text
 * name as the actor. Roster reads call GodUndeathLogic.minionRoster after
 * UndeathSummonAdmin.requireDeath, which can throw IllegalArgumentException for a disqualified
 * player.
 */
package com.cyrivan.command;

import com.cyrivan.CyriVan;
import com.cyrivan.game.undeath.GodUndeathLogic;
import com.cyrivan.game.undeath.UndeathSummonAdmin;
import com.cyrivan.network.undeath.UndeathMinionRosterPacket;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

final class UndeathSummonCommands {
    private UndeathSummonCommands() {
    }

    static LiteralArgumentBuilder<CommandSourceStack> build() {
        // The player argument on its own runs list. For give, the level defaults to 0, the
        // multiplier to 1.0 and the name to null. The name is a greedy string, so it must come
        // last and may contain spaces.
        RequiredArgumentBuilder<CommandSourceStack, EntitySelector> target = Commands.argument("player", EntityArgument.player())
            .executes(context -> run(context, () -> list(context)))
            .then(Commands.literal("list").executes(context -> run(context, () -> list(context))))
            .then(Commands.literal("give")
                .then(Commands.argument("type", ResourceLocationArgument.id())
                    .suggests((context, builder) -> SharedSuggestionProvider.suggestResource(
                        BuiltInRegistries.ENTITY_TYPE.keySet(), builder))
                    .executes(context -> run(context, () -> give(context, 0, 1.0D, null)))
                    .then(Commands.argument("level", IntegerArgumentType.integer(0, 1000))
                        .executes(context -> run(context, () -> give(
                            context, IntegerArgumentType.getInteger(context, "level"), 1.0D, null)))
                        .then(Commands.argument("multiplier", DoubleArgumentType.doubleArg(0.1D, 1000.0D))
                            .executes(context -> run(context, () -> give(
                                context,
                                IntegerArgumentType.getInteger(context, "level"),
                                DoubleArgumentType.getDouble(context, "multiplier"),
                                null)))
                            .then(Commands.argument("name", StringArgumentType.greedyString())
                                .executes(context -> run(context, () -> give(
                                    context,
                                    IntegerArgumentType.getInteger(context, "level"),
                                    DoubleArgumentType.getDouble(context, "multiplier"),
                                    StringArgumentType.getString(context, "name")))))))))
            .then(Commands.literal("adopt")
                .then(Commands.argument("entity", EntityArgument.entity())
                    .executes(context -> run(context, () -> {
                        // Adopt takes an existing entity into the owner's storage and reports the
                        // UUID that UndeathSummonAdmin returns.
                        UUID id = UndeathSummonAdmin.adopt(
                            owner(context), EntityArgument.getEntity(context, "entity"), actor(context));
                        return "Moved creature " + id + " into storage, preserving its variant and equipment.";
                    }))));

        RequiredArgumentBuilder<CommandSourceStack, UUID> edit = Commands.argument("minion", UuidArgument.uuid())
            .suggests((context, builder) -> {
                ServerPlayer player = owner(context);
                try {
                    return SharedSuggestionProvider.suggest(
                        GodUndeathLogic.minionRoster(player, UndeathSummonAdmin.requireDeath(player))
                            .entries().stream().map(entry -> entry.slotId().toString()),
                        builder);
                } catch (IllegalArgumentException disqualifiedPlayer) {
                    return builder.buildFuture();
                }
            })
            .executes(context -> run(context, () -> inspect(context)));
        LiteralArgumentBuilder<CommandSourceStack> set = Commands.literal("set");
        // One literal per stat name. Each lambda captures its own field string, and
        // UndeathSummonAdmin.number decides what that name changes. All stats share the 0 to 1e100
        // range, for example "set level 5".
        for (String field : new String[] {"level", "xp_multiplier", "xp", "health", "base_health", "base_attack", "base_speed"}) {
            set.then(Commands.literal(field)
                .then(Commands.argument("value", DoubleArgumentType.doubleArg(0.0D, 1.0E100D))
                    .executes(context -> run(context, () -> {
                        UndeathSummonAdmin.number(
                            owner(context), id(context), field,
                            DoubleArgumentType.getDouble(context, "value"), actor(context));
                        return "Updated " + field + " for " + id(context)
                            + ". Reopen or refresh Minion Storage to see the change.";
                    }))));
        }
        edit.then(set);
        edit.then(Commands.literal("rename")
            .then(Commands.argument("name", StringArgumentType.greedyString())
                .executes(context -> run(context, () -> {
                    UndeathSummonAdmin.rename(owner(context), id(context),
                        StringArgumentType.getString(context, "name"), actor(context));
                    return "Renamed " + id(context) + ".";
                }))));
        // Heal takes no arguments. Its message says it restores full health and clears the
        // recovery wait.
        edit.then(Commands.literal("heal").executes(context -> run(context, () -> {
            UndeathSummonAdmin.heal(owner(context), id(context), actor(context));
            return "Fully healed " + id(context) + " and cleared its recovery wait.";
        })));
        LiteralArgumentBuilder<CommandSourceStack> equip = Commands.literal("equip");
        // One literal per equipment slot name, except BODY. The item comes from the main hand of
        // whoever runs the command, which must be a player, not from the owner named in the
        // command.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot == EquipmentSlot.BODY) {
                continue;
            }
            equip.then(Commands.literal(slot.getName()).executes(context -> run(context, () -> {
                ItemStack held = context.getSource().getPlayerOrException().getMainHandItem();
                UndeathSummonAdmin.equip(owner(context), id(context), slot, held, actor(context));
                return "Copied your held item into its " + slot.getName() + " slot. An empty hand clears the slot.";
            })));
        }
        edit.then(equip);
        target.then(edit);
        // The bare "summons" literal prints usage text to the sender only (broadcast false) and
        // returns 1.
        return Commands.literal("summons")
            .requires(source -> source.hasPermission(2))
            .executes(context -> {
                context.getSource().sendSuccess(() -> Component.literal(
                    "/cyrivan summons <player> list | give <type> [level] [xp_multiplier] [name] | adopt <entity>\n"
                        + "/cyrivan summons <player> <minion UUID> set <stat> <value> | rename <name> | heal | equip <slot>\n"
                        + "List entries suggest their edit command. Equipment copies your held item. Grants stay in storage. Backups precede changes."), false);
                return 1;
            })
            .then(target);
    }

    /**
     * Shared by the four give forms. The message echoes the level and multiplier as they were
     * passed in.
     */
    private static String give(
        CommandContext<CommandSourceStack> context,
        int level,
        double multiplier,
        String name
    ) throws CommandSyntaxException, IOException {
        UUID id = UndeathSummonAdmin.give(owner(context),
            ResourceLocationArgument.getId(context, "type"), level, multiplier, name, actor(context));
        return "Granted stored servant " + id + " at level " + level + ", "
            + multiplier + "x XP gain. No creature was spawned.";
    }

    /**
     * The header and entry lines are sent straight to the sender without broadcast. The returned
     * caveat then reaches run, which sends it as the final, broadcast message.
     */
    private static String list(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = owner(context);
        UndeathMinionRosterPacket roster = GodUndeathLogic.minionRoster(
            player, UndeathSummonAdmin.requireDeath(player));
        context.getSource().sendSuccess(() -> Component.literal(player.getGameProfile().getName() + ": "
            + roster.totalCount() + "/" + roster.totalLimit() + " servants, " + roster.activeCount()
            + " loaded/active."), false);
        for (UndeathMinionRosterPacket.Entry entry : roster.entries()) {
            // The trailing space leaves the cursor ready for a subcommand when the click drops
            // this prefix into chat.
            String command = "/cyrivan summons " + player.getGameProfile().getName() + " " + entry.slotId() + " ";
            context.getSource().sendSuccess(() -> Component.literal(entry.name() + " [" + entry.status() + "] Lv "
                + entry.level() + ", " + entry.xpMultiplier() + "x XP, "
                + entry.health() + "/" + entry.maxHealth() + " HP\n" + entry.slotId())
                .withStyle(style -> style.withClickEvent(new ClickEvent(
                    ClickEvent.Action.SUGGEST_COMMAND, command))), false);
        }
        return "Only stored and currently loaded servants are listed. Unloaded or previously lost creatures are not proof of an empty roster.";
    }

    /**
     * A slot ID with no matching roster entry throws IllegalArgumentException, which run reports
     * as a plain failure. Locale.ROOT keeps the decimal separator as '.' whatever the server's
     * locale.
     */
    private static String inspect(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = owner(context);
        UndeathMinionRosterPacket.Entry entry = GodUndeathLogic.minionRoster(player, UndeathSummonAdmin.requireDeath(player))
            .entries().stream().filter(value -> value.slotId().equals(id(context))).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("No matching owned servant was found."));
        return String.format(Locale.ROOT,
            "%s [%s] %s\nType %s, level %d, XP %.2f/%.2f, gain %.3fx, HP %.2f/%.2f, attack %.2f, armor %.2f, speed %.3f",
            entry.name(), entry.status(), entry.slotId(), entry.stats().entityType(), entry.level(),
            entry.stats().experience(), entry.stats().nextLevelExperience(), entry.xpMultiplier(),
            entry.health(), entry.maxHealth(), entry.attack(), entry.stats().armor(),
            entry.stats().movementSpeed());
    }

    /**
     * Reads the "player" argument, so it works only inside nodes below that argument.
     */
    private static ServerPlayer owner(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        return EntityArgument.getPlayer(context, "player");
    }

    /**
     * Valid only in contexts below the "minion" argument. Suggestion and executor lambdas
     * elsewhere in the tree must not call it.
     */
    private static UUID id(CommandContext<CommandSourceStack> context) {
        return UuidArgument.getUuid(context, "minion");
    }

    private static String actor(CommandContext<CommandSourceStack> context) {
        return context.getSource().getTextName();
    }

    /**
     * IllegalArgumentException has to be caught before RuntimeException, its superclass, and its
     * message goes straight to the sender. CommandSyntaxException is not caught here, so it
     * reaches Brigadier as a normal command error.
     */
    private static int run(CommandContext<CommandSourceStack> context, Action action) throws CommandSyntaxException {
        try {
            String result = action.apply();
            context.getSource().sendSuccess(() -> Component.literal(result), true);
            return 1;
        } catch (IllegalArgumentException error) {
            context.getSource().sendFailure(Component.literal(error.getMessage()));
        } catch (IOException error) {
            // The user-facing text says an IOException means the backup failed and no repair was
            // applied, so the full error is logged for the operator.
            CyriVan.LOGGER.error("Summon repair backup failed", error);
            context.getSource().sendFailure(Component.literal("The backup could not be saved. No repair was applied. Check the server log and free disk space."));
        } catch (RuntimeException error) {
            CyriVan.LOGGER.error("Summon repair failed", error);
            context.getSource().sendFailure(Component.literal("This creature could not be repaired. Check the server log before retrying."));
        }
        return 0;
    }

    /**
     * A custom interface instead of Supplier, so actions can throw the checked
     * CommandSyntaxException and IOException that run handles.
     */
    @FunctionalInterface
    private interface Action {
        String apply() throws CommandSyntaxException, IOException;
    }
}
