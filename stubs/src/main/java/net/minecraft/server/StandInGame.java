// Stand-in game's part of a host (the integrated server, the client and their connections), shared by the loaders' hosts; not an outside API itself.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.display.RecipeDisplayId;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The game's part of a start, whatever loader runs the mods: the client ({@link
 * Minecraft#getInstance()}), an integrated server with one level (the overworld), players joining
 * it over in-process connections, commands and ticks. The loader's host makes it, loads its mods,
 * then starts the server; the {@link Loader} it gives posts that loader's events at the game's
 * points (server start and stop, a connection configuring, the client joining and leaving) and
 * reads payloads back as its client would.
 *
 * <p>Nothing runs on its own: {@link #tick()} runs one server tick (queued packets and commands
 * first), then one client tick (packets the client received, then its tick events).
 */
public final class StandInGame {
    private static final Logger LOGGER = LoggerFactory.getLogger(StandInGame.class);
    private static final int MIN_Y = -64;
    private static final int HEIGHT = 384;
    /** Ticks a join may take before it is given up. */
    private static final int JOIN_TICKS = 200;

    /** What the loader in charge does at the game's points. */
    public interface Loader {
        /** The server and its level are made: commands, server reload listeners, level load, server starting and started. */
        void serverStarting(MinecraftServer server, ServerLevel level);

        void serverStopping(MinecraftServer server);

        /** The level is saved: level unload, server stopped. */
        void serverStopped(MinecraftServer server, ServerLevel level);

        /**
         * A connection configures: the client announces its channels (none when it lacks the
         * mods), the configuration tasks are queued and the first is started.
         */
        void configure(ServerConfigurationPacketListenerImpl server, ClientConfigurationPacketListenerImpl client,
                boolean withMods);

        /** Every configuration task is done; the client may still close the connection. */
        default void configured(ClientConfigurationPacketListenerImpl client) {
        }

        /** The client is in the world: its command dispatcher is fresh, its play connection ready. */
        void clientJoined(CommandDispatcher<CommandSourceStack> clientCommands, ClientPacketListener connection);

        void clientLeaving(LocalPlayer player);

        /** Runs a command the loader's client commands know; false if it knows none such. */
        default boolean runClientCommand(String command) {
            return false;
        }

        /** A play payload as a client with the mods reads it back from bytes, or null when it cannot. */
        CustomPacketPayload readOnClient(CustomPacketPayload payload, RegistryAccess registries);
    }

    private final Loader loader;
    private final Path gameDir;
    private final Minecraft minecraft;
    private final Map<ServerPlayer, Remote> remotes = new LinkedHashMap<>();
    private final Map<UUID, List<Component>> messages = new LinkedHashMap<>();
    private final List<Component> consoleMessages = new ArrayList<>();
    private final List<Component> clientMessages = new ArrayList<>();

    private MinecraftServer server;
    private ServerLevel level;
    private ServerPlayer clientPlayer;
    private Connection clientConnection;
    private CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
    private Component lastDisconnect;

    /** Makes the client (user {@code userName}, game folder {@code gameDir}); the server starts with {@link #startServer()}. */
    public StandInGame(Path gameDir, String userName, Loader loader) {
        this.loader = loader;
        this.gameDir = gameDir.toAbsolutePath().normalize();
        this.minecraft = new Minecraft(this.gameDir.toFile(), new User(userName), classpathResources("assets/"));
    }

    /** Runs reload listeners one after another on this thread. */
    public static void reload(Iterable<? extends PreparableReloadListener> listeners, ResourceManager resources) {
        PreparableReloadListener.PreparationBarrier barrier = new PreparableReloadListener.PreparationBarrier() {
            @Override
            public <T> CompletableFuture<T> wait(T value) {
                return CompletableFuture.completedFuture(value);
            }
        };
        PreparableReloadListener.SharedState state = new PreparableReloadListener.SharedState(resources);
        for (PreparableReloadListener listener : listeners) listener.prepareSharedState(state);
        for (PreparableReloadListener listener : listeners) {
            listener.reload(state, Runnable::run, barrier, Runnable::run).join();
        }
    }

