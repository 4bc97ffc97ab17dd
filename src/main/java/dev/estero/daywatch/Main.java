/*
 * The launcher screen. It keeps the bike target (TargetStore), starts and stops the Bluetooth test
 * (Observe) and follows it, resets the dashboard PIN (PinStore), sends marks and bike battery
 * checks to the running test, exports the test's CSV log, and opens the Ride HUD, Deer Trails and
 * HUD setup. Unlike HandoffActivity the page is built once in onCreate, so typed text survives;
 * refresh() then updates it from the static Observe state, once a second while it is visible.
 * Every TargetStore and PinStore call runs on the single settings thread, and its result comes
 * back through the ui handler and touches the views only while the activity is alive.
 */
package dev.estero.daywatch;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Main screen: bike target, Bluetooth test, dashboard PIN and the ways into the other screens. */
public final class Main extends CardActivity {
    /**
     * Static and single-threaded, so keystore work from this screen and RideActivity runs one call
     * at a time, in order, off the main thread, and outlives a recreated activity. A CSV export
     * queued here also finishes before a later Start has read the target, so a new test never
     * truncates latest.csv while it is being copied.
     */
    static final ExecutorService settings = Executors.newSingleThreadExecutor();
    /** Request codes shared by startActivityForResult and requestPermissions. */
    private static final int SCAN = 31, EXPORT = 32, START = 33;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private LinearLayout live;
    private EditText target, reference;
    private TextView saved, status, link, sightings, lastMark, bikeCheck, dashboard, pin, pinNote, batteryNote;
    private Button toggle, marks, resetPin, export, check, capture, extend;
    /**
     * alive turns false in onDestroy, so results posted later leave the views alone; visible
     * keeps the one-second refresh running only between onResume and onPause.
     */
    private boolean alive, visible;
    private final Runnable tick = new Runnable() { @Override public void run() {
        refresh();
        if (visible) ui.postDelayed(this, 1000);
    }};

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Keep the VIN and the dashboard PIN out of screenshots and the recents preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        alive = true;
        SharedPreferences hud = getSharedPreferences("hud_shortcut", MODE_PRIVATE);
        // Only a fresh launch from the launcher hands over: a recreation (saved state) or a tap on
        // the test's notification, which reopens Main without ACTION_MAIN, stays here.
        // HandoffActivity checks the stored package again before it opens anything.
        if (state == null && Intent.ACTION_MAIN.equals(getIntent().getAction())
                && hud.getBoolean("launch_on_start", false) && hud.getString("preferred_package", null) != null) {
            startActivity(new Intent(this, HandoffActivity.class).putExtra("open_preferred", true));
        }
        page();

        label(body, "Stag for VARG", 26, 0xFFF2F5EE, true);
        label(body, "Bluetooth test for your VARG, with a private dashboard over Tailscale.", 15, 0xFFB2BBB8, false);

        LinearLayout bike = card();
        label(bike, "BIKE TARGET", 12, 0xFFCBFF49, true);
        saved = label(bike, "Reading saved target…", 17, 0xFFF2F5EE, true);
        target = field(bike, "Full VIN or 6–32 character name suffix",
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        action(bike, "Save target", true, v -> {
            String typed = target.getText().toString();
            store(app -> TargetStore.save(app, typed));
        });
        action(bike, "Scan VIN", false, v -> {
            // VinCamera only checks the camera permission, so the prompt is asked for here.
            if (granted(Manifest.permission.CAMERA)) scan();
            else requestPermissions(new String[]{Manifest.permission.CAMERA}, SCAN);
        });
        action(bike, "Clear target", false, v -> store(TargetStore::clear));

        LinearLayout test = card();
        label(test, "BLUETOOTH TEST", 12, 0xFFCBFF49, true);
        status = label(test, "", 15, 0xFFFFCB81, true);
        // Shown only while a test runs; refresh() fills it from Observe.active.
        live = new LinearLayout(this);
        live.setOrientation(LinearLayout.VERTICAL);
        place(test, live, 0);
        link = label(live, "", 15, 0xFFF2F5EE, false);
        sightings = label(live, "", 15, 0xFFF2F5EE, false);
        lastMark = label(live, "", 15, 0xFFF2F5EE, false);
        bikeCheck = label(live, "", 15, 0xFFF2F5EE, false);
        dashboard = label(live, "", 15, 0xFFF2F5EE, true);
        pin = label(live, "", 17, 0xFFCBFF49, true);
        toggle = action(test, "Start test", true, v -> {
            Observe running = Observe.active;
            if (running != null) running.end("STOP", "Stopped by user.");
            else if (Observe.pending == null) start();
            refresh();
        });
        marks = action(test, "Mark", false, v -> mark());
        export = action(test, "Export CSV", false, v -> {
            // Only after a test: while one runs the log is still being written.
            if (Observe.active != null || Observe.pending != null || !getFileStreamPath(Observe.FILE).exists()) return;
            try {
                startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("text/csv").putExtra(Intent.EXTRA_TITLE, Observe.FILE), EXPORT);
            } catch (ActivityNotFoundException e) { toast("No file picker available."); }
        });

