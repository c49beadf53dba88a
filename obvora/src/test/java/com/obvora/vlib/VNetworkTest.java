/*
 * Tests the vlib network layer and VPlatform on a running host. A client joins first, then a
 * network with one server-bound and one client-bound raw byte channel is built; the handshake
 * tests encode that network's hello for a challenge UUID, let another network built by network()
 * answer it, and pass the answer to checkAnswer, which gives an empty Optional to accept or a
 * version-mismatch Component to refuse. assertRefused checks that refusal's translation key and
 * its three arguments: the mod's name, the server's version, and the client's version, or "?" when
 * the answer could not be read. Other tests check byte limits, channel direction, single handlers,
 * close, and late registration.
 */
package com.obvora.vlib;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvora.vlib.common.VPlatform;
import com.obvora.vlib.network.VChannel;
import com.obvora.vlib.network.VNetwork;

import io.netty.handler.codec.EncoderException;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.StandInHost;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * vlib on the loader the mod runs on: the hello compares protocol and channel set, channels keep
 * their byte limits, a closed network takes no more channels, and VPlatform refuses late entries.
 */
class VNetworkTest {

    /**
     * Writes the array as it is and reads back every remaining byte, so the payload size the limit
     * tests check is the array length with no codec of this test's own added.
     */
    private static final BiConsumer<RegistryFriendlyByteBuf, byte[]> RAW_OUT = (buf, bytes) -> buf.writeBytes(bytes);
    private static final Function<RegistryFriendlyByteBuf, byte[]> RAW_IN = buf -> {
        // Sized from readableBytes, so the whole rest of the buffer becomes one payload; an empty
        // buffer gives an empty array.
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        return bytes;
    };

    private static ServerPlayer player;
    /**
     * The mod's version from the loader; assertRefused expects it as the server's version, and as
     * the client's whenever the answer was readable.
     */
    private static String version;

    /** This side's network: "actions" to the server, "views" to the client, protocol 9. */
    private static VNetwork server;
    private static VChannel<byte[]> actions;
    private static VChannel<byte[]> views;

    @BeforeAll
    static void start() {
        StandInHost host = StandInHost.start();
        // The client joins before the networks below exist: each new network gives every later
        // joining connection a hello of its own.
        player = host.joinClient();
        assertNotNull(player, () -> "refused: " + host.lastDisconnectReason());
        version = ModList.get().getModContainerById("obvora").orElseThrow().getModInfo().getVersion().toString();
        // Protocol "9" is what the networks in the handshake tests match or differ from.
        server = VNetwork.create("obvora", "9");
        // The handler ignores payloads; only the channel's name and direction matter to the
        // handshake.
        actions = server.playToServer("actions", RAW_OUT, RAW_IN, (payload, sender) -> { });
        views = server.playToClient("views", RAW_OUT, RAW_IN);
    }

    /** A network of the same mod with the given protocol and channels (">name" to the server, "<name" to the client). */
    private static VNetwork network(String protocol, String... channels) {
        VNetwork network = VNetwork.create("obvora", protocol);
        for (String channel : channels) {
            // The first character only picks the direction; any string not starting with ">"
            // becomes a client-bound channel.
            String name = channel.substring(1);
            if (channel.startsWith(">")) network.playToServer(name, RAW_OUT, RAW_IN, (payload, sender) -> { });
            else network.playToClient(name, RAW_OUT, RAW_IN);
        }
        return network;
    }

    @Test
    void helloAcceptsAClientWithTheSameProtocolAndChannels() {
        UUID challenge = UUID.randomUUID();
        // The same challenge is passed to checkAnswer, so the answer is checked against the hello
        // it replies to.
        byte[] hello = server.serverHello(challenge).encode();
        // Declared in another order: the order of declaration is not part of the channel set.
        assertEquals(Optional.empty(), server.checkAnswer(challenge, network("9", "<views", ">actions").clientAnswer(hello)));
    }

    @Test
    void helloRefusesAnotherProtocolOrChannelSet() {
        UUID challenge = UUID.randomUUID();
        byte[] hello = server.serverHello(challenge).encode();
        // Each network differs from the server's in one way: protocol 8, views missing, an extra
        // channel, or views going to the server instead.
        List<VNetwork> others = List.of(
                network("8", ">actions", "<views"),
                network("9", ">actions"),
                network("9", ">actions", "<views", "<extra"),
                network("9", ">actions", ">views"));
        for (VNetwork other : others) {
            // The client's version is readable here and is the same mod version, so both version
            // arguments are the same.
            assertRefused(version, server.checkAnswer(challenge, other.clientAnswer(hello)));
        }
    }

