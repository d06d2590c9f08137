/*
 * Static helpers for random bytes, a password-to-key derivation built on PBKDF2-HMAC-SHA256, and
 * AES-GCM encryption or decryption; the 32-byte output of derive fits crypt as an AES-256 key.
 */
package hu.lanvenor.etp;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Crypto {
    private Crypto() {}

    public static byte[] random(int n) {
        byte[] b = new byte[n];
        new SecureRandom().nextBytes(b);
        return b;
    }

    /**
     * The UTF-8 copy of the password is zeroed even when derivation throws, and the iteration
     * count is fixed at 200,000.
     */
    public static byte[] derive(String password, byte[] salt) throws Exception {
        byte[] pwd = password.getBytes(StandardCharsets.UTF_8);
        try {
            return pbkdf2(pwd, salt, 200_000);
        } finally {
            Arrays.fill(pwd, (byte) 0);
        }
    }

    // PBKDF2-HMAC-SHA256, single 32-byte block.
    public static byte[] pbkdf2(byte[] password, byte[] salt, int iterations) throws Exception {
        if (iterations < 1) throw new IllegalArgumentException("iterations");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(password, "HmacSHA256"));
        // The block is the salt followed by a four-byte big-endian 1: copyOf zero-fills the four
        // added bytes and the last one is then set to 1.
        byte[] block = Arrays.copyOf(salt, salt.length + 4);
        block[block.length - 1] = 1;
        byte[] current = mac.doFinal(block);
        byte[] output = current.clone();
        for (int i = 1; i < iterations; i++) {
            current = mac.doFinal(current);
            // 32 is the HMAC-SHA256 output length, so output is exactly one block.
            for (int j = 0; j < 32; j++) output[j] ^= current[j];
        }
        Arrays.fill(current, (byte) 0);
        return output;
    }

    public static byte[] crypt(int mode, byte[] key, byte[] nonce, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag is appended when encrypting and verified by doFinal when decrypting,
        // which throws on a mismatch.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        return cipher.doFinal(data);
    }
}
