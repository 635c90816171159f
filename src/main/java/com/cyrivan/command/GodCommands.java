package com.cyrivan.command;

import com.cyrivan.data.DivineRole;
import com.cyrivan.data.CyriVanSavedData;
import com.cyrivan.data.CyriVanWorldData;
import com.cyrivan.game.GodEvents;
import com.cyrivan.game.ability.GodAbility;
import com.cyrivan.game.ability.GodGameMode;
import com.cyrivan.game.alignment.GodType;
import com.cyrivan.game.performance.GodServerWorkScheduler;
import com.cyrivan.game.player.GodAlignmentPlayerTickDispatcher;
import com.cyrivan.game.player.form.GodPlayerFormController;
import com.cyrivan.game.player.form.GodPlayerFormResolver;
import com.cyrivan.game.player.form.PlayerFormKind;
import com.cyrivan.game.player.form.PlayerFormSnapshot;
import com.cyrivan.game.spirit.SpiritCultivation;
import com.cyrivan.game.world.FaithAgeLogic;
import com.cyrivan.game.world.FaithAgePolicy;
import com.cyrivan.game.world.GodChurchLogic;
import com.cyrivan.game.world.GodChurchStructureLogic;
import com.cyrivan.game.world.GodGameRules;
import com.cyrivan.game.world.GodTerritoryExpansionPlanner;
import com.cyrivan.game.world.GodTerritoryLifecycle;
import com.cyrivan.registry.GodItems;
import com.cyrivan.world.block.entity.church.ChurchAltarBlockEntity;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * This class registers the /godpower, /bestow, /ban and /cyrivan command trees. All except
 * /godpower require permission level 2. Commands that change state broadcast their feedback to
 * operators, while read-only reports do not.
 */
public final class GodCommands {
    /**
     * Raised whenever GodType.byId finds no match, and the message carries the raw text the user
     * typed.
     */
    private static final DynamicCommandExceptionType UNKNOWN_DIVINITY = new DynamicCommandExceptionType(value -> Component.translatable("cyrivan.command.bestow.invalid", value));

