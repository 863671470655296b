/*
 * Symmetric encryption for chat text: AES in CBC mode with PKCS5 padding, a key and IV built once
 * from fixed strings, and Base64 for transport. encryptMessage and decryptMessage both fall back
 * to returning their input on failure. As a result, plain text passes through decryptMessage
 * unchanged, and isEncryptedMessage relies on that. Each thread reuses its own Cipher, which is
 * re-initialised on every call.
 */
package com.priririx.im.utils;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MessageEncryption {
    
    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    
    private static final String TAG = "MessageEncryption";
    private static final String ENCRYPTION_KEY = "YOUR_MESSAGE_ENCRYPTION_KEY";
    private static final String ENCRYPTION_IV = "priririx_iv_16b";
    /**
     * A Cipher instance is stateful and not shared between threads, so each thread lazily gets its
     * own.
     */
    private static final ThreadLocal<Cipher> CIPHERS = new ThreadLocal<>();
    private static final SecretKeySpec SECRET_KEY;
    private static final IvParameterSpec IV_SPEC;

    static {
        SECRET_KEY = new SecretKeySpec(
                normalizeKey(ENCRYPTION_KEY.getBytes(StandardCharsets.UTF_8)),
                ALGORITHM
        );
        IV_SPEC = new IvParameterSpec(
                normalizeIv(ENCRYPTION_IV.getBytes(StandardCharsets.UTF_8))
        );
    }

    /**
     * Forces a 32-byte (AES-256) key: a shorter key is zero-padded on the right and a longer one
     * is truncated, for example 20 bytes become 20 copied bytes plus 12 zero bytes.
     */
    private static byte[] normalizeKey(byte[] key) {
        if (key.length == 32) return key;
        byte[] adjusted = new byte[32];
        System.arraycopy(key, 0, adjusted, 0, Math.min(key.length, 32));
        return adjusted;
    }

    /**
     * Forces a 16-byte IV: a longer input is truncated, and a shorter one is padded by repeating
     * its last byte, so a 15-byte input gets byte 14 copied into slot 15.
     */
    private static byte[] normalizeIv(byte[] iv) {
        if (iv.length == 16) return iv;
        byte[] adjusted = new byte[16];
        int copyLen = Math.min(iv.length, 16);
        if (copyLen > 0) {
            System.arraycopy(iv, 0, adjusted, 0, copyLen);
        }
        if (iv.length < 16) {
            byte fill = iv.length > 0 ? iv[iv.length - 1] : 0;
            for (int i = iv.length; i < 16; i++) {
                adjusted[i] = fill;
            }
        }
        return adjusted;
    }

    /**
     * A cheap pre-check before decoding: one 16-byte AES block encodes to 24 Base64 characters, so
     * anything shorter, not a multiple of 4, or outside the Base64 alphabet is treated as plain
     * text.
     */
    private static boolean looksLikeCipherText(String input) {
        int length = input.length();
        if (length < 24 || (length & 3) != 0) return false;
        for (int i = 0; i < length; i++) {
            char ch = input.charAt(i);
            boolean valid = (ch >= 'A' && ch <= 'Z')
                    || (ch >= 'a' && ch <= 'z')
                    || (ch >= '0' && ch <= '9')
                    || ch == '+' || ch == '/' || ch == '=';
            if (!valid) return false;
        }
        return true;
    }

    /**
     * Returns this thread's cached Cipher, creating and storing one on first use; callers must
     * call init before each use.
     */
    private static Cipher cipher() throws Exception {
        Cipher cached = CIPHERS.get();
        if (cached != null) return cached;
        Cipher next = Cipher.getInstance(TRANSFORMATION);
        CIPHERS.set(next);
        return next;
    }

    public static String encryptMessage(String message) {
        // Null and empty input are returned as is.
        if (message == null || message.isEmpty()) {
            return message;
        }

        try {
            Cipher cipher = cipher();
            cipher.init(Cipher.ENCRYPT_MODE, SECRET_KEY, IV_SPEC);
            byte[] encryptedBytes = cipher.doFinal(message.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "Encryption error", e);
            return message;
        }
    }

    public static String decryptMessage(String encryptedMessage) {
        if (encryptedMessage == null || encryptedMessage.isEmpty()) {
            return encryptedMessage;
        }

        if (!looksLikeCipherText(encryptedMessage)) {
            return encryptedMessage;
        }

        try {
            byte[] encryptedBytes = Base64.decode(encryptedMessage, Base64.NO_WRAP);
            // CBC ciphertext is always whole 16-byte blocks, so a decoded length of 0 or one that
            // is not a multiple of 16 means the input is not ciphertext.
            if (encryptedBytes.length == 0 || (encryptedBytes.length & 15) != 0) {
                return encryptedMessage;
            }

            Cipher cipher = cipher();
            cipher.init(Cipher.DECRYPT_MODE, SECRET_KEY, IV_SPEC);
            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
            // An empty plaintext is mapped back to the original string, so the result is never
            // empty for non-empty input.
            return decryptedBytes.length == 0
                    ? encryptedMessage
                    : new String(decryptedBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return encryptedMessage;
        }
    }

    /**
     * Reports true only when decryption produced a different, non-empty string; inputs of 20 to 23
     * characters always fail the 24-character check in decryptMessage and so also give false.
     */
    public static boolean isEncryptedMessage(String content) {
        if (content == null || content.length() < 20) {
            return false;
        }
        try {
            String decrypted = decryptMessage(content);
            return decrypted != null && !decrypted.equals(content) && !decrypted.isEmpty();
        } catch (Exception e) {
            return false;
        }
    }
}
