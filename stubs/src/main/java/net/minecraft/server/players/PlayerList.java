// Stand-in for the game's net.minecraft.server.players.PlayerList (not served by any registry).
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** The players on the server and its operators. */
public final class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> byUuid = new HashMap<>();
    private final Map<UUID, PermissionLevel> operators = new HashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return Collections.unmodifiableList(players);
    }

    public ServerPlayer getPlayer(UUID id) {
        return byUuid.get(id);
    }

    /** A player joins over the connection: they get a play listener and enter their level. */
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        new ServerGamePacketListenerImpl(server, connection, player, cookie);
        join(player);
    }

    /** A player joins over a connection of their own that leads nowhere (as test players do). */
    public void placeNewPlayer(ServerPlayer player) {
        placeNewPlayer(new Connection(PacketFlow.SERVERBOUND), player,
                CommonListenerCookie.createInitial(player.getGameProfile(), false));
    }

    private void join(ServerPlayer player) {
        ServerPlayer previous = byUuid.get(player.getUUID());
        if (previous != null && previous != player) remove(previous);
        players.add(player);
        byUuid.put(player.getUUID(), player);
        player.level().addNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** A player leaves: the logout event, off any seat, out of the level and the list. */
    public void remove(ServerPlayer player) {
        if (!players.contains(player)) return;
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        ServerLevel level = player.level();
        Entity vehicle = player.getVehicle();
        if (vehicle != null) {
            player.stopRiding();
            if (vehicle.getPassengers().isEmpty()) vehicle.remove(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        }
        player.ejectPassengers();
        level.removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
        if (byUuid.get(player.getUUID()) == player) byUuid.remove(player.getUUID());
    }

    /**
     * Replaces a player by a new one with the same profile in the same level: the old one is
     * removed for the reason, the connection moves to the new one, the inventory only when kept.
     */
    public ServerPlayer respawn(ServerPlayer old, boolean keepInventory, Entity.RemovalReason reason) {
        ServerLevel level = old.level();
        ServerPlayer fresh = new ServerPlayer(server, level, old.getGameProfile(), old.clientInformation());
        fresh.setGameMode(old.gameMode());
        fresh.setPos(old.getX(), old.getY(), old.getZ());
        if (keepInventory) {
            Inventory from = old.getInventory();
            for (int i = 0; i < from.getContainerSize(); i++) fresh.getInventory().setItem(i, from.getItem(i).copy());
        }
        fresh.connection = old.connection;
        if (fresh.connection != null) fresh.connection.player = fresh;
        old.stopRiding();
        level.removePlayerImmediately(old, reason);
        old.remove(reason);
        int index = players.indexOf(old);
        if (index >= 0) players.set(index, fresh);
        else players.add(fresh);
        byUuid.put(fresh.getUUID(), fresh);
        level.addNewPlayer(fresh);
        return fresh;
    }

    /** Makes the profile an operator of the given level. */
    public void op(GameProfile profile, PermissionLevel level) {
        operators.put(profile.id(), level);
    }

    public void deop(GameProfile profile) {
        operators.remove(profile.id());
    }

    public PermissionLevel operatorLevel(GameProfile profile) {
        return operators.getOrDefault(profile.id(), PermissionLevel.ALL);
    }
}
