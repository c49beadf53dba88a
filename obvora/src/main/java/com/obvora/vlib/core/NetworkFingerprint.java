package com.obvora.vlib.core;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * What a network's hello compares between server and client: the mod id, the protocol,
 * and every channel's id, direction and byte limit, folded into one SHA-256 digest.
 * Channel order does not count; channels are sorted by id before hashing.
 */
public final class NetworkFingerprint {

    /** The direction a channel carries its payloads. */
    public enum Flow { TO_SERVER, TO_CLIENT }

    /** One declared channel, as the fingerprint sees it. */
    public record Channel(String id, Flow flow, int limit) {}

    /** Length of {@link #answer(UUID)}'s result. */
    public static final int ANSWER_BYTES = 32;

    private final byte[] digest;

    private NetworkFingerprint(byte[] digest) {
        this.digest = digest;
    }

    /** The fingerprint of a network with these channels. */
    public static NetworkFingerprint of(String modId, String protocol, List<Channel> channels) {
        List<Channel> sorted = new ArrayList<>(channels);
        sorted.sort(Comparator.comparing(Channel::id));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // Every field is length-prefixed or fixed-size, so two different networks never
            // produce the same input.
            out.writeUTF(modId);
            out.writeUTF(protocol);
            out.writeInt(sorted.size());
            for (Channel channel : sorted) {
                out.writeUTF(channel.id());
                out.writeUTF(channel.flow().name());
                out.writeInt(channel.limit());
            }
        } catch (IOException impossible) {
            throw new UncheckedIOException(impossible);
        }
        return new NetworkFingerprint(sha256().digest(bytes.toByteArray()));
    }

    /**
     * The answer to a hello carrying {@code challenge}: the digest of the challenge followed by
     * this fingerprint, so an answer is only good for the hello it replies to.
     */
    public byte[] answer(UUID challenge) {
        MessageDigest sha = sha256();
        sha.update(ByteBuffer.allocate(16)
                .putLong(challenge.getMostSignificantBits())
                .putLong(challenge.getLeastSignificantBits())
                .array());
        sha.update(digest);
        return sha.digest();
    }

    /** Whether {@code answer} is this fingerprint's answer to {@code challenge}. */
    public boolean accepts(UUID challenge, byte[] answer) {
        // isEqual takes the same time wherever the arrays differ; a null answer never matches.
        return answer != null && MessageDigest.isEqual(answer(challenge), answer);
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException missing) {
            // Every Java platform is required to provide SHA-256.
            throw new IllegalStateException(missing);
        }
    }
}
