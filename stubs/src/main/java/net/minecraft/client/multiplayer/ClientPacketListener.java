// Stand-in for the game's net.minecraft.client.multiplayer.ClientPacketListener (not served by any registry).
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;

/**
 * The client's side of a play connection: it sends packets, knows the server's registries, keeps
 * the tab list, and passes chat commands on.
 */
public final class ClientPacketListener {
    private final Connection connection;
    private final RegistryAccess registryAccess;
    private final Consumer<String> commands;
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();

    /** {@code commands} takes each command the player sends, without its slash. */
    public ClientPacketListener(Connection connection, RegistryAccess registryAccess, Consumer<String> commands) {
        this.connection = connection;
        this.registryAccess = registryAccess;
        this.commands = commands;
    }

    public Connection getConnection() {
        return connection;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public void send(Packet<?> packet) {
        connection.send(packet);
    }

    public void sendCommand(String command) {
        commands.accept(command);
    }

    /** Adds a player to the tab list, or replaces the entry with the same id. */
    public void addPlayer(GameProfile profile) {
        players.put(profile.id(), new PlayerInfo(profile));
    }

    public void removePlayer(UUID id) {
        players.remove(id);
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        return players.get(id);
    }

    public PlayerInfo getPlayerInfo(String name) {
        for (PlayerInfo info : players.values()) {
            if (info.getProfile().name().equals(name)) {
                return info;
            }
        }
        return null;
    }
}
