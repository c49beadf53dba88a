// Stand-in for the game's net.minecraft.server.permissions.PermissionLevel (not served by any registry).
package net.minecraft.server.permissions;

/** The operator levels, 0 (everyone) to 4 (owner). */
public enum PermissionLevel {
    ALL(0),
    MODERATORS(1),
    GAMEMASTERS(2),
    ADMINS(3),
    OWNERS(4);

    private final int id;

    PermissionLevel(int id) {
        this.id = id;
    }

    public int id() {
        return id;
    }

    public boolean isEqualOrHigherThan(PermissionLevel other) {
        return id >= other.id;
    }

    public static PermissionLevel byId(int id) {
        for (PermissionLevel level : values()) {
            if (level.id == id) return level;
        }
        return id > OWNERS.id ? OWNERS : ALL;
    }
}
