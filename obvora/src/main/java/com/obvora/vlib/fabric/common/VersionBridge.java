/*
 * Adapts a vanilla PreparableReloadListener to Fabric's IdentifiableResourceReloadListener by
 * pairing it with an Identifier; the record answers getFabricId itself and forwards reload,
 * shared-state preparation and name unchanged to the wrapped listener.
 */
package com.obvora.vlib.fabric.common;

import net.fabricmc.fabric.api.resource.IdentifiableResourceReloadListener;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;

/** Resource registration glue: wraps a reload listener with a Fabric id. */
final class VersionBridge {
    private VersionBridge() {}

    /**
     * Fabric identifies the listener by this id, while the wrapped listener does all of the
     * loading work.
     */
    record Identified(Identifier id, PreparableReloadListener listener) implements IdentifiableResourceReloadListener {
        @Override
        public Identifier getFabricId() {
            return id;
        }

        public java.util.concurrent.CompletableFuture<Void> reload(
                PreparableReloadListener.SharedState store, java.util.concurrent.Executor background,
                PreparableReloadListener.PreparationBarrier barrier, java.util.concurrent.Executor game) {
            // Returns the wrapped listener's own future, so its completion and failure pass
            // straight through to Fabric.
            return listener.reload(store, background, barrier, game);
        }

        public void prepareSharedState(PreparableReloadListener.SharedState store) {
            listener.prepareSharedState(store);
        }

        public String getName() {
            return listener.getName();
        }
    }
}
