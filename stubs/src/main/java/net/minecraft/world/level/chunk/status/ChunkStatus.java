// Stand-in for the game's net.minecraft.world.level.chunk.status.ChunkStatus (not served by any registry).
package net.minecraft.world.level.chunk.status;

/** How far a chunk is generated; the stand-in chunks are always complete. */
public final class ChunkStatus {
    public static final ChunkStatus EMPTY = new ChunkStatus("empty");
    public static final ChunkStatus FULL = new ChunkStatus("full");

    private final String name;

    private ChunkStatus(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
