package com.obvora.example;

import java.nio.file.Path;

import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.loading.StandInForgeHost;

/**
 * Starts the mod under the stand-in Forge loader (game folder {@code run/forge}): its
 * {@code META-INF/mods.toml} mod is constructed and its mod-bus events posted, then the client
 * and integrated server start; logs what loaded, then runs console commands as {@link Main} does.
 */
public final class ForgeMain {
    private ForgeMain() {
    }

    public static void main(String[] args) throws InterruptedException {
        StandInForgeHost host = StandInForgeHost.start(Path.of("run", "forge"), "Player");
        for (ModContainer mod : host.mods()) {
            ConsoleLoop.logLoaded(host.game(), mod.getModId(), mod.getModInfo().getDisplayName(),
                    String.valueOf(mod.getModInfo().getVersion()));
        }
        ConsoleLoop.run(host.game());
    }
}
