/*
 * Checks TargetStore and PinStore against Robolectric's shared preferences and a keystore
 * registered fresh before each test. A stored record is a slot letter, a colon and Base64 bytes.
 * The tests read and rewrite that string directly to corrupt it, move it to the other slot, delete
 * it or plant an older PIN. Each save moves to the other slot and deletes the old slot's key
 * alias. Reads that fail throw GeneralSecurityException, and the refused helper pins the exact
 * message.
 */
package dev.estero.daywatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/** The saved bike target and the dashboard PIN: encrypted records, their checks and key slots. */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {
    /**
     * These are alias prefixes; the slot letter a or b is appended to give the key alias.
     */
    static final String TARGET = "dev.estero.daywatch.target.v1.", PIN = "dev.estero.daywatch.pin.v1.";
    final Context app = RuntimeEnvironment.getApplication();
    KeyStore keys;

    // Each test is a fresh install: registering starts an empty keystore.
    @Before
    public void phone() throws Exception {
        keystore.AndroidKeyStore.register();
        keys = KeyStore.getInstance("AndroidKeyStore");
        // A KeyStore has to be loaded before its aliases can be queried; the null argument means
        // no input stream.
        keys.load(null);
    }

    SharedPreferences prefs(String name) { return app.getSharedPreferences(name, Context.MODE_PRIVATE); }

    /**
     * refused checks both the exception type and its exact message text.
     */
    static void refused(String message, ThrowingRunnable read) {
        assertEquals(message, assertThrows(GeneralSecurityException.class, read::run).getMessage());
    }
    /**
     * This interface lets the test lambdas throw checked exceptions; its run is handed to
     * assertThrows as a method reference.
     */
    interface ThrowingRunnable { void run() throws Exception; }

    @Test
    public void targetRecordsAlternateSlotsAndRefuseAnyEdit() throws Exception {
        // A value with a space inside is rejected outright.
        assertThrows(IllegalArgumentException.class, () -> TargetStore.save(app, "ab 1"));
        // The surrounding spaces are trimmed, and the record starts in slot a without the
        // plaintext in it.
        TargetStore.save(app, " 1M8GDM9AXKP042788 ");
        String first = prefs("daywatch_target").getString("record", "");
        assertTrue(first.startsWith("a:") && !first.contains("042788"));
        assertEquals("1M8GDM9AXKP042788", TargetStore.get(app));
        // A second save writes slot b and deletes the alias for slot a.
        TargetStore.save(app, "VARG-AB12CD");
        assertTrue(prefs("daywatch_target").getString("record", "").startsWith("b:"));
        assertFalse(keys.containsAlias(TARGET + "a"));
        assertEquals("VARG-AB12CD", TargetStore.get(app));

        // One changed byte of the ciphertext fails its tag; a record moved to the other slot finds
        // no key there.
        String record = prefs("daywatch_target").getString("record", "");
        // substring(2) skips the "b:" prefix. With the 12-byte IV prefix built at the bottom of
        // this file, byte 14 lies inside the sealed part.
        byte[] raw = Base64.decode(record.substring(2), Base64.NO_WRAP);
        raw[14] ^= 1;
        prefs("daywatch_target").edit().putString("record", "b:" + Base64.encodeToString(raw, Base64.NO_WRAP)).commit();
        assertThrows(GeneralSecurityException.class, () -> TargetStore.get(app));
        // After a failed read, a save writes a fresh record under slot a.
        TargetStore.save(app, "VARG-AB12CD"); // an unreadable record is replaced, now under a:
        record = prefs("daywatch_target").getString("record", "");
        assertTrue(record.startsWith("a:"));
        // Only the slot letter changes to b, and no key exists under that alias.
        prefs("daywatch_target").edit().putString("record", "b" + record.substring(1)).commit();
        refused("Saved target unavailable.", () -> TargetStore.get(app));

        // clear leaves no record and no alias in the keystore.
        TargetStore.clear(app);
        assertNull(TargetStore.get(app));
        assertFalse(keys.aliases().hasMoreElements());
    }

    @Test
    public void pinRotatesBetweenSlotsAndALostRecordIsRefused() throws Exception {
        // The first get creates a six-digit PIN and stores it in slot a, and a second get returns
        // the same PIN.
        String pin = PinStore.get(app);
        assertTrue(pin.matches("[0-9]{6}"));
        assertTrue(prefs("daywatch_pin").getString("record", "").startsWith("a:"));
        assertEquals(pin, PinStore.get(app));
        // rotate returns a different PIN in slot b and deletes the alias for slot a.
        String reset = PinStore.rotate(app);
        assertNotEquals(pin, reset);
        assertTrue(prefs("daywatch_pin").getString("record", "").startsWith("b:"));
        assertFalse(keys.containsAlias(PIN + "a"));
        assertEquals(reset, PinStore.get(app));

        // A record gone while its key survives is refused rather than quietly replaced; Reset
        // PIN (rotate) is the way out.
        prefs("daywatch_pin").edit().remove("record").commit();
        refused("PIN unavailable. Use Reset PIN.", () -> PinStore.get(app));
        // After the loss, rotate starts over in slot a.
        String fresh = PinStore.rotate(app);
        assertTrue(prefs("daywatch_pin").getString("record", "").startsWith("a:"));
        assertEquals(fresh, PinStore.get(app));

        // An older 12-digit PIN still decrypts, but get replaces it with a six-digit one.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // This seals the PIN with slot a's key and uses the alias as UTF-8 AAD, so PinStore.get
        // can open it.
        cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) keys.getKey(PIN + "a", null));
        cipher.updateAAD((PIN + "a").getBytes(StandardCharsets.UTF_8));
        byte[] sealed = cipher.doFinal("123456789012".getBytes(StandardCharsets.US_ASCII));
        // The record layout is the 12-byte IV followed by the ciphertext and its tag.
        byte[] record = new byte[12 + sealed.length];
        System.arraycopy(cipher.getIV(), 0, record, 0, 12);
        System.arraycopy(sealed, 0, record, 12, sealed.length);
        prefs("daywatch_pin").edit().putString("record", "a:" + Base64.encodeToString(record, Base64.NO_WRAP)).commit();
        // get reads the 12-digit PIN, then writes a six-digit one to slot b.
        String upgraded = PinStore.get(app);
        assertTrue(upgraded.matches("[0-9]{6}"));
        assertTrue(prefs("daywatch_pin").getString("record", "").startsWith("b:"));
    }
}
