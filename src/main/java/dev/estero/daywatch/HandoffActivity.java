/*
 * Builds a scrollable setup page that reports which heads-up display apps are installed and
 * openable, and lets the user pick one as a stored shortcut, optionally opened automatically on a
 * fresh launch. The page is rebuilt in code by render() on every resume, refresh, tab change or
 * preference change, from inspect() results for this app, the PILOT package and each STOCK
 * package. The shared preferences hold the chosen package and the launch-on-start flag. The static
 * Observe state decides whether any move away from this screen must first pass the confirmation in
 * beforeLeaving() and proceed(). Each button carries an Action that action() turns into the
 * matching step.
 */
package dev.estero.daywatch;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Setup screen for the preferred HUD shortcut. */
public final class HandoffActivity extends CardActivity {
    /**
     * Selects which guide render() shows under the tabs; BRIDGE is reached only through the BRIDGE
     * action and highlights the first tab.
     */
    private enum Mode { STAG, BRIDGE, VARGPILOT, STOCK }
    /**
     * Each value is one button behaviour handled by the switch in action(); OPEN, INFO and APPS
     * leave this screen, so they go through beforeLeaving().
     */
    private enum Action { BACK, OPEN, INFO, SAVE, CLEAR, APPS, REFRESH, BRIDGE, STARTUP }

    private static final String PILOT = "net.vargpilot.app";
    /**
     * Checked in this order by render(), and every entry is also accepted as a launch-on-start
     * target in onResume().
     */
    private static final String[] STOCK = {
        "com.stark.moto2.emdoor", "com.stark.moto2", "com.stark.moto"
    };
    /**
     * Preference key for the chosen package; a null value means no shortcut is set.
     */
    private static final String KEY = "preferred_package";

