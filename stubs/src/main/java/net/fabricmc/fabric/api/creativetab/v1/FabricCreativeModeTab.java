// Stand-in for the Fabric API's net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTab (not served by any registry).
package net.fabricmc.fabric.api.creativetab.v1;

import net.minecraft.world.item.CreativeModeTab;

/** Makes creative tabs for mods. */
public final class FabricCreativeModeTab {
    private FabricCreativeModeTab() {
    }

    public static CreativeModeTab.Builder builder() {
        return CreativeModeTab.builder();
    }
}
