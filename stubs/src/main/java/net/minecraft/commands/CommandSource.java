// Stand-in for the game's net.minecraft.commands.CommandSource (not served by any registry).
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Where command feedback goes (a player, the console, nothing). */
public interface CommandSource {
    /** Takes no feedback. */
    CommandSource NULL = new CommandSource() {
        @Override
        public void sendSystemMessage(Component message) {
        }

        @Override
        public boolean acceptsSuccess() {
            return false;
        }

        @Override
        public boolean acceptsFailure() {
            return false;
        }

        @Override
        public boolean shouldInformAdmins() {
            return false;
        }
    };

    void sendSystemMessage(Component message);

    boolean acceptsSuccess();

    boolean acceptsFailure();

    boolean shouldInformAdmins();

    default boolean alwaysAccepts() {
        return false;
    }
}
