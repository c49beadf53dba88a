// Stand-in for the game's net.minecraft.commands.CommandSourceStack (not served by any registry).
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/** Who runs a command, where, with which permissions, and where its feedback goes. */
public class CommandSourceStack implements SharedSuggestionProvider {
    public static final SimpleCommandExceptionType ERROR_NOT_PLAYER =
            new SimpleCommandExceptionType(Component.translatableWithFallback("permissions.requires.player",
                    "A player must run this command"));

    private final CommandSource source;
    private final Vec3 worldPosition;
    private final Vec2 rotation;
    private final ServerLevel level;
    private final PermissionSet permissions;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;

    public CommandSourceStack(CommandSource source, Vec3 worldPosition, Vec2 rotation, ServerLevel level,
            PermissionSet permissions, String textName, Component displayName, MinecraftServer server, Entity entity) {
        this.source = source;
        this.worldPosition = worldPosition;
        this.rotation = rotation;
        this.level = level;
        this.permissions = permissions;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
    }

    public CommandSourceStack withSource(CommandSource newSource) {
        return new CommandSourceStack(newSource, worldPosition, rotation, level, permissions, textName, displayName,
                server, entity);
    }

    public CommandSourceStack withPermission(PermissionSet newPermissions) {
        return new CommandSourceStack(source, worldPosition, rotation, level, newPermissions, textName, displayName,
                server, entity);
    }

    /** The permissions of an operator level (0 = none of the command permissions). */
    public CommandSourceStack withPermission(int level) {
        return withPermission(PermissionSet.forLevel(PermissionLevel.byId(level)));
    }

    public PermissionSet permissions() {
        return permissions;
    }

    public Vec3 getPosition() {
        return worldPosition;
    }

    public Vec2 getRotation() {
        return rotation;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public Entity getEntity() {
        return entity;
    }

    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw ERROR_NOT_PLAYER.create();
    }

    public Component getDisplayName() {
        return displayName;
    }

    public CommandSource getSource() {
        return source;
    }

    public void sendSystemMessage(Component message) {
        source.sendSystemMessage(message);
    }

    /** Shows the message to the source when it takes success feedback (built only then). */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        // Here allowLogging is ignored. In the game, when it is true and the source informs
        // admins, the message is also broadcast to operators.
        if (source.acceptsSuccess() || source.alwaysAccepts()) source.sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        if (source.acceptsFailure() || source.alwaysAccepts()) {
            source.sendSystemMessage(Component.empty().append(message).withStyle(net.minecraft.ChatFormatting.RED));
        }
    }
}