    private GodCommands() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Every RegisterCommandsEvent registers all four roots again on that event's dispatcher.
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // /godpower has no permission check. Its handler still needs a player source.
        dispatcher.register(buildGodPowerCommand());
        dispatcher.register(buildBestowCommand());
        dispatcher.register(buildBanReligionCommand());
        dispatcher.register(buildCyriVanCommand());
    }

    private static LiteralArgumentBuilder<CommandSourceStack> buildGodPowerCommand() {
        LiteralArgumentBuilder<CommandSourceStack> command = Commands.literal("godpower");
        // One literal is added per ability id. Brigadier merges nodes that share a name, so two
        // abilities with the same id would leave the later executes in place.
        for (GodAbility ability : GodAbility.allAbilities()) {
            command.then(Commands.literal(ability.id())
                    .executes(context -> activateAbility(context.getSource(), ability.id())));
        }
        return command;
    }

    private static LiteralArgumentBuilder<CommandSourceStack> buildBestowCommand() {
        // This tree is also reachable as /cyrivan bestow, and both routes take the same argument
        // layout.
        return Commands.literal("bestow")
                .requires(source -> source.hasPermission(2))
                .then(buildBestowTargetsArgument());
    }

    private static LiteralArgumentBuilder<CommandSourceStack> buildCyriVanCommand() {
        return Commands.literal("cyrivan")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("info")
                        .executes(context -> showInfo(context.getSource(), context.getSource().getPlayerOrException()))
                        .then(Commands.argument("target", EntityArgument.player())
                                .executes(context -> showInfo(context.getSource(), EntityArgument.getPlayer(context, "target")))))
                .then(buildAssignmentCommand("death", GodType.UNDEATH))
                .then(buildAssignmentCommand("light", GodType.LIFE))
                .then(buildAssignmentCommand("life", GodType.LIFE))
                .then(buildAssignmentCommand("flora", GodType.PLANT))
                .then(buildAssignmentCommand("plant", GodType.PLANT))
                .then(buildAssignmentCommand("water", GodType.WATER))
                .then(buildAssignmentCommand("wind", GodType.WIND))
                .then(buildAssignmentCommand("fire", GodType.FIRE))
                .then(buildAssignmentCommand("end", GodType.END))
                .then(buildAssignmentCommand("fungal", GodType.FUNGAL))
                .then(buildEssenceCommand("give_death_essence", () -> new ItemStack(GodItems.UNDEATH_ESSENCE.get()),
                        "cyrivan.command.death_essence.received", "cyrivan.command.death_essence.given"))
                .then(buildEssenceCommand("give_light_essence", () -> new ItemStack(GodItems.LIFE_ESSENCE.get()),
                        "cyrivan.command.life_essence.received", "cyrivan.command.life_essence.given"))
                .then(buildEssenceCommand("give_life_essence", () -> new ItemStack(GodItems.LIFE_ESSENCE.get()),
                        "cyrivan.command.life_essence.received", "cyrivan.command.life_essence.given"))
                .then(buildEssenceCommand("give_plant_essence", () -> new ItemStack(GodItems.PLANT_ESSENCE.get()),
                        "cyrivan.command.plant_essence.received", "cyrivan.command.plant_essence.given"))
                .then(buildEssenceCommand("give_water_essence", () -> new ItemStack(GodItems.WATER_ESSENCE.get()),
                        "cyrivan.command.water_essence.received", "cyrivan.command.water_essence.given"))
                .then(buildEssenceCommand("give_fire_essence", () -> new ItemStack(GodItems.FIRE_ESSENCE.get()),
                        "cyrivan.command.fire_essence.received", "cyrivan.command.fire_essence.given"))
                .then(buildEssenceCommand("give_wind_essence", () -> new ItemStack(GodItems.WIND_ESSENCE.get()),
                        "cyrivan.command.wind_essence.received", "cyrivan.command.wind_essence.given"))
                .then(buildEssenceCommand("give_end_essence", () -> new ItemStack(GodItems.END_ESSENCE.get()),
                        "cyrivan.command.end_essence.received", "cyrivan.command.end_essence.given"))
                .then(buildEssenceCommand("give_fungal_essence", () -> new ItemStack(GodItems.FUNGAL_ESSENCE.get()),
                        "cyrivan.command.fungal_essence.received", "cyrivan.command.fungal_essence.given"))
                .then(Commands.literal("clear")
                        .then(Commands.argument("targets", EntityArgument.players())
                                .executes(context -> clearGods(context.getSource(), EntityArgument.getPlayers(context, "targets")))))
                .then(Commands.literal("setlevel")
                        .then(Commands.argument("targets", EntityArgument.players())
                                .then(Commands.argument("level", IntegerArgumentType.integer(0, 20))
                                        .executes(context -> setSpiritLevel(context.getSource(), EntityArgument.getPlayers(context, "targets"),
                                                IntegerArgumentType.getInteger(context, "level"))))))
                .then(Commands.literal("bestow")
                        .then(buildBestowTargetsArgument()))
                .then(Commands.literal("ban")
                        .then(buildBanReligionArgument()))
                .then(Commands.literal("autoassign")
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                                .executes(context -> setAutoAssign(context.getSource(), BoolArgumentType.getBool(context, "enabled")))))
                .then(Commands.literal("spawn_church")
                        .executes(context -> spawnPrototypeChurch(context.getSource(), null))
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(context -> spawnPrototypeChurch(context.getSource(), BlockPosArgument.getLoadedBlockPos(context, "pos")))))
                .then(Commands.literal("altar_xp")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .then(Commands.argument("amount", DoubleArgumentType.doubleArg(0.0D))
                                        .executes(context -> addChurchAltarExperience(
                                                context.getSource(),
                                                BlockPosArgument.getLoadedBlockPos(context, "pos"),
                                                DoubleArgumentType.getDouble(context, "amount"))))))
                .then(buildChurchAltarCommand())
                .then(buildModeCommand())
                .then(Commands.literal("religion_score")
                        .executes(context -> showReligionScores(context.getSource())))
                .then(Commands.literal("performance")
                        .executes(context -> showPerformance(context.getSource())))
                .then(Commands.literal("territory")
                        .then(Commands.literal("inspect")
                                .executes(context -> showTerritoryDiagnostics(context.getSource()))))
                .then(Commands.literal("form")
                        .then(Commands.literal("inspect")
                                .executes(context -> showPlayerForm(context.getSource(), context.getSource().getPlayerOrException()))
                                .then(Commands.argument("target", EntityArgument.player())
                                        .executes(context -> showPlayerForm(context.getSource(), EntityArgument.getPlayer(context, "target"))))))
                .then(Commands.literal("roster")
                        .executes(context -> showRoster(context.getSource())))
                .then(SpiritDreamCommands.build())
                .then(UndeathSummonCommands.build());
    }

    private static LiteralArgumentBuilder<CommandSourceStack> buildBanReligionCommand() {
        // The same divinity argument also hangs under /cyrivan ban.
        return Commands.literal("ban")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("religion")
                        .then(buildBanReligionArgument()));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> buildModeCommand() {
        // Plain "mode" lists the modes, and each mode id as a literal switches to that mode.
        LiteralArgumentBuilder<CommandSourceStack> command = Commands.literal("mode")
                .executes(context -> showModes(context.getSource()));
        for (GodGameMode mode : GodGameMode.values()) {
            command.then(Commands.literal(mode.id())
                    .executes(context -> setMode(context.getSource(), mode)));
        }
        return command;
    }

    private static LiteralArgumentBuilder<CommandSourceStack> buildChurchAltarCommand() {
        return Commands.literal("altar")
                .then(Commands.literal("info")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(context -> showChurchAltarInfo(context.getSource(), BlockPosArgument.getLoadedBlockPos(context, "pos")))))
                .then(Commands.literal("claim")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .then(Commands.argument("divinity", StringArgumentType.word())
                                        .suggests((context, builder) -> suggestDivinities(builder))
                                        .executes(context -> forceClaimChurchAltar(
                                                context.getSource(),
                                                BlockPosArgument.getLoadedBlockPos(context, "pos"),
                                                StringArgumentType.getString(context, "divinity"))))))
                .then(Commands.literal("xp")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .then(Commands.argument("amount", DoubleArgumentType.doubleArg(0.0D))
                                        .executes(context -> addChurchAltarExperience(
                                                context.getSource(),
                                                BlockPosArgument.getLoadedBlockPos(context, "pos"),
                                                DoubleArgumentType.getDouble(context, "amount"))))))
                .then(Commands.literal("level")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .then(Commands.argument("level", IntegerArgumentType.integer(0))
                                        .executes(context -> setChurchAltarLevel(
                                                context.getSource(),
                                                BlockPosArgument.getLoadedBlockPos(context, "pos"),
                                                IntegerArgumentType.getInteger(context, "level"))))))
                .then(Commands.literal("theme")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .then(Commands.argument("power", DoubleArgumentType.doubleArg(0.0D))
                                        .executes(context -> setChurchAltarTheme(
                                                context.getSource(),
                                                BlockPosArgument.getLoadedBlockPos(context, "pos"),
                                                DoubleArgumentType.getDouble(context, "power"))))))
                .then(Commands.literal("clear_invasion")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(context -> clearChurchAltarInvasion(
                                        context.getSource(),
                                        BlockPosArgument.getLoadedBlockPos(context, "pos")))))
                .then(Commands.literal("drain")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(context -> drainChurchAltar(
                                        context.getSource(),
                                        BlockPosArgument.getLoadedBlockPos(context, "pos")))))
                .then(Commands.literal("sync")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(context -> syncChurchAltar(
                                        context.getSource(),
                                        BlockPosArgument.getLoadedBlockPos(context, "pos")))));
    }

    /**
     * Brigadier prefers a matching literal over the word argument, so "random" always picks a
     * random follower assignment and can never be read as a divinity id. Without a trailing "god"
     * the role is FOLLOWER.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, ?> buildBestowTargetsArgument() {
        return Commands.argument("targets", EntityArgument.players())
                .then(Commands.literal("random")
                        .executes(context -> bestowRandomDivinity(context.getSource(), EntityArgument.getPlayers(context, "targets"))))
                .then(Commands.argument("divinity", StringArgumentType.word())
                        .suggests((context, builder) -> suggestDivinities(builder))
                        .executes(context -> bestowDivinity(context.getSource(), EntityArgument.getPlayers(context, "targets"), StringArgumentType.getString(context, "divinity"), DivineRole.FOLLOWER))
                        .then(Commands.literal("god")
                                .executes(context -> bestowDivinity(context.getSource(), EntityArgument.getPlayers(context, "targets"), StringArgumentType.getString(context, "divinity"), DivineRole.GOD))));
    }

    private static RequiredArgumentBuilder<CommandSourceStack, ?> buildBanReligionArgument() {
        return Commands.argument("divinity", StringArgumentType.word())
                .suggests((context, builder) -> suggestDivinities(builder))
                .executes(context -> banReligion(context.getSource(), StringArgumentType.getString(context, "divinity")));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> buildAssignmentCommand(String literal, GodType godType) {
        return Commands.literal(literal)
                .then(Commands.argument("targets", EntityArgument.players())
                            .executes(context -> assignGod(context.getSource(), EntityArgument.getPlayers(context, "targets"), godType)));
    }

    /**
     * The Supplier gives each target a fresh ItemStack. Inventory.add can change the stack it is
     * given, so one shared instance could not be handed to several players.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildEssenceCommand(String literal, Supplier<ItemStack> stackFactory,
            String receivedMessageKey, String givenMessageKey) {
        return Commands.literal(literal)
                .then(Commands.argument("targets", EntityArgument.players())
                            .executes(context -> giveEssence(context.getSource(), EntityArgument.getPlayers(context, "targets"), stackFactory,
                                    receivedMessageKey, givenMessageKey)));
    }

    private static int showInfo(CommandSourceStack source, ServerPlayer target) {
        // Alignment is read from the target's own level, where the other handlers use the
        // overworld.
        CyriVanSavedData data = CyriVanSavedData.get(target.serverLevel());
        Component assigned = data.getAlignment(target.getUUID())
                .map(alignment -> Component.translatable(alignment.role() == DivineRole.GOD
                        ? "cyrivan.role.god"
                        : "cyrivan.role.follower", alignment.godType().displayName()))
                .orElse(Component.translatable("cyrivan.god.none"));
        source.sendSuccess(() -> Component.translatable("cyrivan.command.info", target.getGameProfile().getName(), assigned), false);
        return 1;
    }

    private static int activateAbility(CommandSourceStack source, String abilityId) throws CommandSyntaxException {
        return GodEvents.activateAbility(source.getPlayerOrException(), abilityId);
    }

    private static int showTerritoryDiagnostics(CommandSourceStack source) {
        GodTerritoryLifecycle.Diagnostics diagnostics = GodTerritoryLifecycle.inspect(source.getServer());
        source.sendSuccess(() -> Component.literal("Territories: " + diagnostics.nodes() + " total, "
                + diagnostics.healthyLoadedNodes() + " healthy loaded, " + diagnostics.orphanedLoadedNodes()
                + " orphaned loaded, " + diagnostics.unloadedNodes() + " unloaded"), false);
        source.sendSuccess(() -> Component.literal("Defenders: " + diagnostics.loadedDefenders() + " loaded, "
                + diagnostics.orphanedDefenders() + " orphaned"), false);
        source.sendSuccess(() -> Component.literal("Deferred cleanup: " + diagnostics.cleanupJobs() + " jobs, "
                + diagnostics.pendingCleanupChunks() + " chunks remaining"), false);
        source.sendSuccess(() -> Component.literal("Expansion: " + diagnostics.constrainedTerritories() + " constrained, "
                + diagnostics.overlappingTerritories() + " legacy overlapping nodes"), false);
        source.sendSuccess(() -> Component.literal("Military: " + diagnostics.militaryActive() + "/"
                + diagnostics.militaryCapacity() + " loaded slots used, " + diagnostics.militaryExcess()
                + " excess; roles " + diagnostics.sentinels() + " sentinel, " + diagnostics.hunters()
                + " hunter, " + diagnostics.temporaryDefenders() + " temporary"), false);
        // The result counts orphaned loaded nodes plus orphaned defenders, so a stored result of 0
        // means neither kind was found.
        return diagnostics.orphanedLoadedNodes() + diagnostics.orphanedDefenders();
    }

    private static CompletableFuture<Suggestions> suggestDivinities(SuggestionsBuilder builder) {
        return SharedSuggestionProvider.suggest(Arrays.stream(GodType.values())
                .map(type -> type == GodType.PLANT ? "flora" : type.id()), builder);
    }

    private static int assignGod(CommandSourceStack source, Collection<ServerPlayer> targets, GodType godType) {
        CyriVanSavedData data = CyriVanSavedData.get(source.getServer().overworld());
        int changed = 0;
        for (ServerPlayer target : targets) {
            // This sets the GOD role for every target. Unlike bestowDivinity, it leaves the
            // pantheon mortal flag untouched.
            data.setGod(target.getUUID(), godType);
            // The refresh runs after the saved-data write, so the player's state is rebuilt from
            // the new assignment.
            GodEvents.refreshPlayerState(target);
            target.sendSystemMessage(Component.translatable("cyrivan.assignment.assigned_god", godType.displayName()));
            changed++;
        }
        // A copy is needed because the message lambda can only capture an effectively final local.
        int total = changed;
        source.sendSuccess(() -> Component.translatable("cyrivan.command.assigned", total, godType.displayName()), true);
        return changed;
    }

    private static int giveEssence(CommandSourceStack source, Collection<ServerPlayer> targets, Supplier<ItemStack> stackFactory,
            String receivedMessageKey, String givenMessageKey) {
        int changed = 0;
        for (ServerPlayer target : targets) {
            ItemStack stack = stackFactory.get();
            // add returns false when the stack could not be fully stored. Whatever is left in the
            // stack is then dropped at the player's position.
            boolean inserted = target.getInventory().add(stack);
            if (!inserted) {
                target.drop(stack, false);
            }
            target.sendSystemMessage(Component.translatable(receivedMessageKey));
            changed++;
        }
        int total = changed;
        source.sendSuccess(() -> Component.translatable(givenMessageKey, total), true);
        return changed;
    }

    private static int bestowRandomDivinity(CommandSourceStack source, Collection<ServerPlayer> targets) {
        CyriVanSavedData data = CyriVanSavedData.get(source.getServer().overworld());
        int changed = 0;
        for (ServerPlayer target : targets) {
            // A new random type is drawn per target, so one command can spread players across
            // different religions. Everyone becomes a follower.
            GodType randomGod = GodType.random();
            data.setFollower(target.getUUID(), randomGod);
            GodEvents.refreshPlayerState(target);
            target.sendSystemMessage(Component.translatable("cyrivan.assignment.assigned_follower", randomGod.displayName()));
            changed++;
        }
        int total = changed;
        source.sendSuccess(() -> Component.translatable("cyrivan.command.bestow.random", total), true);
        return changed;
    }

    private static int bestowDivinity(CommandSourceStack source, Collection<ServerPlayer> targets, String divinityId, DivineRole role)
            throws CommandSyntaxException {
        // An unknown id throws before any player is touched, so a bad divinity changes nobody.
        GodType godType = GodType.byId(divinityId)
                .orElseThrow(() -> UNKNOWN_DIVINITY.create(divinityId));
        CyriVanSavedData data = CyriVanSavedData.get(source.getServer().overworld());
        CyriVanWorldData worldData = CyriVanWorldData.get(source.getServer().overworld());
        int changed = 0;
        for (ServerPlayer target : targets) {
            if (role == DivineRole.GOD) {
                data.setGod(target.getUUID(), godType);
                target.sendSystemMessage(Component.translatable("cyrivan.assignment.assigned_god", godType.displayName()));
            } else {
                data.setFollower(target.getUUID(), godType);
                target.sendSystemMessage(Component.translatable("cyrivan.assignment.assigned_follower", godType.displayName()));
            }
            // Every bestowed target, god or follower, has the pantheon mortal flag cleared.
            worldData.setPantheonMortal(target.getUUID(), false);
            GodEvents.refreshPlayerState(target);
            changed++;
        }
        int total = changed;
        source.sendSuccess(() -> Component.translatable(role == DivineRole.GOD
                ? "cyrivan.command.bestow.type"
                : "cyrivan.command.bestow.type_follower", total, godType.displayName()), true);
        return changed;
    }

    private static int clearGods(CommandSourceStack source, Collection<ServerPlayer> targets) {
        CyriVanSavedData data = CyriVanSavedData.get(source.getServer().overworld());
        int changed = 0;
        for (ServerPlayer target : targets) {
            data.clearGod(target.getUUID());
            GodEvents.refreshPlayerState(target);
            target.sendSystemMessage(Component.translatable("cyrivan.assignment.cleared"));
            changed++;
        }
        int total = changed;
        source.sendSuccess(() -> Component.translatable("cyrivan.command.cleared", total), true);
        return changed;
    }

    private static int setSpiritLevel(CommandSourceStack source, Collection<ServerPlayer> targets, int level) {
        int changed = 0;
        for (ServerPlayer target : targets) {
            if (SpiritCultivation.setLevelForCurrentFaith(target, level)) changed++;
        }
        int total = changed;
        source.sendSuccess(() -> Component.literal("Set the spirit realm of " + total + " players to " + level + "."), true);
        return changed;
    }

    private static int setAutoAssign(CommandSourceStack source, boolean enabled) {
        CyriVanSavedData data = CyriVanSavedData.get(source.getServer().overworld());
        // The setting is stored in the overworld's saved data, so it applies server-wide.
        data.setAutoAssignOnLogin(enabled);
        source.sendSuccess(() -> Component.translatable("cyrivan.command.autoassign", enabled), true);
        return 1;
    }

    private static int setMode(CommandSourceStack source, GodGameMode mode) {
        // The mode is kept in the server game rules, not in the mod's saved data.
        GodGameRules.setMode(source.getServer().getGameRules(), mode);
        source.sendSuccess(() -> Component.literal("God Games mode set to ")
                .append(mode.displayName()), true);
        return 1;
    }

    private static int spawnPrototypeChurch(CommandSourceStack source, BlockPos requestedPos) throws CommandSyntaxException {
        ServerLevel level = source.getLevel();
        // The caller must be a player even when an explicit position is given, so console and
        // other non-player sources fail here.
        ServerPlayer player = source.getPlayerOrException();
        BlockPos center = requestedPos != null
                ? requestedPos
                : player.blockPosition().relative(player.getDirection(), 6);
        // A false result is reported as a failed structure load, and the command returns 0 without
        // building anything.
        if (!GodChurchStructureLogic.buildPrototypeChurch(level, center)) {
            source.sendFailure(Component.literal("Could not load cyrivan:church structure."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Spawned prototype church at ")
                .append(Component.literal(center.getX() + " " + center.getY() + " " + center.getZ())), true);
        return 1;
    }

    private static int addChurchAltarExperience(CommandSourceStack source, BlockPos pos, double amount) {
        ServerLevel level = source.getLevel();
        if (level.getBlockEntity(pos) instanceof ChurchAltarBlockEntity altar) {
            // The old level is read before the XP is added so the report can show "old -> new".
            int oldLevel = altar.level();
            GodChurchLogic.addQuestExperience(level, altar, amount);
            source.sendSuccess(() -> Component.literal("Added ")
                    .append(Component.literal(Double.toString(amount)))
                    .append(Component.literal(" base altar XP. Level "))
                    .append(Component.literal(oldLevel + " -> " + altar.level()))
                    .append(Component.literal(", multiplier x"))
                    .append(Component.literal(String.format(Locale.ROOT, "%.2f", altar.experienceMultiplier()))), true);
            return 1;
        }
        source.sendFailure(Component.literal("No church altar found at that position."));
        return 0;
    }

    private static int showChurchAltarInfo(CommandSourceStack source, BlockPos pos) {
        ServerLevel level = source.getLevel();
        if (level.getBlockEntity(pos) instanceof ChurchAltarBlockEntity altar) {
            // A null god type shows as "unclaimed", and a null invasion type shows as "none".
            Component owner = altar.godType() == null ? Component.literal("unclaimed") : altar.godType().displayName();
            Component invasion = altar.invasionGodType() == null ? Component.literal("none") : altar.invasionGodType().displayName();
            source.sendSuccess(() -> Component.literal("Church altar at ")
                    .append(Component.literal(pos.getX() + " " + pos.getY() + " " + pos.getZ()))
                    .append(Component.literal(" | owner: "))
                    .append(owner)
                    .append(Component.literal(" | level: " + altar.level()))
                    .append(Component.literal(" | radius: " + altar.territoryRadius()))
                    .append(Component.literal(" | XP: " + formatCommandDouble(altar.experience()) + "/" + altar.nextLevelExperience()))
                    .append(Component.literal(" | quest x" + formatCommandDouble(altar.experienceMultiplier())))
                    .append(Component.literal(" | theme: " + formatCommandDouble(altar.territoryThemePower())))
                    .append(Component.literal(" | offering: " + formatCommandDouble(altar.offeringQuestProgress()) + "/"
                            + formatCommandDouble(altar.offeringQuestTarget())))
                    .append(Component.literal(" | invasion: "))
                    .append(invasion)
                    .append(Component.literal(" " + formatCommandDouble(altar.invasionFaith()) + "/" + altar.takeoverRequiredFaith())), false);
            return 1;
        }
        source.sendFailure(Component.literal("No church altar found at that position."));
        return 0;
    }

    private static int forceClaimChurchAltar(CommandSourceStack source, BlockPos pos, String divinityId) throws CommandSyntaxException {
        ServerLevel level = source.getLevel();
        if (level.getBlockEntity(pos) instanceof ChurchAltarBlockEntity altar) {
            // The divinity id is checked only after an altar is found at pos. With no altar there,
            // an unknown id still reports "No church altar found".
            GodType godType = GodType.byId(divinityId)
                    .orElseThrow(() -> UNKNOWN_DIVINITY.create(divinityId));
            // Non-player sources such as the console claim the altar with a null owner id.
            UUID ownerId = source.getEntity() instanceof ServerPlayer player ? player.getUUID() : null;
            altar.forceClaimForTesting(godType, ownerId);
            // Territory is ensured after the claim because it depends on the altar's new god type.
            GodChurchLogic.ensureChurchTerritory(level, altar);
            source.sendSuccess(() -> Component.literal("Forced altar claim to ").append(godType.displayName()), true);
            return 1;
        }
        source.sendFailure(Component.literal("No church altar found at that position."));
        return 0;
    }

    private static int setChurchAltarLevel(CommandSourceStack source, BlockPos pos, int levelValue) {
        ServerLevel level = source.getLevel();
        if (level.getBlockEntity(pos) instanceof ChurchAltarBlockEntity altar) {
            int oldLevel = altar.level();
            altar.setLevelForTesting(levelValue);
            // resize is null for an unclaimed altar. In that case the report says "unclaimed"
            // instead of a resize status.
            GodTerritoryExpansionPlanner.ResizeResult resize = GodChurchLogic.resizeChurchTerritoryForAdmin(level, altar);
            // The actual radius comes from the level and can differ from the requested
            // altar.territoryRadius(), so both are reported.
            int radius = GodChurchLogic.actualTerritoryRadius(level, altar);
            source.sendSuccess(() -> Component.literal("Set altar level " + oldLevel + " -> " + altar.level()
                    + ". Radius " + radius + " (requested " + altar.territoryRadius() + ", "
                    + (resize == null ? "unclaimed" : resize.status().name().toLowerCase(Locale.ROOT)) + ")."), true);
            return 1;
        }
        source.sendFailure(Component.literal("No church altar found at that position."));
        return 0;
    }

    private static int setChurchAltarTheme(CommandSourceStack source, BlockPos pos, double themePower) {
        if (source.getLevel().getBlockEntity(pos) instanceof ChurchAltarBlockEntity altar) {
            altar.setThemePowerForTesting(themePower);
            // The reported theme power and multiplier are read back from the altar after the set,
            // not echoed from the argument.
            source.sendSuccess(() -> Component.literal("Set altar theme power to ")
                    .append(Component.literal(formatCommandDouble(altar.territoryThemePower())))
                    .append(Component.literal(", multiplier x"))
                    .append(Component.literal(formatCommandDouble(altar.experienceMultiplier()))), true);
            return 1;
        }
        source.sendFailure(Component.literal("No church altar found at that position."));
        return 0;
    }

    private static int clearChurchAltarInvasion(CommandSourceStack source, BlockPos pos) {
        if (source.getLevel().getBlockEntity(pos) instanceof ChurchAltarBlockEntity altar) {
            altar.clearInvasionForTesting();
            source.sendSuccess(() -> Component.literal("Cleared altar invasion pressure."), true);
            return 1;
        }
        source.sendFailure(Component.literal("No church altar found at that position."));
        return 0;
    }

    private static int drainChurchAltar(CommandSourceStack source, BlockPos pos) {
        if (source.getLevel().getBlockEntity(pos) instanceof ChurchAltarBlockEntity altar) {
            altar.drainCompletelyForTesting();
            // Drain is the only altar command whose message says the altar can now be broken.
            source.sendSuccess(() -> Component.literal("Drained altar faith. The altar can now be broken."), true);
            return 1;
        }
        source.sendFailure(Component.literal("No church altar found at that position."));
        return 0;
    }

    private static int syncChurchAltar(CommandSourceStack source, BlockPos pos) {
        ServerLevel level = source.getLevel();
        if (level.getBlockEntity(pos) instanceof ChurchAltarBlockEntity altar) {
            GodChurchLogic.syncChurchAltar(level, altar);
            // Feedback is not broadcast because syncing changes no stored altar state.
            source.sendSuccess(() -> Component.literal("Synced altar state to nearby clients."), false);
            return 1;
        }
        source.sendFailure(Component.literal("No church altar found at that position."));
        return 0;
    }

    /**
     * Values within 0.001 of a whole number print without decimals, and everything else prints
     * with two places. For example, 2.9996 prints "3", -0.0004 prints "0", and 2.5 prints "2.50".
     * Locale.ROOT keeps the decimal point a '.' whatever the server locale.
     */
    private static String formatCommandDouble(double value) {
        if (Math.abs(value - Math.rint(value)) < 0.001D) {
            return Integer.toString((int) Math.rint(value));
        }
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static int showModes(CommandSourceStack source) {
        GodGameMode currentMode = GodGameRules.getMode(source.getServer());
        source.sendSuccess(() -> Component.literal("Current God Games mode: ").append(currentMode.displayName()), false);
        for (GodGameMode mode : GodGameMode.values()) {
            source.sendSuccess(() -> Component.literal("/cyrivan mode " + mode.id() + " - ").append(mode.description()), false);
        }
        // Returns the number of modes listed, not counting the current-mode line.
        return GodGameMode.values().length;
    }

    private static int showRoster(CommandSourceStack source) {
        CyriVanSavedData data = CyriVanSavedData.get(source.getServer().overworld());
        // Only online players with an alignment are listed. Each key is a distinct player object,
        // so toMap cannot hit a duplicate key. getAlignment runs twice per player, once to filter
        // and once to read.
        Map<net.minecraft.server.level.ServerPlayer, CyriVanSavedData.DivineAlignment> onlineAssignments = source.getServer().getPlayerList().getPlayers().stream()
                .filter(player -> data.getAlignment(player.getUUID()).isPresent())
                .collect(Collectors.toMap(player -> player, player -> data.getAlignment(player.getUUID()).orElseThrow()));

        if (onlineAssignments.isEmpty()) {
            source.sendSuccess(() -> Component.translatable("cyrivan.command.roster.empty"), false);
            return 1;
        }

        source.sendSuccess(() -> Component.translatable("cyrivan.command.roster.header"), false);
        // Sorting uses the lower-cased profile name, so the order ignores case.
        onlineAssignments.entrySet().stream()
                .sorted(Comparator.comparing(entry -> entry.getKey().getGameProfile().getName().toLowerCase(Locale.ROOT)))
                .forEach(entry -> source.sendSuccess(() -> Component.translatable(
                        "cyrivan.command.roster.entry",
                        entry.getKey().getGameProfile().getName(),
                        Component.translatable(entry.getValue().role() == DivineRole.GOD
                                ? "cyrivan.role.god"
                                : "cyrivan.role.follower", entry.getValue().godType().displayName())), false));
        // An empty roster also returns 1, so the result cannot tell "nobody assigned" apart from a
        // single entry.
        return onlineAssignments.size();
    }

    private static int showReligionScores(CommandSourceStack source) {
        CyriVanSavedData data = CyriVanSavedData.get(source.getServer().overworld());
        // Scores are ordered highest total first. The sort is stable, so ties keep the order of
        // religionScores().values().
        List<CyriVanSavedData.ReligionScore> scores = data.religionScores().values().stream()
                .sorted(Comparator.comparingDouble(CyriVanSavedData.ReligionScore::totalScore).reversed())
                .toList();
        GodType leader = data.leadingReligion().orElse(null);

        source.sendSuccess(() -> Component.literal("Religion scoreboard"), false);
        for (int i = 0; i < scores.size(); i++) {
            CyriVanSavedData.ReligionScore score = scores.get(i);
            int rank = i + 1;
            FaithAgePolicy.Status age = FaithAgeLogic
                    .status(source.getServer().overworld(), score.godType());
            // An active Age marker takes precedence over the leader marker. When there is no
            // leading religion, leader is null and only active Ages get a marker.
            Component leaderMarker = age.active()
                    ? Component.literal(" <- Age active")
                    : score.godType() == leader
                    ? Component.literal(" <- leading; Age requires score "
                    + formatCommandDouble(age.requirements().minimumReligionScore())
                    + ", " + age.requirements().minimumAnchorAltars() + " altars at level "
                    + age.requirements().minimumAnchorLevel() + ", capital level "
                    + age.requirements().capitalAltarLevel())
                    : Component.empty();
            source.sendSuccess(() -> Component.literal(rank + ". ")
                    .append(score.godType().displayName())
                    .append(Component.literal(": " + formatCommandDouble(score.totalScore())))
                    .append(Component.literal(" (altars " + formatCommandDouble(score.altarScore())
                            + " from " + score.altarCount()
                            + ", followers " + formatCommandDouble(score.followerScore())
                            + " from " + score.followerCount() + " followers/" + score.godCount() + " gods)"))
                    .append(leaderMarker), false);
        }
        // The header line is sent even when there are no scores, in which case the result is 0.
        return scores.size();
    }

    private static int showPerformance(CommandSourceStack source) {
        GodServerWorkScheduler.Snapshot snapshot = GodServerWorkScheduler.snapshot(source.getServer());
        source.sendSuccess(() -> Component.literal("God Games work queue: " + snapshot.queued()
                + " queued " + snapshot.queuedByCategory() + ", last tick " + snapshot.lastExecuted()
                + " jobs / " + formatCommandDouble(snapshot.lastDurationNanos() / 1_000_000.0D)
                + " ms, longest " + formatCommandDouble(snapshot.longestDurationNanos() / 1_000_000.0D)
                + " ms, failures " + snapshot.totalFailures()), false);
        Map<GodType, GodAlignmentPlayerTickDispatcher.Timing> alignmentTimings =
                GodAlignmentPlayerTickDispatcher.snapshot(source.getServer());
        // The religion tick line is skipped entirely when no timings have been recorded.
        if (!alignmentTimings.isEmpty()) {
            String timingSummary = alignmentTimings.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .map(entry -> entry.getKey().id() + " "
                            + formatCommandDouble(entry.getValue().averageNanos() / 1_000.0D) + " us avg/"
                            + formatCommandDouble(entry.getValue().longestNanos() / 1_000.0D) + " us max ("
                            + entry.getValue().samples() + ")")
                    .collect(Collectors.joining(", "));
            source.sendSuccess(() -> Component.literal("Religion player ticks: " + timingSummary), false);
        }
        return 1;
    }

    private static int showPlayerForm(CommandSourceStack source, ServerPlayer player) {
        PlayerFormSnapshot current =
                GodPlayerFormResolver.snapshot(player);
        List<PlayerFormKind> active =
                GodPlayerFormResolver.activeForms(player);
        GodPlayerFormController.TransitionRecord transition =
                GodPlayerFormController.lastTransition(player);
        source.sendSuccess(() -> Component.literal("Form for " + player.getGameProfile().getName()
                + ": resolved=" + current.kind().name().toLowerCase(Locale.ROOT)
                + " dimensions=" + formatCommandDouble(current.width()) + "x"
                + formatCommandDouble(current.height())
                + " eye=" + formatCommandDouble(current.eyeHeight())
                + ", active=" + active + (active.size() > 1 ? " [CONFLICT]" : "")), false);
        // No second line is sent when no transition has been recorded for the player.
        if (transition != null) {
            source.sendSuccess(() -> Component.literal("Last transition: " + transition.reason()
                    + " " + transition.before().kind() + " -> " + transition.after().kind()
                    + " at game time " + transition.gameTime()), false);
        }
        return 1;
    }

    private static int banReligion(CommandSourceStack source, String divinityId) throws CommandSyntaxException {
        GodType godType = GodType.byId(divinityId)
                .orElseThrow(() -> UNKNOWN_DIVINITY.create(divinityId));
        CyriVanWorldData worldData = CyriVanWorldData.get(source.getServer().overworld());
        // banDivinity reports whether the ban is new, and that only selects the message. The
        // command returns 1 either way.
        boolean changed = worldData.banDivinity(godType.id());
        source.sendSuccess(() -> Component.translatable(changed
                ? "cyrivan.command.religion_banned"
                : "cyrivan.command.religion_banned_already", godType.displayName()), true);
        return 1;
    }
}
