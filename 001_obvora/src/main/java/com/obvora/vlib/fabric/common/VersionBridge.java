package com.obvora.vlib.fabric.common;

import net.fabricmc.fabric.api.resource.IdentifiableResourceReloadListener;
import net.minecraft.class_2960;
import net.minecraft.class_3302;

/** Resource registration glue: wraps a reload listener with a Fabric id. */
final class VersionBridge {
    private VersionBridge() {}

    /**
     * Fabric asks each registered listener for an id; this record supplies it and passes every
     * other call through to the wrapped listener unchanged.
     */
    record Identified(class_2960 id, class_3302 listener) implements IdentifiableResourceReloadListener {
        @Override
        public class_2960 getFabricId() {
            return id;
        }

        public java.util.concurrent.CompletableFuture<Void> method_25931(
                class_3302.class_11558 store, java.util.concurrent.Executor background,
                class_3302.class_4045 barrier, java.util.concurrent.Executor game) {
            return listener.method_25931(store, background, barrier, game);
        }

        /**
         * Forwarded as well, so the wrapped listener's shared-state setup still runs.
         */
        public void prepareSharedState(class_3302.class_11558 store) {
            listener.prepareSharedState(store);
        }

        public String method_22322() {
            return listener.method_22322();
        }
    }
}
