package dev.estero.daywatch;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.Arrays;

/** The VIN scan with Robolectric's camera shadow as the phone's back camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real glyphs for the printed VIN
public class VinCameraTest {
    static final String VIN = "1M8GDM9AXKP042788";
    // The shadow camera offers 320x240 and 640x480 on each open; open() must pick the one nearer
    // 1920x1080, and the frame is laid out for it.
    static final int W = 640, H = 480;

    @Test
    public void scanReadsThePrintedVinForReviewAndReturnsIt() throws Exception {
        assertTrue(VinText.checkDigit(VIN));
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90; // as phones mount the sensor: a portrait screen sees the frame turned
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        VinCamera screen = Robolectric.buildActivity(VinCamera.class).setup().get();

        // A frame with nothing printed leaves the field empty for typing.
        capture(screen, frame(null));
        EditText field = find(screen, EditText.class, null);
        assertTrue(field.isEnabled());
        assertEquals("", field.getText().toString());
        assertNotNull(find(screen, TextView.class, "Correct the VIN or retake the photo"));

        find(screen, Button.class, "Retake").performClick();
        capture(screen, frame(VIN));
        assertEquals(VIN, find(screen, EditText.class, null).getText().toString());
        assertNotNull(find(screen, TextView.class, "Check all 17 characters before saving"));
        find(screen, Button.class, "Use VIN").performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(VIN, shadowOf(screen).getResultIntent().getStringExtra("vin"));
    }

    /** The surface comes up, the user taps Read VIN, the camera delivers one frame, OCR ends. */
    static void capture(VinCamera screen, byte[] frame) throws Exception {
        shadowOf(getMainLooper()).idle();
        SurfaceView surface = find(screen, SurfaceView.class, null);
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks()))
            callback.surfaceCreated(surface.getHolder());
        shadowOf(getMainLooper()).idle();
        find(screen, Button.class, "Read VIN").performClick();
        ShadowCamera camera = Shadow.extract(screen.camera);
        camera.invokePreviewCallback(frame);
        VinCamera.OCR.submit(() -> {}).get();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * An NV21 frame from the sensor, turned 90° from the portrait screen: the text, if any, is
     * printed dark on a pale plate at the centre of the screen's view, where the guide box sits.
     */
    static byte[] frame(String text) {
        Bitmap view = Bitmap.createBitmap(H, W, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(view);
        canvas.drawColor(0xffd8d8d0);
        if (text != null) {
            Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
            ink.setColor(0xff202020);
            ink.setTextSize(30);
            ink.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
            ink.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(text, H / 2f, W / 2f + 11, ink);
        }
        int[] pixels = new int[H * W];
        view.getPixels(pixels, 0, H, 0, 0, H, W);
        byte[] nv21 = new byte[W * H * 3 / 2];
        Arrays.fill(nv21, W * H, nv21.length, (byte) 128);
        // Screen pixel (x, y) lies at sensor row H-1-x, column y.
        for (int y = 0; y < W; y++)
            for (int x = 0; x < H; x++) nv21[(H - 1 - x) * W + y] = (byte) (pixels[y * H + x] >> 8);
        return nv21;
    }

    static <T extends View> T find(Activity screen, Class<T> type, String text) {
        ArrayList<View> views = new ArrayList<>();
        views.add(screen.getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (view instanceof ViewGroup group)
                for (int j = 0; j < group.getChildCount(); j++) views.add(group.getChildAt(j));
            if (type.isInstance(view) && view.isShown()
                    && (text == null || text.equals(((TextView) view).getText().toString())))
                return type.cast(view);
        }
        throw new AssertionError("No " + type.getSimpleName() + " " + text + " on screen");
    }
}
