/*
 * Stand-in for Tesseract4Android's TessBaseAPI, which no registry here serves. It holds only the
 * members that VinOcr calls and hands the recognition on to Tesseract itself, through tess4j's
 * bindings to Debian's libtesseract5: the tessdata folder VinOcr prepared, the variables and page
 * mode it set, and the bitmap's pixels as one grey byte each.
 */
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import com.sun.jna.Pointer;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.TessAPI;

import java.io.File;
import java.nio.ByteBuffer;

public class TessBaseAPI {
    /** Tesseract's page segmentation modes that the app uses. */
    public static final class PageSegMode {
        public static final int PSM_SINGLE_LINE = 7;
        private PageSegMode() {}
    }

    // The interface binding looks each function up when first called, so a libtesseract5 that lacks
    // functions newer than those used here still loads.
    private static final TessAPI TESS = TessAPI.INSTANCE;
    private ITessAPI.TessBaseAPI handle = TESS.TessBaseAPICreate();

    /** dataPath is the folder that holds tessdata/, as on the phone. */
    public boolean init(String dataPath, String language) {
        if (!new File(dataPath, "tessdata").isDirectory())
            throw new IllegalArgumentException("Data path must contain subfolder tessdata!");
        return TESS.TessBaseAPIInit3(handle, new File(dataPath, "tessdata").getPath(), language) == 0;
    }

    public boolean setVariable(String name, String value) {
        return TESS.TessBaseAPISetVariable(handle, name, value) != 0;
    }

    public void setPageSegMode(int mode) {
        TESS.TessBaseAPISetPageSegMode(handle, mode);
    }

    public void setImage(Bitmap bitmap) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        ByteBuffer grey = ByteBuffer.allocateDirect(pixels.length);
        for (int pixel : pixels) {
            // ITU-R BT.601 luma from the red, green and blue bytes.
            int luma = (299 * (pixel >> 16 & 0xff) + 587 * (pixel >> 8 & 0xff) + 114 * (pixel & 0xff)) / 1000;
            grey.put((byte) luma);
        }
        grey.flip();
        TESS.TessBaseAPISetImage(handle, grey, width, height, 1, width);
    }

    public String getUTF8Text() {
        Pointer text = TESS.TessBaseAPIGetUTF8Text(handle);
        if (text == null) return null;
        try { return text.getString(0, "UTF-8"); }
        finally { TESS.TessDeleteText(text); }
    }

    public int meanConfidence() {
        return TESS.TessBaseAPIMeanTextConf(handle);
    }

    public void clear() {
        TESS.TessBaseAPIClear(handle);
    }

    public void recycle() {
        if (handle != null) TESS.TessBaseAPIDelete(handle);
        handle = null;
    }
}
