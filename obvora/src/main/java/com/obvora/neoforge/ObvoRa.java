package com.obvora.neoforge;

import com.obvora.core.game.Games;
import com.obvora.neoforge.registry.TTBlockEntities;
import com.obvora.neoforge.registry.TTBlocks;
import com.obvora.neoforge.registry.TTCreativeTabs;
import com.obvora.neoforge.registry.TTEntities;
import com.obvora.neoforge.registry.TTItems;
import com.obvora.neoforge.testing.PortTestFunctions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NeoForge-version shared setup, called by {@link NeoForgeEntrypoint}.
 * Holds the mod id and logger.
 */
public final class ObvoRa {

    public static final String MOD_ID = "obvora";
    /**
     * The logger is named with the display name, not the mod id.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("Block & Board");

    /**
     * Static holder only; never instantiated.
     */
    private ObvoRa() {}

    /** Registers the mod's content; called from {@link NeoForgeEntrypoint}. */
    public static void initialise() {
        // Blocks register first, then items, block entities, entities and tabs; keep this order
        // when adding a registry.
        TTBlocks.register();
        TTItems.register();
        TTBlockEntities.register();
        TTEntities.register();
        TTCreativeTabs.register();
        PortTestFunctions.register();
        // Only logs how many game ids Games knows; zero games still loads.
        LOGGER.info("Block & Board loading: {} games", Games.ids().size());
    }
}
