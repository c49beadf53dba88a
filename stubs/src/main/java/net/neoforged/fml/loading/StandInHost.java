// Stand-in for NeoForge's loader starting the game with its mods (a host of the stand-ins; not an outside API itself).
package net.neoforged.fml.loading;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import io.netty.buffer.Unpooled;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.display.RecipeDisplayId;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.ParallelDispatchEvent;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterSpecialModelRendererEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.network.registration.PayloadRegistration;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts, in one process, what a player's game starts: the loader with the mods on the class
 * path, the client ({@link Minecraft#getInstance()}), and an integrated server with one level
 * (the overworld) that players join over in-process connections.
 *
 * <p>The loader's part runs once per process ({@link #start()}): every mod named in a
 * {@code META-INF/neoforge.mods.toml} gets its own mod bus, its {@code @Mod} classes for the
 * client side are constructed, and the mod-bus events are posted in the loader's order
 * (registration, payload handlers, creative tab contents, key mappings, renderers, special model
 * renderers, client reload listeners, common setup, client setup). The server's part can be
 * started again ({@link #restartServer()}) for a fresh level.
 *
 * <p>Nothing runs on its own: {@link #tick()} runs one server tick (queued packets and commands
 * first), then one client tick (packets the client received, then its tick events).
 */
public final class StandInHost {
    private static final Logger LOGGER = LoggerFactory.getLogger(StandInHost.class);
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final String MOD_DESCRIPTOR = "Lnet/neoforged/fml/common/Mod;";
    private static final int MIN_Y = -64;
    private static final int HEIGHT = 384;
    /** Ticks a join may take before it is given up. */
    private static final int JOIN_TICKS = 200;

    private static StandInHost instance;
    private static Throwable failure;

    private final Path gameDir;
    private final List<ModContainer> mods = new ArrayList<>();
    private final List<Object> modInstances = new ArrayList<>();
    private final Minecraft minecraft;
    private final Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers = new LinkedHashMap<>();
    private final Map<Identifier, Object> specialModelRenderers = new LinkedHashMap<>();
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

    private StandInHost(Path gameDir, String userName) {
        this.gameDir = gameDir.toAbsolutePath().normalize();
        FMLEnvironment.dist = Dist.CLIENT;
        FMLPaths.loadAbsolutePaths(this.gameDir);
        this.minecraft = new Minecraft(this.gameDir.toFile(), new User(userName), classpathResources());
        loadMods();
        startServer();
    }

    /**
     * Starts the loader, client and server once per process (game folder: a fresh temporary one,
     * user "Player"); later calls return the same host.
     */
    public static synchronized StandInHost start() {
        if (instance == null && failure == null) {
            try {
                return start(Files.createTempDirectory("standin-game"), "Player");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return start(null, null);
    }

    /**
     * Starts once per process with the given game folder and client user name; later calls return
     * the same host. A start that failed fails again (the loader's state is not undone).
     */
    public static synchronized StandInHost start(Path gameDir, String userName) {
        if (failure != null) throw new IllegalStateException("The stand-in host failed to start earlier", failure);
        if (instance == null) {
            try {
                instance = new StandInHost(gameDir, userName);
            } catch (RuntimeException | Error e) {
                failure = e;
                throw e;
            }
        }
        return instance;
    }

    // ── the loader's part ───────────────────────────────────────────────────

    private void loadMods() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            Enumeration<URL> tomls = loader.getResources(MODS_TOML);
            while (tomls.hasMoreElements()) {
                URL toml = tomls.nextElement();
                List<String> classes = modClasses(toml);
                for (Map<String, String> info : readMods(toml)) {
                    constructMod(loader, info, classes);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        postModBusEvents();
    }

    /** The [[mods]] entries of a mods.toml, each as its plain key = "value" pairs. */
    private static List<Map<String, String>> readMods(URL toml) throws IOException {
        List<Map<String, String>> found = new ArrayList<>();
        Pattern pair = Pattern.compile("^\\s*(\\w+)\\s*=\\s*\"(.*)\"\\s*$");
        Map<String, String> current = null;
        String text;
        try (InputStream in = toml.openStream()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String line : text.split("\\R")) {
            if (line.trim().startsWith("[")) {
                current = line.trim().equals("[[mods]]") ? new LinkedHashMap<>() : null;
                if (current != null) found.add(current);
                continue;
            }
            Matcher matcher = pair.matcher(line);
            if (current != null && matcher.matches()) current.put(matcher.group(1), matcher.group(2));
        }
        return found;
    }

    /** The classes beside the mods.toml (in its folder or jar) that carry {@code @Mod}. */
    private static List<String> modClasses(URL toml) throws IOException {
        List<String> names = new ArrayList<>();
        byte[] marker = MOD_DESCRIPTOR.getBytes(StandardCharsets.UTF_8);
        if ("jar".equals(toml.getProtocol())) {
            JarURLConnection connection = (JarURLConnection) toml.openConnection();
            connection.setUseCaches(false);
            try (JarFile jar = connection.getJarFile()) {
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    if (!entry.getName().endsWith(".class")) continue;
                    try (InputStream in = jar.getInputStream(entry)) {
                        if (contains(in.readAllBytes(), marker)) names.add(className(entry.getName()));
                    }
                }
            }
        } else {
            Path root;
            try {
                root = Path.of(toml.toURI()).getParent().getParent();
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                    if (contains(Files.readAllBytes(file), marker)) {
                        names.add(className(root.relativize(file).toString().replace(File.separatorChar, '/')));
                    }
                }
            }
        }
        Collections.sort(names);
        return names;
    }

    private static String className(String path) {
        return path.substring(0, path.length() - ".class".length()).replace('/', '.');
    }

    private static boolean contains(byte[] bytes, byte[] marker) {
        outer:
        for (int i = 0; i <= bytes.length - marker.length; i++) {
            for (int j = 0; j < marker.length; j++) {
                if (bytes[i + j] != marker[j]) continue outer;
            }
            return true;
        }
        return false;
    }

    /** Makes the mod's bus and container, then constructs its @Mod classes for this side, common ones first. */
    private void constructMod(ClassLoader loader, Map<String, String> info, List<String> classes) {
        String modId = info.get("modId");
        IEventBus bus = BusBuilder.builder().markerType(IModBusEvent.class).allowPerPhasePost().build();
        ModContainer container = new ModContainer(modId, info.getOrDefault("displayName", modId),
                info.getOrDefault("version", "0"), bus);
        ModList.get().add(container);
        mods.add(container);
        List<Class<?>> entries = new ArrayList<>();
        for (String name : classes) {
            try {
                Class<?> type = Class.forName(name, false, loader);
                Mod mod = type.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(modId) && List.of(mod.dist()).contains(FMLEnvironment.dist)) {
                    entries.add(type);
                }
            } catch (ClassNotFoundException | LinkageError e) {
                LOGGER.debug("Skipped {}: {}", name, e.toString());
            }
        }
        entries.sort(Comparator.comparingInt((Class<?> type) -> type.getAnnotation(Mod.class).dist().length).reversed());
        for (Class<?> type : entries) {
            try {
                Constructor<?> constructor = type.getConstructors()[0];
                Object[] arguments = new Object[constructor.getParameterCount()];
                Class<?>[] parameters = constructor.getParameterTypes();
                for (int i = 0; i < parameters.length; i++) {
                    if (parameters[i] == IEventBus.class) arguments[i] = bus;
                    else if (parameters[i] == ModContainer.class) arguments[i] = container;
                    else if (parameters[i] == Dist.class) arguments[i] = FMLEnvironment.dist;
                    else throw new IllegalStateException("Cannot give a " + parameters[i].getName() + " to " + type.getName());
                }
                modInstances.add(constructor.newInstance(arguments));
                LOGGER.info("Constructed {} for mod {}", type.getName(), modId);
            } catch (ReflectiveOperationException | RuntimeException e) {
                Throwable cause = e instanceof InvocationTargetException target ? target.getCause() : e;
                ModLoader.addError(cause);
                throw new IllegalStateException("Mod " + modId + " failed to construct " + type.getName(), cause);
            }
        }
    }

    /** The mod-bus events, in the loader's order. */
    private void postModBusEvents() {
        for (Registry<?> registry : toList(BuiltInRegistries.REGISTRY)) {
            ModLoader.postEvent(new RegisterEvent(registry.key(), registry));
        }
        ModLoader.postEvent(new RegisterPayloadHandlersEvent());
        RegistryAccess registries = registryAccess();
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
            tab.buildContents(new CreativeModeTab.ItemDisplayParameters(
                    FeatureFlags.REGISTRY.allFlags(), true, registries));
        }
        ModLoader.postEvent(new RegisterKeyMappingsEvent());
        EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
        ModLoader.postEvent(renderers);
        entityRenderers.putAll(renderers.entityRenderers());
        minecraft.getBlockEntityRenderDispatcher().setRenderers(renderers.blockEntityRenderers());
        RegisterSpecialModelRendererEvent special = new RegisterSpecialModelRendererEvent();
        ModLoader.postEvent(special);
        specialModelRenderers.putAll(special.codecs());
        AddClientReloadListenersEvent reload = new AddClientReloadListenersEvent();
        ModLoader.postEvent(reload);
        reload(reload.listeners().values(), minecraft.getResourceManager());
        for (ModContainer container : mods) postSetup(container, new FMLCommonSetupEvent(container));
        for (ModContainer container : mods) postSetup(container, new FMLClientSetupEvent(container));
        LOGGER.info("Loaded {} mod(s): {}", mods.size(), mods.stream().map(ModContainer::getModId).toList());
    }

    private static <T> List<T> toList(Iterable<T> values) {
        List<T> list = new ArrayList<>();
        values.forEach(list::add);
        return list;
    }

    private static void postSetup(ModContainer container, ParallelDispatchEvent event) {
        container.getEventBus().post(event);
        event.runEnqueuedWork();
    }

    /** Runs reload listeners one after another on this thread. */
    private static void reload(Iterable<PreparableReloadListener> listeners, ResourceManager resources) {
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

    /** Serves {@code assets/<namespace>/<path>} (and {@code data/...}) from the class path, as the client's packs. */
    private static ResourceManager classpathResources() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return id -> {
            URL url = loader.getResource("assets/" + id.getNamespace() + "/" + id.getPath());
            return url == null ? Optional.empty() : Optional.of(url::openStream);
        };
    }

    // ── the server ──────────────────────────────────────────────────────────

    private static RegistryAccess registryAccess() {
        return RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
    }

    private void startServer() {
        server = new MinecraftServer(registryAccess());
        level = server.createLevel(Level.OVERWORLD, MIN_Y, HEIGHT);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        AddServerReloadListenersEvent reload = new AddServerReloadListenersEvent();
        NeoForge.EVENT_BUS.post(reload);
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        reload(reload.getListeners().values(), id -> {
            URL url = loader.getResource("data/" + id.getNamespace() + "/" + id.getPath());
            return url == null ? Optional.empty() : Optional.of(url::openStream);
        });
        NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        LOGGER.info("Server started with {}", level);
    }

    /** Stops the server: every player leaves (the client too), the level is saved and unloads. */
    public void stopServer() {
        if (server == null) return;
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) {
            leave(player);
        }
        if (clientConnection != null) leaveClient(Component.literal("Server closed"));
        server.runAllTasks();
        remotes.clear();
        level.getChunkSource().save(true);
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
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

    /** Every mod loaded, in load order. */
    public List<ModContainer> mods() {
        return List.copyOf(mods);
    }

    /** The constructed @Mod instances, in construction order. */
    public List<Object> modInstances() {
        return List.copyOf(modInstances);
    }

    public Path gameDir() {
        return gameDir;
    }

    public Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers() {
        return Map.copyOf(entityRenderers);
    }

    /** The special item model renderers' codecs, by id. */
    public Map<Identifier, Object> specialModelRenderers() {
        return Map.copyOf(specialModelRenderers);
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
        new ClientConfigurationPacketListenerImpl(clientEnd);
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(profile, false);
        ServerConfigurationPacketListenerImpl configuring = configure(serverEnd, cookie, withMods);
        clientConnection = clientEnd;
        lastDisconnect = null;
        for (int i = 0; i < JOIN_TICKS && configuring.currentTask() != null && serverEnd.isConnected(); i++) tick();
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
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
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
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(minecraft.player));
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

    private ServerConfigurationPacketListenerImpl configure(Connection serverEnd, CommonListenerCookie cookie,
            boolean withMods) {
        ServerConfigurationPacketListenerImpl configuring = new ServerConfigurationPacketListenerImpl(server, serverEnd, cookie);
        // The client announces the payloads it registered (this process's, as it runs the same mods).
        if (withMods) {
            configuring.addChannels(NetworkRegistry.ids(PayloadRegistration.Phase.CONFIGURATION));
            configuring.addChannels(NetworkRegistry.ids(PayloadRegistration.Phase.PLAY));
        }
        RegisterConfigurationTasksEvent tasks = new RegisterConfigurationTasksEvent(configuring);
        ModLoader.postEvent(tasks);
        configuring.startConfiguration(tasks.getConfigurationTasks());
        return configuring;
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
        return new CommandSource() {
            @Override
            public void sendSystemMessage(Component message) {
                into.add(message);
                LOGGER.info("[{}] {}", name, message.getString());
            }

            @Override
            public boolean acceptsSuccess() {
                return true;
            }

            @Override
            public boolean acceptsFailure() {
                return true;
            }

            @Override
            public boolean shouldInformAdmins() {
                return true;
            }
        };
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
    private static final class Remote implements ClientGamePacketListener {
        private final Connection connection;
        private final List<CustomPacketPayload> payloads = new ArrayList<>();

        Remote(Connection connection) {
            this.connection = connection;
        }

        @Override
        public void handleCustomPayload(ClientboundCustomPayloadPacket packet) {
            CustomPacketPayload payload = packet.payload();
            PayloadRegistration<?> registration = NetworkRegistry.get(PayloadRegistration.Phase.PLAY, payload.type().id())
                    .orElse(null);
            if (registration == null || !registration.allows(PacketFlow.CLIENTBOUND)) {
                LOGGER.warn("Dropped payload {}: not registered to the client", payload.type().id());
                return;
            }
            FriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess());
            try {
                registration.encode(buffer, payload);
                payloads.add(registration.decode(buffer));
            } finally {
                buffer.release();
            }
        }

        @Override
        public ConnectionProtocol protocol() {
            return ConnectionProtocol.PLAY;
        }
    }
}
