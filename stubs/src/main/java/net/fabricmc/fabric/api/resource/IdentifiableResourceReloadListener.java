// Stand-in for the Fabric API's net.fabricmc.fabric.api.resource.IdentifiableResourceReloadListener (not served by any registry).
package net.fabricmc.fabric.api.resource;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;

/** A reload listener with an id, by which the loader tells listeners apart. */
public interface IdentifiableResourceReloadListener extends PreparableReloadListener {
    Identifier getFabricId();
}
