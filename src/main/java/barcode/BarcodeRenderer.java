/*
 * Draws a barcode with ZXing: MultiFormatWriter turns the contents into a bit matrix, and each set
 * bit becomes a black pixel in an ARGB bitmap; encode is encodeWithBackground with a white
 * background, and a WriterException from encoding is passed on.
 */
package barcode;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * Draws a barcode of the given format as a bitmap: black bars on a white or given background.
 */
public final class BarcodeRenderer {
    private BarcodeRenderer() {
    }

    public static Bitmap encode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        return encodeWithBackground(contents, format, width, height, Color.WHITE);
    }

    public static Bitmap encodeWithBackground(String contents, BarcodeFormat format, int width, int height, int backgroundColor) throws WriterException {
        BitMatrix matrix = new MultiFormatWriter().encode(contents, format, width, height);
        // The bitmap takes the matrix's own size, which need not equal the width and height that
        // were asked for.
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Pixels are stored row by row: (x=3, y=2) in a 10-wide matrix lands at index
                // 2*10+3 = 23.
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : backgroundColor;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // A stride of w matches the array's row length, so rows are copied with no gaps.
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
