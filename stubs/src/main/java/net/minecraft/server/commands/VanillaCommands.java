// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.commands.arguments.coordinates.RotationArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.commands.arguments.coordinates.WorldCoordinates;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.GameType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

/**
 * The few vanilla commands that set a scene: /summon, /kill, /setblock, /fillbiome, /give,
 * /tp (/teleport), /time, /effect give and /enchant. Ids are plain resource locations (no block states, item components or NBT).
 */
public final class VanillaCommands {
    private static final DynamicCommandExceptionType UNKNOWN_ENTITY = new DynamicCommandExceptionType(
            id -> Component.translatableWithFallback("argument.resource.not_found", "Can't find element '%s'", id));
    private static final DynamicCommandExceptionType UNKNOWN_BLOCK = new DynamicCommandExceptionType(
            id -> Component.translatableWithFallback("argument.block.id.invalid", "Unknown block type '%s'", id));
    private static final DynamicCommandExceptionType UNKNOWN_BIOME = new DynamicCommandExceptionType(
            id -> Component.translatableWithFallback("argument.resource.not_found", "Can't find element '%s'", id));
    private static final DynamicCommandExceptionType UNKNOWN_DIMENSION = new DynamicCommandExceptionType(
            id -> Component.translatableWithFallback("argument.dimension.invalid", "Unknown dimension '%s'", id));
    private static final DynamicCommandExceptionType UNKNOWN_ITEM = new DynamicCommandExceptionType(
            id -> Component.translatableWithFallback("argument.item.id.invalid", "Unknown item '%s'", id));
    private static final DynamicCommandExceptionType UNKNOWN_ENCHANTMENT = new DynamicCommandExceptionType(
            id -> Component.translatableWithFallback("argument.resource.not_found", "Can't find element '%s'", id));

