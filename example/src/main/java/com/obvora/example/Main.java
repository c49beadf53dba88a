package com.obvora.example;

import java.nio.file.Path;

import net.minecraft.resources.Identifier;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.StandInHost;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.network.registration.PayloadRegistration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the stand-in loader, client and server with the mods on the class path (game folder
 * {@code run/}), logs what loaded, then runs the server at 20 ticks a second and passes each
 * console line to its command dispatcher as the console, until the input ends or says "stop".
 */
public final class Main {
    private static final Logger LOGGER = LoggerFactory.getLogger("Example");

    private Main() {
    }

    public static void main(String[] args) throws InterruptedException {
        StandInHost host = StandInHost.start(Path.of("run"), "Player");
        for (ModContainer mod : host.mods()) logLoaded(host, mod);
        ConsoleLoop.run(host.game());
    }

    /** Logs a mod's entries in each registry, its payload channels and its commands. */
    private static void logLoaded(StandInHost host, ModContainer mod) {
        String id = mod.getModId();
        ConsoleLoop.logEntries(id, mod.getModInfo().getDisplayName(), String.valueOf(mod.getModInfo().getVersion()));
        for (PayloadRegistration.Phase phase : PayloadRegistration.Phase.values()) {
            LOGGER.info("  {} payloads: {}", phase, NetworkRegistry.ids(phase).stream()
                    .filter(channel -> channel.getNamespace().equals(id)).map(Identifier::toString).sorted().toList());
        }
        ConsoleLoop.logCommands(host.game());
    }
}
