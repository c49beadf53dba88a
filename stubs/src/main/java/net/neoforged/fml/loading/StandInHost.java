// Stand-in for NeoForge's loader starting the game with its mods (a host of the stand-ins; not an outside API itself).
package net.neoforged.fml.loading;

import com.mojang.brigadier.CommandDispatcher;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.DataGenerator;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.StandInGame;
import net.minecraft.server.StandInHosts;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.CreativeModeTab;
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
import net.neoforged.neoforge.common.data.ExistingFileHelper;
import net.neoforged.neoforge.data.event.GatherDataEvent;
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
 * started again ({@link #restartServer()}) for a fresh level. The game's part (server, client,
 * players, commands, ticks) is {@link StandInGame}, which the Fabric and Forge hosts share; this
 * host gives it NeoForge's events at the game's points and passes its methods on.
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

    private static final StandInHosts.Once<StandInHost> STARTS =
            new StandInHosts.Once<>("The stand-in host", "standin-game", StandInHost::new);

    private final Path gameDir;
    private final List<ModContainer> mods = new ArrayList<>();
    private final List<Object> modInstances = new ArrayList<>();
    private final Minecraft minecraft;
    private final Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers = new LinkedHashMap<>();
    private final Map<Identifier, Object> specialModelRenderers = new LinkedHashMap<>();
    /** The game's part: server, client, players, commands, ticks. */
    private final StandInGame game;

    private StandInHost(Path gameDir, String userName) {
        this.gameDir = gameDir.toAbsolutePath().normalize();
        FMLEnvironment.dist = Dist.CLIENT;
        FMLPaths.loadAbsolutePaths(this.gameDir);
        this.game = new StandInGame(this.gameDir, userName, new NeoForgeLoader());
        this.minecraft = game.minecraft();
        loadMods();
        game.startServer();
    }

    /** A data run: the loader's part alone, on the server side, without a client or a server. */
    private StandInHost(Path gameDir) {
        this.gameDir = gameDir.toAbsolutePath().normalize();
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
        FMLPaths.loadAbsolutePaths(this.gameDir);
        this.minecraft = null;
        this.game = null;
        constructMods();
        postRegisterEvents();
    }

    /**
     * Runs data generation, as the loader's server data run does: the mods are constructed for the
     * server side and their registries filled, then each mod's bus gets a {@link GatherDataEvent}
     * (server data on, client assets off) and the generator runs every provider added, writing
     * below {@code output}. Runs once per process, in place of {@link #start()}.
     */
    public static synchronized void runData(Path output) {
        if (STARTS.used()) throw new IllegalStateException("The loader already ran in this process");
        STARTS.close("The loader ran a data run in this process");
        StandInHost host;
        try {
            host = new StandInHost(Files.createTempDirectory("standin-data"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        DataGenerator generator = new DataGenerator(output.toAbsolutePath().normalize());
        CompletableFuture<HolderLookup.Provider> lookup = CompletableFuture.completedFuture(StandInGame.registryAccess());
        ExistingFileHelper existing = new ExistingFileHelper(List.of());
        for (ModContainer container : host.mods) {
            container.getEventBus().post(new GatherDataEvent(container, generator, lookup, existing, true, false));
        }
        generator.run();
        LOGGER.info("Data generated for {} below {}", host.mods.stream().map(ModContainer::getModId).toList(),
                generator.getPackOutput().getOutputFolder());
    }

    /**
     * Starts the loader, client and server once per process (game folder: a fresh temporary one,
     * user "Player"); later calls return the same host.
     */
    public static synchronized StandInHost start() {
        return STARTS.start();
    }

    /**
     * Starts once per process with the given game folder and client user name; later calls return
     * the same host. A start that failed fails again (the loader's state is not undone).
     */
    public static synchronized StandInHost start(Path gameDir, String userName) {
        return STARTS.start(gameDir, userName);
    }

    // ── the loader's part ───────────────────────────────────────────────────

    private void loadMods() {
        constructMods();
        postModBusEvents();
    }

    /** Finds the mods on the class path and constructs each one's @Mod classes for this side. */
    private void constructMods() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        StandInHosts.forEachMod(loader, MODS_TOML, MOD_DESCRIPTOR, (info, classes) -> constructMod(loader, info, classes));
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
        postRegisterEvents();
        ModLoader.postEvent(new RegisterPayloadHandlersEvent());
        RegistryAccess registries = StandInGame.registryAccess();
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
        StandInGame.reload(reload.listeners().values(), minecraft.getResourceManager());
        for (ModContainer container : mods) postSetup(container, new FMLCommonSetupEvent(container));
        for (ModContainer container : mods) postSetup(container, new FMLClientSetupEvent(container));
        LOGGER.info("Loaded {} mod(s): {}", mods.size(), mods.stream().map(ModContainer::getModId).toList());
    }

    /** RegisterEvent for each registry, so the mods' deferred registers fill them. */
    private static void postRegisterEvents() {
        for (Registry<?> registry : toList(BuiltInRegistries.REGISTRY)) {
            ModLoader.postEvent(new RegisterEvent(registry.key(), registry));
        }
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

    // ── the game's part (see StandInGame) ───────────────────────────────────

    /** The game's part of this start, which the other loaders' hosts share. */
    public StandInGame game() {
        return game;
    }

    /** Stops the server: every player leaves (the client too), the level is saved and unloads. */
    public void stopServer() {
        game.stopServer();
    }

    /** Stops the server and starts a fresh one with an empty level (the loaded mods stay). */
    public void restartServer() {
        game.restartServer();
    }

    public MinecraftServer server() {
        return game.server();
    }

    public ServerLevel level() {
        return game.level();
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

    /** One game tick: the server's (packets and commands it received first), then the client's. */
    public void tick() {
        game.tick();
    }

    public void tick(int ticks) {
        game.tick(ticks);
    }

    public Minecraft minecraft() {
        return minecraft;
    }

    /** The server's player of the client, or null while the client is not in a world. */
    public ServerPlayer clientPlayer() {
        return game.clientPlayer();
    }

    /** Why the client's last connection closed, or null. */
    public Component lastDisconnectReason() {
        return game.lastDisconnectReason();
    }

    /**
     * The client joins the server as its user: the connection configures (the mods' configuration
     * tasks, e.g. a hello, run over it, ticking the game meanwhile), then the player is placed in
     * the level and the client gets its level, player and game mode. Returns the server's player,
     * or null when the server refused the client (see {@link #lastDisconnectReason()}).
     */
    public ServerPlayer joinClient() {
        return game.joinClient();
    }

    /**
     * Like {@link #joinClient()}, but the client says it has none of the mods' payload channels,
     * as a client without the mods would; mods that require themselves refuse it.
     */
    public ServerPlayer joinClientWithoutMods() {
        return game.joinClientWithoutMods();
    }

    /** The client leaves its server (its connection closes with the reason). */
    public void leaveClient(Component reason) {
        game.leaveClient(reason);
    }

    /** The client's command dispatcher (RegisterClientCommandsEvent fills it on each join). */
    public CommandDispatcher<CommandSourceStack> clientCommands() {
        return game.clientCommands();
    }

    /** The client player types a command (without its slash): a client command runs here, any other goes to the server. */
    public void clientCommand(String command) {
        game.clientCommand(command);
    }

    /** Feedback of client commands. */
    public List<Component> clientMessages() {
        return game.clientMessages();
    }

    /**
     * Another player joins from a client of its own that is not this process's client: it skips
     * configuration (as test players do) and its end of the connection keeps every play payload it
     * is sent, written to bytes and read back with the registered codec ({@link #received}).
     */
    public ServerPlayer addPlayer(String name) {
        return game.addPlayer(name);
    }

    /** The play payloads sent to a player added with {@link #addPlayer}, decoded, oldest first. */
    public List<CustomPacketPayload> received(ServerPlayer player) {
        return game.received(player);
    }

    /** Forgets the payloads kept for a player added with {@link #addPlayer}. */
    public void clearReceived(ServerPlayer player) {
        game.clearReceived(player);
    }

    /**
     * Sends a play payload to the server from the player's client end (the client's own player, or
     * one added with {@link #addPlayer}); the server handles it at its next tick.
     */
    public void sendToServer(ServerPlayer player, CustomPacketPayload payload) {
        game.sendToServer(player, payload);
    }

    /** The player leaves the server: their connection closes (the logout event follows). */
    public void leave(ServerPlayer player) {
        game.leave(player);
    }

    /** Runs a command line as the server console (as typed there); returns the feedback it gave. */
    public List<Component> runConsoleCommand(String command) {
        return game.runConsoleCommand(command);
    }

    /** Runs a command line as the player; returns the feedback it gave (also kept, see {@link #messages}). */
    public List<Component> runCommand(ServerPlayer player, String command) {
        return game.runCommand(player, command);
    }

    /** Every command message a player has been sent. */
    public List<Component> messages(ServerPlayer player) {
        return game.messages(player);
    }

    // ── NeoForge's events at the game's points ──────────────────────────────

    private static final class NeoForgeLoader implements StandInGame.Loader {
        @Override
        public void serverStarting(MinecraftServer server, ServerLevel level) {
            NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
            AddServerReloadListenersEvent reload = new AddServerReloadListenersEvent();
            NeoForge.EVENT_BUS.post(reload);
            StandInGame.reload(reload.getListeners().values(), StandInGame.classpathResources("data/"));
            NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
            NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
            NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        }

        @Override
        public void serverStopping(MinecraftServer server) {
            NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        }

        @Override
        public void serverStopped(MinecraftServer server, ServerLevel level) {
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
            NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        }

        @Override
        public void configure(ServerConfigurationPacketListenerImpl configuring,
                ClientConfigurationPacketListenerImpl client, boolean withMods) {
            // The client announces the payloads it registered (this process's, as it runs the same mods).
            if (withMods) {
                configuring.addChannels(NetworkRegistry.ids(PayloadRegistration.Phase.CONFIGURATION));
                configuring.addChannels(NetworkRegistry.ids(PayloadRegistration.Phase.PLAY));
            }
            RegisterConfigurationTasksEvent tasks = new RegisterConfigurationTasksEvent(configuring);
            ModLoader.postEvent(tasks);
            configuring.startConfiguration(tasks.getConfigurationTasks());
        }

        @Override
        public void clientJoined(CommandDispatcher<CommandSourceStack> clientCommands, ClientPacketListener connection) {
            NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
        }

        @Override
        public void clientLeaving(LocalPlayer player) {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
        }

        @Override
        public CustomPacketPayload readOnClient(CustomPacketPayload payload, RegistryAccess registries) {
            PayloadRegistration<?> registration = NetworkRegistry.get(PayloadRegistration.Phase.PLAY, payload.type().id())
                    .orElse(null);
            if (registration == null || !registration.allows(PacketFlow.CLIENTBOUND)) return null;
            FriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries);
            try {
                registration.encode(buffer, payload);
                return registration.decode(buffer);
            } finally {
                buffer.release();
            }
        }
    }
}