    private SharedPreferences preferences;
    private ScrollView scroll;
    /**
     * Stays null until render() derives it from the stored preference, so a fresh page opens on
     * the guide that matches the current choice.
     */
    private Mode mode;
    /**
     * Set only for a fresh start, not a recreated one, and cleared on first use so the auto-launch
     * happens at most once per creation.
     */
    private boolean pendingLaunch;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Keep this screen out of screenshots and the recents preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        preferences = getSharedPreferences("hud_shortcut", MODE_PRIVATE);
        // A non-null saved state means the activity is being recreated, for example after
        // rotation; relaunching the HUD then would bounce the user away again.
        pendingLaunch = state == null && getIntent().getBooleanExtra("open_preferred", false);
        if (state != null && state.containsKey("setup_mode")) {
            // Unknown saved values fall back to the default mode.
            try { mode = Mode.valueOf(state.getString("setup_mode", "")); }
            catch (IllegalArgumentException ignored) { mode = null; }
        }
        scroll = page();
    }

    /**
     * Rebuilding here picks up package changes made in system settings while the user was away,
     * before any pending launch is tried.
     */
    @Override protected void onResume() {
        super.onResume();
        render();
        if (pendingLaunch) {
            pendingLaunch = false;
            String target = preferences.getString(KEY, null);
            // The stored package is launched only if it is this app, the PILOT package or one of
            // the STOCK packages, so any other stored value never opens on start.
            if (target != null && preferences.getBoolean("launch_on_start", false)
                    && (getPackageName().equals(target) || PILOT.equals(target) || Arrays.asList(STOCK).contains(target))) {
                // Goes through beforeLeaving() so a running test still asks for confirmation
                // before another app comes to the front.
                beforeLeaving(() -> launch(target));
            }
        }
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        // Only a chosen mode is saved; a null mode makes render() derive it again after restore.
        if (mode != null) state.putString("setup_mode", mode.name());
        super.onSaveInstanceState(state);
    }

    /**
     * Sorts a package into one of four states: not found (visible false), found but not openable
     * (launch null with a reason), openable, or this app itself, which always opens its own
     * RideActivity.
     */
    private Target inspect(String packageName) {
        if (getPackageName().equals(packageName)) {
            // REORDER_TO_FRONT brings an existing RideActivity forward instead of stacking a
            // second copy.
            Intent launch = new Intent(this, RideActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            return new Target(packageName, "Installed", true, launch);
        }
        PackageManager manager = getPackageManager();
        try {
            // MATCH_DISABLED_COMPONENTS lets a disabled app still be found and reported as
            // Disabled rather than as missing.
            ApplicationInfo app = manager.getApplicationInfo(packageName, PackageManager.MATCH_DISABLED_COMPONENTS);
            if (!app.enabled) return new Target(packageName, "Disabled", true, null);
            if ((app.flags & ApplicationInfo.FLAG_SUSPENDED) != 0) return new Target(packageName, "Suspended by policy", true, null);
            Intent launch = manager.getLaunchIntentForPackage(packageName);
            // The launch intent must name a component in the queried package; otherwise opening it
            // would start some other app.
            if (launch == null || launch.getComponent() == null || !packageName.equals(launch.getComponent().getPackageName())) {
                return new Target(packageName, "Enabled · no launcher available", true, null);
            }
            // A stopped app can still be opened, so it keeps its intent and only the status text
            // changes.
            boolean stopped = (app.flags & ApplicationInfo.FLAG_STOPPED) != 0;
            return new Target(packageName, stopped ? "Enabled · stopped" : "Enabled", true, launch);
        } catch (PackageManager.NameNotFoundException | SecurityException e) {
            return new Target(packageName, "Missing or hidden in this profile", false, null);
        }
    }

    /**
     * Returns a separator plus the version name, or an empty string. For example "2.4.1" gives "
     * ·  2.4.1", while a name longer than 32 characters or one containing a space gives "" so odd
     * text never reaches the heading.
     */
    private String version(String packageName) {
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(packageName, PackageManager.MATCH_DISABLED_COMPONENTS);
            if (info.versionName != null && info.versionName.matches("[A-Za-z0-9._+-]{1,32}")) return "  ·  " + info.versionName;
        } catch (PackageManager.NameNotFoundException | SecurityException ignored) {}
        return "";
    }

    /**
     * Writes one status line for a group of permissions held by packageName; the group counts as
     * granted only when every listed name is granted, so one refusal marks the whole line Not
     * granted.
     */
    private void permission(LinearLayout parent, String packageName, String permission, String... permissions) {
        boolean granted = true;
        try {
            for (String name : permissions) {
                // Android grants per package, not per Activity. Always check the candidate package.
                if (getPackageManager().checkPermission(name, packageName) != PackageManager.PERMISSION_GRANTED) granted = false;
            }
        } catch (SecurityException ignored) {
            label(parent, permission + "  ·  Check App info", 14, 0xFFFFCB81, false);
            return;
        }
        label(parent, permission + (granted ? "  ·  Granted" : "  ·  Not granted"), 14,
            granted ? 0xFFCBFF49 : 0xFFFFCB81, false);
    }

    /**
     * The version is read only for visible packages, because version() would find nothing for the
     * others.
     */
    private void appState(LinearLayout parent, Target target) {
        label(parent, target.name() + (target.visible ? version(target.id) : ""), 17, 0xFFF2F5EE, true);
        label(parent, target.id, 13, 0xFFB2BBB8, false);
        label(parent, target.status, 15, target.launch != null ? 0xFFCBFF49 : 0xFFFFCB81, true);
    }

    /**
     * Adds only the buttons that can work: Open and Set as preferred need a launch intent, and App
     * info needs a visible package. Set as preferred is hidden when that package is already
     * stored.
     */
    private void controls(LinearLayout parent, Target target, boolean preferred) {
        if (target.launch != null) {
            action(parent, "Open " + target.name(), true, Action.OPEN, target.id);
            if (preferred && !target.id.equals(preferences.getString(KEY, null))) {
                action(parent, "Set as preferred", false, Action.SAVE, target.id);
            }
        }
        if (target.visible) action(parent, "App info  ·  " + target.name(), false, Action.INFO, target.id);
    }

    private void render() {
        // A logging-state or package-state refresh should not reset a long setup page.
        int restoredScroll = scroll.getScrollY();
        body.removeAllViews();
        String preferred = preferences.getString(KEY, null);
        // Every render inspects all packages afresh, so statuses never come from an older pass.
        Target stag = inspect(getPackageName());
        Target pilot = inspect(PILOT);
        List<Target> stock = new ArrayList<>();
        Target preferredTarget = null;
        // The STOCK loop below runs after this and can override the match. A stored stock package
        // that is no longer visible still becomes preferredTarget, and its card then shows the
        // missing status with no button.
        if (stag.id.equals(preferred)) preferredTarget = stag;
        else if (PILOT.equals(preferred)) preferredTarget = pilot;
        for (String packageName : STOCK) {
            Target target = inspect(packageName);
            if (target.visible) stock.add(target);
            if (target.id.equals(preferred)) preferredTarget = target;
        }
        // Chooses the default tab only once. For example, a stored PILOT package gives VARGPILOT,
        // no choice or this app gives STAG, and any stock package gives STOCK.
        if (mode == null) mode = preferredTarget == pilot ? Mode.VARGPILOT
            : preferredTarget == null || preferredTarget == stag ? Mode.STAG : Mode.STOCK;

        action(body, "‹  Back to Stag", false, Action.BACK, null);
        label(body, "HUD setup", 26, 0xFFF2F5EE, true);
        label(body, "Park first. Opening a HUD doesn’t transfer the bike connection.", 15, 0xFFB2BBB8, false);
        // A pending test is reported first; while one is pending, beforeLeaving() refuses to leave
        // at all.
        if (Observe.pending != null) {
            label(body, "Stag test starting. Wait, then refresh.", 15, 0xFFFFCB81, true);
        } else if (Observe.active != null) {
            BikeCheck bike = Observe.active.bike;
            boolean capturing = bike != null && bike.active();
            label(body, capturing ? "Stag is sampling bike data." : "Stag is observing Bluetooth.", 15, 0xFFFFCB81, true);
            label(body, "You’ll choose what to do with this test before switching. GPS recording is separate.", 14, 0xFFB2BBB8, false);
        }
        LinearLayout preferredCard = card();
        label(preferredCard, "PREFERRED HUD", 12, 0xFFCBFF49, true);
        if (preferredTarget != null) {
            label(preferredCard, preferredTarget.name() + "  ·  " + preferredTarget.status, 17, 0xFFF2F5EE, true);
            label(preferredCard, preferredTarget.id, 13, 0xFFB2BBB8, false);
            if (preferredTarget.launch != null) {
                action(preferredCard, "Open " + preferredTarget.name(), true, Action.OPEN, preferredTarget.id);
            } else if (preferredTarget.visible) {
                action(preferredCard, "App info", false, Action.INFO, preferredTarget.id);
            }
        } else {
            label(preferredCard, "Choose a HUD below to set a shortcut.", 15, 0xFFF2F5EE, true);
        }
        // Launch on start is offered only for a preferred app that can open now, which matches the
        // check in the STARTUP action.
        if (preferredTarget != null && preferredTarget.launch != null) {
            boolean wired = preferences.getBoolean("launch_on_start", false);
            action(preferredCard, wired ? "Turn off launch on start" : "Open preferred HUD on Stag start",
                false, Action.STARTUP, preferredTarget.id);
            label(preferredCard, wired ? "On · Back returns here to change your choice."
                : "Off · Stag starts on the main screen.", 14, 0xFFB2BBB8, false);
        }
        // Clearing is offered even when the stored package is no longer found, so a stale choice
        // can still be removed.
        if (preferred != null) action(preferredCard, "Clear shortcut", false, Action.CLEAR, null);
        label(preferredCard,
            "This affects a fresh launch of Stag. Android Home, bike wake, dock behavior and network settings stay unchanged.",
            14, 0xFFB2BBB8, false);

        LinearLayout tabs = new LinearLayout(this);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        place(body, tabs, 12);
        tab(tabs, "Stag", Mode.STAG);
        tab(tabs, "VargPilot", Mode.VARGPILOT);
        tab(tabs, "Stock", Mode.STOCK);

        // The phone-only guide shows this app's own location permission and a route into the
        // bridge guide.
        if (mode == Mode.STAG) {
            LinearLayout step = card();
            label(step, "PHONE ONLY", 12, 0xFFCBFF49, true);
            appState(step, stag);
            label(step, "1   Leave the stock app and bike connection as they are.", 15, 0xFFF2F5EE, false);
            label(step, "2   In Ride HUD tap Source → Simulated demo or Phone GPS. GPS needs precise location. Neither source uses bike telemetry.", 15, 0xFFF2F5EE, false);
            permission(step, stag.id, "Precise location", Manifest.permission.ACCESS_FINE_LOCATION);
            controls(step, stag, true);
            LinearLayout bridge = card();
            label(bridge, "LIVE BIKE DATA", 12, 0xFFCBFF49, true);
            label(bridge, "VargPilot  ·  " + pilot.status, 15, 0xFFF2F5EE, true);
            label(bridge, "Stag can read VargPilot on this phone while VargPilot keeps the bike connection.", 15, 0xFFB2BBB8, false);
            action(bridge, "Use VargPilot data", true, Action.BRIDGE, null);
        } else if (mode == Mode.STOCK) {
            // Releasing the PILOT app's bike connection comes before returning to stock, so stock
            // can connect again.
            LinearLayout pilotMove = card();
            label(pilotMove, "1   RELEASE VARGPILOT", 12, 0xFFCBFF49, true);
            appState(pilotMove, pilot);
            if (pilot.visible) {
                label(pilotMove, "In VargPilot open Bike → Connect to bike → Saved bikes. Tap ✕ beside CONNECTED and leave that screen. Keep the saved bike.", 15, 0xFFF2F5EE, false);
                label(pilotMove, "Stopping Stag’s feed alone leaves VargPilot connected. If it returns when docked, use Force stop in its App info after releasing the bike. This may end logging.", 14, 0xFFB2BBB8, false);
                controls(pilotMove, pilot, false);
            }
            showStock(stock, true);
        } else {
            // This branch serves both VARGPILOT and BRIDGE; bridge changes the heading, adds step
            // 4 and replaces the Set as preferred button.
            boolean bridge = mode == Mode.BRIDGE;
            LinearLayout pilotCard = card();
            label(pilotCard, bridge ? "STAG + VARGPILOT" : "VARGPILOT HUD", 12, 0xFFCBFF49, true);
            label(pilotCard, "1   Check VargPilot", 19, 0xFFF2F5EE, true);
            appState(pilotCard, pilot);
            if (pilot.visible) {
                // Checks the permissions the PILOT package needs on this Android level:
                // nearby-device permissions from API 31, location-based scanning before that, and
                // notifications plus nearby Wi-Fi from API 33.
                if (Build.VERSION.SDK_INT >= 31) {
                    permission(pilotCard, pilot.id, "Nearby devices", Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT);
                } else {
                    permission(pilotCard, pilot.id, "Scan location", Manifest.permission.ACCESS_FINE_LOCATION);
                }
                if (Build.VERSION.SDK_INT >= 33) {
                    permission(pilotCard, pilot.id, "Notifications", Manifest.permission.POST_NOTIFICATIONS);
                    permission(pilotCard, pilot.id, "Nearby Wi-Fi", Manifest.permission.NEARBY_WIFI_DEVICES);
                }
                label(pilotCard, "Check Bluetooth and permissions on this phone. App status can’t verify a bike connection.", 14, 0xFFB2BBB8, false);
                action(pilotCard, "App info  ·  VargPilot", false, Action.INFO, pilot.id);
            }
            // When the PILOT app cannot open, the stock-release and connect steps are left out.
            if (pilot.launch == null) {
                label(pilotCard, "Keep stock available until VargPilot can open in this profile. Check Android apps and use Enable if offered.", 15, 0xFFFFCB81, false);
            } else {
                showStock(stock, false);
                LinearLayout connect = card();
                label(connect, "3   CONNECT IN VARGPILOT", 12, 0xFFCBFF49, true);
                label(connect, "Open Bike → Connect to bike and select your saved bike. Choose read-only if offered. Confirm fresh bike data in VargPilot.", 15, 0xFFF2F5EE, false);
                action(connect, "Open VargPilot", true, Action.OPEN, pilot.id);
                // Compares objects, not package names; pilot equals preferredTarget only when the
                // stored choice is the PILOT package.
                if (!bridge && pilot != preferredTarget) action(connect, "Set as preferred", false, Action.SAVE, pilot.id);
                if (bridge) {
                    LinearLayout view = card();
                    label(view, "4   VIEW IN STAG", 12, 0xFFCBFF49, true);
                    label(view, "Leave VargPilot running and connected. Wi-Fi sharing can stay off. In Stag tap Source → VargPilot • same phone → Connect.", 15, 0xFFF2F5EE, false);
                    label(view, "Compare a fresh update with VargPilot. A cached value or an open socket can’t confirm live telemetry.", 14, 0xFFB2BBB8, false);
                    // In the bridge guide the buttons refer to this app, so the user can open its
                    // ride screen or store it as the preferred app.
                    controls(view, stag, true);
                } else {
                    action(connect, "Use VargPilot data in Stag", false, Action.BRIDGE, null);
                }
            }
        }

        LinearLayout startupCard = card();
        label(startupCard, "CHECK STARTUP", 12, 0xFFCBFF49, true);
        label(startupCard,
            "If your dashboard offers Settings → Advanced Settings → More settings → Auto Start, record its original choices. Select your intended app if offered. Restore the original choices when switching back.",
            15, 0xFFF2F5EE, false);
        label(startupCard,
            "While parked, redock and restart separately. Check which HUD opens and whether readings update. If the wrong app returns, review its overlay and full-screen notification permissions. Open the intended HUD manually if needed.",
            14, 0xFFB2BBB8, false);
        action(body, "Android apps", false, Action.APPS, null);
        action(body, "Refresh status", false, Action.REFRESH, null);
        scrollAfterLayout(restoredScroll);
    }

    /**
     * restore true builds the return-to-stock guide with open and save buttons; false builds the
     * release guide, which offers App info only.
     */
    private void showStock(List<Target> stock, boolean restore) {
        LinearLayout card = card();
        label(card, restore ? "2   RETURN TO STOCK" : "2   RELEASE STOCK", 12, 0xFFCBFF49, true);
        // stock holds only visible packages, so an empty list means none of the STOCK names was
        // found in this profile.
        if (stock.isEmpty()) {
            label(card, "No stock package visible", 18, 0xFFFFCB81, true);
            label(card, "Check this profile’s Apps list, including disabled and system apps. Checked "
                + String.join(", ", STOCK) + ".", 14, 0xFFB2BBB8, false);
            return;
        }
        // Several matches mean the user must pick by package name, since every stock entry shows
        // the same display name.
        if (stock.size() > 1) label(card, "Multiple stock packages found. Check the exact package in App info before choosing.", 15, 0xFFFFCB81, true);
        label(card, restore
            ? "Use Enable in App info if needed. Open stock and check for new readings. Repeat after docking and a restart."
            : "If stock holds the bike, disconnect there. If it immediately reconnects, use Force stop in stock App info where available. Keep stock installed.",
            15, 0xFFF2F5EE, false);
        for (Target target : stock) {
            appState(card, target);
            if (restore) controls(card, target, true);
            else action(card, "App info  ·  Stock VARG", false, Action.INFO, target.id);
        }
        if (restore) {
            label(card, "If you used Disable System Service, look for VARG under disabled services and use the dashboard’s restore control if offered. Refresh status here. If needed, use Restore stock VARG at hud-restore.example on a computer.",
                14, 0xFFB2BBB8, false);
        } else if (stock.size() == 1 && stock.get(0).launch != null) {
            label(card, "STOCK KEEPS RETURNING?", 12, 0xFFCBFF49, true);
            label(card, "For VargPilot only. Confirm it works first and locate the undo control. Disabling stock persists and hides its warnings. Skip this for GPS and demo.",
                14, 0xFFFFCB81, false);
            label(card, "On a matching dashboard, swipe up from Home. Open Settings → Advanced Settings → More settings → Disable System Service. Under normal service, match VARG to the package above. The + beside VARG disables it. Return here and check for Disabled. Leave other services alone.",
                15, 0xFFF2F5EE, false);
        }
    }

    private void tab(LinearLayout row, String label, Mode target) {
        // BRIDGE has no tab of its own, so the first tab stays highlighted in that mode.
        boolean active = mode == target || (target == Mode.STAG && mode == Mode.BRIDGE);
        Button tab = button(label, active);
        tab.setSelected(active);
        tab.setPadding(px(3), px(8), px(3), px(8));
        tab.setOnClickListener(v -> changeMode(target));
        // Width 0 with weight 1 splits the row evenly among the three tabs.
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        layout.setMargins(px(2), 0, px(2), 0);
        row.addView(tab, layout);
    }

    /**
     * Jumps to the top because the new guide replaces the old content. render() first posts the
     * old scroll position, then this posts 0; posted tasks run in order, so 0 wins.
     */
    private void changeMode(Mode target) {
        mode = target;
        render();
        scrollAfterLayout(0);
    }

    /**
     * Posting waits until the new children have been laid out; scrolling right away would be
     * clamped to the old, possibly empty, content height.
     */
    private void scrollAfterLayout(int y) {
        scroll.post(new Runnable() {
            @Override public void run() { scroll.scrollTo(0, y); }
        });
    }

    /**
     * Stores or clears the chosen package; null clears it.
     */
    private void prefer(String packageName) {
        SharedPreferences.Editor editor = preferences.edit();
        // Any change of choice also turns off launch on start, so the user must switch it on again
        // for the new app.
        editor.remove("launch_on_start");
        if (packageName == null) editor.remove(KEY);
        else editor.putString(KEY, packageName);
        // apply() updates the in-memory preferences at once, so the render() below already sees
        // the new value.
        editor.apply();
        render();
        scrollAfterLayout(0);
        toast(packageName == null ? "Shortcut cleared" : "Preferred HUD saved in Stag");
    }

    /**
     * Runs follow at once when no test exists; otherwise asks how to treat the running test.
     * Cancel only closes the dialog, and follow never runs.
     */
    private void beforeLeaving(Runnable follow) {
        if (Observe.pending != null) {
            toast("Wait for the test to start, then try again.");
            return;
        }
        Observe observation = Observe.active;
        if (observation == null) { follow.run(); return; } // no test running, so leave right away
        BikeCheck bike = observation.bike;
        boolean active = bike != null && bike.active();
        String detail = active
            ? "Stop capture closes this battery check and keeps the Bluetooth log and private dashboard running."
            : "Keep test leaves the Bluetooth log and private dashboard running.";
        // The observation and capture read here are passed on so proceed() can tell whether the
        // same test is still running when a button is pressed.
        new AlertDialog.Builder(this).setTitle(active ? "Stop the bike capture?" : "Keep the Stag test running?")
            .setMessage(detail + "\n\nEnd test stops both and closes the CSV." +
                " Export it before starting another test. GPS recording continues either way.")
            .setNegativeButton("Cancel", null)
            .setNeutralButton("End test", (dialog, which) -> proceed(observation, bike, true, follow))
            .setPositiveButton(active ? "Stop capture" : "Keep test",
                (dialog, which) -> proceed(observation, bike, false, follow)).show();
    }

    /**
     * Called from the dialog, possibly much later; stopTest true ends the whole observation, false
     * stops only an active capture.
     */
    private void proceed(Observe observation, BikeCheck captured, boolean stopTest, Runnable follow) {
        // The dialog can outlive the activity, and starting another screen or rebuilding views
        // from a finished activity would fail.
        if (isFinishing() || isDestroyed()) return;
        // Act only if the same observation and capture are still current; otherwise the stop would hit a different test.
        if (Observe.pending != null
                || Observe.active != observation || observation.ended || observation.bike != captured) {
            render();
            toast("The test changed. Choose again.");
            return;
        }
        // Measured before stopping, so the check after render() knows whether a capture needed to
        // close.
        boolean capturing = captured != null && captured.active();
        if (stopTest) {
            observation.end("STOP", "Stopped for HUD switch");
        } else if (capturing) {
            // Stop only the capture; the test itself keeps running.
            captured.cancel();
        }
        render();
        // Leaving is blocked when the capture still reports active or its status says the close
        // failed, so the user does not switch apps with the capture still possibly open.
        if (capturing && (captured.active() || captured.status.contains("close failed"))) {
            toast("Couldn’t confirm that the capture closed. Check Bluetooth before switching.");
            return;
        }
        follow.run();
    }

    /**
     * Re-inspects at click time, since the package may have been disabled or removed after the
     * page was drawn.
     */
    private void launch(String packageName) {
        Target target = inspect(packageName);
        // On failure the page is redrawn so the shown status catches up with the real package
        // state.
        if (target.launch == null || !tryOpen(target.launch)) {
            render();
            toast("Couldn’t open this HUD. Check its App info.");
        }
    }

    /**
     * Opens the system App info page for the package and falls back to the app list when the
     * device has no such screen.
     */
    private void settings(String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", packageName, null));
        if (!tryOpen(intent)) allApps();
    }

    /**
     * Tries the app list, then the main Settings screen; only when both fail is the user told to
     * go there by hand.
     */
    private void allApps() {
        if (!tryOpen(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS))
                && !tryOpen(new Intent(Settings.ACTION_SETTINGS))) {
            toast("Open Settings → Apps from the dashboard.");
        }
    }

    /**
     * Turns a missing target screen or a refused start into false, so callers can fall back
     * instead of crashing.
     */
    private boolean tryOpen(Intent intent) {
        try { startActivity(intent); return true; }
        catch (ActivityNotFoundException | SecurityException ignored) { return false; }
    }

    /**
     * Adds a button whose click runs the given Action; id is the package it acts on, or null for
     * actions that need none.
     */
    private void action(LinearLayout parent, String text, boolean primary, Action action, String id) {
        Button value = button(text, primary);
        value.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                switch (action) {
                    case BACK: finish(); break;
                    case OPEN: beforeLeaving(() -> launch(id)); break;
                    case INFO: beforeLeaving(() -> settings(id)); break;
                    case SAVE: prefer(id); break;
                    // Startup can be toggled only for the currently preferred app.
                    case STARTUP:
                        // The stored key is read again at click time, so a button left over from
                        // before a preference change does nothing.
                        if (id != null && id.equals(preferences.getString(KEY, null))) {
                            preferences.edit().putBoolean("launch_on_start",
                                !preferences.getBoolean("launch_on_start", false)).apply();
                            render();
                        }
                        break;
                    case CLEAR: prefer(null); break;
                    case APPS: beforeLeaving(() -> allApps()); break;
                    case REFRESH: render(); break;
                    case BRIDGE: changeMode(Mode.BRIDGE); break;
                }
            }
        });
        place(parent, value, 10);
    }

    /**
     * An inner class because name() needs the host's package name. visible false means the package
     * was not found, and a null launch means it cannot be opened from here.
     */
    private final class Target {
        final String id;
        final String status;
        final boolean visible;
        final Intent launch;
        Target(String id, String status, boolean visible, Intent launch) {
            this.id = id; this.status = status; this.visible = visible; this.launch = launch;
        }
        /**
         * Any package other than this app and PILOT is shown under the stock name, including every
         * STOCK entry.
         */
        String name() {
            if (getPackageName().equals(id)) return "Stag Ride HUD";
            return PILOT.equals(id) ? "VargPilot" : "Stock VARG";
        }
    }
}
