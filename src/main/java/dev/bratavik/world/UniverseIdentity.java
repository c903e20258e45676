package dev.bratavik.world;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;

/** Stable identifier and generation seed derived from the canonical prompt record. */
record UniverseIdentity(String id, long seed) {
    /** Domain tag prefixed to every universe hash. */
    private static final byte[] HASH_DOMAIN =
            "bratavik:universe:v3\u0000".getBytes(StandardCharsets.UTF_8);

    UniverseIdentity {
        Objects.requireNonNull(id, "id");
    }

    /** Derives the id and seed from the canonical prompt, interpreter id and level seed. */
    static UniverseIdentity derive(String canonicalPrompt, String interpreterId, long levelSeed) {
        Objects.requireNonNull(canonicalPrompt, "canonicalPrompt");
        Objects.requireNonNull(interpreterId, "interpreterId");
        if (interpreterId.isBlank()) {
            throw new IllegalArgumentException("interpreterId must not be blank");
        }

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(HASH_DOMAIN);
            updateString(digest, canonicalPrompt);
            updateString(digest, interpreterId);
            updateLong(digest, levelSeed);

            byte[] hash = digest.digest();
            return new UniverseIdentity(
                    HexFormat.of().formatHex(hash),
                    ByteBuffer.wrap(hash).getLong());
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    private static void updateString(MessageDigest digest, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        updateInt(digest, bytes.length);
        digest.update(bytes);
    }

    private static void updateInt(MessageDigest digest, int value) {
        digest.update((byte) (value >>> 24));
        digest.update((byte) (value >>> 16));
        digest.update((byte) (value >>> 8));
        digest.update((byte) value);
    }

    private static void updateLong(MessageDigest digest, long value) {
        digest.update((byte) (value >>> 56));
        digest.update((byte) (value >>> 48));
        digest.update((byte) (value >>> 40));
        digest.update((byte) (value >>> 32));
        digest.update((byte) (value >>> 24));
        digest.update((byte) (value >>> 16));
        digest.update((byte) (value >>> 8));
        digest.update((byte) value);
    }
}
