// Stand-in for the game's older net.minecraft.resources.ResourceLocation name (not served by any registry).
package net.minecraft.resources;

/** The older name of Identifier; every ResourceLocation is an Identifier. */
public final class ResourceLocation extends Identifier {
    public ResourceLocation(String namespace, String path) {
        super(namespace, path);
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }

    public static ResourceLocation of(Identifier id) {
        return id instanceof ResourceLocation location ? location : new ResourceLocation(id.getNamespace(), id.getPath());
    }
}
