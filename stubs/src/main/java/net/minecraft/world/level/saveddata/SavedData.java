// Stand-in for the game's net.minecraft.world.level.saveddata.SavedData (not served by any registry).
package net.minecraft.world.level.saveddata;

/** Data saved with a level, written out when marked dirty. */
public abstract class SavedData {
    private boolean dirty;

    public void setDirty() {
        setDirty(true);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }
}
