/*
 * Runs a full-screen ride display that shows readings from one chosen source at a time (a local
 * feed, phone GPS, a demo, or a timed legacy Bluetooth listen) and can show an offline map beside
 * the dial. Every source starts through begin or compareLegacy, and both first call stopSource,
 * which bumps session so callbacks still in flight from the old source see a stale origin and drop
 * themselves. All readings go into the shared RideState, and a 150 ms tick on the main looper
 * redraws Panel, which lends its canvas to RideDial through fill and text. toggleMap builds the
 * map on demand and loads its layers on a background executor, guarded by mapToken the same way
 * session guards sources. onStart starts the tick, and onStop tears down the source, the tick and
 * the map.
 */
package dev.estero.daywatch;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

/* Centralize HUD readings, screen wakefulness and local source lifetimes. */
public final class RideActivity extends Activity {
  /**
   * Request code for the location prompt; the Bluetooth prompt uses 812, and
   * onRequestPermissionsResult tells the two apart by these codes.
   */
  private static final int GPS_REQUEST = 811;

  /**
   * Feed callbacks, GPS updates, the legacy listener and background map loads all come back
   * through this main-looper handler, so RideState and the views are changed on the main thread.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Written by every source and read by Panel on each redraw and by tick for the demo.
   */
  private final RideState state = new RideState();

  private Panel dial;
  private LinearLayout split;
  private TrailView map;
  private Button mapButton;
  private RideFeed feed;
  private LegacyRide comparison;
  private LocationListener gps;

  /* Incremented on every source change so callbacks from an older source are ignored. */
  private int session;
  /**
   * visible is true between onStart and onStop, and begin and the legacy callback start nothing
   * while it is false. gpsMph holds the unit picked in sources. permissionPending marks a GPS
   * permission request made from sources. following is set once the map has been centred on a fix,
   * so ticks and layer loads stop re-centring it.
   */
  private boolean visible, gpsMph, permissionPending, following;
  /**
   * Elapsed time of the last map refresh; toggleMap resets it to 0 so the first tick after opening
   * refreshes at once.
   */
  private long lastMapTick;
  /**
   * Compared by reference with TrailRecorder.track(), so setTrack runs only when a different list
   * object comes back.
   */
  private List<double[]> lastTrack;
  /**
   * Copy of the last GPS fix that passed the freshness test, or null.
   */
  private Location currentFix;

  /**
   * Converts dp to pixels by display density, e.g. 12 dp at density 2.75 gives round(33.0) = 33
   * px.
   */
  private int px(int dp) {
    return Math.round(dp * getResources().getDisplayMetrics().density);
  }

  private long now() {
    return SystemClock.elapsedRealtime();
  }

  private void message(String value) {
    Toast.makeText(this, value, Toast.LENGTH_LONG).show();
  }

