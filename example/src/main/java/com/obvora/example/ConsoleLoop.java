package com.obvora.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.StandInGame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The console of the examples: the client's player joins the server, as in a player's game; then
 * the game runs at 20 ticks a second and each console line goes to the server's command dispatcher
 * as the console, until the input ends or says "stop"; then the server stops.
 */
final class ConsoleLoop {
    private static final Logger LOGGER = LoggerFactory.getLogger("Example");
    private static final long TICK_MILLIS = 50;

    private ConsoleLoop() {
    }

    /** Logs a mod's entries in each registry and the server's commands. */
    static void logLoaded(StandInGame game, String modId, String name, String version) {
        logEntries(modId, name, version);
        logCommands(game);
    }

    /** Logs that a mod loaded and its entries in each registry. */
    static void logEntries(String modId, String name, String version) {
        LOGGER.info("Loaded {} ({} {})", modId, name, version);
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            long count = registry.keySet().stream().filter(key -> key.getNamespace().equals(modId)).count();
            if (count > 0) LOGGER.info("  {}: {}", registry.key().identifier(), count);
        }
    }

    /** Logs the server's commands. */
    static void logCommands(StandInGame game) {
        game.server().getCommands().getDispatcher().getRoot().getChildren().forEach(command ->
                LOGGER.info("  command: /{}", command.getName()));
    }

    static void run(StandInGame game) throws InterruptedException {
        game.joinClient();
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
                if (!command.isEmpty()) game.runConsoleCommand(command);
                continue;
            }
            game.tick();
            next += TICK_MILLIS;
        }
        LOGGER.info("Stopping the server");
        game.stopServer();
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
