// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * One or more entities or players: a player name, a UUID, or @p @a @r @s @e @n with the one
 * option type= (a leading ! negates it).
 */
public class EntityArgument implements ArgumentType<EntitySelector> {
    private static Component text(String key, String english) { return Component.translatableWithFallback(key, english); }

    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_ENTITY = new SimpleCommandExceptionType(
            text("argument.entity.toomany", "Only one entity is allowed, but the provided selector allows more than one"));
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_PLAYER = new SimpleCommandExceptionType(
            text("argument.player.toomany", "Only one player is allowed, but the provided selector allows more than one"));
    public static final SimpleCommandExceptionType ERROR_ONLY_PLAYERS_ALLOWED = new SimpleCommandExceptionType(
            text("argument.player.entities", "Only players may be affected by this command, but the provided selector includes entities"));
    public static final SimpleCommandExceptionType NO_ENTITIES_FOUND = new SimpleCommandExceptionType(text("argument.entity.notfound.entity", "No entity was found"));
    public static final SimpleCommandExceptionType NO_PLAYERS_FOUND = new SimpleCommandExceptionType(text("argument.entity.notfound.player", "No player was found"));
    public static final SimpleCommandExceptionType ERROR_SELECTORS_NOT_ALLOWED = new SimpleCommandExceptionType(text("argument.entity.selector.not_allowed", "Selector not allowed"));
    public static final SimpleCommandExceptionType ERROR_INVALID_NAME_OR_UUID = new SimpleCommandExceptionType(text("argument.entity.invalid", "Invalid name or UUID"));
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_SELECTOR = new DynamicCommandExceptionType(
            type -> Component.translatableWithFallback("argument.entity.selector.unknown", "Unknown selector type '%s'", type));
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_OPTION = new DynamicCommandExceptionType(
            option -> Component.translatableWithFallback("argument.entity.options.unknown", "Unknown option '%s'", option));
    public static final DynamicCommandExceptionType ERROR_INVALID_OPTION = new DynamicCommandExceptionType(
            value -> Component.translatableWithFallback("argument.entity.options.valueless", "Expected value for option '%s'", value));

    private static final Collection<String> EXAMPLES = List.of("Player", "0123", "@e", "@e[type=foo]", "dd12be42-52a9-4a91-a8a1-11c01849e498");

    private final boolean single;
    private final boolean playersOnly;

    protected EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    public static EntityArgument entity() { return new EntityArgument(true, false); }
    public static EntityArgument entities() { return new EntityArgument(false, false); }
    public static EntityArgument player() { return new EntityArgument(true, true); }
    public static EntityArgument players() { return new EntityArgument(false, true); }

    public static Entity getEntity(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSingleEntity(context.getSource());
    }

    public static Collection<? extends Entity> getEntities(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        Collection<? extends Entity> found = getOptionalEntities(context, name);
        if (found.isEmpty()) throw NO_ENTITIES_FOUND.create();
        return found;
    }

    public static Collection<? extends Entity> getOptionalEntities(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findEntities(context.getSource());
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<ServerPlayer> found = context.getArgument(name, EntitySelector.class).findPlayers(context.getSource());
        if (found.isEmpty()) throw NO_PLAYERS_FOUND.create();
        return found;
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        EntitySelector selector = reader.canRead() && reader.peek() == '@' ? parseSelector(reader) : parseNameOrUuid(reader);
        if (selector.getMaxResults() > 1 && single) {
            reader.setCursor(start);
            throw (playersOnly ? ERROR_NOT_SINGLE_PLAYER : ERROR_NOT_SINGLE_ENTITY).createWithContext(reader);
        }
        if (selector.includesEntities() && playersOnly && !selector.isSelfSelector()) {
            reader.setCursor(start);
            throw ERROR_ONLY_PLAYERS_ALLOWED.createWithContext(reader);
        }
        return selector;
    }