  /**
   * Adds one bottom-bar button; width 0 with weight 1 splits the bar evenly among the four
   * buttons, and primary swaps to a light fill with dark text.
   */
  private Button control(LinearLayout bar, String text, Runnable action, boolean primary) {
    Button button = new Button(this);
    button.setText(text);
    button.setTextSize(15);
    button.setAllCaps(false);
    button.setMinWidth(0);
    button.setMinimumWidth(0);
    button.setPadding(px(2), 0, px(2), 0);
    button.setTypeface(Typeface.DEFAULT_BOLD);
    button.setTextColor(primary ? 0xFF101212 : 0xFFF4F7F0);

    GradientDrawable shape = new GradientDrawable();
    shape.setCornerRadius(px(12));
    shape.setColor(primary ? 0xFFCBFF49 : 0xFF323B38);
    button.setBackground(shape);

    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, px(52), 1);
    layout.setMargins(px(3), px(4), px(3), px(6));
    bar.addView(button, layout);
    button.setOnClickListener(view -> action.run());
    return button;
  }

  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    // FLAG_SECURE keeps the ride screen out of screenshots and the recent-apps preview.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(0xFF101212);
    // On API 30 and up the window draws edge to edge, so root pads itself by the system bar and
    // cutout insets to keep the buttons reachable.
    if (Build.VERSION.SDK_INT >= 30) {
      getWindow().setDecorFitsSystemWindows(false);
      root.setOnApplyWindowInsetsListener((view, insets) -> {
        int mask = WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout();
        Insets safe = insets.getInsets(mask);
        view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
        return insets;
      });
    }

    split = new LinearLayout(this);
    root.addView(split, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

    dial = new Panel();
    split.addView(dial, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    // Re-lays out the map only when the aspect has flipped against the current orientation, e.g.
    // turning 1080x1800 into 1800x1080 makes wide true while split is still vertical. After
    // layoutMap runs they agree again, so the layout change it causes does not call it a second
    // time.
    split.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
      if (map == null) return;
      boolean wide = right - left > bottom - top;
      if (wide != (split.getOrientation() == LinearLayout.HORIZONTAL)) layoutMap();
    });

    LinearLayout bottom = new LinearLayout(this);
    bottom.setPadding(px(6), 0, px(6), 0);
    root.addView(bottom,
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    control(bottom, "Source", this::sources, true);
    mapButton = control(bottom, "Map", this::toggleMap, false);
    control(bottom, "Tools", this::tools, false);
    control(bottom, "Exit", this::finish, false);

    setContentView(root);
    // Starts OFF so the dial has a defined state from the first draw.
    state.begin(RideState.Source.OFF, now());
  }

  private void tools() {
    new AlertDialog.Builder(this)
        .setTitle("Park before switching")
        .setItems(new String[]{
            "Deer Trails • map files and recording",
            "Switch HUD • VARG or VargPilot",
            "Center map on GPS",
            "About readings"
        }, (dialog, which) -> {
          // Items 0 and 1 leave this screen, so the source is stopped first; 0 opens Trails and 1
          // opens HandoffActivity.
          if (which < 2) {
            stopSource();
            startActivity(new Intent(this, which == 0 ? Trails.class : HandoffActivity.class));
          } else if (which == 2) {
            // Centring needs an open map and a fix no older than 2.5 s from phone GPS or the trail
            // recorder; following is set so tick does not centre again.
            if (map != null && freshFix() != null) {
              map.setFix(freshFix());
              map.locate();
              following = true;
            } else message("Show the map and use Phone GPS or start a recording in Deer Trails.");
          } else {
            new AlertDialog.Builder(this)
                .setTitle("Experimental display")
                .setMessage("Check stock instruments for speed, faults and neutral. VargPilot may send saved values. Speed clears after 2.5 seconds without an update. Battery, map, drive state and range clear after 30 seconds. Session measures time on this source. GPS never supplies bike data. Switching screens closes this feed. Separate trail recording continues.")
                .setPositiveButton("Close", null)
                .show();
          }
        })
        .setNegativeButton("Cancel", null)
        .show();
  }

  private void sources() {
    new AlertDialog.Builder(this)
        .setTitle("Choose while parked")
        .setItems(new String[]{
            "VargPilot • same phone",
            "Phone GPS • mph",
            "Phone GPS • km/h",
            "Simulated demo",
            "Legacy Bluetooth • 30 s parked test",
            "Disconnect"
        }, (dialog, which) -> {
          if (which == 0) {
            new AlertDialog.Builder(this)
                .setTitle("Use VargPilot readings?")
                .setMessage("Open VargPilot first and connect your bike there. Stag reads the local feed on port 8080. The source identity and sample age cannot be verified. Keep the stock instruments available. Stop any separate battery check first.")
                .setPositiveButton("Connect", (confirmation, choice) -> {
                  // The pilot feed is refused while Observe's active bike session is still
                  // running.
                  Observe active = Observe.active;
                  if (active != null && active.bike != null && active.bike.active()) {
                    message("End the battery check before using VargPilot.");
                    return;
                  }
                  begin(RideState.Source.PILOT);
                })
                .setNegativeButton("Cancel", null)
                .show();
          } else if (which == 1 || which == 2) {
            // Item 1 means mph and item 2 km/h; the flag is passed to state.gps with every fix.
            gpsMph = which == 1;
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) begin(RideState.Source.GPS);
            else {
              // permissionPending lets the result handler start GPS only for a request made here;
              // onStop clears it, so a result that arrives after leaving is ignored.
              permissionPending = true;
              requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                  Manifest.permission.ACCESS_COARSE_LOCATION}, GPS_REQUEST);
            }
          } else if (which == 3) begin(RideState.Source.DEMO);
          else if (which == 4) compareLegacy();
          else stopSource();
        })
        .setNegativeButton("Cancel", null)
        .show();
  }
  private void compareLegacy() {
    // The legacy listen may not overlap an active or pending Observe test.
    if (Observe.active != null || Observe.pending != null) {
      message("Stop the separate dashboard test first.");
      return;
    }
    // API 31 and up needs BLUETOOTH_CONNECT at runtime; once it is granted the user has to pick
    // the item again, because the result handler only shows a message.
    if (Build.VERSION.SDK_INT >= 31
        && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
        != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 812);
      return;
    }
    new AlertDialog.Builder(this)
        .setTitle("Compare while parked?")
        .setMessage("Requires the full saved VIN and an already bonded, connected bike with legacy notifications. This may interrupt the stock link. Cancel any new pairing prompt. No setting changes or automatic retries. Stops after 30 seconds or when you leave.")
        .setNegativeButton("Cancel", null)
        .setPositiveButton("Listen 30 s", (dialog, which) -> {
          // Stopping first advances session, and origin records the new value; any source change
          // during the background VIN read makes the posted step bail out.
          stopSource();
          int origin = session;
          // The VIN is read on the Main.settings executor, off the main thread; any exception
          // counts as having no VIN.
          Main.settings.execute(() -> {
            String value = null;
            try { value = TargetStore.get(getApplicationContext()); }
            catch (Exception ignored) {}
            String vin = value;
            ui.post(() -> {
              // Checked again after returning to the main thread: still visible, no other source
              // started, and Observe still idle.
              if (!visible || session != origin
                  || Observe.active != null || Observe.pending != null) return;
              if (vin == null || !VinText.isVin(vin)) {
                message("Save the full bike VIN on the main screen first.");
                return;
              }
              // Calls state.begin directly instead of begin(), because begin would call stopSource
              // again, bump session and make origin stale for the listener below.
              state.begin(RideState.Source.LEGACY, now());
              dial.setKeepScreenOn(true);
              comparison = new LegacyRide(this, ui,
                  getSystemService(BluetoothManager.class), vin,
                  new LegacyRide.Listener() {
                    @Override public void onStatus(String text) {
                      if (origin != session) return;
                      // "Listening" marks the state ready; any other status text ends the
                      // comparison and is shown to the user.
                      if ("Listening".equals(text)) state.ready = true;
                      else {
                        stopSource();
                        message(text);
                      }
                    }

                    @Override public void onValue(String source, Object value) {
                      if (origin == session) state.receive(source, value, now());
                    }
                  });
              comparison.start();
            });
          });
        })
        .show();
  }

  @Override
  public void onRequestPermissionsResult(int request, String[] permissions, int[] grants) {
    super.onRequestPermissionsResult(request, permissions, grants);
    if (request == 812) {
      message(grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED
          ? "Select Legacy Bluetooth again to start the test."
          : "Nearby devices permission is required.");
      return;
    }
    // Ignores GPS results unless sources made the request, and checks visibility and the live
    // permission instead of the grants array, since the user may have left meanwhile.
    if (request != GPS_REQUEST || !permissionPending) return;
    permissionPending = false;
    if (visible && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED) begin(RideState.Source.GPS);
    else message("Select Phone GPS with precise location enabled.");
  }

  /**
   * Refuses while not visible, stops any earlier source so session advances, then keeps the screen
   * on. DEMO needs nothing more here, because tick calls state.demo on every frame.
   */
  private void begin(RideState.Source source) {
    if (!visible) return;
    stopSource();
    int origin = session;
    state.begin(source, now());
    dial.setKeepScreenOn(true);

    if (source == RideState.Source.PILOT) {
      feed = new RideFeed(new RideFeed.Listener() {
        @Override public void onStatus(String text) {
          ui.post(() -> {
            if (origin == session) state.status(text);
          });
        }

        @Override public void onValue(String source, Object value) {
          // The arrival time is taken on the feed's thread before posting, so queue delay on the
          // main thread does not make a sample look newer.
          long frame = now();
          ui.post(() -> {
            if (origin == session) state.receive(source, value, frame);
          });
        }
      });
      feed.start();
      return;
    }

    if (source != RideState.Source.GPS) return;
    gps = new LocationListener() {
      @Override public void onLocationChanged(Location location) {
        if (origin != session) return;
        // Fix time is turned from elapsed-realtime nanoseconds into milliseconds, the clock now()
        // uses. A fix counts as fresh with accuracy of 30 m or better, not in the future, and at
        // most 2.5 s old; e.g. a fix at 10000 ms read at 12600 ms is 2600 ms old and is dropped.
        long time = location.getElapsedRealtimeNanos() / 1000000L;
        boolean fresh = location.hasAccuracy() && location.getAccuracy() <= 30f
            && time <= now() && now() - time <= 2500;
        currentFix = fresh ? new Location(location) : null;
        // Speed is used only from a fresh fix whose speed accuracy is absent or within 3 m/s;
        // otherwise NaN goes to state.gps.
        float speed = fresh && location.hasSpeed()
            && (!location.hasSpeedAccuracy()
                || location.getSpeedAccuracyMetersPerSecond() <= 3f)
            ? location.getSpeed() : Float.NaN;
        state.gps(speed, time, now(), gpsMph);
      }

      @Override public void onProviderEnabled(String provider) {}
      // Turning the provider off ends the source, unless the listener is already stale.
      @Override public void onProviderDisabled(String provider) {
        if (origin != session) return;
        stopSource();
        message("Phone GPS was disabled.");
      }

      @Deprecated public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    // A missing manager or a disabled GPS provider throws so it takes the same cleanup path as a
    // SecurityException from requestLocationUpdates. Updates come every 500 ms with no minimum
    // distance, and the NaN seed lets the dial show GPS mode before the first fix.
    try {
      LocationManager manager = getSystemService(LocationManager.class);
      if (manager == null || !manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        throw new IllegalStateException();
      manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, gps,
          Looper.getMainLooper());
      state.gps(Float.NaN, now(), now(), gpsMph);
    } catch (RuntimeException ignored) {
      stopSource();
      message("Enable precise location and GPS to use phone speed.");
    }
  }

  /**
   * The one teardown path. Bumping session first turns every older callback into a no-op, even
   * ones already queued on ui. Each resource is null-checked, so it can be called when nothing is
   * running. It then resets the state to OFF and lets the screen sleep.
   */
  private void stopSource() {
    session++;
    if (comparison != null) {
      comparison.close();
      comparison = null;
    }
    if (feed != null) {
      feed.close();
      feed = null;
    }
    if (gps != null) {
      // A failure to remove updates is ignored so the rest of the teardown still runs.
      try { getSystemService(LocationManager.class).removeUpdates(gps); }
      catch (RuntimeException ignored) {}
      gps = null;
    }
    currentFix = null;
    if (map != null) map.setFix(null);
    following = false;
    state.begin(RideState.Source.OFF, now());
    dial.setKeepScreenOn(false);
    dial.invalidate();
  }

  /**
   * Prefers this screen's own fix while it is at most 2500 ms old, and otherwise falls back to
   * TrailRecorder.fix().
   */
  private Location freshFix() {
    if (currentFix != null
        && now() - currentFix.getElapsedRealtimeNanos() / 1000000L <= 2500) return currentFix;
    return TrailRecorder.fix();
  }

  /**
   * Wide screens put the dial and map side by side at 53% and 47% of the width; tall screens stack
   * them at 61% and 39% of the height, each with a 0 size along the weighted axis.
   */
  private void layoutMap() {
    boolean wide = split.getWidth() > split.getHeight();
    split.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
    dial.setLayoutParams(new LinearLayout.LayoutParams(
        wide ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
        wide ? ViewGroup.LayoutParams.MATCH_PARENT : 0, wide ? .53f : .61f));
    map.setLayoutParams(new LinearLayout.LayoutParams(
        wide ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
        wide ? ViewGroup.LayoutParams.MATCH_PARENT : 0, wide ? .47f : .39f));
  }

  /**
   * Bumping mapToken drops layer results still queued for this map; onStop calls this even when no
   * map is open, and the dial goes back to full size.
   */
  private void closeMap() {
    mapToken++;
    if (map != null) {
      map.close();
      split.removeView(map);
      map = null;
    }
    lastTrack = null;
    following = false;
    mapButton.setText("Map");
    dial.setLayoutParams(new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }

  private int mapToken;

  private void toggleMap() {
    if (map != null) {
      closeMap();
      return;
    }

    // A map is offered only if a raster, a GPX overlay or a running recording exists; otherwise
    // the user is sent to Trails.
    File raster = new File(getFilesDir(), "offline.mbtiles");
    File route = new File(getFilesDir(), "overlay.gpx");
    if (!raster.isFile() && !route.isFile() && !TrailRecorder.isRunning()) {
      new AlertDialog.Builder(this)
          .setTitle("Add a Deer Trails map")
          .setMessage("Choose an offline MBTiles file or import GPX in Deer Trails. Opening it stops this HUD source. A separate recording keeps running.")
          .setNegativeButton("Cancel", null)
          .setPositiveButton("Deer Trails", (dialog, which) -> {
            stopSource();
            startActivity(new Intent(this, Trails.class));
          })
          .show();
      return;
    }

    map = new TrailView(this);
    split.addView(map);
    layoutMap();
    mapButton.setText("Hide map");
    // The raster opens on the main thread; if it fails, the map stays open without tiles and a
    // message is shown.
    if (raster.isFile()) {
      try {
        map.open(raster);
      } catch (Exception unusable) {
        message("Offline raster unavailable. Check the file in Deer Trails.");
      }
    }

    // origin tags this map's background loads. Because closeMap bumps mapToken before clearing
    // map, a matching token also means map is non-null when results arrive. The prefs layer0,
    // layer1 and layer2 switch network, parcels and route on or off.
    int origin = ++mapToken;
    lastMapTick = 0;
    SharedPreferences visibility =
        getSharedPreferences("trails", MODE_PRIVATE);
    Trails.files.execute(() -> {
      if (raster.isFile()) {
        try (SQLiteDatabase db = Trails.reader(raster)) {
          double[] start = Trails.centerOf(db);
          List ways = visibility.getBoolean("layer0", true)
              ? Trails.readLayer(db, "network") : Collections.emptyList();
          List maps = visibility.getBoolean("layer1", true)
              ? Trails.readLayer(db, "parcels") : Collections.emptyList();
          ui.post(() -> {
            if (origin != mapToken) return;
            map.setNetwork(ways);
            map.setParcels(maps);
            // Focuses on the raster's stored centre only if the map is not already following a
            // fix.
            if (start != null && !following) map.focus(start[0], start[1], (int) start[2]);
          });
        } catch (Exception unusable) {
          ui.post(() -> {
            if (origin == mapToken) message("Map layers unavailable.");
          });
        }
      }
      if (route.isFile() && visibility.getBoolean("layer2", true)) {
        try (InputStream input = new FileInputStream(route)) {
          List plan = TrailGpx.read(input);
          ui.post(() -> {
            if (origin == mapToken) map.setRoute(plan);
          });
        } catch (Exception unusable) {
          ui.post(() -> {
            if (origin == mapToken) message("GPX unavailable.");
          });
        }
      }
    });
  }

  /**
   * Reposts itself every 150 ms while visible and redraws the dial each time, but refreshes the
   * map's fix and track at most every 750 ms.
   */
  private final Runnable tick = new Runnable() {
    @Override public void run() {
      if (!visible) return;
      long time = now();
      state.demo(time);
      dial.invalidate();
      if (map != null && time - lastMapTick >= 750) {
        lastMapTick = time;
        Location fix = freshFix();
        map.setFix(fix);
        if (fix != null && !following) {
          map.locate();
          following = true;
        }
        // Pref layer3 controls whether the recorded track is drawn.
        if (getSharedPreferences("trails", MODE_PRIVATE).getBoolean("layer3", true)) {
          List<double[]> track = TrailRecorder.track();
          if (lastTrack != track) {
            map.setTrack(track);
            lastTrack = track;
          }
        }
      }
      ui.postDelayed(this, 150);
    }
  };

  @Override protected void onStart() {
    super.onStart();
    visible = true;
    // Runs the first tick at once; it then keeps reposting itself.
    tick.run();
  }

  @Override protected void onPause() {
    if (comparison != null || state.source == RideState.Source.OFF) stopSource();
    super.onPause();
  }

  @Override protected void onStop() {
    // visible goes false first, so queued callbacks and the tick bail out, before the source and
    // the map are torn down.
    visible = false;
    permissionPending = false;
    ui.removeCallbacks(tick);
    stopSource();
    closeMap();
    super.onStop();
  }

  @Override protected void onDestroy() {
    // Clears everything still queued on ui, including loader results and the tick.
    ui.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  /**
   * RideDial.Surface backed by this view. canvas is set only for the length of onDraw, so fill and
   * text work only when RideDial.draw calls them.
   */
  private final class Panel extends View implements RideDial.Surface {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Typeface[] faces = new Typeface[]{
      Typeface.DEFAULT, Typeface.DEFAULT_BOLD, Typeface.create("sans-serif-black", Typeface.NORMAL)
    };
    private Canvas canvas;

    Panel() {
      super(RideActivity.this);
    }

    @Override protected void onDraw(Canvas target) {
      canvas = target;
      long time = now();
      RideDial.draw(this, state, time,
          DateFormat.format("HH:mm", System.currentTimeMillis()).toString(),
          getWidth(), getHeight());
      canvas = null;
      // Builds a spoken summary of status, mode, speed and charge; it is set only when the text
      // changes, because onDraw runs on every 150 ms tick.
      String spoken = state.status(time) + ", " + state.mode(time);
      Double measured = state.number(RideState.SPEED, time);
      Double charge = state.number(RideState.PCT, time);
      if (measured != null) spoken += ", " + Math.round(measured) + " " + state.speedUnit();
      if (charge != null) spoken += ", " + Math.round(charge) + " percent";
      if (!spoken.contentEquals(getContentDescription() == null ? "" : getContentDescription()))
        setContentDescription(spoken);
    }

    @Override public void fill(float x, float y, float width, float height, int color) {
      paint.setColor(color);
      canvas.drawRect(x, y, x + width, y + height, paint);
    }

    /**
     * Fits text in its box: it starts at 92% of the box height and shrinks by width/measured if
     * too wide, e.g. 200 px of text in a 150 px box is scaled by 0.75. ascent is negative, so the
     * baseline formula centres the glyphs vertically. face indexes faces: 0 regular, 1 bold, 2
     * black.
     */
    @Override public void text(String value, float x, float y, float width, float height,
        int color, int face) {
      if (width <= 0 || height <= 0) return;
      paint.setColor(color);
      paint.setTypeface(faces[face]);
      paint.setTextSize(height * .92f);
      float measured = paint.measureText(value);
      if (measured > width) paint.setTextSize(paint.getTextSize() * width / measured);
      paint.setTextAlign(Paint.Align.CENTER);
      float baseline = y + (height - paint.ascent() - paint.descent()) / 2;
      canvas.drawText(value, x + width / 2, baseline, paint);
    }
  }
}
