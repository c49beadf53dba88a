// Stand-in for the game's net.minecraft.world.item.component.TooltipDisplay (not served by any registry).
package net.minecraft.world.item.component;

/** Which parts of an item's tooltip are shown. */
public record TooltipDisplay(boolean hideTooltip) {
    public static final TooltipDisplay DEFAULT = new TooltipDisplay(false);
}
