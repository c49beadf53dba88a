// Stand-in for NeoForge's data run launch target (a host of the stand-ins; not an outside API itself).
package net.neoforged.fml.loading;

import java.nio.file.Path;

/** Runs data generation for the mods on the class path: {@code StandInDataRun <output folder>}. */
public final class StandInDataRun {
    private StandInDataRun() {
    }

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("Usage: StandInDataRun <output folder>");
            System.exit(2);
        }
        StandInHost.runData(Path.of(args[0]));
    }
}
