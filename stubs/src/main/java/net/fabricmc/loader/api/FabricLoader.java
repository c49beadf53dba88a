// Stand-in for the Fabric loader's net.fabricmc.loader.api.FabricLoader (not served by any registry).
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.metadata.ModMetadata;

/**
 * The loader as the mods see it. It answers from what the host that stands in for the loader
 * told it: the mods it loaded ({@link #addMod}), the side it runs, the config folder and whether
 * this is a development run.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Map<String, ModContainer> mods = new ConcurrentHashMap<>();
    private volatile EnvType environment = EnvType.SERVER;
    private volatile Path configDir = Path.of("config");
    private volatile boolean development;

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    public EnvType getEnvironmentType() {
        return environment;
    }

    public Path getConfigDir() {
        return configDir;
    }

    public boolean isDevelopmentEnvironment() {
        return development;
    }

    // ---- Filled by the host that loads the mods ----

    /** Records a loaded mod and returns its container. */
    public ModContainer addMod(String id, String name, String version) {
        ModContainer mod = new ModContainer(new ModMetadata(id, name, new Version(version)));
        mods.put(id, mod);
        return mod;
    }

    public void setEnvironmentType(EnvType environment) {
        this.environment = environment;
    }

    public void setConfigDir(Path configDir) {
        this.configDir = configDir;
    }

    public void setDevelopmentEnvironment(boolean development) {
        this.development = development;
    }

    /** Forgets every loaded mod and returns to a dedicated server's defaults. */
    public void reset() {
        mods.clear();
        environment = EnvType.SERVER;
        configDir = Path.of("config");
        development = false;
    }
}
