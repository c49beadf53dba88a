package com.obvora.neoforge;

import static com.obvora.HostSupport.bytes;
import static com.obvora.HostSupport.dealTable;
import static com.obvora.HostSupport.frame;
import static com.obvora.HostSupport.joinClient;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.obvora.core.game.Player;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.obvora.neoforge.client.GameTableScreen;
import com.obvora.neoforge.client.PracticeScreen;
import com.obvora.neoforge.network.OpenTablePayload;
import com.obvora.neoforge.network.PracticeActionPayload;
import com.obvora.neoforge.network.PracticeViewPayload;
import com.obvora.neoforge.network.TTWire;
import com.obvora.neoforge.network.TableActionPayload;
import com.obvora.neoforge.network.TableViewPayload;
import com.obvora.vlib.network.VPayload;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientCommonPacketListener;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.network.registration.PayloadRegistration;

import org.junit.jupiter.api.Test;

/**
 * The mod's network (TTWire over vlib) as the game carries it: payloads on each channel reach
 * their handlers, oversized and malformed ones are refused, and the hello refuses clients that
 * answer wrongly or not at all.
 */
class NetworkTest extends HostTestBase {

    private static final Identifier OVERWORLD = Level.OVERWORLD.identifier();
    private static final BlockPos TABLE = new BlockPos(1, 64, 2);

    @Test
    void serverBoundPayloadsReachTheirHandlersWithTheSender() {
        GameTableBlockEntity table = table("chess");
        ServerPlayer watcher = host.addPlayer("Watcher");
        ServerPlayer learner = host.addPlayer("Learner");
        UUID session = UUID.randomUUID();

        host.sendToServer(watcher, frame(TableActionPayload.TYPE.id(), TableActionPayload.STREAM_CODEC,
                TableActionPayload.watch(OVERWORLD, TABLE, true)));
        host.sendToServer(learner, frame(PracticeActionPayload.TYPE.id(), PracticeActionPayload.STREAM_CODEC,
                new PracticeActionPayload(OVERWORLD, TABLE, session, 0, PracticeActionPayload.Action.START, -1, -1, "")));
        host.tick();

        // Each handler acted for the player who sent the payload, and answered that player only.
        assertEquals(1, table.watching());
        assertTrue(received(watcher).stream().anyMatch(p -> p instanceof TableViewPayload view && view.pos().equals(TABLE)));
        assertTrue(received(learner).stream().noneMatch(p -> p instanceof TableViewPayload));
        PracticeViewPayload practice = received(learner).stream()
                .filter(p -> p instanceof PracticeViewPayload).map(p -> (PracticeViewPayload) p)
                .findFirst().orElseThrow(() -> new AssertionError("no practice view: " + received(learner)));
        assertEquals(session, practice.session());
        assertEquals("chess", practice.game());
        assertFalse(practice.closed());
        assertTrue(received(watcher).stream().noneMatch(p -> p instanceof PracticeViewPayload));
    }

    @Test
    void clientBoundPayloadsReachTheirReceivers() {
        ServerPlayer player = joinClient(host.game());
        GameTableBlockEntity table = table("gin_rummy");
        host.tick();
        Minecraft minecraft = host.minecraft();
        GameTableBlockEntity clientTable = (GameTableBlockEntity) minecraft.level.getBlockEntity(TABLE);
        // The first seat's view shows its hand, which the client (seated nowhere) does not see.
        String view = table.state().viewFor(Set.of(Player.ONE)).encode();
        assertNotEquals(view, clientTable.state().encode());

        TTWire.sendToPlayer(player, new TableViewPayload(TABLE, view));
        TTWire.sendToPlayer(player, new OpenTablePayload(TABLE));
        host.tick();

        assertEquals(view, clientTable.state().encode(), "the client adopted the view it was sent");
        GameTableScreen screen = assertInstanceOf(GameTableScreen.class, minecraft.gui.screen());

        // The practice screen asks the server to start and waits for its view; unanswered, it
        // closes after 200 ticks, so still being open then means the view reached it.
        screen.showRules(0);
        AbstractWidget practice = screen.children().stream()
                .filter(child -> child instanceof AbstractWidget widget && "practice.obvora.try".equals(key(widget.getMessage())))
                .map(child -> (AbstractWidget) child).findFirst().orElseThrow();
        // Pressed as the rules overlay passes a click on it (in the screen's layout coordinates).
        assertTrue(practice.mouseClicked(new MouseButtonEvent(practice.getX() + 1, practice.getY() + 1, new MouseButtonInfo(0, 0)), false));
        assertInstanceOf(PracticeScreen.class, minecraft.gui.screen());
        host.tick(200);
        assertInstanceOf(PracticeScreen.class, minecraft.gui.screen());
    }

