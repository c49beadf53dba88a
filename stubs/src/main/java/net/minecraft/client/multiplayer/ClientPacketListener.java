// Stand-in for the game's net.minecraft.client.multiplayer.ClientPacketListener (not served by any registry).
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.TagValueInput;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.network.registration.PayloadRegistration;

/**
 * The client's side of a play connection: it sends packets, knows the server's registries, keeps
 * the tab list, and passes chat commands on. Arriving packets are handled on the client's game
 * thread (at its next tick): mod payloads go to their registered handlers, block and chunk
 * packets update the client's level.
 */
public final class ClientPacketListener implements ClientGamePacketListener, NetworkRegistry.Receiver {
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

    @Override
    public Connection getConnection() {
        return connection;
    }

    @Override
    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public void send(Packet<?> packet) {
        connection.send(packet);
    }

    public void sendCommand(String command) {
        // The command goes to the consumer given at construction; the game instead sends it to the
        // server as a chat command packet.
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
        // A copy is returned here, while the game returns the live values of its player map, so
        // later tab-list changes do not show through.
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

    @Override
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return NetworkRegistry.ids(PayloadRegistration.Phase.PLAY).contains(type.id());
    }

    @Override
    public void disconnect(Component reason) {
        connection.disconnect(reason);
    }

    @Override
    public Player payloadPlayer() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft == null ? null : minecraft.player;
    }

    @Override
    public Executor mainThread() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft == null ? Runnable::run : minecraft::schedule;
    }

    @Override
    public void handleCustomPayload(ClientboundCustomPayloadPacket packet) {
        NetworkRegistry.handleModdedPayload(this, PayloadRegistration.Phase.PLAY, PacketFlow.CLIENTBOUND, packet.payload());
    }

    @Override
    public void handleBlockUpdate(ClientboundBlockUpdatePacket packet) {
        mainThread().execute(() -> {
            ClientLevel level = level();
            if (level != null) {
                level.setBlock(packet.getPos(), packet.getBlockState(),
                        Block.UPDATE_NEIGHBORS | Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
        });
    }

    /** The block entity at the position takes the data, when it is of the packet's type. */
    @Override
    public void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
        mainThread().execute(() -> {
            ClientLevel level = level();
            BlockEntity blockEntity = level == null ? null : level.getBlockEntity(packet.getPos());
            if (blockEntity != null && blockEntity.getType() == packet.getType()) {
                load(blockEntity, packet.getTag());
            }
        });
    }

    /** The chunk's blocks are put in place (making their block entities), then the block entities load their tags. */
    @Override
    public void handleLevelChunkWithLight(ClientboundLevelChunkWithLightPacket packet) {
        mainThread().execute(() -> {
            ClientLevel level = level();
            if (level == null) {
                return;
            }
            level.unloadChunk(packet.getX(), packet.getZ());
            // Only block states and block entity tags are applied; the game also applies the light
            // data this packet carries.
            packet.getBlockStates().forEach((pos, state) -> level.setBlock(pos, state, Block.UPDATE_KNOWN_SHAPE));
            for (Map.Entry<BlockPos, CompoundTag> entry : packet.getBlockEntityTags().entrySet()) {
                BlockEntity blockEntity = level.getBlockEntity(entry.getKey());
                if (blockEntity != null) {
                    load(blockEntity, entry.getValue());
                }
            }
        });
    }

    @Override
    public void handleForgetLevelChunk(ClientboundForgetLevelChunkPacket packet) {
        mainThread().execute(() -> {
            ClientLevel level = level();
            if (level != null) {
                level.unloadChunk(packet.pos().x, packet.pos().z);
            }
        });
    }

    private void load(BlockEntity blockEntity, CompoundTag tag) {
        // Problems met while reading the tag are dropped here; the game collects them and logs
        // them.
        blockEntity.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, registryAccess, tag));
    }

    private static ClientLevel level() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft == null ? null : minecraft.level;
    }
}