    /** Serves {@code <root><namespace>/<path>} from the class path: {@code assets/} as the client's packs, {@code data/} as the server's. */
    public static ResourceManager classpathResources(String root) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return id -> {
            URL url = loader.getResource(root + id.getNamespace() + "/" + id.getPath());
            return url == null ? Optional.empty() : Optional.of(url::openStream);
        };
    }

    // ── the server ──────────────────────────────────────────────────────────

    public static RegistryAccess registryAccess() {
        return RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
    }

    /** Starts the integrated server with a fresh level; the loader's part posts its events. */
    public void startServer() {
        server = new MinecraftServer(registryAccess());
        level = server.createLevel(Level.OVERWORLD, MIN_Y, HEIGHT);
        server.getRecipeManager().replaceRecipes(classpathRecipes());
        bindItemTags();
        server.replaceBlockLoot(classpathBlockLoot());
        loader.serverStarting(server, level);
        LOGGER.info("Server started with {}", level);
    }

    /**
     * The recipes of the data packs on the class path ({@code data/<namespace>/recipe/<path>.json},
     * the first of a repeated id wins), as the server loads them at start. A recipe keeps its JSON.
     */
    private static List<RecipeHolder<?>> classpathRecipes() {
        Pattern file = Pattern.compile("([^/]+)/recipe/(.+)\\.json");
        List<RecipeHolder<?>> recipes = new ArrayList<>();
        classpathFiles("data", file).forEach((path, text) -> {
            Matcher matcher = file.matcher(path);
            matcher.matches();
            Identifier id = Identifier.fromNamespaceAndPath(matcher.group(1), matcher.group(2));
            recipes.add(new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, id),
                    new DataRecipe(JsonParser.parseString(text).getAsJsonObject())));
        });
        return recipes;
    }

    /**
     * The item tags of the data packs on the class path ({@code data/<namespace>/tags/item/<path>.json}),
     * bound to the items as the server does at start: ids, {@code #tag} references, and optional
     * entries ({@code "required": false}) whose item is not registered.
     */
    private static void bindItemTags() {
        // The game's own items are registered before its tags bind, as its bootstrap does.
        bootstrapItems();
        Pattern file = Pattern.compile("([^/]+)/tags/item/(.+)\\.json");
        Map<Identifier, JsonArray> files = new LinkedHashMap<>();
        classpathFiles("data", file).forEach((path, text) -> {
            Matcher matcher = file.matcher(path);
            matcher.matches();
            files.put(Identifier.fromNamespaceAndPath(matcher.group(1), matcher.group(2)),
                    JsonParser.parseString(text).getAsJsonObject().getAsJsonArray("values"));
        });
        Map<Item, Set<TagKey<Item>>> bound = new LinkedHashMap<>();
        for (Identifier tag : files.keySet()) {
            for (Item item : tagMembers(tag, files, new HashSet<>())) {
                bound.computeIfAbsent(item, ignored -> new HashSet<>()).add(TagKey.create(Registries.ITEM, tag));
            }
        }
        for (Item item : BuiltInRegistries.ITEM) item.bindTags(bound.getOrDefault(item, Set.of()));
    }

    /**
     * The block loot tables of the data packs on the class path
     * ({@code data/<namespace>/loot_table/blocks/<path>.json}) as the items each pool's item
     * entries give; a table without pools drops nothing. Conditions are not weighed: a player's
     * break meets the tables' survives-explosion condition.
     */
    private static Map<Block, List<Item>> classpathBlockLoot() {
        Pattern file = Pattern.compile("([^/]+)/loot_table/blocks/(.+)\\.json");
        Map<Block, List<Item>> loot = new LinkedHashMap<>();
        classpathFiles("data", file).forEach((path, text) -> {
            Matcher matcher = file.matcher(path);
            matcher.matches();
            Identifier id = Identifier.fromNamespaceAndPath(matcher.group(1), matcher.group(2));
            if (!BuiltInRegistries.BLOCK.containsKey(id)) return;
            List<Item> drops = new ArrayList<>();
            JsonObject table = JsonParser.parseString(text).getAsJsonObject();
            JsonArray pools = table.has("pools") ? table.getAsJsonArray("pools") : new JsonArray();
            for (JsonElement pool : pools) {
                for (JsonElement entry : pool.getAsJsonObject().getAsJsonArray("entries")) {
                    JsonObject item = entry.getAsJsonObject();
                    if ("minecraft:item".equals(item.get("type").getAsString())) {
                        drops.add(BuiltInRegistries.ITEM.getValue(Identifier.parse(item.get("name").getAsString())));
                    }
                }
            }
            loot.put(BuiltInRegistries.BLOCK.getValue(id), drops);
        });
        return loot;
    }

    private static void bootstrapItems() {
        try {
            Class.forName(Items.class.getName(), true, Items.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Set<Item> tagMembers(Identifier tag, Map<Identifier, JsonArray> files, Set<Identifier> seen) {
        Set<Item> members = new HashSet<>();
        if (!seen.add(tag) || !files.containsKey(tag)) return members;
        for (JsonElement value : files.get(tag)) {
            String id = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
            if (id.startsWith("#")) {
                members.addAll(tagMembers(Identifier.parse(id.substring(1)), files, seen));
            } else if (BuiltInRegistries.ITEM.containsKey(Identifier.parse(id))) {
                members.add(BuiltInRegistries.ITEM.getValue(Identifier.parse(id)));
            }
        }
        return members;
    }

    /**
     * The files on the class path whose path below {@code top} ({@code data}: the data packs,
     * {@code assets}: the resource packs) matches, by path (the first of a repeated path wins).
     */
    public static Map<String, String> classpathFiles(String top, Pattern file) {
        Map<String, String> found = new LinkedHashMap<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            Enumeration<URL> roots = loader.getResources(top);
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("jar".equals(root.getProtocol())) {
                    JarURLConnection connection = (JarURLConnection) root.openConnection();
                    connection.setUseCaches(false);
                    try (JarFile jar = connection.getJarFile()) {
                        Enumeration<JarEntry> entries = jar.entries();
                        while (entries.hasMoreElements()) {
                            JarEntry entry = entries.nextElement();
                            if (!entry.getName().startsWith(top + "/") || entry.isDirectory()) continue;
                            String path = entry.getName().substring(top.length() + 1);
                            if (!file.matcher(path).matches() || found.containsKey(path)) continue;
                            try (InputStream in = jar.getInputStream(entry)) {
                                found.put(path, new String(in.readAllBytes(), StandardCharsets.UTF_8));
                            }
                        }
                    }
                } else {
                    Path folder = Path.of(root.toURI());
                    try (Stream<Path> files = Files.walk(folder)) {
                        for (Path each : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                            String path = folder.relativize(each).toString().replace(File.separatorChar, '/');
                            if (file.matcher(path).matches() && !found.containsKey(path)) {
                                found.put(path, Files.readString(each, StandardCharsets.UTF_8));
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return found;
    }

    /** A recipe loaded from data, kept as its JSON (the stand-ins craft nothing). */
    private record DataRecipe(JsonObject json) implements Recipe<Object> {
    }

    /** Stops the server: every player leaves (the client too), the level is saved and unloads. */
    public void stopServer() {
        if (server == null) return;
        loader.serverStopping(server);
        for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) {
            leave(player);
        }
        if (clientConnection != null) leaveClient(Component.literal("Server closed"));
        server.runAllTasks();
        remotes.clear();
        level.getChunkSource().save(true);
        loader.serverStopped(server, level);
        server = null;
        level = null;
    }

    /** Stops the server and starts a fresh one with an empty level (the loaded mods stay). */
    public void restartServer() {
        stopServer();
        messages.clear();
        consoleMessages.clear();
        clientMessages.clear();
        startServer();
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerLevel level() {
        return level;
    }

    public Path gameDir() {
        return gameDir;
    }

    // ── ticks ───────────────────────────────────────────────────────────────

    /** One game tick: the server's (packets and commands it received first), then the client's. */
    public void tick() {
        if (server == null) throw new IllegalStateException("The server is stopped");
        server.tickServer(() -> true);
        if (clientConnection != null && !clientConnection.isConnected()) {
            leaveClient(clientConnection.getDisconnectedReason());
        }
        mirrorClientPlayer();
        minecraft.tick();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) tick();
    }

    /**
     * The client's view of its player follows the server's (position, game mode, permissions,
     * inventory), and its tab list the server's players.
     */
    private void mirrorClientPlayer() {
        LocalPlayer local = minecraft.player;
        if (local == null || clientPlayer == null) return;
        // A respawn replaces the server's player object.
        ServerPlayer current = server.getPlayerList().getPlayer(clientPlayer.getUUID());
        if (current != null) clientPlayer = current;
        ClientPacketListener connection = local.connection;
        Set<UUID> online = new HashSet<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            online.add(player.getUUID());
            if (connection.getPlayerInfo(player.getUUID()) == null) connection.addPlayer(player.getGameProfile());
        }
        for (PlayerInfo info : connection.getOnlinePlayers()) {
            if (!online.contains(info.getProfile().id())) connection.removePlayer(info.getProfile().id());
        }
        local.setPos(clientPlayer.getX(), clientPlayer.getY(), clientPlayer.getZ());
        local.setGameMode(clientPlayer.gameMode());
        local.setPermissions(clientPlayer.permissions());
        Inventory from = clientPlayer.getInventory();
        Inventory to = local.getInventory();
        to.setSelectedSlot(from.getSelectedSlot());
        for (int i = 0; i < from.getContainerSize(); i++) {
            if (!ItemStack.matches(from.getItem(i), to.getItem(i))) to.setItem(i, from.getItem(i).copy());
        }
    }

    // ── the client and its player ───────────────────────────────────────────

    public Minecraft minecraft() {
        return minecraft;
    }

    /** The server's player of the client, or null while the client is not in a world. */
    public ServerPlayer clientPlayer() {
        return clientPlayer;
    }

    /** Why the client's last connection closed, or null. */
    public Component lastDisconnectReason() {
        return lastDisconnect;
    }

    /**
     * The client joins the server as its user: the connection configures (the mods' configuration
     * tasks, e.g. a hello, run over it, ticking the game meanwhile), then the player is placed in
     * the level and the client gets its level, player and game mode. Returns the server's player,
     * or null when the server refused the client (see {@link #lastDisconnectReason()}).
     */
    public ServerPlayer joinClient() {
        return joinClient(true);
    }

    /**
     * Like {@link #joinClient()}, but the client says it has none of the mods' payload channels,
     * as a client without the mods would; mods that require themselves refuse it.
     */
    public ServerPlayer joinClientWithoutMods() {
        return joinClient(false);
    }

    private ServerPlayer joinClient(boolean withMods) {
        if (clientConnection != null) throw new IllegalStateException("The client is already connected");
        String name = minecraft.getUser().getName();
        GameProfile profile = profile(name);
        Connection clientEnd = new Connection(PacketFlow.CLIENTBOUND);
        Connection serverEnd = new Connection(PacketFlow.SERVERBOUND);
        Connection.connectInMemory(clientEnd, serverEnd);
        ClientConfigurationPacketListenerImpl clientConfiguring = new ClientConfigurationPacketListenerImpl(clientEnd);
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(profile, false);
        ServerConfigurationPacketListenerImpl configuring = new ServerConfigurationPacketListenerImpl(server, serverEnd, cookie);
        loader.configure(configuring, clientConfiguring, withMods);
        clientConnection = clientEnd;
        lastDisconnect = null;
        for (int i = 0; i < JOIN_TICKS && configuring.currentTask() != null && serverEnd.isConnected(); i++) tick();
        if (serverEnd.isConnected() && configuring.currentTask() == null) loader.configured(clientConfiguring);
        if (!serverEnd.isConnected() || configuring.currentTask() != null) {
            if (serverEnd.isConnected()) serverEnd.disconnect(Component.literal("Took too long to configure"));
            lastDisconnect = clientEnd.getDisconnectedReason();
            clientConnection = null;
            LOGGER.info("{} was refused: {}", name, lastDisconnect == null ? "?" : lastDisconnect.getString());
            return null;
        }
        ServerPlayer player = newPlayer(profile, cookie);
        server.getPlayerList().placeNewPlayer(serverEnd, player, cookie);
        clientPlayer = player;
        RegistryAccess registries = registryAccess();
        ClientLevel clientLevel = new ClientLevel(Level.OVERWORLD, registries, MIN_Y, HEIGHT);
        clientLevel.setGameTime(level.getGameTime());
        ClientPacketListener listener = new ClientPacketListener(clientEnd, registries, this::clientCommand);
        clientEnd.setListener(listener);
        LocalPlayer local = new LocalPlayer(clientLevel, profile, listener);
        local.setPos(player.getX(), player.getY(), player.getZ());
        clientLevel.addFreshEntity(local);
        for (ServerPlayer other : server.getPlayerList().getPlayers()) listener.addPlayer(other.getGameProfile());
        minecraft.level = clientLevel;
        minecraft.player = local;
        minecraft.gameMode = new MultiPlayerGameMode(new ServerSide());
        clientCommands = new CommandDispatcher<>();
        loader.clientJoined(clientCommands, listener);
        LOGGER.info("{} joined the game", name);
        tick();
        return player;
    }

    /** The client leaves its server (its connection closes with the reason). */
    public void leaveClient(Component reason) {
        Connection connection = clientConnection;
        if (connection == null) return;
        if (connection.isConnected()) connection.disconnect(reason);
        lastDisconnect = connection.getDisconnectedReason();
        loader.clientLeaving(minecraft.player);
        minecraft.setScreen(null);
        minecraft.level = null;
        minecraft.player = null;
        minecraft.gameMode = null;
        clientConnection = null;
        clientPlayer = null;
        if (server != null) server.runAllTasks();
    }

    /** The client's command dispatcher (RegisterClientCommandsEvent fills it on each join). */
    public CommandDispatcher<CommandSourceStack> clientCommands() {
        return clientCommands;
    }

    /** The client player types a command (without its slash): a client command runs here, any other goes to the server. */
    public void clientCommand(String command) {
        CommandSourceStack source = new CommandSourceStack(recorder(clientMessages, "Client"),
                minecraft.player == null ? Vec3.ZERO : minecraft.player.position(),
                Vec2.ZERO, null,
                minecraft.player == null ? PermissionSet.NO_PERMISSIONS
                        : minecraft.player.permissions(),
                minecraft.getUser().getName(), Component.literal(minecraft.getUser().getName()), null, minecraft.player);
        if (loader.runClientCommand(command)) return;
        ParseResults<CommandSourceStack> parse = clientCommands.parse(command, source);
        if (!parse.getReader().canRead() && parse.getExceptions().isEmpty() && parse.getContext().getCommand() != null) {
            try {
                clientCommands.execute(parse);
            } catch (CommandSyntaxException e) {
                source.sendFailure(Component.literal(e.getMessage()));
            }
            return;
        }
        ServerPlayer player = clientPlayer;
        if (player != null) server.execute(() -> runCommand(player, command));
    }

    /** Feedback of client commands. */
    public List<Component> clientMessages() {
        return List.copyOf(clientMessages);
    }

    // ── more players ────────────────────────────────────────────────────────

    /**
     * Another player joins from a client of its own that is not this process's client: it skips
     * configuration (as test players do) and its end of the connection keeps every play payload it
     * is sent, written to bytes and read back with the registered codec ({@link #received}).
     */
    public ServerPlayer addPlayer(String name) {
        GameProfile profile = profile(name);
        Connection clientEnd = new Connection(PacketFlow.CLIENTBOUND);
        Connection serverEnd = new Connection(PacketFlow.SERVERBOUND);
        Connection.connectInMemory(clientEnd, serverEnd);
        Remote remote = new Remote(clientEnd);
        clientEnd.setListener(remote);
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(profile, false);
        ServerPlayer player = newPlayer(profile, cookie);
        remotes.put(player, remote);
        server.getPlayerList().placeNewPlayer(serverEnd, player, cookie);
        return player;
    }

    /** The play payloads sent to a player added with {@link #addPlayer}, decoded, oldest first. */
    public List<CustomPacketPayload> received(ServerPlayer player) {
        Remote remote = remotes.get(player);
        return remote == null ? List.of() : List.copyOf(remote.payloads);
    }

    /** Forgets the payloads kept for a player added with {@link #addPlayer}. */
    public void clearReceived(ServerPlayer player) {
        Remote remote = remotes.get(player);
        if (remote != null) remote.payloads.clear();
    }

    /**
     * Sends a play payload to the server from the player's client end (the client's own player, or
     * one added with {@link #addPlayer}); the server handles it at its next tick.
     */
    public void sendToServer(ServerPlayer player, CustomPacketPayload payload) {
        Connection end = player == clientPlayer ? clientConnection
                : remotes.containsKey(player) ? remotes.get(player).connection : null;
        if (end == null) throw new IllegalArgumentException(player.getGameProfile().name() + " has no client end here");
        end.send(new ServerboundCustomPayloadPacket(payload));
    }

    /** The player leaves the server: their connection closes (the logout event follows). */
    public void leave(ServerPlayer player) {
        if (player == clientPlayer) {
            leaveClient(Component.literal("Disconnected"));
        } else if (player.connection != null) {
            player.connection.disconnect(Component.literal("Disconnected"));
        }
        remotes.remove(player);
        if (server != null) server.getPlayerList().remove(player);
    }

    private ServerPlayer newPlayer(GameProfile profile, CommonListenerCookie cookie) {
        ServerPlayer player = new ServerPlayer(server, level, profile, cookie.clientInformation());
        player.setPos(0.5, 64, 0.5);
        return player;
    }

    private static GameProfile profile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    // ── commands ────────────────────────────────────────────────────────────

    /** Runs a command line as the server console (as typed there); returns the feedback it gave. */
    public List<Component> runConsoleCommand(String command) {
        int before = consoleMessages.size();
        CommandSourceStack source = server.createCommandSourceStack().withSource(recorder(consoleMessages, "Server"));
        server.getCommands().performPrefixedCommand(source, command);
        return List.copyOf(consoleMessages.subList(before, consoleMessages.size()));
    }

    /** Runs a command line as the player; returns the feedback it gave (also kept, see {@link #messages}). */
    public List<Component> runCommand(ServerPlayer player, String command) {
        List<Component> kept = messages.computeIfAbsent(player.getUUID(), ignored -> new ArrayList<>());
        int before = kept.size();
        CommandSourceStack source = new CommandSourceStack(recorder(kept, player.getGameProfile().name()),
                player.position(), player.getRotationVector(), player.level(), player.permissions(),
                player.getGameProfile().name(), player.getDisplayName(), server, player);
        server.getCommands().performPrefixedCommand(source, command);
        return List.copyOf(kept.subList(before, kept.size()));
    }

    /** Every command message a player has been sent. */
    public List<Component> messages(ServerPlayer player) {
        return List.copyOf(messages.getOrDefault(player.getUUID(), List.of()));
    }

    /** Feedback goes to the log and to the list. */
    private static CommandSource recorder(List<Component> into, String name) {
        return (AcceptingSource) message -> {
            into.add(message);
            LOGGER.info("[{}] {}", name, message.getString());
        };
    }

    /** A command source that takes every feedback (successes, failures, admins' notices): the server and the recorders. */
    interface AcceptingSource extends CommandSource {
        @Override
        default boolean acceptsSuccess() {
            return true;
        }

        @Override
        default boolean acceptsFailure() {
            return true;
        }

        @Override
        default boolean shouldInformAdmins() {
            return true;
        }
    }

    // ── what the client's actions do on the server ──────────────────────────

    /** Carries the client player's world actions to the server, where they run at the next tick. */
    private final class ServerSide implements MultiPlayerGameMode.ServerSide {
        /** The client's player on the server (a respawn replaces it). */
        private ServerPlayer player() {
            return clientPlayer;
        }

        @Override
        public void startDestroyBlock(BlockPos pos, Direction face) {
            // Blocks break at once: the stand-ins keep no breaking progress.
            server.execute(() -> destroy(player(), pos));
        }

        @Override
        public void continueDestroyBlock(BlockPos pos, Direction face) {
        }

        @Override
        public void stopDestroyBlock(BlockPos pos, Direction face) {
        }

        private void destroy(ServerPlayer player, BlockPos pos) {
            if (player == null) return;
            ServerLevel at = player.level();
            BlockState state = at.getBlockState(pos);
            if (state.isAir() || !at.mayInteract(player, pos)) return;
            state.getBlock().playerWillDestroy(at, pos, state, player);
            at.destroyBlock(pos, !player.isCreative(), player);
        }

        /** The client predicts the use on its own level (as the game does); the server does it at its next tick. */
        @Override
        public InteractionResult useItemOn(InteractionHand hand, BlockHitResult hit) {
            InteractionResult predicted = InteractionResult.PASS;
            LocalPlayer local = minecraft.player;
            if (local != null && minecraft.level != null) predicted = use(minecraft.level, local, hand, hit);
            server.execute(() -> {
                ServerPlayer player = player();
                if (player != null) use(player.level(), player, hand, hit);
            });
            return predicted;
        }

        private InteractionResult use(Level at, Player user, InteractionHand hand,
                BlockHitResult hit) {
            BlockState state = at.getBlockState(hit.getBlockPos());
            ItemStack stack = user.getItemInHand(hand);
            boolean skip = user.isShiftKeyDown() && !user.getMainHandItem().isEmpty();
            if (!skip) {
                InteractionResult result = state.useItemOn(stack, at, user, hand, hit);
                if (result.consumesAction()) return result;
                if (result instanceof InteractionResult.TryEmptyHandInteraction && hand == InteractionHand.MAIN_HAND) {
                    result = state.useWithoutItem(at, user, hit);
                    if (result.consumesAction()) return result;
                }
            }
            if (!stack.isEmpty()) return stack.useOn(new UseOnContext(user, hand, hit));
            return InteractionResult.PASS;
        }

        @Override
        public void containerInput(int containerId, int slot, int button, ContainerInput input) {
            LOGGER.debug("Container input {} on slot {} of menu {} is not carried out by the stand-ins", input, slot, containerId);
        }

        @Override
        public void placeRecipe(int containerId, RecipeDisplayId recipe, boolean useMaxItems) {
            LOGGER.debug("Recipe placement in menu {} is not carried out by the stand-ins", containerId);
        }

        @Override
        public void dropSelected(boolean fullStack) {
            server.execute(() -> {
                ServerPlayer player = player();
                if (player == null) return;
                Inventory inventory = player.getInventory();
                ItemStack held = inventory.getSelectedItem();
                if (held.isEmpty()) return;
                ItemStack dropped = fullStack ? inventory.removeItem(inventory.getSelectedSlot(), held.getCount())
                        : inventory.removeItem(inventory.getSelectedSlot(), 1);
                player.drop(dropped, false);
            });
        }
    }

    /** Another player's client end: keeps the play payloads it is sent, read back with their registered codecs. */
    private final class Remote implements ClientGamePacketListener {
        private final Connection connection;
        private final List<CustomPacketPayload> payloads = new ArrayList<>();

        Remote(Connection connection) {
            this.connection = connection;
        }

        @Override
        public void handleCustomPayload(ClientboundCustomPayloadPacket packet) {
            CustomPacketPayload payload = loader.readOnClient(packet.payload(), registryAccess());
            if (payload == null) {
                LOGGER.warn("Dropped payload {}: not registered to the client", packet.payload().type().id());
                return;
            }
            payloads.add(payload);
        }

        @Override
        public ConnectionProtocol protocol() {
            return ConnectionProtocol.PLAY;
        }
    }
}
