/*
 * Encrypts strings with AES-GCM, decrypts them and makes keyed hex hashes, all from one random key
 * that the constructor reads from the key file or first writes to it. The raw key is the cipher
 * key and, after one HMAC with a fixed label, the hash key, so losing the file breaks stored
 * ciphertexts and hashes together.
 */
package io.cyrirex.cortex.security;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 encryption for data stored at rest (AES/GCM, random 96-bit IV
 * stored in front of the ciphertext, 128-bit tag).
 *
 * <p>The key lives in {@code plugins/Cortex/crypto.key} (Base64) and is created
 * on first start, so stored ciphertexts stay readable across restarts.
 */
public class CryptoService {

    private static final File KEY_FILE = new File("plugins/Cortex/crypto.key");
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int KEY_BYTES = 32;
    private static final int IV_BYTES = 12;
    /**
     * doFinal appends this 16-byte tag, so a 2-byte plaintext such as "hi" becomes 12 + 2 + 16 =
     * 30 bytes.
     */
    private static final int TAG_BITS = 128;

    private final SecureRandom random = new SecureRandom();
    private final SecretKeySpec key;
    private final SecretKeySpec hashKey;

    public CryptoService() {
        byte[] raw = loadOrCreateKey();
        this.key = new SecretKeySpec(raw, "AES");
        this.hashKey = new SecretKeySpec(hmac(new SecretKeySpec(raw, "HmacSHA256"), "cortex-hash"), "HmacSHA256");
    }

    public byte[] encrypt(String plaintext) {
        try {
            byte[] iv = new byte[IV_BYTES];
            // GCM needs a fresh IV for every call under one key, and it makes equal plaintexts
            // encrypt differently, which is why look-ups use hash() instead.
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] ciphertext = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
            return ByteBuffer.allocate(IV_BYTES + ciphertext.length).put(iv).put(ciphertext).array();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    public String decrypt(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The first 12 bytes are the IV; input shorter than that throws
            // IllegalArgumentException here, and that exception is not wrapped.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_BYTES));
            // doFinal checks the tag before returning anything, so altered bytes or another key
            // throw AEADBadTagException, reported as IllegalStateException.
            byte[] plaintext = cipher.doFinal(data, IV_BYTES, data.length - IV_BYTES);
            return new String(plaintext, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Decryption failed", e);
        }
    }

    /**
     * Keyed, deterministic hash (HMAC-SHA256, hex) for equality look-ups on
     * values that are stored encrypted.
     */
    public String hash(String value) {
        StringBuilder hex = new StringBuilder();
        // %02x on a Byte formats negatives as unsigned, so -1 gives "ff", and the 32-byte MAC
        // becomes 64 lowercase hex characters.
        for (byte b : hmac(hashKey, value)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static byte[] hmac(SecretKeySpec macKey, String value) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(macKey);
            return mac.doFinal(value.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Hashing failed", e);
        }
    }

    private byte[] loadOrCreateKey() {
        try {
            if (KEY_FILE.exists()) {
                // trim() drops a trailing newline from a hand-edited file; invalid Base64 throws
                // IllegalArgumentException, not UncheckedIOException.
                return Base64.getDecoder().decode(Files.readString(KEY_FILE.toPath()).trim());
            }
            byte[] raw = new byte[KEY_BYTES];
            random.nextBytes(raw);
            File dir = KEY_FILE.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            Files.writeString(KEY_FILE.toPath(), Base64.getEncoder().encodeToString(raw));
            return raw;
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read or create " + KEY_FILE.getPath(), e);
        }
    }
}