        LinearLayout battery = card();
        label(battery, "BIKE BATTERY", 12, 0xFFCBFF49, true);
        label(battery, "Read-only, from a bike already linked by its full VIN. Enter the stock display’s battery % to compare, or leave blank.",
            14, 0xFFB2BBB8, false);
        reference = field(battery, "Stock display battery %", InputType.TYPE_CLASS_NUMBER);
        check = action(battery, "Bike battery check", true, v -> battery(false, false));
        capture = action(battery, "Telemetry capture 30 s", false, v -> battery(true, false));
        extend = action(battery, "Extend capture to one hour", false, v -> battery(true, true));
        batteryNote = label(battery, "Offered during a test with a fresh full VIN match, 30 s after the last check.",
            14, 0xFFB2BBB8, false);

        LinearLayout access = card();
        label(access, "DASHBOARD PIN", 12, 0xFFCBFF49, true);
        label(access, "While a test runs, open its dashboard address from another Tailscale device and sign in as watch with the PIN above. Reset it between tests.",
            14, 0xFFB2BBB8, false);
        resetPin = action(access, "Reset PIN", false, v -> resetPin());
        pinNote = label(access, "", 15, 0xFFF2F5EE, true);

        action(body, "Ride HUD", false, v -> startActivity(new Intent(this, RideActivity.class)));
        action(body, "Deer Trails", false, v -> startActivity(new Intent(this, Trails.class)));
        action(body, "HUD setup", false, v -> startActivity(new Intent(this, HandoffActivity.class)));
        // An empty step only reads the saved target back for the line under BIKE TARGET.
        store(app -> {});
    }

    @Override protected void onResume() {
        super.onResume();
        visible = true;
        ui.removeCallbacks(tick);
        tick.run();
    }

    @Override protected void onPause() {
        visible = false;
        ui.removeCallbacks(tick);
        super.onPause();
    }

    @Override protected void onDestroy() {
        alive = false;
        super.onDestroy();
    }

    /** A TargetStore call that needs the application context and may refuse by throwing. */
    private interface Step { void run(Context app) throws Exception; }

    /**
     * Runs one TargetStore step on settings, then reads the target back, so the line under BIKE
     * TARGET always shows what is stored now; a refusal such as "Invalid target." is a toast.
     */
    private void store(Step step) {
        Context app = getApplicationContext();
        settings.execute(() -> {
            String refused = null, shown;
            // Only a refused entry explains itself; any keystore or record failure reads the same.
            try { step.run(app); } catch (IllegalArgumentException e) { refused = e.getMessage(); }
            catch (Exception e) { refused = "Saved target unavailable."; }
            try {
                String value = TargetStore.get(app);
                shown = value == null ? "No bike target saved" : value;
            } catch (Exception e) { shown = "Saved target unavailable."; }
            String note = refused, line = shown;
            post(() -> {
                saved.setText(line);
                if (note != null) toast(note);
            });
        });
    }

    /**
     * Asks for what Observe checks: Nearby devices from API 31, precise location before; and the
     * notification permission from API 33, which the test does not need to run.
     */
    private void start() {
        List<String> needed = new ArrayList<>();
        for (String name : radioPermissions()) if (!granted(name)) needed.add(name);
        if (Build.VERSION.SDK_INT >= 33 && !granted(Manifest.permission.POST_NOTIFICATIONS)) {
            needed.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (needed.isEmpty()) begin();
        else requestPermissions(needed.toArray(new String[0]), START);
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request == SCAN) {
            if (granted(Manifest.permission.CAMERA)) scan();
            else toast("Allow the camera to scan the VIN.");
            return;
        }
        if (request != START) return;
        for (String name : radioPermissions()) {
            if (!granted(name)) {
                toast(Build.VERSION.SDK_INT >= 31 ? "Allow Nearby devices to run a test." : "Allow precise location to run a test.");
                return;
            }
        }
        begin();
    }

    private void scan() {
        try { startActivityForResult(new Intent(this, VinCamera.class), SCAN); }
        catch (ActivityNotFoundException e) { toast("Camera scan unavailable."); }
    }

    private String[] radioPermissions() {
        return Build.VERSION.SDK_INT >= 31
            ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
            : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    private boolean granted(String name) { return checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED; }

    /**
     * Reads the saved target on settings and hands it to Observe through pending, which its
     * onStartCommand takes and clears.
     */
    private void begin() {
        Context app = getApplicationContext();
        settings.execute(() -> {
            String value = null, problem;
            try {
                value = TargetStore.get(app);
                problem = value == null ? "Save a bike target first." : null;
            } catch (Exception e) { problem = "Saved target unavailable."; }
            String vin = value, note = problem;
            post(() -> {
                if (note != null) { toast(note); return; }
                // Checked again on the main thread: another start may have won while the target was read.
                if (Observe.active != null || Observe.pending != null) return;
                Observe.pending = vin;
                try { startForegroundService(new Intent(this, Observe.class)); }
                catch (RuntimeException e) {
                    // A pending value left behind would block the next start and HUD setup.
                    Observe.pending = null;
                    toast("Couldn’t start the test. Try again.");
                }
                refresh();
            });
        });
    }

    /** The dialog can outlive its test; mark ignores calls once that test has ended. */
    private void mark() {
        Observe running = Observe.active;
        if (running == null) return;
        new AlertDialog.Builder(this).setTitle("Mark what just happened")
            .setItems(Trace.TAGS, (dialog, which) -> { running.mark(which); refresh(); })
            .setNegativeButton("Cancel", null).show();
    }

    /**
     * The reference is the rider's reading from the stock display; blank or unreadable gives -1,
     * which the check reports as not entered. checkBattery applies canTest/canExtend itself too.
     */
    private void battery(boolean extended, boolean startup) {
        Observe running = Observe.active;
        if (running == null) return;
        int percent;
        try { percent = Integer.parseInt(reference.getText().toString().trim()); }
        catch (NumberFormatException e) { percent = -1; }
        running.checkBattery(percent, extended, startup);
        refresh();
    }

    /** Only while no test runs: a running test's dashboard keeps the PIN it started with. */
    private void resetPin() {
        if (Observe.active != null || Observe.pending != null) return;
        Context app = getApplicationContext();
        settings.execute(() -> {
            String text;
            try { text = "New PIN " + PinStore.rotate(app); }
            catch (Exception e) { text = "PIN unavailable. Use Reset PIN."; }
            String line = text;
            post(() -> pinNote.setText(line));
        });
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (result != RESULT_OK || data == null) return;
        if (request == SCAN && data.getStringExtra("vin") != null) {
            String vin = data.getStringExtra("vin");
            target.setText(vin);
            store(app -> TargetStore.save(app, vin));
        } else if (request == EXPORT && data.getData() != null) {
            Uri uri = data.getData();
            File source = getFileStreamPath(Observe.FILE);
            ContentResolver resolver = getContentResolver();
            settings.execute(() -> {
                boolean done = false;
                // "wt" truncates, so a shorter log never leaves the tail of an older document.
                try (OutputStream out = resolver.openOutputStream(uri, "wt")) {
                    if (out == null) throw new IOException("No output");
                    Files.copy(source.toPath(), out);
                    done = true;
                } catch (Exception ignored) {}
                boolean ok = done;
                post(() -> toast(ok ? "CSV exported." : "Couldn’t export the CSV. The log on this phone is kept."));
            });
        }
    }

    /**
     * Observe sets active and makes its radio, trace and gate within one main-thread call, and a
     * failure in between clears active again, so a non-null active has all three.
     */
    private void refresh() {
        Observe running = Observe.active;
        boolean idle = running == null && Observe.pending == null;
        // Between Start and onStartCommand, status still holds the previous test's end message.
        status.setText(running == null && !idle ? "Starting…" : Observe.status);
        live.setVisibility(running != null ? View.VISIBLE : View.GONE);
        if (running != null) {
            String counts = running.radio.counts();
            link.setText("Link: " + running.radio.link + (counts.isEmpty() ? "" : "  ·  " + counts));
            sightings.setText("Sightings: " + running.trace.total);
            lastMark.setText(running.lastTag.isEmpty() ? "No marks yet" : running.lastTag);
            bikeCheck.setText("Bike check: " + (running.bike == null ? "Not run" : running.bike.status));
            dashboard.setText("Dashboard: " + running.gate.address);
            pin.setText("User watch  ·  PIN " + running.gate.pin);
        }
        toggle.setText(running != null ? "Stop test" : idle ? "Start test" : "Starting…");
        toggle.setEnabled(running != null || idle);
        show(marks, running != null);
        show(export, idle && getFileStreamPath(Observe.FILE).exists());
        show(resetPin, idle);
        boolean testable = running != null && running.canTest();
        show(check, testable);
        show(capture, testable);
        show(extend, running != null && running.canExtend());
        show(batteryNote, !testable);
    }

    private static void show(View view, boolean shown) { view.setVisibility(shown ? View.VISIBLE : View.GONE); }

    /** Results from settings arrive here; a destroyed activity's views are left alone. */
    private void post(Runnable step) { ui.post(() -> { if (alive) step.run(); }); }

    private EditText field(LinearLayout parent, String hint, int type) {
        EditText value = new EditText(this);
        value.setHint(hint);
        value.setInputType(type);
        value.setTextSize(17);
        value.setTextColor(0xFFF2F5EE);
        value.setHintTextColor(0xFF7E8784);
        value.setBackground(shape(0xFF101212, 12));
        value.setPadding(px(12), px(12), px(12), px(12));
        place(parent, value, 10);
        return value;
    }

    private Button action(LinearLayout parent, String text, boolean primary, View.OnClickListener click) {
        Button value = button(text, primary);
        value.setOnClickListener(click);
        place(parent, value, 10);
        return value;
    }
}
