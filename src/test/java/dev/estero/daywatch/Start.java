/*
 * The app's start on these machines: Robolectric is the phone. It opens the manifest's launcher
 * activity the way the phone's launcher does, through its lifecycle, and prints what the screen
 * shows. The setting steps (-Dsteps="type:1ABCDEFGH12345678;tap:Save") then types into the first
 * text field or taps the control with that text, and prints the screen again after each step.
 * Run it as the README says; the normal test run leaves it out.
 */
package dev.estero.daywatch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void launch() throws Exception {
        Phone.boot();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        settle();
        show(screen, "Launched " + screen.getClass().getSimpleName());
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.isBlank()) continue;
            String value = step.substring(step.indexOf(':') + 1);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                    : screen.getWindow().getDecorView();
            if (step.startsWith("type:")) {
                List<View> fields = find(root, null);
                fields.removeIf(view -> !(view instanceof EditText));
                ((EditText) fields.get(0)).setText(value);
            } else if (dialog != null && dialog.isShowing() && items(dialog).contains(value)) {
                shadowOf(dialog).clickOnItem(items(dialog).indexOf(value));
            } else {
                List<View> hits = find(root, value);
                if (hits.isEmpty()) { System.out.println("No control \"" + value + "\""); continue; }
                hits.get(0).performClick();
            }
            settle();
            Intent opened = shadowOf(screen).getNextStartedActivity();
            if (opened != null && opened.getComponent() != null)
                System.out.println("Opened " + opened.getComponent().getShortClassName());
            show(screen, "After " + step);
        }
    }

    // Lets the app's background executor and the main looper finish what the last step began.
    private static void settle() throws Exception {
        Main.settings.submit(() -> {}).get(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    private static List<String> items(AlertDialog dialog) {
        List<String> out = new ArrayList<>();
        if (dialog.getListView() == null) return out;
        for (int i = 0; i < dialog.getListView().getCount(); i++)
            out.add(String.valueOf(dialog.getListView().getItemAtPosition(i)));
        return out;
    }

    private static List<View> find(View view, String text) {
        List<View> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && (text == null || text.contentEquals(((TextView) view).getText())))
            out.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(find(((ViewGroup) view).getChildAt(i), text));
        return out;
    }

    private static void show(Activity screen, String heading) {
        System.out.println("== " + heading);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : screen.getWindow().getDecorView();
        if (root != screen.getWindow().getDecorView()) System.out.println("[dialog]");
        for (View view : find(root, null)) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() == null ? "" : "(" + text.getHint() + ")";
            if (!shown.isEmpty()) System.out.println(view instanceof EditText ? "[field] " + shown
                    : view.isClickable() ? "[" + shown + "]" : shown);
        }
        for (String item : dialog != null && dialog.isShowing() ? items(dialog) : List.<String>of())
            System.out.println("[item] " + item);
        // Each toast is printed once, after the step that raised it.
        if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != lastToast)
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        lastToast = ShadowToast.getLatestToast();
    }

    private static android.widget.Toast lastToast;
}
