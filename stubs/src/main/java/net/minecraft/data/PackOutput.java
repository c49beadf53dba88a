// Stand-in for the game's net.minecraft.data.PackOutput (not served by any registry).
package net.minecraft.data;

import java.nio.file.Path;

import net.minecraft.resources.Identifier;

/** The folder generated data and assets are written to. */
public final class PackOutput {
    private final Path outputFolder;

    public PackOutput(Path outputFolder) {
        this.outputFolder = outputFolder;
    }

    public Path getOutputFolder() {
        return outputFolder;
    }

    public Path getOutputFolder(Target target) {
        return outputFolder.resolve(target.directory);
    }

    /** Paths of one kind of file, e.g. (DATA_PACK, "recipe") gives data/&lt;namespace&gt;/recipe/&lt;path&gt;.json. */
    public PathProvider createPathProvider(Target target, String kind) {
        return new PathProvider(getOutputFolder(target), kind);
    }

    /** The two halves of a pack. */
    public enum Target {
        DATA_PACK("data"),
        RESOURCE_PACK("assets");

        private final String directory;

        Target(String directory) {
            this.directory = directory;
        }
    }

    /** Turns ids into file paths below one pack half and kind. */
    public static final class PathProvider {
        private final Path root;
        private final String kind;

        PathProvider(Path root, String kind) {
            this.root = root;
            this.kind = kind;
        }

        public Path json(Identifier id) {
            return root.resolve(id.getNamespace()).resolve(kind).resolve(id.getPath() + ".json");
        }
    }
}
