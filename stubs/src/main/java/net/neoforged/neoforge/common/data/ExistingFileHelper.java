// Stand-in for NeoForge's net.neoforged.neoforge.common.data.ExistingFileHelper (not served by any registry).
package net.neoforged.neoforge.common.data;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.resources.Identifier;

/** Tells data generators whether a resource exists in the packs given at start (e.g. the mod's own resources). */
public final class ExistingFileHelper {
    private final List<Path> packs;

    public ExistingFileHelper(List<Path> packs) {
        this.packs = List.copyOf(packs);
    }

    /** Whether data/&lt;namespace&gt;/&lt;folder&gt;/&lt;path&gt;&lt;suffix&gt; (or the assets one) exists in one of the packs. */
    public boolean exists(Identifier id, String packHalf, String folder, String suffix) {
        for (Path pack : packs) {
            Path file = pack.resolve(packHalf).resolve(id.getNamespace()).resolve(folder).resolve(id.getPath() + suffix);
            if (Files.exists(file)) return true;
        }
        return false;
    }
}
