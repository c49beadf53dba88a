// Stand-in for the Forge loader starting the game with its mods (a host of the stand-ins; not an outside API itself).
package net.minecraftforge.fml.loading;

import com.mojang.brigadier.CommandDispatcher;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.StandInGame;
import net.minecraft.server.StandInHosts;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.item.ItemExpireEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.BusBuilder;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.EventNetworkChannel;
import net.minecraftforge.registries.RegisterEvent;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.network.registration.PayloadRegistration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts, in one process, what a player's game starts under the Forge loader: every mod named in
 * a {@code META-INF/mods.toml} on the class path gets a container and its own mod bus, its
 * {@code @Mod} class is constructed with that container active, then the mod-bus events follow
 * (registration per registry, key mappings, renderers, client reload listeners, common and client
 * setup, each setup's queued work run after it); then the same client and integrated server as
 * every start ({@link StandInGame}).
 *
 * <p>The stand-in game marks its points with the NeoForge-patched game's hooks (tick, login,
 * logout, item expiry, entity leaving); this host posts them again as Forge's events on
 * {@link MinecraftForge#EVENT_BUS}, as Forge's patches would. Forge channel frames that reach a
 * connection's end go to {@link EventNetworkChannel#dispatch}.
 */
public final class StandInForgeHost {
    private static final Logger LOGGER = LoggerFactory.getLogger(StandInForgeHost.class);
    private static final String MODS_TOML = "META-INF/mods.toml";
    private static final String MOD_DESCRIPTOR = "Lnet/minecraftforge/fml/common/Mod;";

    private static final StandInHosts.Once<StandInForgeHost> STARTS =
            new StandInHosts.Once<>("The stand-in Forge host", "standin-forge", StandInForgeHost::new);

    private final StandInGame game;
    private final List<ModContainer> mods = new ArrayList<>();
    private final List<Object> modInstances = new ArrayList<>();
    /** The channels each configuring client announced, by its server end, until it plays. */
    private final Map<Connection, Set<Identifier>> announced = Collections.synchronizedMap(new WeakHashMap<>());

    private StandInForgeHost(Path gameDir, String userName) {
        FMLEnvironment.dist = Dist.CLIENT;
        FMLPaths.gameDir = gameDir;
        game = new StandInGame(gameDir, userName, new ForgeLoaderPart());
        NetworkRegistry.setRoute(StandInForgeHost::route);
        bridgeGameHooks();
        constructMods();
        postModBusEvents();
        LOGGER.info("Loaded {} Forge mod(s): {}", mods.size(), mods.stream().map(ModContainer::getModId).toList());
        game.startServer();
    }

    /** Starts the loader, client and server once per process (a fresh temporary game folder, user "Player"). */
    public static synchronized StandInForgeHost start() {
        return STARTS.start();
    }

    /** Starts once per process with the given game folder and user; later calls return the same host. */
    public static synchronized StandInForgeHost start(Path gameDir, String userName) {
        return STARTS.start(gameDir, userName);
    }

    /** The game: server, client, players, commands, ticks. */
    public StandInGame game() {
        return game;
    }

    /** Every mod loaded, in load order. */
    public List<ModContainer> mods() {
        return List.copyOf(mods);
    }

    /** The constructed @Mod instances. */
    public List<Object> modInstances() {
        return List.copyOf(modInstances);
    }

    // ── the loader's part ───────────────────────────────────────────────────

    private void constructMods() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        StandInHosts.forEachMod(loader, MODS_TOML, MOD_DESCRIPTOR, (info, classes) -> constructMod(loader, info, classes));
    }

    /** The mod's container is listed and active while its @Mod class is constructed. */
    private void constructMod(ClassLoader loader, Map<String, String> info, List<String> classes) {
        String modId = info.get("modId");
        IEventBus bus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(modId, info.getOrDefault("displayName", modId),
                info.getOrDefault("version", "0"), bus);
        ModList.get().add(container);
        mods.add(container);
        for (String name : classes) {
            Class<?> type;
            try {
                type = Class.forName(name, false, loader);
            } catch (ClassNotFoundException | LinkageError e) {
                LOGGER.debug("Skipped {}: {}", name, e.toString());
                continue;
            }
            Mod mod = type.getAnnotation(Mod.class);
            if (mod == null || !mod.value().equals(modId)) continue;
            FMLJavaModLoadingContext.setActiveContainer(container);
            try {
                modInstances.add(type.getConstructor().newInstance());
                LOGGER.info("Constructed {} for mod {}", type.getName(), modId);
            } catch (ReflectiveOperationException | RuntimeException e) {
                Throwable cause = e instanceof InvocationTargetException target ? target.getCause() : e;
                throw new IllegalStateException("Mod " + modId + " failed to construct " + type.getName(), cause);
            } finally {
                FMLJavaModLoadingContext.setActiveContainer(null);
            }
        }
    }

    /** The mod-bus events, in the loader's order. */
    private void postModBusEvents() {
        List<Registry<?>> registries = new ArrayList<>();
        BuiltInRegistries.REGISTRY.forEach(registries::add);
        for (Registry<?> registry : registries) {
            for (ModContainer mod : mods) mod.getEventBus().post(new RegisterEvent(registry.key(), registry));
        }
        RegistryAccess access = StandInGame.registryAccess();
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
            tab.buildContents(new CreativeModeTab.ItemDisplayParameters(FeatureFlags.REGISTRY.allFlags(), true, access));
        }
        Minecraft minecraft = game.minecraft();
        EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
        RegisterClientReloadListenersEvent reload = new RegisterClientReloadListenersEvent();
        for (ModContainer mod : mods) {
            mod.getEventBus().post(new RegisterKeyMappingsEvent());
            mod.getEventBus().post(renderers);
            mod.getEventBus().post(reload);
        }
        minecraft.getBlockEntityRenderDispatcher().setRenderers(renderers.blockEntityRenderers());
        StandInGame.reload(reload.listeners(), minecraft.getResourceManager());
        for (ModContainer mod : mods) postSetup(mod, new FMLCommonSetupEvent());
        for (ModContainer mod : mods) postSetup(mod, new FMLClientSetupEvent());
    }

    private static void postSetup(ModContainer mod, ParallelDispatchEvent event) {
        mod.getEventBus().post(event);
        event.runEnqueuedWork();
    }

    /** The game's hooks, posted again as Forge's events (what Forge's patches do in the game). */
    private void bridgeGameHooks() {
        IEventBus forge = MinecraftForge.EVENT_BUS;
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (ServerTickEvent.Pre event) ->
                forge.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, event.getServer())));
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (ServerTickEvent.Post event) ->
                forge.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, event.getServer())));
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (ClientTickEvent.Pre event) ->
                forge.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START)));
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (ClientTickEvent.Post event) ->
                forge.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END)));
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) -> {
            // The play connection keeps the channels its client announced while configuring.
            if (event.getEntity() instanceof ServerPlayer player && player.connection != null) {
                Set<Identifier> channels = announced.remove(player.connection.getConnection());
                if (channels != null) player.connection.addChannels(channels);
            }
            forge.post(new PlayerEvent.PlayerLoggedInEvent(event.getEntity()));
        });
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) ->
                forge.post(new PlayerEvent.PlayerLoggedOutEvent(event.getEntity())));
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.entity.item.ItemExpireEvent event) -> {
            ItemExpireEvent expiring = forge.post(new ItemExpireEvent(event.getEntity()));
            if (expiring.getExtraLife() > 0) event.addExtraLife(expiring.getExtraLife());
        });
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent event) ->
                forge.post(new EntityLeaveLevelEvent(event.getEntity(), event.getLevel())));
    }

    /**
     * A Forge channel frame that reached one end of a connection: its bytes are copied (as they
     * cross the wire) and dispatched to the channel's listeners on the receiving side's main
     * thread, with the sending player on the server.
     */
    private static boolean route(NetworkRegistry.Receiver receiver, PayloadRegistration.Phase phase, PacketFlow flow,
            CustomPacketPayload payload) {
        if (!(payload instanceof EventNetworkChannel.Frame frame)) return false;
        EventNetworkChannel.Frame copy = new EventNetworkChannel.Frame(frame.type(), frame.bytes().clone());
        Connection connection = receiver.getConnection();
        ServerPlayer sender = flow == PacketFlow.SERVERBOUND && receiver.payloadPlayer() instanceof ServerPlayer player
                ? player : null;
        receiver.mainThread().execute(() -> {
            if (!EventNetworkChannel.dispatch(copy, connection, sender)) {
                LOGGER.warn("Dropped a frame of the unknown channel {}", frame.type().id());
            }
        });
        return true;
    }

    // ── Forge's events at the game's points ─────────────────────────────────

    private final class ForgeLoaderPart implements StandInGame.Loader {
        @Override
        public void serverStarting(MinecraftServer server, ServerLevel level) {
            IEventBus forge = MinecraftForge.EVENT_BUS;
            forge.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
            AddReloadListenerEvent reload = forge.post(new AddReloadListenerEvent());
            StandInGame.reload(reload.getListeners(), StandInGame.classpathResources("data/"));
            forge.post(new LevelEvent.Load(level));
            forge.post(new ServerStartingEvent(server));
            forge.post(new ServerStartedEvent(server));
        }

        @Override
        public void serverStopping(MinecraftServer server) {
            MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        }

        @Override
        public void serverStopped(MinecraftServer server, ServerLevel level) {
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(level));
            MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        }

        /** The client announces its channels; Forge runs no configuration tasks of the mods. */
        @Override
        public void configure(ServerConfigurationPacketListenerImpl configuring,
                ClientConfigurationPacketListenerImpl client, boolean withMods) {
            Set<Identifier> channels = withMods ? EventNetworkChannel.names() : Set.of();
            configuring.addChannels(channels);
            announced.put(configuring.getConnection(), channels);
            configuring.startConfiguration(List.of());
        }

        @Override
        public void clientJoined(CommandDispatcher<CommandSourceStack> clientCommands, ClientPacketListener connection) {
            MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
        }

        @Override
        public void clientLeaving(LocalPlayer player) {
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
        }

        /** A frame as another client reads it: its bytes, copied. */
        @Override
        public CustomPacketPayload readOnClient(CustomPacketPayload payload, RegistryAccess registries) {
            return payload instanceof EventNetworkChannel.Frame frame
                    ? new EventNetworkChannel.Frame(frame.type(), frame.bytes().clone()) : null;
        }
    }
}
