/*
 * Persists one target string in private SharedPreferences, encrypted with an AES-GCM key held in
 * the Android keystore. A record is "a:" or "b:" naming the key alias, then Base64 of a 12-byte
 * IV, the ciphertext and a 16-byte tag, with the alias bound as associated data. save writes under
 * the alias the current record does not use, verifies the result, commits it, and then deletes the
 * other key. All entry points synchronize on the class, and a static flag blocks reads after an
 * unfinished save or clear.
 */
package dev.estero.daywatch;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class TargetStore {
    private static final String PROVIDER = "AndroidKeyStore";
    private static final String PREFIX = "dev.estero.daywatch.target.v1.";
    private static final String RECORD = "record";
    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int IV_LEN = 12, TAG_LEN = 16;
    // Set while the stored record and the keystore may not agree.
    private static boolean uncertain;

    private TargetStore() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("daywatch_target", Context.MODE_PRIVATE);
    }

    private static KeyStore open() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(PROVIDER);
        // The keystore must be loaded before any alias lookup.
        keyStore.load(null);
        return keyStore;
    }

    /**
     * Throws while uncertain and returns null when no record exists. Otherwise it returns the
     * decrypted target, or throws if any check fails.
     */
    static synchronized String get(Context context) throws Exception {
        if (uncertain) {
            throw unavailable();
        }
        SharedPreferences preferences = prefs(context);
        return preferences.contains(RECORD) ? decrypt(open(), preferences.getString(RECORD, null)) : null;
    }

    static synchronized void save(Context context, String requested) throws Exception {
        // The stored target is whatever Trace.check returns, and a null result is rejected.
        String target = requested == null ? null : Trace.check(requested);
        if (target == null) {
            throw new IllegalArgumentException("Invalid target.");
        }
        SharedPreferences preferences = prefs(context);
        KeyStore keyStore = open();
        Object stored = preferences.getAll().get(RECORD);
        // Saving the same target again does nothing. An undecryptable record, or an uncertain
        // state, falls through and is overwritten.
        if (!uncertain && stored instanceof String) {
            try {
                if (target.equals(decrypt(keyStore, (String) stored))) {
                    return;
                }
            } catch (Exception ignored) {
                // replace unreadable state below
            }
        }
        String active = stored instanceof String && ((String) stored).startsWith("a:") ? "b" : "a";
        String alias = PREFIX + active;
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER);
        // The new key goes under the alias the current record does not use, so that record stays
        // readable until the commit succeeds.
        generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(256).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true).build());
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, generator.generateKey());
        cipher.updateAAD(alias.getBytes(StandardCharsets.UTF_8));
        byte[] iv = cipher.getIV();
        // The record layout assumes an IV of exactly 12 bytes.
        if (iv == null || iv.length != IV_LEN) {
            throw unavailable();
        }
        String value;
        byte[] raw = target.getBytes(StandardCharsets.US_ASCII);
        try {
            byte[] encrypted = cipher.doFinal(raw);
            byte[] record = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, record, iv.length, encrypted.length);
            value = active + ":" + Base64.encodeToString(record, Base64.NO_WRAP);
        } finally {
            Arrays.fill(raw, (byte) 0);
        }
        // The new record is decrypted before it is committed, so a record that cannot be read back
        // is never saved.
        if (!target.equals(decrypt(keyStore, value))) {
            throw unavailable();
        }
        // If the commit fails or throws, uncertain stays set and get refuses until a later save or
        // clear completes.
        uncertain = true;
        if (!preferences.edit().putString(RECORD, value).commit()) {
            throw unavailable();
        }
        uncertain = false;
        try {
            // The old key is removed last, so a failure here leaves only a spare key.
            keyStore.deleteEntry(PREFIX + ("a".equals(active) ? "b" : "a"));
        } catch (GeneralSecurityException ignored) {
            // the inactive key may remain
        }
    }

    static synchronized void clear(Context context) throws Exception {
        // The record is removed before the keys, and uncertain stays set if either step fails.
        uncertain = true;
        if (!prefs(context).edit().remove(RECORD).commit()) {
            throw unavailable();
        }
        KeyStore keyStore = open();
        for (String side : new String[]{"a", "b"}) {
            String alias = PREFIX + side;
            if (keyStore.containsAlias(alias)) {
                keyStore.deleteEntry(alias);
            }
        }
        uncertain = false;
    }

    private static String decrypt(KeyStore keyStore, String record) throws Exception {
        // The length bounds follow the layout. A plaintext of 6 to 32 bytes gives 34 to 60 raw
        // bytes, which is 48 to 80 Base64 characters plus the two-character prefix.
        if (record == null || record.length() < 50 || record.length() > 82
                || (!record.startsWith("a:") && !record.startsWith("b:"))) {
            throw unavailable();
        }
        String alias = PREFIX + record.charAt(0);
        byte[] raw = Base64.decode(record.substring(2), Base64.NO_WRAP);
        int size = raw.length - IV_LEN - TAG_LEN;
        // Re-encoding must reproduce the stored text, so non-canonical Base64 is refused.
        if (size < 6 || size > 32 || !record.substring(2).equals(Base64.encodeToString(raw, Base64.NO_WRAP))) {
            throw unavailable();
        }
        SecretKey key = (SecretKey) keyStore.getKey(alias, null);
        if (key == null) {
            throw unavailable();
        }
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LEN * 8, raw, 0, IV_LEN));
        cipher.updateAAD(alias.getBytes(StandardCharsets.UTF_8));
        // doFinal verifies the tag, so a wrong key, a wrong alias or an edited record throws here.
        byte[] clear = cipher.doFinal(raw, IV_LEN, raw.length - IV_LEN);
        try {
            String target = new String(clear, StandardCharsets.US_ASCII);
            // A decrypted value is accepted only if Trace.check returns it unchanged.
            if (!target.equals(Trace.check(target))) {
                throw unavailable();
            }
            return target;
        } finally {
            // The plaintext bytes are zeroed whether or not the check passes.
            Arrays.fill(clear, (byte) 0);
        }
    }

    private static GeneralSecurityException unavailable() {
        return new GeneralSecurityException("Saved target unavailable.");
    }
}