    private VanillaCommands() { }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("summon").requires(s -> s.hasPermission(2))
                .then(Commands.argument("entity", ResourceLocationArgument.id())
                        .suggests((c, b) -> SharedSuggestionProvider.suggestResource(BuiltInRegistries.ENTITY_TYPE.keySet(), b))
                        .executes(c -> summon(c.getSource(), ResourceLocationArgument.getId(c, "entity"), c.getSource().getPosition()))
                        .then(Commands.argument("pos", Vec3Argument.vec3())
                                .executes(c -> summon(c.getSource(), ResourceLocationArgument.getId(c, "entity"), Vec3Argument.getVec3(c, "pos"))))));
        dispatcher.register(Commands.literal("kill").requires(s -> s.hasPermission(2))
                .executes(c -> kill(c.getSource(), List.of(c.getSource().getEntityOrException())))
                .then(Commands.argument("targets", EntityArgument.entities())
                        .executes(c -> kill(c.getSource(), EntityArgument.getEntities(c, "targets")))));
        dispatcher.register(Commands.literal("setblock").requires(s -> s.hasPermission(2))
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .then(Commands.argument("block", ResourceLocationArgument.id())
                                .suggests((c, b) -> SharedSuggestionProvider.suggestResource(BuiltInRegistries.BLOCK.keySet(), b))
                                .executes(c -> setBlock(c.getSource(), BlockPosArgument.getLoadedBlockPos(c, "pos"), ResourceLocationArgument.getId(c, "block"))))));
        dispatcher.register(Commands.literal("fillbiome").requires(s -> s.hasPermission(2))
                .then(Commands.argument("from", BlockPosArgument.blockPos())
                        .then(Commands.argument("to", BlockPosArgument.blockPos())
                                .then(Commands.argument("biome", ResourceLocationArgument.id())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggestResource(c.getSource().getLevel().registryAccess().registryOrThrow(Registries.BIOME).keySet(), b))
                                        .executes(c -> fillBiome(c.getSource(), BlockPosArgument.getLoadedBlockPos(c, "from"), BlockPosArgument.getLoadedBlockPos(c, "to"),
                                                ResourceLocationArgument.getId(c, "biome")))))));
        dispatcher.register(Commands.literal("give").requires(s -> s.hasPermission(2))
                .then(Commands.argument("targets", EntityArgument.players())
                        .then(Commands.argument("item", ResourceLocationArgument.id())
                                .suggests((c, b) -> SharedSuggestionProvider.suggestResource(BuiltInRegistries.ITEM.keySet(), b))
                                .executes(c -> give(c.getSource(), EntityArgument.getPlayers(c, "targets"), ResourceLocationArgument.getId(c, "item"), 1))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                        .executes(c -> give(c.getSource(), EntityArgument.getPlayers(c, "targets"), ResourceLocationArgument.getId(c, "item"),
                                                IntegerArgumentType.getInteger(c, "count")))))));
        var teleport = dispatcher.register(Commands.literal("teleport").requires(s -> s.hasPermission(2))
                .then(Commands.argument("location", Vec3Argument.vec3())
                        .executes(c -> teleport(c.getSource(), List.of(c.getSource().getEntityOrException()), c.getSource().getLevel(), Vec3Argument.getVec3(c, "location"), null)))
                .then(Commands.argument("destination", EntityArgument.entity())
                        .executes(c -> teleport(c.getSource(), List.of(c.getSource().getEntityOrException()), EntityArgument.getEntity(c, "destination"))))
                .then(Commands.argument("targets", EntityArgument.entities())
                        .then(Commands.argument("location", Vec3Argument.vec3())
                                .executes(c -> teleport(c.getSource(), EntityArgument.getEntities(c, "targets"), c.getSource().getLevel(), Vec3Argument.getVec3(c, "location"), null))
                                .then(Commands.argument("rotation", RotationArgument.rotation())
                                        .executes(c -> teleport(c.getSource(), EntityArgument.getEntities(c, "targets"), c.getSource().getLevel(), Vec3Argument.getVec3(c, "location"),
                                                RotationArgument.getRotation(c, "rotation")))))
                        .then(Commands.argument("destination", EntityArgument.entity())
                                .executes(c -> teleport(c.getSource(), EntityArgument.getEntities(c, "targets"), EntityArgument.getEntity(c, "destination"))))));
        dispatcher.register(Commands.literal("tp").requires(s -> s.hasPermission(2)).redirect(teleport));
        // Only "effect give <targets> <effect>" is accepted here, while vanilla also takes
        // seconds, amplifier and hideParticles arguments and has an effect clear branch.
        dispatcher.register(Commands.literal("effect").requires(s -> s.hasPermission(2))
                .then(Commands.literal("give").then(Commands.argument("targets", EntityArgument.entities())
                        .then(Commands.argument("effect", ResourceLocationArgument.id())
                                .suggests((c, b) -> SharedSuggestionProvider.suggestResource(BuiltInRegistries.MOB_EFFECT.keySet(), b))
                                .executes(c -> effect(c.getSource(), EntityArgument.getEntities(c, "targets"), ResourceLocationArgument.getId(c, "effect")))))));
        dispatcher.register(Commands.literal("enchant").requires(s -> s.hasPermission(2))
                .then(Commands.argument("targets", EntityArgument.entities())
                        .then(Commands.argument("enchantment", ResourceLocationArgument.id())
                                .suggests((c, b) -> SharedSuggestionProvider.suggestResource(c.getSource().getLevel().registryAccess().registryOrThrow(Registries.ENCHANTMENT).keySet(), b))
                                .executes(c -> enchant(c.getSource(), EntityArgument.getEntities(c, "targets"), ResourceLocationArgument.getId(c, "enchantment"), 1))
                                .then(Commands.argument("level", IntegerArgumentType.integer(0))
                                        .executes(c -> enchant(c.getSource(), EntityArgument.getEntities(c, "targets"), ResourceLocationArgument.getId(c, "enchantment"),
                                                IntegerArgumentType.getInteger(c, "level")))))));
        // Only "in <dimension>" and "run" hang off /execute in this stub, unlike vanilla's many
        // execute branches; the dimension is a plain id resolved by dimension().
        var execute = dispatcher.register(Commands.literal("execute").requires(s -> s.hasPermission(2)));
        dispatcher.register(Commands.literal("execute").then(Commands.literal("in").then(Commands.argument("dimension", ResourceLocationArgument.id())
                        .redirect(execute, c -> c.getSource().withLevel(dimension(c.getSource(), ResourceLocationArgument.getId(c, "dimension"))))))
                .then(Commands.literal("run").redirect(dispatcher.getRoot())));
        var gamemode = Commands.literal("gamemode").requires(s -> s.hasPermission(2));
        for (GameType mode : GameType.values()) {
            gamemode.then(Commands.literal(mode.getName()).executes(c -> gameMode(c.getSource(), List.of(c.getSource().getPlayerOrException()), mode))
                    .then(Commands.argument("target", EntityArgument.players()).executes(c -> gameMode(c.getSource(), EntityArgument.getPlayers(c, "target"), mode))));
        }
        dispatcher.register(gamemode);
        // "time set <time>" and "time add <time>" take whole ticks only here, while vanilla's time
        // argument also accepts the d, s and t unit suffixes, so "time set 1d" fails in this stub.
        dispatcher.register(Commands.literal("time").requires(s -> s.hasPermission(2))
                .then(Commands.literal("set")
                        .then(Commands.literal("day").executes(c -> setTime(c.getSource(), 1000)))
                        .then(Commands.literal("noon").executes(c -> setTime(c.getSource(), 6000)))
                        .then(Commands.literal("night").executes(c -> setTime(c.getSource(), 13000)))
                        .then(Commands.literal("midnight").executes(c -> setTime(c.getSource(), 18000)))
                        .then(Commands.argument("time", IntegerArgumentType.integer(0)).executes(c -> setTime(c.getSource(), IntegerArgumentType.getInteger(c, "time")))))
                .then(Commands.literal("add")
                        .then(Commands.argument("time", IntegerArgumentType.integer()).executes(c -> addTime(c.getSource(), IntegerArgumentType.getInteger(c, "time")))))
                .then(Commands.literal("query")
                        .then(Commands.literal("daytime").executes(c -> queryTime(c.getSource(), (int) (c.getSource().getLevel().getDayTime() % 24000L))))
                        .then(Commands.literal("gametime").executes(c -> queryTime(c.getSource(), (int) (c.getSource().getLevel().getGameTime() % 2147483647L))))
                        .then(Commands.literal("day").executes(c -> queryTime(c.getSource(), (int) (c.getSource().getLevel().getDayTime() / 24000L % 2147483647L))))));
    }

    /**
     * Unlike vanilla /summon, this stub does not check that the position lies inside the spawnable
     * world bounds, and a summoned mob gets no finalizeSpawn call.
     */
    private static int summon(CommandSourceStack source, ResourceLocation id, Vec3 pos) throws CommandSyntaxException {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElseThrow(() -> UNKNOWN_ENTITY.create(id));
        ServerLevel level = source.getLevel();
        Entity entity = type.create(level);
        if (entity == null) throw UNKNOWN_ENTITY.create(id);
        entity.moveTo(pos.x, pos.y, pos.z, entity.getYRot(), entity.getXRot());
        if (!level.addFreshEntity(entity)) {
            throw new com.mojang.brigadier.exceptions.SimpleCommandExceptionType(
                    Component.translatableWithFallback("commands.summon.failed.uuid", "Unable to summon entity due to duplicate UUIDs")).create();
        }
        source.sendSuccess(() -> Component.translatableWithFallback("commands.summon.success", "Summoned new %s", entity.getDisplayName()), true);
        return 1;
    }

    /** Gives each living target the effect for 30 seconds (an instant one for a single tick). */
    private static int effect(CommandSourceStack source, Collection<? extends Entity> targets, ResourceLocation id) throws CommandSyntaxException {
        var effect = BuiltInRegistries.MOB_EFFECT.getHolder(id).orElseThrow(() -> UNKNOWN_ENTITY.create(id));
        int duration = effect.value().isInstantenous() ? 1 : 600;
        int given = 0;
        for (Entity entity : targets) {
            if (entity instanceof net.minecraft.world.entity.LivingEntity living
                    && living.addEffect(new net.minecraft.world.effect.MobEffectInstance(effect, duration), source.getEntity())) given++;
        }
        // When no target took the effect, this stub still sends a success message and returns 0,
        // while vanilla throws its give-failed error; vanilla also uses a single-target message
        // for one entity.
        int count = given;
        source.sendSuccess(() -> Component.translatableWithFallback("commands.effect.give.success.multiple", "Applied effect %s to %s targets", id.toString(), count), true);
        return count;
    }

    /** Enchants the main-hand item of each living target that holds one, up to the enchantment's maximum level. */
    private static int enchant(CommandSourceStack source, Collection<? extends Entity> targets, ResourceLocation id, int level) throws CommandSyntaxException {
        var enchantment = source.getLevel().registryAccess().registryOrThrow(Registries.ENCHANTMENT).getHolder(id).orElseThrow(() -> UNKNOWN_ENCHANTMENT.create(id));
        int max = enchantment.value().getMaxLevel();
        if (level > max) {
            throw new com.mojang.brigadier.exceptions.SimpleCommandExceptionType(Component.translatableWithFallback("commands.enchant.failed.level",
                    "%s is higher than the maximum level of %s supported by that enchantment", level, max)).create();
        }
        // Unlike vanilla /enchant, this does not check whether the enchantment fits the item or
        // clashes with its current enchantments: any non-empty main-hand item of a living target
        // is enchanted. Non-living targets are skipped silently, where vanilla reports an error
        // for a single one.
        int enchanted = 0;
        for (Entity entity : targets) {
            if (entity instanceof net.minecraft.world.entity.LivingEntity living && !living.getMainHandItem().isEmpty()) {
                living.getMainHandItem().enchant(enchantment, level);
                enchanted++;
            }
        }
        if (enchanted == 0) {
            throw new com.mojang.brigadier.exceptions.SimpleCommandExceptionType(Component.translatableWithFallback("commands.enchant.failed",
                    "Nothing changed. Targets either have no item in their hands or the enchantment could not be applied")).create();
        }
        int count = enchanted;
        source.sendSuccess(() -> Component.translatableWithFallback("commands.enchant.success.multiple", "Applied enchantment %s to %s entities",
                enchantment.value().description(), count), true);
        return count;
    }

    private static int kill(CommandSourceStack source, Collection<? extends Entity> targets) {
        for (Entity entity : targets) entity.kill();
        if (targets.size() == 1) {
            source.sendSuccess(() -> Component.translatableWithFallback("commands.kill.success.single", "Killed %s", targets.iterator().next().getDisplayName()), true);
        } else {
            source.sendSuccess(() -> Component.translatableWithFallback("commands.kill.success.multiple", "Killed %s entities", targets.size()), true);
        }
        return targets.size();
    }

    private static int setBlock(CommandSourceStack source, BlockPos pos, ResourceLocation id) throws CommandSyntaxException {
        Block block = BuiltInRegistries.BLOCK.getOptional(id).orElseThrow(() -> UNKNOWN_BLOCK.create(id));
        if (!source.getLevel().setBlock(pos, block.defaultBlockState(), 3)) {
            throw new com.mojang.brigadier.exceptions.SimpleCommandExceptionType(
                    Component.translatableWithFallback("commands.setblock.failed", "Could not set the block")).create();
        }
        source.sendSuccess(() -> Component.translatableWithFallback("commands.setblock.success", "Changed the block at %s, %s, %s",
                pos.getX(), pos.getY(), pos.getZ()), true);
        return 1;
    }

    /** Sets the biome of every block column between the corners (the level keeps biomes by column). */
    private static int fillBiome(CommandSourceStack source, BlockPos from, BlockPos to, ResourceLocation id) throws CommandSyntaxException {
        Registry<Biome> biomes = source.getLevel().registryAccess().registryOrThrow(Registries.BIOME);
        source.getLevel().setBiome(from, to, biomes.getHolder(id).orElseThrow(() -> UNKNOWN_BIOME.create(id)));
        // Counts block columns, for example corners 0,0,0 and 3,9,3 give (3+1) × (3+1) = 16
        // whatever the height, whereas vanilla counts the changed 4×4×4 biome cells and refuses
        // volumes over its limit.
        int columns = (Math.abs(to.getX() - from.getX()) + 1) * (Math.abs(to.getZ() - from.getZ()) + 1);
        source.sendSuccess(() -> Component.translatableWithFallback("commands.fillbiome.success.count", "%s biome entries set between %s, %s, %s and %s, %s, %s",
                columns, from.getX(), from.getY(), from.getZ(), to.getX(), to.getY(), to.getZ()), true);
        return columns;
    }

    private static int give(CommandSourceStack source, Collection<ServerPlayer> targets, ResourceLocation id, int count) throws CommandSyntaxException {
        Item item = BuiltInRegistries.ITEM.getOptional(id).orElseThrow(() -> UNKNOWN_ITEM.create(id));
        ItemStack shown = new ItemStack(item, count);
        for (ServerPlayer player : targets) {
            int left = count;
            while (left > 0) {
                // No cap on the total here, while vanilla refuses to give more than 100 full
                // stacks of the item.
                int size = Math.min(left, Math.max(1, item.getDefaultMaxStackSize()));
                left -= size;
                ItemStack stack = new ItemStack(item, size);
                if (!player.getInventory().add(stack) && !stack.isEmpty()) player.drop(stack, false);
            }
        }
        if (targets.size() == 1) {
            source.sendSuccess(() -> Component.translatableWithFallback("commands.give.success.single", "Gave %s %s to %s",
                    count, shown.getDisplayName(), targets.iterator().next().getDisplayName()), true);
        } else {
            source.sendSuccess(() -> Component.translatableWithFallback("commands.give.success.multiple", "Gave %s %s to %s players",
                    count, shown.getDisplayName(), targets.size()), true);
        }
        return targets.size();
    }

    private static ServerLevel dimension(CommandSourceStack source, ResourceLocation id) throws CommandSyntaxException {
        ServerLevel level = source.getServer().getLevel(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, id));
        if (level == null) throw UNKNOWN_DIMENSION.create(id);
        return level;
    }

    /**
     * Always uses the "other" message, even for the source's own player, and returns the number of
     * targets, whereas vanilla returns the number of players whose mode actually changed.
     */
    private static int gameMode(CommandSourceStack source, Collection<ServerPlayer> targets, GameType mode) {
        for (ServerPlayer player : targets) {
            if (player.setGameMode(mode)) {
                source.sendSuccess(() -> Component.translatableWithFallback("commands.gamemode.success.other", "Set %s's game mode to %s",
                        player.getDisplayName(), mode.getLongDisplayName()), true);
            }
        }
        return targets.size();
    }

    /** To an entity: into its level, at its position. */
    private static int teleport(CommandSourceStack source, Collection<? extends Entity> targets, Entity destination) {
        // Reports the destination's coordinates, whereas vanilla's teleport to an entity reports
        // that entity's name.
        return teleport(source, targets, (ServerLevel) destination.level(), destination.position(), null);
    }

    private static int teleport(CommandSourceStack source, Collection<? extends Entity> targets, ServerLevel level, Vec3 pos, WorldCoordinates rotation) {
        for (Entity entity : targets) {
            float yRot = rotation == null ? entity.getYRot() : (float) rotation.x().get(entity.getYRot());
            float xRot = rotation == null ? entity.getXRot() : (float) rotation.y().get(entity.getXRot());
            if (entity instanceof ServerPlayer player && player.connection != null && level == player.level()) {
                player.connection.teleport(pos.x, pos.y, pos.z, yRot, xRot);
            } else {
                entity.teleportTo(level, pos.x, pos.y, pos.z, java.util.Set.of(), yRot, xRot);
            }
        }
        String x = String.format(java.util.Locale.ROOT, "%f", pos.x);
        String y = String.format(java.util.Locale.ROOT, "%f", pos.y);
        String z = String.format(java.util.Locale.ROOT, "%f", pos.z);
        if (targets.size() == 1) {
            source.sendSuccess(() -> Component.translatableWithFallback("commands.teleport.success.location.single", "Teleported %s to %s, %s, %s",
                    targets.iterator().next().getDisplayName(), x, y, z), true);
        } else {
            source.sendSuccess(() -> Component.translatableWithFallback("commands.teleport.success.location.multiple", "Teleported %s entities to %s, %s, %s",
                    targets.size(), x, y, z), true);
        }
        return targets.size();
    }

    private static int setTime(CommandSourceStack source, int time) {
        for (ServerLevel level : source.getServer().getAllLevels()) level.setDayTime(time);
        source.sendSuccess(() -> Component.translatableWithFallback("commands.time.set", "Set the time to %s", time), true);
        return (int) (source.getLevel().getDayTime() % 24000L);
    }

    private static int addTime(CommandSourceStack source, int amount) {
        for (ServerLevel level : source.getServer().getAllLevels()) level.setDayTime(level.getDayTime() + amount);
        int time = (int) (source.getLevel().getDayTime() % 24000L);
        source.sendSuccess(() -> Component.translatableWithFallback("commands.time.set", "Set the time to %s", time), true);
        return time;
    }

    private static int queryTime(CommandSourceStack source, int value) {
        source.sendSuccess(() -> Component.translatableWithFallback("commands.time.query", "The time is %s", value), false);
        return value;
    }

}
