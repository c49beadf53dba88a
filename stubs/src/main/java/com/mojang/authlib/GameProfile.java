// Stand-in for authlib's com.mojang.authlib.GameProfile (not served by any registry).
package com.mojang.authlib;

import java.util.Objects;
import java.util.UUID;

/** A player's account: UUID and name. */
public final class GameProfile {
    /**
     * Only the id and name are kept, whereas authlib's GameProfile also carries a property map.
     */
    private final UUID id;
    private final String name;

    public GameProfile(UUID id, String name) {
        this.id = Objects.requireNonNull(id);
        this.name = Objects.requireNonNull(name);
    }

    public UUID id() {
        return id;
    }

    public String name() {
        return name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GameProfile other && id.equals(other.id) && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return 31 * id.hashCode() + name.hashCode();
    }

    @Override
    public String toString() {
        return "GameProfile[id=" + id + ", name=" + name + "]";
    }
}
