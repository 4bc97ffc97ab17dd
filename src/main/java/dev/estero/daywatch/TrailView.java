/*
 * Draws an offline map: raster tiles from a local MBTiles SQLite file, with parcel, network, route
 * and track polylines, a GPS fix marker, a scale bar, attribution and a status line on top. All
 * positions are kept in normalized Web Mercator units from 0 to 1, and world() turns them into
 * pixels for the current fractional zoom. On each draw, drawTiles uses cached bitmaps, falling
 * back to coarser parents, and picks at most one missing tile; fetch decodes it on a single
 * background thread and posts it back to the main looper, where results for a replaced Source are
 * dropped. open must run before any imagery appears, and close cancels queries, closes the
 * database behind queued work and empties both caches.
 */
package dev.estero.daywatch;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Renders a local raster MBTiles basemap and trail/fix overlays offline. */
public final class TrailView extends View {
    private static final int PAPER = 0xFFF2F5EE;
    private static final int INK = 0xFF101212;
    private static final int DARK = 0xE4101212;
    private static final int LIME = 0xFFCBFF49;
    private static final int CYAN = 0xFF55CEFF;
    /**
     * Highest tile level accepted from metadata or the tiles table, and the upper limit for zoom.
     */
    private static final int MAX_LEVEL = 24;
    /**
     * Metres across the world at the equator; multiplied by cos(latitude) and divided by world()
     * it gives metres per pixel.
     */
    private static final double EARTH = 40_075_016.68557849;
    /**
     * Web Mercator latitude limit; yOf clamps to it so projected y stays finite and inside 0..1.
     */
    private static final double MAX_LAT = 85.0511287798066;
    private static final String[] NO_ARGS = new String[0];

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Byte budget for decoded tiles: a sixth of the heap, held between 8 MiB and 40 MiB, so a 192
     * MiB heap gives 32 MiB.
     */
    private final int budget = (int) clamp(Runtime.getRuntime().maxMemory() / 6L, 8 << 20, 40 << 20);
    /**
     * Sized by each bitmap's allocation bytes, so the LRU limit counts memory rather than entries.
     */
    private final LruCache<Long, Bitmap> tiles = new LruCache<Long, Bitmap>(budget) {
        @Override protected int sizeOf(Long key, Bitmap image) { return image.getAllocationByteCount(); }
    };
    /**
     * Keys whose fetch returned no bitmap, so drawTile stops choosing them; emptied together with
     * tiles in close.
     */
    private final LruCache<Long, Boolean> absent = new LruCache<>(2048);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG), image = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final Path path = new Path();
    private final Rect crop = new Rect();
    private final RectF dest = new RectF();
    private final GestureDetector gesture;
    private final ScaleGestureDetector scale;
    /**
     * Redraws once the fix passes 45 seconds old, so drawFix switches it to its stale look even if
     * no new fix arrives.
     */
    private final Runnable ageMarker = () -> invalidate();
    private final float dp = getResources().getDisplayMetrics().density;
    /**
     * On-screen side of one tile at a whole zoom level: 256 px times the density held to 1..2, so
     * a 3x screen still uses 512 px.
     */
    private final float tileSide = 256f * Math.max(1f, Math.min(dp, 2f));

    private Source source;
    private ExecutorService worker;
    /**
     * ready means the source has bounds and a zoom range; loading blocks a second fetch; framed
     * re-fits content on size or data changes; follow recentres on each fix; multi marks a gesture
     * that has used more than one pointer.
     */
    private boolean ready, loading, framed = true, follow, multi;
    private String problem = "";
    /**
     * Centre in normalized units on both axes; priority and wanted collect the best missing tile
     * during one drawTiles pass.
     */
    private double centerX = .5, centerY = .5, zoom = 1, priority;
    private long wanted;
    private Location fix;
    /**
     * Start as empty lines so drawing and fitting never need a null check.
     */
    private Polyline route = new Polyline(null), track = new Polyline(null), parcels = new Polyline(null), network = new Polyline(null);

    public TrailView(Context context) {
        super(context);
        setBackgroundColor(INK);
        setContentDescription("Offline map. Drag to pan. Pinch or double tap to zoom.");
        setClickable(true);
        gesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent event) { return true; }
            // dx and dy are pixels the finger moved; dividing by the world width turns them into
            // normalized units. Scrolling is refused once a second pointer appeared so a pinch is
            // not also panned here.
            @Override public boolean onScroll(MotionEvent start, MotionEvent now, float dx, float dy) {
                if (multi || scale.isInProgress()) return false;
                move(centerX + dx / world(), centerY + dy / world());
                return true;
            }
            // Adds one whole level, keeping the tapped point under the finger.
            @Override public boolean onDoubleTap(MotionEvent event) { changeZoom(1, event.getX(), event.getY()); return true; }
            @Override public boolean onSingleTapConfirmed(MotionEvent event) { return performClick(); }
        });
        scale = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            float lastX, lastY;
            @Override public boolean onScaleBegin(ScaleGestureDetector detector) {
                lastX = detector.getFocusX(); lastY = detector.getFocusY(); return true; }
            // Pans by how far the focus moved, then zooms by log2 of the scale factor about the
            // focus; a factor of 2 adds exactly one level, 0.5 removes one.
            @Override public boolean onScale(ScaleGestureDetector detector) {
                float x = detector.getFocusX(), y = detector.getFocusY();
                move(centerX + (lastX - x) / world(), centerY + (lastY - y) / world());
                changeZoom(Math.log(detector.getScaleFactor()) / Math.log(2), x, y);
                lastX = x; lastY = y; return true;
            }
        });
        // Without quick scale, a double tap only zooms through onDoubleTap.
        scale.setQuickScaleEnabled(false);
    }

    @Override public boolean performClick() { super.performClick(); return true; }

    /**
     * Every event reaches both detectors. multi is reset on the first finger and latched once
     * another appears. The parent is kept from intercepting for the whole gesture so a scrolling
     * container cannot take the pan, and is released on up or cancel.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            multi = false;
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (event.getPointerCount() > 1) multi = true;
        scale.onTouchEvent(event);
        gesture.onTouchEvent(event);
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
        }
        return true;
    }

    /** Opens a local MBTiles file; the tile index is inspected in the background when the metadata lacks it. */
    public void open(File file) throws IOException {
        // Building the new Source first means a file that fails to open throws before the current
        // map is closed.
        Source next = new Source(file);
        close();
        source = next;
        framed = true;
        follow = false;
        // Each source gets its own single worker, so reads run one at a time and in order; close
        // shuts it down.
        worker = Executors.newSingleThreadExecutor(job -> new Thread(job, "Stag map tiles"));
        // When metadata lacks bounds or a zoom range, the tiles table is scanned off the main
        // thread and the result posted back; it is ignored if another open or close has replaced
        // this source meanwhile.
        if (next.bounds == null || next.low < 0 || next.high < 0) {
            worker.execute(() -> {
                String error = "Map index unavailable";
                try { next.inspect(); error = ""; } catch (IOException exception) { error = exception.getMessage(); }
                catch (RuntimeException ignored) { }
                String message = error;
                ui.post(() -> {
                    if (source != next) return;
                    problem = message;
                    ready = problem.isEmpty();
                    // Fits only if the user has not panned or zoomed since open.
                    if (ready && framed) fit();
                    invalidate();
                });
            });
        } else {
            // Complete metadata needs no scan, so the map is usable at once.
            ready = true;
            fit();
        }
        invalidate();
    }

    public void close() {
        Source old = source;
        source = null;
        loading = ready = false;
        problem = "";
        if (old != null) {
            // Cancelling aborts queries using this signal; the database close is queued behind any
            // job still running, so it is not closed under an in-flight read, and shutdown still
            // lets that queued close run.
            old.cancel.cancel();
            worker.execute(old.db::close);
            worker.shutdown();
            worker = null;
        }
        // Cache keys hold only level, column, row and size, so entries from the old file must go.
        tiles.evictAll();
        absent.evictAll();
        invalidate();
    }

    @Override protected void onDetachedFromWindow() {
        removeCallbacks(ageMarker);
        super.onDetachedFromWindow();
    }

    /**
     * Pixel width of the whole world: tileSide × 2^zoom, e.g. 512 × 2^3 = 4096.
     */
    private double world() { return tileSide * Math.pow(2, zoom); }
    /**
     * Zoom may go two levels past the file's deepest tiles, which are then scaled up; before an
     * index is known the cap is MAX_LEVEL − 2.
     */
    private double limit() { return ready ? Math.min(MAX_LEVEL, source.high + 2) : MAX_LEVEL - 2d; }

    /**
     * Non-finite input is dropped. x wraps so panning loops across the antimeridian; y is clamped
     * because the map does not repeat vertically. Any move ends follow and framed.
     */
    private void move(double x, double y) {
        if (!Double.isFinite(x) || !Double.isFinite(y)) return;
        centerX = wrap(x);
        centerY = clamp(y, 0, 1);
        follow = false;
        framed = false;
        invalidate();
    }

    /**
     * Keeps the world point under (x, y) fixed. A pixel offset d from centre spans d/old before
     * and d/next after, so shifting the centre by d·(1/old − 1/next) restores it. With tileSide
     * 256 and zoom 0→1, unit is 1/512, and a point 128 px right of centre moves centerX by 0.25.
     */
    private void changeZoom(double delta, float x, float y) {
        if (!Double.isFinite(delta)) return;
        double old = world(), next;
        zoom = clamp(zoom + delta, 0, limit());
        next = world();
        double unit = 1 / old - 1 / next;
        move(centerX + (x - getWidth() * .5) * unit, centerY + (y - getHeight() * .5) * unit);
    }

    /**
     * Zooms about the view centre; follow is restored afterwards because move always clears it.
     */
    public void zoom(int direction) {
        boolean keepFollow = follow;
        changeZoom(direction, getWidth() * .5f, getHeight() * .5f);
        follow = keepFollow;
    }

    /**
     * Invalid coordinates are ignored; the level is clamped before move, which then ends follow
     * and framed.
     */
    public void focus(double latitude, double longitude, int level) {
        if (!valid(latitude, longitude)) return;
        zoom = clamp(level, 0, limit());
        move(xOf(longitude), yOf(latitude));
    }

    /**
     * With no fix, returns to the framed view of the content; otherwise follows the fix at level
     * 16 or deeper, within limit().
     */
    public void locate() {
        if (fix == null) { framed = true; follow = false; fit(); return; }
        framed = false;
        follow = true;
        zoom = Math.min(limit(), Math.max(zoom, 16));
        centerX = xOf(fix.getLongitude());
        centerY = yOf(fix.getLatitude());
        invalidate();
    }

    /**
     * The fix is copied, and invalid positions become null. The redraw timer fires 1 ms after the
     * fix turns 45 s old: a fix 5 000 ms old schedules it in 40 001 ms.
     */
    public void setFix(Location location) {
        fix = location == null || !valid(location.getLatitude(), location.getLongitude()) ? null : new Location(location);
        removeCallbacks(ageMarker);
        if (fix != null) {
            long age = (SystemClock.elapsedRealtimeNanos() - fix.getElapsedRealtimeNanos()) / 1_000_000L;
            if (age >= 0 && age < 45_000) postDelayed(ageMarker, 45_001 - age);
        }
        // Recentres when following, or when there is neither a map nor any line to frame; in that
        // case the first fix starts following at level 16.
        if (fix != null && (follow || framed && source == null && route.empty() && track.empty() && network.empty() && parcels.empty())) {
            if (!follow) { framed = false; follow = true; zoom = 16; }
            centerX = xOf(fix.getLongitude());
            centerY = yOf(fix.getLatitude());
        }
        invalidate();
    }

    /**
     * Without a basemap, fit prefers route, then track, network and parcels; each setter refits
     * only when no overlay ranked above it is present.
     */
    public void setRoute(List<double[]> points) {
        route = new Polyline(points);
        if (framed && source == null) fit();
        invalidate();
    }

    public void setTrack(List<double[]> points) {
        track = new Polyline(points);
        if (framed && source == null && route.empty()) fit();
        invalidate();
    }

    public void setParcels(List<double[]> points) {
        parcels = new Polyline(points);
        if (framed && source == null && route.empty() && track.empty() && network.empty()) fit();
        invalidate();
    }

    public void setNetwork(List<double[]> points) {
        network = new Polyline(points);
        if (framed && source == null && route.empty() && track.empty()) fit();
        invalidate();
    }

    /**
     * Keeps content framed after layout changes until the user moves the map.
     */
    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        if (framed) fit();
    }

    /**
     * Zero size is skipped since no scale can be derived. Bounds come from the basemap when ready,
     * else the first non-empty overlay in route, track, network, parcels order.
     */
    private void fit() {
        if (getWidth() <= 0 || getHeight() <= 0) return;
        Extent bounds = ready ? source.bounds : !route.empty() ? route.bounds : track.empty()
            ? (network.empty() ? parcels.bounds : network.bounds) : track.bounds;
        if (bounds == null || bounds.empty()) return;
        centerX = wrap((bounds.east + bounds.west) / 2);
        centerY = clamp((bounds.north + bounds.south) / 2, 0, 1);
        // The target area is the larger of 60% of the view or the view minus a margin. With width
        // 1080 and dp 3 that is 930 px; a box 0.01 wide then needs 93 000 px of world, /512 ≈
        // 181.6, so zoom ≈ 7.5.
        double across = Math.max(getWidth() * .60, getWidth() - 50 * dp);
        double high = Math.max(getHeight() * .60, getHeight() - 64 * dp);
        zoom = clamp(Math.log(Math.min(across / Math.max(1e-9, bounds.east - bounds.west),
                high / Math.max(1e-9, bounds.south - bounds.north)) / tileSide) / Math.log(2),
            0, limit());
        // A single-point box has no size to fit, so a fixed level 16 is used.
        if (bounds.west == bounds.east && bounds.north == bounds.south) zoom = Math.min(16, limit());
        invalidate();
    }

    /** Packs level, column, row and the 512px flag into one cache key. */
    private static long key(int level, int x, int y, int size) {
        // Row in bits 0–24, column in 25–49, level in 50–55 and the 512 flag at bit 56; 25 bits
        // hold every column up to MAX_LEVEL.
        return ((long) level << 50) | ((long) x << 25) | y | (size == 512 ? 1L << 56 : 0);
    }

    /**
     * Only one fetch is in flight: loading stops drawTiles from starting another until the result
     * is posted, and the redraw it requests chooses the next missing tile, so tiles load one after
     * another.
     */
    private void fetch(long requested) {
        Source owner = source;
        loading = true;
        worker.execute(() -> {
            // Unpacks the fields that key() packed.
            int level = (int) ((requested >> 50) & 63), x = (int) ((requested >> 25) & 0x1ffffff);
            int y = (int) (requested & 0x1ffffff), size = requested >> 56 == 1 ? 512 : 256;
            Bitmap decoded = null;
            String error = "Cannot read this tile";
            try {
                decoded = owner.read(level, x, y, size);
                error = "";
            } catch (IOException exception) {
                error = exception.getMessage();
            } catch (RuntimeException ignored) { }
            Bitmap result = decoded;
            String message = error;
            ui.post(() -> {
                // A result for a replaced source is dropped; close has already reset loading.
                if (source != owner) return;
                loading = false;
                if (result != null) {
                    tiles.put(requested, result);
                    problem = "";
                } else {
                    // Failures and missing rows are both remembered as absent, so they are not
                    // requested again until close.
                    absent.put(requested, true);
                    if (!message.isEmpty()) problem = message;
                }
                postInvalidateOnAnimation();
            });
        });
    }

    private boolean drawTile(Canvas canvas, int level, int rawX, int rawY, int size,
                             float left, float top, float right, float bottom) {
        // Columns are wrapped into 0..count−1 so the world repeats sideways, and tiles outside the
        // source bounds are skipped.
        int count = 1 << level, x = Math.floorMod(rawX, count);
        if (!source.bounds.touches(count, x, rawY)) return false;
        Bitmap found = null;
        long missing = -1;
        int fallback = 0;
        // Walks up parent levels, no higher than source.low, until a cached bitmap is found;
        // fallback counts the levels climbed. The first uncached key not marked absent is the
        // deepest one, so the exact tile is requested before its parents.
        for (; fallback <= level - source.low; fallback++) {
            long lookup = key(level - fallback, x >> fallback, rawY >> fallback, size);
            found = tiles.get(lookup);
            if (found != null) break;
            if (missing < 0 && absent.get(lookup) == null) missing = lookup;
        }
        if (missing >= 0) {
            double dx = (left + right - getWidth()) * .5, dy = (top + bottom - getHeight()) * .5;
            // Score is the squared distance from screen centre; adding 1e15 when a parent is
            // already drawn ranks tiles with nothing to show first.
            double score = dx * dx + dy * dy + (found == null ? 0 : 1e15);
            if (score < priority) { wanted = missing; priority = score; }
        }
        if (found == null) return false;
        // Crops the part of the parent covering this tile: with fallback 2 a 512 px parent splits
        // four ways, part is 128, and a tile with x & 3 = 1 takes columns 128..256.
        int down = 1 << fallback;
        double part = found.getWidth() / (double) down;
        int masked = down - 1, baseX = (x & masked), baseY = (rawY & masked);
        crop.set((int) (baseX * part), (int) (baseY * part), (int) Math.ceil((baseX + 1) * part),
            (int) Math.ceil((baseY + 1) * part));
        // Edges are rounded to whole pixels so neighbouring tiles meet without seams.
        dest.set(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
        canvas.drawBitmap(found, crop, dest, image);
        return true;
    }

    private String drawTiles(Canvas canvas, double world) {
        // Returns the status line for furniture; an empty string means imagery was drawn.
        if (source == null) return route.empty() && track.empty() && network.empty() && parcels.empty() && fix == null
            ? "Open a map or GPX" : "No basemap";
        if (!ready) return problem.isEmpty() ? "Reading map index…" : problem;
        // Tile level is the floor of zoom within the file's range; scaleRatio is the on-screen
        // size of one tile at that level.
        int level = (int) clamp(Math.floor(zoom), source.low, source.high);
        double scaleRatio = world / (1 << level);
        double count = (Math.ceil(getWidth() / scaleRatio) + 1) * (Math.ceil(getHeight() / scaleRatio) + 1);
        // Estimated bitmap memory: four bytes per pixel of every visible tile.
        while (level > source.low && count * 256d * 256d * 4 > budget * .80) {
            // Each step up halves the tiles per axis. With a 32 MiB budget, 80% allows about 102
            // tiles of 256 px.
            level--;
            scaleRatio *= 2;
            count = (Math.ceil(getWidth() / scaleRatio) + 1) * (Math.ceil(getHeight() / scaleRatio) + 1);
        }
        // Even the coarsest level would overrun the budget, so nothing is drawn.
        if (count * 256d * 256d * 4 > budget * .80) return "Zoom in for imagery";
        // 512 px tiles are requested only when four times the memory still fits.
        int size = count * 512d * 512d * 4 <= budget * .80 ? 512 : 256;
        int dim = 1 << level;
        // Screen position of the world's top-left corner at this zoom.
        double leftWorld = getWidth() * .5 - centerX * world, topWorld = getHeight() * .5 - centerY * world;
        // Columns may fall outside 0..dim−1 and are wrapped in drawTile; rows are clamped since
        // there is no vertical repeat.
        int first = (int) Math.floor(-leftWorld / scaleRatio);
        int last = (int) Math.floor((getWidth() - 1 - leftWorld) / scaleRatio);
        int top = Math.max(0, (int) Math.floor(-topWorld / scaleRatio));
        int bottom = Math.min(dim - 1, (int) Math.floor((getHeight() - 1 - topWorld) / scaleRatio));
        // The best missing tile is chosen afresh each frame.
        priority = Double.POSITIVE_INFINITY;
        wanted = -1;
        boolean shown = false;
        for (int ty = top; ty <= bottom; ty++) {
            float y0 = (float) (topWorld + ty * scaleRatio), y1 = (float) (topWorld + (ty + 1) * scaleRatio);
            for (int tx = first; tx <= last; tx++) {
                float x0 = (float) (leftWorld + tx * scaleRatio), x1 = (float) (leftWorld + (tx + 1) * scaleRatio);
                shown |= drawTile(canvas, level, tx, ty, size, x0, y0, x1, y1);
            }
        }
        // At most one fetch per frame, and only while none is running.
        if (wanted >= 0 && !loading) fetch(wanted);
        if (shown) return "";
        return loading ? "Loading imagery…" : problem.isEmpty() ? "No imagery here" : problem;
    }

    private void stroke(int color, float width) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width * dp);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    private void fill(int color) { paint.setStyle(Paint.Style.FILL); paint.setColor(color); }

    private void project(Polyline line, double world) {
        // The projected path is rebuilt only when world size, centre or view size changed since
        // the last projection.
        if (line.world == world && line.xCenter == centerX && line.yCenter == centerY
            && line.width == getWidth() && line.height == getHeight()) return;
        line.world = world; line.xCenter = centerX; line.yCenter = centerY;
        line.width = getWidth(); line.height = getHeight();
        Path out = line.geometry;
        out.rewind();
        double lineCenter = (line.bounds.west + line.bounds.east) / 2;
        // Shifts the line by whole worlds so its centre lies nearest the view centre. With centerX
        // 0.95 and line centre 0.02, rint gives 1 and correction 0.05, so a point at 0.02 lands
        // 0.07 of a world right of centre.
        double correction = Math.rint(centerX - lineCenter) - centerX;
        float midX = getWidth() * .5f, midY = getHeight() * .5f, pad = 10 * dp;
        // A line whose whole box is off screen, beyond the padding, yields an empty path.
        if ((line.bounds.west + correction) * world > midX + pad
            || (line.bounds.east + correction) * world < -midX - pad
            || (line.bounds.north - centerY) * world > midY + pad
            || (line.bounds.south - centerY) * world < -midY - pad) return;
        float px = 0, py = 0;
        boolean started = false, drawing = false;
        for (int i = 0; i < line.xy.length; i += 2) {
            // NaN pairs mark breaks, so the next valid point starts a new piece.
            if (Double.isNaN(line.xy[i])) { started = drawing = false; continue; }
            float x = (float) ((line.xy[i] + correction) * world) + midX;
            float y = (float) ((line.xy[i + 1] - centerY) * world) + midY;
            if (started) {
                // A segment with both ends past the same edge is skipped; the next visible one
                // starts with moveTo from its previous point.
                if ((x < -pad && px < -pad) || (x > getWidth() + pad && px > getWidth() + pad)
                    || (y < -pad && py < -pad) || (y > getHeight() + pad && py > getHeight() + pad)) drawing = false;
                else {
                    // Skip sub-pixel steps but keep measuring from the last drawn point.
                    if (drawing && Math.abs(x - px) < .75f && Math.abs(y - py) < .75f) continue;
                    if (!drawing) out.moveTo(px, py);
                    out.lineTo(x, y);
                    drawing = true;
                }
            }
            px = x; py = y; started = true;
        }
        // A line of exactly one point is drawn as a small dot instead of an empty path.
        if (started && out.isEmpty() && line.xy.length == 2) out.addCircle(px, py, dp, Path.Direction.CW);
    }

    private void drawLine(Canvas canvas, Polyline line, int color, float width, double world) {
        if (line.empty()) return;
        project(line, world);
        if (line.geometry.isEmpty()) return;
        // A wider dark casing is stroked first, then the colour over it.
        stroke(DARK, width + (width < 2 ? 1.4f : 2.4f));
        canvas.drawPath(line.geometry, paint);
        stroke(color, width);
        canvas.drawPath(line.geometry, paint);
    }

    private void drawFix(Canvas canvas, double world) {
        if (fix == null) return;
        // near picks the copy of the fix nearest the view centre, so it stays visible after
        // wrapping.
        float x = getWidth() * .5f + (float) ((near(xOf(fix.getLongitude()), centerX) - centerX) * world), y = getHeight() * .5f
            + (float) ((yOf(fix.getLatitude()) - centerY) * world);
        long age = (SystemClock.elapsedRealtimeNanos() - fix.getElapsedRealtimeNanos()) / 1_000_000L;
        // Fresh means a real timestamp that is under 45 s old; clock skew giving a negative age
        // counts as stale.
        boolean fresh = fix.getElapsedRealtimeNanos() > 0 && age >= 0 && age < 45_000;
        if (fresh && fix.hasAccuracy()) {
            // Accuracy in metres divided by metres per pixel, EARTH·cos(latitude)/world; at the
            // equator with one metre per pixel, 20 m gives 20 px.
            float radius = (float) (fix.getAccuracy() * world / (EARTH
                * Math.cos(Math.toRadians(clamp(fix.getLatitude(), -MAX_LAT, MAX_LAT)))));
            // The circle is shown only when larger than the marker and not many screens wide.
            if (radius > 10 * dp && radius < Math.max(getWidth(), getHeight()) * 2) {
                fill(0x2137B4FF);
                canvas.drawCircle(x, y, radius, paint);
                stroke(0x9C69CAFF, 1);
                canvas.drawCircle(x, y, radius, paint);
            }
        }
        if (fresh && fix.hasBearing()) {
            int count = canvas.save();
            // The arrow points up, then the canvas turns clockwise by the bearing from north.
            canvas.rotate(fix.getBearing(), x, y);
            path.rewind();
            path.moveTo(x, y - 19 * dp);
            path.lineTo(x - 8 * dp, y - 4 * dp);
            path.lineTo(x + 8 * dp, y - 4 * dp);
            path.close();
            stroke(DARK, 3);
            canvas.drawPath(path, paint);
            fill(PAPER);
            canvas.drawPath(path, paint);
            canvas.restoreToCount(count);
        }
        fill(DARK); canvas.drawCircle(x, y, 10 * dp, paint);
        fill(PAPER); canvas.drawCircle(x, y, 8.5f * dp, paint);
        fill(fresh ? 0xFF1674E2 : 0xFF66706B); canvas.drawCircle(x, y, 6 * dp, paint);
    }

    private void grid(Canvas canvas, double world) {
        double major = 80 * dp;
        // Lines are anchored to the world origin so the grid pans with the map; the remainder
        // keeps the first line within one spacing of the edge.
        float startX = (float) ((getWidth() * .5 - centerX * world) % major), startY = (float) ((getHeight() * .5 - centerY * world) % major);
        stroke(0xFF202624, .75f);
        for (float x = startX; x < getWidth(); x += major) canvas.drawLine(x, 0, x, getHeight(), paint);
        for (float y = startY; y < getHeight(); y += major) canvas.drawLine(0, y, getWidth(), y, paint);
    }

    private void furniture(Canvas canvas, double world, String overlay) {
        // Views too small to hold the scale bar get no furniture at all.
        if (getWidth() < 90 * dp || getHeight() < 50 * dp) return;
        paint.setTextSize(11 * dp);
        paint.setTypeface(Typeface.MONOSPACE);
        // Metres per pixel at the centre latitude.
        double meters = Math.cos(Math.toRadians(latOf(centerY))) * EARTH / world;
        double desired = Math.min(getWidth() * .30, 100 * dp) * meters;
        // The bar's target length is rounded down to 1, 2 or 5 times a power of ten: 730 m gives
        // base 100 and, being at least 500, becomes 500 m.
        double base = Math.pow(10, Math.floor(Math.log10(desired)));
        double nice = desired >= 5 * base ? 5 * base : desired >= 2 * base ? 2 * base : base;
        String label = nice < 1000 ? Math.round(nice) + " m" : Math.round(nice / 1000) + " km";
        float length = (float) (nice / meters), left = 14 * dp, baseline = getHeight() - 14 * dp;
        float boxWidth = Math.max(paint.measureText(label), length);
        fill(DARK);
        canvas.drawRoundRect(left - 7 * dp, baseline - 21 * dp, left + boxWidth + 7 * dp, baseline + 7 * dp,
            6 * dp, 6 * dp, paint);
        fill(PAPER);
        canvas.drawText(label, left, baseline - 6 * dp, paint);
        stroke(PAPER, 1.6f);
        canvas.drawLine(left, baseline, left + length, baseline, paint);
        canvas.drawLine(left, baseline, left, baseline - 2 * dp, paint);
        canvas.drawLine(left + length, baseline, left + length, baseline - 2 * dp, paint);
        if (ready && !source.attribution.isEmpty()) {
            paint.setTextSize(10 * dp);
            paint.setTypeface(Typeface.DEFAULT);
            float available = getWidth() - boxWidth - 50 * dp;
            if (available > 25 * dp) {
                String attribution = source.attribution;
                int fit = paint.breakText(attribution, true, available, null);
                // When the text is cut, its last fitting character is replaced by an ellipsis.
                if (fit != attribution.length()) attribution = attribution.substring(0, Math.max(0, fit - 1)) + "…";
                float credit = paint.measureText(attribution), right = getWidth() - 12 * dp;
                fill(DARK);
                canvas.drawRoundRect(right - credit - 5 * dp, baseline - 11 * dp, right + 5 * dp,
                    baseline + 7 * dp, 4 * dp, 4 * dp, paint);
                fill(PAPER);
                canvas.drawText(attribution, right - credit, baseline + 2 * dp, paint);
            }
        }
        if (!overlay.isEmpty()) {
            paint.setTextSize(12 * dp);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            float contentWidth = Math.min(getWidth() - 32 * dp, paint.measureText(overlay));
            float x = (getWidth() - contentWidth) * .5f;
            fill(DARK);
            canvas.drawRoundRect(x - 9 * dp, 8 * dp, x + contentWidth + 9 * dp, 34 * dp, 8 * dp, 8 * dp, paint);
            fill(PAPER);
            // breakText cuts the status text to the box width.
            canvas.drawText(overlay, 0, paint.breakText(overlay, true, contentWidth + 1, null), x, 25 * dp, paint);
        }
    }

    /**
     * Order sets stacking: grid, tiles, parcels, network, route, track, then the fix and furniture
     * on top.
     */
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        double world = world();
        grid(canvas, world);
        String overlay = drawTiles(canvas, world);
        drawLine(canvas, parcels, 0xFFFFBF5C, 1.3f, world);
        drawLine(canvas, network, 0xFF84B6C1, 2.1f, world);
        // The route is drawn wider when a track exists, so it shows as a band around the narrower
        // track.
        drawLine(canvas, route, CYAN, track.empty() ? 4 : 6, world);
        drawLine(canvas, track, LIME, 3.2f, world);
        drawFix(canvas, world);
        furniture(canvas, world, overlay);
    }

    private static double clamp(double value, double low, double high) { return Math.max(low, Math.min(value, high)); }
    /**
     * Longitude −180..180 maps to 0..1 west to east.
     */
    private static double xOf(double longitude) { return (longitude + 180) / 360; }
    /**
     * Web Mercator y, 0 at the north limit and 1 at the south; the equator gives 0.5.
     */
    private static double yOf(double latitude) {
        double clamped = clamp(latitude, -MAX_LAT, MAX_LAT), radians = Math.toRadians(clamped);
        return clamp(.5 - Math.log(Math.tan(radians / 2 + Math.PI / 4)) / (2 * Math.PI), 0, 1);
    }
    /**
     * Inverse of yOf, used for the scale bar latitude.
     */
    private static double latOf(double y) { return Math.toDegrees(Math.atan(Math.sinh((1 - 2 * y) * Math.PI))); }
    /**
     * Wraps into [0, 1): −0.25 becomes 0.75.
     */
    private static double wrap(double x) { return x - Math.floor(x); }
    /**
     * Moves value by whole worlds to within half a world of anchor: near(0.98, 0.01) is −0.02.
     */
    private static double near(double value, double anchor) { return value + Math.rint(anchor - value); }
    private static boolean valid(double latitude, double longitude) {
        return Double.isFinite(latitude) && Double.isFinite(longitude)
            && Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180;
    }

    /**
     * Normalized box with north above south, so north < south. It starts inverted and stays empty
     * until the first add.
     */
    private static final class Extent {
        double west = Double.POSITIVE_INFINITY, east = Double.NEGATIVE_INFINITY;
        double north = Double.POSITIVE_INFINITY, south = Double.NEGATIVE_INFINITY;
        void add(double x, double y) {
            west = Math.min(west, x); east = Math.max(east, x);
            north = Math.min(north, y); south = Math.max(south, y);
        }
        boolean empty() { return west > east || north > south; }
        /**
         * Parses "west,south,east,north" in degrees; anything malformed or degenerate yields null,
         * which makes open scan the tiles table.
         */
        static Extent parse(String raw) {
            if (raw == null) return null;
            String[] parts = raw.split(",");
            if (parts.length != 4) return null;
            try {
                double west = Double.parseDouble(parts[0]), south = Double.parseDouble(parts[1]);
                double east = Double.parseDouble(parts[2]), north = Double.parseDouble(parts[3]);
                if (!valid(south, west) || !valid(north, east) || north <= south || west == east) return null;
                Extent result = new Extent();
                result.add(xOf(west), yOf(north));
                // East below west means the box crosses the antimeridian, so east moves one world
                // right: 170 to −170 becomes 0.972..1.028.
                result.add(xOf(east) + (east < west ? 1 : 0), yOf(south));
                return result;
            } catch (NumberFormatException ignored) { return null; }
        }
        boolean touches(int count, int x, int y) {
            // Rows must overlap north..south at this level; columns match either directly or one
            // world to the right, for boxes that extend past 1.
            return !(y + 1 <= north * count || y >= south * count)
                && (x + 1 > west * count && x < east * count
                || x + count + 1 > west * count && x + count < east * count);
        }
    }

    /**
     * Points are stored as interleaved normalized x,y pairs, with NaN pairs for invalid points.
     * world = −1 forces the first projection.
     */
    private static final class Polyline {
        final double[] xy;
        final Extent bounds = new Extent();
        final Path geometry = new Path();
        double world = -1, xCenter, yCenter;
        int width, height;
        Polyline(List<double[]> input) {
            xy = new double[input == null ? 0 : input.size() * 2];
            if (input == null) return;
            int offset = 0;
            double previous = Double.NaN;
            for (double[] point : input) {
                if (point == null || point.length < 2 || !valid(point[0], point[1])) {
                    xy[offset++] = Double.NaN; xy[offset++] = Double.NaN;
                    previous = Double.NaN;
                    continue;
                }
                double x = xOf(point[1]), y = yOf(point[0]);
                // Each point is unwrapped next to the previous one so a line across the
                // antimeridian stays continuous: 179.9° then −179.9° gives 0.9997 then 1.0003.
                // After a break the next piece is placed near the bounds centre.
                if (Double.isFinite(previous)) x = near(x, previous);
                else if (!bounds.empty()) x = near(x, (bounds.west + bounds.east) / 2);
                previous = x;
                xy[offset++] = x; xy[offset++] = y; bounds.add(x, y);
            }
        }
        boolean empty() { return bounds.empty(); }
    }

    private static final class Source {
        final SQLiteDatabase db;
        final CancellationSignal cancel = new CancellationSignal();
        boolean xyz;
        int low = -1, high = -1;
        Extent bounds;
        String attribution = "";

        /**
         * Opens read-only and checks the tiles table and its columns with a LIMIT 0 query, then
         * reads the metadata rows that matter.
         */
        Source(File file) throws IOException {
            if (file == null || !file.isFile() || !file.canRead())
                throw new IOException("Choose a readable local .mbtiles file.");
            SQLiteDatabase opened = null;
            try {
                opened = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null,
                    SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                db = opened;
                try (Cursor schema = db.rawQuery("SELECT zoom_level,tile_column,tile_row,tile_data FROM tiles LIMIT 0",
                    NO_ARGS)) { schema.getColumnNames(); }
                // Values are cut to 1024 characters and rows to 32, so large or repeated metadata
                // stays cheap.
                try (Cursor meta = db.rawQuery("SELECT name,substr(value,1,1024) FROM metadata "
                    + "WHERE name IN ('format','scheme','bounds','minzoom','maxzoom','attribution') LIMIT 32", NO_ARGS)) {
                    while (meta.moveToNext()) {
                        if (meta.isNull(0) || meta.isNull(1)) continue;
                        String value = meta.getString(1).trim();
                        switch (meta.getString(0)) {
                            case "format" -> {
                                if (!value.isEmpty() && !value.toLowerCase(Locale.ROOT).matches("png|jpg|jpeg|webp|raster"))
                                    throw new IOException("Choose raster MBTiles with PNG, JPEG, or WebP imagery.");
                            }
                            case "scheme" -> {
                                if (!value.equalsIgnoreCase("xyz") && !value.equalsIgnoreCase("tms") && !value.isEmpty())
                                    throw new IOException("Unsupported tile grid. Use TMS or XYZ Web Mercator.");
                                // Anything other than xyz, including an empty scheme, is read as
                                // TMS, where rows count from the south.
                                xyz = "xyz".equalsIgnoreCase(value);
                            }
                            case "bounds" -> bounds = Extent.parse(value);
                            case "minzoom" -> low = level(value);
                            case "maxzoom" -> high = level(value);
                            // Strips tags, decodes two entities and collapses whitespace so the
                            // credit fits one line.
                            case "attribution" -> attribution = value
                                .replaceAll("<[^>]*>", "").replace("&copy;", "©").replace("&amp;", "&").replaceAll("\\s+", " ")
                                .trim();
                            default -> { }
                        }
                    }
                }
                if (low > high && high >= 0) throw new IOException("MBTiles has an invalid zoom range.");
            } catch (IOException | RuntimeException exception) {
                // The database is closed on any failure; runtime errors such as SQLite exceptions
                // become an IOException with a readable message.
                if (opened != null) opened.close();
                throw exception instanceof IOException io ? io
                    : new IOException("Cannot open this map. Choose a complete raster MBTiles database.", exception);
            }
        }

        /**
         * Returns −1 for unparsable or out-of-range values, which leaves the range to inspect.
         */
        static int level(String raw) {
            try { int value = Integer.parseInt(raw); return value < 0 || value > MAX_LEVEL ? -1 : value; }
            catch (NumberFormatException ignored) { return -1; }
        }

        /**
         * Every query uses the shared signal, so close can abort a read in progress.
         */
        Cursor query(String sql, String... args) { return db.rawQuery(sql, args, cancel); }

        void inspect() throws IOException {
            if (low < 0 || high < 0) {
                // Fills a missing zoom range from the tiles table itself.
                try (Cursor zoom = query("SELECT MIN(zoom_level),MAX(zoom_level) FROM tiles")) {
                    if (!zoom.moveToFirst() || zoom.isNull(0)) throw new IOException("No imagery in this file");
                    low = zoom.getInt(0); high = zoom.getInt(1);
                }
            }
            if (low < 0 || low > high || high > MAX_LEVEL) throw new IOException("Unsupported map zoom range");
            if (bounds == null) {
                // Missing bounds come from the tile rows at the lowest level, so the box is whole
                // tiles wide.
                try (Cursor extent = query("SELECT MIN(tile_column),MAX(tile_column),MIN(tile_row),MAX(tile_row) FROM tiles "
                    + "WHERE zoom_level=?", String.valueOf(low))) {
                    if (!extent.moveToFirst() || extent.isNull(0)) throw new IOException("No tiles at minimum zoom");
                    double count = 1 << low;
                    double west = extent.getDouble(0) / count, east = (extent.getDouble(1) + 1) / count;
                    double top = extent.getDouble(2) / count, bottom = (extent.getDouble(3) + 1) / count;
                    bounds = new Extent();
                    // TMS rows count from the south and are flipped: at level 2, rows 1..2 give
                    // north 0.25 and south 0.75.
                    bounds.add(west, xyz ? top : 1 - bottom);
                    bounds.add(east, xyz ? bottom : 1 - top);
                }
            }
        }

        Bitmap read(int level, int tileX, int tileY, int size) throws IOException {
            // TMS rows are flipped again to query: level 3, y 1 is row 6.
            int row = xyz ? tileY : (1 << level) - 1 - tileY;
            byte[] whole = null;
            int offset = 0;
            // Large blobs are read in chunks to stay under the cursor window limit.
            while (true) {
                // substr is 1-based, hence offset + 1; each query returns the full length and up
                // to 512 KiB of data.
                try (Cursor tile = query("SELECT length(tile_data),substr(tile_data,?,524288) FROM tiles "
                    + "WHERE zoom_level=? AND tile_column=? AND tile_row=? LIMIT 1",
                    String.valueOf(offset + 1), String.valueOf(level), String.valueOf(tileX), String.valueOf(row))) {
                    if (!tile.moveToFirst() || tile.isNull(0) || tile.isNull(1)) return null;
                    long total = tile.getLong(0);
                    // Tiles over 8 MiB are refused before any buffer is allocated.
                    if (total < 1 || total > 8 << 20) throw new IOException("Unsupported raster tile size");
                    byte[] chunk = tile.getBlob(1);
                    // A tile that fits in one chunk is used directly without copying.
                    if (offset == 0 && chunk.length == total) {
                        whole = chunk;
                        break;
                    }
                    if (whole == null) whole = new byte[(int) total];
                    // An empty chunk or one that would overrun the announced length is treated as
                    // a truncated tile.
                    if (chunk.length == 0 || chunk.length + offset > whole.length) throw new IOException("Truncated raster tile");
                    System.arraycopy(chunk, 0, whole, offset, chunk.length);
                    offset += chunk.length;
                    if (offset >= whole.length) break;
                }
            }
            BitmapFactory.Options probe = new BitmapFactory.Options();
            probe.inJustDecodeBounds = true;
            // A bounds-only decode checks size and format before any pixel memory is allocated.
            BitmapFactory.decodeByteArray(whole, 0, whole.length, probe);
            if (probe.outWidth < 1 || probe.outWidth != probe.outHeight || probe.outWidth > 4096
                || !"image/png".equals(probe.outMimeType) && !"image/jpeg".equals(probe.outMimeType)
                && !"image/webp".equals(probe.outMimeType))
                throw new IOException("Unsupported tile. Use square PNG, JPEG, or WebP");
            probe.inJustDecodeBounds = false;
            probe.inSampleSize = 1;
            while (probe.outWidth > probe.inSampleSize * size) probe.inSampleSize *= 2;
            Bitmap bitmap = BitmapFactory.decodeByteArray(whole, 0, whole.length, probe);
            if (bitmap == null) throw new IOException("Cannot decode this tile");
            return bitmap;
        }
    }
}