    @Test
    void actionsOverTheTextCapAreNotSentAndActionsAtItArrive() {
        ServerPlayer player = joinClient(host.game());
        GameTableBlockEntity table = table("chess");
        host.tick();

        // The client drops the oversized action (its encoder refuses it) without throwing.
        TTWire.sendToServer(new TableActionPayload(OVERWORLD, TABLE, TableActionPayload.Action.WATCH, 1, 0, "x".repeat(977)));
        host.tick(2);
        assertEquals(0, table.watching());
        assertTrue(player.connection.getConnection().isConnected());

        TTWire.sendToServer(new TableActionPayload(OVERWORLD, TABLE, TableActionPayload.Action.WATCH, 1, 0, "x".repeat(976)));
        host.tick(2);
        assertEquals(1, table.watching());
    }

    @Test
    void malformedOrOversizedFramesDisconnectTheSender() {
        GameTableBlockEntity table = table("chess");
        Identifier tableAction = TableActionPayload.TYPE.id();
        int watch = TableActionPayload.Action.WATCH.ordinal();
        byte[] valid = tableAction(watch, "");
        byte[] trailing = new byte[valid.length + 1];
        System.arraycopy(valid, 0, trailing, 0, valid.length);
        ByteBuf practice = Unpooled.buffer();
        PracticeActionPayload.STREAM_CODEC.encode(practice, new PracticeActionPayload(OVERWORLD, TABLE, UUID.randomUUID(), 0,
                PracticeActionPayload.Action.START, -1, -1, ""));
        // The action byte sits after dimension, position (8), session (16) and revision (4).
        practice.setByte(1 + OVERWORLD.toString().length() + 8 + 16 + 4, PracticeActionPayload.Action.values().length);

        Map<String, VPayload> frames = new LinkedHashMap<>();
        frames.put("text over its cap", frame(tableAction, tableAction(watch, "x".repeat(977))));
        frames.put("no such table action", frame(tableAction, tableAction(TableActionPayload.Action.values().length, "")));
        frames.put("a byte left over", frame(tableAction, trailing));
        frames.put("frame over the channel limit", frame(tableAction, new byte[32_001]));
        frames.put("no such practice action", frame(PracticeActionPayload.TYPE.id(), bytes(practice)));

        // The crafted layout is the real one: at the cap, the same action is handled.
        ServerPlayer honest = host.addPlayer("Honest");
        host.sendToServer(honest, frame(tableAction, tableAction(watch, "x".repeat(976))));
        Map<String, ServerPlayer> senders = new LinkedHashMap<>();
        frames.forEach((name, frame) -> {
            ServerPlayer sender = host.addPlayer("P" + senders.size());
            senders.put(name, sender);
            host.sendToServer(sender, frame);
        });
        host.tick();

        assertEquals(1, table.watching(), "only the honest action was handled");
        List<ServerPlayer> online = host.server().getPlayerList().getPlayers();
        assertTrue(online.contains(honest));
        senders.forEach((name, sender) -> {
            assertFalse(online.contains(sender), name);
            assertEquals("obvora.network.malformed", key(sender.connection.getConnection().getDisconnectedReason()), name);
        });
    }

    @Test
    void helloRefusesAWrongAnswerAtOnceAndASilentClientWhenItsTimeRunsOut() {
        Connection wrong = connect("Wrong", end -> new AnsweringClient(end, wrongAnswer("0.1")));
        Connection silent = connect("Silent", end -> null);
        host.tick();
        assertFalse(wrong.isConnected());
        MutableComponent reason = (MutableComponent) wrong.getDisconnectedReason();
        assertEquals("obvora.network.version_mismatch", reason.getTranslationKey());
        assertEquals("0.1", reason.getArgs()[2], "the refusal names the client's version");

        // 1200 server ticks to answer (60 seconds), then the connection is refused.
        host.tick(1199);
        assertTrue(silent.isConnected());
        host.tick();
        assertFalse(silent.isConnected());
        assertEquals("obvora.network.version_mismatch", key(silent.getDisconnectedReason()));
    }

