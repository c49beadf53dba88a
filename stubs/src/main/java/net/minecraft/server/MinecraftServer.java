// Stand-in for the game's net.minecraft.server.MinecraftServer (not served by any registry).
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The server: its levels, players and tick count. Each tick posts the pre tick event, ticks every
 * level and posts the post tick event.
 */
public final class MinecraftServer implements CommandSource, StandInGame.AcceptingSource {
    private static final Logger LOGGER = LoggerFactory.getLogger(MinecraftServer.class);

    private final RegistryAccess registryAccess;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Commands commands = new Commands();
    private final RecipeManager recipeManager = new RecipeManager();
    private final RandomSource random = RandomSource.create();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    /** The thread that made the server, which is the one that ticks it. */
    private final Thread serverThread = Thread.currentThread();
    private int tickCount;
    /** The block loot tables of the data packs: the items each block drops when broken. */
    private final Map<Block, List<Item>> blockLoot = new HashMap<>();

    public MinecraftServer(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
        this.playerList = new PlayerList(this);
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    /** Makes a level of the dimension and adds it to the server. */
    public ServerLevel createLevel(ResourceKey<Level> dimension, int minY, int height) {
        ServerLevel level = new ServerLevel(this, dimension, minY, height);
        levels.put(dimension, level);
        return level;
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public RandomSource getRandom() {
        return random;
    }

    public int getTickCount() {
        return tickCount;
    }

    public Commands getCommands() {
        return commands;
    }

    /** Takes the block loot tables loaded from the data packs (the host loads them at start). */
    public void replaceBlockLoot(Map<Block, List<Item>> loot) {
        blockLoot.clear();
        blockLoot.putAll(loot);
    }

    /** The items a broken block drops by its loot table; empty when no data pack gives it one. */
    public Optional<List<Item>> blockLoot(Block block) {
        return Optional.ofNullable(blockLoot.get(block));
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    /** A command source for the server itself: owner permissions, in the overworld at its origin. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, Vec3.ZERO, Vec2.ZERO, overworld(), PermissionSet.forLevel(PermissionLevel.OWNERS),
                "Server", Component.literal("Server"), this, null);
    }

    /** Server messages go to the log. */
    @Override
    public void sendSystemMessage(Component message) {
        LOGGER.info(message.getString());
    }

    /** The permissions of a profile: those of its operator level. */
    public PermissionSet getProfilePermissions(GameProfile profile) {
        return PermissionSet.forLevel(playerList.operatorLevel(profile));
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Queues work (arriving packets, for one) for the server thread; it runs at the start of the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued work, including work queued meanwhile. */
    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /** Runs one server tick: the queued work first. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        runAllTasks();
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerLevel level : levels.values()) level.tick(hasTimeLeft);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }
}
