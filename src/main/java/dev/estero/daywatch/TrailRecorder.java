/*
 * Records GPS fixes in a foreground service, both into a shared in-memory path for live display
 * and into a GPX file that is valid after every point. The static start() checks notifications,
 * precise location and the GPS provider, sets running, and launches the service; onStartCommand
 * then claims the active slot, goes foreground and requests updates on the main looper. Each
 * accepted fix updates the static state under the class lock and is handed to a single-thread
 * executor that appends it through Gpx. The watch runnable and the other stop paths all funnel
 * into finish(), which closes the file and only then clears the static flags. latest() closes off
 * unfinished files before picking the newest.
 */
package dev.estero.daywatch;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TrailRecorder extends Service implements LocationListener {
    private static final String CHANNEL = "trail_recording";
    private static final String START = "delta.gps.START";
    private static final String STOP = "delta.gps.STOP";
    private static final int NOTE = 107;
    /**
     * 12 × 60 × 60 × 1000 = 43,200,000 ms, measured from startNs on the elapsed-realtime clock, so
     * time spent in deep sleep counts too.
     */
    private static final long MAX_MS = 12 * 60 * 60 * 1000L;
    /**
     * Used twice: fix() reports nothing once the last fix is older than this, and a longer pause
     * between consecutive fixes starts a new track segment.
     */
    private static final long GAP_MS = 15_000L;
    /**
     * Every accepted point since the current start, with a null entry marking each segment break;
     * only touched under the class lock and cleared at each start.
     */
    private static final ArrayList<double[]> path = new ArrayList<>();
    private static TrailRecorder active;
    private static volatile boolean running;
    private static volatile boolean canceled;
    private static volatile String state = "GPS off";
    private static Location lastFix;
    /**
     * Cached unmodifiable snapshot of path; set back to null on every change so track() rebuilds
     * it lazily.
     */
    private static List<double[]> view;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Gpx gpx = new Gpx();
    private LocationManager gps;
    /**
     * Volatile because the executor thread sets it and the main thread reads it in finish().
     */
    private volatile boolean storageError;
    private int points;
    private long startNs;
    private long previousNs;
    private long previousUtc;
    private boolean ending;
    /**
     * Runs on the main looper about every 5 s and ends the recording on cancel, the time limit,
     * lost permission or notification visibility, a disabled provider, or a failed check.
     */
    private final Runnable watch = new Runnable() {
        @Override public void run() {
            if (ending) return;
            if (canceled) {
                finish("Stopped");
                return;
            }
            long left = MAX_MS - elapsedMs();
            if (left <= 0) {
                finish("12 h limit");
                return;
            }
            try {
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || !visible(getSystemService(NotificationManager.class))) {
                    finish("GPS or notification permission lost");
                    return;
                }
                if (!gps.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    finish("GPS disabled");
                    return;
                }
            } catch (RuntimeException problem) {
                finish("Unable to check GPS");
                return;
            }
            // Only reports a gap once a point exists; fix() returns null when no fix has arrived
            // within GAP_MS.
            if (points > 0 && fix() == null) state = "GPS gap \u00b7 " + points + " points";
            // Shortens the last wait so the limit is hit on time; with 3,000 ms left the next run
            // is in 3,000 ms, not 5,000.
            main.postDelayed(this, Math.min(left, 5_000));
        }
    };

    /**
     * The channel is created before visible() is called because visible() treats a missing channel
     * as hidden. running is set before startForegroundService so onStartCommand accepts the START
     * intent; if launching throws, the flag is reset and the exception rethrown.
     */
    public static synchronized void start(Context context) {
        if (running) return;
        NotificationManager notes = context.getSystemService(NotificationManager.class);
        notes.createNotificationChannel(new NotificationChannel(
                CHANNEL, "GPS recording", NotificationManager.IMPORTANCE_LOW));
        if (!visible(notes)) {
            state = "Enable GPS recording notifications";
            return;
        }
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            state = "Allow precise location";
            return;
        }
        LocationManager devices = context.getSystemService(LocationManager.class);
        if (devices == null || !devices.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            state = "Enable GPS on this phone";
            return;
        }
        running = true;
        canceled = false;
        state = "Starting GPS\u2026";
        try {
            context.startForegroundService(new Intent(context, TrailRecorder.class).setAction(START));
        } catch (RuntimeException failed) {
            running = false;
            state = "Could not start GPS";
            throw failed;
        }
    }

    /**
     * Setting canceled makes fix() return null and onLocationChanged ignore fixes at once.
     * finish() is posted to the main thread, where all recording state is touched. If no instance
     * is active yet, onStartCommand later sees canceled and finishes with "Canceled". running
     * stays true until finish() completes.
     */
    public static synchronized void stop(Context context) {
        if (!running) return;
        canceled = true;
        TrailRecorder current = active;
        if (current != null) current.main.post(() -> current.finish("Stopped"));
    }

    public static boolean isRunning() { return running; }
    public static String status() { return state; }

    /**
     * Returns a copy only when the last fix is at most 15,000,000,000 ns old; a negative age,
     * meaning a timestamp ahead of the clock, also yields null.
     */
    public static synchronized Location fix() {
        if (!running || canceled || lastFix == null) return null;
        long age = SystemClock.elapsedRealtimeNanos() - lastFix.getElapsedRealtimeNanos();
        return age >= 0 && age <= GAP_MS * 1_000_000L ? new Location(lastFix) : null;
    }

    /**
     * Hands out one snapshot until path changes, so callers can iterate while the main thread
     * keeps appending.
     */
    public static synchronized List<double[]> track() {
        if (view == null) view = Collections.unmodifiableList(new ArrayList<>(path));
        return view;
    }

    private static File directory(Context context) { return new File(context.getFilesDir(), "trails"); }

    /**
     * Returns null while recording so the .part file still being written is never recovered or
     * renamed under the writer. Among finished files it picks the latest lastModified, and on a
     * tie the lexically greater name.
     */
    public static synchronized File latest(Context context) {
        if (running) return null;
        File[] files = directory(context).listFiles();
        if (files == null) return null;
        File best = null;
        for (File file : files) {
            if (!file.isFile() || !(file.getName().startsWith("Stag-")
                    || file.getName().startsWith("Delta-"))) continue;
            // Unfinished recordings are closed and renamed before they are considered.
            if (file.getName().endsWith(".gpx.part")) {
                try { file = Gpx.recover(file); } catch (IOException unavailable) { continue; }
            }
            // recover() returns null for files too short or with no complete point, and those are
            // skipped.
            if (file == null || !file.getName().endsWith(".gpx") || file.length() == 0) continue;
            if (best == null || file.lastModified() > best.lastModified()
                    || file.lastModified() == best.lastModified()
                    && file.getName().compareTo(best.getName()) > 0) best = file;
        }
        return best;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * False when the channel is missing, blocked by the user, or all of the app's notifications
     * are off.
     */
    private static boolean visible(NotificationManager notes) {
        NotificationChannel channel = notes.getNotificationChannel(CHANNEL);
        return channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE
                && notes.areNotificationsEnabled();
    }

    /**
     * Both PendingIntents share request code NOTE but target different components, an activity and
     * this service, so they do not replace each other. The Stop action sends STOP back to
     * onStartCommand.
     */
    private Notification notification() {
        PendingIntent open = PendingIntent.getActivity(this, NOTE,
                new Intent(this, Trails.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE);
        PendingIntent finish = PendingIntent.getService(this, NOTE,
                new Intent(this, TrailRecorder.class).setAction(STOP),
                PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.delta_mark)
                .setContentTitle("Stag \u00b7 GPS recording")
                .setContentText("Saving a private GPX track on this phone.")
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true).setOnlyAlertOnce(true).setContentIntent(open)
                .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(this, R.drawable.delta_mark), "Stop", finish).build());
        // setForegroundServiceBehavior exists only from API 31.
        if (Build.VERSION.SDK_INT >= 31) {
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        return builder.build();
    }

    /**
     * STOP ends the active instance, or stops an instance that was never claimed when nothing is
     * running. A repeated START on the active instance is ignored. Any other start without a
     * pending START request stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (STOP.equals(action)) {
            if (active == this) finish("Stopped");
            else if (!running) stopSelf();
            return START_NOT_STICKY;
        }
        if (active == this) return START_NOT_STICKY;
        if (!running || !START.equals(action)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // active is claimed before the checks so that every finish() below sees active == this and
        // resets the static flags.
        synchronized (TrailRecorder.class) { active = this; }
        try {
            // startForeground comes before the checks because a service launched with
            // startForegroundService must enter the foreground promptly; the location type is
            // passed from API 29.
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(NOTE, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else startForeground(NOTE, notification());
            if (!visible(getSystemService(NotificationManager.class))) {
                finish("Enable GPS recording notifications");
                return START_NOT_STICKY;
            }
            gps = getSystemService(LocationManager.class);
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                finish("Allow precise location");
                return START_NOT_STICKY;
            }
            if (gps == null || !gps.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                finish("Enable GPS on this phone");
                return START_NOT_STICKY;
            }
            // Covers stop() being called after start() but before this instance became active.
            if (canceled) {
                finish("Canceled");
                return START_NOT_STICKY;
            }
            synchronized (TrailRecorder.class) { path.clear(); view = null; lastFix = null; }
            startNs = SystemClock.elapsedRealtimeNanos();
            // Asks for a fix every 1,000 ms with no minimum distance. Callbacks arrive on the main
            // looper, so onLocationChanged, watch and finish() never run at the same time.
            gps.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1_000, 0, this,
                    Looper.getMainLooper());
            state = "Recording \u00b7 waiting for GPS";
            main.postDelayed(watch, 5_000);
        } catch (SecurityException denied) {
            finish("GPS permission unavailable");
        } catch (RuntimeException failed) {
            finish("GPS start failed");
        }
        return START_NOT_STICKY;
    }

    private long elapsedMs() {
        return (SystemClock.elapsedRealtimeNanos() - startNs) / 1_000_000L;
    }

    /**
     * Drops fixes that predate this start, do not advance past the previous fix, lie in the
     * future, or lack a UTC time. Equal timestamps count as duplicates.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (ending || canceled || location == null
                || !LocationManager.GPS_PROVIDER.equals(location.getProvider())) return;
        if (elapsedMs() >= MAX_MS) {
            finish("12 h limit");
            return;
        }
        long ns = location.getElapsedRealtimeNanos();
        long utc = location.getTime();
        if (ns < startNs || ns <= previousNs || ns > SystemClock.elapsedRealtimeNanos()
                || utc <= 0) return;
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        // Longitude 180 is rejected while -180 is accepted, so each meridian has one
        // representation.
        if (!Double.isFinite(latitude) || !Double.isFinite(longitude)
                || Math.abs(latitude) > 90 || longitude < -180 || longitude >= 180) return;
        // A long pause or a clock step back starts a new track segment.
        boolean gap = points > 0 && (ns - previousNs > GAP_MS * 1_000_000L || utc <= previousUtc);
        // A copy is handed to both the executor and lastFix so neither depends on the caller's
        // object.
        Location saved = new Location(location);
        previousNs = ns;
        previousUtc = utc;
        points++;
        synchronized (TrailRecorder.class) {
            if (gap) path.add(null);
            path.add(new double[] { latitude, longitude });
            view = null;
            lastFix = saved;
        }
        state = "Recording \u00b7 " + points + " points";
        // The single-thread executor writes points in arrival order. After the first failure
        // storageError makes later queued appends return early, and finish() is posted back to the
        // main thread.
        io.execute(() -> {
            if (storageError) return;
            try { gpx.append(directory(this), saved, gap); }
            catch (IOException | RuntimeException ignored) {
                storageError = true;
                main.post(() -> finish("Storage error"));
            }
        });
    }

    @Override public void onProviderDisabled(String provider) {
        if (LocationManager.GPS_PROVIDER.equals(provider)) finish("GPS disabled");
    }
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}

    /**
     * Runs once per instance because of ending. Updates and the watch stop first, then the close
     * task is queued behind every pending append on the same executor, so all points are written
     * before the file is finalized. The static flags are reset on the main thread only if this
     * instance is still active. shutdown() lets queued tasks finish.
     */
    private void finish(String reason) {
        if (ending) return;
        ending = true;
        state = "Closing GPS\u2026";
        main.removeCallbacks(watch);
        if (gps != null) try { gps.removeUpdates(this); } catch (RuntimeException ignored) {}
        // Cleared right away so fix() returns null while the file is still closing.
        synchronized (TrailRecorder.class) { lastFix = null; }
        stopForeground(STOP_FOREGROUND_REMOVE);
        io.execute(() -> {
            try { gpx.close(); } catch (IOException | RuntimeException ignored) { storageError = true; }
            main.post(() -> {
                synchronized (TrailRecorder.class) {
                    if (active != this) return;
                    state = storageError ? "Storage error \u00b7 check GPX"
                            : reason + (points == 0 ? "" : " \u00b7 " + points + " points saved");
                    active = null;
                    running = false;
                    canceled = false;
                }
                stopSelf();
            });
        });
        io.shutdown();
    }

    /**
     * A service destroyed mid-recording still closes its file; otherwise only the executor is shut
     * down.
     */
    @Override public void onDestroy() {
        if (active == this) finish("GPS interrupted");
        else io.shutdown();
        super.onDestroy();
    }

    /**
     * Holds the open file for one recording: append() creates it on the first point, and close()
     * finalizes it by trimming and renaming.
     */
    static final class Gpx {
        /**
         * Names carry the UTC time of the first fix to the millisecond; createTempFile also adds
         * its own unique part, so two files in the same millisecond do not collide.
         */
        private static final DateTimeFormatter NAME = DateTimeFormatter
                .ofPattern("yyyyMMdd-HHmmss-SSS", Locale.ROOT).withZone(ZoneOffset.UTC);
        static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" "
                + "xmlns:d=\"urn:delta:gps:1\" version=\"1.1\" creator=\"Stag\">\n"
                + "<trk><name>Stag</name><trkseg>\n";
        /**
         * Marks the end of a complete point; recover() cuts the file after its last occurrence.
         */
        static final String END = "</trkpt>\n";
        static final String TAIL = "</trkseg></trk></gpx>\n";

        private RandomAccessFile out;
        private File partial;
        private long cursor;
        private long lastSync;

        /**
         * BigDecimal.valueOf goes through Double.toString, and toPlainString removes the exponent:
         * 1.0E-5 becomes "0.000010".
         */
        static String decimal(double value) {
            return BigDecimal.valueOf(value).toPlainString();
        }

        /**
         * When segment is true the current trkseg is closed and a new one opened, which matches a
         * null entry in path.
         */
        static String point(Location location, boolean segment) {
            StringBuilder point = new StringBuilder(320);
            if (segment) point.append("</trkseg><trkseg>\n");
            point.append("<trkpt lat=\"").append(decimal(location.getLatitude()))
                    .append("\" lon=\"").append(decimal(location.getLongitude())).append("\">");
            if (location.hasAltitude() && Double.isFinite(location.getAltitude())) {
                point.append("<ele>").append(decimal(location.getAltitude())).append("</ele>");
            }
            // Instant prints ISO-8601 in UTC with a trailing Z.
            point.append("<time>").append(Instant.ofEpochMilli(location.getTime()))
                    .append("</time><extensions>");
            if (location.hasAccuracy()) extension(point, "accuracy_m", location.getAccuracy());
            if (location.hasVerticalAccuracy()) {
                extension(point, "vertical_accuracy_m", location.getVerticalAccuracyMeters());
            }
            if (location.hasSpeed()) extension(point, "speed_mps", location.getSpeed());
            if (location.hasSpeedAccuracy()) {
                extension(point, "speed_accuracy_mps",
                        location.getSpeedAccuracyMetersPerSecond());
            }
            return point.append("</extensions>").append(END).toString();
        }

        /**
         * Negative or non-finite values are left out. Going through Float.toString keeps the
         * float's short form, so 3.1f is written as "3.1" rather than the widened double digits.
         */
        private static void extension(StringBuilder point, String name, float value) {
            if (!Float.isFinite(value) || value < 0) return;
            point.append("<d:").append(name).append(">")
                    .append(new BigDecimal(Float.toString(value)).toPlainString())
                    .append("</d:").append(name).append(">");
        }

        /**
         * cursor always points just past the last complete point, which is where the closing tags
         * begin.
         */
        void append(File directory, Location location, boolean segment) throws IOException {
            if (out == null) {
                if (!directory.isDirectory() && !directory.mkdirs())
                    throw new IOException("No track directory");
                partial = File.createTempFile("Stag-" + NAME.format(
                        Instant.ofEpochMilli(location.getTime())) + "-", ".gpx.part", directory);
                out = new RandomAccessFile(partial, "rw");
                out.write(HEAD.getBytes(StandardCharsets.US_ASCII));
                cursor = out.getFilePointer();
            }
            // Each point overwrites the previous closing tags, so the file stays a complete GPX document.
            byte[] bytes = (point(location, segment) + TAIL).getBytes(StandardCharsets.US_ASCII);
            out.seek(cursor);
            out.write(bytes);
            // Advances by the point's length only. Example: a 200-byte point plus the 22-byte TAIL
            // is written, cursor moves 200, and the next write overwrites the tail.
            cursor += bytes.length - TAIL.length();
            long ns = location.getElapsedRealtimeNanos();
            // Syncs on the first point and then whenever 15 s of fix time have passed; points
            // written after the last sync may be lost in a crash, and recover() trims any torn
            // write.
            if (lastSync == 0 || ns - lastSync >= 15_000_000_000L) {
                out.getFD().sync();
                lastSync = ns;
            }
        }

        /**
         * With no points nothing was ever opened, so no file is produced. out is cleared even if
         * sync throws, and recover() then checks the tail and renames the file.
         */
        void close() throws IOException {
            if (out == null) return;
            try { out.getFD().sync(); }
            finally {
                out.close();
                out = null;
            }
            if (recover(partial) == null) throw new IOException("Missing track");
        }

        /**
         * The modification time is read before any trim so that later ordering in latest()
         * reflects the last real write. Only the last 4096 bytes are searched, so the final
         * complete point must end within them; the int cast is bounded by that window.
         */
        static File recover(File partial) throws IOException {
            if (!partial.getName().endsWith(".gpx.part")) return null;
            long updated = partial.lastModified();
            try (RandomAccessFile in = new RandomAccessFile(partial, "rw")) {
                long end = in.length();
                long minimum = HEAD.length() + END.length();
                if (end < minimum) return null;
                long start = Math.max(0L, end - 4096L);
                in.seek(start);
                byte[] tail = new byte[(int) (end - start)];
                in.readFully(tail);
                String text = new String(tail, StandardCharsets.US_ASCII);
                int point = text.lastIndexOf(END);
                if (point < 0) return null;
                long valid = start + point + END.length();
                // Cut anything after the last complete point and close the document.
                if (end != valid + TAIL.length() || !text.endsWith(TAIL)) {
                    in.seek(valid);
                    in.write(TAIL.getBytes(StandardCharsets.US_ASCII));
                    in.setLength(valid + TAIL.length());
                    in.getFD().sync();
                }
            }
            // Drops the five characters of ".part" to get the .gpx name; an existing target or a
            // failed rename is reported as an IOException.
            File track = new File(partial.getParentFile(),
                    partial.getName().substring(0, partial.getName().length() - 5));
            if (track.exists() || !partial.renameTo(track)) throw new IOException("GPX finalization failed");
            // Restores the time read before trimming, since trimming and writing the tail changed
            // it.
            if (updated != 0) track.setLastModified(updated);
            return track;
        }
    }
}
