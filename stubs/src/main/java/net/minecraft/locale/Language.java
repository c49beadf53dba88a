// Stand-in for the game's net.minecraft.locale.Language (not served by any registry).
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import net.minecraft.server.StandInGame;

/** The English text of the translation keys: every {@code assets/<namespace>/lang/en_us.json} on the class path. */
public final class Language {
    private static final Language ENGLISH = load();

    private final Map<String, String> texts;

    private Language(Map<String, String> texts) {
        this.texts = texts;
    }

    public static Language getInstance() {
        return ENGLISH;
    }

    /** The text for the key, or the default when no language file has it. */
    public String getOrDefault(String key, String defaultValue) {
        return texts.getOrDefault(key, defaultValue);
    }

    private static Language load() {
        Map<String, String> texts = new HashMap<>();
        for (String file : StandInGame.classpathFiles("assets", Pattern.compile("[^/]+/lang/en_us\\.json")).values()) {
            for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(file).getAsJsonObject().entrySet()) {
                texts.putIfAbsent(entry.getKey(), entry.getValue().getAsString());
            }
        }
        return new Language(texts);
    }
}
