// Stand-in for the game's net.minecraft.server.level.ServerPlayer (not served by any registry).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

/** A player on the server: their connection, game mode and level. */
public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private ClientInformation clientInformation;
    private GameType gameMode = GameType.SURVIVAL;
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation information) {
        super(level, profile);
        this.server = server;
        this.clientInformation = information;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public ServerLevel serverLevel() {
        return level();
    }

    /** Moves the player into another level, leaving the one they were in. */
    public void setServerLevel(ServerLevel level) {
        ServerLevel old = level();
        if (old == level) return;
        if (old != null) old.removePlayer(this);
        setLevel(level);
        level.addPlayer(this);
    }

    public ClientInformation clientInformation() {
        return clientInformation;
    }

    @Override
    public GameType gameMode() {
        return gameMode;
    }

    /** Changes the game mode; false when it already was that mode. */
    public boolean setGameMode(GameType mode) {
        if (mode == gameMode) return false;
        this.gameMode = mode;
        return true;
    }

    /** The operator permissions the server gives this player's profile. */
    @Override
    public PermissionSet permissions() {
        return server.getProfilePermissions(getGameProfile());
    }

    /** Marks the player as gone from the server (their connection closed); the player stays on its vehicle until logout. */
    public void disconnect() {
        this.disconnected = true;
        ejectPassengers();
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    @Override
    public Component getDisplayName() {
        return getName();
    }
}
