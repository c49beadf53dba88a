// Stand-in for the game's net.minecraft.world.level.material.MapColor (not served by any registry).
package net.minecraft.world.level.material;

/** The colour a block shows on maps. */
public final class MapColor {
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor STONE = new MapColor(11, 0x707070);
    public static final MapColor WOOD = new MapColor(13, 0x8F7748);

    public final int id;
    public final int col;

    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
    }
}