    private static EntitySelector parseNameOrUuid(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text = reader.readString();
        try {
            UUID id = UUID.fromString(text);
            return new EntitySelector(1, true, false, false, null, id, null, EntitySelector.Order.ARBITRARY);
        } catch (IllegalArgumentException notUuid) {
            if (text.isEmpty() || text.length() > 16) {
                reader.setCursor(start);
                throw ERROR_INVALID_NAME_OR_UUID.createWithContext(reader);
            }
            return new EntitySelector(1, false, false, false, text, null, null, EntitySelector.Order.ARBITRARY);
        }
    }

    private static EntitySelector parseSelector(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        reader.skip();
        if (!reader.canRead()) throw ERROR_UNKNOWN_SELECTOR.createWithContext(reader, "");
        char kind = reader.read();
        int limit;
        boolean entities;
        boolean self = false;
        EntitySelector.Order order;
        Predicate<Entity> predicate = entity -> true;
        switch (kind) {
            case 'p' -> { limit = 1; entities = false; order = EntitySelector.Order.NEAREST; }
            case 'a' -> { limit = Integer.MAX_VALUE; entities = false; order = EntitySelector.Order.ARBITRARY; }
            case 'r' -> { limit = 1; entities = false; order = EntitySelector.Order.RANDOM; }
            case 's' -> { limit = 1; entities = true; self = true; order = EntitySelector.Order.ARBITRARY; }
            case 'e' -> { limit = Integer.MAX_VALUE; entities = true; order = EntitySelector.Order.ARBITRARY; predicate = Entity::isAlive; }
            case 'n' -> { limit = 1; entities = true; order = EntitySelector.Order.NEAREST; predicate = Entity::isAlive; }
            default -> {
                reader.setCursor(start);
                throw ERROR_UNKNOWN_SELECTOR.createWithContext(reader, "@" + kind);
            }
        }
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            reader.skipWhitespace();
            while (reader.canRead() && reader.peek() != ']') {
                int optionStart = reader.getCursor();
                String option = reader.readUnquotedString();
                reader.skipWhitespace();
                if (!reader.canRead() || reader.peek() != '=') {
                    reader.setCursor(optionStart);
                    throw ERROR_INVALID_OPTION.createWithContext(reader, option);
                }
                reader.skip();
                reader.skipWhitespace();
                boolean negated = false;
                if (reader.canRead() && reader.peek() == '!') { negated = true; reader.skip(); }
                // Only type is accepted here. Any other option, such as limit, sort or distance,
                // fails as an unknown option, though the game accepts it.
                switch (option) {
                    case "type" -> {
                        // The value is compared as plain text, so an unknown type or a #tag
                        // matches nothing. The game instead rejects an unknown type with an
                        // invalid entity type error.
                        String type = readRange(reader);
                        String full = type.indexOf(':') < 0 ? "minecraft:" + type : type;
                        boolean not = negated;
                        predicate = predicate.and(entity -> full.equals(String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()))) != not);
                        if (!not && full.equals("minecraft:player")) entities = false;
                    }
                    default -> {
                        reader.setCursor(optionStart);
                        throw ERROR_UNKNOWN_OPTION.createWithContext(reader, option);
                    }
                }
                reader.skipWhitespace();
                if (reader.canRead() && reader.peek() == ',') { reader.skip(); reader.skipWhitespace(); }
            }
            reader.expect(']');
        }
        if (!entities && !self) predicate = predicate.and(entity -> entity instanceof Player);
        return new EntitySelector(limit, entities, self, true, null, null, predicate, order);
    }

    private static String readRange(StringReader reader) {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ',' && reader.peek() != ']' && reader.peek() != ' ') reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    }

    /**
     * Matches by plain prefix on selectors and player names and offers nothing inside brackets,
     * unlike the game's selector parser, which also completes option names.
     */
    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        List<String> candidates = new ArrayList<>(List.of("@p", "@a", "@r", "@s"));
        if (!playersOnly) { candidates.add("@e"); candidates.add("@n"); }
        if (context.getSource() instanceof SharedSuggestionProvider provider) candidates.addAll(provider.getOnlinePlayerNames());
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String candidate : candidates) if (candidate.toLowerCase(Locale.ROOT).startsWith(remaining)) builder.suggest(candidate);
        return builder.buildFuture();
    }

    @Override public Collection<String> getExamples() { return EXAMPLES; }
}
