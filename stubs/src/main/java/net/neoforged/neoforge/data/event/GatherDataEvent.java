// Stand-in for NeoForge's net.neoforged.neoforge.data.event.GatherDataEvent (not served by any registry).
package net.neoforged.neoforge.data.event;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.HolderLookup;
import net.minecraft.data.DataGenerator;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.common.data.ExistingFileHelper;

/** Posted on a mod's bus in a data run, so the mod adds its data providers to the generator. */
public final class GatherDataEvent extends Event implements IModBusEvent {
    private final ModContainer container;
    private final DataGenerator generator;
    private final CompletableFuture<HolderLookup.Provider> lookupProvider;
    private final ExistingFileHelper existingFileHelper;
    private final boolean server;
    private final boolean client;

    public GatherDataEvent(ModContainer container, DataGenerator generator,
                           CompletableFuture<HolderLookup.Provider> lookupProvider,
                           ExistingFileHelper existingFileHelper, boolean server, boolean client) {
        this.container = container;
        this.generator = generator;
        this.lookupProvider = lookupProvider;
        this.existingFileHelper = existingFileHelper;
        this.server = server;
        this.client = client;
    }

    public ModContainer getModContainer() {
        return container;
    }

    public DataGenerator getGenerator() {
        return generator;
    }

    public CompletableFuture<HolderLookup.Provider> getLookupProvider() {
        return lookupProvider;
    }

    public ExistingFileHelper getExistingFileHelper() {
        return existingFileHelper;
    }

    /** Whether server data (recipes, tags, loot) is generated. */
    public boolean includeServer() {
        return server;
    }

    /** Whether client assets (models, languages) are generated. */
    public boolean includeClient() {
        return client;
    }
}
