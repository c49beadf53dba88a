// Stand-in for the game's net.minecraft.data.DataProvider (not served by any registry).
package net.minecraft.data;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

/** One generator of data files. */
public interface DataProvider {
    CompletableFuture<?> run(CachedOutput output);

    String getName();

    /** Writes the JSON, pretty-printed, to the path. */
    static CompletableFuture<?> saveStable(CachedOutput output, JsonElement json, Path path) {
        return CompletableFuture.runAsync(() -> {
            Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
            try {
                output.writeIfNeeded(path, (gson.toJson(json) + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException failure) {
                throw new UncheckedIOException("Failed to save file to " + path, failure);
            }
        });
    }
}