    @Test
    void helloRefusesAnswersToAnotherChallengeAndMalformedAnswers() {
        UUID challenge = UUID.randomUUID();
        byte[] answer = server.clientAnswer(server.serverHello(challenge).encode());
        // The unchanged answer is accepted, so each refusal below comes only from what was
        // changed.
        assertEquals(Optional.empty(), server.checkAnswer(challenge, answer));

        // A fresh random challenge, so the answer no longer matches it.
        assertRefused(version, server.checkAnswer(UUID.randomUUID(), answer));
        // An unreadable hello is still answered, and the answer is refused.
        assertRefused(version, server.checkAnswer(challenge, server.clientAnswer(new byte[] {1, 2, 3})));
        // A null answer, a copy cut to 32 bytes, or one whose first byte is set to 2 cannot be
        // read, so the client version is reported as "?".
        assertRefused("?", server.checkAnswer(challenge, null));
        assertRefused("?", server.checkAnswer(challenge, Arrays.copyOf(answer, 32)));
        byte[] otherFormat = answer.clone();
        otherFormat[0] = 2;
        assertRefused("?", server.checkAnswer(challenge, otherFormat));
    }

    @Test
    void payloadsOverTheirChannelsLimitThrowEncoderException() {
        // 32 000 bytes to the server, 1 000 000 to the client.
        assertThrows(EncoderException.class, () -> actions.sendToServer(new byte[32_001]));
        // Exactly at the limit passes; one byte over throws.
        assertDoesNotThrow(() -> actions.sendToServer(new byte[32_000]));
        assertThrows(EncoderException.class, () -> views.sendTo(player, new byte[1_000_001]));
        assertDoesNotThrow(() -> views.sendTo(player, new byte[1_000_000]));
    }

    @Test
    void channelsAreDeclaredOnceBeforeCloseAndUsedOnlyInTheirDirection() {
        VNetwork network = network("9", ">actions", "<views");
        // A second channel of the same name is refused.
        assertThrows(IllegalArgumentException.class, () -> network.playToClient("views", RAW_OUT, RAW_IN));
        network.close();
        // The hello's fingerprint is taken at close; a later channel would not be in it.
        assertThrows(IllegalStateException.class, () -> network.playToClient("later", RAW_OUT, RAW_IN));

        // A server-bound channel cannot send to a player, and a client-bound one cannot send to
        // the server.
        assertThrows(IllegalStateException.class, () -> actions.sendTo(player, new byte[1]));
        assertThrows(IllegalStateException.class, () -> views.sendToServer(new byte[1]));
        // Only a client-bound channel takes a receive handler, and it takes just one: the second
        // call throws.
        assertThrows(IllegalStateException.class, () -> actions.receive(payload -> { }));
        views.receive(payload -> { });
        assertThrows(IllegalStateException.class, () -> views.receive(payload -> { }));
    }

    @Test
    void vPlatformRefusesAnEntryAfterTheRegistrationEvent() {
        Identifier id = Identifier.fromNamespaceAndPath("obvora", "late_item");
        AtomicBoolean made = new AtomicBoolean();
        // After the registration event the entry throws at once: its factory never runs and the id
        // never reaches the item registry.
        IllegalStateException refused = assertThrows(IllegalStateException.class,
                () -> VPlatform.<Item>item(id, () -> {
                    made.set(true);
                    return null;
                }));
        assertTrue(refused.getMessage().startsWith("VPlatform.item(obvora:late_item) was refused"), refused.getMessage());
        assertFalse(made.get());
        assertFalse(BuiltInRegistries.ITEM.containsKey(id));
    }

    private static void assertRefused(String clientVersion, Optional<Component> refusal) {
        // An empty Optional means the answer was accepted, which fails the assertion with
        // "accepted".
        MutableComponent reason = (MutableComponent) refusal.orElseThrow(() -> new AssertionError("accepted"));
        assertEquals("obvora.network.version_mismatch", reason.getTranslationKey());
        // The arguments are in order: the mod's name, the server's version, then the client's
        // version.
        assertEquals(List.of("Block & Board", version, clientVersion), List.of(reason.getArgs()));
    }
}
