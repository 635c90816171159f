// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

public interface SharedSuggestionProvider {
    Collection<String> getOnlinePlayerNames();

    default Collection<String> getSelectedEntities() { return List.of(); }

    default Collection<ResourceLocation> getAvailableSounds() { return List.of(); }

    boolean hasPermissionLevel(int level);

    static boolean matchesSubStr(String input, String candidate) {
        for (int i = 0; !candidate.startsWith(input, i); i++) {
            // Only '_' lets matching restart here, while Minecraft's version also restarts after
            // '.': "ba" matches "foo.bar" there, but here indexOf finds no '_' and the result is
            // false.
            i = candidate.indexOf('_', i);
            if (i < 0) return false;
        }
        return true;
    }

    static CompletableFuture<Suggestions> suggest(Iterable<String> candidates, SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String candidate : candidates) {
            if (matchesSubStr(remaining, candidate.toLowerCase(Locale.ROOT))) builder.suggest(candidate);
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(Stream<String> candidates, SuggestionsBuilder builder) {
        return suggest((Iterable<String>) candidates::iterator, builder);
    }

    static CompletableFuture<Suggestions> suggest(String[] candidates, SuggestionsBuilder builder) {
        return suggest(List.of(candidates), builder);
    }

    static CompletableFuture<Suggestions> suggestResource(Iterable<ResourceLocation> candidates, SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        boolean namespaced = remaining.indexOf(':') > -1;
        for (ResourceLocation id : candidates) {
            String full = id.toString();
            if (namespaced) {
                if (matchesSubStr(remaining, full)) builder.suggest(full);
            } else if (matchesSubStr(remaining, id.getNamespace()) || id.getNamespace().equals("minecraft") && matchesSubStr(remaining, id.getPath())) {
                builder.suggest(full);
            }
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggestResource(Stream<ResourceLocation> candidates, SuggestionsBuilder builder) {
        return suggestResource((Iterable<ResourceLocation>) candidates::iterator, builder);
    }
}
