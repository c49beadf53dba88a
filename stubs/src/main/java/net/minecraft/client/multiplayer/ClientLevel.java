// Stand-in for the game's net.minecraft.client.multiplayer.ClientLevel (not served by any registry).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

/** The client's copy of a level: the blocks, block entities and entities the server sent. */
public final class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess, int minY, int height) {
        super(dimension, registryAccess, true, minY, height);
    }

    /** The client runs no server. */
    @Override
    public MinecraftServer getServer() {
        return null;
    }

    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (entity instanceof AbstractClientPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    /** Every entity the client knows about, the ones it draws. */
    public Iterable<Entity> entitiesForRendering() {
        return getAllEntities();
    }

    /** Takes the server's game time. */
    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    /** Drops a chunk the server no longer shows: its blocks and block entities go. */
    public void unloadChunk(int x, int z) {
        LevelChunk chunk = chunks.remove(ChunkPos.asLong(x, z));
        if (chunk != null) {
            chunk.blockEntities().forEach(BlockEntity::setRemoved);
        }
    }

    /** One client tick: the clock moves on and ticking block entities tick. */
    public void tick() {
        gameTime++;
        tickBlockEntities();
    }
}
