/*
 * Keeps a six-digit numeric PIN encrypted in private shared preferences, under AES keys held in
 * the Android keystore. get returns the stored PIN and calls rotate when there is no record or
 * when the record holds a legacy-length PIN. rotate makes a fresh key in whichever of two alias
 * slots the current record does not use, encrypts a new PIN bound to that alias, checks that it
 * decrypts, commits it, and then deletes the other slot's key. Both entry points synchronize on
 * the class and share the static uncertain flag.
 */
package dev.estero.daywatch;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

final class PinStore {
    private static final String PROVIDER = "AndroidKeyStore";
    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final String PREFIX = "dev.estero.daywatch.pin.v1.";
    private static final String RECORD = "record";
    private static final int IV_LEN = 12;
    private static final int TAG_LEN = 16;
    private static final int PIN_LEN = 6;
    /**
     * Records whose plaintext has this length still pass decrypt, but get always replaces them
     * through rotate.
     */
    private static final int LEGACY_LEN = 12;
    // Set while a new record is being committed; if the commit fails the stored state is unknown.
    private static boolean uncertain;

    private PinStore() {
    }

    /**
     * Fails while an earlier commit is unresolved. A missing record alongside a surviving slot key
     * means the record was lost, so it refuses instead of quietly issuing a new PIN.
     */
    static synchronized String get(Context context) throws Exception {
        if (uncertain) {
            throw unavailable();
        }
        SharedPreferences preferences = context.getSharedPreferences("daywatch_pin", Context.MODE_PRIVATE);
        KeyStore store = open();
        if (!preferences.contains(RECORD)) {
            if (store.containsAlias(PREFIX + "a") || store.containsAlias(PREFIX + "b")) {
                throw unavailable();
            }
            return rotate(context);
        }
        String pin = decrypt(store, preferences.getString(RECORD, null));
        // A 12-digit PIN comes back from rotate as a new six-digit one.
        return pin.length() == LEGACY_LEN ? rotate(context) : pin;
    }

