// Stand-in for the Fabric loader's net.fabricmc.loader.api.Version (not served by any registry).
package net.fabricmc.loader.api;

/** A mod's version, as its metadata gives it. */
public final class Version {
    private final String friendlyString;

    public Version(String friendlyString) {
        this.friendlyString = friendlyString;
    }

    public String getFriendlyString() {
        return friendlyString;
    }

    @Override
    public String toString() {
        return friendlyString;
    }
}
