// Stand-in for the Fabric loader starting the game with its mods (a host of the stand-ins; not an outside API itself).
package net.fabricmc.loader.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import io.netty.buffer.Unpooled;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandles;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerBlockEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.fabric.impl.networking.client.ClientConfigurationNetworkAddon;
import net.fabricmc.fabric.impl.networking.client.ClientNetworkingImpl;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.StandInGame;
import net.minecraft.server.StandInHosts;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.network.registration.PayloadRegistration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts, in one process, what a player's game starts under the Fabric loader: each mod named in
 * a {@code fabric.mod.json} on the class path is registered with {@link FabricLoader}, its
 * accessor mixins are supplied, its {@code main} entrypoints run ({@link ModInitializer}), then
 * its {@code client} ones ({@link ClientModInitializer}); then the same client and integrated
 * server as every start ({@link StandInGame}).
 *
 * <p>The stand-in game marks its points with the NeoForge-patched game's hooks (tick, login and
 * logout events); this host passes them on as the Fabric API's events, as the Fabric API's own
 * mixins would. Payloads go through the Fabric API's registries and receivers. The stand-in runs
 * no mixin transformer: injecting mixins are not applied (their hooks are called directly by
 * tests), accessor mixins are supplied by defining the accessor with the body the mixin would
 * give it.
 */
public final class StandInFabricHost {
    private static final Logger LOGGER = LoggerFactory.getLogger(StandInFabricHost.class);
    private static final String MOD_JSON = "fabric.mod.json";

    /**
     * The accessor mixins the stand-in supplies, by mixin class: the static method and the
     * target's static field it reads (owner, name, descriptor).
     */
    private static final Map<String, String[]> STATIC_ACCESSORS = Map.of(
            "com.obvora.fabric.mixin.SpecialModelsAccessor", new String[] {"obvora$types",
                    "net/minecraft/client/renderer/special/SpecialModelRenderers", "ID_MAPPER",
                    "Lnet/minecraft/util/ExtraCodecs$LateBoundIdMapper;"});

    private static final StandInHosts.Once<StandInFabricHost> STARTS =
            new StandInHosts.Once<>("The stand-in Fabric host", "standin-fabric", StandInFabricHost::new);

    private final StandInGame game;
    private final List<String> modIds = new ArrayList<>();
    private final List<Object> entrypoints = new ArrayList<>();
    private CommandDispatcher<FabricClientCommandSource> clientCommands = new CommandDispatcher<>();

    private StandInFabricHost(Path gameDir, String userName) {
        FabricLoader loader = FabricLoader.getInstance();
        loader.setEnvironmentType(EnvType.CLIENT);
        loader.setConfigDir(gameDir.resolve("config"));
        game = new StandInGame(gameDir, userName, new FabricLoaderPart());
        NetworkRegistry.setRoute(this::route);
        bridgeGameHooks();
        List<JsonObject> mods = readMods();
        for (JsonObject mod : mods) {
            String id = mod.get("id").getAsString();
            loader.addMod(id, mod.has("name") ? mod.get("name").getAsString() : id, mod.get("version").getAsString());
            modIds.add(id);
            supplyAccessors(mod);
        }
        // Only the main and client entrypoints are run here. The Fabric loader also runs the
        // preLaunch entrypoints before the game starts, and a mod's preLaunch list is ignored by
        // this host.
        for (JsonObject mod : mods) runEntrypoints(mod, "main");
        for (JsonObject mod : mods) runEntrypoints(mod, "client");
        setUpClient();
        LOGGER.info("Loaded {} Fabric mod(s): {}", modIds.size(), modIds);
        game.startServer();
    }

    /** Starts the loader, client and server once per process (a fresh temporary game folder, user "Player"). */
    public static synchronized StandInFabricHost start() {
        return STARTS.start();
    }

    /** Starts once per process with the given game folder and user; later calls return the same host. */
    public static synchronized StandInFabricHost start(Path gameDir, String userName) {
        return STARTS.start(gameDir, userName);
    }

