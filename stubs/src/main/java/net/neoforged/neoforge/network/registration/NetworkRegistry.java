// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.NetworkRegistry (not served by any registry).
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

/** Every payload type registered by every mod, looked up by phase and id when payloads are sent and received. */
public final class NetworkRegistry {
    private static final Map<PayloadRegistration.Phase, Map<Identifier, PayloadRegistration<?>>> BY_PHASE =
            new ConcurrentHashMap<>();

    private NetworkRegistry() {
    }

    static void register(PayloadRegistration<?> registration) {
        Identifier id = registration.type().id();
        for (PayloadRegistration.Phase phase : registration.phases()) {
            Map<Identifier, PayloadRegistration<?>> ofPhase =
                    BY_PHASE.computeIfAbsent(phase, ignored -> new ConcurrentHashMap<>());
            if (ofPhase.putIfAbsent(id, registration) != null)
                throw new IllegalStateException("Payload " + id + " is already registered for " + phase);
        }
    }

    public static Optional<PayloadRegistration<?>> get(PayloadRegistration.Phase phase, Identifier id) {
        return Optional.ofNullable(BY_PHASE.getOrDefault(phase, Map.of()).get(id));
    }

    /** Forgets every registration, for a game started again in the same process. */
    public static void clear() {
        BY_PHASE.clear();
    }
}
