// Stand-in for the game's net.minecraft.data.tags.TagsProvider (not served by any registry).
package net.minecraft.data.tags;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.neoforged.neoforge.common.data.ExistingFileHelper;

/**
 * Generates the tags of one registry: {@link #addTags} declares their entries, {@link #run}
 * writes each tag to data/&lt;namespace&gt;/tags/&lt;registry&gt;/&lt;path&gt;.json.
 */
public abstract class TagsProvider<T> implements DataProvider {
    protected final ResourceKey<? extends Registry<T>> registryKey;
    protected final String modId;
    protected final ExistingFileHelper existingFileHelper;
    private final PackOutput.PathProvider pathProvider;
    private final CompletableFuture<HolderLookup.Provider> lookupProvider;
    private final Map<Identifier, List<Entry>> builders = new LinkedHashMap<>();
    private final CompletableFuture<TagLookup<T>> contents = new CompletableFuture<>();

    protected TagsProvider(PackOutput output, ResourceKey<? extends Registry<T>> registryKey,
                           CompletableFuture<HolderLookup.Provider> lookupProvider, String modId,
                           ExistingFileHelper existingFileHelper) {
        this.registryKey = registryKey;
        this.modId = modId;
        this.existingFileHelper = existingFileHelper;
        this.pathProvider = output.createPathProvider(PackOutput.Target.DATA_PACK,
                "tags/" + registryKey.identifier().getPath());
        this.lookupProvider = lookupProvider;
    }

    protected abstract void addTags(HolderLookup.Provider provider);

    /** The entry list of a tag, created empty on first use. */
    protected List<Entry> getOrCreateRawBuilder(TagKey<T> tag) {
        return builders.computeIfAbsent(tag.location(), ignored -> new ArrayList<>());
    }

    /** Which tags this provider declares, once {@link #run} has collected them. */
    public CompletableFuture<TagLookup<T>> contentsGetter() {
        return contents;
    }

    @Override
    public CompletableFuture<?> run(CachedOutput output) {
        // No entry is checked here; the game's provider fails the run when a required entry names
        // an element or tag that cannot be found.
        return lookupProvider.thenCompose(provider -> {
            builders.clear();
            addTags(provider);
            Map<Identifier, List<Entry>> declared = new LinkedHashMap<>(builders);
            contents.complete(tag -> declared.containsKey(tag.location()));
            List<CompletableFuture<?>> writes = new ArrayList<>();
            declared.forEach((id, entries) -> {
                JsonArray values = new JsonArray();
                for (Entry entry : entries) {
                    if (entry.required()) {
                        values.add(entry.id());
                    } else {
                        JsonObject optional = new JsonObject();
                        optional.addProperty("id", entry.id());
                        optional.addProperty("required", false);
                        values.add(optional);
                    }
                }
                JsonObject json = new JsonObject();
                json.add("values", values);
                writes.add(DataProvider.saveStable(output, json, pathProvider.json(id)));
            });
            return CompletableFuture.allOf(writes.toArray(CompletableFuture[]::new));
        });
    }

    @Override
    public String getName() {
        return "Tags for " + registryKey.identifier() + " mod id " + modId;
    }

    /** One tag entry: an element id, or "#" and a tag id; optional entries are skipped when missing. */
    public record Entry(String id, boolean required) {
    }

    /** Answers whether a tag is declared. */
    @FunctionalInterface
    public interface TagLookup<T> {
        boolean contains(TagKey<T> tag);
    }
}