    /**
     * An earlier record that cannot be read is ignored, so this also works as a reset. Any failure
     * before the commit leaves the old record and key in place.
     */
    static synchronized String rotate(Context context) throws Exception {
        SharedPreferences preferences = context.getSharedPreferences("daywatch_pin", Context.MODE_PRIVATE);
        KeyStore store = open();
        // Read through getAll so that a non-String value under RECORD counts as absent instead of
        // making getString throw ClassCastException.
        Object previous = preferences.getAll().get(RECORD);
        String previousPin = null;
        if (previous instanceof String) {
            try {
                previousPin = decrypt(store, (String) previous);
            } catch (Exception ignored) {
            }
        }
        // Alternate between two key slots so the old key stays usable until the new record is stored.
        String slot = previous instanceof String && ((String) previous).startsWith("a:") ? "b" : "a";
        // A current record "a:..." gives slot "b". No record, or a "b:..." record, gives "a", so
        // the key in use is never the one regenerated.
        String alias = PREFIX + slot;
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER);
        generator.init(new KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build());
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, generator.generateKey());
        // The alias is authenticated data, so a record only decrypts under the slot its prefix
        // names.
        cipher.updateAAD(alias.getBytes(StandardCharsets.UTF_8));
        byte[] iv = cipher.getIV();
        // The keystore chooses the IV because randomized encryption is required, and the record
        // layout assumes exactly 12 IV bytes at the front.
        if (iv == null || iv.length != IV_LEN) {
            throw unavailable();
        }
        byte[] pin = new byte[PIN_LEN];
        SecureRandom random = new SecureRandom();
        try {
            // Each byte is an ASCII digit. The whole PIN is redrawn while it equals a readable
            // previous PIN, so a reset always changes it.
            do {
                for (int i = 0; i < PIN_LEN; i++) {
                    pin[i] = (byte) ('0' + random.nextInt(10));
                }
            } while (previousPin != null && previousPin.equals(new String(pin, StandardCharsets.US_ASCII)));
            byte[] encrypted = cipher.doFinal(pin);
            // Layout is IV, then ciphertext with tag: 12+6+16 = 34 bytes, which is 48 Base64
            // characters, or 50 with the slot prefix.
            byte[] record = Arrays.copyOf(iv, IV_LEN + encrypted.length);
            System.arraycopy(encrypted, 0, record, IV_LEN, encrypted.length);
            String encoded = slot + ":" + Base64.encodeToString(record, Base64.NO_WRAP);
            // The round trip runs the same checks get will apply before anything is stored, and it
            // supplies the returned PIN.
            String resultPin = decrypt(store, encoded);
            // If commit returns false the flag stays set, and get refuses until a later rotate
            // succeeds.
            uncertain = true;
            if (!preferences.edit().putString(RECORD, encoded).commit()) {
                throw unavailable();
            }
            uncertain = false;
            try {
                // The old key is deleted only after the new record is committed. If deletion
                // fails, that slot is simply regenerated on the next rotation.
                store.deleteEntry(PREFIX + (slot.equals("a") ? "b" : "a"));
            } catch (GeneralSecurityException ignored) {
            }
            return resultPin;
        } finally {
            // Wipes the raw digits on every exit path; the returned String is not wiped.
            Arrays.fill(pin, (byte) 0);
        }
    }

    private static KeyStore open() throws Exception {
        KeyStore store = KeyStore.getInstance(PROVIDER);
        store.load(null);
        return store;
    }

    private static String decrypt(KeyStore store, String encoded) throws Exception {
        // Checks only the length: 50 characters for a six-digit record, 58 for a legacy one, plus
        // a slot prefix. It runs before any Base64 decoding.
        if (encoded == null
                || encoded.length() != 2 + Base64.encodeToString(new byte[IV_LEN + PIN_LEN + TAG_LEN],
                Base64.NO_WRAP).length()
                && encoded.length() != 2 + Base64.encodeToString(new byte[IV_LEN + LEGACY_LEN + TAG_LEN],
                Base64.NO_WRAP).length()
                || !encoded.startsWith("a:") && !encoded.startsWith("b:")) {
            throw unavailable();
        }
        String alias = PREFIX + encoded.charAt(0);
        byte[] blob = Base64.decode(encoded.substring(2), Base64.NO_WRAP);
        int pinLength = blob.length - IV_LEN - TAG_LEN;
        // Re-encoding must reproduce the text exactly, so non-canonical Base64 is rejected.
        if ((pinLength != PIN_LEN && pinLength != LEGACY_LEN)
                || !encoded.substring(2).equals(Base64.encodeToString(blob, Base64.NO_WRAP))) {
            throw unavailable();
        }
        // Null when the slot's key was deleted or never made.
        Key key = store.getKey(alias, null);
        if (key == null) {
            throw unavailable();
        }
        Cipher cipher = Cipher.getInstance(CIPHER);
        // The 128-bit tag matches TAG_LEN, and the IV is read from the first 12 bytes.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, blob, 0, IV_LEN));
        cipher.updateAAD(alias.getBytes(StandardCharsets.UTF_8));
        // Throws AEADBadTagException on any altered byte or mismatched alias.
        byte[] decrypted = cipher.doFinal(blob, IV_LEN, blob.length - IV_LEN);
        try {
            // Even authenticated plaintext must have the expected length and contain only digits.
            if (decrypted.length != pinLength) {
                throw unavailable();
            }
            for (byte value : decrypted) {
                if (value < '0' || value > '9') {
                    throw unavailable();
                }
            }
            return new String(decrypted, StandardCharsets.US_ASCII);
        } finally {
            Arrays.fill(decrypted, (byte) 0);
        }
    }

    /**
     * Every failure carries the same message, pointing the user to a reset.
     */
    private static GeneralSecurityException unavailable() {
        return new GeneralSecurityException("PIN unavailable. Use Reset PIN.");
    }
}
