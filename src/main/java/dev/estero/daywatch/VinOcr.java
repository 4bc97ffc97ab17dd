/*
 * Reads a vehicle identification number from a bitmap with Tesseract, copying the bundled English
 * model into no-backup storage on first use. read tries up to three passes over the original, a
 * contrast-stretched copy and a locally binarized copy made by normalize. It cleans each result
 * through VinText and keeps the highest-scoring text. Because read is synchronized, model setup
 * and recognition never run concurrently.
 */
package dev.estero.daywatch;

import android.content.Context;
import android.graphics.Bitmap;

import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

final class VinOcr {
    // Copies the bundled traineddata out of the assets once and returns the Tesseract data root.
    private static File model(Context context) throws IOException {
        File root = new File(context.getNoBackupFilesDir(), "reader-v1");
        File data = new File(root, "tessdata");
        if (!data.isDirectory() && !data.mkdirs()) throw new IOException("Model folder unavailable");
        File out = new File(data, "eng.traineddata");
        // A file of exactly this byte length counts as installed; a missing file reports length 0
        // and triggers the copy.
        if (out.length() == 4113088L) return root;
        // Copying to a temporary file and renaming only after its size matches keeps a partial
        // copy from ever passing the check above.
        File tmp = new File(data, "eng.tmp");
        try {
            try (InputStream in = context.getAssets().open("eng.traineddata");
                 FileOutputStream output = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[32768]; int n;
                while ((n = in.read(buffer)) != -1) output.write(buffer, 0, n);
                output.getFD().sync();
            }
            if (tmp.length() != 4113088L || !tmp.renameTo(out)) throw new IOException("Model setup failed");
        } finally {
            if (tmp.exists()) tmp.delete();
        }
        return root;
    }

    // Stretches contrast, makes text dark on light, optionally binarizes with a local mean, and pads the image.
    static Bitmap normalize(Bitmap s, boolean local) {
        int w = s.getWidth(), h = s.getHeight(); int[] p = new int[w*h]; int[] hist = new int[256];
        s.getPixels(p, 0, w, 0, 0, w, h);
        // Keeps only the lowest 8 bits of each pixel, the blue channel, as its grey level while
        // building the histogram.
        for (int i=0; i<p.length; i++) { p[i] &= 0xff; hist[p[i]]++; }
        // low and high are the grey levels with 2% of pixels below or above them; for 5000 pixels
        // the cut-off count is 100.
        int low=0, total=0; while (low<254 && (total += hist[low]) < p.length/50) low++;
        int high=255, top=0; while (high>1 && (top += hist[high]) < p.length/50) high--;
        int med=0, mass=0; while (med<255 && (mass += hist[med]) < p.length/2) med++;
        // A median darker than the midpoint means a mostly dark background, so values are inverted
        // to give dark text on light.
        boolean invert = med < (low + high) / 2;
        // The floor of 16 keeps a nearly flat image from being stretched too far; ii is an
        // integral image with an extra zero row and column.
        int range = Math.max(16, high-low); int[] ii = local ? new int[(w+1)*(h+1)] : null;
        for (int y=0; y<h; y++) { int rs=0; for (int x=0; x<w; x++) { int v=Math.max(0, Math.min(255, (p[y*w+x]-low)*255/range)); if (invert) v = 255-v; p[y*w+x] = v; if (local) { rs+=v; ii[(y+1)*(w+1)+x+1] = ii[y*(w+1)+x+1] + rs; } } }
        int pad = Math.max(10, h/10), win = Math.max(8, w/55);
        int[] o = new int[(w+2*pad)*(h+2*pad)]; Arrays.fill(o, 0xffffffff);
        // A pixel turns black only when it is more than 14 below its window mean, so a mean of 120
        // with a value of 100 gives black; v*65793 copies the grey value into all three colour
        // bytes.
        for (int y=0; y<h; y++) for (int x=0; x<w; x++) { int v=p[y*w+x]; if (local) { int x0=Math.max(0,x-win), x1=Math.min(w,x+win+1), y0=Math.max(0,y-win), y1=Math.min(h,y+win+1); int threshold=(ii[y1*(w+1)+x1]-ii[y0*(w+1)+x1]-ii[y1*(w+1)+x0]+ii[y0*(w+1)+x0])/((x1-x0)*(y1-y0)); v = v + 14 < threshold ? 0 : 255; } o[(y+pad)*(w+2*pad)+x+pad] = 0xff000000 | (v*65793); }
        return Bitmap.createBitmap(o, w+2*pad, h+2*pad, Bitmap.Config.ARGB_8888);
    }

    static synchronized String read(Context context, Bitmap bmp) throws Exception {
        File model = model(context);
        TessBaseAPI tess = new TessBaseAPI();
        try {
            if (!tess.init(model.getAbsolutePath(), "eng")) return "";
            String best = ""; int bestScore = -1;
            tess.setVariable("tessedit_char_whitelist", "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789");
            tess.setVariable("user_defined_dpi", "300");
            // Pass 0: original image, pass 1: contrast-normalized, pass 2: locally binarized.
            for (int pass=0; pass<3; pass++) {
                if (Thread.currentThread().isInterrupted()) return "";
                // Pass 0 hands over the caller's bitmap, which is why the finally block never
                // recycles it.
                Bitmap candidate = pass == 0 ? bmp : normalize(bmp, pass == 2);
                try {
                    tess.setPageSegMode(TessBaseAPI.PageSegMode.PSM_SINGLE_LINE);
                    tess.setImage(candidate);
                    String text = VinText.fromOcr(tess.getUTF8Text());
                    int conf = tess.meanConfidence();
                    int score = VinText.score(text, conf);
                    if (score > bestScore) { bestScore = score; best = text; }
                    // A valid VIN earns 200, plus 80 for the check digit, so reaching 340 also
                    // needs a mean confidence of at least 60 before the remaining passes are
                    // skipped.
                    if (VinText.checkDigit(best) && bestScore >= 340) return best;
                } finally { tess.clear(); if (candidate != bmp) candidate.recycle(); }
            }
            return best;
        } finally { tess.recycle(); }
    }
}
