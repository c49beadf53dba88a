// Stand-in for the game's net.minecraft.commands.SharedSuggestionProvider (not served by any registry).
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

/** A command source that can be asked for completions; helpers that filter candidates by what was typed. */
public interface SharedSuggestionProvider {
    static CompletableFuture<Suggestions> suggest(Iterable<String> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String candidate : candidates) {
            if (matchesSubStr(typed, candidate.toLowerCase(Locale.ROOT))) builder.suggest(candidate);
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(Stream<String> candidates, SuggestionsBuilder builder) {
        return suggest(candidates::iterator, builder);
    }

    static CompletableFuture<Suggestions> suggest(String[] candidates, SuggestionsBuilder builder) {
        return suggest(java.util.Arrays.asList(candidates), builder);
    }

    /** True when the candidate starts with the typed text, or a part after '_', '.', '/' or ':' does. */
    static boolean matchesSubStr(String typed, String candidate) {
        for (int i = 0; !candidate.startsWith(typed, i); i++) {
            int next = -1;
            for (char c : new char[] {'_', '.', '/', ':'}) {
                int at = candidate.indexOf(c, i);
                if (at >= 0 && (next < 0 || at < next)) next = at;
            }
            if (next < 0) return false;
            i = next;
        }
        return true;
    }
}
