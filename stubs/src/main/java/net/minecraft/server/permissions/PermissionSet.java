// Stand-in for the game's net.minecraft.server.permissions.PermissionSet (not served by any registry).
package net.minecraft.server.permissions;

/** What someone is allowed to do. */
@FunctionalInterface
public interface PermissionSet {
    PermissionSet NO_PERMISSIONS = permission -> false;
    PermissionSet ALL_PERMISSIONS = permission -> true;

    boolean hasPermission(Permission permission);

    /** The permissions of an operator level. */
    static PermissionSet forLevel(PermissionLevel level) {
        return permission -> permission instanceof Permission.HasCommandLevel needed
                && level.isEqualOrHigherThan(needed.level());
    }
}
