// Stand-in for the game's net.minecraft.world.damagesource.DamageSource (not served by any registry).
package net.minecraft.world.damagesource;

/** What dealt damage, by message id. */
public final class DamageSource {
    private final String msgId;

    public DamageSource(String msgId) {
        this.msgId = msgId;
    }

    @Override
    public String toString() {
        return "DamageSource (" + msgId + ")";
    }
}
