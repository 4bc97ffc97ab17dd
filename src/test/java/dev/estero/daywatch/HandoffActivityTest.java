/*
 * Puts a launchable, enabled package next to the app and drives HandoffActivity through its
 * visible texts. Choosing the package shows its version; setting it as preferred and turning on
 * launch-on-start write to the "hud_shortcut" preferences; opening it starts its launcher
 * activity. With an Observe service set as active, the test checks that opening first asks for
 * confirmation, starts the activity only after the positive answer, and leaves the service
 * running. Clearing the shortcut removes both preference keys.
 */
package dev.estero.daywatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

/* HUD setup started as the app starts it, with VargPilot installed beside it. */
@RunWith(RobolectricTestRunner.class)
public class HandoffActivityTest {
    private static final String PILOT = "net.vargpilot.app";
    private HandoffActivity setup;

    /**
     * Observe.active is static, so it is reset after each test so later tests do not see this
     * service.
     */
    @After public void endTest() { Observe.active = null; }

    /* The first view showing exactly this text, or null. */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    private View shown(String text) {
        return find(setup.getWindow().getDecorView(), text);
    }

    private void click(String text) {
        View button = shown(text);
        // The text is the failure message, so a missing button names itself.
        assertNotNull(text, button);
        button.performClick();
    }

    private String opened() {
        // Pops the next started activity, so each call sees each launch once; the result is null
        // when nothing was started.
        Intent next = shadowOf(setup).getNextStartedActivity();
        return next == null ? null : next.getComponent().getPackageName();
    }

    @Test public void installedVargPilotCanBePreferredLaunchedOnStartAndOpened() {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo pilot = new PackageInfo();
        pilot.packageName = PILOT;
        pilot.versionName = "2.4.1";
        pilot.applicationInfo = new ApplicationInfo();
        pilot.applicationInfo.packageName = PILOT;
        pilot.applicationInfo.enabled = true;
        // Installs the package as enabled, and the next lines give it a MAIN/LAUNCHER activity, so
        // it resolves as a launchable app.
        packages.installPackage(pilot);
        ComponentName main = new ComponentName(PILOT, PILOT + ".Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);

        setup = Robolectric.buildActivity(HandoffActivity.class).setup().get();
        assertNotNull(shown("VargPilot  ·  Enabled"));
        click("VargPilot");
        assertNotNull(shown("VargPilot  ·  2.4.1"));
        click("Set as preferred");
        SharedPreferences prefs = setup.getSharedPreferences("hud_shortcut", 0);
        assertEquals(PILOT, prefs.getString("preferred_package", null));
        assertNull("already preferred", shown("Set as preferred"));
        click("Open preferred HUD on Stag start");
        assertTrue(prefs.getBoolean("launch_on_start", false));
        assertNotNull(shown("Turn off launch on start"));
        click("Open VargPilot");
        assertEquals(PILOT, opened());

        // While a test runs, leaving asks first and goes only on an answer.
        Observe.active = Robolectric.buildService(Observe.class).get();
        setup = Robolectric.buildActivity(HandoffActivity.class).setup().get();
        assertNotNull(shown("Stag is observing Bluetooth."));
        click("Open VargPilot");
        // No activity has started yet; the launch waits for an answer in the dialog.
        assertNull(opened());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Keep the Stag test running?", shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs whatever the positive button posted to the main looper, including the launch.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PILOT, opened());
        // Keeping the test running leaves the service not ended.
        assertFalse(Observe.active.ended);

        click("Clear shortcut");
        assertNull(prefs.getString("preferred_package", null));
        assertFalse(prefs.contains("launch_on_start"));
        assertNotNull(shown("Choose a HUD below to set a shortcut."));
    }
}
