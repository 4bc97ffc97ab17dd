/*
 * Runs the ride screen under Robolectric, once with nothing listening on port 8080 and once
 * against a loopback FeedServer that plays the canned UPDATES, and checks that a closed RideFeed
 * reports nothing further. Each FeedServer runs on its own thread, while the test thread drives
 * the main looper by hand. connect picks the first item of the Source dialog and confirms it.
 * await then trades real sleeps, which give the feed thread time, for fake main-looper time,
 * redrawing the panel so its content description can be read.
 */
package dev.estero.daywatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import feed.FeedServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RideFeedTest {
  /**
   * The JSON updates arrive in this order: ready with km/h units, then drive state and battery,
   * then two speed samples, which is why the expected text accepts either 42 or 43.
   */
  private static final List<String> UPDATES = Arrays.asList(
      "{\"derived.connection_ready\":true,\"derived.userprefs.units.speed\":\"kmh\"}",
      "{\"derived.power.drive_state\":\"DRIVE\",\"Battery.SOC.soc_pct\":76}",
      "{\"Live.SPEED.speed\":41.5}", "{\"Live.SPEED.speed\":43.2}");

  /** The HUD reads the feed through the Source dialogs; without a server it reports why. */
  @Test public void hudShowsTheFeedAndAMissingFeed() throws Exception {
    // setup() takes the activity through create, start and resume, so the views exist and have
    // been laid out.
    ActivityController<RideActivity> ride = Robolectric.buildActivity(RideActivity.class).setup();
    RideActivity activity = ride.get();
    // The views are found by position: the panel is the first child of the first child of the
    // root, and the Source button is the first child of its second child, so a layout change
    // breaks these casts.
    ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    View panel = ((ViewGroup) root.getChildAt(0)).getChildAt(0);
    View source = ((ViewGroup) root.getChildAt(1)).getChildAt(0);

    connect(source);
    // This runs before any socket is bound, so the feed's own status has to replace CONNECTING.
    String missing = await(panel, text -> text.startsWith("PILOT") && !text.contains("CONNECTING"));
    assertEquals("PILOT  /  NO FEED ON PORT 8080, \u2014", missing);

    // The socket is bound only on loopback with a backlog of 50, and try-with-resources closes it
    // when the block ends.
    try (ServerSocket server = new ServerSocket(8080, 50, InetAddress.getLoopbackAddress())) {
      new Thread(new FeedServer(server, UPDATES)).start();
      connect(source);
      String live = await(panel, text -> text.contains("KM/H") && text.contains("percent"));
      assertTrue(live, live.matches("VARGPILOT  /  LOCAL, DRIVE, 4[23] KM/H, 76 percent"));
      // The activity is paused and stopped while the socket is still open.
      ride.pause().stop();
    }
  }

  /** close() is final: no value or status (not even "Feed lost") follows it. */
  @Test public void nothingArrivesAfterClose() throws Exception {
    // Listener calls come from the feed's thread, so every access to this list holds its lock.
    List<String> seen = new ArrayList<>();
    try (ServerSocket server = new ServerSocket(8080, 50, InetAddress.getLoopbackAddress())) {
      new Thread(new FeedServer(server, UPDATES)).start();
      RideFeed feed = new RideFeed(new RideFeed.Listener() {
        @Override public void onStatus(String text) { add(text); }
        @Override public void onValue(String source, Object value) { add(source + "=" + value); }
        private void add(String item) { synchronized (seen) { seen.add(item); } }
      });
      feed.start();
      // This polls for up to 250 × 20 ms = 5 s until three items have arrived.
      for (int i = 0; i < 250 && size(seen) < 3; i++) Thread.sleep(20);
      feed.close();
      int closed = size(seen);
      // The first thing reported has to be the Subscribed status, before any value.
      assertTrue(seen.toString(), closed >= 3 && seen.get(0).equals("Subscribed"));
      // After 700 ms, any late value or status would have raised the count above closed.
      Thread.sleep(700);
      assertEquals(closed, size(seen));
    }
  }

  /**
   * The size is read under the same lock that add uses.
   */
  private static int size(List<String> list) { synchronized (list) { return list.size(); } }

  private static void connect(View source) {
    source.performClick();
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    // Work posted by the item click runs before the positive button is pressed.
    ShadowLooper.idleMainLooper();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
  }

  /**
   * Lets real time pass for the feed thread and fake time for the 150 ms tick, drawing the panel
   * each round so it rebuilds its content description, until the text passes or 200 rounds have gone.
   */
  private static String await(View panel, Predicate<String> done) throws InterruptedException {
    // The 100×100 bitmap only gives draw() a target; the pixels are never read.
    Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
    String text = "";
    // At most 200 rounds of 50 ms, about 10 s. If the predicate never passes, the last text is
    // returned so that the caller's assert can show it.
    for (int i = 0; i < 200 && !done.test(text); i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      panel.draw(canvas);
      text = String.valueOf(panel.getContentDescription());
    }
    return text;
  }
}
