/*
 * Runs one time-limited BLE observation session as a foreground service. onStartCommand takes the
 * pending VIN, registers a battery and screen receiver, opens the CSV log, starts the gate, and
 * begins a 90 s unfiltered discovery scan. A 15 s pulse then records heartbeats, watches
 * permissions and the adapter, drives any bike check and starts link checks, and each pulse ends
 * with publish writing a JSON snapshot to gate.json. Link reads run on the worker thread, but
 * their results are posted back to the main looper, so shared fields change on one thread only.
 * end tears everything down once, and any step may call it, which is why callers recheck ended.
 */
package dev.estero.daywatch;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Observe extends Service {
    static final String CHANNEL = "bench";
    static final String FILE = "latest.csv";
    /**
     * 43,200,000 ms is 12 hours, the session limit that pulse and the scan callback enforce.
     */
    static final long MAX = 43_200_000;
    static final int NOTE = 21;
    /**
     * onStartCommand consumes pending and clears it. active is set only after the VIN passes
     * Trace.check and is cleared in end, so a second start while a session runs returns at once.
     */
    static Observe active;
    static String pending, status = "Ready to observe";

    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread, together with the reading flag, means at most one LinkCheck.read is in
     * flight.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    PowerManager pm; BluetoothManager bm; BluetoothLeScanner scanner; Gate gate; Trace trace; Radio radio; BikeCheck bike;
    ScanCallback callback; BufferedWriter log; boolean watching, ended, reading, extended;
    /**
     * lastCheck stays -1 until the first bike check, and canTest treats that as ready. filteredAt
     * is when the current scan began.
     */
    long lastPulse, maxGap, filteredAt, lastCheck = -1;
    /**
     * 0x7f marks no RSSI yet, and -1 marks unknown battery or power. publish turns both into JSON
     * null.
     */
    int battery = -1, power = -1, radioGeneration, lastRssi = 0x7f;
    String lastTag = "";
    final LinkHistory history = new LinkHistory();
    final SampleHistory samples = new SampleHistory();

    @Override public IBinder onBind(Intent intent) { return null; }
    static long now() { return SystemClock.elapsedRealtime(); }

    /**
     * A bike check needs a fresh full VIN match, no running check, and 30 s since the last one.
     * For example, a check started at 100,000 ms blocks others until 130,000 ms.
     */
    boolean canTest() {
        return !ended && radio != null && radio.full && "Full VIN match".equals(radio.link)
                && !radio.stale(now()) && (bike == null || !bike.active())
                && (lastCheck < 0 || now() - lastCheck >= 30_000);
    }

    /**
     * Also requires more than 30 s left before the 12-hour session limit.
     */
    boolean canExtend() {
        return canTest() && bike != null && bike.canExtend() && now() + 30_000 < trace.start + MAX;
    }

    void checkBattery(int minutes, boolean extended, boolean startup) {
        // A startup call goes ahead only when it asks for extended mode and extension is allowed.
        if (!canTest() || (startup && (!extended || !canExtend()))) return;
        // Only a startup call hands the current check to the new one.
        BikeCheck previous = startup ? bike : null;
        // Set before the new check starts, so canTest refuses another for 30 s.
        lastCheck = now();
        // The callback stores any new sample. Once the check is no longer active, it logs how it
        // ended and starts a link check.
        bike = new BikeCheck(getApplicationContext(), ui, bm, radio, () -> {
            if (ended) return;
            String sample = samples.observe(bike.telemetry, now(), trace.start, !bike.active());
            if (sample != null) event(sample);
            if (!bike.active()) {
                if (bike.telemetry != null) event(bike.telemetry.frames > 0 ? "TELEMETRY_CAPTURED" : "TELEMETRY_ENDED");
                else event(bike.raw >= 0 ? "BIKE_SAMPLE_SAVED" : "BIKE_SAMPLE_ENDED");
                checkLink();
            }
            publish();
        });
        event(startup ? "LOCAL_TELEMETRY_HOUR" : extended ? "LOCAL_TELEMETRY" : "LOCAL_BIKE_CHECK");
        // The event on the previous line can end the session on a storage error, so this is
        // checked again.
        if (!ended) bike.start(minutes, extended, previous, MAX + trace.start);
    }

    void publish() {
        // Nothing is published before setup finishes or after end. Any exception is swallowed,
        // leaving the previous gate.json in place.
        if (gate == null || ended || trace == null) return;
        long at = now();
        try {
            JSONObject json = new JSONObject();
            String utc = Instant.now().toString();
            json.put("updated_utc", utc);
            json.put("link", radio.link);
            json.put("history", new JSONArray(history.series()));
            json.put("bike_history", new JSONArray(samples.series()));
            json.put("events", new JSONArray(radio.events));
            json.put("drops", history.losses);
            json.put("returns", history.returns);
            // Remaining time is MAX minus elapsed time, never negative. For example, 43,000,000 ms
            // elapsed gives 200 s.
            json.put("time_left_s", Math.max(0L, (MAX - (at - trace.start)) / 1000));
            json.put("link_count", radio.links < 0 ? JSONObject.NULL : Integer.valueOf(radio.links));
            json.put("link_named", radio.linkNames < 0 ? JSONObject.NULL : Integer.valueOf(radio.linkNames));
            json.put("link_age_s", radio.linkAt < 0 ? JSONObject.NULL : Long.valueOf((at - radio.linkAt) / 1000));
            json.put("survey_reports", radio.reports);
            json.put("survey_named", radio.named);
            json.put("survey_seconds_left", radio.remaining(at));
            json.put("survey_candidates", radio.hints);
            json.put("survey_error", radio.error);
            json.put("bike_check", bike == null ? "Not run" : bike.status);
            json.put("bike_word", bike != null && bike.raw >= 0 ? Integer.valueOf(bike.raw) : JSONObject.NULL);
            json.put("bike_bytes", bike != null && bike.bytes >= 0 ? Integer.valueOf(bike.bytes) : JSONObject.NULL);
            json.put("bike_age_s", bike != null && bike.at >= 0 ? Long.valueOf(bike.age(at)) : JSONObject.NULL);
            json.put("stock_pct", bike != null && bike.stock >= 0 ? Integer.valueOf(bike.stock) : JSONObject.NULL);
            if (bike != null && bike.telemetry != null)
                json.put("telemetry", new JSONObject(bike.telemetry.snapshot(at, bike.active(), bike.remaining(at))));
            String report = radio.report(at, utc, Build.VERSION.SDK_INT, battery, power, pm.isInteractive(),
                    pm.isDeviceIdleMode(), maxGap, trace, lastRssi, status)
                    + "\n" + history.summary().trim()
                    + (bike == null ? "\nBike battery check: not run" : bike.report(at));
            json.put("report", report);
            json.put("runtime_s", (at - trace.start) / 1000);
            json.put("phone_battery_pct", battery < 0 ? JSONObject.NULL : Integer.valueOf(battery));
            // Maps the plugged value stored by update. Zero means battery, and -1 or any other
            // value shows as Unknown.
            json.put("phone_power", power == 0 ? "Battery" : power == 1 ? "AC" : power == 2 ? "USB"
                    : power == 4 ? "Wireless" : power == 8 ? "Dock" : "Unknown");
            json.put("screen_on", pm.isInteractive());
            json.put("android_idle", pm.isDeviceIdleMode());
            json.put("ble", status);
            json.put("sightings", trace.total);
            json.put("last_seen_s_ago", trace.last < 0 ? JSONObject.NULL : Long.valueOf((at - trace.last) / 1000));
            json.put("rssi_dbm", lastRssi == 0x7f ? JSONObject.NULL : Integer.valueOf(lastRssi));
            json.put("max_heartbeat_gap_s", maxGap / 1000);
            gate.json = json.toString();
        } catch (Exception ignored) {}
    }

    /**
     * Power is compared before and after update, so PHONE_POWER is logged only when the plug state
     * changes.
     */
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            int prior = power;
            update(intent);
            if (prior != power) event("PHONE_POWER");
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) event("SCREEN_OFF");
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) event("SCREEN_ON");
            publish();
        }
    };

    /**
     * Each step can call end, so ended is rechecked after each one. The pulse reposts itself only
     * while the session is live.
     */
    final Runnable pulse = new Runnable() { @Override public void run() {
        if (ended) return;
        if (now() - trace.start >= MAX) { end("LIMIT", "12-hour limit reached."); return; }
        // maxGap keeps the longest spacing between pulses. Anything above 15 s means a pulse ran
        // late.
        long at = now(); maxGap = Math.max(maxGap, at - lastPulse); lastPulse = at;
        row("HEARTBEAT", -1, 0x7f);
        if (ended) return;
        pollBluetooth(at);
        if (ended) return;
        if (bike != null && bike.active()) {
            bike.tickDeadline();
            if (bike.active()) {
                String sample = samples.observe(bike.telemetry, now(), trace.start, false);
                if (sample != null) event(sample);
            }
        }
        if (ended) return;
        // Ends discovery here if its time has run out before the 90 s timer fired.
        if (radio.survey && radio.remaining(at) == 0) finishSurvey();
        checkLink();
        publish();
        if (!ended) ui.postDelayed(this, 15_000);
    }};

    void checkLink() {
        // The reading flag stops overlapping reads. A paused radio has no scanner, so no check
        // runs.
        if (ended || reading || scanner == null) return;
        // pauseRadio raises the generation. A read that started before a pause is dropped and
        // retried, instead of overwriting the pause state.
        int checkGeneration = radioGeneration;
        reading = true;
        worker.execute(() -> {
            LinkCheck result = LinkCheck.read(bm, radio);
            long completedAt = now();
            ui.post(() -> {
                if (ended) return;
                reading = false;
                if (checkGeneration != radioGeneration) { checkLink(); return; }
                String oldLink = radio.link; int oldCount = radio.links;
                radio.snapshot(result.count, result.named, result.rank, completedAt);
                history.add((completedAt - trace.start) / 1000, radio.link, battery, power,
                        pm.isInteractive(), pm.isDeviceIdleMode());
                // A change in link text or link count is logged as an event. An unchanged result
                // only writes a CSV row.
                if (oldCount != result.count || !oldLink.equals(radio.link))
                    event("GATT_" + radio.link.toUpperCase(Locale.ROOT).replace(' ', '_'));
                else row("GATT_" + radio.link.toUpperCase(Locale.ROOT).replace(' ', '_'), -1, 0x7f);
                publish();
            });
        });
    }

    /**
     * Builds the low-importance ongoing notification that the service needs to stay in the
     * foreground. Tapping it reopens Main.
     */
    Notification notice() {
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "BLE measurement", NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, Main.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL).setContentTitle("Stag for VARG")
                .setContentText("Checking Android links and BLE broadcasts.")
                .setSmallIcon(R.drawable.delta_mark).setOngoing(true).setContentIntent(open).build();
    }

    @Override public int onStartCommand(Intent intent, int flags, int start) {
        if (active != null) return START_NOT_STICKY;
        String vin = pending; pending = null;
        // A missing or invalid VIN stops the service without setting active, so a later start can
        // still run.
        if (vin == null || Trace.check(vin) == null) { stopSelf(); return START_NOT_STICKY; }
        active = this;
        try {
            // From API 31 the connected-device type is used, and API 29 to 30 use the location
            // type.
            if (Build.VERSION.SDK_INT >= 29)
                startForeground(NOTE, notice(), Build.VERSION.SDK_INT >= 31
                        ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
                        : ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            else startForeground(NOTE, notice());
            pm = getSystemService(PowerManager.class); bm = getSystemService(BluetoothManager.class);
            BluetoothAdapter adapter = bm == null ? null : bm.getAdapter();
            scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
            if (scanner == null) { end("NO_BLUETOOTH", "Enable Bluetooth and try again."); return START_NOT_STICKY; }
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(Intent.ACTION_SCREEN_ON); filter.addAction(Intent.ACTION_SCREEN_OFF);
            // For the sticky battery action, registerReceiver returns the current battery intent,
            // so battery and power are known before the first row.
            if (Build.VERSION.SDK_INT >= 33) update(registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED));
            else update(registerReceiver(receiver, filter));
            // end unregisters the receiver only after this point.
            watching = true;
            String pin;
            try { pin = PinStore.get(this); }
            catch (Exception e) { end("PIN_ERROR", "PIN unavailable. Use Reset PIN."); return START_NOT_STICKY; }
            // extended stays false if the adapter throws.
            try { extended = adapter.isLeExtendedAdvertisingSupported(); } catch (RuntimeException ignored) {}
            trace = new Trace(now()); radio = new Radio(vin, trace.start);
            // The log opens before START, because row drops everything while log is null.
            log = new BufferedWriter(new OutputStreamWriter(openFileOutput(FILE, MODE_PRIVATE), "UTF-8"));
            log.write(Trace.HEADER);
            event("START");
            if (ended) return START_NOT_STICKY;
            status = "90 s discovery";
            gate = new Gate(new AndroidVpn(this), AndroidVpn.page(this), pin, AndroidVpn.files(this));
            lastPulse = now();
            publish();
            gate.start();
            // begin(null) starts the unfiltered discovery scan, and finishSurvey switches to the
            // name-filtered scan after 90 s.
            checkLink(); begin(null);
            ui.postDelayed(this::finishSurvey, 90_000);
            ui.postDelayed(pulse, 15_000);
        } catch (Exception e) {
            end("START_FAILED", "Start failed. Check Bluetooth, permissions and phone restrictions.");
        }
        return START_NOT_STICKY;
    }

    void update(Intent intent) {
        if (intent == null || !Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) return;
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
        // Converts the level to a percentage. For example, level 45 with scale 50 gives 90, and a
        // missing scale gives -1.
        battery = level >= 0 && scale > 0 ? level * 100 / scale : -1;
        power = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
    }

    /**
     * The event goes into radio's event list once radio exists, and is also written to the CSV
     * log.
     */
    void event(String name) { if (radio != null) radio.record(now(), name); row(name, -1, 0x7f); }

    void mark(int index) {
        // Out-of-range indexes and calls after end are ignored.
        if (index < 0 || index >= Trace.TAGS.length || ended) return;
        lastTag = "Marked " + Trace.TAGS[index] + " at " + (now() - trace.start) / 1000 + " s";
        event("MARK_" + Trace.TAGS[index]); publish();
    }

    void row(String name, long advTime, int rssi) {
        if (log == null) return;
        try {
            String line = trace.row(System.currentTimeMillis(), now(), name, advTime, rssi,
                    pm.isInteractive(), power, battery);
            // A null line from trace means nothing is written.
            if (line == null) return;
            log.write(line);
            // SEEN rows are buffered, and every other row is flushed so it survives a crash.
            if (!name.equals("SEEN")) log.flush();
        } catch (IOException e) {
            // A write error ends the session, and recursion stops because end sets ended first.
            if (!ended) end("IO_ERROR", "Storage error. Partial data may remain.");
        }
    }

    void pollBluetooth(long at) {
        BluetoothLeScanner next = null;
        try {
            // From API 31 both Nearby devices permissions are required, and before that, fine
            // location.
            boolean denied = Build.VERSION.SDK_INT >= 31
                    ? checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
                        != PackageManager.PERMISSION_GRANTED
                        || checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN)
                        != PackageManager.PERMISSION_GRANTED
                    : checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED;
            if (denied) { pauseRadio("Bluetooth permission needed", at); return; }
            BluetoothAdapter adapter = bm.getAdapter();
            if (adapter == null) { pauseRadio("Scanner unavailable", at); return; }
            if (adapter.isEnabled()) next = adapter.getBluetoothLeScanner();
        } catch (SecurityException e) {
            pauseRadio("Bluetooth permission needed", at);
            return;
        } catch (RuntimeException e) {
            pauseRadio("Scanner unavailable", at);
            return;
        }
        // With permission and an adapter but no scanner, Bluetooth is treated as turned off.
        if (next == null) { pauseRadio("Bluetooth disabled", at); return; }
        if (scanner != null) return; // Already scanning.
        // Reached only after a pause cleared scanner. Scanning resumes with the filtered scan, not
        // discovery.
        scanner = next;
        // linkAt -1 publishes link age as null until the next link check completes.
        radio.link = "Checking"; radio.linkAt = -1;
        event("BLUETOOTH_RETURNED");
        startFilteredScan();
    }

    void pauseRadio(String reason, long at) {
        boolean hadScanner = scanner != null;
        // This is computed before radio.link is overwritten. A repeated pause with the same reason
        // writes only a row, not another event.
        boolean changed = !reason.equals(radio.link);
        // Raising the generation discards any link check already in flight.
        if (hadScanner) { radioGeneration++; stopScan(); scanner = null; }
        radio.snapshot(-1, -1, 0, at);
        radio.link = reason;
        radio.error = "";
        status = reason + (reason.equals("Bluetooth permission needed")
                ? Build.VERSION.SDK_INT >= 31 ? " \u00b7 check Nearby devices" : " \u00b7 check Location" : " \u00b7 waiting for Android");
        history.add((at - trace.start) / 1000, reason, battery, power, pm.isInteractive(), pm.isDeviceIdleMode());
        if (hadScanner) event("BLUETOOTH_LOST");
        String name = "GATT_" + reason.toUpperCase(Locale.ROOT).replace(' ', '_');
        if (changed) event(name); else row(name, -1, 0x7f);
        // Any discovery still running is abandoned and not resumed, and a running bike check is
        // cancelled.
        if (radio.survey) { radio.survey = false; event("SURVEY_INTERRUPTED"); }
        if (bike != null && bike.active()) bike.cancel();
    }

    void stopScan() {
        // callback is cleared first, so results that arrive after the stop fail the callback !=
        // this test.
        ScanCallback current = callback; callback = null;
        if (current != null) try { scanner.stopScan(current); } catch (RuntimeException ignored) {}
    }

    void finishSurvey() {
        // The survey flag makes this run once, whether the 90 s timer, the pulse or a scan result
        // gets there first.
        if (ended || !radio.survey) return;
        radio.survey = false;
        stopScan(); event("SURVEY_END"); startFilteredScan(); publish();
    }

    void startFilteredScan() {
        if (ended || scanner == null) return;
        // When radio offers no name to filter on, no scan runs and only link checks continue.
        String filter = radio.filter();
        if (filter != null) { status = "Name filter active"; begin(filter); }
        else status = "Link checks only";
    }

    void failed(int code, String filter, boolean extendedScan) {
        if (ended) return;
        stopScan();
        event("SCAN_ERROR_" + Math.abs(code));
        // Extended scanning gets one retry in legacy mode. extended is set false, so a second
        // failure takes the else branch.
        if (extendedScan && code == ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED) {
            extended = false; status = "Legacy scan"; begin(filter);
        } else {
            radio.error = (filter == null ? "Discovery" : "Filtered") + " scan failed (" + code + ")";
            status = "Link checks only";
            publish();
        }
    }

    /**
     * extended is copied into a final, so the callback reports the settings it was started with.
     */
    void begin(String filter) { final boolean modern = extended;
        if (ended || scanner == null) return;
        // A discovery request after the survey time ends the survey instead.
        if (filter == null && radio.remaining(now()) == 0) { finishSurvey(); return; }
        filteredAt = now();
        List<ScanFilter> filters = filter == null ? Collections.emptyList()
                : Collections.singletonList(new ScanFilter.Builder().setDeviceName(filter).build());
        // Discovery scans at low latency, and the filtered scan uses balanced mode.
        ScanSettings.Builder settings = new ScanSettings.Builder()
                .setScanMode(filter == null ? ScanSettings.SCAN_MODE_LOW_LATENCY : ScanSettings.SCAN_MODE_BALANCED)
                .setReportDelay(0);
        if (modern) settings.setLegacy(false);
        callback = new ScanCallback() {
            @Override public void onScanResult(int type, ScanResult result) {
                if (ended || callback != this || result == null) return;
                long observed = now();
                // The session also ends after 100,000 sightings.
                if (observed - trace.start >= MAX || trace.total >= 100_000) {
                    end("LIMIT", "Recording limit reached.");
                    return;
                }
                if (filter == null && radio.remaining(observed) == 0) { finishSurvey(); return; }
                ScanRecord record = result.getScanRecord();
                String seenName = record == null ? null : record.getDeviceName();
                if (!radio.observe(seenName)) return;
                // Scan timestamps count nanoseconds since boot, so dividing by 1,000,000 gives
                // milliseconds on the same clock as now().
                long advertisement = result.getTimestampNanos() / 1_000_000;
                // Rejects advertisements stamped before this scan began or in the future. For
                // example, with filteredAt at 5,000 ms, an advertisement at 4,900 ms is counted as
                // a bad time.
                if (advertisement < filteredAt || advertisement > observed) { radio.badTimes++; return; }
                // Skip sightings less than a second after the previous one.
                if (trace.last >= 0 && advertisement - trace.last < 1_000) return;
                long previousSighting = trace.last;
                row("SEEN", advertisement, result.getRssi());
                if (ended) return;
                // RSSI is updated only when this sighting is no earlier than the previous one.
                if (advertisement >= previousSighting) lastRssi = result.getRssi();
                // Only the first logged sighting raises this event.
                if (trace.total == 1) { event("FIRST_MATCHING_BROADCAST"); publish(); }
            }
            @Override public void onBatchScanResults(List<ScanResult> results) {
                // Batches are forwarded one by one, so they follow the same checks as single
                // results.
                for (ScanResult result : results) onScanResult(0, result);
            }
            @Override public void onScanFailed(int code) {
                // Failures from a replaced or stopped callback are ignored.
                if (callback == this && !ended) failed(code, filter, modern);
            }
        };
        try {
            scanner.startScan(filters, settings.build(), callback);
            event(modern ? "SCAN_EXTENDED" : "SCAN_LEGACY");
        }
        catch (IllegalArgumentException e) { failed(ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED, filter, modern); }
        catch (RuntimeException e) { failed(0, filter, modern); }
    }

    void end(String marker, String text) {
        // end runs only once. ended is set first, so callbacks and posted runnables that are
        // already queued return early.
        if (ended) return;
        ended = true;
        if (gate != null) gate.close();
        if (bike != null) bike.cancel();
        // Removes the pulse and the survey timer.
        ui.removeCallbacksAndMessages(null);
        if (watching) try { unregisterReceiver(receiver); } catch (Exception ignored) {}
        stopScan(); worker.shutdownNow();
        if (log != null) {
            // The end marker is written before the log closes. Sessions that never opened a log
            // write nothing.
            event(marker);
            // A failed close replaces the message shown to the user.
            try { log.close(); } catch (IOException e) { text = "File could be incomplete."; }
            log = null;
        }
        status = text + (trace == null ? "" : "\n" + trace.total + " sightings");
        // Clearing active lets a new session start.
        if (active == this) active = null;
        stopForeground(STOP_FOREGROUND_REMOVE); stopSelf();
    }

    /**
     * After a normal end this call does nothing. Otherwise it logs INTERRUPTED and tears down.
     */
    @Override public void onDestroy() { end("INTERRUPTED", "Service stopped unexpectedly."); super.onDestroy(); }
}