    // ---- setup --------------------------------------------------------------

    /** A small table at TABLE, dealt the game. */
    private static GameTableBlockEntity table(String game) {
        dealTable(host.game(), TABLE, game);
        GameTableBlockEntity table = (GameTableBlockEntity) host.level().getBlockEntity(TABLE);
        assertEquals(game, table.rules().id());
        return table;
    }

    /** The payloads a player added with addPlayer was sent, each read back as its channel's payload. */
    private static List<CustomPacketPayload> received(ServerPlayer player) {
        return host.received(player).stream().map(TTWire::unwrap).toList();
    }

    private static String key(Component reason) {
        return reason instanceof MutableComponent mutable ? mutable.getTranslationKey() : String.valueOf(reason);
    }

    // ---- frames: what a client puts on the wire ---------------------------------

    /** A table action at TABLE laid out field by field, with any action number and text of any length. */
    private static byte[] tableAction(int action, String text) {
        ByteBuf buffer = Unpooled.buffer();
        ByteBufCodecs.STRING_UTF8.encode(buffer, OVERWORLD.toString());
        BlockPos.STREAM_CODEC.encode(buffer, TABLE);
        ByteBufCodecs.VAR_INT.encode(buffer, action);
        ByteBufCodecs.VAR_INT.encode(buffer, 1);
        ByteBufCodecs.VAR_INT.encode(buffer, 0);
        ByteBufCodecs.STRING_UTF8.encode(buffer, text);
        ByteBufCodecs.VAR_INT.encode(buffer, -1);
        return bytes(buffer);
    }

    // ---- raw clients for the hello ----------------------------------------------

    /**
     * A client of its own connects and starts configuring as the game does (it announces this
     * process's channels, the mods' configuration tasks run); its end gets the given listener
     * (none: it never reads what the server sends). Returns the client's end.
     */
    private static Connection connect(String name, Function<Connection, PacketListener> client) {
        Connection clientEnd = new Connection(PacketFlow.CLIENTBOUND);
        Connection serverEnd = new Connection(PacketFlow.SERVERBOUND);
        Connection.connectInMemory(clientEnd, serverEnd);
        PacketListener listener = client.apply(clientEnd);
        if (listener != null) clientEnd.setListener(listener);
        ServerConfigurationPacketListenerImpl configuring = new ServerConfigurationPacketListenerImpl(host.server(),
                serverEnd, CommonListenerCookie.createInitial(new GameProfile(UUID.randomUUID(), name), false));
        configuring.addChannels(NetworkRegistry.ids(PayloadRegistration.Phase.CONFIGURATION));
        configuring.addChannels(NetworkRegistry.ids(PayloadRegistration.Phase.PLAY));
        RegisterConfigurationTasksEvent tasks = new RegisterConfigurationTasksEvent(configuring);
        ModLoader.postEvent(tasks);
        configuring.startConfiguration(tasks.getConfigurationTasks());
        return clientEnd;
    }

    /** An answer in the hello's answer layout (format 1, a 32-byte digest, the version) whose digest is wrong. */
    private static byte[] wrongAnswer(String version) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeByte(1);
            out.write(new byte[32]);
            out.writeUTF(version);
        } catch (IOException impossible) {
            throw new AssertionError(impossible);
        }
        return bytes.toByteArray();
    }

    /** Answers every hello on the hello's own channel with the same bytes. */
    private record AnsweringClient(Connection end, byte[] answer) implements ClientCommonPacketListener {
        @Override
        public ConnectionProtocol protocol() {
            return ConnectionProtocol.CONFIGURATION;
        }

        @Override
        public void handleCustomPayload(ClientboundCustomPayloadPacket packet) {
            VPayload hello = (VPayload) packet.payload();
            end.send(new ServerboundCustomPayloadPacket(new VPayload(hello.type(), answer)));
        }
    }
}
