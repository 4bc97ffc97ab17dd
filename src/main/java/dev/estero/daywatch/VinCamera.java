/*
 * Runs a VIN capture screen: a back-camera preview sits behind a guide box, one preview frame is
 * grabbed on tap, and the grayscale pixels under the box are cut into a bitmap. The screen then
 * switches to a review form where a background OCR job fills an editable field, and the accepted
 * value is returned under the "vin" extra with RESULT_OK. The camera opens only while the activity
 * is resumed, the preview surface exists and no review is showing. The serial counter marks each
 * screen so that timers and OCR results from an earlier one are dropped. fit keeps the orientation
 * and scale up to date, and crop depends on both of them.
 */
package dev.estero.daywatch;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class VinCamera extends Activity
		implements SurfaceHolder.Callback, DisplayManager.DisplayListener {
	/**
	 * The executor is static, so OCR jobs from every instance of this activity run one at a time
	 * on a single shared thread.
	 */
	static final ExecutorService OCR = Executors.newSingleThreadExecutor();

	static final int INK = 0xff101212, DEEP = 0xff303635, LIME = 0xffcbff49, PALE = 0xfff2f5ee;

	Camera camera;
	DisplayManager displays;
	FrameLayout root, stage;
	SurfaceView preview;
	Guide guide;
	Button capture, torch;
	TextView hint;
	/**
	 * serial goes up with every screen change and on destroy. rotation is -1 until fit has set the
	 * display orientation for the current camera, and crop refuses to run while it is -1.
	 */
	int sensor, rotation, previewWidth, previewHeight, serial;
	float scale;
	/**
	 * resumed and ready are the two lifecycle gates for open. busy is set while a frame capture is
	 * pending. light tracks the torch. review stops open from restarting the camera while the
	 * confirm screen is shown.
	 */
	boolean resumed, ready, light, busy, review;

	int dp(float value) {
		// Converts dp to pixels with rounding. For example, at density 2.625 the call dp(14) gives
		// round(36.75) = 37.
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	TextView text(String value, int size, int color) {
		TextView view = new TextView(this);
		view.setText(value);
		view.setTextSize(size);
		view.setTextColor(color);
		view.setGravity(Gravity.CENTER);
		return view;
	}

	Button button(String label, boolean primary, Runnable action) {
		Button view = new Button(this);
		view.setText(label);
		view.setTextSize(15);
		view.setAllCaps(false);
		view.setTypeface(Typeface.DEFAULT_BOLD);
		view.setTextColor(primary ? INK : PALE);
		GradientDrawable fill = new GradientDrawable();
		fill.setColor(primary ? LIME : DEEP);
		fill.setCornerRadius(dp(14));
		view.setBackground(fill);
		view.setPadding(dp(14), dp(5), dp(14), dp(5));
		view.setMinHeight(dp(48));
		view.setOnClickListener(item -> action.run());
		return view;
	}

	void overlay(View view, int gravity, int width) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,
				ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
		params.setMargins(dp(12), dp(10), dp(12), dp(10));
		stage.addView(view, params);
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		// FLAG_SECURE keeps this window out of screenshots and screen recordings, and the VIN
		// image and text are shown here.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		root = new FrameLayout(this);
		root.setBackgroundColor(INK);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			getWindow().setDecorFitsSystemWindows(false);
			// On API 30 and up the window draws behind the system bars. The root is therefore
			// padded by the bar, cutout and keyboard insets, so the overlays and the review field
			// stay visible.
			root.setOnApplyWindowInsetsListener((view, insets) -> {
				Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
						| WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
				view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
				return insets;
			});
		}
		setContentView(root);
		displays = getSystemService(DisplayManager.class);
		showPreview();
	}

	void showPreview() {
		// Bumping serial cancels any pending 12 s timer or OCR result from an earlier confirm
		// screen, which is why Retake can safely call this method.
		serial++;
		review = false;
		busy = false;
		ready = false;
		InputMethodManager input = getSystemService(InputMethodManager.class);
		// The keyboard may still be open from the review field. The window token is null during
		// the first call from onCreate, so it is checked first.
		if (root.getWindowToken() != null)
			input.hideSoftInputFromWindow(root.getWindowToken(), 0);
		root.removeAllViews();
		stage = new FrameLayout(this);
		root.addView(stage, -1, -1);
		preview = new SurfaceView(this);
		stage.addView(preview, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
		preview.getHolder().addCallback(this);
		guide = new Guide();
		stage.addView(guide, -1, -1);
		guide.setOnClickListener(item -> focus());
		// Every re-layout of the full-stage guide calls fit again, because the stage size feeds
		// the preview scale.
		guide.addOnLayoutChangeListener((view, left, top, right, bottom,
				oldLeft, oldTop, oldRight, oldBottom) -> fit());

		overlay(button("Cancel", false, this::finish), Gravity.START | Gravity.TOP,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		torch = button("Light on", false, this::toggle);
		// The torch button stays hidden unless open finds support for both the torch and off flash
		// modes.
		torch.setVisibility(View.GONE);
		overlay(torch, Gravity.END | Gravity.TOP, ViewGroup.LayoutParams.WRAP_CONTENT);
		capture = button("Read VIN", true, this::snap);
		capture.setEnabled(false);
		overlay(capture, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, dp(196));
		hint = text("Align the VIN inside the box", 15, PALE);
		hint.setTypeface(Typeface.DEFAULT_BOLD);
		overlay(hint, Gravity.TOP | Gravity.CENTER_HORIZONTAL,
				Math.min(dp(280), getResources().getDisplayMetrics().widthPixels / 2));
		hint.setMinHeight(dp(48));
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		// Display changes, such as a 180° turn that does not recreate the activity, call fit so
		// the preview orientation is corrected.
		displays.registerDisplayListener(this, null);
		open();
	}

	@Override
	protected void onPause() {
		resumed = false;
		displays.unregisterDisplayListener(this);
		release();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		serial++;
		release();
		super.onDestroy();
	}

	@Override
	public void onDisplayAdded(int id) {
	}

	@Override
	public void onDisplayRemoved(int id) {
	}

	@Override
	public void onDisplayChanged(int id) {
		fit();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// open is called from both onResume and here. Whichever of the two comes last actually
		// opens the camera, because each checks the other's flag.
		if (holder == preview.getHolder()) {
			ready = true;
			open();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		fit();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (holder == preview.getHolder()) {
			ready = false;
			release();
		}
	}

	void release() {
		// The field is cleared before the device is released. Every callback that compares its
		// source with camera then treats the old device as stale.
		Camera open = camera;
		camera = null;
		busy = false;
		light = false;
		// The UI is reset even when no camera is open, so that fail and the watchdog always leave
		// the buttons in a consistent state.
		capture.setEnabled(false);
		torch.setVisibility(View.GONE);
		torch.setText("Light on");
		if (open == null) return;
		// Exceptions from an already-failed device are swallowed so that release always reaches
		// open.release().
		try {
			open.setPreviewCallback(null);
			open.stopPreview();
		} catch (RuntimeException ignored) {
		}
		try {
			open.release();
		} catch (RuntimeException ignored) {
		}
	}

	void fail() {
		release();
		hint.setText("Camera unavailable. Cancel to type the VIN.");
	}

	void open() {
		// Any gate that fails makes this a no-op. A second call while the camera is open does
		// nothing.
		if (!resumed || !ready || review || camera != null || isFinishing()) return;
		try {
			if (checkSelfPermission(Manifest.permission.CAMERA)
					!= PackageManager.PERMISSION_GRANTED) {
				fail();
				return;
			}
			Camera.CameraInfo info = new Camera.CameraInfo();
			// The first back-facing camera is used. If the loop ends with id == count, no back
			// camera was found.
			int id = 0, count = Camera.getNumberOfCameras();
			while (id < count) {
				Camera.getCameraInfo(id, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) break;
				id++;
			}
			if (id == count) {
				fail();
				return;
			}
			sensor = info.orientation;
			camera = Camera.open(id);
			camera.setErrorCallback((status, source) -> {
				// Errors from a device that has already been replaced or released are ignored.
				if (source == camera) fail();
			});
			Camera.Parameters options = camera.getParameters();
			// Pick the preview size closest to 1920x1080.
			Camera.Size bestSize = null;
			int bestScore = Integer.MAX_VALUE;
			for (Camera.Size item : options.getSupportedPreviewSizes()) {
				// The score is the distance from 1920x1080. For example, 1920x1080 scores 0 and
				// 1280x720 scores 640 + 360 = 1000. On a tie the earlier size in the list is kept.
				int score = Math.abs(1920 - item.width) + Math.abs(1080 - item.height);
				if (score < bestScore) {
					bestSize = item;
					bestScore = score;
				}
			}
			if (bestSize != null) options.setPreviewSize(bestSize.width, bestSize.height);
			options.setPreviewFormat(ImageFormat.NV21);
			List<String> focus = options.getSupportedFocusModes();
			if (focus != null
					&& focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				options.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			} else if (focus != null && focus.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				options.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}
			List<String> flash = options.getSupportedFlashModes();
			if (flash != null && flash.contains(Camera.Parameters.FLASH_MODE_TORCH)
					&& flash.contains(Camera.Parameters.FLASH_MODE_OFF)) {
				options.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				torch.setVisibility(View.VISIBLE);
			}
			camera.setParameters(options);
			// The size is read back from the camera, because the driver decides the size it
			// actually uses and crop indexes the frame with these numbers.
			Camera.Size actual = camera.getParameters().getPreviewSize();
			previewWidth = actual.width;
			previewHeight = actual.height;
			// Setting rotation to -1 forces fit to apply setDisplayOrientation for the new device.
			// fit can call fail, which nulls camera, so that is checked before the preview starts.
			rotation = -1;
			fit();
			if (camera == null) return;
			camera.setPreviewDisplay(preview.getHolder());
			camera.startPreview();
			capture.setEnabled(true);
			hint.setText("Fit the full VIN in the box");
		} catch (Exception error) {
			fail();
		}
	}

	void fit() {
		if (camera == null || stage.getWidth() == 0 || stage.getHeight() == 0
				|| previewWidth == 0 || previewHeight == 0) return;
		// The display rotation is turned into degrees and subtracted from the sensor angle. With
		// sensor 90 this gives 90 in natural portrait and (90 - 90 + 360) % 360 = 0 in landscape
		// rotated 90°.
		int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
		degrees = (sensor - degrees + 360) % 360;
		if (degrees != rotation) {
			try {
				camera.setDisplayOrientation(degrees);
				rotation = degrees;
			} catch (RuntimeException error) {
				fail();
				return;
			}
		}
		// At 90° or 270° the preview frame is shown sideways, so its width and height are swapped
		// before scaling.
		int sourceWidth = degrees % 180 == 0 ? previewWidth : previewHeight;
		int sourceHeight = degrees % 180 == 0 ? previewHeight : previewWidth;
		float x = stage.getWidth() / (float) sourceWidth;
		float y = stage.getHeight() / (float) sourceHeight;
		// Scale the preview to fill the stage, cropping the overflow.
		scale = Math.max(x, y);
		ViewGroup.LayoutParams place = preview.getLayoutParams();
		int width = Math.round(sourceWidth * scale);
		int height = Math.round(sourceHeight * scale);
		if (place.width != width || place.height != height) {
			place.width = width;
			place.height = height;
			preview.setLayoutParams(place);
		}
	}

	void focus() {
		if (camera == null || busy) return;
		try {
			// Any autofocus still running is cancelled first, so each tap starts a new scan.
			camera.cancelAutoFocus();
			camera.autoFocus((done, source) -> {
				if (camera != source || busy) return;
				hint.setText(done ? "In focus" : "Try moving back slightly");
				// After 1.8 s the focus lock is cancelled and the default hint comes back, but
				// only if the same camera is still open and no capture is in progress.
				hint.postDelayed(() -> {
					if (camera == source && !busy) {
						try {
							source.cancelAutoFocus();
							hint.setText("Fit the full VIN in the box");
						} catch (RuntimeException ignored) {
						}
					}
				}, 1800);
			});
		} catch (RuntimeException ignored) {
		}
	}

	void toggle() {
		if (camera == null || busy) return;
		try {
			Camera.Parameters options = camera.getParameters();
			options.setFlashMode(light ? Camera.Parameters.FLASH_MODE_OFF
					: Camera.Parameters.FLASH_MODE_TORCH);
			camera.setParameters(options);
			// light flips only after setParameters succeeds. If the flash change fails, the torch
			// button is hidden.
			light = !light;
			torch.setText(light ? "Light off" : "Light on");
		} catch (RuntimeException error) {
			torch.setVisibility(View.GONE);
		}
	}

	void snap() {
		// The guards need an open camera, no pending capture, and a scale and box already set by
		// fit and Guide.onSizeChanged.
		if (camera == null || busy || scale <= 0 || guide.box.isEmpty()) return;
		busy = true;
		capture.setEnabled(false);
		hint.setText("Hold steady");
		Camera source = camera;
		try {
			camera.setOneShotPreviewCallback((frame, owner) -> {
				// The frame is ignored if the camera was swapped, or if busy was cleared by
				// release or the watchdog.
				if (owner != camera || !busy) return;
				Bitmap image = null;
				try {
					image = crop(frame);
				} catch (RuntimeException ignored) {
				}
				if (image == null) {
					busy = false;
					capture.setEnabled(true);
					hint.setText("Try again");
					return;
				}
				// review is set before release, so that surface and lifecycle callbacks cannot
				// reopen the camera behind the confirm screen.
				review = true;
				release();
				confirm(image);
			});
			// Restart the camera if no frame arrives in time.
			hint.postDelayed(() -> {
				// The watchdog acts only if the same camera is still waiting. release clears busy,
				// and open reopens that camera at once because review is still false.
				if (camera == source && busy) {
					release();
					open();
				}
			}, 3000);
		} catch (RuntimeException error) {
			fail();
		}
	}

	Bitmap crop(byte[] frame) {
		// Only the first previewWidth * previewHeight bytes are read. In NV21 that is the
		// full-resolution luminance plane, so the frame must be at least that long.
		if (frame == null || frame.length < previewWidth * previewHeight || rotation < 0)
			return null;
		int rotatedWidth = rotation % 180 == 0 ? previewWidth : previewHeight;
		int rotatedHeight = rotation % 180 == 0 ? previewHeight : previewWidth;
		// The box size in view pixels is divided by scale to get frame pixels. For example, a
		// 907x130 box at scale 1.1458 gives 792x113, capped at the rotated frame size.
		int width = Math.min(rotatedWidth, Math.round(guide.box.width() / scale));
		int height = Math.min(rotatedHeight, Math.round(guide.box.height() / scale));
		// Boxes that are too small to hold readable text give null, and snap then asks the user to
		// try again.
		if (width < 80 || height < 10) return null;
		// Walk the luminance plane in display orientation: start offset and steps per rotation.
		int offset = 0, xStep = 1, yStep = previewWidth;
		if (rotation == 90) {
			// At 90°, display pixel (x, y) reads sensor row H-1-x and column y, because the index
			// is (H-1-x)*W + y. The 180° and 270° cases below mirror this in the same way.
			offset = (previewHeight - 1) * previewWidth;
			xStep = -previewWidth;
			yStep = 1;
		} else if (rotation == 180) {
			offset = previewWidth * previewHeight - 1;
			xStep = -1;
			yStep = -previewWidth;
		} else if (rotation == 270) {
			offset = previewWidth - 1;
			xStep = previewWidth;
			yStep = -1;
		}
		// The crop is centered, because the guide box is centered in a stage that the preview
		// fills around its center.
		int left = (rotatedWidth - width) / 2;
		int top = (rotatedHeight - height) / 2;
		int[] pixels = new int[width * height];
		int index = offset + left * xStep + top * yStep;
		int out = 0;
		for (int y = 0; y < height; y++) {
			int row = index + y * yStep;
			for (int x = 0; x < width; x++, row += xStep, out++) {
				int gray = frame[row] & 0xff;
				// Each luminance byte is copied into R, G and B with full alpha, which gives an
				// opaque gray pixel.
				pixels[out] = 0xff000000 | (gray << 16) | (gray << 8) | gray;
			}
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	void confirm(Bitmap sample) {
		// The token ties this screen's timer and OCR callback to this visit. Retake, a new capture
		// or onDestroy bumps serial and makes both of them stale.
		int token = ++serial;
		root.removeAllViews();
		ScrollView scroll = new ScrollView(this);
		root.addView(scroll, -1, -1);
		scroll.setFillViewport(true);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setPadding(dp(22), dp(8), dp(22), dp(8));
		scroll.addView(layout, -1, -2);
		TextView status = text("Reading on this phone…", 15, LIME);
		layout.addView(status, -1, dp(34));
		ImageView image = new ImageView(this);
		image.setImageBitmap(sample);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		layout.addView(image, -1, dp(88));
		EditText typed = new EditText(this);
		typed.setTypeface(Typeface.MONOSPACE);
		typed.setSingleLine(true);
		typed.setTextSize(21);
		typed.setGravity(Gravity.CENTER);
		// Saving is turned off, so the Android view state does not restore old text into a
		// recreated field.
		typed.setSaveEnabled(false);
		// The field starts disabled. Its enabled state also records that the field has been
		// filled: whichever of the timer and the OCR result comes first enables it, and the other
		// one then does nothing.
		typed.setEnabled(false);
		typed.setContentDescription("Check or correct all 17 VIN characters");
		typed.setHint("17 VIN characters");
		typed.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
		typed.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
				| InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
				| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		typed.setImeOptions(EditorInfo.IME_ACTION_DONE
				| EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
		// AllCaps and a 32-character limit apply while typing. The 17-character rule is checked
		// only by VinText.isVin when Use VIN is tapped.
		typed.setFilters(new InputFilter[]{
				new InputFilter.AllCaps(), new InputFilter.LengthFilter(32)
		});
		layout.addView(typed, -1, dp(56));
		LinearLayout actions = new LinearLayout(this);
		actions.setGravity(Gravity.CENTER);
		layout.addView(actions, -1, -2);
		Button use = button("Use VIN", true, () -> {
			String value = typed.getText().toString().trim()
					.toUpperCase(Locale.ROOT);
			if (!VinText.isVin(value)) {
				typed.setError("Use 17 letters and digits without I, O or Q");
				return;
			}
			setResult(RESULT_OK, new Intent().putExtra("vin", value));
			finish();
		});
		use.setEnabled(false);
		Button[] buttons = {
				button("Cancel", false, this::finish),
				button("Retake", false, this::showPreview), use
		};
		for (Button item : buttons) {
			LinearLayout.LayoutParams place = new LinearLayout.LayoutParams(0,
					ViewGroup.LayoutParams.WRAP_CONTENT, 1);
			place.setMargins(dp(4), dp(4), dp(4), dp(4));
			actions.addView(item, place);
		}
		// Let the user type the VIN if recognition takes too long.
		typed.postDelayed(() -> {
			if (serial == token && !isFinishing() && !isDestroyed() && !typed.isEnabled()) {
				status.setText("Reading took too long. Type the VIN or retake.");
				typed.setEnabled(true);
				use.setEnabled(true);
			}
		}, 12_000);
		// The OCR call runs off the UI thread. Any exception or LinkageError, such as a missing
		// OCR library, leaves an empty draft, and the user can then type the VIN.
		OCR.execute(() -> {
			String found = "";
			try {
				found = VinOcr.read(getApplicationContext(), sample);
			} catch (Exception | LinkageError error) {
				found = "";
			}
			String draft = found == null ? "" : found.trim()
					.toUpperCase(Locale.ROOT);
			runOnUiThread(() -> {
				// The result is dropped if the screen changed, the activity is closing, or the
				// timeout has already handed the field to the user.
				if (serial != token || isFinishing() || isDestroyed()
						|| typed.isEnabled()) return;
				typed.setEnabled(true);
				typed.setText(draft);
				typed.setSelection(typed.length());
				use.setEnabled(true);
				status.setText(VinText.isVin(draft)
						? "Check all 17 characters before saving"
						: "Correct the VIN or retake the photo");
			});
		});
	}

	final class Guide extends View {
		final RectF box = new RectF();
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		Guide() {
			super(VinCamera.this);
			setContentDescription("Tap to focus on the VIN");
		}

		@Override
		protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
			// The box takes 84% of the width. Its half-height is the smaller of width × 0.06 and
			// height × 0.15, so on a 1080x2200 view it is 907x130, a 7:1 band.
			float half = Math.min(width * 0.42f / 7f, height * 0.15f);
			box.set(width * 0.5f - width * 0.42f, height * 0.5f - half,
					width * 0.5f + width * 0.42f, height * 0.5f + half);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int state = canvas.save();
			// Clipping out the box makes the translucent ink fill darken only the area around the
			// box, so the box stays clear.
			canvas.clipOutRect(box);
			canvas.drawColor(0x99101212);
			canvas.restoreToCount(state);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(dp(2));
			paint.setColor(LIME);
			canvas.drawRoundRect(box, dp(9), dp(9), paint);
			paint.setStyle(Paint.Style.FILL);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(dp(13));
			paint.setColor(PALE);
			// The usage tip is drawn only when there is more than 95dp of space below the box.
			if (getHeight() - box.bottom > dp(95)) {
				canvas.drawText("Keep the text level   /   Tap to focus", getWidth() * 0.5f,
						box.bottom + dp(22), paint);
			}
		}
	}
}
