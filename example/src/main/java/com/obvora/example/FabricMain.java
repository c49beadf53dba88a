package com.obvora.example;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.impl.StandInFabricHost;

/**
 * Starts the mod under the stand-in Fabric loader (game folder {@code run/fabric}): its
 * {@code fabric.mod.json} entrypoints run, then the client and integrated server start; logs what
 * loaded, then runs console commands as {@link Main} does.
 */
public final class FabricMain {
    private FabricMain() {
    }

    public static void main(String[] args) throws InterruptedException {
        StandInFabricHost host = StandInFabricHost.start(Path.of("run", "fabric"), "Player");
        for (String id : host.modIds()) {
            ModMetadata mod = FabricLoader.getInstance().getModContainer(id).orElseThrow().getMetadata();
            ConsoleLoop.logLoaded(host.game(), id, mod.getName(), mod.getVersion().getFriendlyString());
        }
        ConsoleLoop.run(host.game());
    }
}
