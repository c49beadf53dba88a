// Stand-in for the game's net.minecraft.server.permissions.Permission (not served by any registry).
package net.minecraft.server.permissions;

/** Something a command source or player may be allowed to do. */
public interface Permission {
    /** Allowed at or above an operator level. */
    record HasCommandLevel(PermissionLevel level) implements Permission {
    }
}
