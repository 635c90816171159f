// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

public class UuidArgument implements ArgumentType<UUID> {
    public static final SimpleCommandExceptionType ERROR_INVALID_UUID = new SimpleCommandExceptionType(
            Component.translatableWithFallback("argument.uuid.invalid", "Invalid UUID"));
    private static final Collection<String> EXAMPLES = List.of("dd12be42-52a9-4a91-a8a1-11c01849e498");

    public static UuidArgument uuid() { return new UuidArgument(); }

    public static UUID getUuid(CommandContext<CommandSourceStack> context, String name) { return context.getArgument(name, UUID.class); }

    @Override
    public UUID parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && (Character.digit(reader.peek(), 16) >= 0 || reader.peek() == '-')) reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        try {
            // Unlike the game, this stub requires exactly 36 characters, so short forms that
            // UUID.fromString accepts, such as 1-2-3-4-5, fail here.
            if (text.length() != 36) throw new IllegalArgumentException(text);
            return UUID.fromString(text);
        } catch (IllegalArgumentException e) {
            reader.setCursor(start);
            throw ERROR_INVALID_UUID.createWithContext(reader);
        }
    }

    @Override public Collection<String> getExamples() { return EXAMPLES; }
}
