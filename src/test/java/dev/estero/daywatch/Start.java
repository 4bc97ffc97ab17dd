/*
 * The app's start on these machines: Robolectric is the phone. It opens the manifest's launcher
 * activity the way the phone's launcher does, through its lifecycle, and prints what the screen
 * shows. The setting steps (-Dsteps="type:1ABCDEFGH12345678;tap:Save target") then acts as the
 * user: type:TEXT fills the first text field (type2:TEXT the second), tap:LABEL taps the button,
 * text or list item with that label, allow answers the permission prompt, wait:MS lets that much
 * time pass and back leaves the screen.
 * Screens and services that the app starts are started as the phone would, and the screen on top
 * is printed after each step. Run it as the README says; the normal test run leaves it out.
 */
package dev.estero.daywatch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private final Deque<Activity> screens = new ArrayDeque<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private Toast lastToast;

    @Test public void launch() throws Exception {
        Phone.boot();
        // The phone's Bluetooth is on, as the Bluetooth test expects.
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        show("Launched");
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.isBlank()) continue;
            String value = step.substring(step.indexOf(':') + 1);
            AlertDialog dialog = dialog();
            View root = dialog != null ? dialog.getWindow().getDecorView() : screens.peek().getWindow().getDecorView();
            if (step.startsWith("type")) {
                List<EditText> fields = new ArrayList<>();
                for (View view : find(root, null)) if (view instanceof EditText) fields.add((EditText) view);
                String number = step.substring(4, step.indexOf(':'));
                fields.get(number.isEmpty() ? 0 : Integer.parseInt(number) - 1).setText(value);
            } else if (step.startsWith("wait:")) {
                // Real time passes too, for the app's own threads (the feed, the dashboard).
                for (long left = Long.parseLong(value); left > 0; left -= 100) {
                    Thread.sleep(100);
                    ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                }
            } else if (step.equals("allow")) {
                // The system's permission prompt, answered Allow: the screen started it for a result, and
                // Android hands the granted names back through that result, closing the request.
                ShadowActivity.IntentForResult asked = shadowOf(screens.peek()).getNextStartedActivityForResult();
                if (asked == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(asked.intent.getAction())) {
                    System.out.println("No permission prompt");
                } else {
                    String[] names = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                    shadowOf(app).grantPermissions(names);
                    shadowOf(screens.peek()).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]));
                }
            } else if (step.equals("back")) {
                screens.pop().finish();
            } else if (dialog != null && items(dialog).contains(value)) {
                shadowOf(dialog).clickOnItem(items(dialog).indexOf(value));
            } else {
                List<View> hits = find(root, value);
                if (hits.isEmpty()) System.out.println("No control \"" + value + "\"");
                else hits.get(0).performClick();
            }
            settle();
            follow();
            show("After " + step);
        }
    }

    private void open(Intent intent) throws Exception {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        screens.push(Robolectric.buildActivity(screen, intent).setup().get());
        settle();
    }

    // Starts what the app asked Android to start: its own screens and its foreground service.
    private void follow() throws Exception {
        Intent opened = shadowOf(screens.peek()).getNextStartedActivity();
        if (opened != null && opened.getComponent() != null
                && opened.getComponent().getPackageName().equals(app.getPackageName())) open(opened);
        else if (opened != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(opened.getAction()))
            System.out.println("Permission prompt: " + String.join(", ",
                    opened.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
        else if (opened != null) System.out.println("Android opens " + opened);
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) {
            Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class),
                    service).create().startCommand(0, 1);
            settle();
        }
    }

    // Lets the app's settings executor and the main looper finish what the last step began. A dialog
    // button's click is posted to the main looper first, and may only then hand work to the executor.
    private static void settle() throws Exception {
        ShadowLooper.idleMainLooper();
        Main.settings.submit(() -> {}).get(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    private static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static List<String> items(AlertDialog dialog) {
        List<String> out = new ArrayList<>();
        for (int i = 0; dialog.getListView() != null && i < dialog.getListView().getCount(); i++)
            out.add(String.valueOf(dialog.getListView().getItemAtPosition(i)));
        return out;
    }

    private static List<View> find(View view, String text) {
        List<View> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (text == null ? view instanceof TextView || view.getContentDescription() != null
                : view instanceof TextView && text.contentEquals(((TextView) view).getText())) out.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(find(((ViewGroup) view).getChildAt(i), text));
        return out;
    }

    private void show(String heading) {
        Activity screen = screens.peek();
        System.out.println("== " + heading + ": " + screen.getClass().getSimpleName());
        View decor = screen.getWindow().getDecorView();
        // A draw lets views that describe what they paint (the ride dial) bring that text up to date.
        if (decor.getWidth() > 0 && decor.getHeight() > 0)
            decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        AlertDialog dialog = dialog();
        for (View view : find(dialog != null ? dialog.getWindow().getDecorView() : decor, null)) {
            String shown = !(view instanceof TextView) ? String.valueOf(view.getContentDescription())
                    : ((TextView) view).length() > 0 ? ((TextView) view).getText().toString()
                    : ((TextView) view).getHint() == null ? "" : "(" + ((TextView) view).getHint() + ")";
            if (!shown.isEmpty()) System.out.println(view instanceof EditText ? "[field] " + shown
                    : view.isClickable() ? "[" + shown + "]" : shown);
        }
        // Each toast is printed once, after the step that raised it.
        if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != lastToast)
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        lastToast = ShadowToast.getLatestToast();
    }
}
