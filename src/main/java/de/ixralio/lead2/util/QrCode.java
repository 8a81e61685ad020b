/*
 * Draws text as a QR code bitmap from a 512 by 512 request, one black or white ARGB pixel per
 * matrix cell, and returns null if encoding throws.
 */
package de.ixralio.lead2.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class QrCode {

    private static final int SIZE = 512;

    /**
     * A black on white QR code of the text, or null if it can't be made.
     */
    public static Bitmap getQRCode(String text) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Pixels are row-major: cell (x, y) lands at index y * width + x, so with
                    // width 512 the cell (3, 2) is index 1027.
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            return null;
        }
    }
}
