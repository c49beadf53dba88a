package com.obvora.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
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
    private static final long TICK_MILLIS = 50;

    private Main() {
    }

    public static void main(String[] args) throws InterruptedException {
        StandInHost host = StandInHost.start(Path.of("run"), "Player");
        for (ModContainer mod : host.mods()) logLoaded(host, mod);

        BlockingQueue<Optional<String>> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> readConsole(lines), "Console reader");
        reader.setDaemon(true);
        reader.start();
        LOGGER.info("Type commands as on a server console (for example: obvora show 1 64 1); end the input or type stop to quit");

        long next = System.currentTimeMillis();
        while (true) {
            Optional<String> line = lines.poll(Math.max(0, next - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            if (line != null) {
                if (line.isEmpty() || line.get().trim().equals("stop")) break;
                String command = line.get().trim();
                if (!command.isEmpty()) host.runConsoleCommand(command);
                continue;
            }
            host.tick();
            next += TICK_MILLIS;
        }
        LOGGER.info("Stopping the server");
        host.stopServer();
    }

    /** Logs a mod's entries in each registry, its payload channels and its commands. */
    private static void logLoaded(StandInHost host, ModContainer mod) {
        String id = mod.getModId();
        LOGGER.info("Loaded {} ({} {})", id, mod.getModInfo().getDisplayName(), mod.getModInfo().getVersion());
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            long count = registry.keySet().stream().filter(key -> key.getNamespace().equals(id)).count();
            if (count > 0) LOGGER.info("  {}: {}", registry.key().identifier(), count);
        }
        for (PayloadRegistration.Phase phase : PayloadRegistration.Phase.values()) {
            LOGGER.info("  {} payloads: {}", phase, NetworkRegistry.ids(phase).stream()
                    .filter(channel -> channel.getNamespace().equals(id)).map(Identifier::toString).sorted().toList());
        }
        host.server().getCommands().getDispatcher().getRoot().getChildren().forEach(command ->
                LOGGER.info("  command: /{}", command.getName()));
    }

    /** Passes each console line on; an empty value marks the end of input. */
    private static void readConsole(BlockingQueue<Optional<String>> lines) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) lines.add(Optional.of(line));
        } catch (IOException e) {
            LOGGER.error("The console could not be read", e);
        }
        lines.add(Optional.empty());
    }
}
