// Stand-in for the game's net.minecraft.network.syncher.SynchedEntityData (not served by any registry).
package net.minecraft.network.syncher;

/** An entity's data kept in step with clients; entities define their entries through a Builder. */
public final class SynchedEntityData {
    private final Object owner;

    private SynchedEntityData(Object owner) {
        this.owner = owner;
    }

    public Object owner() {
        return owner;
    }

    /** Collects an entity's entries while it is being built. */
    public static final class Builder {
        private final Object owner;

        public Builder(Object owner) {
            this.owner = owner;
        }

        public SynchedEntityData build() {
            return new SynchedEntityData(owner);
        }
    }
}
