// Stand-in for the game's net.minecraft.client.User (not served by any registry).
package net.minecraft.client;

/** The signed-in account. */
public final class User {
    private final String name;

    public User(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
