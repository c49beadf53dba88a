// Stand-in for the game's net.minecraft.data.tags.IntrinsicHolderTagsProvider (not served by any registry).
package net.minecraft.data.tags;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.neoforged.neoforge.common.data.ExistingFileHelper;

/** A tags provider whose entries are given as the registered values themselves. */
public abstract class IntrinsicHolderTagsProvider<T> extends TagsProvider<T> {
    private final Function<T, ResourceKey<T>> keyExtractor;

    protected IntrinsicHolderTagsProvider(PackOutput output, ResourceKey<? extends Registry<T>> registryKey,
                                          CompletableFuture<HolderLookup.Provider> lookupProvider,
                                          Function<T, ResourceKey<T>> keyExtractor, String modId,
                                          ExistingFileHelper existingFileHelper) {
        super(output, registryKey, lookupProvider, modId, existingFileHelper);
        this.keyExtractor = keyExtractor;
    }

    protected IntrinsicTagAppender<T> tag(TagKey<T> tag) {
        return new IntrinsicTagAppender<>(getOrCreateRawBuilder(tag), keyExtractor);
    }

    /** Adds entries to one tag. */
    public static final class IntrinsicTagAppender<T> {
        private final List<Entry> entries;
        private final Function<T, ResourceKey<T>> keyExtractor;

        IntrinsicTagAppender(List<Entry> entries, Function<T, ResourceKey<T>> keyExtractor) {
            this.entries = entries;
            this.keyExtractor = keyExtractor;
        }

        /** A required entry: loading the tag fails if the value is missing. */
        public IntrinsicTagAppender<T> add(T value) {
            entries.add(new Entry(keyExtractor.apply(value).identifier().toString(), true));
            return this;
        }

        /** An entry that is left out when nothing is registered under the id. */
        public IntrinsicTagAppender<T> addOptional(Identifier id) {
            entries.add(new Entry(id.toString(), false));
            return this;
        }
    }
}
