/*
 * Stores a profile's vault key and salt behind a 4-digit PIN in two layers. A PBKDF2 key from the
 * PIN encrypts an envelope holding them, and that envelope is encrypted again with an Android
 * Keystore AES key, with the profile name as associated data. set writes the file and clears the
 * attempt counters; unlock reverses both layers and enforces a growing lockout kept in the
 * pin_attempts preferences. A profile counts as PIN-enabled exactly when its file exists.
 */
package hu.lanvenor.etp;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

public final class PinAccess {
    private static File file(Context context, String profile) {
        // The profile name becomes a file name, so only letters, digits, underscore and hyphen
        // pass, which rules out path separators and dots.
        if (!profile.matches("[a-zA-Z0-9_-]+")) throw new IllegalArgumentException();
        File directory = new File(context.getFilesDir(), "pins");
        directory.mkdirs();
        return new File(directory, profile + ".json");
    }

    private static SecretKey key() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        String alias = "etp_pin_v1";
        // The Keystore key is created once, on first use, and is shared by every profile.
        if (!keyStore.containsAlias(alias)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) keyStore.getKey(alias, null);
    }

    public static boolean enabled(Context context, String profile) { return file(context, profile).exists(); }

    public static void remove(Context context, String profile) {
        new AtomicFile(file(context, profile)).delete();
        context.getSharedPreferences("pin_attempts", Context.MODE_PRIVATE).edit()
                .remove(profile + "_count").remove(profile + "_until").commit();
    }

    public static void set(Context context, String profile, String pin, byte[] key, byte[] salt) throws Exception {
        if (!pin.matches("[0-9]{4}")) throw new Exception("Pontosan 4 számjegy szükséges.");
        byte[] wrapSalt = Crypto.random(16);
        byte[] wrapKey = Crypto.derive(pin, wrapSalt);
        try {
            JSONObject meta = VaultStore.obj("profile", profile, "key", VaultStore.b64(key),
                    "salt", VaultStore.b64(salt));
            JSONObject envelope = VaultStore.encryptEnvelope(meta, wrapKey, wrapSalt);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the provider generates one, and getIV saves it; using the
            // profile as AAD makes a file copied under another profile's name fail to decrypt.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            cipher.updateAAD(profile.getBytes(StandardCharsets.UTF_8));
            byte[] ciphertext = cipher.doFinal(envelope.toString().getBytes(StandardCharsets.UTF_8));
            JSONObject store = VaultStore.obj("nonce", VaultStore.b64(cipher.getIV()), "ct",
                    VaultStore.b64(ciphertext));
            VaultStore.atomic(file(context, profile), store);
            context.getSharedPreferences("pin_attempts", Context.MODE_PRIVATE).edit()
                    .remove(profile + "_count").remove(profile + "_until").commit();
        } finally {
            Arrays.fill(wrapKey, (byte) 0);
        }
    }

    /**
     * synchronized serializes the read-and-increment of the attempt counter within the process.
     */
    public static synchronized JSONObject unlock(Context context, String profile, String pin) throws Exception {
        SharedPreferences preferences = context.getSharedPreferences("pin_attempts", Context.MODE_PRIVATE);
        String untilKey = profile + "_until";
        long blockedUntil = preferences.getLong(untilKey, 0L);
        if (blockedUntil > System.currentTimeMillis()) {
            // Integer division rounds down, so one second is added to keep the message from
            // showing zero.
            long seconds = (blockedUntil - System.currentTimeMillis()) / 1000 + 1;
            throw new Exception("Túl sok hibás PIN. Próbáld újra " + seconds
                    + " másodperc múlva, vagy lépj be jelszóval.");
        }
        // The failure is counted and the lockout is written before any decryption, so a wrong PIN
        // still counts if the process dies; success clears both. The first four failures bring no
        // delay; after that the delay starts at 30 s and doubles: the 5th gives 30 s, the 7th 120
        // s, and from the 12th on 3,840 s, capped to 3,600 s.
        int failures = preferences.getInt(profile + "_count", 0) + 1;
        long delay = failures < 5 ? 0 : Math.min(3_600_000L,
                (1L << Math.min(7, failures - 5)) * 30_000L);
        preferences.edit().putInt(profile + "_count", failures)
                .putLong(untilKey, System.currentTimeMillis() + delay).commit();
        try {
            JSONObject store = VaultStore.read(file(context, profile));
            Cipher wrap = Cipher.getInstance("AES/GCM/NoPadding");
            wrap.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, VaultStore.unb64(store.getString("nonce"))));
            wrap.updateAAD(profile.getBytes(StandardCharsets.UTF_8));
            byte[] envelopeBytes = wrap.doFinal(VaultStore.unb64(store.getString("ct")));
            JSONObject envelope = new JSONObject(new String(envelopeBytes, StandardCharsets.UTF_8));
            byte[] wrapKey = Crypto.derive(pin, VaultStore.unb64(envelope.getString("salt")));
            try {
                JSONObject meta = VaultStore.decryptEnvelope(envelope, wrapKey);
                // The decrypted profile must match the requested one, so a PIN file belonging to
                // another profile is rejected.
                if (!profile.equals(meta.getString("profile"))) throw new Exception();
                preferences.edit().remove(profile + "_count").remove(profile + "_until").commit();
                return meta;
            } finally {
                Arrays.fill(wrapKey, (byte) 0);
            }
        } catch (Exception e) {
            // Every failure, including a corrupted file or a Keystore error, gets the same
            // message, with the cause chained.
            throw new Exception("Hibás PIN vagy sérült PIN-beállítás. Jelszóval is beléphetsz.", e);
        }
    }
}
