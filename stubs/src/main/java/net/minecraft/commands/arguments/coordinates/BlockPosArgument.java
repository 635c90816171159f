// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

/** A block position: three integers, each absolute or ~relative to the source. */
public class BlockPosArgument implements ArgumentType<Coordinates> {
    private static final Collection<String> EXAMPLES = List.of("0 0 0", "~ ~ ~", "~1 ~-5 ~");
    public static final SimpleCommandExceptionType ERROR_NOT_LOADED = new SimpleCommandExceptionType(
            Component.translatableWithFallback("argument.pos.unloaded", "That position is not loaded"));
    public static final SimpleCommandExceptionType ERROR_OUT_OF_WORLD = new SimpleCommandExceptionType(
            Component.translatableWithFallback("argument.pos.outofworld", "That position is out of this world!"));
    public static final SimpleCommandExceptionType ERROR_OUT_OF_BOUNDS = new SimpleCommandExceptionType(
            Component.translatableWithFallback("argument.pos.outofbounds", "That position is outside the allowed boundaries."));

    public static BlockPosArgument blockPos() { return new BlockPosArgument(); }

    public static BlockPos getLoadedBlockPos(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return getLoadedBlockPos(context, context.getSource().getLevel(), name);
    }

    public static BlockPos getLoadedBlockPos(CommandContext<CommandSourceStack> context, ServerLevel level, String name) throws CommandSyntaxException {
        BlockPos pos = getBlockPos(context, name);
        if (!level.isLoaded(pos)) throw ERROR_NOT_LOADED.create();
        if (pos.getY() < level.getMinBuildHeight() || pos.getY() >= level.getMaxBuildHeight()) throw ERROR_OUT_OF_WORLD.create();
        return pos;
    }

    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).getBlockPos(context.getSource());
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        // This stub reads only world coordinates, so a leading ^ fails with the mixed-type error;
        // the game parses ^ ^ ^ here as local coordinates.
        return WorldCoordinates.parseInt(reader);
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        // Only ~ ~ ~ is suggested here; the game also offers the coordinates of the block the
        // player is looking at.
        if ("~ ~ ~".startsWith(builder.getRemaining())) builder.suggest("~ ~ ~");
        return builder.buildFuture();
    }

    @Override public Collection<String> getExamples() { return EXAMPLES; }
}