    /** The game: server, client, players, commands, ticks. */
    public StandInGame game() {
        return game;
    }

    /** The ids of the mods loaded, in load order. */
    public List<String> modIds() {
        return List.copyOf(modIds);
    }

    /** The entrypoint objects made, main ones first. */
    public List<Object> entrypoints() {
        return List.copyOf(entrypoints);
    }

    // ── the loader's part ───────────────────────────────────────────────────

    private static List<JsonObject> readMods() {
        List<JsonObject> mods = new ArrayList<>();
        try {
            // Only fabric.mod.json files on the class path are read, and fields such as depends
            // are never checked. The Fabric loader also loads mod jars from the mods folder, and
            // it refuses to start when a declared dependency is missing.
            Enumeration<URL> found = Thread.currentThread().getContextClassLoader().getResources(MOD_JSON);
            while (found.hasMoreElements()) {
                try (InputStream in = found.nextElement().openStream()) {
                    mods.add(JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                            .getAsJsonObject());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return mods;
    }

    private void runEntrypoints(JsonObject mod, String kind) {
        JsonObject all = mod.has("entrypoints") ? mod.getAsJsonObject("entrypoints") : new JsonObject();
        JsonArray names = all.has(kind) ? all.getAsJsonArray(kind) : new JsonArray();
        for (JsonElement name : names) {
            // The value is always treated as a class name, and the class is made through its
            // public no-argument constructor. An adapter key is ignored here, while the Fabric
            // loader's default adapter also accepts a Class::member value naming a static field or
            // method.
            String type = name.isJsonObject() ? name.getAsJsonObject().get("value").getAsString() : name.getAsString();
            try {
                Object entrypoint = Class.forName(type, true, Thread.currentThread().getContextClassLoader())
                        .getConstructor().newInstance();
                entrypoints.add(entrypoint);
                if (kind.equals("main")) ((ModInitializer) entrypoint).onInitialize();
                else ((ClientModInitializer) entrypoint).onInitializeClient();
                LOGGER.info("Ran the {} entrypoint {} of {}", kind, type, mod.get("id").getAsString());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Mod " + mod.get("id").getAsString() + " has no usable entrypoint " + type, e);
            }
        }
    }

    /**
     * Defines each accessor mixin of the mod's mixin configs that the stand-in supplies, before
     * anything loads it: the interface with its static accessor reading the target's field.
     */
    private static void supplyAccessors(JsonObject mod) {
        if (!mod.has("mixins")) return;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (JsonElement config : mod.getAsJsonArray("mixins")) {
            String name = config.isJsonObject() ? config.getAsJsonObject().get("config").getAsString() : config.getAsString();
            URL url = loader.getResource(name);
            if (url == null) continue;
            JsonObject json;
            try (InputStream in = url.openStream()) {
                json = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            String pkg = json.get("package").getAsString();
            List<String> mixins = new ArrayList<>();
            for (String side : List.of("mixins", "client")) {
                if (json.has(side)) json.getAsJsonArray(side).forEach(m -> mixins.add(pkg + "." + m.getAsString()));
            }
            for (String mixin : mixins) {
                String[] accessor = STATIC_ACCESSORS.get(mixin);
                if (accessor == null) continue;
                String anchor = mixins.stream().filter(m -> !STATIC_ACCESSORS.containsKey(m)).findFirst()
                        .orElseThrow(() -> new IllegalStateException("No class to define " + mixin + " beside"));
                try {
                    Class<?> beside = Class.forName(anchor, false, loader);
                    MethodHandles.privateLookupIn(beside, MethodHandles.lookup())
                            .defineClass(staticAccessor(mixin, accessor[0], accessor[1], accessor[2], accessor[3]));
                    LOGGER.info("Supplied the accessor mixin {}", mixin);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Could not supply the accessor mixin " + mixin, e);
                }
            }
        }
    }

    /** The class file of an interface whose one static method returns a static field of the target. */
    private static byte[] staticAccessor(String type, String method, String owner, String field, String descriptor) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(0xCAFEBABE);
            out.writeShort(0);
            out.writeShort(65);
            out.writeShort(14); // constant pool entries + 1
            utf8(out, type.replace('.', '/'));   // #1
            classRef(out, 1);                     // #2
            utf8(out, "java/lang/Object");       // #3
            classRef(out, 3);                     // #4
            utf8(out, owner);                     // #5
            classRef(out, 5);                     // #6
            utf8(out, field);                     // #7
            utf8(out, descriptor);                // #8
            out.writeByte(12);                    // #9 NameAndType
            out.writeShort(7);
            out.writeShort(8);
            out.writeByte(9);                     // #10 Fieldref
            out.writeShort(6);
            out.writeShort(9);
            utf8(out, method);                    // #11
            utf8(out, "()" + descriptor);         // #12
            utf8(out, "Code");                    // #13
            out.writeShort(0x0601);               // public interface abstract
            out.writeShort(2);
            out.writeShort(4);
            out.writeShort(0);                    // interfaces
            out.writeShort(0);                    // fields
            out.writeShort(1);                    // methods
            out.writeShort(0x0009);               // public static
            out.writeShort(11);
            out.writeShort(12);
            out.writeShort(1);
            out.writeShort(13);
            out.writeInt(16);
            out.writeShort(1);                    // max stack
            out.writeShort(0);                    // max locals
            out.writeInt(4);
            out.writeByte(0xB2);                  // getstatic #10
            out.writeShort(10);
            out.writeByte(0xB0);                  // areturn
            out.writeShort(0);                    // exception table
            out.writeShort(0);                    // code attributes
            out.writeShort(0);                    // class attributes
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    private static void utf8(DataOutputStream out, String value) throws IOException {
        out.writeByte(1);
        out.writeUTF(value);
    }

    private static void classRef(DataOutputStream out, int name) throws IOException {
        out.writeByte(7);
        out.writeShort(name);
    }

    /** What the loader sets up on the client once the entrypoints ran: tabs, renderers, client resources. */
    private void setUpClient() {
        RegistryAccess registries = StandInGame.registryAccess();
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
            tab.buildContents(new CreativeModeTab.ItemDisplayParameters(FeatureFlags.REGISTRY.allFlags(), true, registries));
        }
        Minecraft minecraft = game.minecraft();
        minecraft.getBlockEntityRenderDispatcher().setRenderers(BlockEntityRendererRegistry.providers());
        List<PreparableReloadListener> reload = new ArrayList<>(ResourceLoader.get(PackType.CLIENT_RESOURCES).listeners().values());
        reload.addAll(ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).listeners());
        StandInGame.reload(reload, minecraft.getResourceManager());
    }

    /**
     * The game's hooks, passed on as the Fabric API's events (what its mixins do in the game); a
     * block entity loading into a server level fires the load event, and nothing calls its onLoad.
     */
    private void bridgeGameHooks() {
        Level.blockEntityLoaded = (level, blockEntity) -> {
            if (level instanceof ServerLevel server) {
                ServerBlockEntityEvents.BLOCK_ENTITY_LOAD.invoker().onLoad(blockEntity, server);
            }
        };
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (ServerTickEvent.Pre event) ->
                ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(event.getServer()));
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (ServerTickEvent.Post event) ->
                ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(event.getServer()));
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (ClientTickEvent.Pre event) ->
                ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(game.minecraft()));
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (ClientTickEvent.Post event) ->
                ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(game.minecraft()));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            if (!(event.getEntity() instanceof ServerPlayer player)) return;
            ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection,
                    sender(player.connection.getConnection(), PacketFlow.SERVERBOUND), player.level().getServer());
            // ENTITY_LOAD is fired here only for a player who logs in. The Fabric API fires it for
            // every entity that loads into a server level.
            ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(player, player.level());
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player && player.connection != null) {
                ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, player.level().getServer());
            }
        });
    }

    // ── payloads ────────────────────────────────────────────────────────────

    /**
     * A payload arrived at one end of a connection: when its type is in the Fabric API's registry
     * for that phase and direction, it is written to bytes and read back with that codec (as it
     * would cross the wire), then handed to the receiver registered for it on the receiving
     * side's main thread.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private boolean route(NetworkRegistry.Receiver receiver, PayloadRegistration.Phase phase, PacketFlow flow,
            CustomPacketPayload payload) {
        boolean play = phase == PayloadRegistration.Phase.PLAY;
        boolean toServer = flow == PacketFlow.SERVERBOUND;
        PayloadTypeRegistry<?> types = play
                ? (toServer ? PayloadTypeRegistry.serverboundPlay() : PayloadTypeRegistry.clientboundPlay())
                : (toServer ? PayloadTypeRegistry.serverboundConfiguration() : PayloadTypeRegistry.clientboundConfiguration());
        CustomPacketPayload.TypeAndCodec<?, ?> entry = types.get(payload.type().id());
        if (entry == null) return false;
        RegistryAccess registries = receiver.registryAccess();
        FriendlyByteBuf buffer = play && registries != null
                ? new RegistryFriendlyByteBuf(Unpooled.buffer(), registries) : new FriendlyByteBuf(Unpooled.buffer());
        CustomPacketPayload decoded;
        try {
            StreamCodec codec = entry.codec();
            codec.encode(buffer, payload);
            decoded = (CustomPacketPayload) codec.decode(buffer);
            if (buffer.isReadable()) throw new IllegalStateException(buffer.readableBytes() + " bytes left unread");
        } catch (RuntimeException unreadable) {
            LOGGER.warn("Dropped payload {}: it does not survive its codec", payload.type().id(), unreadable);
            return true;
        } finally {
            buffer.release();
        }
        PacketSender sender = sender(receiver.getConnection(), flow);
        Minecraft minecraft = game.minecraft();
        receiver.mainThread().execute(() -> {
            boolean received;
            if (toServer && play) {
                received = ServerPlayNetworking.receive(decoded, new ServerPlayNetworking.Context(game.server(),
                        (ServerPlayer) receiver.payloadPlayer(), sender));
            } else if (toServer) {
                received = ServerConfigurationNetworking.receive(decoded, new ServerConfigurationNetworking.Context(
                        game.server(), (ServerConfigurationPacketListenerImpl) receiver, sender));
            } else if (play) {
                received = ClientPlayNetworking.receive(decoded, new ClientPlayNetworking.Context(minecraft,
                        minecraft.player, sender));
            } else {
                received = ClientConfigurationNetworking.receive(decoded, new ClientConfigurationNetworking.Context(
                        minecraft, (ClientConfigurationPacketListenerImpl) receiver, sender));
            }
            if (!received) LOGGER.warn("Dropped payload {}: no receiver", decoded.type().id());
        });
        return true;
    }

    /** Sends back over the connection whose receiving end got a payload travelling {@code flow}. */
    private static PacketSender sender(Connection connection, PacketFlow flow) {
        return new PacketSender() {
            @Override
            public void sendPacket(CustomPacketPayload payload) {
                connection.send(flow == PacketFlow.SERVERBOUND ? new ClientboundCustomPayloadPacket(payload)
                        : new ServerboundCustomPayloadPacket(payload));
            }

            @Override
            public void disconnect(Component reason) {
                connection.disconnect(reason);
            }
        };
    }

    private static CommandBuildContext buildContext(RegistryAccess registries) {
        return new CommandBuildContext() {
            @Override
            public <T> Optional<? extends HolderLookup.RegistryLookup<T>> lookup(
                    ResourceKey<? extends Registry<? extends T>> key) {
                return registries.lookup(key);
            }
        };
    }

    // ── the Fabric API's events at the game's points ────────────────────────

    private final class FabricLoaderPart implements StandInGame.Loader {
        @Override
        public void serverStarting(MinecraftServer server, ServerLevel level) {
            // The callback fires once per server start, always with the integrated selection. The
            // Fabric API fires it each time the game builds its command set, and the game also
            // does that on a data reload.
            CommandRegistrationCallback.EVENT.invoker().register(server.getCommands().getDispatcher(),
                    buildContext(server.registryAccess()), Commands.CommandSelection.INTEGRATED);
            StandInGame.reload(ResourceLoader.get(PackType.SERVER_DATA).listeners().values(),
                    StandInGame.classpathResources("data/"));
            ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
            // LOAD fires once, for the one level the game hands in. The Fabric API fires it for
            // every level the server loads.
            ServerLevelEvents.LOAD.invoker().onLevelLoad(server, level);
            ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        }

        @Override
        public void serverStopping(MinecraftServer server) {
            ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        }

        @Override
        public void serverStopped(MinecraftServer server, ServerLevel level) {
            ServerLevelEvents.UNLOAD.invoker().onLevelUnload(server, level);
            ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
        }

        /**
         * Each side announces the channels it has receivers for; the client's addon keeps the
         * server's, the server's listeners queue their tasks before configuring.
         */
        @Override
        public void configure(ServerConfigurationPacketListenerImpl configuring,
                ClientConfigurationPacketListenerImpl client, boolean withMods) {
            if (withMods) {
                configuring.addChannels(ClientConfigurationNetworking.getGlobalReceivers());
                configuring.addChannels(ClientPlayNetworking.getGlobalReceivers());
            }
            ClientConfigurationNetworkAddon addon = new ClientConfigurationNetworkAddon(
                    sender(client.getConnection(), PacketFlow.CLIENTBOUND));
            addon.getChannelInfoHolder().fabric_getPendingChannelsNames(ConnectionProtocol.CONFIGURATION)
                    .addAll(ServerConfigurationNetworking.getGlobalReceivers());
            addon.getChannelInfoHolder().fabric_getPendingChannelsNames(ConnectionProtocol.PLAY)
                    .addAll(ServerPlayNetworking.getGlobalReceivers());
            ClientNetworkingImpl.setClientConfigurationAddon(addon);
            ServerConfigurationConnectionEvents.BEFORE_CONFIGURE.invoker().onSendConfiguration(configuring, game.server());
            configuring.startConfiguration(List.of());
        }

        @Override
        public void configured(ClientConfigurationPacketListenerImpl client) {
            ClientConfigurationConnectionEvents.COMPLETE.invoker().onConfigurationComplete(client, game.minecraft());
            ClientNetworkingImpl.setClientConfigurationAddon(null);
        }

        @Override
        public void clientJoined(CommandDispatcher<CommandSourceStack> commands, ClientPacketListener connection) {
            clientCommands = new CommandDispatcher<>();
            ClientCommandRegistrationCallback.EVENT.invoker().register(clientCommands,
                    buildContext(connection.registryAccess()));
            ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection,
                    sender(connection.getConnection(), PacketFlow.CLIENTBOUND), game.minecraft());
        }

        @Override
        public void clientLeaving(LocalPlayer player) {
            ClientNetworkingImpl.setClientConfigurationAddon(null);
            if (player != null) ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, game.minecraft());
        }

        @Override
        public boolean runClientCommand(String command) {
            LocalPlayer player = game.minecraft().player;
            FabricClientCommandSource source = () -> player;
            ParseResults<FabricClientCommandSource> parse = clientCommands.parse(command, source);
            if (parse.getReader().canRead() || !parse.getExceptions().isEmpty() || parse.getContext().getCommand() == null) {
                return false;
            }
            try {
                clientCommands.execute(parse);
            } catch (CommandSyntaxException e) {
                // A syntax error during execution is only written to the log here. The Fabric API
                // shows the error to the player in chat.
                LOGGER.info("[Client] {}", e.getMessage());
            }
            return true;
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public CustomPacketPayload readOnClient(CustomPacketPayload payload, RegistryAccess registries) {
            CustomPacketPayload.TypeAndCodec<?, ?> entry = PayloadTypeRegistry.clientboundPlay().get(payload.type().id());
            if (entry == null) return null;
            FriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries);
            try {
                StreamCodec codec = entry.codec();
                codec.encode(buffer, payload);
                return (CustomPacketPayload) codec.decode(buffer);
            } finally {
                buffer.release();
            }
        }
    }
}
