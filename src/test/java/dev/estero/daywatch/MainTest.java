/*
 * Drives the main activity as a launcher start through one full job: saving a target, the camera
 * permission prompt, a PIN reset, the Observe foreground service, a mark, a stop and CSV export,
 * then the launch-on-start handoff. Every user step goes through tap, which finds a visible view
 * by text or hint, clicks it and calls settle. That way, work Main queued on its settings
 * executor, and whatever that work posted back, has run before the next assertion. Phone.boot in
 * @Before sets up the keystore provider and a VPN network before each test.
 */
package dev.estero.daywatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Job: the main screen as the launcher opens it, driving target, test, marks, export and launch. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * A 17-character value that must survive the trip from the camera result into the shown target
     * and Observe.pending.
     */
    private static final String VIN = "1ABCDEFGH12345678";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void boot() throws Exception { Phone.boot(); }

    private static Main open() {
        // The ACTION_MAIN intent mirrors a launcher start, and setup() takes the activity through
        // create, start and resume before the settings work is waited on.
        Main main = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        settle();
        return main;
    }

    /** Lets Main's settings thread finish, then runs what it posted back. */
    private static void settle() {
        // get() on an empty task returns only once the executor has reached it, so earlier queued
        // work has been taken up first; any failure becomes an AssertionError so helpers need not
        // declare checked exceptions.
        try { Main.settings.submit(() -> {}).get(); } catch (Exception e) { throw new AssertionError(e); }
        // Runs the callbacks the background work posted to the main thread.
        ShadowLooper.idleMainLooper();
    }

    /** Every shown text on the page, one per line. */
    private static String screen(View view) {
        // Returning early for hidden views drops whole subtrees, so the text is only what the user
        // can see.
        if (view.getVisibility() != View.VISIBLE) return "";
        // Buttons and edit fields are TextViews too, so they give their own text and are not
        // searched further.
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            out.append(screen(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    /** Finds a shown view by its text or hint. */
    private static TextView find(View view, String text) {
        // Uses the same visibility rule as screen, so nothing inside a hidden container can match.
        if (view.getVisibility() != View.VISIBLE) return null;
        // The hint also matches, so an empty input field can be found by it; a null hint becomes
        // the string "null".
        if (view instanceof TextView && (text.contentEquals(((TextView) view).getText())
                || text.contentEquals(String.valueOf(((TextView) view).getHint())))) return (TextView) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            // The search is depth-first in child order, and the first match wins.
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static void tap(Activity main, String text) {
        TextView view = find(main.getWindow().getDecorView(), text);
        // On failure the message lists the whole visible screen to show what was there instead.
        assertTrue("no " + text + " in\n" + screen(main.getWindow().getDecorView()), view != null);
        view.performClick();
        settle();
    }

    /** Android's permission prompt, which Main started for a result, answered for the camera. */
    private void answerCamera(Activity main, int result) {
        // Main's runtime permission request shows up as a started-for-result activity with the
        // platform's permission action, which this consumes.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, asked.intent.getAction());
        String[] names = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, names);
        // Permissions are granted only on approval, so a later permission check agrees with the
        // answer delivered.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(names);
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        settle();
    }

    private static String shown(Activity main) { return screen(main.getWindow().getDecorView()); }

    @Test public void targetTestMarkStopAndExport() throws Exception {
        Main main = open();
        find(main.getWindow().getDecorView(), "Full VIN or 6–32 character name suffix").setText("VARG-AB12CD");
        tap(main, "Save target");
        assertEquals("VARG-AB12CD", TargetStore.get(app));
        // Scan VIN asks for the camera first: refused, a toast and nothing opens; asked again on the
        // same screen and allowed, the camera screen opens.
        tap(main, "Scan VIN");
        // Denied: a toast appears and no scan screen is started.
        answerCamera(main, PackageManager.PERMISSION_DENIED);
        assertEquals("Allow the camera to scan the VIN.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).peekNextStartedActivityForResult());
        tap(main, "Scan VIN");
        answerCamera(main, PackageManager.PERMISSION_GRANTED);
        // A VIN that the camera screen returns is saved the same way.
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(VinCamera.class.getName(), scan.getComponent().getClassName());
        // The scan screen returns the VIN under the "vin" extra.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("vin", VIN));
        settle();
        // Reopened as from the launcher, the saved target is read back from the keystore.
        main = open();
        assertTrue(shown(main).contains(VIN));
        // A two-letter entry is too short, so it is refused and the saved VIN stays on screen.
        find(main.getWindow().getDecorView(), "Full VIN or 6–32 character name suffix").setText("ab");
        tap(main, "Save target");
        assertEquals("Invalid target.", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(main).contains(VIN));

        tap(main, "Reset PIN");
        // Pulls the six digits after "New PIN"; if there is no such text, replaceAll leaves the
        // whole screen, so the next check fails and prints it.
        String pin = shown(main).replaceAll("(?s).*New PIN (\\d{6}).*", "$1");
        assertTrue(pin, pin.matches("\\d{6}"));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        tap(main, "Start test");
        // Main passes the target to the service through Observe.pending.
        assertEquals(VIN, Observe.pending);
        // The system runs the foreground service that Main asked for.
        Robolectric.buildService(Observe.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(Observe.status, Observe.active != null);
        String page = shown(main);
        assertTrue(page, page.contains(Observe.status) && page.contains("User watch  ·  PIN " + pin)
            && page.contains("Dashboard: ") && page.contains("Sightings: 0"));

        tap(main, "Mark");
        // Picks the first item of the mark dialog, which the screen then reports as
        // BIKE_WAKE_BUTTON.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        assertTrue(shown(main), shown(main).contains("Marked BIKE_WAKE_BUTTON at "));

        tap(main, "Stop test");
        assertNull(Observe.active);
        assertTrue(shown(main).contains("Stopped by user."));
        tap(main, "Export CSV");
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        Uri document = Uri.parse("content://documents/latest.csv");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Writes to this URI are captured in memory, so the export can be compared with the
        // private file.
        shadowOf(app.getContentResolver()).registerOutputStream(document, written);
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(document));
        settle();
        String csv = written.toString(StandardCharsets.UTF_8);
        // The export must match the app's own CSV file byte for byte.
        assertEquals(new String(Files.readAllBytes(main.getFileStreamPath(Observe.FILE).toPath()), StandardCharsets.UTF_8), csv);
        assertTrue(csv, csv.startsWith(Trace.HEADER) && csv.contains(",MARK_BIKE_WAKE_BUTTON,") && csv.contains(",STOP,"));
        assertEquals("CSV exported.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void launchOnStartOpensHudSetup() {
        // Preferences are committed before the activity opens, so Main sees launch-on-start at
        // creation.
        app.getSharedPreferences("hud_shortcut", 0).edit()
            .putString("preferred_package", "net.vargpilot.app").putBoolean("launch_on_start", true).commit();
        open();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(HandoffActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("open_preferred", false));
    }
}
