// Stand-in for the game's net.minecraft.server.level.ClientInformation (not served by any registry).
package net.minecraft.server.level;

/** The settings a client reports: language and view distance. */
public record ClientInformation(String language, int viewDistance) {
    public static ClientInformation createDefault() {
        return new ClientInformation("en_us", 2);
    }
}
