// Stand-in for the Fabric API's net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener (not served by any registry).
package net.fabricmc.fabric.api.resource;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/** An identified reload listener that does all its work on the game thread after the barrier. */
public interface SimpleSynchronousResourceReloadListener
        extends IdentifiableResourceReloadListener, ResourceManagerReloadListener {
}
